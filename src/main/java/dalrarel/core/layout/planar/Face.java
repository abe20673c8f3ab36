package dalrarel.core.layout.planar;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;

/**
 * A face of a planar embedding: the cycle of directed edges around it. The edges are kept so that
 * each edge starts where the edge after it ends (each edge's source is the next edge's target),
 * which walks the face against the direction of its edges; {@link EdgeCursor#step()} on the cursor
 * of {@link #edges()} goes round the cycle, {@link EdgeCursor#next()} stops after the last edge.
 */
public class Face {
    private final EdgeList edges;

    public Face(EdgeList edges) {
        this.edges = edges;
    }

    /** A cursor at the first edge of the face. */
    public EdgeCursor edges() {
        // Every call gives a new cursor, placed at the first edge because at starts at 0.
        return new FaceEdgeCursor(edges.toEdgeArray());
    }

    public int size() {
        return edges.size();
    }

    public boolean contains(Edge e) {
        return edges.contains(e);
    }

    public String toString() {
        return "Face" + edges;
    }

    /** A cursor over the face cycle. */
    static class FaceEdgeCursor implements EdgeCursor {
        private final Edge[] cycle;
        private int at;

        FaceEdgeCursor(Edge[] cycle) {
            this.cycle = cycle;
        }

        /**
         * next and prev can leave the range, after which ok is false and edge returns null. step
         * wraps instead.
         */
        public boolean ok() {
            return at >= 0 && at < cycle.length;
        }

        public boolean valid() {
            return ok();
        }

        public void next() {
            at++;
        }

        public void prev() {
            at--;
        }

        /** One edge on round the cycle; after the last edge comes the first one again. */
        public void step() {
            // On an empty face the modulo throws ArithmeticException. From one before the first
            // edge, step lands on the first edge.
            at = (at + 1) % cycle.length;
        }

        public void cyclicNext() {
            step();
        }

        public void toFirst() {
            at = 0;
        }

        public void toLast() {
            at = cycle.length - 1;
        }

        public int size() {
            return cycle.length;
        }

        public Edge edge() {
            // Out of range this gives null rather than throwing.
            return ok() ? cycle[at] : null;
        }

        public Edge current() {
            return edge();
        }
    }
}
