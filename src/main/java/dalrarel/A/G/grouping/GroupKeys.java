package dalrarel.A.G.grouping;

/**
 * Keys of the data providers that describe the grouping of a graph: which nodes are groups, the
 * id of every node and the id of its parent group, and the insets of group nodes.
 */
public class GroupKeys {
    /** Node to boolean: the node is a group node. */
    public static final Object GROUP_KEY = "dalrarel.A.G.grouping.GroupKeys.GROUP_KEY";
    public static final Object GROUP_DPKEY = GROUP_KEY;
    public static final Object GROUP_FLAG = GROUP_KEY;
    public static final Object GROUP_FLAG_KEY = GROUP_KEY;
    public static final Object IS_GROUP = GROUP_KEY;
    public static final Object IS_GROUP_KEY = GROUP_KEY;
    public static final Object GROUP_NODE_KEY = GROUP_KEY;

    /** Node to object: the id of the node. */
    public static final Object NODE_ID_KEY = "dalrarel.A.G.grouping.GroupKeys.NODE_ID_KEY";
    public static final Object NODE_ID = NODE_ID_KEY;
    public static final Object ID = NODE_ID_KEY;

    /** Node to object: the id of the group node that holds the node, or null at the top. */
    public static final Object PARENT_ID_KEY = "dalrarel.A.G.grouping.GroupKeys.PARENT_ID_KEY";
    public static final Object PARENT_ID = PARENT_ID_KEY;
    public static final Object PARENT_NODE_ID_KEY = PARENT_ID_KEY;

    /** Group node to insets (Insets2 or java.awt.Insets) between its border and its content. */
    public static final Object INSETS_KEY = "dalrarel.A.G.grouping.GroupKeys.INSETS_KEY";
    public static final Object INSETS = INSETS_KEY;
    public static final Object GROUP_INSETS_KEY = INSETS_KEY;

    public static final Object BOUNDS = "dalrarel.A.G.grouping.GroupKeys.BOUNDS";
    public static final Object SIZE = "dalrarel.A.G.grouping.GroupKeys.SIZE";
    public static final Object GROUP_DATA = "dalrarel.A.G.grouping.GroupKeys.GROUP_DATA";
    public static final Object SAVED_MAP = "dalrarel.A.G.grouping.GroupKeys.SAVED_MAP";
    public static final Object ALIAS_MAP = "dalrarel.A.G.grouping.GroupKeys.ALIAS_MAP";
    public static final Object ALIAS_KEY = ALIAS_MAP;

    private GroupKeys() {
    }
}
