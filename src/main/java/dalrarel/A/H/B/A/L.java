package dalrarel.A.H.B.A;

/**
 * Gives the ids of the elements to write. Looked up under this class in the write context.
 */
public interface L {
    /**
     * The key of a graph data provider that gives nodes ids of the application's own (Strings);
     * a read graph gets one under this key with the ids it read.
     */
    Object NODE_ID_DPKEY = "dalrarel.A.H.B.A.L.NODE_ID_DPKEY";

    /** The id of the node, edge or graph; index counts the elements of its kind written before. */
    String getId(Object element, int index, WriterContext context);
}
