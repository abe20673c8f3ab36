package dalrarel.A.G.P.partition;

import java.util.HashMap;

import app.collections.Edge;

/**
 * The routes of the edges the partition router knows, and whether the channel router changed
 * any of them in its last run.
 */
public class EdgeIndex {
    /**
     * One route per edge. put replaces the old route.
     */
    private final HashMap routes = new HashMap();
    private boolean modified;

    public EdgeRoute get(Edge edge) {
        // Null for an edge without a route.
        return (EdgeRoute) routes.get(edge);
    }

    public EdgeRoute getRoute(Edge edge) {
        return get(edge);
    }

    public void put(Edge edge, EdgeRoute route) {
        routes.put(edge, route);
    }

    public void remove(Edge edge) {
        routes.remove(edge);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Nothing here resets the flag; callers set and clear it.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
