package dalrarel.layout.label;

import java.awt.geom.Rectangle2D;

import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Insets2;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * Wraps the placer of the node that represents a group in compact group mode (the deepest common
 * ancestor of the group's members): after the wrapped placer has placed the subtree, the box of the
 * group, its members' boxes grown by its insets, is added to the subtree's shape, so that other
 * subtrees keep clear of it. The group node itself is fitted around its members after the layout.
 */
class GroupNodePlacer implements NodePlacer {
    private final NodePlacer delegate;
    private final Node group;
    private final NodeList members;
    private final NodeMap subtreeShapes;
    private final NodeMap representatives;
    private final Insets2 insets;
    private final boolean nodeLabels;
    private final boolean edgeLabels;
    private final PartitionHelper partitionHelper;
    /**
     * Union of the boxes from the last placeSubtree call. An enclosing GroupNodePlacer whose
     * delegate is this reads it.
     */
    private Rectangle2D box;

    GroupNodePlacer(NodePlacer delegate, Node group, NodeList members, NodeMap subtreeShapes,
            NodeMap representatives, Insets2 insets, boolean nodeLabels, boolean edgeLabels,
            PartitionHelper partitionHelper) {
        this.delegate = delegate;
        this.group = group;
        this.members = members;
        this.subtreeShapes = subtreeShapes;
        this.representatives = representatives;
        this.insets = insets;
        this.nodeLabels = nodeLabels;
        this.edgeLabels = edgeLabels;
        this.partitionHelper = partitionHelper;
    }

    NodePlacer getDelegate() {
        return delegate;
    }

    public void assignChildOrientations(Node n, IntDataMap directions) {
        delegate.assignChildOrientations(n, directions);
    }

    public Processor createProcessor(TreeLayouter layouter, LayoutGraph graph, Node n) {
        return delegate.createProcessor(layouter, graph, n);
    }

    public TreeLayouter.SubtreeShape placeSubtree(NodeMap2 nodeShapes, NodeMap2 subtreeShapeMap, LayoutGraph graph,
            Node n, byte direction) {
        TreeLayouter.SubtreeShape shape = delegate.placeSubtree(nodeShapes, subtreeShapeMap, graph, n, direction);
        // Falls back to the placed node when no representative is registered for the group.
        Node representative = (Node) representatives.get(group);
        if (representative == null) {
            representative = n;
        }
        // Reset so that a box from an earlier call never leaks into this one.
        box = null;
        for (NodeCursor nc = members.nodes(); nc.ok(); nc.next()) {
            Node m = nc.node();
            // Members outside the graph and label nodes of the partition helper add nothing to the
            // box.
            if (!graph.contains(m) || partitionHelper != null && partitionHelper.isLabelNode(m)) {
                continue;
            }
            // Member positions are not final yet, so the moves still pending from their ancestors
            // are added.
            double[] offset = offsetOf(m, representative);
            NodeLayout nl = graph.getNodeLayout(m);
            double x = nl.getX() + offset[0];
            double y = nl.getY() + offset[1];
            add(x, y, nl.getWidth(), nl.getHeight());
            if (nodeLabels) {
                // Node label positions are offsets from the member's centre; edge labels of its
                // in-edge are offsets from its corner.
                addLabels(graph, GraphKeys.NODE_LABEL_KEY, m, x + nl.getWidth() * 0.5, y + nl.getHeight() * 0.5);
            }
            if (edgeLabels && m.inDegree() > 0) {
                addLabels(graph, GraphKeys.EDGE_LABEL_KEY, m.firstInEdge(), x, y);
            }
        }
        // A nested group's box, built by the delegate during this call, counts only when that
        // group is a member here.
        if (delegate instanceof GroupNodePlacer && members.contains(((GroupNodePlacer) delegate).group)) {
            Rectangle2D inner = ((GroupNodePlacer) delegate).box;
            if (inner != null) {
                add(inner.getX(), inner.getY(), inner.getWidth(), inner.getHeight());
            }
        }
        if (box != null) {
            // Grows the box on each side. Example: box (0, 0, 100, 50) with all insets 10 becomes
            // (-10, -10, 120, 70).
            if (insets != null) {
                box.setRect(box.getX() - insets.left, box.getY() - insets.top,
                        box.getWidth() + insets.left + insets.right, box.getHeight() + insets.top + insets.bottom);
            }
            // When no member contributed, the shape is returned unchanged.
            shape.addRectangle(box.getX(), box.getY(), box.getWidth(), box.getHeight());
        }
        return shape;
    }

    private void add(double x, double y, double w, double h) {
        Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
        if (box == null) {
            box = r;
        } else {
            box.add(r);
        }
    }

    private void addLabels(LayoutGraph graph, Object key, Object owner, double x, double y) {
        NodeMap2 map = graph.getDataProvider(key);
        LabelStyle[] boxes = map == null ? null : (LabelStyle[]) map.get(owner);
        for (int i = 0; boxes != null && i < boxes.length; i++) {
            // A label with NaN x has no position yet and is skipped.
            if (!Double.isNaN(boxes[i].getX())) {
                add(x + boxes[i].getX(), y + boxes[i].getY(), boxes[i].getWidth(), boxes[i].getHeight());
            }
        }
    }

    /**
     * How far the node m still has to move to lie where it will lie relative to the representative:
     * the moves its ancestors below the representative got from their parents' placers and have not
     * passed on to their subtrees yet.
     */
    private double[] offsetOf(Node m, Node representative) {
        double[] offset = new double[2];
        // The representative and its direct children need no offset. Every other member must lie
        // below the representative, since the walk follows in-edges up to it.
        if (m == representative || m.firstInEdge().source() == representative) {
            return offset;
        }
        Node a = m.firstInEdge().source();
        while (true) {
            Node parent = a.firstInEdge().source();
            TreeLayouter.SubtreeShape s = (TreeLayouter.SubtreeShape) subtreeShapes.get(a);
            if (parent == representative) {
                // the placer of the representative has just moved a; dx and dy still hold a's origin
                offset[0] += s.getOriginX() - s.dx;
                offset[1] += s.getOriginY() - s.dy;
                return offset;
            }
            // Deeper ancestors' dx and dy are moves they have not yet passed on to their subtrees.
            offset[0] += s.dx;
            offset[1] += s.dy;
            a = parent;
        }
    }
}
