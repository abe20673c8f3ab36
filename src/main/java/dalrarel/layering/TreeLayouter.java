package dalrarel.layering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.Converter;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.PortCost;
import dalrarel.lib.layout.layering.PortRouter;
import layout.partition.BendInserter;
import layout.partition.CycleSupport;
import layout.partition.EdgeLabelInfo;
import layout.partition.LabelGraph;
import layout.partition.Layer;
import layout.partition.Layers;
import layout.partition.LabelLookup;
import layout.partition.LabelPositions;
import layout.partition.LayerSequencer;
import layout.partition.LayoutFlags;
import layout.partition.SegmentRouter;

/**
 * The layered (hierarchic) layouter: it draws a directed graph in layers from top to bottom, so
 * that edges point down. Its core runs these stages in order:
 * <ol>
 * <li>the routing stage ({@link PortRouter}) clears the edge ends and takes the self-loops out;
 * <li>layering ({@link LayerAssigner}) breaks the cycles by reversing edges and puts the nodes
 * into layers; edges spanning several layers are split at bend nodes, one per layer crossed;
 * <li>sequencing ({@link LayerSequencer}) orders the nodes of each layer to reduce crossings;
 * <li>port assignment ({@link LabelGraph}'s router) spreads the edge ends over the node sides;
 * <li>label layers ({@link LabelPlacer}) add layers of nodes that carry edge labels, when labeling
 * is on;
 * <li>the routing stage gives the edges their node sides and keeps room for them;
 * <li>node placement ({@link NodePlacer}) stacks the layers and places the nodes of each layer;
 * <li>the routing stage moves the layers apart and routes the edges between them, on separate
 * horizontal tracks when edge routing is on, as straight lines otherwise.
 * </ol>
 * Last, the routes of split edges are joined and reversed edges are turned back.
 */
public class TreeLayouter extends AbstractGroupLayouter {
    private static final double EDGE_DISTANCE = 10.0;
    private static final double LAYER_DISTANCE = 20.0;
    /**
     * Bend nodes are 1 by 1, so they barely widen their layer.
     */
    private static final double BEND_SIZE = 1.0;

    private boolean compactionEnabled;
    private double minimalNodeDistance = 20.0;
    private boolean edgeRoutingEnabled;
    private boolean labelingEnabled;

    /** Lets the sequencing sort the layers again after its sweeps, even with groups. */
    public void setCompactionEnabled(boolean enabled) {
        compactionEnabled = enabled;
    }

    /** The least horizontal gap between two nodes of one layer. */
    public void setMinimalNodeDistance(double distance) {
        minimalNodeDistance = distance;
    }

    /** Routes the edges between two layers orthogonally, on separate tracks. */
    public void setEdgeRoutingEnabled(boolean enabled) {
        edgeRoutingEnabled = enabled;
    }

    /** Places edge labels in label layers; this switches the label stage on too. */
    public void setLabelingEnabled(boolean enabled) {
        labelingEnabled = enabled;
        setLabelLayouterEnabled(enabled);
    }

    protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    protected void doLayoutCore(LayoutGraph graph) {
        // An empty graph is returned untouched.
        if (graph.isEmpty()) {
            return;
        }
        // This snapshot is taken before any stage hides or adds edges; joinSplitEdges needs it to
        // find the edges that left the graph.
        List inputEdges = new ArrayList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            inputEdges.add(ec.edge());
        }
        LabelLookup lookup = new LabelLookup();
        readPortData(graph, lookup);
        NodeMap layerOf = graph.createNodeMap();
        // bend and label nodes: the edge they are a point of
        NodeMap bendOf = graph.createNodeMap();
        EdgeData reversed = graph.createEdgeMap();
        PortRouter router = new PortRouter(graph, layerOf, bendOf, reversed, new NodeList2(graph.nodes()));
        router.setBalanced(edgeRoutingEnabled);
        router.setGridSize(EDGE_DISTANCE);
        router.setMinimumGap(LAYER_DISTANCE);
        router.routeEdges();

