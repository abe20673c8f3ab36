package dalrarel.A.H.B.D;

import org.w3c.dom.Node;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.J.GenericEdgeRealizer;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.graphml.resources.EdgeRealizerSerializer;

/**
 * Generic edge realizers: element GenericEdge with the attribute configuration. A configuration
 * the factory knows is taken; then the postprocessor ({@link _A}) looked up in the context, if
 * any, sees the element and the realizer.
 */
public class __ extends EdgeRealizerSerializer {
    public String getName() {
        return "GenericEdge";
    }

    public Class getRealizerClass() {
        return GenericEdgeRealizer.class;
    }

    public void writeAttributes(EdgeRealizer realizer, XmlWriter writer, WriterContext context) {
        super.writeAttributes(realizer, writer, context);
        String configuration = ((GenericEdgeRealizer) realizer).getConfiguration();
        // Only a null configuration is left out; an empty name is written.
        if (configuration != null) {
            writer.writeAttribute("configuration", configuration);
        }
    }

    public void parse(EdgeRealizer realizer, Node node, ParseContext context) throws ReadException {
        GenericEdgeRealizer generic = (GenericEdgeRealizer) realizer;
        String configuration = ((org.w3c.dom.Element) node).getAttribute("configuration");
        // A missing attribute reads as "" and is taken only if the factory lists it.
        if (GenericEdgeRealizer.getFactory().getAvailableConfigurations().contains(configuration)) {
            generic.setConfiguration(configuration);
        }
        // The configuration is set first, then the common attributes are read, and the
        // postprocessor runs last, after both.
        super.parse(realizer, node, context);
        _A post = (_A) context.lookup(_A.class);
        if (post != null) {
            post.postProcess(node, generic, context);
        }
    }

    /** Completes a generic edge realizer after it was read from the element. */
    public interface _A {
        void postProcess(Node node, GenericEdgeRealizer realizer, ReadContext context);
    }
}
