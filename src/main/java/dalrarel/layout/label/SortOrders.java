package dalrarel.layout.label;

import java.util.Comparator;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Child orders for the node placers.
 */
class SortOrders {
    private SortOrders() {
    }

    /**
     * Orders out-edges (or nodes) by the centre of their target node along x, or along y when
     * vertical; a sign of -1 reverses the order.
     */
    static class DirectionComparator implements Comparator {
        private final boolean vertical;
        private int sign = 1;

        DirectionComparator(boolean vertical) {
            this.vertical = vertical;
        }

        void setSign(int sign) {
            this.sign = sign;
        }

        public int compare(Object o1, Object o2) {
            // Double.compare gives a total order, and a sign of -1 reverses it.
            return sign * Double.compare(coordinate(o1), coordinate(o2));
        }

        private double coordinate(Object o) {
            // An out-edge is ordered by its target, so sorting a node's out-edges orders its
            // children by position.
            Node n = o instanceof Edge ? ((Edge) o).target() : (Node) o;
            // The node must belong to a LayoutGraph, or the cast fails.
            LayoutGraph graph = (LayoutGraph) n.getGraph();
            return vertical ? graph.getCenterY(n) : graph.getCenterX(n);
        }
    }
}
