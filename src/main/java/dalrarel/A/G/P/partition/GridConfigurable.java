package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.NodeMap2;
import dalrarel.core.geometry.Segment;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * The partition-based edge router, and (made with a rectangle and a partition) a cell of the
 * partition it routes in; the first commit names both with this class.
 * <p>
 * As a router it routes the edges of its scope around the boxes of the nodes: it partitions the
 * routing area into cells around the node boxes ({@link ObstaclePartition}), searches for each
 * edge a path of few bends and crossings through the cells ({@link PathSearch}, with the cost
 * stages {@link MinEdgeDistPenalty} and {@link SegmentGrouper}), places the segments that share a
 * channel at their minimal distance ({@link SegmentRouter}) and, if polyline routing is on, cuts
 * the corners diagonally ({@link OrthogonalPolyliner}). Edges that start and end at one node are
 * left as they are.
 */
public class GridConfigurable implements Layouter {
    /** Guard flags of the first commit; always 0. */
    public static int CHECK;
    public static int FLAG;

    /** Node data provider key: edge to its {@link EdgeGroups.Group}. */
    public static final Object GROUP_MAP_KEY = "dalrarel.A.G.P.partition.GridConfigurable.GROUP_MAP_KEY";

    /** Scope: all edges, the selected edges, the edges at selected nodes. */
    public static final byte SCOPE_ALL_EDGES = 0;
    /**
     * accepts treats any value other than 2 or 4 like SCOPE_ALL_EDGES.
     */
    public static final byte SCOPE_SELECTED_EDGES = 2;
    public static final byte SCOPE_EDGES_AT_SELECTED_NODES = 4;

    /**
     * This counter is shared by the cells of every partition, and only the class lock guards it.
     */
    private static int nextId;

    // ---- the cell

    private final NodeRectangle rectangle;
    private ObstaclePartition partition;
    private final int id;

    // ---- the router

    private final EdgeRoutingParameters parameters;
    private Adjuster adjuster;
    private byte scope = SCOPE_ALL_EDGES;
    private double minimalNodeToEdgeDistance = 10.0;
    private boolean considerNodeLabels;
    private boolean considerEdgeLabels;
    private boolean reroutingEnabled;
    private boolean polylineRoutingEnabled;
    private double preferredPolylineSegmentLength = 30.0;
    /**
     * Long.MAX_VALUE lets the search run without a time limit.
     */
    private long maximalDuration = Long.MAX_VALUE;

    /** A router with the default settings. */
    public GridConfigurable() {
        // The router has no rectangle and an id of -1. The cell getters such as getMinX would
        // throw on it, and toString uses the null rectangle to tell the two apart.
        this.rectangle = null;
        this.id = -1;
        this.parameters = new EdgeRoutingParameters();
    }

    /** A cell of the partition. */
    public GridConfigurable(NodeRectangle rectangle, ObstaclePartition partition) {
        this.rectangle = rectangle;
        this.partition = partition;
        // Cells carry no parameters, so get(edge) returns null on a cell and getDefaultSeparation
        // throws.
        this.parameters = null;
        // Locked on the class because nextId is static, so cells built on different threads still
        // get distinct ids.
        synchronized (GridConfigurable.class) {
            this.id = nextId++;
        }
    }

    // ---- cell

    public int getId() {
        return id;
    }

    public NodeRectangle getRectangle() {
        return rectangle;
    }

    public double getMinX() {
        return rectangle.x;
    }

    public double getMinY() {
        return rectangle.y;
    }

    public double getMaxX() {
        return rectangle.x + rectangle.width;
    }

    public double getMaxY() {
        return rectangle.y + rectangle.height;
    }

    public double getWidth() {
        return rectangle.width;
    }

    public double getHeight() {
        return rectangle.height;
    }

    /** The partition of the cell; null once the cell is disposed. */
    public ObstaclePartition getPartition() {
        return partition;
    }

    /** Detaches the cell from its partition when the partition is cleared. */
    public void dispose() {
        partition = null;
    }

    public String toString() {
        return rectangle != null ? "cell " + id + " " + rectangle : "partition router";
    }

    // ---- router settings

    public EdgeRoutingParameters getEdgeRoutingParameters() {
        return parameters;
    }

