package dalrarel.graph.layout.routing;

import dalrarel.graph.geom.Point2;

/**
 * One straight piece of an edge route, from one point to another.
 */
public class RouteSpec {
    private final Point2 from;
    private final Point2 to;

    public RouteSpec(Point2 from, Point2 to) {
        this.from = from;
        this.to = to;
    }

    public Point2 getFrom() {
        return from;
    }

    public Point2 getTo() {
        return to;
    }

    /** The pieces between consecutive points of a route. */
    public static RouteSpec[] of(Point2[] points) {
        // Math.max keeps an empty route from giving length -1. A route with fewer than two points
        // has no pieces.
        RouteSpec[] pieces = new RouteSpec[Math.max(0, points.length - 1)];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new RouteSpec(points[i], points[i + 1]);
        }
        return pieces;
    }
}
