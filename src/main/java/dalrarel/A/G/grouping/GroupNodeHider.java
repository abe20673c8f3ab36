package dalrarel.A.G.grouping;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Hides the group nodes of a grouped graph while the core lays out the rest, then shows them
 * again and fits each group around its content, inner groups first. A group without content stays
 * visible to the core unless empty groups are hidden too. An edge at a hidden group is laid out
 * as an edge at one of the group's members and then cut back where its route leaves the group.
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
        // edges at hidden groups take part through a member of the group and are cut back at the
        // group border afterwards
        List redirected = redirect(graph, groups, hidden);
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
        restore(graph, redirected);
        groups.dispose();
    }

    /**
     * Moves each end of an edge at a hidden group to a member that is no group (the first one
     * found among the group's descendants) and returns {edge, source, target, routes} records.
     * An edge whose two new ends would be the same node stays with its group.
     */
    private static List redirect(LayoutGraph graph, GroupMembership groups, NodeList hidden) {
        List records = new ArrayList();
        EdgeList edges = new EdgeList();
        for (NodeCursor nc = hidden.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                if (!edges.contains(ec.edge())) {
                    edges.add(ec.edge());
                }
            }
        }
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node s = hidden.contains(e.source()) ? member(groups, e.source()) : e.source();
            Node t = hidden.contains(e.target()) ? member(groups, e.target()) : e.target();
            if (s == null || t == null || s == t) {
                continue;
            }
            records.add(new Object[] {e, e.source(), e.target()});
            graph.changeEdge(e, s, t);
        }
        return records;
    }

    private static Node member(GroupMembership groups, Node group) {
        NodeList all = groups.getDescendants(group);
        for (NodeCursor nc = all.nodes(); nc.ok(); nc.next()) {
            if (!groups.isGroupNode(nc.node())) {
                return nc.node();
            }
        }
        return null;
    }

    /**
     * Gives the redirected edges their ends back; at an end that is a group the route is cut
     * where it leaves the group's box (it stays as it is when it never leaves it).
     */
    private static void restore(LayoutGraph graph, List records) {
        for (int i = 0; i < records.size(); i++) {
            Object[] r = (Object[]) records.get(i);
            Edge e = (Edge) r[0];
            Node s = (Node) r[1];
            Node t = (Node) r[2];
            List path = new ArrayList(java.util.Arrays.asList(graph.getPath(e).getPoints()));
            boolean cutSource = e.source() != s;
            boolean cutTarget = e.target() != t;
            graph.changeEdge(e, s, t);
            if (cutSource) {
                path = cut(path, graph.getRectangle(s));
            }
            if (cutTarget) {
                java.util.Collections.reverse(path);
                path = cut(path, graph.getRectangle(t));
                java.util.Collections.reverse(path);
            }
            graph.setPath(e, path);
        }
    }

    /** The route from where it last leaves the box on, starting on the box border. */
    private static List cut(List path, NodeRectangle box) {
        for (int i = path.size() - 2; i >= 0; i--) {
            Point2 a = (Point2) path.get(i);
            Point2 b = (Point2) path.get(i + 1);
            if (box.contains(a) && !box.contains(b)) {
                List rest = new ArrayList();
                rest.add(exit(a, b, box));
                rest.addAll(path.subList(i + 1, path.size()));
                return rest;
            }
        }
        return path;
    }

    /** Where the piece from a (inside) to b (outside) crosses the box border. */
    private static Point2 exit(Point2 a, Point2 b, NodeRectangle box) {
        double t = 1;
        if (b.x > box.x + box.width) {
            t = Math.min(t, (box.x + box.width - a.x) / (b.x - a.x));
        } else if (b.x < box.x) {
            t = Math.min(t, (box.x - a.x) / (b.x - a.x));
        }
        if (b.y > box.y + box.height) {
            t = Math.min(t, (box.y + box.height - a.y) / (b.y - a.y));
        } else if (b.y < box.y) {
            t = Math.min(t, (box.y - a.y) / (b.y - a.y));
        }
        return new Point2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }
}
