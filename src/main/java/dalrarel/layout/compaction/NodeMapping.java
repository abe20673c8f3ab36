package dalrarel.layout.compaction;

import java.util.HashMap;
import java.util.Map;

import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The layout nodes ({@link Entry}) of the organic engine for the nodes of a graph, made from their
 * boxes when the mapping is built.
 */
public class NodeMapping {
    private final LayoutGraph graph;
    /**
     * Keyed by Node, so lookups rely on Node's equals and hashCode.
     */
    private final Map entries = new HashMap();

    public NodeMapping(LayoutGraph graph) {
        this.graph = graph;
        // A snapshot of the graph at build time; getEntry returns null for a node added
        // afterwards.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            entries.put(n, new Entry(n, graph.getCenterX(n), graph.getCenterY(n), graph.getWidth(n), graph.getHeight(n)));
        }
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    public Entry getEntry(Node n) {
        return (Entry) entries.get(n);
    }

    public LayoutNode getLayoutNode(Node n) {
        // Returns the same object as getEntry.
        return getEntry(n);
    }

    /** A layout node whose engine state can be set. */
    public static class Entry extends LayoutNode {
        public Entry(Node node, double centerX, double centerY, double width, double height) {
            super(node, centerX, centerY, width, height);
        }

        public void setX(double x) {
            setPosition(x, getY());
        }

        public void setY(double y) {
            setPosition(getX(), y);
        }

        /** Marks the node as a group node that holds others. */
        public void setGroupMember(boolean group) {
            // This is the flag that LayoutNode.isFixed reads.
            groupNode = group;
        }

        public void setGroupParent(LayoutNode parent) {
            this.parent = parent;
        }

        /** Sets the extent a group wants to have (its diameter). */
        public void setSpacing(double spacing) {
            // Read by getDiameter; a negative value falls back to twice the radius.
            diameter = spacing;
        }

        public void setScale(double scale) {
            this.scale = scale;
        }

        public void setIgnored(boolean ignored) {
            this.ignored = ignored;
        }

        /** Makes the node a column border, which moves along x only. */
        public void initColumnState() {
            // Only ever set to true here; nothing in this class clears it.
            horizontal = true;
        }

        /** Makes the node a row border, which moves along y only. */
        public void initRowState() {
            vertical = true;
        }
    }
}
