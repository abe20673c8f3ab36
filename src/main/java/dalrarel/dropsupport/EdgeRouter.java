package dalrarel.dropsupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * Collects the neighbourhood of focus nodes for derived views: a breadth-first walk over the
 * edges (type 1 against their direction, 2 along it, otherwise both ways) up to a depth, which
 * hands every node reached and every edge walked to a {@link Collector} with its distance from
 * the focus. With a hierarchy, a focus group node stands for the nodes below it.
 */
public final class EdgeRouter {
    private EdgeRouter() {
    }

    /** Takes what a walk reaches. */
    public interface Collector {
        void node(Node node, int distance);

        /** An edge walked to reach (or reach again) a node at the distance. */
        void edge(Edge edge, int distance);
    }

    /**
     * Walks from the focus nodes (only the first one when focusSingle) up to depth steps.
     */
    public static void collect(ConstraintSolver hierarchy, Collection focus, byte type, int depth,
            boolean focusSingle, Collector collector) {
        // Maps every node reached to its distance. A node already in the map is never reported
        // again, so the first distance found is kept.
        Map distance = new HashMap();
        List current = new ArrayList();
        for (Iterator it = focus.iterator(); it.hasNext(); ) {
            Node n = (Node) it.next();
            List start = new ArrayList();
            start.add(n);
            // A group node stands for the nodes below it, and they all start at distance 0 along
            // with it.
            if (hierarchy != null && hierarchy.hasChildren(n)) {
                for (Iterator below = hierarchy.nodeIterator(n); below.hasNext(); ) {
                    start.add(below.next());
                }
            }
            for (int i = 0; i < start.size(); i++) {
                // A node named twice, or lying below two focus groups, is reported once.
                if (!distance.containsKey(start.get(i))) {
                    distance.put(start.get(i), Integer.valueOf(0));
                    current.add(start.get(i));
                    collector.node((Node) start.get(i), 0);
                }
            }
            // With focusSingle, only the first focus node and the nodes below it start the walk.
            if (focusSingle) {
                break;
            }
        }
        // A depth of 0 or less reports the start nodes and no edges. The loop also stops early
        // when a layer reaches nothing new.
        for (int d = 1; d <= depth && !current.isEmpty(); d++) {
            List next = new ArrayList();
            for (int i = 0; i < current.size(); i++) {
                Node n = (Node) current.get(i);
                // Type 1 follows in-edges back to their sources, type 2 follows out-edges forward,
                // and any other value follows both.
                EdgeCursor ec = type == 1 ? n.inEdges() : type == 2 ? n.outEdges() : n.edges();
                for (; ec.ok(); ec.next()) {
                    Node m = ec.edge().opposite(n);
                    if (!distance.containsKey(m)) {
                        distance.put(m, Integer.valueOf(d));
                        next.add(m);
                        collector.node(m, d);
                    }
                    // Every edge leaving the layer is reported, also when it leads to a node seen
                    // before. An edge between two nodes of one layer is therefore reported twice.
                    collector.edge(ec.edge(), d);
                }
            }
            current = next;
        }
    }

    /** Puts every node reached into the collection. */
    public static Collector nodeCollector(final Collection nodes) {
        return new Collector() {
            public void node(Node node, int distance) {
                nodes.add(node);
            }

            public void edge(Edge edge, int distance) {
            }
        };
    }

    /** Puts every node reached and every edge walked into the collections. */
    public static Collector nodeAndEdgeCollector(final Collection nodes, final Collection edges) {
        return new Collector() {
            public void node(Node node, int distance) {
                nodes.add(node);
            }

            public void edge(Edge edge, int distance) {
                // Drops the second report of an edge walked from both of its ends.
                if (!edges.contains(edge)) {
                    edges.add(edge);
                }
            }
        };
    }

    /**
     * Puts the nodes closer than the bound into the nodes, and the edges walked between two such
     * nodes into the edges: walking one step beyond the last layer finds the edges among it.
     */
    public static Collector boundedCollector(final Collection nodes, final Collection edges, final int bound) {
        return new Collector() {
            public void node(Node node, int distance) {
                // Example with bound 2 and depth 2: nodes at distance 0 and 1 are kept. Step 2
                // walks the edges out of layer 1 and records those whose ends were both kept.
                if (distance < bound) {
                    nodes.add(node);
                }
            }

            public void edge(Edge edge, int distance) {
                if (nodes.contains(edge.source()) && nodes.contains(edge.target()) && !edges.contains(edge)) {
                    edges.add(edge);
                }
            }
        };
    }
}
