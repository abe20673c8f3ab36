/*
 * Keeps a node's place in the graph's node sequence and heads two doubly linked adjacency lists,
 * out-edges and in-edges. These lists are threaded through the Edge fields nextOut/prevOut and
 * nextIn/prevIn. The node holds only the ends of each list and a degree count for it. GraphFlags
 * keeps the lists and counts in step through linkOut, linkIn, unlinkOut and unlinkIn. Cursors and
 * neighbour queries walk the lists live, out-edges first and then in-edges.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dalrarel.lib.base.GraphObject;

/**
 * A node of a {@link GraphFlags}: its index and its out- and in-edges, each kept in order.
 * The edges of a node are its out-edges followed by its in-edges.
 */
public class Node implements GraphObject {
    GraphFlags graph;
    /**
     * 0-based position in the graph's node sequence. GraphFlags lowers the index of every node
     * after a removed one, so an index holds only until an earlier node leaves.
     */
    int index;
    Edge firstOut;
    Edge lastOut;
    Edge firstIn;
    Edge lastIn;
    /**
     * Each degree is the length of its list. The link and unlink methods change it by one, and the
     * sorts leave it unchanged because they only reorder the list.
     */
    int outDegree;
    int inDegree;
    // neighbours in the node sequence of the graph
    Node succ;
    Node pred;

    protected Node(GraphFlags graph) {
        this.graph = graph;
    }

    public int index() {
        return index;
    }

    /** The graph the node is in, or null while it is hidden or removed. */
    public GraphFlags getGraph() {
        return graph;
    }

    public GraphFlags graph() {
        return graph;
    }

    public int degree() {
        // A self-loop is in both lists of its node, so it adds 2 here.
        return inDegree + outDegree;
    }

    public int inDegree() {
        return inDegree;
    }

    public int inCount() {
        return inDegree;
    }

    public int targetCount() {
        return inDegree;
    }

    public int upperCount() {
        return inDegree;
    }

    public int outDegree() {
        return outDegree;
    }

    public int outCount() {
        return outDegree;
    }

    public int sourceCount() {
        return outDegree;
    }

    public int lowerCount() {
        return outDegree;
    }

    public int childCount() {
        return outDegree;
    }

    public Edge firstOutEdge() {
        return firstOut;
    }

    public Edge firstOut() {
        return firstOut;
    }

    public Edge lowerFirst() {
        return firstOut;
    }

    public Edge lastOutEdge() {
        return lastOut;
    }

    public Edge lastOut() {
        return lastOut;
    }

    public Edge lowerLast() {
        return lastOut;
    }

    public Edge firstInEdge() {
        return firstIn;
    }

    public Edge firstIn() {
        return firstIn;
    }

    public Edge upperFirst() {
        return firstIn;
    }

    public Edge lastInEdge() {
        return lastIn;
    }

    public Edge lastIn() {
        return lastIn;
    }

    public Edge upperLast() {
        return lastIn;
    }

    /** The first edge of this node: its first out-edge, or its first in-edge when it has none. */
    public Edge firstEdge() {
        return firstOut != null ? firstOut : firstIn;
    }

    public Edge getEdge() {
        return firstEdge();
    }

    public Edge anyEdge() {
        return firstEdge();
    }

    /** The last edge of this node: its last in-edge, or its last out-edge when it has none. */
    public Edge lastEdge() {
        return lastIn != null ? lastIn : lastOut;
    }

    /** The edge after {@link #firstEdge()} in the order of {@link #edges()}. */
    public Edge secondEdge() {
        // With fewer than two edges this is null. If the node's only edge is a self-loop, the same
        // edge comes back, found again in the in-list.
        EdgeCursor ec = edges();
        ec.next();
        return ec.ok() ? ec.edge() : null;
    }

    public EdgeCursor outEdges() {
        return new AdjacencyCursor(this, true, false, null);
    }

    public EdgeCursor inEdges() {
        return new AdjacencyCursor(this, false, true, null);
    }

    /** All edges of this node: its out-edges, then its in-edges. A self-loop comes twice. */
    public EdgeCursor edges() {
        return new AdjacencyCursor(this, true, true, null);
    }

    public EdgeCursor allEdges() {
        return edges();
    }

    /** The out-edges starting at the given one, which must be an out-edge of this node. */
    public EdgeCursor outEdgesFrom(Edge edge) {
        return new AdjacencyCursor(this, true, false, edge);
    }

    /**
     * A cursor at the given edge over the edges of the same kind: the out-edges when the edge
     * leaves this node, else the in-edges. {@link EdgeCursor#cyclicNext()} goes round them.
     */
    public EdgeCursor cyclicEdges(Edge edge) {
        // A self-loop counts as an out-edge here, because its source is this node.
        boolean out = edge.source == this;
        return new AdjacencyCursor(this, out, !out, edge);
    }

