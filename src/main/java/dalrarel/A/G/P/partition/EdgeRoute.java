package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import dalrarel.core.geometry.Segment;
import dalrarel.graph.geom.Point2;

/**
 * The route of an edge: a chain of segments ({@link Node2}) that turn at right angles, each one
 * placed at a position across its direction. The route starts at a coordinate along its first
 * segment (on the source box) and ends at one along its last (on the target box). For the corner
 * between segment i and i + 1 the arrays topLayouts and bottomLayouts hold the cell the corner
 * lies in (or null): a corner cut must stay inside it. A route that is not rerouted keeps its
 * segments locked and may keep the corner cuts of its drawing in offsets.
 */
public class EdgeRoute {
    /** The cut of each corner of a route that is kept as drawn (Double per corner), or null. */
    public List offsets;
    /**
     * One entry per corner, so each array has segmentCount() - 1 slots.
     */
    public NodeLayout[] topLayouts;
    public NodeLayout[] bottomLayouts;

    private final Edge edge;
    private final ArrayList segments;
    private final double start;
    private final double end;

    EdgeRoute(Edge edge, List segments, double start, double end, NodeLayout[] cornerCells) {
        this.edge = edge;
        // The segment list is copied, so replace() does not change the caller's list.
        this.segments = new ArrayList(segments);
        this.start = start;
        this.end = end;
        // Cloned separately so that the top and bottom cells can change independently. cornerCells
        // must hold one cell per corner.
        this.topLayouts = (NodeLayout[]) cornerCells.clone();
        this.bottomLayouts = (NodeLayout[]) cornerCells.clone();
        update();
    }

    /**
     * A route kept as drawn: one locked segment for each given segment (a zero-length one is put
     * between two that run the same way), and the given corner cuts.
     */
    public EdgeRoute(Edge edge, Segment[] drawn, List offsets, LayoutContext context) {
        this.edge = edge;
        this.offsets = offsets;
        this.segments = new ArrayList();
        // The grid spacing for the edge becomes the weight of every locked segment.
        double spacing = context.getGrid().spacingOf(edge).value();
        Boolean last = null;
        for (int i = 0; i < drawn.length; i++) {
            Segment s = drawn[i];
            Point2 a = s.getStart();
            Point2 b = s.getEnd();
            // A segment with width below 1e-6 takes the direction opposite the one before it, or
            // horizontal if it is first. Otherwise the larger extent decides, and a tie counts as
            // horizontal.
            boolean horizontal = s.getWidth() < 1e-6 ? last == null || !last.booleanValue()
                    : Math.abs(b.x - a.x) >= Math.abs(b.y - a.y);
            if (last != null && last.booleanValue() == horizontal) {
                // Two drawn segments running the same way get a zero-length segment of the other
                // direction at a, so the chain keeps alternating.
                segments.add(fixedSegment(!horizontal, a, a, spacing));
            }
            segments.add(fixedSegment(horizontal, a, b, spacing));
            last = Boolean.valueOf(horizontal);
        }
        // drawn must not be empty.
        Node2 first = (Node2) segments.get(0);
        Node2 lastSegment = (Node2) segments.get(segments.size() - 1);
        Point2 p = drawn[0].getStart();
        Point2 q = drawn[drawn.length - 1].getEnd();
        // start and end lie along the end segments: x for a horizontal one, y for a vertical one.
        this.start = first.isHorizontal() ? p.x : p.y;
        this.end = lastSegment.isHorizontal() ? q.x : q.y;
        // All corner cells start out null.
        this.topLayouts = new NodeLayout[Math.max(0, segments.size() - 1)];
        this.bottomLayouts = new NodeLayout[topLayouts.length];
        update();
    }

    private Node2 fixedSegment(boolean horizontal, Point2 a, Point2 b, double spacing) {
        double from = horizontal ? a.x : a.y;
        double to = horizontal ? b.x : b.y;
        // The position lies across the direction: y for a horizontal segment. The bounds shrink to
        // that single value.
        double position = horizontal ? a.y : a.x;
        Interval range = new Interval(from, to);
        Node2 n = new Node2(edge, 0, Node2.kindOf(horizontal, to >= from), new Interval(position, position),
                range, range, null);
        // Locked segments get direction 0 in update().
        n.setLocked(true);
        n.setPosition(position);
        n.setWeight(spacing);
        return n;
    }

    public Edge getEdge() {
        return edge;
    }

    public int segmentCount() {
        return segments.size();
    }

    /** The segment at index i, or null if there is none. */
    public Node2 segmentAt(int i) {
        return i >= 0 && i < segments.size() ? (Node2) segments.get(i) : null;
    }

    public Node2 getNode(int i) {
        return segmentAt(i);
    }

