/*
 * Types the inherited list for edges. The add methods store an edge as the value of a new EdgeBend
 * cell, and the reading methods cast stored values back to Edge, so a value that is not an Edge
 * makes them throw ClassCastException. Its cursor is the inherited list cursor with edge accessors
 * and a step that wraps around.
 */
package app.collections;


/**
 * A list of edges.
 */
public class EdgeList extends NodeList2 {
    public EdgeList() {
    }

    public EdgeList(Edge edge) {
        addLast(edge);
    }

    public EdgeList(EdgeCursor cursor) {
        super(cursor);
    }

    /** The edges of the cursor that the map marks true. */
    public EdgeList(EdgeCursor cursor, NodeMap2 marks) {
        super(cursor, marks);
    }

    public EdgeCursor edges() {
        return new ListEdgeCursor();
    }

    public EdgeCursor edgeCursor() {
        return new ListEdgeCursor();
    }

    public EdgeCursor cursor() {
        return new ListEdgeCursor();
    }

    public Edge peekFirst() {
        return (Edge) super.peekFirst();
    }

    public Edge peekLast() {
        return (Edge) super.peekLast();
    }

    public Edge first() {
        return (Edge) super.peekFirst();
    }

    public Edge firstEdge() {
        return (Edge) super.peekFirst();
    }

    public Edge lastEdge() {
        return (Edge) super.peekLast();
    }

    public Edge pop() {
        return (Edge) super.pop();
    }

    public Edge popEdge() {
        return (Edge) super.pop();
    }

    public Edge removeFirst() {
        return (Edge) super.pop();
    }

    /** Appends the edge and returns its new cell. */
    public EdgeBend bendFor(Edge edge) {
        return addLast(edge);
    }

    public Edge[] toEdgeArray() {
        // The array is sized from size() before the walk, so the list must not change during it.
        // For example, cells holding e1 then e2 give [e1, e2].
        Edge[] result = new Edge[size()];
        int i = 0;
        for (EdgeBend cell = firstNode(); cell != null; cell = cell.next) {
            result[i++] = (Edge) cell.data;
        }
        return result;
    }

    class ListEdgeCursor extends NodeList2.NodeCursor implements EdgeCursor {
        public Edge edge() {
            // Reads the value of the cell the cursor stands on, so call it only while ok() holds.
            return (Edge) node.data;
        }

        public Edge current() {
            return (Edge) node.data;
        }

        public boolean valid() {
            return ok();
        }

        public void cyclicNext() {
            // From the last cell this jumps to firstNode(). The cursor must already stand on a
            // cell, because node.next is read first.
            node = node.next != null ? node.next : firstNode();
        }

        public void step() {
            next();
        }
    }

    /** Appends the edge. */
    public EdgeBend append(Edge edge) {
        return addLast(edge);
    }

    /** Puts the edge before the cell (at the end for null) and returns its new cell. */
    public EdgeBend insertAt(Edge edge, EdgeBend cell) {
        return addBefore(edge, cell);
    }

    /** Appends the edge. */
    public EdgeBend appendEdge(Edge edge) {
        return addLast(edge);
    }
}
