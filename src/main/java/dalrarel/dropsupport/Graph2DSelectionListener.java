package dalrarel.dropsupport;

/**
 * Learns when a node or edge of a graph gets selected or unselected.
 */
public interface Graph2DSelectionListener {
    /**
     * Sent only when a node's or edge's selection state actually changes; ports and bends send
     * none.
     */
    void onGraph2DSelectionEvent(SelectionEvent event);
}
