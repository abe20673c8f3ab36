package dalrarel.dropsupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * The order in which a renderer paints the nodes and edges of a graph, so that later ones lie on
 * top: the group nodes (those holding other nodes), each before the nodes in it, then the edges,
 * then the other nodes, each in the graph's order. A node or edge is painted with its labels,
 * ports and bends on top of it. A detailed order has the labels, ports and bends; a sloppy one
 * only nodes and edges. Hit tests go the other way: {@link #createIterator} yields the topmost
 * part first.
 */
public class PaintOrder {
    /** Part kinds, as bits of the kind mask of {@link #createIterator}. */
    public static final int NODES = 1;
    public static final int EDGES = 2;
    public static final int EDGE_PORTS = 4;
    public static final int BENDS = 8;
    public static final int NODE_LABELS = 16;
    public static final int EDGE_LABELS = 32;
    public static final int NODE_PORTS = 64;

    private final boolean detailed;

    public PaintOrder(boolean detailed) {
        this.detailed = detailed;
    }

    /** The nodes and edges in the order they are painted, the bottom one first. */
    public List paintSequence(Graph2D graph) {
        List nodes = new ArrayList();
        // Without a solver there are no groups, and the nodes keep the graph's order.
        ConstraintSolver solver = ConstraintSolver.getInstance(graph);
        if (solver != null) {
            // topmost first, every group after the nodes in it
            for (Iterator it = solver.nodeIterator(solver.getRoot(graph)); it.hasNext(); ) {
                // Inserting at the front reverses the iterator's order. Each insert shifts the
                // list, which costs quadratic time in the node count.
                nodes.add(0, it.next());
            }
        } else {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                nodes.add(nc.node());
            }
        }
        List sequence = new ArrayList();
        for (int i = 0; i < nodes.size(); i++) {
            // Groups come first so that their inner nodes and all edges are drawn over them.
            if (solver != null && solver.hasChildren((Node) nodes.get(i))) {
                sequence.add(nodes.get(i));
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            sequence.add(ec.edge());
        }
        for (int i = 0; i < nodes.size(); i++) {
            // Nodes without children come after the edges, so edges run beneath them.
            if (solver == null || !solver.hasChildren((Node) nodes.get(i))) {
                sequence.add(nodes.get(i));
            }
        }
        return sequence;
    }

    /**
     * The parts of the kinds in the mask (-1 for all), topmost first: the paint sequence from its
     * end, a node after its labels and ports, an edge after its bends, ports and labels. Parts
     * the order does not paint are left out, and so are the parts of hidden nodes and edges,
     * which are not painted; the hidden nodes and edges themselves are in.
     */
    public Iterator createIterator(Graph2D graph, int kinds) {
        List sequence = paintSequence(graph);
        List parts = new ArrayList();
        // Walking the sequence from its end yields the topmost part first.
        for (int k = sequence.size() - 1; k >= 0; k--) {
            Object o = sequence.get(k);
            if (o instanceof Node) {
                NodeRealizer nr = graph.getRealizer((Node) o);
                // A sloppy order or a hidden node or edge contributes only the node or edge
                // itself.
                boolean withParts = detailed && nr.isVisible();
                if (withParts && (kinds & NODE_LABELS) != 0) {
                    // Labels come before ports, matching paint, which draws labels over ports.
                    for (int i = nr.labelCount() - 1; i >= 0; i--) {
                        parts.add(nr.getLabel(i));
                    }
                }
                if (withParts && (kinds & NODE_PORTS) != 0) {
                    for (int i = nr.portCount() - 1; i >= 0; i--) {
                        parts.add(nr.getPort(i));
                    }
                }
                if ((kinds & NODES) != 0) {
                    parts.add(o);
                }
            } else {
                EdgeRealizer er = graph.getRealizer((Edge) o);
                boolean withParts = detailed && er.isVisible();
                if (withParts && (kinds & BENDS) != 0) {
                    for (int i = er.bendCount() - 1; i >= 0; i--) {
                        parts.add(er.getBend(i));
                    }
                }
                if (withParts && (kinds & EDGE_PORTS) != 0) {
                    // The target port comes before the source port.
                    parts.add(er.getTargetPort());
                    parts.add(er.getSourcePort());
                }
                if (withParts && (kinds & EDGE_LABELS) != 0) {
                    for (int i = er.labelCount() - 1; i >= 0; i--) {
                        parts.add(er.getLabel(i));
                    }
                }
                if ((kinds & EDGES) != 0) {
                    parts.add(o);
                }
            }
        }
        return parts.iterator();
    }
}
