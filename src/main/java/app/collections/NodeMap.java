package app.collections;

/**
 * A map from the nodes of a graph to values.
 */
public interface NodeMap extends IntDataMap {
}
