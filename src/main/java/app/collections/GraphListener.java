package app.collections;

/**
 * Told of the changes of a graph.
 */
public interface GraphListener {
    void onGraphEvent(GraphEvent event);
}
