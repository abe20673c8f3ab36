/*
 * Checks that SegmentPlacer gives different tracks to any two segments whose x ranges overlap,
 * ends included, in whichever direction each segment runs.
 */
package dalrarel.layout.router;

import static org.junit.jupiter.api.Assertions.*;

import dalrarel.graph.geom.Point2;
import org.junit.jupiter.api.Test;

class SegmentPlacerTest {
    @Test
    void segmentsThatOverlapAlongTheAxisGetDifferentTracks() {
        // x ranges of segments between two rows, running right (from < to) or left
        double[][] xs = {{0, 50}, {20, 80}, {100, 60}, {30, 10}, {90, 120}, {55, 45}};
        SegmentPlacer placer = new SegmentPlacer(-1000, 1000);
        for (int i = 0; i < xs.length; i++) {
            placer.addSegment(Integer.valueOf(i), new Point2(xs[i][0], -2000), new Point2(xs[i][1], 2000));
        }
        placer.layout();
        for (int i = 0; i < xs.length; i++) {
            for (int j = i + 1; j < xs.length; j++) {
                // Two closed ranges overlap when the larger lower end is at most the smaller upper
                // end; for {0, 50} and {30, 10}, max(0, 10) = 10 <= min(50, 30) = 30.
                boolean overlap = Math.max(Math.min(xs[i][0], xs[i][1]), Math.min(xs[j][0], xs[j][1]))
                        <= Math.min(Math.max(xs[i][0], xs[i][1]), Math.max(xs[j][0], xs[j][1]));
                if (overlap) {
                    assertNotEquals(placer.getTrack(Integer.valueOf(i)), placer.getTrack(Integer.valueOf(j)), i + " and " + j);
                }
            }
        }
        // 0..50, 20..80 and 10..30 all contain x = 25, so at least three tracks are needed.
        assertTrue(placer.getTrackCount() >= 3);
    }
}
