package dalrarel.graphml.resources;

/** Reads the GroupNode elements of group nodes of other applications as rectangles (see {@link ReadOnlyNodeSerializer}). */
public class GroupNodeRealizerSerializer extends ReadOnlyNodeSerializer {
    /**
     * canHandle matches this local name in the graphics namespace.
     */
    public String getName() {
        return "GroupNode";
    }
}
