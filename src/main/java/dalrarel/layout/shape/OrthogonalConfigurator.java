package dalrarel.layout.shape;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap2;
import dalrarel.A.G.C.D.PreprocessingStage;
import dalrarel.A.G.C.D.SegmentRouter;
import dalrarel.A.G.P.partition.GridConfigurable;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.label.CoreLayouter;
import dalrarel.layout.label.LabelStage;
import dalrarel.layout.label2.OrthogonalPipeline;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.orthogonal.Spacing;
import dalrarel.lib.layout.orthogonal.ports.PortRefinementStage;
import dalrarel.lib.layout.topology.EdgeRouter;

/**
 * The core of the grouped orthogonal layouter: it sets up and runs an orthogonal pipeline from
 * its settings. Edge ends whose style fixes their routing make the edge twice as dear to bend.
 * Port style 1 spreads the edge ends over the node sides. Routing style 3 cuts every corner
 * diagonally instead of keeping the routes orthogonal. Integrated labels are placed after the
 * layout. Directed edges (alignment 1) are made to leave their sources towards the bottom of the
 * final drawing, as far as mirroring the result does it; the final orientation is the one given.
 * Unless groups count as nodes, each group that holds members is laid out alone and fitted around
 * them, and the level above lays it out as one box that the other nodes avoid; the edges across
 * group borders are then routed around the nodes.
 */
public class OrthogonalConfigurator implements Layouter {
    private final OrientationData orientation;
    private Spacing settings = new Spacing();
    private boolean treatGroupsAsNodes;
    private boolean nodeLabelsPresent;
    private boolean edgeLabelsPresent;
    private boolean labelsIntegrated;
    private boolean optimization = true;
    private boolean compactGrid;
    /**
     * The default 0 leaves ports unrefined and the core disabled; only 1 turns them on.
     */
    private short portStyle;
    /**
     * The default 2 keeps routes orthogonal; only 3 changes the result, by cutting corners.
     */
    private short routingStyle = 2;
    private int gridSpacing;

    public OrthogonalConfigurator(OrientationData orientation) {
        this.orientation = orientation;
    }

    public void setSettings(Spacing settings) {
        this.settings = settings;
    }

    public void setTreatGroupsAsNodes(boolean treat) {
        this.treatGroupsAsNodes = treat;
    }

    public void setNodeLabelsPresent(boolean present) {
        this.nodeLabelsPresent = present;
    }

    public void setEdgeLabelsPresent(boolean present) {
        this.edgeLabelsPresent = present;
    }

    public void setLabelsIntegrated(boolean integrated) {
        this.labelsIntegrated = integrated;
    }

    public void setOptimizationEnabled(boolean enabled) {
        this.optimization = enabled;
    }

    /** A compact grid has no grid steps: coordinates follow the spacing alone. */
    public void setCompactGrid(boolean compact) {
        this.compactGrid = compact;
    }

    public void setGridSpacing(int spacing) {
        this.gridSpacing = spacing;
    }

    public void setPortStyle(short style) {
        this.portStyle = style;
    }

    public void setRoutingStyle(short style) {
        this.routingStyle = style;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        // This one core lays out each level of a grouped graph, or the whole graph otherwise.
        Layouter core = new Layouter() {
            public boolean canLayout(LayoutGraph g) {
                return true;
            }

            public void doLayout(LayoutGraph g) {
                layout(g);
            }
        };
        // Groups counted as nodes, or a graph without groups, go straight to the core.
        if (!treatGroupsAsNodes && GroupMembership.isGrouped(graph)) {
            LayerLayouter levels = new LayerLayouter(core);
            // Only groups that hold members get a layout of their own.
            levels.setLayoutEmptyGroups(false);
            // the edges across group borders lose the route to the border and are routed anew
            levels.setTreeLayoutEnabled(true);
            levels.setContentLayouter(new Layouter() {
                public boolean canLayout(LayoutGraph g) {
                    return true;
                }

                public void doLayout(LayoutGraph g) {
                    routeAcross(g);
                }
            });
            levels.doLayout(graph);
        } else {
            core.doLayout(graph);
        }
    }