    /** The routing parameters of an edge; all edges share the router's. */
    public EdgeRoutingParameters get(Edge edge) {
        // The edge is ignored, so changing the returned instance changes the parameters of every
        // edge.
        return parameters;
    }

    public EdgeRoutingParameters spacingOf(Edge edge) {
        return get(edge);
    }

    public EdgeRoutingParameters getLayoutOf(Edge edge) {
        return get(edge);
    }

    public double getDefaultSeparation() {
        return parameters.getSeparation();
    }

    /** The grid the segments snap to, or null for none. */
    public Adjuster getAdjuster() {
        return adjuster;
    }

    public void setAdjuster(Adjuster adjuster) {
        this.adjuster = adjuster;
    }

    public byte getScope() {
        return scope;
    }

    public void setScope(byte scope) {
        this.scope = scope;
    }

    public double getMinimalNodeToEdgeDistance() {
        return minimalNodeToEdgeDistance;
    }

    public void setMinimalNodeToEdgeDistance(double d) {
        this.minimalNodeToEdgeDistance = d;
    }

    /** The length of one unit of the bend and crossing costs: the node-to-edge distance, at least 1. */
    public double getCostUnit() {
        // A distance of 0.2 gives a unit of 1, and 10 gives 10. The unit never drops below 1, so
        // bends and crossings never cost nothing.
        return Math.max(1.0, minimalNodeToEdgeDistance);
    }

    public boolean isConsiderNodeLabels() {
        return considerNodeLabels;
    }

    public void setConsiderNodeLabels(boolean b) {
        this.considerNodeLabels = b;
    }

    public boolean isConsiderEdgeLabels() {
        return considerEdgeLabels;
    }

    public void setConsiderEdgeLabels(boolean b) {
        this.considerEdgeLabels = b;
    }

    /** Whether each edge is routed a second time once all edges have a route. */
    public boolean isReroutingEnabled() {
        return reroutingEnabled;
    }

    public void setReroutingEnabled(boolean b) {
        this.reroutingEnabled = b;
    }

    public boolean isPolylineRoutingEnabled() {
        return polylineRoutingEnabled;
    }

    public void setPolylineRoutingEnabled(boolean b) {
        this.polylineRoutingEnabled = b;
    }

    /** The length the diagonal segments of polyline routing should have. */
    public double getPreferredPolylineSegmentLength() {
        return preferredPolylineSegmentLength;
    }

    public void setPreferredPolylineSegmentLength(double d) {
        this.preferredPolylineSegmentLength = d;
    }

    /** The time the search may take, in milliseconds; edges not routed in time keep their paths. */
    public long getMaximalDuration() {
        return maximalDuration;
    }

    public void setMaximalDuration(long ms) {
        this.maximalDuration = ms;
    }

    /** Extra costs of segments; the router has none. */
    public NodeMap2 getSegmentCosts() {
        // Always null, so callers must read null as meaning no extra costs.
        return null;
    }

