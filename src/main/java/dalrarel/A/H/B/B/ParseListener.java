package dalrarel.A.H.B.B;

/**
 * Hears of the nodes and edges being read. The creation properties ({@link M}) are empty when a
 * node element is met; a node or edge is reported as created after its data was read.
 */
public interface ParseListener {
    /** A node element is met, before its node is created. */
    void onNodeParsing(ParseEvent event);

    /** The node (the context's current object) is created and its data read. */
    void onNodeCreated(ParseEvent event);

    /** The edge (the context's current object) is created and its data read. */
    void onEdgeCreated(ParseEvent event);
}
