/*
 * Paints a graph by walking the node-and-edge sequence of a paint order from bottom to top and
 * handing each element to its realizer, the detailed order for full painting and the sloppy one
 * for painting at small zoom levels.
 */
package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.util.List;

import app.collections.Edge;
import app.collections.Node;

/**
 * The default graph renderer: it paints the nodes and edges in the sequence of its
 * {@link PaintOrder}, and hit tests follow the same order.
 */
public class OrderedGraph2DRenderer implements Graph2DRenderer {
    private final PaintOrder paintOrder = new PaintOrder(true);
    private final PaintOrder sloppyPaintOrder = new PaintOrder(false);

    public PaintOrder getPaintOrder() {
        return paintOrder;
    }

    public PaintOrder getSloppyPaintOrder() {
        return sloppyPaintOrder;
    }

    public void paint(Graphics2D g, Graph2D graph) {
        List sequence = paintOrder.paintSequence(graph);
        for (int i = 0; i < sequence.size(); i++) {
            Object o = sequence.get(i);
            // paintSequence yields only nodes and edges, so every element that is not a node is
            // cast to an edge.
            if (o instanceof Node) {
                graph.getRealizer((Node) o).paint(g);
            } else {
                graph.getRealizer((Edge) o).paint(g);
            }
        }
    }

    public void paintSloppy(Graphics2D g, Graph2D graph) {
        // The sloppy order yields the same sequence as the detailed one, since paintSequence
        // ignores the detailed flag; only their createIterator parts differ.
        List sequence = sloppyPaintOrder.paintSequence(graph);
        for (int i = 0; i < sequence.size(); i++) {
            Object o = sequence.get(i);
            if (o instanceof Node) {
                graph.getRealizer((Node) o).paintSloppy(g);
            } else {
                graph.getRealizer((Edge) o).paintSloppy(g);
            }
        }
    }
}
