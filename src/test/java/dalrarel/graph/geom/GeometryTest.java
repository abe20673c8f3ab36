/*
 * Two Geometry helpers are covered: the closest point on a segment, which is the perpendicular
 * foot clamped to the end points, and the crossing of two infinite lines, which is null when they
 * are parallel.
 */
package dalrarel.graph.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GeometryTest {
    @Test
    void closestPointIsTheProjectionClampedToTheEnds() {
        assertEquals(new Point2(3, 0), Geometry.closestPointOnSegment(3, 5, 0, 0, 10, 0));
        assertEquals(new Point2(0, 0), Geometry.closestPointOnSegment(-4, 1, 0, 0, 10, 0));
        assertEquals(new Point2(10, 0), Geometry.closestPointOnSegment(12, -1, 0, 0, 10, 0));
        // (0, 4) projects onto the diagonal from (0, 0) to (4, 4) at t = 16 / 32 = 0.5, the point
        // (2, 2).
        assertEquals(new Point2(2, 2), Geometry.closestPointOnSegment(0, 4, 0, 0, 4, 4));
    }

    @Test
    void linesIntersectBeyondTheirPointsUnlessParallel() {
        // The lines y 0 and x 5 meet at (5, 0), outside both given point pairs.
        assertEquals(new Point2(5, 0), Geometry.intersect(0, 0, 1, 0, 5, 3, 5, 4));
        assertNull(Geometry.intersect(0, 0, 1, 1, 0, 1, 2, 3));
    }
}
