/*
 * Keeps the layout data of a graph in hash maps keyed by node, edge or label objects. A node or
 * edge layout is made on first request and stored, so later reads return that same object and
 * changes made through it persist. Each node's or edge's labels are an array that is replaced
 * whole on every add. One owner map links each label back to its node or edge for the owner
 * lookups.
 */
package dalrarel.lib.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.DefaultNodeLayout;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * A layout graph that keeps the layouts of its nodes, edges and labels itself. A new node is a
 * 30 by 30 box at the origin; a new edge runs straight between the node centres.
 */
public class DefaultLayoutGraph extends LayoutGraph {
    /**
     * Returned for a node or edge without labels, so callers never get null; having length zero,
     * nothing can be stored into them.
     */
    private static final Label[] NO_NODE_LABELS = new Label[0];
    private static final EdgeLabelLayout[] NO_EDGE_LABELS = new EdgeLabelLayout[0];

    /**
     * Entries appear only when a layout is first requested, not when a node or edge is created.
     */
    private final Map nodeLayouts = new HashMap();
    private final Map edgeLayouts = new HashMap();
    private final Map nodeLabels = new HashMap();
    private final Map edgeLabels = new HashMap();
    /**
     * One map serves both kinds of label; getOwnerNode and getOwnerEdge each cast whatever value
     * it holds for the label.
     */
    private final Map labelOwners = new HashMap();

    public DefaultLayoutGraph() {
    }

    public NodeLayout getNodeLayout(Object node) {
        NodeLayout nl = (NodeLayout) nodeLayouts.get(node);
        if (nl == null) {
            nl = new DefaultNodeLayout(0, 0, 30, 30);
            // Storing the new layout before returning it makes the next call return the same
            // object instead of a fresh default.
            nodeLayouts.put(node, nl);
        }
        return nl;
    }

    public EdgeLayout getEdgeLayout(Object edge) {
        EdgeLayout el = (EdgeLayout) edgeLayouts.get(edge);
        if (el == null) {
            el = new DefaultEdgeLayout();
            edgeLayouts.put(edge, el);
        }
        return el;
    }

    public Label[] getNodeLabels(Node node) {
        Label[] labels = (Label[]) nodeLabels.get(node);
        // Returns the stored array itself; a later add replaces it and does not change this one.
        return labels != null ? labels : NO_NODE_LABELS;
    }

    public EdgeLabelLayout[] getEdgeLabels(Edge edge) {
        EdgeLabelLayout[] labels = (EdgeLabelLayout[]) edgeLabels.get(edge);
        return labels != null ? labels : NO_EDGE_LABELS;
    }

    public Node getOwnerNode(Label label) {
        return (Node) labelOwners.get(label);
    }

    public Edge getOwnerEdge(EdgeLabelLayout label) {
        return (Edge) labelOwners.get(label);
    }

    /** Adds the label to the labels of the node. */
    public void addNodeLabel(Node node, Label label) {
        Label[] old = getNodeLabels(node);
        // Copies into an array one longer, so two labels become three with the new one last, and
        // arrays handed out earlier keep their old contents.
        Label[] all = new Label[old.length + 1];
        System.arraycopy(old, 0, all, 0, old.length);
        all[old.length] = label;
        nodeLabels.put(node, all);
        // If the same label is added again, the owner recorded last is the one returned.
        labelOwners.put(label, node);
    }

    /** Adds the label to the labels of the edge. */
    public void addEdgeLabel(Edge edge, EdgeLabelLayout label) {
        EdgeLabelLayout[] old = getEdgeLabels(edge);
        EdgeLabelLayout[] all = new EdgeLabelLayout[old.length + 1];
        System.arraycopy(old, 0, all, 0, old.length);
        all[old.length] = label;
        edgeLabels.put(edge, all);
        labelOwners.put(label, edge);
    }

    /**
     * An edge route in a list of control points, with both ends relative to the node centres.
     */
    static class DefaultEdgeLayout implements EdgeLayout {
        /**
         * Bend points in route order from source to target.
         */
        private final List points = new ArrayList();
        /**
         * Both ends start at ORIGIN, which, relative to the node centres, puts them on the
         * centres.
         */
        private Point2 sourcePoint = Point2.ORIGIN;
        private Point2 targetPoint = Point2.ORIGIN;

        public int pointCount() {
            return points.size();
        }

        public Point2 getPoint(int index) {
            return (Point2) points.get(index);
        }

        public void setPoint(int index, double x, double y) {
            // List.set throws for an index outside 0 to pointCount minus 1, so a point must be
            // added before it can be set.
            points.set(index, new Point2(x, y));
        }

        public void addPoint(double x, double y) {
            points.add(new Point2(x, y));
        }

        public void clearPoints() {
            points.clear();
        }

        public Point2 getSourcePoint() {
            return sourcePoint;
        }

        public void setSourcePoint(Point2 point) {
            sourcePoint = point;
        }

        public Point2 getTargetPoint() {
            return targetPoint;
        }

        public void setTargetPoint(Point2 point) {
            targetPoint = point;
        }
    }
}
