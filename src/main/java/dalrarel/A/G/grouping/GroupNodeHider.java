package dalrarel.A.G.grouping;

import java.awt.geom.Rectangle2D;

import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Hides the group nodes of a grouped graph, with their edges, while the core lays out the rest,
 * then shows them again and fits each group around its content, inner groups first. A group
 * without content stays visible to the core unless empty groups are hidden too.
 */
public class GroupNodeHider extends AbstractLayouter {
    private boolean hideEmptyGroups = true;
    private final NodeSizer sizer = new DefaultNodeSizer();

    public void setHideEmptyGroups(boolean hide) {
        this.hideEmptyGroups = hide;
    }

    public void setHidingEnabled(boolean hide) {
        setHideEmptyGroups(hide);
    }

    public void setHidden(boolean hide) {
        setHideEmptyGroups(hide);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        if (!GroupMembership.isGrouped(graph)) {
            doLayoutCore(graph);
            return;
        }
        GroupMembership groups = new GroupMembership(graph);
        NodeList hidden = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (groups.isGroupNode(n) && (hideEmptyGroups || groups.hasChildren(n))) {
                hidden.add(n);
            }
        }
        GroupHider hider = new GroupHider(graph);
        hider.hideNodes(hidden);
        try {
            doLayoutCore(graph);
        } finally {
            hider.unhideAll();
        }
        // inner groups come after their parents in the descendant order, so fit them backwards
        NodeList order = groups.getDescendants(groups.getRoot());
        order.reverse();
        for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (hidden.contains(n) && groups.hasChildren(n)) {
                Rectangle2D r = sizer.getBounds(graph, n, groups.getChildren(n));
                graph.setLocation(n, r.getX(), r.getY());
                graph.setSize(n, r.getWidth(), r.getHeight());
            }
        }
        groups.dispose();
    }
}