    // ---- routing

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    /** Routes the edges of the scope. */
    public void doLayout(LayoutGraph graph) {
        EdgeList edges = new EdgeList();
        for (EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Self-loops are skipped even when they lie in scope, so they keep their drawn paths.
            if (accepts(e, graph) && !e.isSelfLoop()) {
                edges.add(e);
            }
        }
        // With no edges to route, no search is built at all.
        if (edges.isEmpty()) {
            return;
        }
        PathSearch search = new PathSearch(this, graph, edges);
        try {
            search.routeAll(edges);
            if (reroutingEnabled) {
                // The second pass takes the same list, so each edge is searched again with every
                // route from the first pass in place.
                search.routeAll(edges);
            }
            EdgeList routed = new EdgeList();
            for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
                // An edge with no entry in the edge index got no route, for example because time
                // ran out. It keeps its drawn path and is left out of channel placement and
                // polylining.
                if (search.getEdgeIndex().get(ec.edge()) != null) {
                    routed.add(ec.edge());
                }
            }
            // Channel placement runs only after every search, because segments sharing a channel
            // are spaced together. Polylining comes last and cuts the corners at their final
            // positions.
            SegmentRouter channels = new SegmentRouter();
            channels.setContext(search.getContext());
            channels.route(routed, search.getEdgeIndex());
            channels.reset();
            if (polylineRoutingEnabled) {
                OrthogonalPolyliner polyliner = new OrthogonalPolyliner();
                polyliner.setRatio(0.5);
                polyliner.setEdgeWeight(preferredPolylineSegmentLength);
                polyliner.route(routed, search.getEdgeIndex(), search.getContext());
            }
        } finally {
            // The search is disposed even when a pass throws.
            search.dispose();
        }
    }

    /** Whether the edge lies in the router's scope. */
    public boolean accepts(Edge edge, LayoutGraph graph) {
        if (scope == SCOPE_SELECTED_EDGES) {
            // Without a selection provider no edge is selected, so this scope routes nothing.
            NodeMap2 dp = graph.getDataProvider(Layouter.SELECTED_EDGES);
            return dp != null && dp.getBool(edge);
        }
        if (scope == SCOPE_EDGES_AT_SELECTED_NODES) {
            NodeMap2 dp = graph.getDataProvider(Layouter.SELECTED_NODES);
            // An edge counts when either of its end nodes is selected.
            return dp != null && (dp.getBool(edge.source()) || dp.getBool(edge.target()));
        }
        return true;
    }

    // ---- drawn paths

    /**
     * Whether the drawn path of an edge can be kept as a route: the edge is no self-loop, and its
     * path starts and ends with a horizontal or vertical segment.
     */
    public static boolean isEligible(Edge edge, LayoutGraph graph) {
        if (edge.isSelfLoop()) {
            return false;
        }
        Segment[] segments = segmentsOf(edge, graph);
        // A path with fewer than two distinct points has no segments and so is not eligible. This
        // test treats every kind below BEND as horizontal or vertical.
        return segments.length > 0 && segments[0].getKind() < Segment.BEND
                && segments[segments.length - 1].getKind() < Segment.BEND;
    }

    /**
     * The segments of the drawn path of an edge, repeated points left out. A slanted segment
     * between a horizontal and a vertical one is a cut corner ({@link Segment#BEND}).
     */
    public static Segment[] segmentsOf(Edge edge, LayoutGraph graph) {
        Point2[] all = graph.getPath(edge).getPoints();
        List points = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            // The first point is always kept, and a point within 1e-6 of the last kept one is
            // dropped. For example, (0,0), (0,0), (5,0) leaves two points and one segment.
            if (points.isEmpty() || Point2.distance(all[i], (Point2) points.get(points.size() - 1)) > 1e-6) {
                points.add(all[i]);
            }
        }
        // Without max, a path with no points would ask for an array of size -1.
        Segment[] plain = new Segment[Math.max(0, points.size() - 1)];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = new Segment((Point2) points.get(i), (Point2) points.get(i + 1));
        }
        Segment[] result = new Segment[plain.length];
        for (int i = 0; i < plain.length; i++) {
            byte kind = plain[i].getKind();
            // Only an inner slanted segment lying between one horizontal and one vertical segment
            // becomes a BEND. A first or last slanted segment, or one between two parallel
            // segments, stays SLANTED.
            if (kind == Segment.SLANTED && i > 0 && i < plain.length - 1
                    && plain[i - 1].getKind() < Segment.BEND && plain[i + 1].getKind() < Segment.BEND
                    && plain[i - 1].getKind() != plain[i + 1].getKind()) {
                kind = Segment.BEND;
            }
            result[i] = new Segment(plain[i].getStart(), plain[i].getEnd(), kind);
        }
        return result;
    }

    public static boolean isBend(byte kind) {
        return kind == Segment.BEND;
    }

    public static boolean isHorizontal(Segment s) {
        return s.isHorizontal();
    }

    public static boolean isVertical(Segment s) {
        return s.isVertical();
    }

    /**
     * These overloads test with a tolerance of 1e-6, while the core Segment overloads defer to the
     * segment's own test.
     */
    public static boolean isHorizontal(dalrarel.graph.geom.Segment s) {
        return Math.abs(s.getDy()) < 1e-6;
    }

    public static boolean isVertical(dalrarel.graph.geom.Segment s) {
        return Math.abs(s.getDx()) < 1e-6;
    }
}
