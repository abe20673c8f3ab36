package dalrarel.core.layout.orthogonal.routing;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;

/**
 * A capacity constraint of a flow network: the flow over its edges together may not exceed the
 * capacity. Most constraints hold one edge; a shared one holds several.
 */
public class Constraint {
    private final List edges = new ArrayList();
    private final int capacity;

    public Constraint(Edge edge, int capacity) {
        this.capacity = capacity;
        edges.add(edge);
    }

    /**
     * A shared constraint starts with no edges; addEdge gives it its edges one by one.
     */
    public Constraint(int capacity) {
        this.capacity = capacity;
    }

    public void addEdge(Edge edge) {
        edges.add(edge);
    }

    public int getCapacity() {
        return capacity;
    }

    public List getEdges() {
        return edges;
    }
}
