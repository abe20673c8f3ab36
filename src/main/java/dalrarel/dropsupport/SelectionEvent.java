package dalrarel.dropsupport;

import java.util.EventObject;

import app.collections.Edge;
import app.collections.Node;

/**
 * Tells that the selection state of a node or an edge (the subject) of a graph changed.
 */
public class SelectionEvent extends EventObject {
    private final Object subject;

    public SelectionEvent(Graph2D graph, Object subject) {
        // The graph is the event source, which getGraph2D casts back.
        super(graph);
        this.subject = subject;
    }

    public Graph2D getGraph2D() {
        return (Graph2D) getSource();
    }

    /** The node or edge whose selection changed. */
    public Object getSubject() {
        return subject;
    }

    /**
     * Both tests are false for a null subject or one that is neither a Node nor an Edge.
     */
    public boolean isNodeEvent() {
        return subject instanceof Node;
    }

    public boolean isEdgeEvent() {
        return subject instanceof Edge;
    }
}
