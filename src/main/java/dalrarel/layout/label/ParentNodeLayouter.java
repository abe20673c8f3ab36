package dalrarel.layout.label;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.graph.geom.BorderLine;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * The default placer of a node with children: the subtrees of the children go in a row below the
 * node, or in a column to the left or right of a vertical bus below it, as close as their outlines
 * and the node distance allow. In a row the node is aligned over its children. Edges run straight
 * or orthogonally through a bus.
 */
public class ParentNodeLayouter implements NodePlacer {
    /** Placement mode: the children in a row below the node. */
    public static final byte PLACEMENT_ROW = 0;
    /** Placement mode: the children one below the other, left of the bus. */
    public static final byte PLACEMENT_LEFT_COLUMN = 1;
    /** Placement mode: the children one below the other, right of the bus. */
    public static final byte PLACEMENT_RIGHT_COLUMN = 3;

    /** Root alignment: the node centred over the centres of its first and last child. */
    public static final byte ALIGN_CENTER = 0;
    /** Root alignment: the node centred over its first child. */
    public static final byte ALIGN_LEADING = 1;
    /** Root alignment: the node centred over its middle child (over the middle of the two middle ones). */
    public static final byte ALIGN_MEDIAN = 2;
    /** Root alignment: the node's left side in line with its first child's left side. */
    public static final byte ALIGN_LEFT = 3;

    /** Routing style: straight edges. Every other style routes orthogonally through a bus. */
    public static final byte ROUTING_STRAIGHT = 0;

    private byte placementMode;
    private byte rootAlignment;
    private byte routingStyle;
    private double levelDistance;
    private double nodeDistance;
    private double labelRatio = 0.5;

    /** A row placer with centred nodes, orthogonal edges, level distance 40 and node distance 20. */
    public ParentNodeLayouter() {
        // Any style other than ROUTING_STRAIGHT, here 1, routes edges orthogonally through a bus.
        this(PLACEMENT_ROW, ALIGN_CENTER, (byte) 1, 40, 20);
    }

    public ParentNodeLayouter(byte placementMode, byte rootAlignment, byte routingStyle, double levelDistance,
            double nodeDistance) {
        this.placementMode = placementMode;
        this.rootAlignment = rootAlignment;
        this.routingStyle = routingStyle;
        this.levelDistance = levelDistance;
        this.nodeDistance = nodeDistance;
    }

    public void setPlacementMode(byte placementMode) {
        this.placementMode = placementMode;
    }

    public void setRootAlignment(byte rootAlignment) {
        this.rootAlignment = rootAlignment;
    }

    public void setRoutingStyle(byte routingStyle) {
        this.routingStyle = routingStyle;
    }

    /** The distance between the bottom of the node and the top of its children. */
    public void setLevelDistance(double levelDistance) {
        this.levelDistance = levelDistance;
    }

    /** The least distance between the subtrees of two children (and, in a column, from the bus). */
    public void setNodeDistance(double nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    /** Where the bus of a row runs, as a fraction of the level distance below the node (default 0.5). */
    public void setLabelRatio(double labelRatio) {
        this.labelRatio = labelRatio;
    }

    private boolean isColumn() {
        return placementMode == PLACEMENT_LEFT_COLUMN || placementMode == PLACEMENT_RIGHT_COLUMN;
    }

    public void assignChildOrientations(Node n, IntDataMap directions) {
        // Children of a left column connect at their east side (1), those of a right column at
        // their west side (3), and row children at north (0).
        int side = placementMode == PLACEMENT_LEFT_COLUMN ? 1 : placementMode == PLACEMENT_RIGHT_COLUMN ? 3 : 0;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            directions.setInt(e.target(), side);
        }
    }

    public Processor createProcessor(TreeLayouter layouter, LayoutGraph graph, Node n) {
        return null;
    }

