package dalrarel.graphml.resources;

import java.util.ArrayList;
import java.util.Collection;

import dalrarel.A.H.B.A.ElementSerializer;
import dalrarel.A.H.B.A.SerializationType;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlAttribute;

/**
 * The common part of the data writers of graphics: a key named by attr.name, written as XML at
 * the start of each element.
 */
abstract class GraphicsData implements ElementSerializer {
    /** The attr.name of the node realizer key. */
    static final String NODE_GRAPHICS = "node.graphics";
    /** The attr.name of the edge realizer key. */
    static final String EDGE_GRAPHICS = "edge.graphics";
    /** The attr.name of the key of edge routes. */
    static final String EDGE_PATH = "edge.path";
    /** The attr.name of the key of the node ports the ends of edges are bound to. */
    static final String EDGE_PORTS = "edge.ports";
    /** The attr.name of the key of the resources the graph's realizers use. */
    static final String GRAPH_RESOURCES = "graph.resources";
    /** The attr.names of keys of labels kept apart from the realizers. */
    static final String NODE_LABELS = "node.labels";
    /**
     * Read by LabelQueryReader together with NODE_LABELS.
     */
    static final String EDGE_LABELS = "edge.labels";

    private final String name;

    GraphicsData(String name) {
        this.name = name;
    }

    public SerializationType getSerializationType() {
        // XML type: the value is written as child elements, not as text.
        return SerializationType.XML;
    }

    public Collection getDataAttributes() {
        Collection attributes = new ArrayList();
        // attr.name is the only key attribute written; GraphicsReader.accepts matches keys by this
        // same name.
        attributes.add(new XmlAttribute("attr.name", null, name));
        return attributes;
    }

    public boolean shouldSerialize(WriterContext context) {
        // Written for every element, with no condition.
        return true;
    }
}
