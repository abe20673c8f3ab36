package dalrarel.graphml.resources;

/** Reads the QuadCurveEdge elements (edges drawn as quadratic curves) as polylines (see {@link ReadOnlyEdgeSerializer}). */
public class QuadCurveEdgeRealizerSerializer extends ReadOnlyEdgeSerializer {
    /**
     * The element name this read-only serializer matches; it writes none.
     */
    public String getName() {
        return "QuadCurveEdge";
    }
}
