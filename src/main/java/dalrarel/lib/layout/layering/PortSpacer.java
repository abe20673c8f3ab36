package dalrarel.lib.layout.layering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Routes the self-loops. They leave the graph while the layers are made; each gets two ports in
 * the box of its node, the source at the top of the right side and the target at the right of the
 * top side. Once the nodes are placed the loops come back and run round the node's upper right
 * corner, each further out than the one before.
 */
class PortSpacer {
    private final LayoutGraph graph;
    private double padding;
    private double spacing;
    private final EdgeList hidden = new EdgeList();
    private final Map boxes = new HashMap();
    private final Set marked = new HashSet();

    PortSpacer(LayoutGraph graph, PortRouter router) {
        this.graph = graph;
        this.spacing = router.getGridSize();
    }

    void setPadding(double padding) {
        this.padding = padding;
    }

    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** Takes the self-loops out of the graph, each with its ports in the box of its node. */
    void flush() {
        // The loops are collected before any is hidden, so the cursor over the graph's edges never
        // walks a list that changes under it.
        EdgeList loops = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (ec.edge().isSelfLoop()) {
                loops.add(ec.edge());
            }
        }
        for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Each node gets one box, made from its layout the first time one of its loops is
            // seen; its later loops reuse that box.
            PortRouter.NodeBox box = (PortRouter.NodeBox) boxes.get(e.source());
            if (box == null) {
                box = new PortRouter.NodeBox(graph.getNodeLayout(e.source()));
                boxes.put(e.source(), box);
            }
            // A loop is always entered on both sides together, so checking one side keeps a
            // repeated flush from listing it twice.
            if (!box.sideFirst(1).edges.contains(e)) {
                box.sideFirst(1).edges.add(e);
                box.sideLast(0).edges.add(e);
            }
            // Every hidden loop is recorded so that prepare can put it back.
            graph.hideEdge(e);
            hidden.add(e);
        }
    }

    /** Whether the node has self-loops. */
    boolean isSpread(Node node) {
        return boxes.containsKey(node);
    }

    PortRouter.NodeBox boxOf(Node node) {
        return (PortRouter.NodeBox) boxes.get(node);
    }

    /** Notes that the ports of the node's box got their places. */
    void markNode(Node node) {
        marked.add(node);
    }

    /** Puts the self-loops back into the graph. */
    void prepare() {
        for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
            graph.reInsertEdge(ec.edge());
        }
        // Cleared so that a later prepare, such as the one in dispose, reinserts nothing a second
        // time.
        hidden.clear();
    }

    /** Moves every box onto the current place of its node. */
    void propagate() {
        for (Iterator it = boxes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ((PortRouter.NodeBox) entry.getValue()).setFrom(graph.getNodeLayout((Node) entry.getKey()));
        }
    }

    /** Routes the self-loops of every node whose ports got their places. */
    void apply() {
        // The boxes first move to where the nodes are now, so the ports follow the final node
        // positions.
        propagate();
        // Only marked nodes are routed here; loops of other nodes keep the routes they have.
        for (Iterator it = marked.iterator(); it.hasNext(); ) {
            PortRouter.NodeBox box = (PortRouter.NodeBox) boxes.get(it.next());
            PortRouter.PortSide right = box.sideFirst(1);
            PortRouter.PortSide top = box.sideLast(0);
            right.reset();
            top.reset();
            // The gap never falls below half the spacing, even when the padding is smaller.
            right.setGapAndStart(Math.max(padding, spacing / 2), spacing / 2);
            for (EdgeBend c = right.edges.firstNode(); c != null; c = c.next()) {
                Edge e = (Edge) c.getValue();
                // The positions on both sides and the offset all advance once per loop, so each
                // loop takes the next slot on each side and lies further out.
                double along = right.nextPosition();
                double across = top.nextPosition();
                double out = right.nextOffset();
                Point2 s = right.pointAt(along, 0.0);
                Point2 t = top.pointAt(across, 0.0);
                graph.setSourcePointAbs(e, s);
                graph.setTargetPointAbs(e, t);
                EdgeLayout layout = graph.getEdgeLayout(e);
                layout.clearPoints();
                Point2 p = right.pointAt(along, out);
                Point2 q = top.pointAt(across, out);
                // p and q lie the offset away from the two ports, and the middle point takes p's x
                // and q's y, so every piece is horizontal or vertical.
                layout.addPoint(p.x, p.y);
                layout.addPoint(p.x, q.y);
                layout.addPoint(q.x, q.y);
            }
        }
    }

    /** Puts any self-loop still out of the graph back. */
    void dispose() {
        // Loops still hidden go back first, so none is lost when the boxes are dropped.
        prepare();
        boxes.clear();
        marked.clear();
    }
}
