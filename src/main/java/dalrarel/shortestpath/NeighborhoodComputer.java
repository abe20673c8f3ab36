package dalrarel.shortestpath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.graph.util.DataMapFactory;

/**
 * Breadth-first layers around core nodes: layer 0 holds the core nodes, layer k the nodes first
 * reached in k steps. Each node's layer number is put into the map.
 */
public final class NeighborhoodComputer {
    /** Directions of {@link #bfsLayers}: against the edges, along them, both ways. */
    public static final byte PREDECESSORS = 1;
    public static final byte SUCCESSORS = 2;
    /**
     * BOTH is PREDECESSORS | SUCCESSORS; the search tests each bit separately.
     */
    public static final byte BOTH = 3;

    private NeighborhoodComputer() {
    }

    /**
     * At most maxLayers layers, stepping from a node to its predecessors (direction 1), its
     * successors (2) or both (3).
     */
    public static NodeList[] bfsLayers(GraphFlags graph, NodeList core, byte direction,
            DataMapFactory.MapData layerMap, int maxLayers) {
        List layers = new ArrayList();
        Set seen = new HashSet();
        NodeList current = new NodeList();
        for (NodeCursor nc = core.nodes(); nc.ok(); nc.next()) {
            // Set.add returns false for a repeat, so a duplicate core node enters layer 0 once.
            if (seen.add(nc.node())) {
                current.add(nc.node());
            }
        }
        // maxLayers of 0 or less returns no layers and writes nothing to the map.
        while (!current.isEmpty() && layers.size() < maxLayers) {
            for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
                // A layer's number is its index in the list, so the core is 0.
                layerMap.setInt(nc.node(), layers.size());
            }
            layers.add(current);
            NodeList next = new NodeList();
            for (NodeCursor nc = current.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                if ((direction & PREDECESSORS) != 0) {
                    for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
                        // A node reached from several nodes, or both ways, joins only the first
                        // layer that reaches it.
                        if (seen.add(ec.edge().source())) {
                            next.add(ec.edge().source());
                        }
                    }
                }
                if ((direction & SUCCESSORS) != 0) {
                    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                        if (seen.add(ec.edge().target())) {
                            next.add(ec.edge().target());
                        }
                    }
                }
            }
            // Nodes found beyond the last allowed layer are neither returned nor written to the
            // map.
            current = next;
        }
        return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
    }

    /** As {@link #bfsLayers}: along the edges when directed, both ways otherwise. */
    public static NodeList[] directedBfsLayers(GraphFlags graph, NodeList core, boolean directed,
            DataMapFactory.MapData layerMap, int maxLayers) {
        return bfsLayers(graph, core, directed ? SUCCESSORS : BOTH, layerMap, maxLayers);
    }
}
