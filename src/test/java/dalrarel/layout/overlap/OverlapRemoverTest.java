/*
 * Checks that two occupancy grids with different frames intersect only where both have a set cell,
 * and that intersects gives the same answer from either side.
 */
package dalrarel.layout.overlap;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OverlapRemoverTest {
    @Test
    void gridsIntersectOnlyWhereBothHaveACell() {
        OverlapRemover remover = new OverlapRemover();
        OverlapRemover.OccupancyGrid a = remover.new OccupancyGrid(0, 0, 10, 10);
        a.markRange(2, 2, 5, 5);
        // another frame, with cells beside, left of and below a's block
        OverlapRemover.OccupancyGrid b = remover.new OccupancyGrid(1, 1, 8, 8);
        b.setCell(5, 2, true);
        b.setCell(1, 4, true);
        b.setCell(3, 5, true);
        assertFalse(a.intersects(b));
        assertFalse(b.intersects(a));
        // Unlike the three cells set before it, this cell falls inside a's marked block.
        b.setCell(4, 3, true);
        assertTrue(a.intersects(b));
        assertTrue(b.intersects(a));
    }
}
