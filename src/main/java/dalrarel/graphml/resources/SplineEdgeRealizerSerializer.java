package dalrarel.graphml.resources;

/** Reads the SplineEdge elements (edges drawn as splines) as polylines (see {@link ReadOnlyEdgeSerializer}). */
public class SplineEdgeRealizerSerializer extends ReadOnlyEdgeSerializer {
    /**
     * The element name this read-only serializer matches; it writes none.
     */
    public String getName() {
        return "SplineEdge";
    }
}
