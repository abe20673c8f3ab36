/*
 * Writes plain values as a Value element of the graphics namespace whose type attribute names the
 * Java type and whose text is the value's toString(). On reading, types int and double are parsed
 * after trimming and boolean goes through Boolean.valueOf. Any other type, a missing one included,
 * returns the untrimmed text as a string.
 */
package dalrarel.graphml.resources;

import org.w3c.dom.Element;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;

/**
 * Plain values: strings, ints, doubles and booleans as {@code <Value type="int">5</Value>}; the
 * writer asked last, when no other writer knows the value.
 */
public class PropertyWriter extends ValueSerializer {
    public PropertyWriter() {
        super("Value");
    }

    protected boolean handles(Object value, WriterContext context) {
        return value instanceof String || value instanceof Integer || value instanceof Double || value instanceof Boolean;
    }

    protected void write(Object value, XmlWriter writer, WriterContext context) {
        // The chain depends on handles admitting only four types, so any value that is not a
        // String, Integer or Double is labelled boolean.
        writer.writeAttribute("type", value instanceof String ? "string" : value instanceof Integer ? "int"
                : value instanceof Double ? "double" : "boolean");
        writer.writeText(value.toString());
    }

    protected Object read(Element element, ReadContext context) throws ReadException {
        String type = element.getAttribute("type");
        String text = element.getTextContent();
        try {
            if ("int".equals(type)) {
                return Integer.valueOf(text.trim());
            }
            if ("double".equals(type)) {
                return Double.valueOf(text.trim());
            }
        } catch (NumberFormatException e) {
            throw new ReadException("not a number: " + text, e);
        }
        return "boolean".equals(type) ? (Object) Boolean.valueOf(text.trim()) : text;
    }
}
