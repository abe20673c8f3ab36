/*
 * Makes settable points, all of one private class that holds two doubles. Each call returns a new
 * point, so setting one never changes another or the values it was made from.
 */
package dalrarel.graph.motion;

import java.awt.geom.Point2D;

/**
 * Makes settable points.
 */
public final class Positions {
    private Positions() {
    }

    public static MutablePosition of(double x, double y) {
        return new Point(x, y);
    }

    public static MutablePosition of(int x, int y) {
        return new Point(x, y);
    }

    /** The point of the first two entries of the array. */
    public static MutablePosition ofArray(double[] coordinates) {
        // Fewer than two entries throws ArrayIndexOutOfBoundsException; entries after the second
        // are ignored.
        return new Point(coordinates[0], coordinates[1]);
    }

    /** A point with the coordinates the given one has now. */
    public static MutablePosition copyOf(Point2D p) {
        // The coordinates are read once, so later changes to p are not followed.
        return new Point(p.getX(), p.getY());
    }

    public static MutablePosition zero() {
        return new Point(0, 0);
    }

    private static final class Point implements MutablePosition {
        private double x;
        private double y;

        Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public void setX(double x) {
            this.x = x;
        }

        public void setY(double y) {
            this.y = y;
        }
    }
}
