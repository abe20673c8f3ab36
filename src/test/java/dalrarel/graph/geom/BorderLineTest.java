/*
 * A constant piece of value 5 is merged into a border rising from 0 to 10 over the range 0 to 10.
 * mergeMinValue must keep the lower value at each point and mergeMaxValue the higher, and
 * mirroring negates the range.
 */
package dalrarel.graph.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BorderLineTest {
    @Test
    void mergingCrossingLinesKeepsThePointwiseExtremeOnBothSidesOfTheCrossing() {
        BorderLine min = new BorderLine(0, 10, 0, 10);
        // Below 5 the rising line is lower, above it the constant is, so the merged minimum spans
        // values 0 to 5.
        min.mergeMinValue(0, 10, 5);
        assertEquals(0, min.getMinValue());
        assertEquals(5, min.getMaxValue());

        BorderLine max = new BorderLine(0, 10, 0, 10);
        max.mergeMaxValue(0, 10, 5);
        assertEquals(5, max.getMinValue());
        assertEquals(10, max.getMaxValue());

        // a piece beyond the range widens it; mirroring the range negates it
        min.mergeMinValue(20, 30, 1);
        BorderLine mirrored = min.mirror(false, true);
        // The range, widened to 0 to 30 by the piece over 20 to 30, mirrors to -30 to 0.
        assertEquals(-30, mirrored.getMin());
        assertEquals(0, mirrored.getMax());
        assertEquals(0, mirrored.getMinValue());
    }
}