        Layers layers = new Layers();
        new LayerAssigner().layout(graph, layers, lookup);
        EdgeList reversedEdges = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (lookup.infoOf(ec.edge()).isReversed()) {
                // The edge map serves the routing and label stages, and the list serves the final
                // turnBack.
                reversed.setBool(ec.edge(), true);
                reversedEdges.add(ec.edge());
            }
        }
        // layerOf must be filled before applyOrder, because the router was built on this map.
        numberLayers(layers, layerOf);
        // Each router step may change the layer count, and the next step takes the count the
        // previous one returned.
        int layerCount = router.applyOrder(layers.size(), reversedEdges);
        layerCount = router.adjustGroups(layerCount);
        layerCount = router.refresh(layerCount);
        router.layoutEdges(layerCount);

        SegmentRouter factory = new SegmentRouter(graph, lookup);
        // Splitting comes after the layer count is settled. Each bend node is added to its layer,
        // and bendOf maps it to the edge it splits.
        splitLongEdges(graph, layers, lookup, factory, layerOf, bendOf);

        graph.addDataProvider(LayoutFlags.CYCLE_SUPPORT_KEY, Converter.constant(new CycleSupport()));
        graph.addDataProvider(LayoutFlags.SEQUENCE_CONSTRAINTS_KEY, Converter.constant(null));
        // The two providers are removed even when sequencing throws, so they never outlive this
        // call.
        try {
            LayerSequencer sequencer = new LayerSequencer();
            sequencer.setCompactionEnabled(compactionEnabled);
            sequencer.layerNodes(graph, layers, lookup, factory);
        } finally {
            graph.removeDataProvider(LayoutFlags.CYCLE_SUPPORT_KEY);
            graph.removeDataProvider(LayoutFlags.SEQUENCE_CONSTRAINTS_KEY);
        }
        new LabelGraph(graph, (byte) 0).getRouter().routeEdges(graph, layers, lookup, factory);

        // The later stages work on arrays of NodeLists. Each stage may return a new array, so rows
        // is always reassigned.
        NodeList[] rows = new NodeList[layers.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new NodeList();
            rows[i].addAll(layers.getLayer(i).getNodes());
        }
        rows = router.routeAll(rows);
        LabelPlacer labels = new LabelPlacer(graph, layerOf, bendOf, reversed);
        labels.setEnabled(labelingEnabled);
        rows = labels.placeLabels(rows);
        rows = router.routeGrouped(rows);
        NodePlacer placer = new NodePlacer();
        placer.setMinimalNodeDistance(minimalNodeDistance);
        placer.setMinimalEdgeDistance(EDGE_DISTANCE);
        // bendOf is passed as the bend map, so bend and label nodes get the edge distance instead
        // of the node distance.
        placer.layoutNodes(graph, rows, bendOf);
        router.finishRoutes(rows);
        router.flushGroups();
        // The result is read before dispose.
        EdgeList sameLayerEdges = router.getResult();
        router.dispose();

        // Joining must happen before the bend nodes are removed, because it reads the routes of
        // the chain edges that run through them.
        List split = joinSplitEdges(graph, inputEdges, bendOf);
        labels.applyOffsets(sameLayerEdges);
        labels.release();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (bendOf.get(nc.node()) != null) {
                graph.removeNode(nc.node());
            }
        }
        for (int i = 0; i < split.size(); i++) {
            // The hidden edges come back only after their bend nodes are gone.
            graph.reInsertEdge((Edge) split.get(i));
        }
        // Turning back comes after joining, so the joined route is reversed as a whole.
        for (EdgeCursor ec = reversedEdges.edges(); ec.ok(); ec.next()) {
            turnBack(graph, ec.edge());
        }
        graph.disposeNodeMap(layerOf);
        graph.disposeNodeMap(bendOf);
        graph.disposeEdgeMap(reversed);
    }

    /** Copies the port constraints and candidates of the graph into the edge data. */
    private static void readPortData(LayoutGraph graph, LabelLookup lookup) {
        NodeMap2 spc = graph.getDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
        NodeMap2 tpc = graph.getDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
        NodeMap2 spcs = graph.getDataProvider(PortCost.SOURCE_DP_KEY);
        NodeMap2 tpcs = graph.getDataProvider(PortCost.TARGET_DP_KEY);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeLabelInfo info = lookup.infoOf(e);
            info.setPosition(false, spc == null ? null : (LabelPosition) spc.get(e));
            info.setPosition(true, tpc == null ? null : (LabelPosition) tpc.get(e));
            info.setCandidates(false, spcs == null ? null : (Collection) spcs.get(e));
            info.setCandidates(true, tpcs == null ? null : (Collection) tpcs.get(e));
        }
    }

    private static void numberLayers(Layers layers, NodeMap layerOf) {
        for (int i = 0; i < layers.size(); i++) {
            for (EdgeBend c = layers.getLayer(i).getNodes().firstNode(); c != null; c = c.next()) {
                layerOf.setInt(c.getValue(), i);
            }
        }
    }

    /**
     * Replaces every edge that spans more than one layer by a chain through one bend node in each
     * layer between its ends; the edge itself leaves the graph until the end.
     */
    private static void splitLongEdges(LayoutGraph graph, Layers layers, LabelLookup lookup, BendInserter factory,
            NodeMap layerOf, NodeMap bendOf) {
        // Long edges are collected first, because new edges are inserted and long edges hidden as
        // the loop goes.
        EdgeList longEdges = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // For a source in layer 1 and a target in layer 4, the loop adds bend nodes in layers
            // 2 and 3, and three chain edges.
            if (layerOf.getInt(e.target()) - layerOf.getInt(e.source()) > 1) {
                longEdges.add(e);
            }
        }
        for (EdgeCursor ec = longEdges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node previous = e.source();
            for (int l = layerOf.getInt(e.source()) + 1; l < layerOf.getInt(e.target()); l++) {
                Node bend = graph.createNode();
                graph.setSize(bend, BEND_SIZE, BEND_SIZE);
                lookup.forNode(bend).setType(LabelPositions.BEND);
                Layer layer = layers.getLayer(l);
                layer.addNode(bend);
                layerOf.setInt(bend, l);
                bendOf.set(bend, e);
                factory.insertEdge(previous, bend, e, previous == e.source(), false);
                previous = bend;
            }
            factory.insertEdge(previous, e.target(), e, false, true);
            // The edge stays hidden until doLayoutCore reinserts it.
            graph.hideEdge(e);
        }
    }

    /**
     * Gives every input edge that left the graph for a chain through bend or label nodes the route
     * of its chain; returns these edges.
     */
    private static List joinSplitEdges(LayoutGraph graph, List inputEdges, NodeMap bendOf) {
        List split = new ArrayList();
        for (int i = 0; i < inputEdges.size(); i++) {
            Edge e = (Edge) inputEdges.get(i);
            // Edges still in the graph were never split.
            if (e.getGraph() == graph) {
                continue;
            }
            Edge first = null;
            for (Edge f = e.source().firstOutEdge(); f != null && first == null; f = f.nextOutEdge()) {
                if (bendOf.get(f.target()) == e) {
                    first = f;
                }
            }
            // An edge with no chain of bend nodes is skipped and does not take part in the
            // joining.
            if (first == null) {
                continue;
            }
            List points = new ArrayList();
            points.add(graph.getSourcePointAbs(first));
            Edge f = first;
            while (true) {
                points.addAll(graph.getBends(f));
                // The chain ends at the first edge whose target is not a node of e.
                if (bendOf.get(f.target()) != e) {
                    points.add(graph.getTargetPointAbs(f));
                    break;
                }
                points.add(graph.getCenter(f.target()));
                // The walk follows the first out-edge of each bend or label node.
                f = f.target().firstOutEdge();
            }
            EdgeLayout layout = graph.getEdgeLayout(e);
            // The end points are taken relative to the first and last edge of the chain.
            layout.setSourcePoint(graph.getSourcePointRel(first));
            layout.setTargetPoint(graph.getTargetPointRel(f));
            // The first and last points are the absolute end points, so they are dropped. A chain
            // of three edges without bends gives centre 1 and centre 2 as the bends.
            graph.setPoints(e, points.subList(1, points.size() - 1));
            graph.simplifyEdge(e);
            split.add(e);
        }
        return split;
    }

    /** Reverses an edge back: its ends swap, and so do its end points and the order of its bends. */
    private static void turnBack(LayoutGraph graph, Edge e) {
        graph.reverseEdge(e);
        EdgeLayout layout = graph.getEdgeLayout(e);
        Point2 source = layout.getSourcePoint();
        layout.setSourcePoint(layout.getTargetPoint());
        layout.setTargetPoint(source);
        // The bends are reversed in a new list, which is then set as the edge's points.
        List bends = new ArrayList(graph.getBends(e));
        Collections.reverse(bends);
        graph.setPoints(e, bends);
    }
}
