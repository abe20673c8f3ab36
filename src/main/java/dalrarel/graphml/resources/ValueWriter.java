package dalrarel.graphml.resources;

import dalrarel.A.H.B.ElementNames;
import dalrarel.A.H.B.A.ElementWriter;
import dalrarel.A.H.B.A.WriteEvent;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;

/** Writes values of one kind as an element of the graphics namespace. */
public abstract class ValueWriter implements ElementWriter {
    private final String name;

    protected ValueWriter(String name) {
        this.name = name;
    }

    /** The local name of the element. */
    public String getName() {
        return name;
    }

    /** Whether this writer writes the value. */
    protected abstract boolean handles(Object value, WriterContext context);

    /** Writes the attributes and content of the value's element. */
    protected abstract void write(Object value, XmlWriter writer, WriterContext context) throws WriteException;

    public void writeResource(WriteEvent event) throws WriteException {
        // A value this writer declines leaves the event unhandled and nothing written.
        if (handles(event.getItem(), event.getContext())) {
            XmlWriter writer = event.getWriter();
            // Start, content and end are written together, so write may add attributes before any
            // text and sees only this element.
            writer.writeStartElement(ElementNames.GRAPHICS_PREFIX, name, ElementNames.GRAPHICS_NS);
            write(event.getItem(), writer, event.getContext());
            writer.writeEndElement();
            event.setHandled(true);
        }
    }
}
