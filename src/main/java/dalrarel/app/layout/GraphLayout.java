package dalrarel.app.layout;

import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.NodeLayout;

/**
 * Read access to the node and edge layouts of a graph.
 */
public interface GraphLayout {
    /**
     * Keys are typed Object; which objects are accepted depends on the implementation.
     */
    NodeLayout getNodeLayout(Object node);

    EdgeLayout getEdgeLayout(Object edge);
}
