/*
 * Partitions a 100 by 100 area among three obstacles, two of them overlapping, and checks that the
 * leaf cells of each obstacle add up to the area of its own box.
 */
package dalrarel.A.G.P.partition;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import dalrarel.graph.geom.NodeRectangle;
import org.junit.jupiter.api.Test;

class ObstaclePartitionTest {
    @Test
    void leafCellsCoverTheAreaWithoutOverlapAndTheObstaclesExactly() {
        Obstacle a = new Obstacle(new NodeRectangle(10, 10, 30, 20), null);
        Obstacle b = new Obstacle(new NodeRectangle(25, 20, 40, 40), null);
        Obstacle c = new Obstacle(new NodeRectangle(70, 5, 10, 80), null);
        ObstaclePartition partition = new ObstaclePartition();
        partition.initialize(Arrays.asList(new Object[] {a, b, c}), new NodeRectangle(0, 0, 100, 100));
        partition.getLeaves(true);
        assertTrue(partition.isValid());
        // c is 10 by 80, so its cells must add up to 800.
        assertEquals(800, area(partition.getCellsForObstacle(c)), 1e-9);
        // a and b overlap: their cells together cover both boxes
        assertEquals(600, area(partition.getCellsForObstacle(a)), 1e-9);
        // a is 30 by 20 = 600 and b 40 by 40 = 1600; their overlap, x 25 to 40 and y 20 to 30, is
        // counted in both sums.
        assertEquals(1600, area(partition.getCellsForObstacle(b)), 1e-9);
    }

    static double area(List cells) {
        double sum = 0;
        for (Iterator it = cells.iterator(); it.hasNext(); ) {
            GridConfigurable cell = (GridConfigurable) it.next();
            sum += cell.getWidth() * cell.getHeight();
        }
        return sum;
    }
}
