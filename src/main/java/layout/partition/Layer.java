package layout.partition;

import app.collections.Node;
import app.collections.NodeList;
import app.collections.NodeList2;

/**
 * One layer: its nodes from left to right.
 */
public class Layer {
    private final NodeList nodes = new NodeList();

    /** The nodes of the layer, a live list. */
    public NodeList2 getNodes() {
        return nodes;
    }

    public NodeList2 nodes() {
        return nodes;
    }

    /**
     * Returns the node list, the same object as getNodes.
     */
    public NodeList2 getEdges() {
        return nodes;
    }

    /** Replaces the nodes of the layer by the nodes of the list, in its order. */
    public void setNodes(NodeList2 list) {
        // Copying a list into itself would clear it first and lose its nodes, so this returns
        // early.
        if (list == nodes) {
            return;
        }
        nodes.clear();
        nodes.addAll(list);
    }

    public void addNode(Node node) {
        nodes.addLast(node);
    }

    /** A new empty layer. */
    public Layer copy() {
        // The new layer holds no nodes. Nothing of this one is copied.
        return new Layer();
    }
}
