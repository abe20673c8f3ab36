package layout.partition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeList2;
import dalrarel.graph.util.ArraySorter;

/**
 * Keeps the groups (lanes) of the nodes apart while the layers are ordered: every layer holds the
 * nodes of the first group, then those of the second, and so on. The group of a node is the group
 * of its node data; groups are ordered naturally when they are comparable, else by first use.
 * A support without groups is disabled and changes nothing.
 */
public class CycleSupport {
    private final LabelLookup lookup;
    private final boolean enabled;
    private final Map ranks = new HashMap();
    private int[] constraints;
    /**
     * Stays -1 until selectStart is called.
     */
    private int start = -1;

    /** A disabled support. */
    public CycleSupport() {
        this(null);
    }

    /** A support over the groups of the node data, enabled when lookup is not null. */
    public CycleSupport(LabelLookup lookup) {
        this.lookup = lookup;
        // Every method that reads the lookup returns early when disabled, so the null lookup is
        // never used.
        this.enabled = lookup != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The layer the last sweep started from, or -1. */
    public int getStart() {
        return start;
    }

    /** Remembers the sequence constraints of the nodes, which order the nodes inside a group. */
    public void initSupport(NodeList2[] layers, int[] constraints, int[] maxima) {
        if (!enabled) {
            return;
        }
        // Kept by reference and read by node index when two nodes of one group are compared.
        this.constraints = constraints;
        rankGroups(layers);
    }

    /** Sorts every layer so that the groups stay together, and writes the new indices. */
    public void updateIndices(NodeList2[] layers, int[] indices, boolean stable) {
        if (!enabled) {
            return;
        }
        // Ranks are rebuilt from the current layers before sorting.
        rankGroups(layers);
        for (int i = 0; i < layers.length; i++) {
            sortLayer(layers[i], indices);
        }
    }

    /**
     * Shifts the sort keys of a layer by the rank of each node's group, so that sorting by the
     * keys keeps the groups together.
     */
    public void refreshLayer(NodeList2 layer, int layerIndex, float[] positions, int[] indices, boolean down) {
        if (!enabled) {
            return;
        }
        // Adding rank × 2 × width moves each group past the lower ones: a layer of 4 nodes has
        // width 5, so rank 1 adds 10 and rank 2 adds 20. The groups stay apart only while the keys
        // of a layer span less than 10.
        float width = layer.size() + 1;
        for (EdgeBend c = layer.firstNode(); c != null; c = c.next()) {
            Node n = (Node) c.getValue();
            // Uses the ranks from the last rankGroups call; a node without a ranked group has rank
            // 0 and comes before all grouped nodes.
            positions[n.index()] += rankOf(n) * width * 2;
        }
    }

    /** Remembers the layer the sweeps start from. */
    public void selectStart(int start) {
        this.start = start;
    }

    /** Sorts the final layers by group. */
    public void commit(Layering layering) {
        if (!enabled) {
            return;
        }
        for (int i = 0; i < layering.size(); i++) {
            NodeList2 nodes = layering.getLayer(i).getNodes();
            // Copied, sorted and put back; Collections.sort is stable, so nodes that compare equal
            // keep their order.
            List list = new ArrayList(nodes);
            Collections.sort(list, groupOrder());
            nodes.clear();
            nodes.addAll(list);
        }
    }

    private void sortLayer(NodeList2 layer, int[] indices) {
        Node[] nodes = (Node[]) layer.toArray(new Node[layer.size()]);
        // Arrays.sort on objects is stable. The sorted nodes are written back into the existing
        // cells of the layer, and each node's new position goes into indices.
        Arrays.sort(nodes, groupOrder());
        int i = 0;
        for (EdgeBend c = layer.firstNode(); c != null; c = c.next(), i++) {
            c.setValue(nodes[i]);
            indices[nodes[i].index()] = i;
        }
    }

    private Comparator groupOrder() {
        return new Comparator() {
            public int compare(Object a, Object b) {
                int c = ArraySorter.compare(rankOf((Node) a), rankOf((Node) b));
                // Sequence constraints only break ties inside one group; without them the tie
                // stays.
                if (c == 0 && constraints != null) {
                    c = ArraySorter.compare(constraints[((Node) a).index()], constraints[((Node) b).index()]);
                }
                return c;
            }
        };
    }

    private int rankOf(Node n) {
        Integer rank = (Integer) ranks.get(lookup.forNode(n).getGroup());
        // A null group, or one not seen in the last ranking, gives 0.
        return rank == null ? 0 : rank.intValue();
    }

    private void rankGroups(NodeList2[] layers) {
        List groups = new ArrayList();
        boolean comparable = true;
        for (int i = 0; i < layers.length; i++) {
            for (EdgeBend c = layers[i].firstNode(); c != null; c = c.next()) {
                Object group = lookup.forNode((Node) c.getValue()).getGroup();
                // Null groups are not ranked; each other group is listed once, in order of first
                // use layer by layer.
                if (group != null && !groups.contains(group)) {
                    groups.add(group);
                    comparable &= group instanceof Comparable;
                }
            }
        }
        // One group that is not Comparable keeps first-use order for all groups. Comparable groups
        // of types that cannot compare with each other make the sort throw.
        if (comparable) {
            Collections.sort(groups);
        }
        ranks.clear();
        for (int i = 0; i < groups.size(); i++) {
            // Ranks start at 1 so that 0 is left for nodes without a group.
            ranks.put(groups.get(i), new Integer(i + 1));
        }
    }
}
