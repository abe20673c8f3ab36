package dalrarel.graph.layout.orthogonal.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.routing.LayoutListener;
import dalrarel.graph.layout.routing.RouteSpec;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.orthogonal.Spacing;
import dalrarel.lib.layout.DefaultLayoutGraph;

/**
 * The working graph of an orthogonal layout and the shapes of its edges. It copies the nodes of
 * the graph to lay out; its edges come in pairs (each connection in both directions) in a planar
 * embedding, and an edge of the original graph is a chain of such edges through crossing nodes
 * (and later bend nodes). The shape of an edge is its route as direction symbols: '^' up, '_'
 * down, '&lt;' left, '&gt;' right. After the shapes are set and routes computed, {@link #applyRoutes},
 * {@link #prepare} and {@link #complete} give the original graph its drawing.
 */
public class ShapeNetwork implements LayoutListener {
    /**
     * Kinds of the nodes that splitting adds to the working graph. The node copies made in the
     * constructor are given neither kind.
     */
    private static final int CROSSING = 1;
    private static final int BEND = 2;

    private final LayoutGraph original;
    private final DefaultLayoutGraph graph = new DefaultLayoutGraph();
    private final dalrarel.app.layout.planar.Layouter embedding;
    private final dalrarel.graph.layout.labeling.Layouter owner;
    private final EdgeData shapes;
    private final EdgeData weights;
    private final EdgeData angles;
    private final NodeMap kinds;
    private final Map workNodes = new HashMap();
    private final Map originalNodes = new HashMap();
    private final Map chains = new HashMap();
    private final EdgeData chainOf;
    private int gridSize;
    private Spacing spacing = new Spacing();
    private boolean centerNodes;

    /** A network with a copy of every node of the graph (same box) and no edges yet. */
    public ShapeNetwork(LayoutGraph original) {
        this.original = original;
        embedding = new dalrarel.app.layout.planar.Layouter(graph);
        owner = new dalrarel.graph.layout.labeling.Layouter(graph, embedding);
        // Registered before any split, so onSplit keeps every chain whole whenever the owner
        // splits an edge.
        owner.addLayoutListener(this);
        shapes = graph.createEdgeMap();
        weights = graph.createEdgeMap();
        angles = graph.createEdgeMap();
        kinds = graph.createNodeMap();
        chainOf = graph.createEdgeMap();
        // Every original node gets one working node with the same box. Both maps are filled here,
        // so workNode and originalNode are inverses for these nodes.
        for (NodeCursor nc = original.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Node w = graph.createNode();
            graph.setSize(w, original.getWidth(n), original.getHeight(n));
            graph.setLocation(w, original.getX(n), original.getY(n));
            workNodes.put(n, w);
            originalNodes.put(w, n);
        }
    }

    public LayoutGraph getOriginal() {
        return original;
    }

    /** The working graph, a layout graph. */
    public GraphFlags getGraph() {
        return graph;
    }

    /** The owner of the working graph, which splits and routes its edges. */
    public Object getLayouter() {
        return owner;
    }

    public dalrarel.app.layout.planar.Layouter getEmbedding() {
        return embedding;
    }

    public Node workNode(Node originalNode) {
        return (Node) workNodes.get(originalNode);
    }

    /** The original node of a working node, or null for a crossing or bend. */
    public Node originalNode(Node workNode) {
        return (Node) originalNodes.get(workNode);
    }

    /**
     * Adds the connection of an original edge between two working nodes (the edge and its
     * reverse); the chain of the original edge is this edge. Its rotation place is set later.
     */
    public Edge connect(Edge originalEdge, Node source, Node target) {
        Edge e = graph.createEdge(source, target);
        embedding.addEdge(e);
        // Called after addEdge so the reverse already exists and gets the same weight.
        setWeight(e, 1);
        EdgeList chain = new EdgeList();
        chain.add(e);
        chains.put(originalEdge, chain);
        // Only the forward edge is entered, and isForward relies on that. Its reverse stays
        // unmapped.
        chainOf.set(e, originalEdge);
        return e;
    }

