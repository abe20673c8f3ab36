/*
 * Writes line types to GraphML as a LineType element and reads them back. The nested serializer
 * claims any LineType value. It writes the line width, and for a dashed line it also writes the
 * dash lengths as one comma-separated attribute. Reading rebuilds the line type from those
 * attributes.
 */
package dalrarel.A.J;

import org.w3c.dom.Element;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.graph.view.LineType;
import dalrarel.graphml.resources.ValueSerializer;

/** GraphML serializers of the styles of realizers. */
public final class StyleSerializers {
    private StyleSerializers() {
    }

    /** Line types: {@code <LineType width="2" dash="4,2"/>} (dash left out for a solid line). */
    public static class Serializer extends ValueSerializer {
        public Serializer() {
            super("LineType");
        }

        protected boolean handles(Object value, WriterContext context) {
            return value instanceof LineType;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            LineType type = (LineType) value;
            writer.writeAttribute("width", type.getLineWidth());
            float[] dash = type.getDashArray();
            // A null dash array is a solid line: no dash attribute is written, so reading takes
            // the solid branch.
            if (dash != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < dash.length; i++) {
                    // Puts a comma before every entry but the first, so {4.0, 2.0} becomes
                    // "4.0,2.0".
                    sb.append(i > 0 ? "," : "").append(dash[i]);
                }
                writer.writeAttribute("dash", sb.toString());
            }
        }

        protected Object read(Element element, ReadContext context) {
            float width = (float) XmlNodes.getDouble(element, "width", 1);
            String dash = element.getAttribute("dash");
            // The DOM returns an empty string for an absent attribute, so this is the solid-line
            // case, and width 1 reuses the shared default.
            if (dash.length() == 0) {
                return width == 1.0f ? LineType.DEFAULT : new LineType(width);
            }
            String[] parts = dash.split(",");
            float[] d = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // A part that is not a number makes parseFloat throw NumberFormatException, which
                // is not caught here.
                d[i] = Float.parseFloat(parts[i]);
            }
            return new LineType(width, d);
        }
    }
}
