package dalrarel.graphml.resources;

/** Reads the BezierEdge elements (edges drawn as Bezier curves) as polylines (see {@link ReadOnlyEdgeSerializer}). */
public class BezierEdgeRealizerSerializer extends ReadOnlyEdgeSerializer {
    /**
     * The name of the element this serializer reads.
     */
    public String getName() {
        return "BezierEdge";
    }
}
