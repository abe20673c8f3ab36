package dalrarel.graphml.resources;

import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.dropsupport.EdgeLabel;
import dalrarel.dropsupport.LabelModel;

/**
 * Writes edge labels: {@code <EdgeLabel text="...">} with the parts labels have (font, colours,
 * insets, icon and renderer).
 */
public class EdgeLabelWriter extends ValueWriter {
    public EdgeLabelWriter() {
        super("EdgeLabel");
    }

    protected boolean handles(Object value, WriterContext context) {
        return value instanceof EdgeLabel;
    }

    protected void write(Object value, XmlWriter writer, WriterContext context) throws WriteException {
        // The shared part writes text, visibility and configuration, then font, colours, insets,
        // icon and renderer, in that order.
        LabelWriterSupport.write((EdgeLabel) value, writer, context);
    }

    /** The renderer of an edge label, when it is not the default: {@code <Renderer class="..."/>}. */
    public static class ModelWriter extends ValueWriter {
        public ModelWriter() {
            super("Renderer");
        }

        protected boolean handles(Object value, WriterContext context) {
            // The element check keeps this writer off the renderers of node labels, which
            // NodeLabelWriter.ModelWriter writes.
            return value instanceof LabelModel.LabelModelBase && LabelWriterSupport.inside(context, "EdgeLabel");
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            // Only the class name is written; none of the renderer's state goes into the document.
            writer.writeAttribute("class", value.getClass().getName());
        }
    }
}
