package dalrarel.graphml.resources;

import java.awt.Image;

import javax.swing.ImageIcon;

import app.collections.NodeCursor;
import dalrarel.A.H.B.ElementNames;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.D.a;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.ImageNodeRealizer;
import dalrarel.dropsupport.NodeRealizer;

/**
 * Writes the images the node realizers of a Graph2D show (images of image realizers and label
 * icons) into the document's resources before any node, in node order, and lists their ids as
 * data of the graph (key attr.name "graph.resources"), so that a reader can load them before the
 * nodes.
 */
public class ResourceNodeSerializer extends GraphicsData {
    public ResourceNodeSerializer() {
        super(GRAPH_RESOURCES);
    }

    public void writeResources(WriterContext context) {
        a resources = (a) context.lookup(a.class);
        // Without a resource table in the context nothing is written.
        if (resources == null) {
            return;
        }
        Graph2D graph = (Graph2D) context.getGraph();
        XmlWriter writer = context.getWriter();
        // Node order decides the order of the ResourceRef elements.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            NodeRealizer r = graph.getRealizer(nc.node());
            if (r instanceof ImageNodeRealizer) {
                writeReference(resources, writer, ((ImageNodeRealizer) r).getImage());
            }
            // Label icons that are not ImageIcons carry no image and are skipped.
            for (int i = 0; i < r.labelCount(); i++) {
                if (r.getLabel(i).getIcon() instanceof ImageIcon) {
                    writeReference(resources, writer, ((ImageIcon) r.getLabel(i).getIcon()).getImage());
                }
            }
        }
    }

    private static void writeReference(a resources, XmlWriter writer, Image image) {
        // Null images are skipped, and an image already entered by an earlier node or label gets
        // no second entry or ResourceRef.
        if (image != null && !resources.containsEntry(image)) {
            String id = resources.addEntry(image, GraphMLResourceSetup.ImageResourceWriter.getInstance()).getId();
            writer.writeStartElement(ElementNames.GRAPHICS_PREFIX, "ResourceRef", ElementNames.GRAPHICS_NS);
            writer.writeAttribute("refid", id);
            writer.writeEndElement();
        }
    }
}
