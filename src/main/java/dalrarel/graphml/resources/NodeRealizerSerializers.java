package dalrarel.graphml.resources;

/** The serializer of node realizers that reads every node element no installed serializer knows. */
public final class NodeRealizerSerializers {
    /**
     * One shared instance; every call to getDefault returns this same serializer object.
     */
    private static final NodeRealizerSerializer DEFAULT = new ShapeNodeRealizerSerializer();

    private NodeRealizerSerializers() {
    }

    /** A serializer of shape realizers: an unknown node element is read as a rectangle. */
    public static NodeRealizerSerializer getDefault() {
        return DEFAULT;
    }
}
