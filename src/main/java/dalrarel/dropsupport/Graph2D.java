package dalrarel.dropsupport;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.A.J.RA;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.lib.layout.DefaultLayoutGraph;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * A graph that can be drawn: every node has a {@link NodeRealizer} and every edge an
 * {@link EdgeRealizer}, which are also the layouts of the layout graph, so a layouter run on this
 * graph moves the drawing. A node or edge gets a copy of the default realizer when it is first
 * asked for one. The graph keeps the selection in the realizers and repaints its views on request.
 */
public class Graph2D extends DefaultLayoutGraph {
    private final Map nodeRealizers = new HashMap();
    private final Map edgeRealizers = new HashMap();
    private final List views = new ArrayList();
    private final NodeRealizer defaultNodeRealizer = new ShapeNodeRealizer();
    private final EdgeRealizer defaultEdgeRealizer;

    public Graph2D() {
        defaultEdgeRealizer = new PolyLineRealizer();
        defaultEdgeRealizer.setTargetArrow(ArrowStyle.STANDARD);
    }

    // ---- realizers

    /** The realizer of the node; a copy of the default realizer when the node has none yet. */
    public NodeRealizer getRealizer(Node n) {
        NodeRealizer r = (NodeRealizer) nodeRealizers.get(n);
        if (r == null) {
            r = defaultNodeRealizer.createCopy();
            setRealizer(n, r);
        }
        return r;
    }

    public EdgeRealizer getRealizer(Edge e) {
        EdgeRealizer r = (EdgeRealizer) edgeRealizers.get(e);
        if (r == null) {
            r = defaultEdgeRealizer.createCopy();
            setRealizer(e, r);
        }
        return r;
    }

    public NodeRealizer getNodeRealizer(Node n) {
        return getRealizer(n);
    }

    public EdgeRealizer getEdgeRealizer(Edge e) {
        return getRealizer(e);
    }

    /** Makes the realizer the node's, replacing its former one. */
    public void setRealizer(Node n, NodeRealizer r) {
        NodeRealizer old = (NodeRealizer) nodeRealizers.put(n, r);
        if (old != null && old != r) {
            old.bind(null, null);
        }
        r.bind(this, n);
    }

    public void setRealizer(Edge e, EdgeRealizer r) {
        EdgeRealizer old = (EdgeRealizer) edgeRealizers.put(e, r);
        if (old != null && old != r) {
            old.bind(null, null);
        }
        r.bind(this, e);
    }

    /** A new node drawn by the given realizer. */
    public Node createNode(NodeRealizer r) {
        Node n = createNode();
        setRealizer(n, r);
        return n;
    }

    // ---- the layout graph reads and writes the realizers

    public NodeLayout getNodeLayout(Object node) {
        return getRealizer((Node) node);
    }

    public EdgeLayout getEdgeLayout(Object edge) {
        return getRealizer((Edge) edge);
    }

    /** All bends of all edges, edge after edge in the graph's order. */
    public BendCursor bends() {
        Snapshot all = new Snapshot();
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            all.addAll(getRealizer(ec.edge()).bends);
        }
        return all.bends();
    }

    /** The smallest rectangle holding what the realizers draw: boxes, paths, arrows and labels. */
    public Rectangle getBoundingBox() {
        Rectangle2D r = new Rectangle2D.Double(0, 0, -1, -1);
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            NodeRealizer nr = getRealizer(nc.node());
            if (nr.isVisible()) {
                nr.calcUnionRect(r);
            }
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            EdgeRealizer er = getRealizer(ec.edge());
            if (er.isVisible()) {
                er.calcUnionRect(r);
            }
        }
        if (r.getWidth() < 0) {
            return new Rectangle(0, 0, -1, -1);
        }
        int x = (int) Math.floor(r.getX());
        int y = (int) Math.floor(r.getY());
        return new Rectangle(x, y, (int) Math.ceil(r.getMaxX()) - x, (int) Math.ceil(r.getMaxY()) - y);
    }

    // ---- selection

    public void setSelected(Node n, boolean selected) {
        getRealizer(n).setSelected(selected);
    }

    public void setSelected(Edge e, boolean selected) {
        getRealizer(e).setSelected(selected);
    }

    public boolean isNodeSelected(Node n) {
        return getRealizer(n).isSelected();
    }

    public boolean isEdgeSelected(Edge e) {
        return getRealizer(e).isSelected();
    }

    public NodeCursor selectedNodes() {
        NodeList list = new NodeList();
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            if (isNodeSelected(nc.node())) {
                list.add(nc.node());
            }
        }
        return list.nodes();
    }

    public EdgeCursor selectedEdges() {
        EdgeList list = new EdgeList();
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            if (isEdgeSelected(ec.edge())) {
                list.add(ec.edge());
            }
        }
        return list.edges();
    }

    /** Unselects every node, edge, bend and node port. */
    public void unselectAll() {
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            NodeRealizer nr = getRealizer(nc.node());
            nr.setSelected(false);
            for (int i = 0; i < nr.portCount(); i++) {
                nr.getPort(i).setSelected(false);
            }
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            EdgeRealizer er = getRealizer(ec.edge());
            er.setSelected(false);
            for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
                bc.bend().setSelected(false);
            }
        }
    }

    // ---- views

    public void registerView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void removeView(View view) {
        views.remove(view);
    }

    /** Repaints every view that shows this graph. */
    public void updateViews() {
        for (int i = 0; i < views.size(); i++) {
            ((View) views.get(i)).updateView();
        }
    }

    /** Tells the graph that a node port changed its state; the views show the change. */
    public void portChanged(RA port) {
        updateViews();
    }

    // ---- edit brackets

    private int updateDepth;

    /**
     * Opens a bracket around a change made of several edits; brackets nest, and the views are
     * repainted when the outermost one closes.
     */
    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate() {
        if (updateDepth > 0 && --updateDepth == 0) {
            updateViews();
        }
    }

    public void beginChange() {
        beginUpdate();
    }

    public void endChange() {
        endUpdate();
    }

    /**
     * Called before the realizers of the nodes are edited in place. This graph keeps no undo
     * history, so the realizers stay the graph's and nothing is recorded.
     */
    public void backupNodeRealizers(NodeCursor nodes) {
    }

    public void backupRealizers(NodeCursor nodes) {
        backupNodeRealizers(nodes);
    }

    /** Called before the realizers of the edges are edited in place; as {@link #backupNodeRealizers}. */
    public void backupEdgeRealizers(EdgeCursor edges) {
    }

    /** The group hierarchy of this graph; null when it has none. */
    public ConstraintSolver getConstraintSolver() {
        return ConstraintSolver.getInstance(this);
    }

    /** The group hierarchy of this graph; null when it has none. */
    public dalrarel.view.realizer.ConstraintSolver getHierarchyManager() {
        return dalrarel.view.realizer.ConstraintSolver.forGraph(this);
    }
}
