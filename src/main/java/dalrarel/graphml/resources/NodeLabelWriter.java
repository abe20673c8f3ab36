package dalrarel.graphml.resources;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.ImageIcon;

import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.D.a;
import dalrarel.dropsupport.LabelModel;
import dalrarel.dropsupport.NodeLabel;

/**
 * Writes node labels: {@code <NodeLabel text="..." position="center|top" placement="0">} with the
 * parts labels have (see the nested writers).
 */
public class NodeLabelWriter extends ValueWriter {
    public NodeLabelWriter() {
        super("NodeLabel");
    }

    protected boolean handles(Object value, WriterContext context) {
        return value instanceof NodeLabel;
    }

    protected void write(Object value, XmlWriter writer, WriterContext context) throws WriteException {
        NodeLabel label = (NodeLabel) value;
        // Only TOP writes "top"; every other position is written as "center".
        writer.writeAttribute("position", label.getPosition() == NodeLabel.TOP ? "top" : "center");
        // The placement field is written as its plain number.
        writer.writeAttribute("placement", String.valueOf(label.placement));
        // Position and placement come before the shared attributes.
        LabelWriterSupport.write(label, writer, context);
    }

    /** The renderer of a node label, when it is not the default: {@code <Renderer class="..."/>}. */
    public static class ModelWriter extends ValueWriter {
        public ModelWriter() {
            super("Renderer");
        }

        protected boolean handles(Object value, WriterContext context) {
            // As with edge labels, only renderers inside a NodeLabel element of the graphics
            // namespace are taken.
            return value instanceof LabelModel.LabelModelBase && LabelWriterSupport.inside(context, "NodeLabel");
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            writer.writeAttribute("class", value.getClass().getName());
        }
    }

    /** The insets of a label: {@code <Insets top left bottom right/>}. */
    public static class ParameterWriter extends ValueWriter {
        public ParameterWriter() {
            super("Insets");
        }

        protected boolean handles(Object value, WriterContext context) {
            // Takes any Insets written through the context, not only a label's.
            return value instanceof Insets;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            LabelWriterSupport.writeInsets((Insets) value, writer);
        }
    }

    /** The font of a label: {@code <Font family="Dialog" size="12" style="plain|bold|italic|bolditalic"/>}. */
    public static class StyleWriter extends ValueWriter {
        public StyleWriter() {
            super("Font");
        }

        protected boolean handles(Object value, WriterContext context) {
            // Takes any Font written through the context.
            return value instanceof Font;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            Font font = (Font) value;
            writer.writeAttribute("family", font.getFamily());
            // getSize is the integer point size, so a fractional size is written rounded down.
            writer.writeAttribute("size", font.getSize());
            // For example, a bold font that is not italic gives "bold".
            writer.writeAttribute("style", LabelWriterSupport.styleName(font));
        }
    }

    /** The icon of a label, an image in the document's resources: {@code <Icon refid="2"/>}. */
    public static class IconWriter extends ValueWriter {
        public IconWriter() {
            super("Icon");
        }

        protected boolean handles(Object value, WriterContext context) {
            // Icons without an image, and contexts without a resource store, are declined, so
            // write can use the store without checking for null.
            return value instanceof ImageIcon && ((ImageIcon) value).getImage() != null && context.lookup(a.class) != null;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            a resources = (a) context.lookup(a.class);
            // The image goes into the document's resources, and only its refid is written here.
            writer.writeAttribute("refid", resources.addEntry(((ImageIcon) value).getImage(),
                    GraphMLResourceSetup.ImageResourceWriter.getInstance()).getId());
        }
    }
}
