package dalrarel.dropsupport;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import dalrarel.A.J.RA;
import dalrarel.graph.util.GraphCopier;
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
    /**
     * Realizers by node and by edge. An entry appears the first time the node's or edge's realizer
     * is asked for.
     */
    private final Map nodeRealizers = new HashMap();
    private final Map edgeRealizers = new HashMap();
    private final List views = new ArrayList();
    private NodeRealizer defaultNodeRealizer = new ShapeNodeRealizer();
    private EdgeRealizer defaultEdgeRealizer;

    public Graph2D() {
        // New edges get a copy of this realizer, so they draw a standard arrow at their target
        // unless the default is replaced.
        defaultEdgeRealizer = new PolyLineRealizer();
        defaultEdgeRealizer.setTargetArrow(ArrowStyle.STANDARD);
    }

    // ---- realizers

    /** The realizer of the node; a copy of the default realizer when the node has none yet. */
    public NodeRealizer getRealizer(Node n) {
        NodeRealizer r = (NodeRealizer) nodeRealizers.get(n);
        // Asking creates and binds a copy, so even a read changes the map. A later change of the
        // default does not reach nodes that already have a realizer.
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
        // The replaced realizer is unbound so it no longer points at the node. Setting the same
        // realizer again only binds it anew.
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
            // Bends come edge by edge in graph order, and within an edge in its realizer's order.
            all.addAll(getRealizer(ec.edge()).bends);
        }
        return all.bends();
    }

    /** The smallest rectangle holding what the realizers draw: boxes, paths, arrows and labels. */
    public Rectangle getBoundingBox() {
        // A negative width marks the box as empty until a visible realizer adds to it.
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
        // Width still negative means nothing visible was found, so an empty rectangle is returned.
        if (r.getWidth() < 0) {
            return new Rectangle(0, 0, -1, -1);
        }
        // Rounds outward so the int rectangle holds the whole box. For example, x from 1.5 to 10.2
        // gives x 1 and width 10.
        int x = (int) Math.floor(r.getX());
        int y = (int) Math.floor(r.getY());
        return new Rectangle(x, y, (int) Math.ceil(r.getMaxX()) - x, (int) Math.ceil(r.getMaxY()) - y);
    }

    // ---- selection

    public void setSelected(Node n, boolean selected) {
        NodeRealizer nr = getRealizer(n);
        // Listeners hear only real changes; setting the same state again fires nothing.
        if (nr.isSelected() != selected) {
            nr.setSelected(selected);
            fireSelectionEvent(n);
        }
    }

    public void setSelected(Edge e, boolean selected) {
        EdgeRealizer er = getRealizer(e);
        if (er.isSelected() != selected) {
            er.setSelected(selected);
            fireSelectionEvent(e);
        }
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
            // Goes through setSelected so listeners hear about each unselected node or edge. Ports
            // and bends are reset without events.
            setSelected(nc.node(), false);
            for (int i = 0; i < nr.portCount(); i++) {
                nr.getPort(i).setSelected(false);
            }
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            EdgeRealizer er = getRealizer(ec.edge());
            setSelected(ec.edge(), false);
            for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
                bc.bend().setSelected(false);
            }
        }
    }

    // ---- views

    public void registerView(View view) {
        // A view registered twice is kept once and repainted once.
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
        // Repaints at once, even inside an update bracket.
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
        // An endUpdate without a matching beginUpdate is ignored rather than taking the depth
        // below 0.
        if (updateDepth > 0 && --updateDepth == 0) {
            updateViews();
        }
    }

    // ---- default realizers, selection listeners and drawables of the view modes

    private final List selectionListeners = new ArrayList();
    private byte mode;

    public NodeRealizer getDefaultNodeRealizer() {
        return defaultNodeRealizer;
    }

    /** The realizer of which a new node gets a copy. */
    public void setDefaultNodeRealizer(NodeRealizer r) {
        defaultNodeRealizer = r;
    }

    public EdgeRealizer getDefaultEdgeRealizer() {
        return defaultEdgeRealizer;
    }

    public void setDefaultEdgeRealizer(EdgeRealizer r) {
        defaultEdgeRealizer = r;
    }

    public Node addNode(NodeRealizer r) {
        return createNode(r);
    }

    /** A new edge drawn by the given realizer. */
    public Edge createEdge(Node source, Node target, EdgeRealizer r) {
        Edge e = createEdge(source, target);
        setRealizer(e, r);
        return e;
    }

    public Edge addEdge(Node source, Node target, EdgeRealizer r) {
        return createEdge(source, target, r);
    }

    public int count() {
        return nodeCount();
    }

    public NodeCursor getNodeCursor() {
        return nodes();
    }

    public Edge getHighlightedEdge() {
        return firstEdge();
    }

    public Rectangle getContentBounds() {
        return getBoundingBox();
    }

    /** The topmost node whose realizer holds the point; null when there is none. */
    public Node nodeAt(double x, double y) {
        NodeCursor nc = nodes();
        // Walks from the last node backwards, so the last node in graph order counts as topmost.
        for (nc.toLast(); nc.ok(); nc.prev()) {
            NodeRealizer nr = getRealizer(nc.node());
            if (nr.isVisible() && nr.contains(x, y)) {
                return nc.node();
            }
        }
        return null;
    }

    public ConstraintSolver getSolver() {
        return getHierarchyManager();
    }

    /** What a mode is doing with the graph (1 while an edge is being created, 0 otherwise). */
    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /** The handler that copies nodes and edges of this graph with copies of their realizers. */
    public GraphCopier.GraphCopyHandler getGraphCopyHandler() {
        // A new handler is made on each call; it has no fields.
        return new Graph2DCopier.DefaultCopyHandler();
    }

    public void beginEdit() {
        beginUpdate();
    }

    public void endEdit() {
        endUpdate();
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

    public void commitEdit() {
        // Repaints without touching the update depth.
        updateViews();
    }

    public void backupEdges(EdgeCursor ec) {
        backupEdgeRealizers(ec);
    }

    // ---- selection listeners

    public void addSelectionListener(Graph2DSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener(Graph2DSelectionListener listener) {
        selectionListeners.remove(listener);
    }

    protected void fireSelectionEvent(Object subject) {
        // Without listeners, no event object is created.
        if (selectionListeners.isEmpty()) {
            return;
        }
        SelectionEvent event = new SelectionEvent(this, subject);
        // Dispatches over a copy, so a listener may add or remove listeners while it is being
        // notified.
        Object[] ls = selectionListeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((Graph2DSelectionListener) ls[i]).onGraph2DSelectionEvent(event);
        }
    }

    public boolean isSelected(Node n) {
        return isNodeSelected(n);
    }

    /** Selects exactly the given nodes. */
    public void setSelection(Collection nodes) {
        // Unselects everything first, edges included, so afterwards only the given nodes are
        // selected. Listeners hear both the unselections and the selections.
        unselectAll();
        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
            setSelected((Node) it.next(), true);
        }
    }

    // ---- views and their drawables

    /** The views of the graph, as {@link View}s. */
    public Cursor2 views() {
        return new NodeList2(views).cursor();
    }

    /** Shows the drawable in every view of the graph that paints drawables. */
    public void addHighlight(Highlight drawable) {
        for (int i = 0; i < views.size(); i++) {
            // Only views that are Canvases paint drawables; other views are skipped.
            if (views.get(i) instanceof Canvas) {
                ((Canvas) views.get(i)).addDrawable(drawable);
            }
        }
    }

    public void removeHighlight(Highlight drawable) {
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof Canvas) {
                ((Canvas) views.get(i)).removeDrawable(drawable);
            }
        }
    }
}
