package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The path search of the partition router. Each node box, grown by the node-to-edge distance,
 * is an obstacle of a partition of the routing area. The path of an edge leaves its source box
 * straight through one side, runs through free cells and enters its target box straight; it may
 * turn only in free cells. Each search node holds the interval of positions its current straight
 * run may still take (the cells it passed so far allow them all), so every position in the
 * intervals gives a path that meets no obstacle. The search (A* with the distance to the target
 * box as estimate) weighs a path by its length, its bends and its crossings with edges routed
 * before, plus what the cost stages add.
 */
class PathSearch {
    private static final double EPSILON = 1e-6;

    private final GridConfigurable config;
    private final LayoutGraph graph;
    private final LayoutContext context;
    private final ObstaclePartition partition = new ObstaclePartition();
    private final Graph searchGraph = new Graph();
    private final EdgeIndex index = new EdgeIndex();
    private final HashMap obstacles = new HashMap();
    private final List stages = new ArrayList();
    private final long deadline;

    PathSearch(GridConfigurable config, LayoutGraph graph, EdgeList routed) {
        this.config = config;
        this.graph = graph;
        this.context = new LayoutContext(config, graph, this);
        long duration = config.getMaximalDuration();
        long now = System.currentTimeMillis();
        // Clamped so that a huge maximal duration cannot overflow into a deadline in the past; a
        // duration of Long.MAX_VALUE gives a deadline of Long.MAX_VALUE.
        this.deadline = duration > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + duration;
        stages.add(new MinEdgeDistPenalty());
        stages.add(new SegmentGrouper());

        double d = config.getMinimalNodeToEdgeDistance();
        List list = new ArrayList();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
            Node n = nc.node();
            NodeRectangle r = graph.getRectangle(n);
            if (config.isConsiderNodeLabels()) {
                Label[] labels = graph.getNodeLabels(n);
                for (int i = 0; labels != null && i < labels.length; i++) {
                    r = hull(r, labels[i].getOrientedBox().getBounds());
                }
            }
            // The box with its labels grows by d on every side: a 10 x 20 box at (0, 0) with d = 5
            // becomes a 20 x 30 box at (-5, -5).
            Obstacle o = new Obstacle(new NodeRectangle(r.x - d, r.y - d, r.width + 2 * d, r.height + 2 * d), n);
            // Only node boxes go into the map; route() looks up the obstacles of an edge's ends
            // here.
            obstacles.put(n, o);
            list.add(o);
        }
        if (config.isConsiderEdgeLabels()) {
            for (EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
                // Labels of edges already routed are left out.
                if (routed.contains(ec.edge())) {
                    continue;
                }
                EdgeLabelLayout[] labels = graph.getEdgeLabels(ec.edge());
                for (int i = 0; labels != null && i < labels.length; i++) {
                    list.add(new Obstacle(labels[i].getOrientedBox().getBounds(), null));
                }
            }
        }
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            NodeRectangle r = ((Obstacle) it.next()).getRectangle();
            minX = Math.min(minX, r.x);
            minY = Math.min(minY, r.y);
            maxX = Math.max(maxX, r.x + r.width);
            maxY = Math.max(maxY, r.y + r.height);
        }
        // room to pass around the outer boxes
        double m = 2 * d + 20;
        // With d = 5 the margin is 30 on every side of the hull of all boxes.
        partition.initialize(list, new NodeRectangle(minX - m, minY - m, maxX - minX + 2 * m, maxY - minY + 2 * m));
    }

    private static NodeRectangle hull(NodeRectangle a, NodeRectangle b) {
        double x = Math.min(a.x, b.x);
        double y = Math.min(a.y, b.y);
        return new NodeRectangle(x, y, Math.max(a.x + a.width, b.x + b.width) - x,
                Math.max(a.y + a.height, b.y + b.height) - y);
    }

    LayoutContext getContext() {
        return context;
    }

    public EdgeIndex getEdgeIndex() {
        return index;
    }

    public Graph getGraph() {
        return searchGraph;
    }

    ObstaclePartition getPartition() {
        return partition;
    }

    void dispose() {
        partition.clear();
    }

    /** Routes the edges one after the other, each around the routes found before. */
    void routeAll(EdgeList edges) {
        RoutingContext routing = new RoutingContext(edges, config);
        // The stages are initialized once per call, before any edge.
        for (Iterator it = stages.iterator(); it.hasNext(); ) {
            ((RoutingStage) it.next()).initialize(context);
        }
        Edge[] array = edges.toEdgeArray();
        for (int i = 0; i < array.length; i++) {
            routing.setCurrent(i);
            for (Iterator it = stages.iterator(); it.hasNext(); ) {
                RoutingStage stage = (RoutingStage) it.next();
                stage.prepare(routing);
                stage.process(routing);
            }
            // Once the deadline has passed, the remaining edges get no route, but the stages still
            // prepare and release them.
            if (System.currentTimeMillis() <= deadline) {
                EdgeRoute route = route(array[i], routing.getBuckets().create(array[i]));
                // An edge without a route stays out of the index, so later edges count no
                // crossings with it.
                if (route != null) {
                    index.put(array[i], route);
                }
            }
            for (Iterator it = stages.iterator(); it.hasNext(); ) {
                ((RoutingStage) it.next()).release(routing);
            }
        }
        for (Iterator it = stages.iterator(); it.hasNext(); ) {
            ((RoutingStage) it.next()).reset();
        }
    }

    // ---- directions: 0 towards larger x, 1 larger y, 2 smaller x, 3 smaller y

    private static boolean horizontal(int dir) {
        // Directions 0 and 2 are horizontal.
        return dir % 2 == 0;
    }

    private static boolean ascending(int dir) {
        return dir < 2;
    }

    /** The positions of a run in the direction inside the box. */
    private static Interval across(NodeRectangle r, int dir) {
        // A horizontal run's positions are y values, a vertical run's x values.
        return horizontal(dir) ? new Interval(r.y, r.y + r.height) : new Interval(r.x, r.x + r.width);
    }

    /** The coordinate where a run in the direction leaves the box. */
    private static double exit(NodeRectangle r, int dir) {
        switch (dir) {
            case 0:
                return r.x + r.width;
            case 1:
                return r.y + r.height;
            case 2:
                return r.x;
            default:
                return r.y;
        }
    }

    private static Point2 point(int dir, double along, double across) {
        return horizontal(dir) ? new Point2(along, across) : new Point2(across, along);
    }

    /** The distance from the point to the box (0 inside). */
    private static double distance(Point2 p, NodeRectangle r) {
        // This is the rectilinear distance: from (0, 0) to a box at x = 3, y = 4 it is 3 + 4 = 7.
        double dx = Math.max(0, Math.max(r.x - p.x, p.x - r.x - r.width));
        double dy = Math.max(0, Math.max(r.y - p.y, p.y - r.y - r.height));
        return dx + dy;
    }

    /** Whether the edge may pass the cell: all obstacles that cover it belong to its ends. */
    private boolean passable(GridConfigurable cell, Obstacle source, Obstacle target) {
        for (Iterator it = partition.getObstacles(cell).iterator(); it.hasNext(); ) {
            Object o = it.next();
            // Label boxes (node null) are never the ends, so any cell under a label blocks the
            // edge.
            if (o != source && o != target) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the route of an edge, or null if there is none or the time is up. The search nodes it
     * makes go into the bucket.
     */
    EdgeRoute route(Edge edge, EdgeBucket bucket) {
        Obstacle source = (Obstacle) obstacles.get(edge.source());
        Obstacle target = (Obstacle) obstacles.get(edge.target());
        NodeRectangle sourceBox = graph.getRectangle(edge.source());
        NodeRectangle targetBox = graph.getRectangle(edge.target());
        EdgeRoutingParameters p = config.get(edge);
        double unit = config.getCostUnit();
        double bendCost = p.getSegmentCostWeights().getBendCost() * unit;
        double crossingCost = p.getSegmentCostWeights().getCrossingCost() * unit;
        byte monotonic = p.getMonotonicRestriction();
        // The signs of these centre-to-centre differences are what the monotonic restriction
        // checks.
        double dxTarget = targetBox.x + targetBox.width / 2 - sourceBox.x - sourceBox.width / 2;
        double dyTarget = targetBox.y + targetBox.height / 2 - sourceBox.y - sourceBox.height / 2;
        // Collected once per edge, so crossings count only routes found before this call.
        List routed = routedSegments(edge);

        // The name is written in full because this package has its own PriorityQueue class. The
        // queue is ordered by estimate.
        java.util.PriorityQueue open = new java.util.PriorityQueue(64, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((RouteNode) a).estimate, ((RouteNode) b).estimate);
            }
        });
        // Maps a key from push() to the nodes queued under it.
        HashMap labels = new HashMap();

        List startCells = partition.getCellsForObstacle(source);
        for (Iterator it = startCells.iterator(); it.hasNext(); ) {
            GridConfigurable cell = (GridConfigurable) it.next();
            if (!passable(cell, source, target)) {
                continue;
            }
            for (int dir = 0; dir < 4; dir++) {
                double start = exit(sourceBox, dir);
                Interval along = horizontal(dir) ? new Interval(cell.getMinX(), cell.getMaxX())
                        : new Interval(cell.getMinY(), cell.getMaxY());
                Interval positions = Interval.intersect(across(sourceBox, dir), across(cell.getRectangle(), dir));
                // A start needs the source box side to lie inside the cell along the direction and
                // a positive overlap across it.
                if (!along.contains(start) || positions == null || positions.length() < EPSILON
                        || forbidden(dir, monotonic, dxTarget, dyTarget)) {
                    continue;
                }
                // The run starts at the middle of the box side, clamped to the overlap: box y
                // 0..40 and cell y 30..60 give positions 30..40 and a start at 30.
                double pos = positions.clamp(across(sourceBox, dir).mid());
                RouteNode root = new RouteNode(null, searchGraph.layoutOf(cell), null, dir, positions, start, pos,
                        null, start);
                push(root, 0, targetBox, open, labels, bucket);
            }
        }

        while (!open.isEmpty()) {
            // The time is checked for each node taken; on timeout the whole search gives null.
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
            RouteNode node = (RouteNode) open.poll();
            // A goal's estimate is its cost, so the first goal polled is the cheapest route found.
            if (node.goal) {
                registerUses(node);
                return buildRoute(edge, node);
            }
            GridConfigurable cell = node.getLayout().getCell();
            List covering = partition.getObstacles(cell);
            if (covering.contains(target)) {
                offerGoal(node, targetBox, p.getMinimalLastSegmentLength(), open, labels, bucket);
            }
            // Turns are allowed only in cells that no obstacle covers.
            boolean free = covering.isEmpty();
            List neighbours = new ArrayList(partition.getNeighbors(cell));
            for (Iterator it = neighbours.iterator(); it.hasNext(); ) {
                GridConfigurable next = (GridConfigurable) it.next();
                if (!passable(next, source, target)) {
                    continue;
                }
                int move = moveDirection(cell, next);
                // A move straight back against the run is never taken.
                if (move < 0 || move == (node.dir + 2) % 4 || forbidden(move, monotonic, dxTarget, dyTarget)) {
                    continue;
                }
                // The border is the part of the shared side that lies across the move.
                Interval border = horizontal(move)
                        ? Interval.intersect(new Interval(cell.getMinY(), cell.getMaxY()), new Interval(next.getMinY(), next.getMaxY()))
                        : Interval.intersect(new Interval(cell.getMinX(), cell.getMaxX()), new Interval(next.getMinX(), next.getMaxX()));
                if (border == null || border.length() < EPSILON) {
                    continue;
                }
                double borderAt = exit(cell.getRectangle(), move);
                RouteNode child;
                double length;
                List pieces = new ArrayList(2);
                boolean straight = move == node.dir;
                if (straight) {
                    // Going straight narrows the interval to the positions that every cell of the
                    // run allows.
                    Interval positions = Interval.intersect(node.interval, border);
                    if (positions == null || positions.length() < EPSILON) {
                        continue;
                    }
                    double pos = positions.clamp(node.across);
                    length = Math.abs(borderAt - node.along) + Math.abs(pos - node.across);
                    pieces.add(point(move, node.along, pos));
                    pieces.add(point(move, borderAt, pos));
                    child = makeNode(node, next, move, positions, borderAt, pos, node.previousRun, node.runStart,
                            false, covering, target);
                } else {
                    if (!free) {
                        continue;
                    }
                    Interval positions = border;
                    // A null previousRun means the node is still on the first run.
                    if (node.previousRun == null) {
                        // keep the first bend the minimal first segment length away from the source
                        double min = p.getMinimalFirstSegmentLength();
                        Interval room = ascending(node.dir) ? new Interval(node.runStart + min, Double.MAX_VALUE)
                                : new Interval(-Double.MAX_VALUE, node.runStart - min);
                        Interval narrowed = Interval.intersect(positions, room);
                        // When the border has no position that far from the start, the whole
                        // border is kept.
                        positions = narrowed != null ? narrowed : positions;
                    }
                    // The bend coordinate along the old run becomes the across position of the new
                    // run.
                    double bendAt = positions.clamp(node.along);
                    // For example, along 10 with a bend at 25, and across 40 with the border at
                    // 55, give a length of 15 + 15 = 30.
                    length = Math.abs(bendAt - node.along) + Math.abs(borderAt - node.across);
                    Point2 corner = point(node.dir, bendAt, node.across);
                    pieces.add(point(node.dir, node.along, node.across));
                    pieces.add(corner);
                    pieces.add(point(move, borderAt, bendAt));
                    // The new run starts where the old one runs (node.across), and the old run's
                    // node becomes previousRun.
                    child = makeNode(node, next, move, positions, borderAt, bendAt, node, node.across,
                            true, covering, target);
                }
                double cost = length + (straight ? 0 : bendCost) + crossingCost * crossings(pieces, routed);
                cost += stageCosts(node, child);
                push(child, node.cost + cost, targetBox, open, labels, bucket);
            }
        }
        return null;
    }

    private RouteNode makeNode(RouteNode parent, GridConfigurable next, int dir, Interval positions, double along,
                               double across, RouteNode previousRun, double runStart, boolean bend, List covering,
                               Obstacle target) {
        NodeLayout layout = searchGraph.layoutOf(next);
        boolean intoTarget = partition.getObstacles(next).contains(target);
        // Bit 2 marks a bend and bit 1 a step into a cell of the target box.
        byte kind = (byte) ((bend ? 2 : 0) + (intoTarget ? 1 : 0));
        // Ascending moves enter the next cell through its low (source) endpoint, descending ones
        // through its high endpoint.
        Endpoint endpoint = layout.endpoint(ascending(dir) ? NodeLayout.Side.SOURCE : NodeLayout.Side.TARGET);
        Endpoint blocker = null;
        double blockerDistance = config.getEdgeRoutingParameters().getBlockerDistance();
        if (blockerDistance > 0) {
            Interval a = across(next.getRectangle(), dir);
            // Only one blocker is set; a position near the low side wins over one near the high
            // side.
            if (across - a.min() < blockerDistance) {
                blocker = layout.endpoint(NodeLayout.Side.SOURCE);
            } else if (a.max() - across < blockerDistance) {
                blocker = layout.endpoint(NodeLayout.Side.TARGET);
            }
        }
        EdgeType type = new EdgeType(kind, layout, endpoint, blocker);
        return new RouteNode(parent, layout, type, dir, positions, along, across, previousRun, runStart);
    }

    /** The extra cost the stages give the step into the child. */
    private double stageCosts(RouteNode node, RouteNode child) {
        // The root has no parent, so its own cell stands in as the cell the step comes from.
        NodeLayout from = node.getParent() != null ? node.getParent().getLayout() : node.getLayout();
        // One-element arrays, so the stages can write back; the cost taken is what they leave in
        // current[0].
        Endpoint[] endpoints = {child.getEndpoint()};
        EdgeType[] types = {child.getEdgeType()};
        double[] orig = {0};
        double[] current = {0};
        for (Iterator it = stages.iterator(); it.hasNext(); ) {
            ((RoutingStage) it.next()).route(node, from, endpoints, types, orig, current);
        }
        double cost = current[0];
        for (Iterator it = stages.iterator(); it.hasNext(); ) {
            cost += ((RoutingStage) it.next()).linkNode(child);
        }
        return cost;
    }

    /** Queues the node unless a queued node of its cell and direction is as cheap with a wider interval. */
    private void push(RouteNode node, double cost, NodeRectangle targetBox, java.util.PriorityQueue open,
                      HashMap labels, EdgeBucket bucket) {
        node.cost = cost;
        node.estimate = cost + (node.goal ? 0 : distance(point(node.dir, node.along, node.across), targetBox));
        // A key of cell id * 4 + direction is unique per cell and direction: id 7 with direction 2
        // gives 30. Each goal is its own key, so goals never prune each other.
        Object key = node.goal ? (Object) node : (Object) (node.getLayout().getCell().getId() * 4L + node.dir);
        List same = (List) labels.get(key);
        if (same == null) {
            same = new ArrayList(2);
            labels.put(key, same);
        }
        for (Iterator it = same.iterator(); it.hasNext(); ) {
            RouteNode other = (RouteNode) it.next();
            // A queued node that is as cheap and whose interval covers the new node's interval
            // makes the new node redundant. Queued nodes that the new one covers stay in the
            // queue.
            if (other.cost <= cost + EPSILON && other.interval.min() <= node.interval.min() + EPSILON
                    && other.interval.max() >= node.interval.max() - EPSILON) {
                return;
            }
        }
        same.add(node);
        // Every queued node also goes into the bucket.
        bucket.getRouteNodes().add(node);
        open.add(node);
    }

    /**
     * Queues the end of the path at the target if the run of the node heads into the target box
     * within its sides.
     */
    private void offerGoal(RouteNode node, NodeRectangle targetBox, double minLast, java.util.PriorityQueue open,
                           HashMap labels, EdgeBucket bucket) {
        Interval positions = Interval.intersect(node.interval, across(targetBox, node.dir));
        // The near side of the target box: moving towards larger x, this is targetBox.x.
        double end = exit(targetBox, (node.dir + 2) % 4);
        // A run that has already passed the near side cannot end there.
        boolean ahead = ascending(node.dir) ? node.along <= end + EPSILON : node.along >= end - EPSILON;
        if (positions == null || positions.length() < EPSILON || !ahead) {
            return;
        }
        double pos = positions.clamp(node.across);
        RouteNode goal = new RouteNode(node, node.getLayout(), null, node.dir, positions, end, pos,
                node.previousRun, node.runStart);
        goal.goal = true;
        goal.end = end;
        if (node.previousRun != null) {
            // keep the last bend the minimal last segment length away from the target
            Interval room = ascending(node.dir) ? new Interval(-Double.MAX_VALUE, end - minLast)
                    : new Interval(end + minLast, Double.MAX_VALUE);
            // This is null when no bend position leaves that much room; buildRoute then keeps the
            // previous run's interval.
            goal.lastBend = Interval.intersect(node.previousRun.interval, room);
        }
        push(goal, node.cost + Math.abs(end - node.along) + Math.abs(pos - node.across), targetBox, open, labels,
                bucket);
    }

    /** The direction from the cell into the adjacent cell, or -1. */
    private static int moveDirection(GridConfigurable from, GridConfigurable to) {
        // Only the touching lines are checked here; whether the sides overlap is tested later
        // through the border.
        if (Math.abs(to.getMinX() - from.getMaxX()) < EPSILON) {
            return 0;
        }
        if (Math.abs(to.getMinY() - from.getMaxY()) < EPSILON) {
            return 1;
        }
        if (Math.abs(to.getMaxX() - from.getMinX()) < EPSILON) {
            return 2;
        }
        if (Math.abs(to.getMaxY() - from.getMinY()) < EPSILON) {
            return 3;
        }
        return -1;
    }

    /** Whether the monotonic restriction forbids a move in the direction. */
    private static boolean forbidden(int dir, byte restriction, double dx, double dy) {
        // Bit 2 restricts horizontal moves and bit 1 vertical ones. With dx = -30, moving in
        // direction 0 is forbidden; with |dx| at most EPSILON, nothing is.
        if (horizontal(dir) && (restriction & 2) != 0 && Math.abs(dx) > EPSILON) {
            return (dir == 0) != (dx > 0);
        }
        if (!horizontal(dir) && (restriction & 1) != 0 && Math.abs(dy) > EPSILON) {
            return (dir == 1) != (dy > 0);
        }
        return false;
    }

    /** The segments of the routes found so far, but the edge's own. */
    private List routedSegments(Edge edge) {
        List result = new ArrayList();
        for (EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
            EdgeRoute r = index.get(ec.edge());
            if (r == null || ec.edge() == edge) {
                continue;
            }
            List points = r.points();
            for (int i = 0; i + 1 < points.size(); i++) {
                // Each pair of consecutive route points makes one segment.
                result.add(new Point2[] {(Point2) points.get(i), (Point2) points.get(i + 1)});
            }
        }
        return result;
    }

    /** How often the path pieces (a polyline of axis-parallel pieces) cross the routed segments. */
    private static int crossings(List pieces, List routed) {
        int count = 0;
        for (int i = 0; i + 1 < pieces.size(); i++) {
            Point2 a = (Point2) pieces.get(i);
            Point2 b = (Point2) pieces.get(i + 1);
            for (Iterator it = routed.iterator(); it.hasNext(); ) {
                Point2[] s = (Point2[]) it.next();
                if (crosses(a, b, s[0], s[1])) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Whether a horizontal and a vertical piece cross inside both. */
    private static boolean crosses(Point2 a, Point2 b, Point2 c, Point2 d) {
        // A zero-length piece counts as horizontal.
        boolean abH = Math.abs(a.y - b.y) < EPSILON;
        boolean cdH = Math.abs(c.y - d.y) < EPSILON;
        if (abH == cdH) {
            return false;
        }
        Point2 h1 = abH ? a : c, h2 = abH ? b : d, v1 = abH ? c : a, v2 = abH ? d : b;
        // Only strict interior crossings count, so pieces that touch at an end or share an end
        // point give none.
        return v1.x > Math.min(h1.x, h2.x) + EPSILON && v1.x < Math.max(h1.x, h2.x) - EPSILON
                && h1.y > Math.min(v1.y, v2.y) + EPSILON && h1.y < Math.max(v1.y, v2.y) - EPSILON;
    }

    /** Records the endpoints the path of the goal used in the search graph. */
    private void registerUses(RouteNode goal) {
        for (RouteNode n = goal; n != null; n = n.getParent()) {
            // The roots and goals have no edge type.
            if (n.getEdgeType() != null) {
                searchGraph.use(n.getEdgeType().getEndpoint(), n.getEdgeType().isStraight());
            }
        }
    }

    /** Turns the path of the goal node into a route: one segment for each straight run. */
    private EdgeRoute buildRoute(Edge edge, RouteNode goal) {
        List chain = new ArrayList();
        for (RouteNode n = goal; n != null; n = n.getParent()) {
            // The chain runs from the root to the goal.
            chain.add(0, n);
        }
        // the last node of each run holds the final interval of the run, and its cell the corner
        List runEnds = new ArrayList();
        for (int i = 0; i < chain.size(); i++) {
            RouteNode n = (RouteNode) chain.get(i);
            // A goal keeps the direction of its node, so the goal always ends the last run.
            if (i + 1 == chain.size() || ((RouteNode) chain.get(i + 1)).dir != n.dir) {
                runEnds.add(n);
            }
        }
        int runs = runEnds.size();
        Interval[] intervals = new Interval[runs];
        for (int r = 0; r < runs; r++) {
            intervals[r] = ((RouteNode) runEnds.get(r)).interval;
        }
        if (goal.lastBend != null && runs > 1) {
            // The narrowed last-bend interval replaces the interval of the run before the last.
            intervals[runs - 2] = goal.lastBend;
        }
        double start = ((RouteNode) chain.get(0)).runStart;
        List segments = new ArrayList(runs);
        // A route of a single run has no corners.
        NodeLayout[] corners = new NodeLayout[runs - 1];
        for (int r = 0; r < runs; r++) {
            RouteNode n = (RouteNode) runEnds.get(r);
            // The first run reaches from the start coordinate and the last run to the goal's end;
            // every other run reaches between the intervals of its two neighbours.
            Interval from = r == 0 ? new Interval(start, start) : intervals[r - 1];
            Interval to = r == runs - 1 ? new Interval(goal.end, goal.end) : intervals[r + 1];
            // the range is also the limit: the router knows no free room beside the cells of a run,
            // so no part of a range may be given to a jog of the channel router
            Interval range = Interval.hull(from, to);
            segments.add(new Node2(edge, r, Node2.kindOf(horizontal(n.dir), ascending(n.dir)), intervals[r],
                    range, range, null));
            if (r < runs - 1) {
                corners[r] = n.getLayout();
            }
        }
        return new EdgeRoute(edge, segments, start, goal.end, corners);
    }
}
