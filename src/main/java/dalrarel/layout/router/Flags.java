package dalrarel.layout.router;

/**
 * The settings of the orthogonal edge router that the bus router finds in its layouter chain:
 * which edges a run routes, and whether edges that already have a clear orthogonal route are
 * routed again.
 */
interface Flags {
    /** Scope: every edge of the graph. */
    byte SCOPE_ALL = 0;
    /** Scope: the edges marked true by the edge provider of the selection key. */
    byte SCOPE_SELECTED_EDGES = 2;

    /**
     * RoutingCore refuses any value other than the two scope constants.
     */
    void setScope(byte scope);

    void setSelectionKey(String key);

    void setReroutingEnabled(boolean enabled);
}
