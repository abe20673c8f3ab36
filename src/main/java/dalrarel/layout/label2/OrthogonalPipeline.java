package dalrarel.layout.label2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.A.G.C.D.ModuleRouter;
import dalrarel.A.G.C.D.PreprocessingStage;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.orthogonal.Spacing;
import dalrarel.lib.layout.topology.EdgeRouter;
import dalrarel.lib.layout.topology.LayoutStage;

/**
 * The orthogonal layout as a pipeline of stages: an optional preprocessing stage around
 * everything, the topology stage (planar embedding with crossing nodes), the router stage
 * (orthogonal representation and compaction), then, when enabled, a core stage and a final stage
 * that post-process the drawing. The connected parts of the graph are laid out one by one and put
 * side by side. Self-loops get a small loop at the upper right corner of their node. When the
 * router flag is on, edges marked under {@link GraphKeys#ROUTE_KEY} cost four times as much to
 * bend; when the port flag is on, so do the edges at nodes with an entry under
 * {@link GraphKeys#PORT_KEY}.
 */
public class OrthogonalPipeline extends AbstractGroupLayouter {
    private int gridSize;
    private boolean fastMode;
    private Spacing spacing = new Spacing();
    private PreprocessingStage preprocessing;
    private LayoutStage topology;
    private RouterStage router;
    private CoreStage core;
    private FinalStage last;
    private boolean coreEnabled = true;
    private boolean finalEnabled = true;
    private boolean routerEnabled;
    private boolean portEnabled;

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public void setSpacing(Spacing spacing) {
        this.spacing = spacing;
    }

    public void addStage(PreprocessingStage stage) {
        preprocessing = stage;
    }

    public void addStage(LayoutStage stage) {
        topology = stage;
    }

    public void addStage(RouterStage stage) {
        router = stage;
    }

    public void addStage(CoreStage stage) {
        core = stage;
    }

    public void addStage(FinalStage stage) {
        last = stage;
    }

    /** Whether the core stage post-processes the drawing. */
    public void setCoreEnabled(boolean enabled) {
        coreEnabled = enabled;
    }

    /** Whether the final stage post-processes the drawing. */
    public void setFinalEnabled(boolean enabled) {
        finalEnabled = enabled;
    }

    /** Whether edges marked under ROUTE_KEY are kept straighter. */
    public void setRouterEnabled(boolean enabled) {
        routerEnabled = enabled;
    }

    /** Whether edges at nodes with PORT_KEY data are kept straighter. */
    public void setPortEnabled(boolean enabled) {
        portEnabled = enabled;
    }

    protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    protected void doLayoutCore(LayoutGraph graph) {
        Layouter inner = new Layouter() {
            public boolean canLayout(LayoutGraph g) {
                return true;
            }

            public void doLayout(LayoutGraph g) {
                layoutParts(g);
            }
        };
        // The wrapping order puts the core stage innermost, the final stage around it, and
        // preprocessing outermost. The final stage's processing therefore runs after the core
        // stage's.
        inner = wrap(core, coreEnabled, inner);
        inner = wrap(last, finalEnabled, inner);
        inner = wrap(preprocessing, true, inner);
        inner.doLayout(graph);
    }

    private Layouter wrap(AbstractLayouter stage, boolean enabled, Layouter inner) {
        if (stage == null || !enabled) {
            return inner;
        }
        // The grid size is handed over before the run so that the stage works on the same grid.
        if (stage instanceof GridAware) {
            ((GridAware) stage).setGridSize(gridSize);
        }
        // The stage runs the layout built so far as its core and returns itself as the new outer
        // layouter.
        stage.setCoreLayouter(inner);
        return stage;
    }

    /** Stages that need the grid size of the pipeline. */
    public interface GridAware {
        void setGridSize(int gridSize);
    }

