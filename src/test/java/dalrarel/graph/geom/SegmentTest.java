/*
 * Three Segment tests are covered: the intersection point of two segments, where an end point
 * touching the other counts and null means they miss or are parallel; intersects, which also
 * counts collinear overlap; and the test of a segment against a rectangle.
 */
package dalrarel.graph.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SegmentTest {
    private static Segment seg(double x1, double y1, double x2, double y2) {
        return new Segment(x1, y1, x2, y2);
    }

    @Test
    void intersectionFindsCrossingAndTouchingButNotParallelOrMissingSegments() {
        assertEquals(new Point2(2, 2), Segment.intersection(seg(0, 0, 4, 4), seg(0, 4, 4, 0)));
        // an end point lying on the other segment counts
        assertEquals(new Point2(4, 2), Segment.intersection(seg(0, 2, 4, 2), seg(4, 0, 4, 8)));
        // the lines cross at (5, 2), beyond the end of the first segment
        assertNull(Segment.intersection(seg(0, 2, 4, 2), seg(5, 0, 5, 8)));
        // Parallel horizontal segments one unit apart give null.
        assertNull(Segment.intersection(seg(0, 0, 4, 0), seg(0, 1, 4, 1)));
    }

    @Test
    void intersectsCountsTouchingAndCollinearOverlapOnly() {
        assertTrue(seg(0, 0, 4, 0).intersects(seg(4, 0, 8, 3)));
        // Collinear segments overlapping from 2 to 4 count.
        assertTrue(seg(0, 0, 4, 0).intersects(seg(2, 0, 9, 0)));
        // Collinear, but with a gap from 4 to 5.
        assertFalse(seg(0, 0, 4, 0).intersects(seg(5, 0, 9, 0)));
        // The lines y = x and y = x - 1 are parallel and never meet.
        assertFalse(seg(0, 0, 4, 4).intersects(seg(1, 0, 5, 4)));
    }

    @Test
    void segmentMeetsRectangleOnlyWhenItPassesThroughOrTouchesIt() {
        NodeRectangle r = new NodeRectangle(10, 10, 10, 10);
        assertTrue(seg(0, 15, 30, 15).intersects(r));
        // Ending exactly on the corner (10, 10) counts as touching.
        assertTrue(seg(0, 0, 10, 10).intersects(r));
        // passes the corner (20, 10) at a distance
        assertFalse(seg(15, 0, 25, 10.5).intersects(r));
        // y 25 passes beyond the box, which spans y 10 to 20.
        assertFalse(seg(0, 25, 30, 25).intersects(r));
    }
}
