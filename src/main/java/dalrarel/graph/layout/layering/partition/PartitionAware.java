package dalrarel.graph.layout.layering.partition;

import app.collections.EdgeList;
import app.collections.NodeMap;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A layerer that writes the layer of every node into a node map. It may reverse edges of the
 * graph to make every edge point down; it lists those in reversedEdges. Returns the number of
 * layers it used.
 */
public interface PartitionAware {
    /**
     * Writes a layer for every node of the graph and adds each edge it reverses to reversedEdges.
     */
    int computeLayerCount(LayoutGraph graph, NodeMap layers, EdgeList reversedEdges);
}
