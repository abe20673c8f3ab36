package dalrarel.lib.layout.layering;

import app.collections.EdgeBend;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Kinds of the nodes of a routed layering: the nodes of the graph are padded (their rows keep the
 * minimal layer distance), nodes that split an edge at a node side are bends; nodes added later
 * have no kind.
 */
public class NodeKinds {
    /**
     * Kinds are compared with equals, so any equal string counts as the same kind.
     */
    public static final Object KIND_PADDED = "PADDED";
    public static final Object KIND_BEND = "BEND";
    public static final Object KIND_MIXED = "MIXED";

    private NodeKinds() {
    }

    /** A node map that gives every node now in the graph the kind KIND_PADDED. */
    public static NodeMap newKindMap(LayoutGraph graph) {
        NodeMap kinds = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            kinds.set(nc.node(), KIND_PADDED);
        }
        return kinds;
    }

    /**
     * The kind of a row: the kind its nodes with a kind share, KIND_MIXED when they differ, null
     * when no node has one.
     */
    public static Object kindOf(NodeList row, NodeMap kinds) {
        Object kind = null;
        for (EdgeBend c = row.firstNode(); c != null; c = c.next()) {
            Object k = kinds.get(c.getValue());
            if (k == null) {
                continue;
            }
            // The first kind found sets the row's kind. Nodes without a kind neither set it nor
            // break it, so a row with none gives null.
            if (kind == null) {
                kind = k;
            } else if (!kind.equals(k)) {
                // One differing node decides the row, so the rest of it is not looked at.
                return KIND_MIXED;
            }
        }
        return kind;
    }
}
