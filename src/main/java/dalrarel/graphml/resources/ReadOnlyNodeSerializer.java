package dalrarel.graphml.resources;

import org.w3c.dom.Node;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ShapeNodeRealizer;

/**
 * Reads an element of a kind of node realizer that this library does not have as a rectangle with
 * the element's box, colours, labels and ports; writes none.
 */
abstract class ReadOnlyNodeSerializer extends NodeRealizerSerializer {
    /**
     * No realizer class maps to this serializer and canHandle refuses every realizer, so writing
     * never picks it.
     */
    public Class getRealizerClass() {
        return null;
    }

    public boolean canHandle(NodeRealizer realizer, WriterContext context) {
        return false;
    }

    public NodeRealizer createRealizerInstance(Node node, ParseContext context) {
        // The element is read into a new shape realizer.
        return new ShapeNodeRealizer();
    }
}
