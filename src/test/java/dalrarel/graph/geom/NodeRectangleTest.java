/*
 * NodeRectangle counts its border as part of the box for containment and intersection, while
 * touches holds only for boxes that share border but no area.
 */
package dalrarel.graph.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NodeRectangleTest {
    @Test
    void containmentAndIntersectionAreClosedAndTouchesMeansNoCommonArea() {
        NodeRectangle r = new NodeRectangle(0, 0, 10, 5);
        // (10, 5) is the far corner of the 10 by 5 box at the origin.
        assertTrue(r.contains(10, 5));
        assertFalse(r.contains(10.01, 2));
        assertTrue(NodeRectangle.contains(r, new NodeRectangle(2, 0, 8, 5)));
        // This box reaches x 11, past the right side at 10.
        assertFalse(r.contains(new NodeRectangle(2, 1, 9, 1)));

        NodeRectangle right = new NodeRectangle(10, 2, 4, 4);
        // Sharing only the side x 10 still counts as intersecting.
        assertTrue(NodeRectangle.intersects(r, right));
        assertTrue(r.touches(right) && right.touches(r));
        NodeRectangle overlapping = new NodeRectangle(9, 2, 4, 4);
        assertTrue(r.intersects(overlapping));
        assertFalse(r.touches(overlapping));
        // The gap from y 5 to 5.5 keeps them apart.
        assertFalse(r.intersects(new NodeRectangle(0, 5.5, 10, 1)));
    }
}
