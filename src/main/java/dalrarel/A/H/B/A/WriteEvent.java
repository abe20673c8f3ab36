/*
 * Carries one object to write, with the run's context, to the writers that
 * WriterContext.writeObject asks in turn; a writer that writes the item sets the handled flag.
 */
package dalrarel.A.H.B.A;

import java.util.EventObject;

/** Asks an {@link ElementWriter} to write an object. */
public class WriteEvent extends EventObject {
    private final WriterContext context;
    private final Object item;
    /**
     * Starts false; writeObject asks the next writer only while it stays false.
     */
    private boolean handled;

    public WriteEvent(Object source, WriterContext context, Object item) {
        super(source);
        this.context = context;
        this.item = item;
    }

    public WriterContext getContext() {
        return context;
    }

    public Object getItem() {
        return item;
    }

    public XmlWriter getWriter() {
        return context.getWriter();
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
