package dalrarel.A.H.B.A;

/** Hears of each graph, node and edge element right after its start, when attributes may still be added. */
public interface WriteListener {
    /**
     * Called for each listener, in the order they were added, once per element.
     */
    void onElementWriting(WriteContextEvent event);
}
