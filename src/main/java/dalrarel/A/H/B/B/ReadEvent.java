package dalrarel.A.H.B.B;

import java.util.EventObject;

import org.w3c.dom.Node;

/** Asks a {@link ReadHandler} to read an XML node, as an object of the target type when one is given. */
public class ReadEvent extends EventObject {
    private final ReadContext context;
    private final Node node;
    private final Class targetType;
    private Object result;
    /**
     * Kept apart from result so that null is a valid result; setResult sets it and nothing clears
     * it.
     */
    private boolean hasResult;

    public ReadEvent(Object source, ReadContext context, Node node, Class targetType) {
        super(source);
        this.context = context;
        this.node = node;
        this.targetType = targetType;
    }

    public ReadContext getContext() {
        return context;
    }

    public Node getNode() {
        return node;
    }

    /** The type the result should have; null when any will do. */
    public Class getTargetType() {
        return targetType;
    }

    /**
     * Calling this again replaces the result.
     */
    public void setResult(Object result) {
        this.result = result;
        hasResult = true;
    }

    public Object getResult() {
        return result;
    }

    public boolean hasResult() {
        return hasResult;
    }
}
