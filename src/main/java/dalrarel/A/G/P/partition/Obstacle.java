package dalrarel.A.G.P.partition;

import app.collections.Node;
import dalrarel.graph.geom.NodeRectangle;

/**
 * A box of the routing area that edges must not enter: the box of a node (grown by the distance
 * edges keep to nodes) or the box of a label. Only the edges of its node may pass it.
 */
public class Obstacle {
    private final NodeRectangle rectangle;
    private final Node node;

    /**
     * A null node marks a label box, which no edge may pass.
     */
    public Obstacle(NodeRectangle rectangle, Node node) {
        this.rectangle = rectangle;
        this.node = node;
    }

    public NodeRectangle getRectangle() {
        return rectangle;
    }

    /** The node of the box, or null for a label. */
    public Node getNode() {
        return node;
    }
}
