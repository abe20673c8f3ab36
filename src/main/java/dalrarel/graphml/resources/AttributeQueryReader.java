package dalrarel.graphml.resources;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadPrecedence;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.NodeRealizer;

/**
 * Reads the realizers of nodes and edges (keys attr.name "node.graphics" and "edge.graphics") with
 * the context's readers, which make them the realizers of the current node or edge. They are read
 * first among an element's data, so that the other data goes into them.
 */
public class AttributeQueryReader extends GraphicsReader {
    public AttributeQueryReader() {
        super(ReadPrecedence.FIRST, new String[] {GraphicsData.NODE_GRAPHICS, GraphicsData.EDGE_GRAPHICS});
    }

    /** Whether the attributes of a key element name a realizer key. */
    public boolean accepts(NamedNodeMap attributes) {
        // A key without attr.name is not accepted.
        Node name = attributes.getNamedItem("attr.name");
        return name != null && (GraphicsData.NODE_GRAPHICS.equals(name.getNodeValue())
                || GraphicsData.EDGE_GRAPHICS.equals(name.getNodeValue()));
    }

    public void parseData(ReadContext context, Node data) throws ReadException {
        Element realizer = XmlNodes.child(data, null);
        // Data without a child element leaves the current object's realizer unchanged.
        if (realizer != null) {
            // Node is fully qualified because org.w3c.dom.Node is imported. Anything that is not a
            // graph node is read as an edge realizer.
            Class type = context.getCurrentObject() instanceof app.collections.Node ? NodeRealizer.class : EdgeRealizer.class;
            context.deserialize(context, realizer, type);
        }
    }
}
