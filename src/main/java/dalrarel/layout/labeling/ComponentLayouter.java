/*
 * Splits the graph into connected components, where a group node and its members count as
 * connected, and lays each one out on its own with the core while the others are hidden. It then
 * packs the components into rows whose width comes from their total padded area. With fewer than
 * two components, the core simply runs once on the whole graph. With a grid size set, each
 * component's shift is rounded up to a whole number of grid steps.
 */
package dalrarel.layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.graph.util.GroupHider;

/**
 * Lays out each connected component of the graph (a group with its members counts as connected)
 * on its own with the core, then packs the
 * components in rows, left to right and top to bottom, the component spacing apart; with a grid
 * size, each component moves by whole grid steps, so that points on the grid stay on it.
 */
public class ComponentLayouter extends AbstractLayouter {
    /**
     * Gap between components in a row and between rows; it also pads each box in the area estimate
     * that sets the row width.
     */
    private double componentSpacing = 20;
    /**
     * Zero or negative turns snapping off, since snap then returns its input unchanged.
     */
    private int gridSize;

    public void setComponentSpacing(double spacing) {
        this.componentSpacing = spacing;
    }

    /**
     * Writes the same field as setComponentSpacing.
     */
    public void setSpacing(double spacing) {
        this.componentSpacing = spacing;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        List components = components(graph);
        // An empty graph gives no components and one node gives one; either way the core runs once
        // and nothing is packed.
        if (components.size() < 2) {
            doLayoutCore(graph);
            return;
        }
        GroupHider hider = new GroupHider(graph);
        Rectangle2D[] bounds = new Rectangle2D[components.size()];
        double area = 0;
        for (int i = 0; i < components.size(); i++) {
            NodeList component = (NodeList) components.get(i);
            // Hides every other component so the core sees only component i; unhideAll restores
            // them before the next pass.
            for (int j = 0; j < components.size(); j++) {
                if (j != i) {
                    hider.hideNodes((NodeList) components.get(j));
                }
            }
            doLayoutCore(graph);
            hider.unhideAll();
            bounds[i] = GroupPlacer.getBoundingBox(graph, component.nodes(), edgesOf(component), false);
            area += (bounds[i].getWidth() + componentSpacing) * (bounds[i].getHeight() + componentSpacing);
        }
        // Example: two 100 by 100 boxes with spacing 20 give area 2*120*120 = 28800 and row width
        // about 203.6. The first box goes at x 0; the second would end at 120+100 = 220, so it
        // starts a new row at y 120.
        double rowWidth = Math.sqrt(area) * 1.2;
        double x = 0;
        double y = 0;
        double rowHeight = 0;
        for (int i = 0; i < components.size(); i++) {
            Rectangle2D r = bounds[i];
            // The x > 0 test puts a component wider than the row width alone in an empty row
            // instead of moving it down again.
            if (x > 0 && x + r.getWidth() > rowWidth) {
                x = 0;
                y += rowHeight + componentSpacing;
                rowHeight = 0;
            }
            // Example: grid 10, box at x 3 and target x 0 give shift -3, rounded up to 0, so the
            // box stays at 3; a box never lands left of or above its target.
            double tx = r.getX() + snap(x - r.getX());
            double ty = r.getY() + snap(y - r.getY());
            GroupPlacer.moveNodesAndEdges(graph, ((NodeList) components.get(i)).nodes(), tx - r.getX(), ty - r.getY());
            x = tx + r.getWidth() + componentSpacing;
            // Row height is measured from the row top, so it includes any extra shift from
            // snapping.
            rowHeight = Math.max(rowHeight, ty - y + r.getHeight());
        }
    }

    private double snap(double v) {
        return gridSize > 0 ? Math.ceil(v / gridSize) * gridSize : v;
    }

    /**
     * Taking only out-edges lists each edge once, from its source node.
     */
    private static EdgeCursor edgesOf(NodeList component) {
        app.collections.EdgeList edges = new app.collections.EdgeList();
        for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
                edges.add(ec.edge());
            }
        }
        return edges.edges();
    }

    /**
     * The connected components of the graph, ignoring edge directions, in node order. A group
     * node and its members are in one component.
     */
    static List components(LayoutGraph graph) {
        List result = new ArrayList();
        // Group parents and children are looked up only when the graph is grouped.
        GroupMembership groups = GroupMembership.isGrouped(graph) ? new GroupMembership(graph) : null;
        NodeMap seen = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (seen.getBool(nc.node())) {
                continue;
            }
            NodeList component = new NodeList();
            NodeList stack = new NodeList(nc.node());
            // Nodes are marked when pushed, not when popped, so each node enters the stack once.
            seen.setBool(nc.node(), true);
            while (!stack.isEmpty()) {
                Node n = stack.popNode();
                component.add(n);
                NodeList neighbours = new NodeList(n.neighbors());
                if (groups != null) {
                    // Adding children and parent as neighbours puts a group node and its members
                    // in one component even when no edge joins them.
                    neighbours.addAll(groups.getChildren(n));
                    if (groups.getParent(n) != null) {
                        neighbours.add(groups.getParent(n));
                    }
                }
                for (NodeCursor mc = neighbours.nodes(); mc.ok(); mc.next()) {
                    Node m = mc.node();
                    if (!seen.getBool(m)) {
                        seen.setBool(m, true);
                        stack.add(m);
                    }
                }
            }
            result.add(component);
        }
        graph.disposeNodeMap(seen);
        return result;
    }
}