    /** Makes the working edges (each added with its reverse) the chain of the original edge. */
    public void connectChain(Edge originalEdge, Edge[] pieces) {
        EdgeList chain = new EdgeList();
        for (int i = 0; i < pieces.length; i++) {
            chain.add(pieces[i]);
            // Only the given edges are marked forward. Their reverses stay unmapped, and weights
            // are not touched here.
            chainOf.set(pieces[i], originalEdge);
        }
        chains.put(originalEdge, chain);
    }

    /** The working edges of an original edge, from its source to its target. */
    public EdgeList chainOf(Edge originalEdge) {
        return (EdgeList) chains.get(originalEdge);
    }

    /** The original edge whose chain holds the working edge in its own direction, or null. */
    public Edge originalEdge(Edge workEdge) {
        return (Edge) chainOf.get(workEdge);
    }

    /** Splits the working edge where another edge crosses it; returns the crossing node. */
    public Node splitAtCrossing(Edge e) {
        // Two pieces joined by one new node. By the time splitEdge returns, onSplit has already
        // put both pieces into the chain.
        Edge[] pieces = owner.splitEdge(e, 2);
        Node crossing = pieces[0].target();
        kinds.setInt(crossing, CROSSING);
        return crossing;
    }

    public Edge getReverse(Edge e) {
        return embedding.reverseEdge(e);
    }

    public boolean isCrossing(Node n) {
        return kinds.getInt(n) == CROSSING;
    }

    public boolean isBend(Node n) {
        return kinds.getInt(n) == BEND;
    }

    public String getShape(Edge e) {
        return (String) shapes.get(e);
    }

    public void setShape(Edge e, String shape) {
        shapes.set(e, shape);
    }

    /** Gives the reverse of the edge the reverse of its shape. */
    public void refreshShape(Edge e) {
        String shape = getShape(e);
        // A null shape clears the shape of the reverse as well.
        shapes.set(getReverse(e), shape == null ? null : reverseShape(shape));
    }

    /** The shape walked backwards: the order reversed, up and down, left and right swapped. */
    public static String reverseShape(String shape) {
        StringBuffer sb = new StringBuffer();
        for (int i = shape.length() - 1; i >= 0; i--) {
            char c = shape.charAt(i);
            // Example: "^>" becomes "<_". Characters other than the four direction symbols pass
            // through unchanged.
            sb.append(c == '^' ? '_' : c == '_' ? '^' : c == '<' ? '>' : c == '>' ? '<' : c);
        }
        return sb.toString();
    }

    /** The price of a bend on the edge (and of a unit of its length in compaction). */
    public int getWeight(Edge e) {
        return weights.getInt(e);
    }

    /** Sets the weight of the edge and of its reverse. */
    public void setWeight(Edge e, int weight) {
        weights.setInt(e, weight);
        if (getReverse(e) != null) {
            weights.setInt(getReverse(e), weight);
        }
    }

    public NodeMap2 weights() {
        return weights;
    }

    /** The angle at the source of e from the edge before it in the rotation, in quarter turns; -1 if not known. */
    public int getAngle(Edge e) {
        Object a = angles.get(e);
        // An angle that was never set reads as -1 rather than 0.
        return a == null ? -1 : ((Integer) a).intValue();
    }

    public void setAngle(Edge e, int quarterTurns) {
        angles.setInt(e, quarterTurns);
    }

