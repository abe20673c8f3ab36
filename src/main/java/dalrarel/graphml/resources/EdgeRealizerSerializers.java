package dalrarel.graphml.resources;

/** The serializer of edge realizers that reads every edge element no installed serializer knows. */
public final class EdgeRealizerSerializers {
    /**
     * getDefault always returns this one shared instance.
     */
    private static final EdgeRealizerSerializer DEFAULT = new PolyLineEdgeRealizerSerializer();

    private EdgeRealizerSerializers() {
    }

    /** A serializer of polyline realizers: an unknown edge element is read as straight segments. */
    public static EdgeRealizerSerializer getDefault() {
        return DEFAULT;
    }
}
