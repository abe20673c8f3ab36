package dalrarel.A.H.B;

/**
 * Names of GraphML: the namespace, the element names that are also the scopes of data (the
 * values of a key's "for" attribute), and the namespace of the graphics elements written here.
 */
public final class ElementNames {
    public static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";
    /** The namespace of the elements that describe realizers, labels, ports and values. */
    public static final String GRAPHICS_NS = "urn:dalrarel:graphml:graphics";
    /**
     * The prefix bound to GRAPHICS_NS in the written documents.
     */
    public static final String GRAPHICS_PREFIX = "v";

    public static final String GRAPHML = "graphml";
    public static final String GRAPH = "graph";
    public static final String NODE = "node";
    public static final String EDGE = "edge";
    /**
     * The scope of keys that apply everywhere; when reading, defaults are never applied for this
     * scope.
     */
    public static final String ALL = "all";
    public static final String KEY = "key";
    public static final String DATA = "data";

    private ElementNames() {
    }
}
