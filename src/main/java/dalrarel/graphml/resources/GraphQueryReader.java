package dalrarel.graphml.resources;

import java.awt.Image;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadPrecedence;
import dalrarel.A.H.B.D.V;

/**
 * Reads the list of resources the graph's realizers use (key attr.name "graph.resources") and
 * loads these images before the nodes are read, so that the nodes find them loaded.
 */
public class GraphQueryReader extends GraphicsReader {
    public GraphQueryReader() {
        super(ReadPrecedence.DEFAULT, new String[] {GraphicsData.GRAPH_RESOURCES});
    }

    public void parseData(ReadContext context, Node data) throws ReadException {
        V resources = (V) context.lookup(V.class);
        // Without the resource store, nothing is loaded and the references are skipped.
        if (resources == null) {
            return;
        }
        for (Iterator it = XmlNodes.children(data, "ResourceRef").iterator(); it.hasNext();) {
            Element ref = (Element) it.next();
            // The returned image is not kept here. The call loads it into the store, so later
            // lookups of the same refid find it.
            resources.getResource(ref.getAttribute("refid"), GraphMLResourceSetup.ImageResourceReader.getInstance(), Image.class, context);
        }
    }
}
