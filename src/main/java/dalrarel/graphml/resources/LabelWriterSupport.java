package dalrarel.graphml.resources;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.ImageIcon;

import dalrarel.A.H.B.ElementNames;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.dropsupport.LabelModel;
import dalrarel.dropsupport.NodeLabel;

/** Writes what node and edge labels have in common, inside the label's element. */
final class LabelWriterSupport {
    /** The renderer of labels that were given none. */
    static final LabelModel.LabelModelBase DEFAULT_RENDERER = new NodeLabel().getRenderer();

    private LabelWriterSupport() {
    }

    /**
     * The attributes text, visible and configuration; the font, text colour, background,
     * insets, icon and a renderer other than the default, each written by the context's writers.
     */
    static void write(LabelModel label, XmlWriter writer, WriterContext context) throws WriteException {
        // The text is always written; the other attributes only when they differ from their
        // defaults.
        writer.writeAttribute("text", label.getText());
        if (!label.isVisible()) {
            writer.writeAttribute("visible", "false");
        }
        if (label.getConfiguration() != null) {
            writer.writeAttribute("configuration", label.getConfiguration());
        }
        // The font is always handed on; NodeLabelWriter.StyleWriter writes it.
        context.writeObject(label.getFont());
        if (label.getTextColor() != null) {
            // Both colours are Color values, so the TextColor and Background wrappers are what
            // tell them apart.
            writer.writeStartElement(ElementNames.GRAPHICS_PREFIX, "TextColor", ElementNames.GRAPHICS_NS);
            context.writeObject(label.getTextColor());
            writer.writeEndElement();
        }
        if (label.getBackgroundColor() != null) {
            writer.writeStartElement(ElementNames.GRAPHICS_PREFIX, "Background", ElementNames.GRAPHICS_NS);
            context.writeObject(label.getBackgroundColor());
            writer.writeEndElement();
        }
        // Insets go in bare, without a wrapper element.
        if (label.getInsets() != null) {
            context.writeObject(label.getInsets());
        }
        // Only ImageIcon icons are written; other kinds of icon are dropped.
        if (label.getIcon() instanceof ImageIcon) {
            context.writeObject(label.getIcon());
        }
        // Identity comparison: only the one shared default instance is skipped, while an equal but
        // separate renderer is still written.
        if (label.getRenderer() != DEFAULT_RENDERER) {
            context.writeObject(label.getRenderer());
        }
    }

    /** Whether the element being written is the element of a label of the kind (NodeLabel, EdgeLabel). */
    static boolean inside(WriterContext context, String labelElement) {
        org.w3c.dom.Element e = context.getWriter().getCurrentElement();
        // The namespace must match too, so an element with the same local name in another
        // namespace does not count.
        return e != null && labelElement.equals(e.getLocalName()) && ElementNames.GRAPHICS_NS.equals(e.getNamespaceURI());
    }

    static String styleName(Font font) {
        // For example, a bold, italic font gives "bolditalic", and neither gives "plain".
        return font.isBold() ? (font.isItalic() ? "bolditalic" : "bold") : font.isItalic() ? "italic" : "plain";
    }

    static void writeInsets(Insets insets, XmlWriter writer) {
        // Written in the order top, left, bottom, right; the chain relies on writeAttribute
        // returning the writer.
        writer.writeAttribute("top", insets.top).writeAttribute("left", insets.left)
                .writeAttribute("bottom", insets.bottom).writeAttribute("right", insets.right);
    }
}
