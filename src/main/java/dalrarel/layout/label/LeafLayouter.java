package dalrarel.layout.label;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * Places the children on both sides of a vertical bus below the node, alternately left and right
 * (right and left when mirrored), pairs of children side by side. Each edge runs down the bus and
 * enters its child from the side facing the bus.
 */
public class LeafLayouter implements NodePlacer {
    private boolean mirrored;
    private double nodeSpacing = 20;
    private double levelDistance = 40;

    /** Whether the first child goes right of the bus instead of left. */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /** The space between the children and the bus, and between the children of one side. */
    public void setNodeSpacing(double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    /** The distance from the bottom of the node to the top of the first children. */
    public void setLevelDistance(double levelDistance) {
        this.levelDistance = levelDistance;
    }

    /**
     * Not mirrored: children 0, 2, 4… go left and 1, 3, 5… go right; mirrored swaps the sides.
     */
    private boolean isLeft(int i) {
        return (i % 2 == 0) != mirrored;
    }

    public void assignChildOrientations(Node n, IntDataMap directions) {
        int i = 0;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            // 1 marks children left of the bus, 3 those right of it.
            directions.setInt(e.target(), isLeft(i) ? 1 : 3);
        }
    }

    public Processor createProcessor(TreeLayouter layouter, LayoutGraph graph, Node n) {
        return null;
    }

    public TreeLayouter.SubtreeShape placeSubtree(NodeMap2 nodeShapes, NodeMap2 subtreeShapes, LayoutGraph graph,
            Node n, byte direction) {
        TreeLayouter.SubtreeShape shape = (TreeLayouter.SubtreeShape) nodeShapes.get(n);
        // Shapes are assumed to come in out-edge order: the same index i picks the side here and
        // the shape in the edge loop.
        List all = ParentNodeLayouter.childShapes(subtreeShapes, n);
        NodeLayout nl = graph.getNodeLayout(n);
        // The bus runs down from the node's horizontal centre.
        double busX = nl.getX() + nl.getWidth() * 0.5;
        double top = nl.getY() + nl.getHeight() + levelDistance;
        List left = new ArrayList();
        List right = new ArrayList();
        for (int i = 0; i < all.size(); i++) {
            (isLeft(i) ? left : right).add(all.get(i));
        }
        // Both columns start at the same top.
        ParentNodeLayouter.placeColumn(left, top, nodeSpacing, busX, nodeSpacing, true);
        ParentNodeLayouter.placeColumn(right, top, nodeSpacing, busX, nodeSpacing, false);
        int i = 0;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            NodeLayout cl = graph.getNodeLayout(e.target());
            // The port is on the child's side facing the bus: the right side for a left child, the
            // left side for a right child.
            graph.setTargetPointRel(e, new Point2(isLeft(i) ? cl.getWidth() * 0.5 : -cl.getWidth() * 0.5, 0));
            Point2 target = graph.getTargetPointAbs(e);
            EdgeLayout el = graph.getEdgeLayout(e);
            el.clearPoints();
            // One bend on the bus at the target's height: the edge runs down the bus, then across
            // into the child.
            el.addPoint(busX, target.y);
            // The child's shape is merged before the edge segments, so the outline holds both.
            shape.mergeWith((TreeLayouter.SubtreeShape) all.get(i));
            shape.addEdgeSegments(graph, e);
        }
        return shape;
    }
}
