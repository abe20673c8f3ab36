package dalrarel.A.H.B.D;

import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadEvent;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadHandler;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.graphml.resources.ImageResources;

/**
 * Reads NodeLabel elements into node labels (text, position, size policy, look and parts); then
 * the postprocessor ({@link _E}) looked up in the context, if any, sees the label and the element.
 * The nested readers read the parts.
 */
public class D implements ReadHandler {
    public void read(ReadEvent event) throws ReadException {
        if (!XmlNodes.isGraphics(event.getNode(), "NodeLabel")) {
            return;
        }
        Element element = (Element) event.getNode();
        ReadContext context = event.getContext();
        NodeLabel label = new NodeLabel();
        // Only the exact value "top" gives TOP; a missing attribute (read as "") or any other
        // value gives CENTER.
        label.setPosition("top".equals(element.getAttribute("position")) ? NodeLabel.TOP : NodeLabel.CENTER);
        // A missing placement reads as 0.
        label.placement = XmlNodes.getInt(element, "placement", 0);
        LabelReading.read(label, element, context);
        // As for edge labels, the postprocessor sees the fully read label before it becomes the
        // result.
        _E post = (_E) context.lookup(_E.class);
        if (post != null) {
            post.postProcess(label, element, context);
        }
        event.setResult(label);
    }

    /** Completes a node label after it was read from the element. */
    public interface _E {
        void postProcess(NodeLabel label, Node node, ReadContext context);
    }

    /** Reads the Renderer element of a node label: a new renderer of the named class. */
    public static class ModelReader implements ReadHandler {
        public void read(ReadEvent event) throws ReadException {
            if (LabelReading.isPart(event.getNode(), "Renderer", "NodeLabel")) {
                event.setResult(LabelReading.readRenderer((Element) event.getNode()));
            }
        }
    }

    /** Reads Insets elements (the insets of labels). */
    public static class ParameterReader implements ReadHandler {
        public void read(ReadEvent event) {
            if (XmlNodes.isGraphics(event.getNode(), "Insets")) {
                Element e = (Element) event.getNode();
                // The Insets constructor takes top, left, bottom, right, in this order; each
                // missing side is 0.
                event.setResult(new Insets(XmlNodes.getInt(e, "top", 0), XmlNodes.getInt(e, "left", 0),
                        XmlNodes.getInt(e, "bottom", 0), XmlNodes.getInt(e, "right", 0)));
            }
        }
    }

    /** Reads Font elements (the fonts of labels). */
    public static class StyleReader implements ReadHandler {
        public void read(ReadEvent event) {
            if (XmlNodes.isGraphics(event.getNode(), "Font")) {
                Element e = (Element) event.getNode();
                String s = e.getAttribute("style");
                // The style must match exactly, in lower case; a missing or unknown style is
                // plain.
                int style = s.equals("bold") ? Font.BOLD : s.equals("italic") ? Font.ITALIC
                        : s.equals("bolditalic") ? Font.BOLD | Font.ITALIC : Font.PLAIN;
                // Without a size attribute the font is 12 points.
                event.setResult(new Font(e.getAttribute("family"), style, XmlNodes.getInt(e, "size", 12)));
            }
        }
    }

    /** Reads Icon elements (the icons of labels): the image of the document's resources that refid names. */
    public static class IconReader implements ReadHandler {
        public void read(ReadEvent event) throws ReadException {
            if (XmlNodes.isGraphics(event.getNode(), "Icon")) {
                // Without resources in the context, or for an unknown refid, the result is null
                // rather than an error.
                V resources = (V) event.getContext().lookup(V.class);
                Image image = resources == null ? null : (Image) resources.getResource(((Element) event.getNode())
                        .getAttribute("refid"), ImageResources.getReader(), Image.class, event.getContext());
                event.setResult(image == null ? null : new ImageIcon(image));
            }
        }
    }
}
