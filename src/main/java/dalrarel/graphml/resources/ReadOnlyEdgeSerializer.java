package dalrarel.graphml.resources;

import org.w3c.dom.Node;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.PolyLineRealizer;

/**
 * Reads an element of a kind of curved edge realizer that this library does not have as a
 * polyline through the route's points, with the element's line, arrows and labels; writes none.
 */
abstract class ReadOnlyEdgeSerializer extends EdgeRealizerSerializer {
    public Class getRealizerClass() {
        // No realizer class maps to this serializer and canHandle refuses every realizer, so
        // writing never picks it.
        return null;
    }

    public boolean canHandle(EdgeRealizer realizer, WriterContext context) {
        return false;
    }

    public EdgeRealizer createRealizerInstance(Node node, ParseContext context) {
        // The curve is read into a new polyline realizer.
        return new PolyLineRealizer();
    }
}
