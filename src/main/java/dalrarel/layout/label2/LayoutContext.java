package dalrarel.layout.label2;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;

/**
 * What the integrated label layout sees of a shape network: the direction symbol of an edge piece
 * and the side its labels go on, which of the two directions of a connection runs backwards, and
 * the room it asks for: reserving space splits an edge into pieces whose new nodes stand for the
 * labels (the network's listeners hear of the split), finishing such a node frees it again.
 */
public class LayoutContext {
    private final ShapeNetwork network;

    public LayoutContext(ShapeNetwork network) {
        this.network = network;
    }

    /** The direction symbol of the edge's first piece: '^', '_', '&lt;' or '&gt;'. */
    public String getSymbol(Edge e) {
        String shape = network.getShape(e);
        // A missing or empty shape gives "", which makes getSide return null.
        return shape == null || shape.length() == 0 ? "" : shape.substring(0, 1);
    }

    public LabelSide getSide(Edge e) {
        String symbol = getSymbol(e);
        // A symbol other than the four known ones also yields null.
        return symbol.length() == 0 ? null : LabelSide.of(symbol.charAt(0));
    }

    /** Whether the edge is the backward direction of its connection. */
    public boolean isReversed(Edge e) {
        // This is the negation of the network's forward flag.
        return !network.isForward(e);
    }

    public Edge opposite(Edge e) {
        return network.getReverse(e);
    }

    /** Splits the edge so that each of its labels gets a node of its own. */
    public void reserveSpace(Edge e, int labels) {
        ((dalrarel.graph.layout.routing.Layouter) network.getLayouter()).splitEdge(e, labels + 1);
    }

    /** The label node is placed: it no longer needs its room kept. */
    public void finishNode(Node n) {
        ((dalrarel.graph.layout.routing.Layouter) network.getLayouter()).releaseNode(n);
    }
}
