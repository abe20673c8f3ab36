package dalrarel.A.G.P.partition;

/**
 * A partition that tells listeners of its changes.
 */
public interface PartitionEvents {
    /**
     * Listeners are told of the partition's changes until they are removed.
     */
    void addListener(Listener listener);

    void removeListener(Listener listener);
}
