package dalrarel.core.algo;

import java.util.Arrays;
import java.util.Comparator;

import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Orders the nodes of a graph for the multi-level organic layout, which picks the nodes of its
 * coarse levels in this order.
 */
public class NodeOrdering {
    private NodeOrdering() {
    }

    /** The nodes by falling degree, so that hubs come first; equal degrees keep index order. */
    public static Node[] orderNodes(LayoutGraph graph) {
        Node[] nodes = graph.getNodeArray();
        Arrays.sort(nodes, new Comparator() {
            public int compare(Object a, Object b) {
                Node n = (Node) a;
                Node m = (Node) b;
                // Comparing m before n sorts by falling degree.
                int c = Integer.compare(m.degree(), n.degree());
                // The index tie-break keeps the order the same from run to run.
                return c != 0 ? c : Integer.compare(n.index(), m.index());
            }
        });
        return nodes;
    }
}
