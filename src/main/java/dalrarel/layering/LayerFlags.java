package dalrarel.layering;

import app.collections.EdgeBend;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Flags of the layers of a layering as the edge label stage sees them: a layer of label nodes, a
 * layer that label nodes may share with other nodes, and a layer that takes no labels.
 */
public class LayerFlags {
    /**
     * Flags are compared with equals, so another object equal to one of these counts as the same
     * flag.
     */
    public static final Object LABEL_LAYER = "LABEL_LAYER";
    public static final Object SHARED_LAYER = "SHARED_LAYER";
    public static final Object BLOCKED_LAYER = "BLOCKED_LAYER";

    private LayerFlags() {
    }

    /** A node map for the flags of the nodes of the graph; no node has a flag yet. */
    public static NodeMap createFlagMap(LayoutGraph graph) {
        return graph.createNodeMap();
    }

    /**
     * The flag of a layer: the flag its nodes share, SHARED_LAYER when some of its nodes are
     * flagged and some are not, BLOCKED_LAYER when its nodes carry different flags, and null when
     * no node is flagged.
     */
    public static Object getLayerFlag(NodeList layer, NodeMap flags) {
        // An empty layer, or one with no flagged node, gives null.
        Object flag = null;
        boolean unflagged = false;
        for (EdgeBend c = layer.firstNode(); c != null; c = c.next()) {
            Object f = flags.get(c.getValue());
            if (f == null) {
                unflagged = true;
            } else if (flag == null) {
                flag = f;
            } else if (!flag.equals(f)) {
                // A conflict returns at once, even when unflagged nodes have been seen;
                // BLOCKED_LAYER wins over SHARED_LAYER.
                return BLOCKED_LAYER;
            }
        }
        // For flags A, A and none, the layer is SHARED_LAYER. For A and A, it is A.
        return flag != null && unflagged ? SHARED_LAYER : flag;
    }
}
