package dalrarel.A.H.B.D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.util.Iterator;

import javax.swing.Icon;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.dropsupport.LabelModel;

/** Reads what node and edge labels have in common, and the parts of labels. */
final class LabelReading {
    private LabelReading() {
    }

    /**
     * Reads the attributes text, visible and configuration (taken when the factory knows it) and
     * the part elements into the label.
     */
    static void read(LabelModel label, Element element, ReadContext context) throws ReadException {
        label.setText(element.getAttribute("text"));
        label.setVisible(XmlNodes.getBoolean(element, "visible", true));
        String configuration = element.getAttribute("configuration");
        // A missing attribute reads as "", which is taken only if the factory lists it; otherwise
        // the label keeps its own configuration.
        if (LabelModel.getFactory().getAvailableConfigurations().contains(configuration)) {
            label.setConfiguration(configuration);
        }
        for (Iterator it = XmlNodes.children(element, null).iterator(); it.hasNext();) {
            Element e = (Element) it.next();
            if (XmlNodes.isGraphics(e, "TextColor")) {
                // TextColor and Background wrap the colour element, so the child element is read
                // as a Color, not the wrapper itself.
                label.setTextColor((Color) context.deserialize(context, XmlNodes.child(e, null), Color.class));
            } else if (XmlNodes.isGraphics(e, "Background")) {
                label.setBackgroundColor((Color) context.deserialize(context, XmlNodes.child(e, null), Color.class));
            } else {
                // Every other child goes to the handlers of the context, and the type of the
                // result picks the setter; a null result or a result of another type is dropped.
                Object part = context.deserialize(context, e, null);
                if (part instanceof Font) {
                    label.setFont((Font) part);
                } else if (part instanceof Insets) {
                    label.setInsets((Insets) part);
                } else if (part instanceof Icon) {
                    label.setIcon((Icon) part);
                } else if (part instanceof LabelModel.LabelModelBase) {
                    label.setRenderer((LabelModel.LabelModelBase) part);
                }
            }
        }
    }

    /** Whether the node is a graphics element of the name inside a graphics element of the parent name. */
    static boolean isPart(Node node, String name, String parent) {
        return XmlNodes.isGraphics(node, name) && XmlNodes.isGraphics(node.getParentNode(), parent);
    }

    /**
     * A new renderer of the class the element names, which must be a label renderer with a public
     * constructor without arguments.
     */
    static LabelModel.LabelModelBase readRenderer(Element element) throws ReadException {
        String name = element.getAttribute("class");
        try {
            // The class is loaded without being initialized, so a class that turns out not to be a
            // renderer never runs its static initializers.
            Class c = Class.forName(name, false, LabelReading.class.getClassLoader());
            if (!LabelModel.LabelModelBase.class.isAssignableFrom(c)) {
                throw new ReadException("not a label renderer: " + name);
            }
            // This covers a missing class, no public constructor without arguments, an abstract
            // class and a constructor that throws; each becomes a ReadException.
            return (LabelModel.LabelModelBase) c.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ReadException("cannot create the label renderer " + name, e);
        }
    }
}
