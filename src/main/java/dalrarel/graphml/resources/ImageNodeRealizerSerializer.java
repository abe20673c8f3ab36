/*
 * Adds an Image child to the node realizer element. On write, it follows the base content. On
 * read, it is picked out through the parseElement hook, which the base loop asks before its own
 * handling. The image travels as a resource id, resolved against the context's resource table.
 */
package dalrarel.graphml.resources;

import java.awt.Image;

import org.w3c.dom.Element;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.D.V;
import dalrarel.A.H.B.D.a;
import dalrarel.dropsupport.ImageNodeRealizer;
import dalrarel.dropsupport.NodeRealizer;

/**
 * Image realizers: element ImageNode with an {@code Image} element whose refid names the image in
 * the document's resources, where it is written once however many nodes show it.
 */
public class ImageNodeRealizerSerializer extends NodeRealizerSerializer {
    public String getName() {
        return "ImageNode";
    }

    public Class getRealizerClass() {
        return ImageNodeRealizer.class;
    }

    /**
     * The base content comes first, so Image follows Geometry, Fill, Border, labels and ports.
     */
    public void write(NodeRealizer realizer, XmlWriter writer, WriterContext context) throws WriteException {
        super.write(realizer, writer, context);
        Image image = ((ImageNodeRealizer) realizer).getImage();
        a resources = (a) context.lookup(a.class);
        // With no image or no resource table, no Image element is written, and on read the
        // realizer keeps the image it already had.
        if (image != null && resources != null) {
            writer.writeStartElement(getNamespacePrefix(), "Image", getNamespaceURI());
            // addEntry returns the resource entry, and its id becomes the refid.
            writer.writeAttribute("refid", resources.addEntry(image, GraphMLResourceSetup.ImageResourceWriter.getInstance()).getId());
            writer.writeEndElement();
        }
    }

    protected boolean parseElement(NodeRealizer realizer, Element element, ParseContext context) throws ReadException {
        // Returning false hands every other child to the base class's handling.
        if (!XmlNodes.isGraphics(element, "Image")) {
            return false;
        }
        V resources = (V) context.lookup(V.class);
        // The method returns true even when nothing is set, so an Image element is consumed here
        // and never reaches the generic deserialize path.
        if (resources != null && realizer instanceof ImageNodeRealizer) {
            ((ImageNodeRealizer) realizer).setImage((Image) resources.getResource(element.getAttribute("refid"),
                    GraphMLResourceSetup.ImageResourceReader.getInstance(), Image.class, context));
        }
        return true;
    }
}
