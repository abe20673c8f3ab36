package dalrarel.graphml.resources;

/** Reads the TableNode elements of table group nodes of other applications as rectangles (see {@link ReadOnlyNodeSerializer}). */
public class TableGroupNodeRealizerSerializer extends ReadOnlyNodeSerializer {
    /**
     * The element name this read-only serializer matches; it writes none.
     */
    public String getName() {
        return "TableNode";
    }
}
