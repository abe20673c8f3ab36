/*
 * Carries the read context and the DOM element of a node or edge being read to a parse listener;
 * ParseEventSupport makes a fresh event for each listener call.
 */
package dalrarel.A.H.B.B;

import java.util.EventObject;

import org.w3c.dom.Element;

/** Tells a {@link ParseListener} about an element being read. */
public class ParseEvent extends EventObject {
    private final ReadContext context;
    private final Element element;

    public ParseEvent(Object source, ReadContext context, Element element) {
        super(source);
        this.context = context;
        this.element = element;
    }

    public ReadContext getContext() {
        return context;
    }

    public Element getElement() {
        return element;
    }
}
