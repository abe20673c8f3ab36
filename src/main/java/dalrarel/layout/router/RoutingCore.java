package dalrarel.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.PortCost;
import dalrarel.layout.labeling.PortCostMap;

/**
 * The orthogonal edge router: after its core (if any) has run, it routes every edge in its scope
 * anew as a chain of horizontal and vertical segments that keeps the clearance from all node boxes.
 * A route is a cheapest path on the grid of the lines that run at clearance distance along the node
 * boxes and through the ports; it costs its length plus a bend cost for each bend plus the costs
 * of its two ports. The ports of an edge end are, in this order: the port candidates of the edge
 * end ({@link PortCost#SOURCE_KEY}, {@link PortCost#TARGET_KEY}, and for the target end a collection
 * under {@link PortCost#OVERLAP_DPKEY}), the candidates of the node ({@link PortCostMap#NODE_DPKEY}),
 * the end point already on the node border unless the rig may be modified, or else the middle of each
 * node side. A free candidate may lie anywhere on its sides: the router tries the middle of the side
 * and the place facing the other end node. Self-loops are left as they are.
 */
public class RoutingCore extends AbstractLayouter implements Flags {
    /**
     * The tolerance of every coordinate comparison. Values closer than this count as equal, and
     * grid lines closer than this merge.
     */
    private static final double EPS = 1e-6;
    // outward directions of the node sides 1 (top), 2 (bottom), 4 (right), 8 (left)
    private static final int[] SIDES = {1, 2, 4, 8};
    /**
     * The numbering makes dir ^ 1 the opposite direction: RIGHT 0 with LEFT 1, DOWN 2 with UP 3.
     * The state index assumes exactly four.
     */
    private static final int RIGHT = 0;
    private static final int LEFT = 1;
    private static final int DOWN = 2;
    private static final int UP = 3;

    private final RoutingOptions options;
    private byte scope = SCOPE_ALL;
    private Object selectionKey = Layouter.SELECTED_EDGES;
    private boolean reroutingEnabled = true;

    public RoutingCore(RoutingOptions options) {
        this.options = options;
    }

    public RoutingOptions getOptions() {
        return options;
    }

    public void setScope(byte scope) {
        // Any byte other than the two scope constants, 1 among them, is refused.
        if (scope != SCOPE_ALL && scope != SCOPE_SELECTED_EDGES) {
            throw new IllegalArgumentException("Scope is not valid: " + scope);
        }
        this.scope = scope;
    }

    public byte getScope() {
        return scope;
    }

    /**
     * The Flags overload. A String argument picks it at compile time, with the same effect as the
     * Object one.
     */
    public void setSelectionKey(String key) {
        selectionKey = key;
    }

    /** The key of the edge provider that selects the edges in scope {@link #SCOPE_SELECTED_EDGES}. */
    public void setSelectionKey(Object key) {
        selectionKey = key;
    }

    public Object getSelectionKey() {
        return selectionKey;
    }

    /** With rerouting off, an edge whose route is already orthogonal and clear of other nodes keeps it. */
    public void setReroutingEnabled(boolean enabled) {
        reroutingEnabled = enabled;
    }

