package dalrarel.graphml.resources;

/** Reads the ArcEdge elements (edges drawn as arcs) as polylines (see {@link ReadOnlyEdgeSerializer}). */
public class ArcEdgeRealizerSerializer extends ReadOnlyEdgeSerializer {
    /**
     * The name of the element this serializer reads.
     */
    public String getName() {
        return "ArcEdge";
    }
}
