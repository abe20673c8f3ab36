package dalrarel.A.H.B.D;

import org.w3c.dom.Node;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graphml.resources.NodeRealizerSerializer;

/**
 * Generic node realizers: element GenericNode with the attribute configuration. A configuration
 * the factory knows is taken; then the postprocessor ({@link _A}) looked up in the context, if
 * any, sees the element and the realizer.
 */
public class Y extends NodeRealizerSerializer {
    public String getName() {
        return "GenericNode";
    }

    public Class getRealizerClass() {
        return GenericNodeRealizer.class;
    }

    public void writeAttributes(NodeRealizer realizer, XmlWriter writer, WriterContext context) {
        super.writeAttributes(realizer, writer, context);
        String configuration = ((GenericNodeRealizer) realizer).getConfigurationName();
        // An empty configuration name is left out, and reading then keeps the realizer's own
        // configuration.
        if (configuration.length() > 0) {
            writer.writeAttribute("configuration", configuration);
        }
    }

    public void parse(NodeRealizer realizer, Node node, ParseContext context) throws ReadException {
        GenericNodeRealizer generic = (GenericNodeRealizer) realizer;
        String configuration = ((org.w3c.dom.Element) node).getAttribute("configuration");
        // A missing attribute reads as "" and is taken only if the factory lists it.
        if (GenericNodeRealizer.getFactory().getAvailableConfigurations().contains(configuration)) {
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

    /** Completes a generic node realizer after it was read from the element. */
    public interface _A {
        void postProcess(Node node, GenericNodeRealizer realizer, ReadContext context);
    }
}