    public int getGridSize() {
        return gridSize;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    public Spacing getSpacing() {
        return spacing;
    }

    public void setSpacing(Spacing spacing) {
        this.spacing = spacing;
    }

    public boolean isCenterNodes() {
        return centerNodes;
    }

    public void setCenterNodes(boolean centerNodes) {
        this.centerNodes = centerNodes;
    }

    /** Whether the edge runs in the direction of its original edge (the other one is its reverse). */
    public boolean isForward(Edge e) {
        return chainOf.get(e) != null;
    }

    /**
     * Sets the computed routes (absolute points from source to target, for the forward edges) as
     * the routes of the working graph. With {@link RoutingMode#DEFAULT} the drawing (nodes and
     * routes) is mirrored so that the master edge leaves its source upwards or to the right; the
     * shapes follow the mirroring.
     */
    public void applyRoutes(EdgeData routes, Edge master, RoutingMode mode) {
        boolean flipY = false;
        boolean flipX = false;
        // The master may only have a route on its reverse. routeOf then turns that route around so
        // ref still starts at the master's source.
        Point2[] ref = master == null ? null : routeOf(routes, master);
        if (mode.isMirrorToMaster() && ref != null && ref.length > 1) {
            // y grows downwards (see shapeOf), so a first piece with a larger y goes down and is
            // mirrored up. A horizontal first piece going left is mirrored to the right. The two
            // flips never happen together, because flipY needs a vertical change and flipX needs
            // none.
            flipY = ref[1].y > ref[0].y + 1e-9;
            flipX = Math.abs(ref[1].y - ref[0].y) < 1e-9 && ref[1].x < ref[0].x - 1e-9;
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            double x = graph.getX(n);
            double y = graph.getY(n);
            // Mirroring a box moves its top-left corner to minus its far side. Example: x=10,
            // width 4 covers 10..14, which becomes -14..-10, so the new x is -14.
            graph.setLocation(n, flipX ? -x - graph.getWidth(n) : x, flipY ? -y - graph.getHeight(n) : y);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Point2[] r = (Point2[]) routes.get(e);
            // A reverse edge is skipped when its forward twin has a route. setRoute gives both
            // directions their route from a single edge.
            if (r == null || !isForward(e) && routes.get(getReverse(e)) != null) {
                continue;
            }
            Point2[] p = new Point2[r.length];
            for (int i = 0; i < r.length; i++) {
                p[i] = new Point2(flipX ? -r[i].x : r[i].x, flipY ? -r[i].y : r[i].y);
            }
            owner.setRoute(e, p);
            setShape(e, shapeOf(p));
            // setRoute has already given the reverse the reversed points. This line gives it the
            // reversed shape too.
            refreshShape(e);
        }
    }

    private Point2[] routeOf(EdgeData routes, Edge e) {
        Point2[] r = (Point2[]) routes.get(e);
        // Used only when the edge itself has no route. The reverse's points are read backwards.
        if (r == null && routes.get(getReverse(e)) != null) {
            Point2[] back = (Point2[]) routes.get(getReverse(e));
            r = new Point2[back.length];
            for (int i = 0; i < back.length; i++) {
                r[i] = back[back.length - 1 - i];
            }
        }
        return r;
    }

    /** The shape of a route: a symbol for each of its pieces that has a length. */
    static String shapeOf(Point2[] p) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < p.length; i++) {
            double dx = p[i].x - p[i - 1].x;
            double dy = p[i].y - p[i - 1].y;
            // Pieces of no length add no symbol. A route whose points all coincide has the shape
            // "".
            if (Math.abs(dx) < 1e-9 && Math.abs(dy) < 1e-9) {
                continue;
            }
            // The larger axis decides the symbol, and a tie counts as vertical. Example:
            // (0,0),(5,0),(9,0),(9,-3) gives ">^", because repeated symbols are merged.
            char c = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? '>' : '<') : (dy < 0 ? '^' : '_');
            if (sb.length() == 0 || sb.charAt(sb.length() - 1) != c) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits every routed edge at its bends, so that each edge of the working graph is one
     * straight piece with a one-symbol shape; the new nodes are bends, placed at the bend points.
     */
    public void prepare() {
        // A snapshot of the edges, since splitting adds edges while the loop runs.
        Edge[] edges = graph.edgeArray();
        for (int i = 0; i < edges.length; i++) {
            Edge e = edges[i];
            // Reverse edges are skipped because splitEdge splits both directions at once.
            if (!isForward(e) || !owner.isRouted(e)) {
                continue;
            }
            Point2[] p = graph.getPath(e).getPoints();
            if (p.length <= 2) {
                continue;
            }
            // Example: 4 points give 3 pieces and 2 bends. Piece k runs from p[k] to p[k+1], and
            // bend k is the source of piece k at p[k].
            Edge[] pieces = owner.splitEdge(e, p.length - 1);
            for (int k = 1; k < pieces.length; k++) {
                Node bend = pieces[k].source();
                kinds.setInt(bend, BEND);
                // splitEdge gives the new nodes no size, so placing the centre puts the node
                // exactly on the bend point.
                graph.setCenter(bend, p[k].x, p[k].y);
            }
            for (int k = 0; k < pieces.length; k++) {
                owner.setRoute(pieces[k], new Point2[] {p[k], p[k + 1]});
                setShape(pieces[k], shapeOf(new Point2[] {p[k], p[k + 1]}));
                refreshShape(pieces[k]);
            }
        }
    }

