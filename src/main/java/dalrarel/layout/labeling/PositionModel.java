package dalrarel.layout.labeling;

import app.collections.NodeList2;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Size;
import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * An edge label model that slides an upright label along the visible route of its edge: the
 * parameter gives the place as a ratio of the route length from the source (0) to the target (1),
 * and the side of the route, left (-1), on it (0) or right (1) as seen along the route. A label
 * beside the route keeps a gap of {@link #getDistance()} to it.
 */
public class PositionModel implements EdgeLabelModel {
    /**
     * The middle is tried first, then places out towards the ends. Each ratio gives a right box
     * and a left box, ten candidates in all.
     */
    private static final double[] CANDIDATE_RATIOS = {0.5, 0.3, 0.7, 0.1, 0.9};

    private double distance = 2.0;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public OrientedRect getLabelPlacement(Size size, EdgeLayout edge, NodeLayout source, NodeLayout target,
            Object parameter) {
        // Any other parameter, null included, gives the middle of the route on the right side.
        PositionModelParams p = parameter instanceof PositionModelParams
                ? (PositionModelParams) parameter : new PositionModelParams(0.5, 1);
        Point2[] route = GroupPlacer.computeRoute(edge, source, target, 0).getPoints();
        double[] at = pointAt(route, p.getRatio());
        // unit normal to the right of the route direction (dx, dy), as y grows downwards
        double nx = -at[3];
        double ny = at[2];
        // The reach adds half the box's extent along the normal. Example: a horizontal route and a
        // box 20 high give 2 + 10 = 12. Side 0 puts the centre on the route.
        double reach = distance + (Math.abs(nx) * size.width + Math.abs(ny) * size.height) * 0.5;
        double cx = at[0] + p.getSide() * nx * reach;
        double cy = at[1] + p.getSide() * ny * reach;
        // The y passed in, cy + h / 2, is the lower edge of the box; the x is its left edge.
        return new OrientedRect(cx - size.width * 0.5, cy + size.height * 0.5, size.width, size.height);
    }

    public Object createModelParameter(OrientedRect box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
        Point2[] route = GroupPlacer.computeRoute(edge, source, target, 0).getPoints();
        Point2 c = box.getCenter();
        double total = 0;
        double bestDist = Double.MAX_VALUE;
        double bestLength = 0;
        double cross = 0;
        for (int i = 0; i + 1 < route.length; i++) {
            double dx = route[i + 1].x - route[i].x;
            double dy = route[i + 1].y - route[i].y;
            double len = Math.sqrt(dx * dx + dy * dy);
            // t is the centre's projection onto the segment, clamped to the segment. A segment of
            // length 0 gives t = 0.
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - route[i].x) * dx + (c.y - route[i].y) * dy) / (len * len)));
            double px = route[i].x + t * dx;
            double py = route[i].y + t * dy;
            double d = Point2.distance(c.x, c.y, px, py);
            // The test is strict, so on a tie (at a bend, for instance) the earlier segment wins.
            if (d < bestDist) {
                bestDist = d;
                bestLength = total + t * len;
                // A positive value means the right side, matching the normal used in
                // getLabelPlacement. Example: going east, a centre below the route gives a
                // positive value.
                cross = dx * (c.y - py) - dy * (c.x - px);
            }
            total += len;
        }
        // A route of length 0 gives the middle ratio.
        double ratio = total > 0 ? bestLength / total : 0.5;
        // a box that holds its nearest route point sits on the route
        boolean onRoute = bestDist <= Math.min(box.getWidth(), box.getHeight()) * 0.5;
        return new PositionModelParams(ratio, onRoute ? 0 : (cross > 0 ? 1 : -1));
    }

    /** Boxes on both sides of the route at the ratios 0.5, 0.3, 0.7, 0.1 and 0.9. */
    public NodeList2 getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
        NodeList2 result = new NodeList2();
        Size size = label.getOrientedBox().getSize();
        for (int i = 0; i < CANDIDATE_RATIOS.length; i++) {
            for (int side = 1; side >= -1; side -= 2) {
                PositionModelParams p = new PositionModelParams(CANDIDATE_RATIOS[i], side);
                result.add(new LabelCandidate(getLabelPlacement(size, edge, source, target, p), p, label));
            }
        }
        return result;
    }

    /**
     * The point at the given ratio of the length of the route, and the unit direction of the
     * route there: {x, y, dx, dy}. A route of length 0 gives its first point and direction (1, 0).
     */
    static double[] pointAt(Point2[] route, double ratio) {
        double total = 0;
        for (int i = 0; i + 1 < route.length; i++) {
            total += Point2.distance(route[i], route[i + 1]);
        }
        double rest = ratio * total;
        for (int i = 0; i + 1 < route.length; i++) {
            double dx = route[i + 1].x - route[i].x;
            double dy = route[i + 1].y - route[i].y;
            double len = Math.sqrt(dx * dx + dy * dy);
            // Segments of length 0 are skipped. The last segment takes whatever length is left, so
            // a ratio above 1 runs past the target along it. A negative ratio runs back from the
            // start along the first segment. Example: route (0,0), (10,0), (10,10) at ratio 0.75
            // gives (10, 5) with direction (0, 1).
            if (len > 0 && (rest <= len || i + 2 == route.length)) {
                double t = rest / len;
                return new double[]{route[i].x + t * dx, route[i].y + t * dy, dx / len, dy / len};
            }
            rest -= len;
        }
        return new double[]{route[0].x, route[0].y, 1, 0};
    }

    /**
     * The parameter of {@link PositionModel}: a ratio of the route length and a side.
     */
    public static class PositionModelParams {
        private final double ratio;
        private final int side;

        public PositionModelParams(double ratio, int side) {
            this.ratio = ratio;
            this.side = side;
        }

        public double getRatio() {
            return ratio;
        }

        /** -1 left of the route, 0 on it, 1 right of it. */
        public int getSide() {
            return side;
        }

        public String toString() {
            return "ratio " + ratio + " side " + side;
        }
    }
}
