package dalrarel.layout.labeling;

import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.core.util.ElementFilter;
import dalrarel.dropsupport.Graph2D;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * Runs its core layouter with the group hierarchy of a drawn graph as group data: while the core
 * runs, the group flags, node ids (the nodes themselves) and parent ids come from the graph's
 * hierarchy, unless the graph already has such data. Without a hierarchy the core runs as it is.
 */
public class GroupIdCopier extends AbstractLayouter {
    public GroupIdCopier(Layouter core) {
        super(core);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        final ConstraintSolver hierarchy = graph instanceof Graph2D ? ((Graph2D) graph).getHierarchyManager() : null;
        GraphFlags g = graph;
        // Group data already present wins; the core then runs with the graph untouched.
        if (hierarchy == null || g.getDataProvider(GroupKeys.GROUP_KEY) != null) {
            doLayoutCore(graph);
            return;
        }
        g.addDataProvider(GroupKeys.GROUP_KEY, new ElementFilter() {
            public boolean getBool(Object n) {
                return hierarchy.isGroupNode((Node) n);
            }

            public Object get(Object n) {
                return Boolean.valueOf(getBool(n));
            }
        });
        // Nodes serve as their own ids, so the parent node returned by the hierarchy matches a
        // node id directly.
        g.addDataProvider(GroupKeys.NODE_ID_KEY, new ElementFilter() {
            public Object get(Object n) {
                return n;
            }
        });
        g.addDataProvider(GroupKeys.PARENT_ID_KEY, new ElementFilter() {
            public Object get(Object n) {
                return hierarchy.getParentNode((Node) n);
            }
        });
        try {
            doLayoutCore(graph);
        } finally {
            g.removeDataProvider(GroupKeys.GROUP_KEY);
            g.removeDataProvider(GroupKeys.NODE_ID_KEY);
            g.removeDataProvider(GroupKeys.PARENT_ID_KEY);
        }
    }
}
