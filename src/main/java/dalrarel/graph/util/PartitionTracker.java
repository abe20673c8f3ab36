package dalrarel.graph.util;

import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap2;

/**
 * Shows a graph partition by partition: each node belongs to the partition given by its value in a
 * map, and the tracker hides and shows whole partitions.
 */
public class PartitionTracker {
    private final GraphFlags graph;
    private NodeMap2 partitions;
    private final NodeList all;
    private GroupHider hider;

    /** A tracker of the nodes the graph shows now, partitioned by the values of the map. */
    public PartitionTracker(GraphFlags graph, NodeMap2 partitions) {
        this.graph = graph;
        this.partitions = partitions;
        // A snapshot of the nodes shown now. restore walks it because hidden nodes are not in
        // graph.nodes(), so nodes added later are never restored by key.
        this.all = new NodeList(graph.nodes());
        this.hider = new GroupHider(graph);
    }

    /** Takes the partitions from another map from now on. */
    public void update(NodeMap2 partitions) {
        this.partitions = partitions;
    }

    /** Starts a phase with every partition hidden; {@link #restore} shows them one by one. */
    public void begin() {
        // Everything is shown first, so each phase starts from the full graph.
        finish();
        hider.hideNodes(new NodeList(graph.nodes()));
    }

    /** Shows only the partition of the given key. */
    public void visit(Object key) {
        // As in begin, everything is shown before the other partitions are hidden.
        finish();
        NodeList others = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!equal(key, partitions.get(nc.node()))) {
                others.add(nc.node());
            }
        }
        hider.hideNodes(others);
    }

    /** Hides the partition of the given key. */
    public void remove(Object key) {
        // Unlike visit, this shows nothing first, so removals add up.
        NodeList nodes = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (equal(key, partitions.get(nc.node()))) {
                nodes.add(nc.node());
            }
        }
        hider.hideNodes(nodes);
    }

    /** Shows the partition of the given key again, with its edges to shown nodes. */
    public void restore(Object key) {
        for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // Only nodes out of the graph now and in the partition are shown; their edges to shown
            // nodes follow.
            if (n.getGraph() == null && equal(key, partitions.get(n))) {
                hider.unhideNode(n, true);
            }
        }
    }

    /** Shows everything this tracker has hidden. */
    public void finish() {
        hider.unhideAll();
    }

    /**
     * A null key matches the nodes whose value is null.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
