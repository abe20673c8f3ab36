package dalrarel.layout.labeling;

import java.awt.geom.Rectangle2D;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.graph.util.Preloader;

/**
 * Static layout tools: bounding boxes, moving nodes with their edges, and resetting and computing
 * edge routes.
 */
public class GroupPlacer {
    private GroupPlacer() {
    }

    /** The bounds of the node boxes under the cursor; null when there is none. */
    public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes) {
        return getBoundingBox(graph, nodes, null, false);
    }

    public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges) {
        return getBoundingBox(graph, nodes, edges, false);
    }

    /**
     * The bounds of the node boxes and the edge routes under the cursors, and, if wanted, of the
     * boxes of their labels; null when there is nothing to bound.
     */
    public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean withLabels) {
        Rectangle2D result = null;
        // The cursor is rewound first, so an already walked cursor still counts every node; it
        // ends past the last one.
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            NodeLayout nl = graph.getNodeLayout(n);
            result = add(result, nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
            if (withLabels) {
                Label[] labels = graph.getNodeLabels(n);
                for (int i = 0; i < labels.length; i++) {
                    NodeRectangle r = labels[i].getOrientedBox().getBounds();
                    result = add(result, r.x, r.y, r.width, r.height);
                }
            }
        }
        if (edges != null) {
            for (edges.toFirst(); edges.ok(); edges.next()) {
                Edge e = edges.edge();
                Point2[] points = graph.getPath(e).getPoints();
                for (int i = 0; i < points.length; i++) {
                    // Route points have no size; each one only widens the result.
                    result = add(result, points[i].x, points[i].y, 0, 0);
                }
                if (withLabels) {
                    EdgeLabelLayout[] labels = graph.getEdgeLabels(e);
                    for (int i = 0; i < labels.length; i++) {
                        NodeRectangle r = labels[i].getOrientedBox().getBounds();
                        result = add(result, r.x, r.y, r.width, r.height);
                    }
                }
            }
        }
        return result;
    }

    public static Rectangle2D boundsOf(LayoutGraph graph, NodeCursor nodes) {
        return getBoundingBox(graph, nodes, null, false);
    }

    public static Rectangle2D boundsOf(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean withLabels) {
        return getBoundingBox(graph, nodes, edges, withLabels);
    }

    public static Rectangle2D boundsOfNodesAndEdges(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges) {
        return getBoundingBox(graph, nodes, edges, false);
    }

    public static Rectangle2D boundsWithLabels(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean withLabels) {
        return getBoundingBox(graph, nodes, edges, withLabels);
    }

    private static Rectangle2D add(Rectangle2D r, double x, double y, double w, double h) {
        // The first box starts the result; null remains only when nothing was added.
        if (r == null) {
            return new Rectangle2D.Double(x, y, w, h);
        }
        // Adding both corners grows the rectangle: (0, 0, 10, 10) plus box (20, 5, 4, 4) gives (0,
        // 0, 24, 10).
        r.add(x, y);
        r.add(x + w, y + h);
        return r;
    }

    /**
     * Moves the nodes under the cursor by (dx, dy), with the control points of every edge between
     * two of them; edge ends move with their nodes.
     */
    public static void moveNodesAndEdges(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
        // All nodes are collected first, so an edge to a node later in the cursor is still seen as
        // inside.
        java.util.Set moved = new java.util.HashSet();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            moved.add(nodes.node());
        }
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            NodeLayout nl = graph.getNodeLayout(n);
            nl.setLocation(nl.getX() + dx, nl.getY() + dy);
            // Only out-edges are walked, so each inner edge moves once, a self-loop included.
            // Edges with one end outside keep their control points. The ends need no move because
            // they are offsets from the node centre.
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                if (moved.contains(e.target())) {
                    EdgeLayout el = graph.getEdgeLayout(e);
                    for (int i = 0; i < el.pointCount(); i++) {
                        Point2 p = el.getPoint(i);
                        el.setPoint(i, p.x + dx, p.y + dy);
                    }
                }
            }
        }
    }

    public static void moveNodes(LayoutGraph graph, NodeCursor nodes, double dx, double dy) {
        moveNodesAndEdges(graph, nodes, dx, dy);
    }

    /** Makes the edge a straight line between the centres of its nodes. */
    public static void resetPath(LayoutGraph graph, Edge e) {
        graph.resetPath(e);
    }

    public static void resetPath(EdgeLayout el) {
        el.clearPoints();
        // An end at the origin is the node centre, since ends are stored as offsets from it.
        el.setSourcePoint(Point2.ORIGIN);
        el.setTargetPoint(Point2.ORIGIN);
    }

    public static void clearEdgeBends(LayoutGraph graph, Edge e) {
        graph.resetPath(e);
    }

    public static void place(LayoutGraph graph, Edge e) {
        graph.resetPath(e);
    }

    public static void placeEdge(LayoutGraph graph, Edge e) {
        graph.resetPath(e);
    }

    /** Removes the control points of every edge; with resetPorts the ends go to the node centres too. */
    public static void resetPaths(LayoutGraph graph, boolean resetPorts) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Only with resetPorts do the ends move too; otherwise just the control points are
            // removed.
            if (resetPorts) {
                graph.resetPath(ec.edge());
            } else {
                graph.clearPoints(ec.edge());
            }
        }
    }

    public static void place(LayoutGraph graph, boolean resetPorts) {
        resetPaths(graph, resetPorts);
    }

    public static void clearAllEdgePoints(LayoutGraph graph) {
        resetPaths(graph, false);
    }

    /** The whole route of the edge in graph coordinates. */
    public static EdgePath getPath(LayoutGraph graph, Edge e) {
        return graph.getPath(e);
    }

    /**
     * The visible route of an edge in graph coordinates: from where it leaves the source box to
     * where it enters the target box, each box grown by the inset. An end inside no box stays.
     */
    public static EdgePath computeRoute(EdgeLayout el, NodeLayout source, NodeLayout target, double inset) {
        int n = el.pointCount();
        // Source end, then the control points, then the target end.
        Point2[] points = new Point2[n + 2];
        Point2 sp = el.getSourcePoint();
        Point2 tp = el.getTargetPoint();
        // Example: source at (0, 0), size 40 x 20, source point (5, 0) gives (25, 10).
        points[0] = new Point2(source.getX() + source.getWidth() / 2 + sp.x, source.getY() + source.getHeight() / 2 + sp.y);
        for (int i = 0; i < n; i++) {
            points[i + 1] = el.getPoint(i);
        }
        points[n + 1] = new Point2(target.getX() + target.getWidth() / 2 + tp.x, target.getY() + target.getHeight() / 2 + tp.y);
        // Each end is clipped on the segment to its neighbour. With no control points, the target
        // end is clipped toward the already clipped source end.
        points[0] = clip(points[1], points[0], source, inset);
        points[n + 1] = clip(points[n], points[n + 1], target, inset);
        return new EdgePath(points);
    }

    public static EdgePath placeEdge(EdgeLayout el, NodeLayout source, NodeLayout target, double inset) {
        return computeRoute(el, source, target, inset);
    }

    /**
     * The point where the segment from outside to end first meets the border of the box grown by
     * inset; end itself when outside lies inside the box or end lies outside it.
     */
    private static Point2 clip(Point2 outside, Point2 end, NodeLayout box, double inset) {
        double x0 = box.getX() - inset;
        double y0 = box.getY() - inset;
        double x1 = box.getX() + box.getWidth() + inset;
        double y1 = box.getY() + box.getHeight() + inset;
        boolean endInside = end.x >= x0 && end.x <= x1 && end.y >= y0 && end.y <= y1;
        boolean outInside = outside.x >= x0 && outside.x <= x1 && outside.y >= y0 && outside.y <= y1;
        // Nothing is cut when the end lies outside the grown box, or when the segment already
        // starts inside it.
        if (!endInside || outInside) {
            return end;
        }
        double dx = end.x - outside.x;
        double dy = end.y - outside.y;
        // t = 1 stands for the end itself; a smaller t is an earlier crossing.
        double t = 1;
        if (dx != 0) {
            // Moving right, the segment enters through the left side x0. From (0, 5) to (15, 5)
            // with x0 = 10, tx is 2/3, giving (10, 5).
            double tx = ((dx > 0 ? x0 : x1) - outside.x) / dx;
            if (tx >= 0 && tx <= t) {
                double y = outside.y + tx * dy;
                // The crossing counts only if it lies on the box side itself, not on that side's
                // extended line.
                if (y >= y0 && y <= y1) {
                    t = tx;
                }
            }
        }
        if (dy != 0) {
            double ty = ((dy > 0 ? y0 : y1) - outside.y) / dy;
            // ty <= t keeps whichever crossing comes first.
            if (ty >= 0 && ty <= t) {
                double x = outside.x + ty * dx;
                if (x >= x0 && x <= x1) {
                    t = ty;
                }
            }
        }
        return new Point2(outside.x + t * dx, outside.y + t * dy);
    }

    /** Whether a label box has a size or a position that is not a number or infinite. */
    public static boolean isInvalidBounds(OrientedRect box) {
        // The angle is not checked.
        double[] values = {box.getAnchorX(), box.getAnchorY(), box.getWidth(), box.getHeight()};
        for (int i = 0; i < values.length; i++) {
            if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
                return true;
            }
        }
        return false;
    }

    /** Writes a label box to the debug log. */
    public static void logLabel(OrientedRect box) {
        Preloader.log("label box at (" + box.getAnchorX() + ", " + box.getAnchorY() + ") size "
                + box.getWidth() + " x " + box.getHeight());
    }

    /**
     * The bounds of the node boxes and edge routes under the cursors, with the boxes of the node
     * labels, of the edge labels and the node margins ({@link LabelLayoutInfo}) where asked; null
     * when there is nothing to bound.
     */
    public static Rectangle2D compute(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean nodeLabels,
            boolean edgeLabels, boolean margins) {
        // Node boxes and routes come first; the loop below rewinds the node cursor again.
        Rectangle2D result = getBoundingBox(graph, nodes, edges, false);
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            NodeLayout nl = graph.getNodeLayout(n);
            if (margins) {
                LabelLayoutInfo m = LabelLayoutInfo.of(graph, n);
                // Margins grow the node box on each side: (10, 10, 40, 20) with left and right 5,
                // top and bottom 2 gives (5, 8, 50, 24).
                result = add(result, nl.getX() - m.left, nl.getY() - m.top, nl.getWidth() + m.left + m.right,
                        nl.getHeight() + m.top + m.bottom);
            }
            Label[] labels = nodeLabels ? graph.getNodeLabels(n) : new Label[0];
            for (int i = 0; i < labels.length; i++) {
                NodeRectangle r = labels[i].getOrientedBox().getBounds();
                result = add(result, r.x, r.y, r.width, r.height);
            }
        }
        // Edge labels count only when an edge cursor is given.
        if (edges != null && edgeLabels) {
            for (edges.toFirst(); edges.ok(); edges.next()) {
                EdgeLabelLayout[] labels = graph.getEdgeLabels(edges.edge());
                for (int i = 0; i < labels.length; i++) {
                    NodeRectangle r = labels[i].getOrientedBox().getBounds();
                    result = add(result, r.x, r.y, r.width, r.height);
                }
            }
        }
        return result;
    }
}