    public NodeCursor neighbors() {
        // Collected once into a new list, so later edge changes do not show in the returned
        // cursor. A self-loop is visited twice, so add receives this node twice.
        NodeList result = new NodeList();
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            result.add(ec.edge().opposite(this));
        }
        return result.nodes();
    }

    public NodeCursor predecessors() {
        NodeList result = new NodeList();
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            result.add(e.source);
        }
        return result.nodes();
    }

    public NodeCursor successors() {
        NodeList result = new NodeList();
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            result.add(e.target);
        }
        return result.nodes();
    }

    /** An edge between this node and the other one, in either direction, or null. */
    public Edge edgeTo(Node other) {
        // Out-edges are searched first. When edges run both ways, the one leaving this node wins,
        // and within a list the first match wins.
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            if (e.target == other) {
                return e;
            }
        }
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            if (e.source == other) {
                return e;
            }
        }
        return null;
    }

    public Edge findEdge(Node other) {
        return edgeTo(other);
    }

    public void sortOutEdges(Comparator comparator) {
        // The edges are copied out, sorted by the stable Collections.sort so that equal edges keep
        // their order, and then relinked into an emptied list.
        List edges = new ArrayList();
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            edges.add(e);
        }
        Collections.sort(edges, comparator);
        firstOut = lastOut = null;
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            // Both links of each edge are rewritten, so no link from the old order survives.
            e.prevOut = lastOut;
            e.nextOut = null;
            if (lastOut == null) {
                firstOut = e;
            } else {
                lastOut.nextOut = e;
            }
            lastOut = e;
        }
    }

    public void setOutComparator(Comparator comparator) {
        sortOutEdges(comparator);
    }

    public void sortInEdges(Comparator comparator) {
        // Same rebuild as sortOutEdges, on the in-list.
        List edges = new ArrayList();
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            edges.add(e);
        }
        Collections.sort(edges, comparator);
        firstIn = lastIn = null;
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            e.prevIn = lastIn;
            e.nextIn = null;
            if (lastIn == null) {
                firstIn = e;
            } else {
                lastIn.nextIn = e;
            }
            lastIn = e;
        }
    }

    public void setInComparator(Comparator comparator) {
        sortInEdges(comparator);
    }

    /**
     * Appends at the tail and counts the edge. Precondition: e is in no out-list, because its old
     * links are overwritten without being unlinked.
     */
    void linkOut(Edge e) {
        e.prevOut = lastOut;
        e.nextOut = null;
        if (lastOut == null) {
            firstOut = e;
        } else {
            lastOut.nextOut = e;
        }
        lastOut = e;
        outDegree++;
    }

    void linkIn(Edge e) {
        e.prevIn = lastIn;
        e.nextIn = null;
        if (lastIn == null) {
            firstIn = e;
        } else {
            lastIn.nextIn = e;
        }
        lastIn = e;
        inDegree++;
    }

    /**
     * Splices e out through its own links, which must belong to this node's list. The links of e
     * itself are left as they were.
     */
    void unlinkOut(Edge e) {
        if (e.prevOut == null) {
            firstOut = e.nextOut;
        } else {
            e.prevOut.nextOut = e.nextOut;
        }
        if (e.nextOut == null) {
            lastOut = e.prevOut;
        } else {
            e.nextOut.prevOut = e.prevOut;
        }
        outDegree--;
    }

    void unlinkIn(Edge e) {
        if (e.prevIn == null) {
            firstIn = e.nextIn;
        } else {
            e.prevIn.nextIn = e.nextIn;
        }
        if (e.nextIn == null) {
            lastIn = e.prevIn;
        } else {
            e.nextIn.prevIn = e.prevIn;
        }
        inDegree--;
    }

    public String toString() {
        return "Node #" + index;
    }

    /**
     * A cursor over the out-edges, the in-edges or both (out-edges first) of a node. It reads the
     * adjacency lists live.
     */
    static final class AdjacencyCursor implements EdgeCursor {
        private final Node node;
        private final boolean out;
        private final boolean in;
        private Edge current;
        /**
         * True while current lies in the in-list; it decides which links next and prev follow.
         */
        private boolean inPart;

        AdjacencyCursor(Node node, boolean out, boolean in, Edge start) {
            this.node = node;
            this.out = out;
            this.in = in;
            if (start == null) {
                toFirst();
            } else {
                current = start;
                // A start edge counts as part of the in-list when the cursor has no out part or
                // the edge does not leave this node. For example, cyclicEdges on an in-edge has
                // out false, so inPart is true.
                inPart = !out || start.source != node;
            }
        }

        public boolean ok() {
            return current != null;
        }

        public boolean valid() {
            return current != null;
        }

        public void next() {
            if (current == null) {
                return;
            }
            if (inPart) {
                current = current.nextIn;
            } else {
                current = current.nextOut;
                // At the end of the out-list, a cursor that also covers in-edges moves to the
                // first in-edge. An out-only cursor stays at null.
                if (current == null && in) {
                    inPart = true;
                    current = node.firstIn;
                }
            }
        }

        public void step() {
            next();
        }

        public void prev() {
            if (current == null) {
                return;
            }
            if (inPart) {
                current = current.prevIn;
                // Mirrors next(): stepping back past the first in-edge lands on the last out-edge.
                if (current == null && out) {
                    inPart = false;
                    current = node.lastOut;
                }
            } else {
                current = current.prevOut;
            }
        }

        public void cyclicNext() {
            // After the last edge, the cursor restarts through toFirst(). A cursor over out-edge a
            // and in-edge b therefore visits a, b, a. With no edges in scope, current stays null.
            next();
            if (current == null) {
                toFirst();
            }
        }

        public void toFirst() {
            // Without out-edges in scope, the cursor starts in the in-part. If in is off as well,
            // current is null and the cursor is empty.
            if (out && node.firstOut != null) {
                inPart = false;
                current = node.firstOut;
            } else {
                inPart = true;
                current = in ? node.firstIn : null;
            }
        }

        public void toLast() {
            if (in && node.lastIn != null) {
                inPart = true;
                current = node.lastIn;
            } else {
                inPart = false;
                current = out ? node.lastOut : null;
            }
        }

        public int size() {
            // When both lists are covered a self-loop counts twice, which matches the steps the
            // cursor takes over it.
            return (out ? node.outDegree : 0) + (in ? node.inDegree : 0);
        }

        public Edge edge() {
            return current;
        }

        public Edge current() {
            return current;
        }
    }
}
