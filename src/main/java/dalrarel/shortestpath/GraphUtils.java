package dalrarel.shortestpath;

import app.collections.EdgeCursor;
import java.util.Arrays;
import java.util.Comparator;

import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;

/**
 * Graph helpers: edge lists, reachable nodes and minimum spanning trees.
 */
public class GraphUtils {
    private GraphUtils() {
    }

    /** All edges of the graph, in order. */
    public static EdgeList collectEdges(GraphFlags graph) {
        return new EdgeList(graph.edges());
    }

    /**
     * The nodes reachable from the start nodes along out-edges in at most maxSteps steps, the start
     * nodes included, in breadth-first order.
     */
    public static NodeList collectReachable(GraphFlags graph, NodeList start, int maxSteps) {
        NodeMap depth = graph.createNodeMap();
        NodeList result = new NodeList();
        NodeList queue = new NodeList();
        for (NodeCursor nc = start.nodes(); nc.ok(); nc.next()) {
            // A start node listed twice is queued once.
            if (depth.get(nc.node()) == null) {
                depth.setInt(nc.node(), 0);
                queue.add(nc.node());
            }
        }
        while (!queue.isEmpty()) {
            Node n = queue.popNode();
            result.add(n);
            int d = depth.getInt(n);
            // Nodes at maxSteps are kept but not expanded. With maxSteps 0 the result is just the
            // distinct start nodes.
            if (d >= maxSteps) {
                continue;
            }
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                if (depth.get(e.target()) == null) {
                    // Depth is set when a node is queued, so each node enters the queue once, at
                    // its smallest depth.
                    depth.setInt(e.target(), d + 1);
                    queue.add(e.target());
                }
            }
        }
        return result;
    }

    /**
     * The edges of a minimum spanning forest, ignoring edge directions, with the double costs of
     * the map (Kruskal; among equal costs the earlier edge wins).
     */
    public static EdgeList minimumSpanningTree(GraphFlags graph, final EdgeData costs) {
        // Arrays.sort on objects is stable, so edges of equal cost keep the order edgeArray gives.
        Edge[] edges = graph.edgeArray();
        Arrays.sort(edges, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(costs.getDouble(a), costs.getDouble(b));
            }
        });
        int[] parent = new int[graph.nodeCount()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        EdgeList result = new EdgeList();
        for (int i = 0; i < edges.length; i++) {
            // Union-find over node indices. An edge between two different roots joins two trees;
            // one inside a tree, or a self-loop, would close a cycle and is skipped.
            int a = find(parent, edges[i].source().index());
            int b = find(parent, edges[i].target().index());
            if (a != b) {
                parent[a] = b;
                result.add(edges[i]);
            }
        }
        return result;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points the node to its grandparent. For parent [0,0,1,2],
            // find(3) sets parent[3]=1 and parent[1]=0, and returns 0.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /**
     * Breadth-first layers from the start nodes: layer 0 holds the start nodes, layer k the nodes
     * first reached in k steps, along out-edges when directed, else along all edges. layerIds gets
     * the layer of every reached node.
     */
    public static NodeList[] bfsLayers(GraphFlags graph, NodeList start, boolean directed, NodeMap layerIds) {
        java.util.List layers = new java.util.ArrayList();
        NodeMap seen = graph.createNodeMap();
        NodeList layer = new NodeList();
        for (NodeCursor nc = start.nodes(); nc.ok(); nc.next()) {
            // A start node listed twice joins layer 0 once.
            if (!seen.getBool(nc.node())) {
                seen.setBool(nc.node(), true);
                layer.add(nc.node());
            }
        }
        while (!layer.isEmpty()) {
            int k = layers.size();
            layers.add(layer);
            NodeList next = new NodeList();
            for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                // Written when the layer is processed; nodes never reached keep whatever the map
                // held.
                layerIds.setInt(n, k);
                for (EdgeCursor ec = directed ? n.outEdges() : n.edges(); ec.ok(); ec.next()) {
                    Node m = ec.edge().opposite(n);
                    if (!seen.getBool(m)) {
                        // Marked when added, so a node reached from two nodes of a layer joins the
                        // next layer once.
                        seen.setBool(m, true);
                        next.add(m);
                    }
                }
            }
            layer = next;
        }
        graph.disposeNodeMap(seen);
        return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
    }
}
