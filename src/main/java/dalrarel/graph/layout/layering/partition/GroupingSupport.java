package dalrarel.graph.layout.layering.partition;

import app.collections.Node;
import app.collections.NodeMap2;

/**
 * Tells a layerer which nodes are group nodes. A layerer finds it as the value for the graph of
 * the graph data provider {@link #KEY}.
 */
public class GroupingSupport {
    public static final String KEY = "groupingSupport";

    private final NodeMap2 groupFlags;

    /** Groups are the nodes with a true flag; null flags make no node a group. */
    public GroupingSupport(NodeMap2 groupFlags) {
        this.groupFlags = groupFlags;
    }

    public boolean isGroupNode(Node node) {
        // With null flags, no node is a group.
        return groupFlags != null && groupFlags.getBool(node);
    }
}
