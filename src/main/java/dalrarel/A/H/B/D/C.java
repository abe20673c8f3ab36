package dalrarel.A.H.B.D;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadEvent;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadHandler;
import dalrarel.dropsupport.EdgeLabel;

/**
 * Reads EdgeLabel elements into edge labels (text, look and parts); then the postprocessor
 * ({@link _C}) looked up in the context, if any, sees the label and the element.
 */
public class C implements ReadHandler {
    /**
     * Any other element leaves the event without a result.
     */
    public void read(ReadEvent event) throws ReadException {
        if (!XmlNodes.isGraphics(event.getNode(), "EdgeLabel")) {
            return;
        }
        Element element = (Element) event.getNode();
        ReadContext context = event.getContext();
        EdgeLabel label = new EdgeLabel();
        LabelReading.read(label, element, context);
        // The postprocessor runs after the text, look and parts are read, so it sees the whole
        // label, and before setResult, so its changes are in the result.
        _C post = (_C) context.lookup(_C.class);
        if (post != null) {
            post.postProcess(label, element, context);
        }
        event.setResult(label);
    }

    /** Completes an edge label after it was read from the element. */
    public interface _C {
        void postProcess(EdgeLabel label, Node node, ReadContext context);
    }

    /** Reads the Renderer element of an edge label: a new renderer of the named class. */
    public static class ModelReader implements ReadHandler {
        public void read(ReadEvent event) throws ReadException {
            if (LabelReading.isPart(event.getNode(), "Renderer", "EdgeLabel")) {
                event.setResult(LabelReading.readRenderer((Element) event.getNode()));
            }
        }
    }
}
