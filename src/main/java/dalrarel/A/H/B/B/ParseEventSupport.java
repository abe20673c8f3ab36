/*
 * Keeps the parse listeners in the order they were added. For each reading step (a node element
 * met, a node created, an edge created), it calls the matching method of every listener in that
 * order.
 */
package dalrarel.A.H.B.B;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/** The parse listeners of a read run. */
public class ParseEventSupport {
    private final List listeners = new ArrayList();

    public void addParseListener(ParseListener l) {
        listeners.add(l);
    }

    /**
     * Each listener gets its own event, built from the same context and element.
     */
    public void fireNodeParsing(ReadContext context, Element element) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ParseListener) listeners.get(i)).onNodeParsing(new ParseEvent(this, context, element));
        }
    }

    public void fireNodeCreated(ReadContext context, Element element) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ParseListener) listeners.get(i)).onNodeCreated(new ParseEvent(this, context, element));
        }
    }

    public void fireEdgeCreated(ReadContext context, Element element) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ParseListener) listeners.get(i)).onEdgeCreated(new ParseEvent(this, context, element));
        }
    }
}
