/*
 * OrientedRect is a box given by an anchor point, a width, a height and an up vector. Upright, the
 * anchor is its lower-left corner and the box lies toward smaller y. When turned, the corners
 * rotate about the anchor, and the containment and intersection tests use the rotated shape, not
 * the axis-aligned bounds.
 */
package dalrarel.graph.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OrientedRectTest {
    private static void assertPoint(double x, double y, Point2 p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
    }

    @Test
    void uprightBoxHangsAboveItsAnchor() {
        // Width 30 and height 5 from anchor (10, 20): the box covers y 15 to 20, so its centre is
        // (25, 17.5).
        OrientedRect r = new OrientedRect(10, 20, 30, 5);
        NodeRectangle b = r.getBounds();
        assertEquals(10, b.x);
        assertEquals(15, b.y);
        assertEquals(30, b.width);
        assertEquals(5, b.height);
        assertPoint(25, 17.5, r.getCenter());
    }

    @Test
    void quarterTurnRunsTheWidthUpAndKeepsCenterWhenRecentered() {
        OrientedRect r = new OrientedRect(0, 0, 30, 10);
        // A quarter turn makes the up vector (-1, 0); the width then runs along -y from the anchor
        // and the height along -x.
        r.setAngle(Math.PI / 2);
        assertEquals(-1.0, r.getUpX(), 1e-12);
        assertEquals(0.0, r.getUpY(), 1e-12);
        Point2[] c = OrientedRect.getCorners(r);
        assertPoint(0, 0, c[0]);
        assertPoint(0, -30, c[1]);
        assertPoint(-10, -30, c[2]);
        assertPoint(-10, 0, c[3]);
        // setCenter moves the box without turning it: bounds 10 by 30 around (100, 100) start at
        // (95, 85).
        r.setCenter(100, 100);
        NodeRectangle b = r.getBounds();
        assertEquals(95, b.x, 1e-9);
        assertEquals(85, b.y, 1e-9);
        assertEquals(10, b.width, 1e-9);
        assertEquals(30, b.height, 1e-9);
    }

    @Test
    void tiltedBoxTestsAgainstItsTrueShapeNotItsBounds() {
        // a 45 degree square of side 10 standing on its anchor corner at the origin
        OrientedRect r = new OrientedRect(0, 0, 10, 10, -1, -1);
        NodeRectangle b = r.getBounds();
        // (-6, -1) lies in the axis-aligned bounds but outside the tilted square itself.
        assertTrue(b.contains(new Point2(-6, -1)));
        assertFalse(OrientedRect.contains(r, new Point2(-6, -1), 0.01));
        // (0, -7) is inside, on the line from the anchor to the opposite corner near (0, -14.1).
        assertTrue(OrientedRect.contains(r, new Point2(0, -7), 0.01));
        // the nearest corner (5, -4) lies 0.71 beyond the edge x + y = 0
        assertFalse(OrientedRect.intersects(r, new NodeRectangle(5, -4, 2, 2), 0.0));
        // A tolerance of 1 exceeds the 0.71 gap, so the two count as intersecting.
        assertTrue(OrientedRect.intersects(r, new NodeRectangle(5, -4, 2, 2), 1.0));
        // At y -5 the square spans x -5 to 5, so this line crosses it.
        assertTrue(OrientedRect.intersectsSegment(r, new Segment(-20, -5, 20, -5), 0.0));
        // The square's largest y is 0, at the anchor, so y 1 misses.
        assertFalse(OrientedRect.intersectsSegment(r, new Segment(-10, 1, 10, 1), 0.0));
    }
}
