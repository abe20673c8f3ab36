/*
 * Extends the node realizer element with a configuration name and an autoBounds flag. On reading,
 * automatic bounds are switched off while the base class reads the geometry, colours, labels and
 * ports. The flag is set from the attribute only after that read.
 */
package dalrarel.graphml.resources;

import org.w3c.dom.Element;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.A.J.A.T;
import dalrarel.dropsupport.NodeRealizer;

/**
 * Group realizers that size themselves ({@link T}): element GenericGroupNode with the
 * configuration and whether the bounds follow the content; the configuration is taken when the
 * factory knows it.
 */
public class GenericGroupNodeRealizerSerializer extends NodeRealizerSerializer {
    public String getName() {
        return "GenericGroupNode";
    }

    public Class getRealizerClass() {
        return T.class;
    }

    public void writeAttributes(NodeRealizer realizer, XmlWriter writer, WriterContext context) {
        super.writeAttributes(realizer, writer, context);
        T group = (T) realizer;
        // An empty configuration name is left out. On read, a missing attribute comes back from
        // DOM as the empty string.
        if (group.getConfigurationName().length() > 0) {
            writer.writeAttribute("configuration", group.getConfigurationName());
        }
        // autoBounds is always written; a missing attribute reads as true.
        writer.writeAttribute("autoBounds", String.valueOf(group.isBoundsAutomatic()));
    }

    public void parse(NodeRealizer realizer, org.w3c.dom.Node node, ParseContext context) throws ReadException {
        Element element = (Element) node;
        T group = (T) realizer;
        group.setBoundsAutomatic(false);
        String configuration = element.getAttribute("configuration");
        // A name the factory does not list is ignored, and the realizer keeps its current
        // configuration.
        if (GenericNodeRealizer.getFactory().getAvailableConfigurations().contains(configuration)) {
            group.setConfiguration(configuration);
        }
        super.parse(realizer, node, context);
        // Setting this only after super.parse keeps the flag off while the base class reads the
        // geometry.
        group.setBoundsAutomatic(XmlNodes.getBoolean(element, "autoBounds", true));
    }
}
