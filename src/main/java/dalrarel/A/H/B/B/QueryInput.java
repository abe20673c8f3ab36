package dalrarel.A.H.B.B;

import org.w3c.dom.Element;

/** Asks the query handlers for the reader of a key: the key element, and the reader one of them chose. */
public class QueryInput {
    private final ReadContext context;
    private final Element element;
    /**
     * Null until a query handler chooses a reader.
     */
    private DataReader handler;

    public QueryInput(ReadContext context, Element element) {
        this.context = context;
        this.element = element;
    }

    public ReadContext getContext() {
        return context;
    }

    public Element getElement() {
        return element;
    }

    public boolean isHandled() {
        // Handled exactly when a reader is set; setting null makes the input unhandled again.
        return handler != null;
    }

    public void setHandler(DataReader handler) {
        this.handler = handler;
    }

    public DataReader getHandler() {
        return handler;
    }
}
