package app.collections;

import dalrarel.graph.base.DataAcceptor;

/**
 * A map from any key to a value that can be both read and written.
 */
public interface IntDataMap extends NodeMap2, DataAcceptor {
}