    public TreeLayouter.SubtreeShape placeSubtree(NodeMap2 nodeShapes, NodeMap2 subtreeShapes, LayoutGraph graph,
            Node n, byte direction) {
        TreeLayouter.SubtreeShape shape = (TreeLayouter.SubtreeShape) nodeShapes.get(n);
        List children = childShapes(subtreeShapes, n);
        // A leaf returns its own node shape; the code below needs at least one child.
        if (children.isEmpty()) {
            return shape;
        }
        NodeLayout nl = graph.getNodeLayout(n);
        double bottom = nl.getY() + nl.getHeight();
        double centerX = nl.getX() + nl.getWidth() * 0.5;
        if (isColumn()) {
            boolean left = placementMode == PLACEMENT_LEFT_COLUMN;
            // The column starts levelDistance below the node, and the node boxes stay nodeDistance
            // / 2 clear of the bus at the node's centre x.
            placeColumn(children, bottom + levelDistance, nodeDistance, centerX, nodeDistance * 0.5, left);
            int i = 0;
            // i walks the children in step with the out-edges, because childShapes lists them in
            // out-edge order.
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
                NodeLayout cl = graph.getNodeLayout(e.target());
                // The edge ends at the child's side facing the bus: its right side in a left
                // column, its left side in a right column.
                graph.setTargetPointRel(e, new Point2(left ? cl.getWidth() * 0.5 : -cl.getWidth() * 0.5, 0));
                Point2 source = graph.getSourcePointAbs(e);
                Point2 target = graph.getTargetPointAbs(e);
                EdgeLayout el = graph.getEdgeLayout(e);
                el.clearPoints();
                // One bend at the source's x and the target's y gives an L-shaped route; when
                // source and target are level, none is needed.
                if (source.y != target.y) {
                    el.addPoint(source.x, target.y);
                }
                shape.mergeWith((TreeLayouter.SubtreeShape) children.get(i));
                shape.addEdgeSegments(graph, e);
            }
            return shape;
        }
        placeRow(children, bottom + levelDistance, nodeDistance);
        double anchor = rowAnchor(children, rootAlignment);
        // ALIGN_LEFT replaces the anchor: with the node at x 100, width 40, and the first child at
        // minX 10, the anchor is 30, so the row moves by 90 and the child starts at 100.
        if (rootAlignment == ALIGN_LEFT) {
            anchor = ((TreeLayouter.SubtreeShape) children.get(0)).getNodeBox().getMinX() + nl.getWidth() * 0.5;
        }
        // The children move and the node stays, so nodes already placed above keep their
        // positions.
        moveAll(children, centerX - anchor, 0);
        int i = 0;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            TreeLayouter.SubtreeShape child = (TreeLayouter.SubtreeShape) children.get(i);
            // NaN makes routeToConnector draw straight; otherwise the bus lies labelRatio of the
            // level distance below the node, for example 40 * 0.5 = 20.
            routeToConnector(graph, e, child, routingStyle == ROUTING_STRAIGHT ? Double.NaN
                    : bottom + levelDistance * labelRatio);
            shape.mergeWith(child);
            shape.addEdgeSegments(graph, e);
        }
        return shape;
    }

    /** The subtree shapes of the children of n, in out-edge order. */
    static List childShapes(NodeMap2 subtreeShapes, Node n) {
        List result = new ArrayList();
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            result.add(subtreeShapes.get(e.target()));
        }
        return result;
    }

    static void moveAll(List shapes, double dx, double dy) {
        for (int i = 0; i < shapes.size(); i++) {
            ((TreeLayouter.SubtreeShape) shapes.get(i)).move(dx, dy);
        }
    }

    /**
     * Puts the shapes in a row from left to right: the tops of their nodes at top, each shape as far
     * left as the outline of the ones before it allows with the given spacing. The first shape
     * keeps its x.
     */
    static void placeRow(List shapes, double top, double spacing) {
        BorderLine right = null;
        // Fallback for outlines that don't overlap (maxDifference returns negative infinity): the
        // shape goes spacing right of the rightmost x so far.
        double maxX = 0;
        for (int i = 0; i < shapes.size(); i++) {
            TreeLayouter.SubtreeShape s = (TreeLayouter.SubtreeShape) shapes.get(i);
            // Node tops are aligned before the outlines are compared, so they are compared at
            // their final heights.
            s.move(0, top - s.getNodeBox().getMinY());
            if (right == null) {
                right = s.getBorderLine(1).mirror(false, false);
            } else {
                // gap is the move that brings s's left outline against the merged right outline of
                // the shapes before it.
                double gap = right.maxDifference(s.getBorderLine(3));
                s.move(gap == Double.NEGATIVE_INFINITY ? maxX - s.getMinX() + spacing : gap + spacing, 0);
                right.mergeMax(s.getBorderLine(1));
            }
            maxX = Math.max(maxX, s.getMaxX());
        }
    }

    /**
     * Puts the shapes one below the other, the top of the first node at top, each as high as the
     * outline of the ones above allows with the given spacing; the nodes end gap left of x (left)
     * or begin gap right of it.
     */
    static void placeColumn(List shapes, double top, double spacing, double x, double gap, boolean left) {
        BorderLine bottom = null;
        double maxY = 0;
        for (int i = 0; i < shapes.size(); i++) {
            TreeLayouter.SubtreeShape s = (TreeLayouter.SubtreeShape) shapes.get(i);
            TreeLayouter.SubtreeShape.NodeBox box = s.getNodeBox();
            // The horizontal place is fixed before stacking, so the outlines are compared where
            // the shapes stay.
            s.move(left ? x - gap - box.getMaxX() : x + gap - box.getMinX(), 0);
            if (bottom == null) {
                // Only the first shape is moved to top; each later one is placed relative to the
                // outline above it.
                s.move(0, top - s.getNodeBox().getMinY());
                bottom = s.getBorderLine(2).mirror(false, false);
            } else {
                double d = bottom.maxDifference(s.getBorderLine(0));
                s.move(0, d == Double.NEGATIVE_INFINITY ? maxY - s.getMinY() + spacing : d + spacing);
                bottom.mergeMax(s.getBorderLine(2));
            }
            maxY = Math.max(maxY, s.getMaxY());
        }
    }

    /** The x over which the centre of the parent goes for the given alignment. */
    static double rowAnchor(List shapes, byte alignment) {
        TreeLayouter.SubtreeShape first = (TreeLayouter.SubtreeShape) shapes.get(0);
        TreeLayouter.SubtreeShape last = (TreeLayouter.SubtreeShape) shapes.get(shapes.size() - 1);
        if (alignment == ALIGN_LEADING) {
            return centerX(first);
        }
        if (alignment == ALIGN_MEDIAN) {
            int m = shapes.size() / 2;
            double c = centerX((TreeLayouter.SubtreeShape) shapes.get(m));
            // With 4 children m = 2, giving the middle between children 1 and 2; with 3 children,
            // child 1 alone.
            return shapes.size() % 2 == 1 ? c : (c + centerX((TreeLayouter.SubtreeShape) shapes.get(m - 1))) * 0.5;
        }
        // ALIGN_CENTER and any value not handled above.
        return (centerX(first) + centerX(last)) * 0.5;
    }

    private static double centerX(TreeLayouter.SubtreeShape s) {
        return (s.getNodeBox().getMinX() + s.getNodeBox().getMaxX()) * 0.5;
    }

    /**
     * Replaces the bends of e by a route from its source port to the connector of the child's
     * shape: straight if busY is NaN, else down to busY, across and down again; the connector
     * points of the child follow.
     */
    static void routeToConnector(LayoutGraph graph, Edge e, TreeLayouter.SubtreeShape child, double busY) {
        Point2 source = graph.getSourcePointAbs(e);
        double tx = child.getConnectorX();
        EdgeLayout el = graph.getEdgeLayout(e);
        el.clearPoints();
        // When the source is already above the connector, no bus bends are added and the edge runs
        // straight down.
        if (!Double.isNaN(busY) && source.x != tx) {
            el.addPoint(source.x, busY);
            el.addPoint(tx, busY);
        }
        // The child's connector points continue the route from the connector to the child node.
        child.appendConnectorPoints(el);
    }
}
