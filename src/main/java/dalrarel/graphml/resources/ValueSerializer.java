package dalrarel.graphml.resources;

import org.w3c.dom.Element;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadEvent;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadHandler;

/** Writes values of one kind as an element of the graphics namespace and reads them back. */
public abstract class ValueSerializer extends ValueWriter implements ReadHandler {
    protected ValueSerializer(String name) {
        super(name);
    }

    /** Whether this serializer reads the element (whose name is this one's); all of them by default. */
    protected boolean reads(Element element, ReadContext context) {
        return true;
    }

    protected abstract Object read(Element element, ReadContext context) throws ReadException;

    public void read(ReadEvent event) throws ReadException {
        // Only graphics-namespace elements with this serializer's name that reads accepts are
        // read; otherwise the event's result is left untouched.
        if (XmlNodes.isGraphics(event.getNode(), getName()) && reads((Element) event.getNode(), event.getContext())) {
            event.setResult(read((Element) event.getNode(), event.getContext()));
        }
    }
}