    /**
     * Puts two new segments into the route at their indexes (a jog of one segment of each
     * direction), renumbering the segments behind them.
     */
    public void replace(Node2 a, Node2 b) {
        Node2 first = a.getIndex() <= b.getIndex() ? a : b;
        Node2 second = first == a ? b : a;
        // first is inserted first, so second's index counts that insertion. An index past the end
        // appends. Example: with segments 0..4 and indexes 2 and 3, the old 2..4 become 4..6.
        int at = Math.min(first.getIndex(), segments.size());
        segments.add(at, first);
        segments.add(Math.min(second.getIndex(), segments.size()), second);
        topLayouts = widen(topLayouts, at);
        bottomLayouts = widen(bottomLayouts, at);
        update();
    }

    private NodeLayout[] widen(NodeLayout[] layouts, int at) {
        NodeLayout[] result = new NodeLayout[Math.max(0, segments.size() - 1)];
        // The two new corner slots at at stay null. Example: [c0, c1, c2, c3] with at 2 becomes
        // [c0, c1, null, null, c2, c3].
        for (int i = 0, j = 0; i < layouts.length && j < result.length; i++, j++) {
            if (j == at) {
                j += 2;
            }
            if (j < result.length) {
                result[j] = layouts[i];
            }
        }
        return result;
    }

    /** Numbers the segments and sets the side each one would move to (see Node2.getDirection). */
    private void update() {
        for (int i = 0; i < segments.size(); i++) {
            Node2 n = (Node2) segments.get(i);
            n.setIndex(i);
            int direction = 0;
            // End segments and locked segments keep direction 0.
            if (i > 0 && i < segments.size() - 1 && !n.isLocked()) {
                Node2 prev = (Node2) segments.get(i - 1);
                Node2 next = (Node2) segments.get(i + 1);
                int before = prev.isAscending() ? -1 : 1;
                int after = next.isAscending() ? 1 : -1;
                // If prev ascends and next descends the direction is -1; the reverse gives 1. A
                // Z-shaped step gives 0.
                direction = before == after ? before : 0;
            }
            n.setDirection(direction);
        }
    }

    /** The points of the route: its start, a point at each corner and its end. */
    List points() {
        // The route must have at least one segment.
        ArrayList points = new ArrayList(segments.size() + 1);
        Node2 first = (Node2) segments.get(0);
        double p = first.currentPosition();
        points.add(first.isHorizontal() ? new Point2(start, p) : new Point2(p, start));
        for (int i = 0; i + 1 < segments.size(); i++) {
            Node2 a = (Node2) segments.get(i);
            Node2 b = (Node2) segments.get(i + 1);
            double pa = a.currentPosition();
            double pb = b.currentPosition();
            // A corner takes x from the vertical segment and y from the horizontal one. Example:
            // horizontal at y 5 and vertical at x 12 give (12, 5).
            points.add(a.isHorizontal() ? new Point2(pb, pa) : new Point2(pa, pb));
        }
        Node2 last = (Node2) segments.get(segments.size() - 1);
        double q = last.currentPosition();
        points.add(last.isHorizontal() ? new Point2(end, q) : new Point2(q, end));
        return points;
    }

    /** One segment for each route segment, from corner to corner. */
    public Segment[] getSegments() {
        List points = points();
        Segment[] result = new Segment[segments.size()];
        for (int i = 0; i < result.length; i++) {
            boolean horizontal = ((Node2) segments.get(i)).isHorizontal();
            // Segment i runs from point i to point i + 1.
            result[i] = new Segment((Point2) points.get(i), (Point2) points.get(i + 1),
                    horizontal ? Segment.HORIZONTAL : Segment.VERTICAL);
        }
        return result;
    }

    /**
     * The whole path of the route as a list of points: its start, its bends and its end. Repeated
     * points and points in the middle of a straight run are left out.
     */
    public List getBends() {
        List points = points();
        ArrayList result = new ArrayList(points.size());
        for (int i = 0; i < points.size(); i++) {
            Point2 p = (Point2) points.get(i);
            int n = result.size();
            // Points within 1e-9 of the last kept point are dropped.
            if (n > 0 && Point2.distance(p, (Point2) result.get(n - 1)) < 1e-9) {
                continue;
            }
            if (n > 1) {
                Point2 a = (Point2) result.get(n - 2);
                Point2 b = (Point2) result.get(n - 1);
                if ((Math.abs(a.x - b.x) < 1e-9 && Math.abs(b.x - p.x) < 1e-9)
                        || (Math.abs(a.y - b.y) < 1e-9 && Math.abs(b.y - p.y) < 1e-9)) {
                    // The middle of three collinear points is replaced by the new point.
                    result.set(n - 1, p);
                    continue;
                }
            }
            result.add(p);
        }
        if (result.size() == 1) {
            // A route that collapses to one point still gives two points, both the same object.
            result.add(result.get(0));
        }
        return result;
    }
}
