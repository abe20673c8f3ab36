package dalrarel.A.H.B.A;

import java.util.EventObject;

/** Tells a {@link WriteListener} that an element is being written: the context's current object. */
public class WriteContextEvent extends EventObject {
    private final WriterContext context;

    /**
     * The source is the WriteEventSupport that fires the event.
     */
    public WriteContextEvent(Object source, WriterContext context) {
        super(source);
        this.context = context;
    }

    public WriterContext getContext() {
        return context;
    }
}
