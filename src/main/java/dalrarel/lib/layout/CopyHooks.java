package dalrarel.lib.layout;

import java.util.Map;

import app.collections.Edge;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.graph.util.GraphCopier;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Copies between layout graphs for a {@link GraphCopier}: a node copy gets the box and the labels
 * of its node, an edge copy its route (end points and bends) and labels, and a new graph is a
 * {@link DefaultLayoutGraph}. Subclasses add to the copies; the graph data hooks do nothing here.
 */
public abstract class CopyHooks implements GraphCopier.GraphCopyHandler {
    public Node copyNode(GraphFlags target, Node old) {
        // The old node must belong to a LayoutGraph and the target must be a DefaultLayoutGraph,
        // or the casts throw ClassCastException.
        LayoutGraph from = (LayoutGraph) old.graph();
        LayoutGraph to = (LayoutGraph) target;
        Node n = to.createNode();
        to.setSize(n, from.getWidth(old), from.getHeight(old));
        to.setLocation(n, from.getX(old), from.getY(old));
        Label[] labels = from.nodeLabels(old);
        // Each label is copied, not shared, so later changes to a copied label do not reach the
        // original.
        for (int i = 0; i < labels.length; i++) {
            ((DefaultLayoutGraph) to).addNodeLabel(n, copyLabel(labels[i]));
        }
        return n;
    }

    /** A copy of a node label. */
    protected Label copyLabel(Label old) {
        NodeLabelLayoutImpl l = new NodeLabelLayoutImpl();
        l.setLabelModel(old.getLabelModel());
        // The box gets a new OrientedRect, while the label model and model parameter are shared by
        // reference with the old label.
        l.setOrientedBox(new OrientedRect(old.getOrientedBox()));
        l.setModelParameter(old.getModelParameter());
        return l;
    }

    /** A copy of an edge label. */
    protected EdgeLabelLayout copyEdgeLabel(EdgeLabelLayout old) {
        EdgeLabelLayoutImpl l = new EdgeLabelLayoutImpl();
        l.setLabelModel(old.getLabelModel());
        l.setOrientedBox(new OrientedRect(old.getOrientedBox()));
        l.setModelParameter(old.getModelParameter());
        // The preferred placement descriptor is shared by reference, not copied.
        l.setPreferredPlacementDescriptor(old.getPreferredPlacementDescriptor());
        return l;
    }

    public Edge copyEdge(GraphFlags target, Node source, Node targetNode, Edge old) {
        LayoutGraph from = (LayoutGraph) old.graph();
        LayoutGraph to = (LayoutGraph) target;
        Edge e = to.createEdge(source, targetNode);
        EdgeLayout a = from.getEdgeLayout(old);
        EdgeLayout b = to.getEdgeLayout(e);
        // New Point2 objects, so the two routes share no point instances.
        b.setSourcePoint(new Point2(a.getSourcePoint().x, a.getSourcePoint().y));
        b.setTargetPoint(new Point2(a.getTargetPoint().x, a.getTargetPoint().y));
        // Clears any bends the new edge layout starts with, so the copy holds exactly the old
        // bends in their old order.
        b.clearPoints();
        for (int i = 0; i < a.pointCount(); i++) {
            b.addPoint(a.getPoint(i).x, a.getPoint(i).y);
        }
        EdgeLabelLayout[] labels = from.edgeLabels((Object) old);
        for (int i = 0; i < labels.length; i++) {
            ((DefaultLayoutGraph) to).addEdgeLabel(e, copyEdgeLabel(labels[i]));
        }
        return e;
    }

    public GraphFlags createGraph() {
        return new DefaultLayoutGraph();
    }

    /**
     * No graph-wide data is copied here; subclasses override these two hooks to copy it.
     */
    public void preCopyGraphData(GraphFlags source, GraphFlags target) {
    }

    public void postCopyGraphData(GraphFlags source, GraphFlags target, Map nodeCopies, Map edgeCopies) {
    }
}
