package dalrarel.graph.layout.organic.force;

import app.collections.Node;

/**
 * A node as the limits of the constraints see it: the node and the state of the run.
 */
public class LayoutItem {
    private final Node node;
    private final ForceState state;

    /**
     * Only references are held; a limit reads the position from the state when it needs it.
     */
    public LayoutItem(Node node, ForceState state) {
        this.node = node;
        this.state = state;
    }

    public Node getNode() {
        return node;
    }

    public ForceState getState() {
        return state;
    }
}
