package dalrarel.lib.base;

/**
 * A node or an edge of a graph.
 */
public interface GraphObject {
    /** The dense index of this object among the objects of its kind in its graph. */
    int index();
}
