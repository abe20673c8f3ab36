package dalrarel.graphml.resources;

import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.A.H.B.A.d;
import dalrarel.view.realizer.ConstraintSolver;

/** The grouping of the nodes to write, by the group hierarchy of the graph. */
public class HierarchyDataWriter implements d {
    private final ConstraintSolver hierarchy;
    private final GraphFlags graph;

    /**
     * getChildren answers from the hierarchy and getGraph returns the graph; nothing checks that
     * the two belong together.
     */
    public HierarchyDataWriter(ConstraintSolver hierarchy, GraphFlags graph) {
        this.hierarchy = hierarchy;
        this.graph = graph;
    }

    public GraphFlags getGraph() {
        return graph;
    }

    public NodeCursor getChildren(Node parent) {
        return hierarchy.getChildren(parent);
    }
}
