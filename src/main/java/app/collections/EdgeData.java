package app.collections;

/**
 * A map from the edges of a graph to values.
 */
public interface EdgeData extends IntDataMap {
}