    public boolean isReroutingEnabled() {
        return reroutingEnabled;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The core runs first, so routes are found on the node positions it leaves.
        doLayoutCore(graph);
        EdgeList edges = new EdgeList();
        NodeMap2 selected = null;
        if (scope == SCOPE_SELECTED_EDGES) {
            // Checked before any route changes, so a missing provider fails the run with every
            // path as it was.
            selected = graph.getDataProvider(selectionKey);
            if (selected == null) {
                throw new IllegalStateException("No DataProvider " + selectionKey + " registered with graph!");
            }
        }
        // The set of edges to route is fixed before any path is changed.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (selected == null || selected.getBool(ec.edge())) {
                edges.add(ec.edge());
            }
        }
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.isSelfLoop() || (!reroutingEnabled && isClear(graph, e))) {
                continue;
            }
            routeEdge(graph, e);
        }
    }

    /** Whether the route of e is orthogonal and passes through no node box, its own end nodes included. */
    static boolean isClear(LayoutGraph graph, Edge e) {
        Point2[] path = graph.getPath(e).getPoints();
        for (int i = 1; i < path.length; i++) {
            if (Math.abs(path[i - 1].x - path[i].x) > EPS && Math.abs(path[i - 1].y - path[i].y) > EPS) {
                return false;
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // The boxes are not grown, and crosses needs strict overlap, so a segment running
            // along a node border still counts as clear.
            double[] b = box(graph, nc.node(), 0);
            for (int i = 1; i < path.length; i++) {
                if (crosses(b, path[i - 1], path[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Routes e: with the full clearance, else with half of it, else along the node boxes. */
    void routeEdge(LayoutGraph graph, Edge e) {
        double c = options.getClearance();
        // E.g. clearance 10 tries 10, 5 and 0. Clearance 0 tries 0 only once, since a step equal
        // to the one before is skipped.
        double[] clearances = {c, c / 2, 0};
        for (int i = 0; i < clearances.length; i++) {
            if (i > 0 && clearances[i] == clearances[i - 1]) {
                continue;
            }
            // When all tries give null, setPath is never called and the edge keeps its old route.
            List path = findRoute(graph, e, clearances[i]);
            if (path != null) {
                graph.setPath(e, path);
                return;
            }
        }
    }

    /** The cheapest route of e for the given clearance, or null when there is none. */
    List findRoute(LayoutGraph graph, Edge e, double clearance) {
        // The end nodes are grown too, so a route reaches them only through port stubs.
        List boxes = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            boxes.add(box(graph, nc.node(), clearance));
        }
        List sources = ports(graph, e, true, clearance);
        List targets = ports(graph, e, false, clearance);
        // A stub inside a grown box cannot be reached. An end left with no ports gives no route at
        // this clearance.
        removeBlocked(sources, boxes);
        removeBlocked(targets, boxes);
        if (sources.isEmpty() || targets.isEmpty()) {
            return null;
        }
        // the grid: all lines along the grown boxes and through the ports
        List xl = new ArrayList();
        List yl = new ArrayList();
        for (Iterator it = boxes.iterator(); it.hasNext();) {
            double[] b = (double[]) it.next();
            xl.add(b[0]);
            xl.add(b[2]);
            yl.add(b[1]);
            yl.add(b[3]);
        }
        List all = new ArrayList(sources);
        all.addAll(targets);
        for (Iterator it = all.iterator(); it.hasNext();) {
            Port p = (Port) it.next();
            xl.add(p.stub.x);
            yl.add(p.stub.y);
        }
        // Sorted, with values within EPS merged, so the grid has one line per distinct coordinate.
        double[] xs = coordinates(xl);
        double[] ys = coordinates(yl);
        int nx = xs.length;
        int ny = ys.length;
        // free[RIGHT][i][j]: the step from (i, j) to (i + 1, j) passes no grown box; free[DOWN] likewise
        boolean[][] freeX = new boolean[nx][ny];
        boolean[][] freeY = new boolean[nx][ny];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                // Only the midpoint of a step is tested. Every box border is a grid line, so no
                // border lies strictly between two neighbouring lines. The last column and row
                // stay false, so no step leaves the grid.
                freeX[i][j] = i + 1 < nx && !inside(boxes, (xs[i] + xs[i + 1]) / 2, ys[j]);
                freeY[i][j] = j + 1 < ny && !inside(boxes, xs[i], (ys[j] + ys[j + 1]) / 2);
            }
        }
        double lengthCost = options.getLengthCost();
        double bendCost = options.getBendCost();
        // Four states per grid point, one per direction of travel, so a change of direction can be
        // charged a bend. E.g. 10 x 8 lines give 320 states.
        int states = nx * ny * 4;
        double[] dist = new double[states];
        int[] prev = new int[states];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        Arrays.fill(prev, -1);
        // Dijkstra's algorithm over the states. Outdated queue entries stay in the queue and are
        // skipped when polled.
        PriorityQueue queue = new PriorityQueue();
        for (Iterator it = sources.iterator(); it.hasNext();) {
            Port p = (Port) it.next();
            // A start state lies at the stub end and faces away from the node, so going straight
            // on costs no bend. The stub coordinates are grid lines, so index finds them.
            int s = state(index(xs, p.stub.x), index(ys, p.stub.y), p.dir, ny);
            // The stub lies outside the grid path, so its length is charged as part of the port
            // cost.
            double cost = portCost(p, lengthCost);
            if (cost < dist[s]) {
                dist[s] = cost;
                queue.add(new Entry(cost, s));
            }
        }
        double best = Double.POSITIVE_INFINITY;
        int bestState = -1;
        Port bestTarget = null;
        while (!queue.isEmpty()) {
            Entry entry = (Entry) queue.poll();
            int s = entry.state;
            // Entries are polled in cost order. Once one costs at least the best complete route,
            // no later entry can give a cheaper one, so the search stops.
            if (entry.cost > dist[s] || entry.cost >= best) {
                if (entry.cost >= best) {
                    break;
                }
                continue;
            }
            // The inverse of state(): e.g. s 78 with ny 8 gives dir 2, j 3, i 2.
            int dir = s % 4;
            int j = (s / 4) % ny;
            int i = s / 4 / ny;
            for (Iterator it = targets.iterator(); it.hasNext();) {
                Port t = (Port) it.next();
                // Arriving in the target's own outward direction would mean coming from inside the
                // node, so that case is excluded.
                if (Math.abs(xs[i] - t.stub.x) < EPS && Math.abs(ys[j] - t.stub.y) < EPS
                        && dir != t.dir) {
                    // the route must arrive against the outward direction of the target port
                    double cost = entry.cost + portCost(t, lengthCost) + (dir == opposite(t.dir) ? 0 : bendCost);
                    if (cost < best) {
                        best = cost;
                        bestState = s;
                        bestTarget = t;
                    }
                }
            }
            for (int d = 0; d < 4; d++) {
                // No U-turns: reversing would only retrace the step just taken.
                if (d == opposite(dir)) {
                    continue;
                }
                int i2 = i + (d == RIGHT ? 1 : d == LEFT ? -1 : 0);
                int j2 = j + (d == DOWN ? 1 : d == UP ? -1 : 0);
                if (i2 < 0 || j2 < 0 || i2 >= nx || j2 >= ny) {
                    continue;
                }
                // Steps left or up use the flag stored at the lower-index end of the step.
                boolean free = d == RIGHT ? freeX[i][j] : d == LEFT ? freeX[i2][j] : d == DOWN ? freeY[i][j] : freeY[i][j2];
                if (!free) {
                    continue;
                }
                double length = Math.abs(xs[i2] - xs[i]) + Math.abs(ys[j2] - ys[j]);
                // E.g. a step of 20 with length cost 1 and bend cost 50 that turns from RIGHT to
                // DOWN adds 70.
                double cost = entry.cost + length * lengthCost + (d == dir ? 0 : bendCost);
                int s2 = state(i2, j2, d, ny);
                if (cost < dist[s2]) {
                    dist[s2] = cost;
                    prev[s2] = s;
                    queue.add(new Entry(cost, s2));
                }
            }
        }
        // No target stub was reached; routeEdge then tries its next clearance.
        if (bestState < 0) {
            return null;
        }
        // walk back from the target to the source
        List points = new ArrayList();
        // Points are gathered from the target back and reversed at the end, so the target border
        // point and stub come first here.
        points.add(bestTarget.point);
        points.add(bestTarget.stub);
        Port source = null;
        // Every relaxation sets prev, so only start states keep -1. The walk therefore ends at a
        // state that sourceAt can match.
        for (int s = bestState; s >= 0; s = prev[s]) {
            Point2 p = new Point2(xs[s / 4 / ny], ys[(s / 4) % ny]);
            points.add(p);
            if (prev[s] < 0) {
                source = sourceAt(sources, p, s % 4);
            }
        }
        points.add(source.point);
        java.util.Collections.reverse(points);
        // corners removes the repeat where a stub meets its grid point and merges straight runs
        // through the stubs.
        return corners(points);
    }

    // the source port whose stub ends at p and leaves in direction dir
    private static Port sourceAt(List sources, Point2 p, int dir) {
        for (Iterator it = sources.iterator(); it.hasNext();) {
            Port s = (Port) it.next();
            if (s.dir == dir && Math.abs(s.stub.x - p.x) < EPS && Math.abs(s.stub.y - p.y) < EPS) {
                return s;
            }
        }
        return null;
    }

    /** The path without repeated points and without inner points on a straight line. */
    static List corners(List points) {
        // A point within EPS of the last is dropped. A point in line with the last two replaces
        // the last. E.g. (0,0), (5,0), (10,0), (10,5) gives (0,0), (10,0), (10,5).
        List result = new ArrayList();
        for (Iterator it = points.iterator(); it.hasNext();) {
            Point2 p = (Point2) it.next();
            int n = result.size();
            if (n > 0 && samePoint((Point2) result.get(n - 1), p)) {
                continue;
            }
            if (n >= 2) {
                Point2 before = (Point2) result.get(n - 2);
                Point2 last = (Point2) result.get(n - 1);
                boolean sameX = Math.abs(before.x - last.x) < EPS && Math.abs(last.x - p.x) < EPS;
                boolean sameY = Math.abs(before.y - last.y) < EPS && Math.abs(last.y - p.y) < EPS;
                if (sameX || sameY) {
                    result.set(n - 1, p);
                    continue;
                }
            }
            result.add(p);
        }
        return result;
    }

    private static boolean samePoint(Point2 a, Point2 b) {
        return Math.abs(a.x - b.x) < EPS && Math.abs(a.y - b.y) < EPS;
    }

    private double portCost(Port p, double lengthCost) {
        // The stub is charged at the length rate; the candidate's own cost is scaled by the port
        // cost weight.
        return p.point.distanceTo(p.stub) * lengthCost + p.cost * options.getPortCostWeight();
    }

    // drops ports whose stub end lies inside a grown box
    private static void removeBlocked(List ports, List boxes) {
        for (Iterator it = ports.iterator(); it.hasNext();) {
            Port p = (Port) it.next();
            if (inside(boxes, p.stub.x, p.stub.y)) {
                it.remove();
            }
        }
    }

    /** The ports of the source end (source true) or the target end of e. */
    List ports(LayoutGraph graph, Edge e, boolean source, double clearance) {
        Node n = source ? e.source() : e.target();
        Node other = source ? e.target() : e.source();
        Collection candidates = edgeCandidates(graph, e, source);
        // Node candidates are read only when the end has none of its own. Any other value under
        // the node key is ignored.
        if (candidates.isEmpty()) {
            NodeMap2 nodeCosts = graph.getDataProvider(PortCostMap.NODE_DPKEY);
            if (nodeCosts != null && nodeCosts.get(n) instanceof PortCostMap) {
                for (Iterator it = ((PortCostMap) nodeCosts.get(n)).entries(); it.hasNext();) {
                    candidates.add(((PortCostMap.Entry) it.next()).getCost());
                }
            }
        }
        // The box is not grown, so ports sit on the node border; Port adds the clearance for the
        // stub.
        double[] b = box(graph, n, 0);
        List result = new ArrayList();
        if (candidates.isEmpty()) {
            Point2 end = source ? graph.getSourcePointAbs(e) : graph.getTargetPointAbs(e);
            int side = borderSide(b, end);
            // An end point off the border (side 0) is never kept, even when the rig may not be
            // modified.
            if (!options.isRigModificationAllowed() && side != 0) {
                result.add(new Port(end, side, 0, b, clearance));
                return result;
            }
            // Falls back to a free candidate. The list is the one edgeCandidates made for this
            // call.
            candidates.add(PortCost.createFree(15));
        }
        Point2 center = graph.getCenter(n);
        Point2 facing = graph.getCenter(other);
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            PortCost pc = (PortCost) it.next();
            if (pc.isBlocked()) {
                continue;
            }
            if (pc.isFixed()) {
                // Fixed offsets are measured from the node centre. The side is the allowed one
                // whose border line lies nearest.
                Point2 p = new Point2(center.x + pc.getXOffset(), center.y + pc.getYOffset());
                result.add(new Port(p, fixedSide(b, p, pc.getSides()), pc.getCost(), b, clearance));
                continue;
            }
            for (int k = 0; k < SIDES.length; k++) {
                if (!pc.hasSide(SIDES[k])) {
                    continue;
                }
                boolean alongX = SIDES[k] == 1 || SIDES[k] == 2;
                double lo = alongX ? b[0] : b[1];
                double hi = alongX ? b[2] : b[3];
                double across = SIDES[k] == 1 ? b[1] : SIDES[k] == 2 ? b[3] : SIDES[k] == 4 ? b[2] : b[0];
                // The middle of the side and the other node's centre coordinate. The second is
                // skipped when it falls off the side or equals the middle. E.g. a side from x 0 to
                // 40 with the other centre at x 30 gives ports at 20 and 30.
                double[] along = {(lo + hi) / 2, alongX ? facing.x : facing.y};
                for (int a = 0; a < along.length; a++) {
                    if (a > 0 && (along[a] < lo || along[a] > hi || Math.abs(along[a] - along[0]) < EPS)) {
                        continue;
                    }
                    Point2 p = alongX ? new Point2(along[a], across) : new Point2(across, along[a]);
                    result.add(new Port(p, SIDES[k], pc.getCost(), b, clearance));
                }
            }
        }
        return result;
    }

    // the port candidates given for the end itself
    private static Collection edgeCandidates(LayoutGraph graph, Edge e, boolean source) {
        List result = new ArrayList();
        Object[] keys = source ? new Object[] {PortCost.SOURCE_KEY} : new Object[] {PortCost.TARGET_KEY, PortCost.OVERLAP_DPKEY};
        // The first key that gives entries wins. OVERLAP_DPKEY is read only when TARGET_KEY gives
        // no entries.
        for (int i = 0; i < keys.length && result.isEmpty(); i++) {
            NodeMap2 provider = graph.getDataProvider(keys[i]);
            Object value = provider != null ? provider.get(e) : null;
            if (value instanceof Collection) {
                result.addAll((Collection) value);
            }
        }
        return result;
    }

    // the side of box b that p lies on, 0 when p is not on its border
    private static int borderSide(double[] b, Point2 p) {
        boolean inX = p.x >= b[0] - EPS && p.x <= b[2] + EPS;
        boolean inY = p.y >= b[1] - EPS && p.y <= b[3] + EPS;
        // Tested in the order top, bottom, right, left, so a corner takes the first match: the
        // top-left corner counts as top.
        if (inX && Math.abs(p.y - b[1]) < EPS) {
            return 1;
        }
        if (inX && Math.abs(p.y - b[3]) < EPS) {
            return 2;
        }
        if (inY && Math.abs(p.x - b[2]) < EPS) {
            return 4;
        }
        if (inY && Math.abs(p.x - b[0]) < EPS) {
            return 8;
        }
        return 0;
    }

    // of the sides in the mask, the one whose border line is nearest to p
    private static int fixedSide(double[] b, Point2 p, int sides) {
        // With no side in the mask, top is returned.
        int best = 1;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Distances in SIDES order: top, bottom, right, left. On a tie the earlier side is kept.
        double[] distances = {Math.abs(p.y - b[1]), Math.abs(p.y - b[3]), Math.abs(p.x - b[2]), Math.abs(p.x - b[0])};
        for (int k = 0; k < SIDES.length; k++) {
            if ((sides & SIDES[k]) != 0 && distances[k] < bestDistance) {
                best = SIDES[k];
                bestDistance = distances[k];
            }
        }
        return best;
    }

    /** The box of n, grown by the clearance on every side: x1, y1, x2, y2. */
    static double[] box(LayoutGraph graph, Node n, double clearance) {
        double x = graph.getX(n);
        double y = graph.getY(n);
        // E.g. a node at (10, 20), sized 30 x 40, with clearance 5 gives {5, 15, 45, 65}.
        return new double[] {x - clearance, y - clearance, x + graph.getWidth(n) + clearance, y + graph.getHeight(n) + clearance};
    }

    // whether the point lies strictly inside one of the boxes
    private static boolean inside(List boxes, double x, double y) {
        for (Iterator it = boxes.iterator(); it.hasNext();) {
            double[] b = (double[]) it.next();
            // Points on a border, or within EPS inside it, do not count, so routes may run along
            // grown boxes.
            if (x > b[0] + EPS && x < b[2] - EPS && y > b[1] + EPS && y < b[3] - EPS) {
                return true;
            }
        }
        return false;
    }

    // whether the axis-parallel segment from p to q runs through the inside of box b
    static boolean crosses(double[] b, Point2 p, Point2 q) {
        double x1 = Math.min(p.x, q.x);
        double x2 = Math.max(p.x, q.x);
        double y1 = Math.min(p.y, q.y);
        double y2 = Math.max(p.y, q.y);
        // Needs strict overlap on both axes, so touching a border or running along it is not a
        // crossing.
        return x1 < b[2] - EPS && x2 > b[0] + EPS && y1 < b[3] - EPS && y2 > b[1] + EPS;
    }

    private static double[] coordinates(List values) {
        double[] all = new double[values.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = ((Double) values.get(i)).doubleValue();
        }
        Arrays.sort(all);
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            // Values within EPS of the last kept value merge into it: e.g. 10 and 10.0000001 give
            // one line at 10.
            if (n == 0 || all[i] - all[n - 1] > EPS) {
                all[n++] = all[i];
            } else {
                all[i] = all[n - 1];
            }
        }
        return Arrays.copyOf(all, n);
    }

    // the index of the grid coordinate to which v was merged: the largest one not above v
    private static int index(double[] values, double v) {
        // binarySearch gives the insertion point for a value that is not found, and this takes the
        // line before it. E.g. values {0, 10} and v 10.0000001 give index 1.
        int k = Arrays.binarySearch(values, v);
        return k >= 0 ? k : -k - 2;
    }

    private static int state(int i, int j, int dir, int ny) {
        // E.g. with ny 8, point (2, 3) going DOWN is (2 * 8 + 3) * 4 + 2 = 78.
        return (i * ny + j) * 4 + dir;
    }

    private static int opposite(int dir) {
        // Flips the low bit: RIGHT with LEFT, DOWN with UP.
        return dir ^ 1;
    }

    /** A place where an edge end may leave its node, with the stub out to the clearance line. */
    static class Port {
        final Point2 point;
        final Point2 stub;
        final int dir;
        final double cost;

        /**
         * Sides 1, 2 and 4 are matched; any other value, 8 or 0 alike, makes a left port. The stub
         * keeps the point's coordinate along the side and ends on the box side grown by the
         * clearance.
         */
        Port(Point2 point, int side, double cost, double[] box, double clearance) {
            this.point = point;
            this.cost = cost;
            switch (side) {
                case 1:
                    dir = UP;
                    stub = new Point2(point.x, box[1] - clearance);
                    break;
                case 2:
                    dir = DOWN;
                    stub = new Point2(point.x, box[3] + clearance);
                    break;
                case 4:
                    dir = RIGHT;
                    stub = new Point2(box[2] + clearance, point.y);
                    break;
                default:
                    dir = LEFT;
                    stub = new Point2(box[0] - clearance, point.y);
                    break;
            }
        }
    }

    private static class Entry implements Comparable {
        final double cost;
        final int state;

        Entry(double cost, int state) {
            this.cost = cost;
            this.state = state;
        }

        public int compareTo(Object o) {
            // Orders by cost only; entries with equal costs are polled in no set order.
            return Double.compare(cost, ((Entry) o).cost);
        }
    }
}