    /**
     * Gives the original graph the drawing: every node the box of its working node, every edge
     * the route along its chain.
     */
    public void complete() {
        for (NodeCursor nc = original.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Node w = workNode(n);
            // Only the location is copied. The original node keeps its own size.
            original.setLocation(n, graph.getX(w), graph.getY(w));
        }
        for (java.util.Iterator it = chains.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Edge e = (Edge) entry.getKey();
            EdgeList chain = (EdgeList) entry.getValue();
            List path = new ArrayList();
            for (EdgeCursor ec = chain.edges(); ec.ok(); ec.next()) {
                Point2[] p = graph.getPath(ec.edge()).getPoints();
                // From the second piece on, the first point is skipped because it repeats the last
                // point of the piece before.
                for (int i = path.isEmpty() ? 0 : 1; i < p.length; i++) {
                    path.add(p[i]);
                }
            }
            original.setPath(e, path);
        }
    }

    /** Keeps the chains of the original edges whole when a working edge is split. */
    public void onSplit(Edge edge, Edge[] split) {
        // when the reverse was split, the forward edge is the reverse of its last piece
        Edge forward = isForward(edge) ? edge : getReverse(split[split.length - 1]);
        // A split of an edge that belongs to no chain in either direction leaves the chains
        // unchanged.
        if (forward == null || !isForward(forward)) {
            return;
        }
        Edge originalEdge = originalEdge(forward);
        List parts = new ArrayList();
        for (int i = 0; i < split.length; i++) {
            // When the reverse was split, its pieces run from target to source. They are taken
            // backwards and each turned around. Example: split [r0, r1] gives parts [reverse(r1),
            // reverse(r0)].
            parts.add(forward == edge ? split[i] : getReverse(split[split.length - 1 - i]));
        }
        EdgeList chain = new EdgeList();
        // The forward edge is replaced in place by its parts, so the chain keeps its order from
        // source to target.
        for (EdgeCursor ec = chainOf(originalEdge).edges(); ec.ok(); ec.next()) {
            if (ec.edge() == forward) {
                chain.addAll(parts);
            } else {
                chain.add(ec.edge());
            }
        }
        chains.put(originalEdge, chain);
        for (int i = 0; i < parts.size(); i++) {
            chainOf.set(parts.get(i), originalEdge);
            // Every part and its reverse get the weight of the edge that was split.
            weights.setInt((Edge) parts.get(i), weights.getInt(forward));
            weights.setInt(getReverse((Edge) parts.get(i)), weights.getInt(forward));
        }
    }

    /**
     * Moves do not change chains, so nothing is done here.
     */
    public void onBeforeMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords) {
    }

    /**
     * Nothing to do after a move either.
     */
    public void onAfterMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords) {
    }
}
