package dalrarel.layout.label;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.graph.layout.EdgeBendMapper;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelLayoutInfo;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * Adds a node's labels, margins and the labels of its out-edges to a subtree shape. Node label
 * boxes are given positions relative to the node centre, edge label boxes positions relative to
 * the upper-left corner of the edge's target (see {@link TreeLayouter}).
 */
class NodeShapeDecorator {
    private final Node node;
    private final LayoutGraph graph;

    NodeShapeDecorator(Node node, LayoutGraph graph) {
        this.node = node;
        this.graph = graph;
    }

    /** Puts the node's label boxes centred on the node, one below the other, and adds them. */
    void addNodeLabels(TreeLayouter.SubtreeShape shape) {
        LabelStyle[] boxes = boxes(GraphKeys.NODE_LABEL_KEY, node);
        if (boxes == null) {
            return;
        }
        // The stack's total height lets it be centred on the node; boxes 10 and 20 high give total
        // 30, so the first box starts at y = -15.
        double total = 0;
        for (int i = 0; i < boxes.length; i++) {
            total += boxes[i].getHeight();
        }
        NodeLayout nl = graph.getNodeLayout(node);
        double cx = nl.getX() + nl.getWidth() * 0.5;
        double cy = nl.getY() + nl.getHeight() * 0.5;
        double y = -total * 0.5;
        for (int i = 0; i < boxes.length; i++) {
            LabelStyle box = boxes[i];
            // Box positions are stored relative to the node centre, while the shape takes absolute
            // coordinates, so cx and cy are added back.
            box.setPosition(-box.getWidth() * 0.5, y);
            shape.addRectangle(cx + box.getX(), cy + y, box.getWidth(), box.getHeight());
            y += box.getHeight();
        }
    }

    /** Adds the node's margins ({@link LabelLayoutInfo}) around the node. */
    void addMargins(TreeLayouter.SubtreeShape shape) {
        LabelLayoutInfo m = LabelLayoutInfo.of(graph, node);
        NodeLayout nl = graph.getNodeLayout(node);
        shape.addRectangle(nl.getX() - m.left, nl.getY() - m.top, nl.getWidth() + m.left + m.right,
                nl.getHeight() + m.top + m.bottom);
    }

    /**
     * Puts the label boxes of the node's out-edges above their targets, right of the edge's end
     * and spacing away from it, stacked upwards, and adds them.
     */
    void addEdgeLabels(TreeLayouter.SubtreeShape shape, byte direction, double spacing, EdgeBendMapper mapper) {
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            placeAbove(graph, e, shape, spacing);
        }
    }

    /** Puts the label boxes of e above its target and adds them to the shape. */
    static void placeAbove(LayoutGraph graph, Edge e, TreeLayouter.SubtreeShape shape, double spacing) {
        NodeMap2 map = graph.getDataProvider(GraphKeys.EDGE_LABEL_KEY);
        // A missing data provider or a missing entry both mean the edge has no labels.
        LabelStyle[] boxes = map == null ? null : (LabelStyle[]) map.get(e);
        if (boxes == null) {
            return;
        }
        NodeLayout tl = graph.getNodeLayout(e.target());
        // Boxes stack upwards from spacing above the target's top: with spacing 5 and heights 10
        // and 12, they start at y = -15 and y = -27.
        double y = -spacing;
        for (int i = 0; i < boxes.length; i++) {
            LabelStyle box = boxes[i];
            y -= box.getHeight();
            // The x is relative to the target's upper-left corner, spacing right of its vertical
            // centre line.
            box.setPosition(tl.getWidth() * 0.5 + spacing, y);
            shape.addRectangle(tl.getX() + box.getX(), tl.getY() + y, box.getWidth(), box.getHeight());
        }
    }

    private LabelStyle[] boxes(Object key, Object owner) {
        NodeMap2 map = graph.getDataProvider(key);
        return map == null ? null : (LabelStyle[]) map.get(owner);
    }
}