    /** Lays out each connected part with the other parts hidden, then puts them in a row. */
    private void layoutParts(LayoutGraph graph) {
        // Self-loops are hidden during the layout, so the network never sees them. They are routed
        // only after every part has its final place.
        EdgeList loops = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop()) {
                loops.add(ec.edge());
            }
        }
        GroupHider loopHider = new GroupHider(graph);
        loopHider.hideEdges(loops);
        List parts = parts(graph);
        double x = 0;
        for (int i = 0; i < parts.size(); i++) {
            NodeList part = (NodeList) parts.get(i);
            // Hiding every other part makes each layout run see exactly one connected part. The
            // finally block unhides them even when that run fails.
            GroupHider hider = new GroupHider(graph);
            for (int j = 0; j < parts.size(); j++) {
                if (j != i) {
                    hider.hideNodes((NodeList) parts.get(j));
                }
            }
            try {
                layoutPart(graph);
            } finally {
                hider.unhideAll();
            }
            // The box covers the part's nodes and edge routes. The edges come in once each,
            // through their sources' out-edges.
            Rectangle2D box = GroupPlacer.getBoundingBox(graph, part.nodes(), edgesOf(part), false);
            // Each part is moved right of the previous ones with its top at y about 0, both shifts
            // rounded up to the grid. Example: grid 10, x 0, box x -23 gives dx 30.
            double dx = onGrid(x - box.getX());
            GroupPlacer.moveNodesAndEdges(graph, part.nodes(), dx, onGrid(-box.getY()));
            // The next part starts twice the node spacing right of this one's right side.
            x = box.getMaxX() + dx + spacing.getNodeSpacing() * 2;
        }
        loopHider.unhideAll();
        for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
            routeLoop(graph, ec.edge());
        }
    }

    private void layoutPart(LayoutGraph graph) {
        // A run with no nodes does nothing; this also covers an empty graph.
        if (graph.nodeCount() == 0) {
            return;
        }
        // Without a topology stage an EdgeRouter is used, and without a router stage a
        // ModuleRouter.
        LayoutStage stage = topology != null ? topology : new EdgeRouter();
        ShapeNetwork network = stage.createNetwork(graph);
        network.setGridSize(gridSize);
        network.setSpacing(spacing);
        weighMarkedEdges(graph, network);
        RouterStage route = router != null ? router : new ModuleRouter();
        if (route instanceof ModuleRouter) {
            ((ModuleRouter) route).setBendLimit(stage.getBendLimit());
        }
        route.setNetwork(network);
        // Fast mode always turns compaction off.
        route.setCompact(stage.isCompactDrawing() && !fastMode);
        route.route();
    }

    private void weighMarkedEdges(LayoutGraph graph, ShapeNetwork network) {
        // Only the providers whose flag is on are read; when neither exists, no weight changes.
        NodeMap2 routeMarks = routerEnabled ? graph.getDataProvider(GraphKeys.ROUTE_KEY) : null;
        NodeMap2 portMarks = portEnabled ? graph.getDataProvider(GraphKeys.PORT_KEY) : null;
        if (routeMarks == null && portMarks == null) {
            return;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // An edge counts as marked by a true route mark, or by any non-null port entry at
            // either of its ends.
            boolean marked = routeMarks != null && routeMarks.getBool(e)
                    || portMarks != null && (portMarks.get(e.source()) != null || portMarks.get(e.target()) != null);
            // Every network edge of the chain gets four times its weight. A null chain changes
            // nothing.
            EdgeList chain = network.chainOf(e);
            for (EdgeCursor cc = chain == null ? new EdgeList().edges() : chain.edges(); marked && cc.ok(); cc.next()) {
                network.setWeight(cc.edge(), 4 * network.getWeight(cc.edge()));
            }
        }
    }

    /** The shift rounded up to whole grid steps, so that grid points stay on the grid. */
    private double onGrid(double shift) {
        // Example: grid 10 turns 23 into 30 and -23 into -20. A grid size of 0 or less leaves the
        // shift as it is.
        return gridSize > 0 ? Math.ceil(shift / gridSize) * gridSize : shift;
    }

    /** The connected parts of the graph, in node order. */
    private static List parts(LayoutGraph graph) {
        List result = new ArrayList();
        NodeMap seen = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (seen.getBool(nc.node())) {
                continue;
            }
            NodeList part = new NodeList(nc.node());
            seen.setBool(nc.node(), true);
            // The list grows while it is walked, which makes this a breadth-first search over the
            // part.
            for (int k = 0; k < part.size(); k++) {
                Node n = (Node) part.get(k);
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    // Both in-edges and out-edges are followed, so parts are connected without
                    // regard to direction.
                    Node m = ec.edge().opposite(n);
                    if (!seen.getBool(m)) {
                        seen.setBool(m, true);
                        part.add(m);
                    }
                }
            }
            result.add(part);
        }
        // The node map is given back to the graph once the parts are known.
        graph.disposeNodeMap(seen);
        return result;
    }

    private static EdgeCursor edgesOf(NodeList part) {
        EdgeList edges = new EdgeList();
        for (NodeCursor nc = part.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
                edges.add(ec.edge());
            }
        }
        return edges.edges();
    }

    /**
     * A square loop around a corner of the node: out of one side and back into the next one; the
     * first corner (upper right, upper left, lower left, lower right) where the loop touches no
     * other node or edge is taken.
     */
    private void routeLoop(LayoutGraph graph, Edge e) {
        Node n = e.source();
        double s = spacing.getNodeSpacing();
        double l = graph.getX(n);
        double t = graph.getY(n);
        double r = l + graph.getWidth(n);
        double b = t + graph.getHeight(n);
        // The loop's legs sit at most half a side in from the corner, so on small nodes both ends
        // still lie on the border.
        double dx = Math.min(s, graph.getWidth(n) / 2);
        double dy = Math.min(s, graph.getHeight(n) / 2);
        // Each entry holds corner x, corner y, and the signs pointing into the node along x and
        // along y (y grows downward). The loop leaves the horizontal side and comes back on the
        // vertical one.
        double[][] corners = {{r, t, -1, 1}, {l, t, 1, 1}, {l, b, 1, -1}, {r, b, -1, -1}};
        List first = null;
        for (int c = 0; c < corners.length; c++) {
            double cx = corners[c][0];
            double cy = corners[c][1];
            double sx = corners[c][2];
            double sy = corners[c][3];
            List path = new ArrayList();
            path.add(new Point2(cx + sx * dx, cy));
            path.add(new Point2(cx + sx * dx, cy - sy * s));
            path.add(new Point2(cx - sx * s, cy - sy * s));
            path.add(new Point2(cx - sx * s, cy + sy * dy));
            path.add(new Point2(cx, cy + sy * dy));
            // The upper right path is kept as a fallback when every corner is blocked.
            if (first == null) {
                first = path;
            }
            boolean free = true;
            for (int i = 1; i < path.size() && free; i++) {
                // The node itself may be touched at the ends, because blocked only rejects
                // entering the edge's own end nodes.
                free = !Routes.blocked(graph, (Point2) path.get(i - 1), (Point2) path.get(i), e);
            }
            if (free) {
                graph.setPath(e, path);
                return;
            }
        }
        graph.setPath(e, first);
    }
}