    /**
     * Routes the selected edges (those across group borders) with the partition router, the group
     * nodes hidden; the ends of the other edges are small obstacles, so that the routes leave their
     * nodes elsewhere.
     */
    private void routeAcross(LayoutGraph graph) {
        // The group nodes are listed before any node is hidden; the membership is disposed once
        // the list is built.
        GroupMembership groups = new GroupMembership(graph);
        NodeList hidden = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (groups.isGroupNode(nc.node())) {
                hidden.add(nc.node());
            }
        }
        groups.dispose();
        GroupHider hider = new GroupHider(graph);
        hider.hideNodes(hidden);
        // The selected-edges provider is expected on the graph; its flag decides for each edge
        // whether it is routed or only marks obstacles.
        NodeMap2 across = graph.getDataProvider(Layouter.SELECTED_EDGES);
        NodeList ends = new NodeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Point2[] p = graph.getPath(ec.edge()).getPoints();
            // Selected edges get no obstacles; every other edge gets a 1 by 1 node at its first
            // and its last point. A path needs at least one point.
            Point2[] at = across.getBool(ec.edge()) ? new Point2[0] : new Point2[] {p[0], p[p.length - 1]};
            for (int i = 0; i < at.length; i++) {
                Node end = graph.createNode();
                graph.setSize(end, 1, 1);
                graph.setCenter(end, at[i].x, at[i].y);
                ends.add(end);
            }
        }
        GridConfigurable router = new GridConfigurable();
        router.setScope(GridConfigurable.SCOPE_SELECTED_EDGES);
        // Routes keep a third of the node spacing from nodes: spacing 30 gives 10.
        router.setMinimalNodeToEdgeDistance(settings.getNodeSpacing() / 3);
        router.doLayout(graph);
        // The end obstacles are removed before unhiding, so only the original nodes come back.
        for (NodeCursor nc = ends.nodes(); nc.ok(); nc.next()) {
            graph.removeNode(nc.node());
        }
        hider.unhideAll();
    }

    private void layout(LayoutGraph graph) {
        final NodeMap2 sourceStyles = graph.getDataProvider(EdgeStyle.SOURCE_STYLE_KEY);
        final NodeMap2 targetStyles = graph.getDataProvider(EdgeStyle.TARGET_STYLE_KEY);
        OrthogonalPipeline pipe = new OrthogonalPipeline();
        pipe.enableOnlyCore();
        pipe.setSpacing(settings);
        // A compact grid passes 0, so coordinates follow the spacing alone.
        pipe.setGridSize(compactGrid ? 0 : gridSpacing);
        pipe.addStage(new PreprocessingStage());
        EdgeRouter topology = new EdgeRouter() {
            // An edge with a fixed-routing end on either side weighs 2, any other edge 1.
            protected int weight(LayoutGraph g, Edge edge, boolean planar) {
                return fixedRouting(sourceStyles, edge) || fixedRouting(targetStyles, edge) ? 2 : 1;
            }
        };
        topology.setCompactDrawing(optimization);
        pipe.addStage(topology);
        // Port style 1 adds the segment router and enables the core; every other style disables
        // it.
        if (portStyle == 1) {
            SegmentRouter ports = new SegmentRouter();
            ports.setMode((short) 3);
            ports.setPortRefinement(true);
            ports.addStage(new PortRefinementStage());
            pipe.addStage(ports);
            pipe.setCoreEnabled(true);
        } else {
            pipe.setCoreEnabled(false);
        }
        // Labels are placed only when integrated and some exist, by a stage appended after the
        // others.
        if (labelsIntegrated && (nodeLabelsPresent || edgeLabelsPresent)) {
            pipe.appendStage(new LabelStage(new CoreLayouter() {
            }));
        }
        pipe.doLayout(graph);
        // The flow is judged on the routes the pipeline produced, before any corner is cut.
        orientFlow(graph, sourceStyles);
        if (routingStyle == 3) {
            // Corners are cut back by at most half the node spacing: spacing 20 allows up to 10 on
            // each side.
            cutCorners(graph, settings.getNodeSpacing() / 2);
        }
    }

    /**
     * No map, or no style for the edge, counts as free routing.
     */
    private static boolean fixedRouting(NodeMap2 styles, Edge e) {
        EdgeStyle style = styles == null ? null : (EdgeStyle) styles.get(e);
        return style != null && !style.isRoutingAdjustable();
    }

    /**
     * Mirrors the drawing when most directed edges leave their sources against the direction that
     * becomes the bottom of the final drawing.
     */
    private void orientFlow(LayoutGraph graph, NodeMap2 sourceStyles) {
        // Without source styles no edge is directed, so the drawing stays as it is.
        if (sourceStyles == null) {
            return;
        }
        // the core's direction that the final orientation turns into screen down
        double dx = 0;
        double dy = 1;
        // Only the low two bits count; each quarter turn maps (dx, dy) to (dy, -dx): (0, 1)
        // becomes (1, 0), then (0, -1).
        int turns = orientation.getOrientation() & 3;
        for (int i = 0; i < turns; i++) {
            double t = dx;
            dx = dy;
            dy = -t;
        }
        // A mirrored orientation flips the horizontal part.
        if (orientation.isMirrored(orientation.getOrientation())) {
            dx = -dx;
        }
        int along = 0;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeStyle style = (EdgeStyle) sourceStyles.get(e);
            // Only directed edges that are not self loops vote.
            if (style == null || style.getAlignment() != 1 || e.isSelfLoop()) {
                continue;
            }
            Point2[] p = graph.getPath(e).getPoints();
            // The first segment gives the direction the edge leaves its source in; the path needs
            // at least two points.
            double sx = p[1].x - p[0].x;
            double sy = p[1].y - p[0].y;
            // Each edge votes +1, -1 or 0 by the rounded projection of that segment: (0, -40)
            // against (0, 1) votes -1, and a projection below 0.5 in size votes 0.
            along += Long.signum(Math.round(sx * dx + sy * dy));
        }
        // A tie keeps the drawing; only a majority against the direction mirrors it.
        if (along < 0) {
            // (dx, dy) always lies on one axis, so exactly one flag is set.
            mirror(graph, dx != 0, dy != 0);
        }
    }

    private static void mirror(LayoutGraph graph, boolean flipX, boolean flipY) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // The box is mirrored as a whole and x stays its left edge: x 10 and width 20 span
            // 10..30, which becomes -30..-10, so x is -30.
            graph.setLocation(n, flipX ? -graph.getX(n) - graph.getWidth(n) : graph.getX(n),
                    flipY ? -graph.getY(n) - graph.getHeight(n) : graph.getY(n));
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Point2[] p = graph.getPath(ec.edge()).getPoints();
            List q = new ArrayList();
            for (int i = 0; i < p.length; i++) {
                // Route points are mirrored through 0 the same way, so routes stay attached to the
                // mirrored nodes.
                q.add(new Point2(flipX ? -p[i].x : p[i].x, flipY ? -p[i].y : p[i].y));
            }
            graph.setPath(ec.edge(), q);
        }
    }

    /** Replaces every corner of every route by a diagonal piece cutting it off. */
    private static void cutCorners(LayoutGraph graph, double cut) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Point2[] p = graph.getPath(ec.edge()).getPoints();
            List q = new ArrayList();
            q.add(p[0]);
            // The end points stay; each inner point becomes two points, one on each segment next
            // to it.
            for (int i = 1; i < p.length - 1; i++) {
                double before = Point2.distance(p[i - 1], p[i]);
                double after = Point2.distance(p[i], p[i + 1]);
                // At most half the shorter segment, so two cuts on one segment never cross: cut 10
                // between segments 40 and 12 gives 6.
                double t = Math.min(cut, Math.min(before, after) / 2);
                // A point on top of a neighbour is kept as it is, which also keeps the divisions
                // below from dividing by zero.
                if (t <= 0) {
                    q.add(p[i]);
                    continue;
                }
                // The first point lies t back along the incoming segment, the second t forward
                // along the outgoing one.
                q.add(new Point2(p[i].x + (p[i - 1].x - p[i].x) * t / before, p[i].y + (p[i - 1].y - p[i].y) * t / before));
                q.add(new Point2(p[i].x + (p[i + 1].x - p[i].x) * t / after, p[i].y + (p[i + 1].y - p[i].y) * t / after));
            }
            q.add(p[p.length - 1]);
            graph.setPath(ec.edge(), q);
        }
    }
}
