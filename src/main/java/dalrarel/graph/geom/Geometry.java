package dalrarel.graph.geom;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Comparator;

import app.collections.NodeList2;
import dalrarel.layout.geom.Vector2;

/**
 * Static helpers of plane geometry.
 */
public final class Geometry {
    private Geometry() {
    }

    /**
     * The sign of the turn a, b, c: the sign of the cross product (b - a) x (c - a), so 1, -1, or
     * 0 when the points are collinear. With the y axis pointing down, as on screen, 1 is a
     * clockwise turn.
     */
    public static int orientation(Point2 a, Point2 b, Point2 c) {
        return orientation(a.x, a.y, b.x, b.y, c.x, c.y);
    }

    public static int orientation(double x1, double y1, double x2, double y2, double x3, double y3) {
        // The sign is exact with no tolerance, so nearly collinear points may give ±1 through
        // rounding.
        double cross = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
        return cross > 0.0 ? 1 : (cross < 0.0 ? -1 : 0);
    }

    public static boolean isCollinear(Point2 a, Point2 b, Point2 c) {
        return orientation(a, b, c) == 0;
    }

    public static double toDegrees(double radians) {
        return radians * 180.0 / Math.PI;
    }

    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * Writes into target the smallest integer rectangle that holds the rectangle (x, y, w, h)
     * after the transform.
     */
    public static void transformRect(double x, double y, double w, double h, AffineTransform t,
            Rectangle target) {
        double[] pts = {x, y, x + w, y, x + w, y + h, x, y + h};
        // Transforming the four corners is enough because an affine transform maps the rectangle
        // to a parallelogram whose extremes are its corners.
        t.transform(pts, 0, pts, 0, 4);
        double minX = pts[0];
        double minY = pts[1];
        double maxX = pts[0];
        double maxY = pts[1];
        for (int i = 2; i < pts.length; i += 2) {
            minX = Math.min(minX, pts[i]);
            maxX = Math.max(maxX, pts[i]);
            minY = Math.min(minY, pts[i + 1]);
            maxY = Math.max(maxY, pts[i + 1]);
        }
        // Floor and ceil round outward. Example: x from 0.5 to 2.2 gives left 0 and width 3.
        int left = (int) Math.floor(minX);
        int top = (int) Math.floor(minY);
        target.setBounds(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
    }

    /**
     * The intersection of the infinite lines p + s*d and q + t*e, or null if they are parallel.
     */
    public static Point2 intersect(Point2 p, Vector2 d, Point2 q, Vector2 e) {
        return intersect(p.x, p.y, p.x + d.getX(), p.y + d.getY(), q.x, q.y, q.x + e.getX(), q.y + e.getY());
    }

    /**
     * The intersection of the infinite line through (x1, y1) and (x2, y2) with the one through
     * (x3, y3) and (x4, y4), or null if they are parallel.
     */
    public static Point2 intersect(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
        double dx1 = x2 - x1;
        double dy1 = y2 - y1;
        double dx2 = x4 - x3;
        double dy2 = y4 - y3;
        double denom = dx1 * dy2 - dy1 * dx2;
        // This is an exact test, so nearly parallel lines give a far point rather than null.
        if (denom == 0.0) {
            return null;
        }
        // t is the position along the first line, in units of (dx1, dy1).
        double t = ((x3 - x1) * dy2 - (y3 - y1) * dx2) / denom;
        return new Point2(x1 + t * dx1, y1 + t * dy1);
    }

    /** The point of the segment (x1, y1)-(x2, y2) nearest to (px, py). */
    public static Point2 closestPointOnSegment(double px, double py, double x1, double y1,
            double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double len2 = dx * dx + dy * dy;
        // A segment of zero length has only its start as nearest point, and this also avoids
        // dividing by zero.
        if (len2 == 0.0) {
            return new Point2(x1, y1);
        }
        // The projection parameter, clamped to the ends below. Example: (0,0)-(4,0) and p=(1,3)
        // give t=4/16=0.25, the point (1, 0).
        double t = ((px - x1) * dx + (py - y1) * dy) / len2;
        if (t <= 0.0) {
            return new Point2(x1, y1);
        }
        if (t >= 1.0) {
            return new Point2(x2, y2);
        }
        return new Point2(x1 + t * dx, y1 + t * dy);
    }

    /**
     * The convex hull of the given Point2s (monotone chain), as a new list of its corner points
     * in turn order, starting at the point with the smallest x (and then y). Points on a hull
     * edge are left out.
     */
    public static NodeList2 convexHull(NodeList2 points) {
        Point2[] p = new Point2[points.size()];
        int n = 0;
        for (Object o : points) {
            // Each item must be a Point2, or the cast throws ClassCastException.
            p[n++] = (Point2) o;
        }
        Arrays.sort(p, new Comparator() {
            public int compare(Object a, Object b) {
                Point2 u = (Point2) a;
                Point2 v = (Point2) b;
                return u.x != v.x ? Double.compare(u.x, v.x) : Double.compare(u.y, v.y);
            }
        });
        // drop repeated points
        int m = 0;
        for (int i = 0; i < n; i++) {
            // Sorting puts equal points next to each other, so comparing with the last kept point
            // drops every repeat.
            if (m == 0 || !p[i].equals(p[m - 1])) {
                p[m++] = p[i];
            }
        }
        n = m;
        NodeList2 result = new NodeList2();
        // With fewer than three distinct points, the sorted points are returned as they are.
        if (n < 3) {
            for (int i = 0; i < n; i++) {
                result.add(p[i]);
            }
            return result;
        }
        // Each point is pushed at most once per chain, so 2n slots are enough.
        Point2[] hull = new Point2[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            // <= 0 also pops collinear points, which keeps points on hull edges out.
            while (k >= 2 && orientation(hull[k - 2], hull[k - 1], p[i]) <= 0) {
                k--;
            }
            hull[k++] = p[i];
        }
        // lower marks where the upper chain starts, so popping never removes the finished lower
        // chain.
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && orientation(hull[k - 2], hull[k - 1], p[i]) <= 0) {
                k--;
            }
            hull[k++] = p[i];
        }
        // the last point repeats the first
        for (int i = 0; i < k - 1; i++) {
            result.add(hull[i]);
        }
        return result;
    }
}
