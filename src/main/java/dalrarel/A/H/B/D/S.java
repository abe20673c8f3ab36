package dalrarel.A.H.B.D;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.DataReader;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadPrecedence;
import dalrarel.A.J.RA;
import dalrarel.dropsupport.Graph2D;

/**
 * Reads node ports kept apart from the realizers (key attr.name "node.ports": Port elements) and
 * adds them to the current node's realizer; read after the realizer. The readers of Port elements
 * hand each port they read to the postprocessor ({@link _A}) looked up in the context, if any.
 */
public class S implements DataReader {
    public boolean accepts(Element key) {
        return "node.ports".equals(key.getAttribute("attr.name"));
    }

    public ReadPrecedence getPrecedence() {
        // LAST puts this data after the other data of the node, so the realizer that the ports are
        // added to already exists.
        return ReadPrecedence.LAST;
    }

    public void applyDefault(ReadContext context) {
    }

    public void parseData(ReadContext context, Node data) throws ReadException {
        Graph2D graph = (Graph2D) context.getGraph();
        for (Iterator it = XmlNodes.children(data, null).iterator(); it.hasNext();) {
            // A child that reads to anything but a port, or to null, is skipped.
            Object port = context.deserialize(context, (Node) it.next(), RA.class);
            if (port instanceof RA) {
                // The current object is the node whose data is being read.
                graph.getRealizer((app.collections.Node) context.getCurrentObject()).addPort((RA) port);
            }
        }
    }

    /** Completes a node port after it was read from the element. */
    public interface _A {
        void postProcess(RA port, Node node, ReadContext context);
    }
}
