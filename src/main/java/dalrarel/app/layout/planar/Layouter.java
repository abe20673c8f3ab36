package dalrarel.app.layout.planar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;

/**
 * A planar embedding of a graph in which every edge has a reverse edge (the graph holds both
 * directions of each connection). The order of the out-edges of a node is its rotation: the
 * out-edges in counter-clockwise order. The face of an edge e = (u, v) lies to its right; the edge
 * after e on that face is the out-edge after the reverse of e in the rotation of v.
 */
public class Layouter {
    private final GraphFlags graph;
    private final EdgeData reverse;
    private EdgeData faceOf;
    private List faces = new ArrayList();
    private RouteSpec outerFace;
    private Edge outerEdge;

    /**
     * Reverse pairs must be set with addEdge or setReverse before any face method is used.
     */
    public Layouter(GraphFlags graph) {
        this.graph = graph;
        this.reverse = graph.createEdgeMap();
        this.faceOf = graph.createEdgeMap();
    }

    /** The graph of the embedding, which holds both directions of every edge. */
    public GraphFlags getGraphHelper() {
        return graph;
    }

    /** Adds the reverse of the given new edge to the graph and pairs the two. */
    public void addEdge(Edge e) {
        // e must be an edge of this graph. Its reverse runs from e's target to e's source.
        setReverse(e, graph.createEdge(e.target(), e.source()));
    }

    /** Pairs two edges as the two directions of one connection. */
    public void setReverse(Edge e, Edge r) {
        // Both directions are stored, so reverseEdge works from either edge.
        reverse.set(e, r);
        reverse.set(r, e);
    }

    public Edge reverseEdge(Edge e) {
        return (Edge) reverse.get(e);
    }

    /** The out-edge after e in the rotation of its source. */
    public Edge getNextEdge(Edge e) {
        Edge n = e.nextOutEdge();
        // The rotation is cyclic: after the last out-edge comes the first.
        return n != null ? n : e.source().firstOutEdge();
    }

    public Edge nextEdge(Edge e) {
        return getNextEdge(e);
    }

    /** The out-edge before e in the rotation of its source. */
    public Edge getPrevEdge(Edge e) {
        Edge p = e.prevOutEdge();
        // The rotation is cyclic here too: before the first out-edge comes the last.
        return p != null ? p : e.source().lastOutEdge();
    }

    /** The edge after e on the face of e. */
    public Edge nextInFace(Edge e) {
        // From e = (u, v), this takes the reverse (v, u) and steps to the next out-edge of v.
        return getNextEdge(reverseEdge(e));
    }

    /** The edge before e on the face of e. */
    public Edge prevInFace(Edge e) {
        // This is the inverse of nextInFace: nextInFace(prevInFace(e)) == e.
        return reverseEdge(getPrevEdge(e));
    }

    /** Sets the rotation of the node: its out-edges in the given order. */
    public void setRotation(Node v, List order) {
        // An identity map, so edges are ranked as objects, not by equals.
        final Map rank = new IdentityHashMap();
        for (int i = 0; i < order.size(); i++) {
            rank.put(order.get(i), Integer.valueOf(i));
        }
        v.sortOutEdges(new Comparator() {
            public int compare(Object a, Object b) {
                // Every out-edge of v must be in order. An edge without a rank makes compare throw
                // a NullPointerException.
                return ((Integer) rank.get(a)).compareTo((Integer) rank.get(b));
            }
        });
    }

    /** The out-edges of the node in rotation order. */
    public List rotation(Node v) {
        List order = new ArrayList();
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
            order.add(ec.edge());
        }
        return order;
    }

    /** Moves the out-edge e in the rotation of its source right before the out-edge f. */
    public void moveBefore(Edge e, Edge f) {
        if (f == null || f == e) {
            return;
        }
        List order = rotation(e.source());
        // e is taken out first, so indexOf(f) is f's position in the list without e.
        order.remove(e);
        // f must be an out-edge of e's source. Otherwise indexOf gives -1 and add throws.
        order.add(order.indexOf(f), e);
        setRotation(e.source(), order);
    }

    /**
     * Inserts the new edge (already added with {@link #addEdge}) into the face, which it splits in
     * two. At each end of the edge, e1 or e2 is the face edge that leaves that end; the edge (or
     * its reverse) comes right before it in the rotation there. Returns the two new faces, the one
     * of the edge first.
     */
    public RouteSpec[] insertIntoFace(RouteSpec face, Edge e, Edge e1, Edge e2) {
        Edge r = reverseEdge(e);
        // Both rotations must be set before tracing, since trace follows them.
        moveBefore(e, e1.source() == e.source() ? e1 : e2);
        moveBefore(r, e1.source() == r.source() ? e1 : e2);
        // The old face is dropped, and its edges get new faces from the traces below.
        faces.remove(face);
        RouteSpec a = trace(e);
        // If the trace from e already reached r, the edge did not split the face, and only one
        // face is added.
        RouteSpec b = faceOf(r) == a ? a : trace(r);
        faces.add(a);
        if (b != a) {
            faces.add(b);
        }
        if (outerFace == face) {
            // The outer face stays on the side that holds the remembered outer edge. Without one,
            // it goes to the face of e.
            outerFace = outerEdge != null && b.contains(outerEdge) ? b : a;
        }
        // When the face was not split, both entries are the same face.
        return new RouteSpec[] {a, b};
    }

    /**
     * Splits the edge e = (a, b) and its reverse by a new node d: e becomes (a, d), its reverse
     * (b, d), and the new edges (d, b) and (d, a) complete the two pairs. The rotations of a and b
     * keep their order; the faces are traced anew.
     */
    public Node splitEdge(Edge e) {
        Edge r = reverseEdge(e);
        Node a = e.source();
        Node b = e.target();
        // The rotations are saved before changeEdge so they can be set again after it.
        List rotA = rotation(a);
        List rotB = rotation(b);
        Node d = graph.createNode();
        // e and r now both end at d. Each keeps its source, so both stay in the rotations of a and
        // b.
        graph.changeEdge(e, a, d);
        graph.changeEdge(r, b, d);
        setRotation(a, rotA);
        setRotation(b, rotB);
        Edge db = graph.createEdge(d, b);
        Edge da = graph.createEdge(d, a);
        // e = (a, d) pairs with da = (d, a), and r = (b, d) with db = (d, b).
        setReverse(e, da);
        setReverse(r, db);
        // The faces are traced anew instead of patched, which costs a pass over all edges.
        finishFaces();
        return d;
    }

    /** Traces all faces anew from the rotations; the outer face is the face of the outer edge. */
    public void finishFaces() {
        faces = new ArrayList();
        // A fresh map, so every edge starts without a face.
        faceOf = graph.createEdgeMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Each edge lies on exactly one face. Edges already reached by a trace are skipped.
            if (faceOf.get(ec.edge()) == null) {
                faces.add(trace(ec.edge()));
            }
        }
        // The outer edge counts only while it still belongs to this graph.
        if (outerEdge != null && outerEdge.getGraph() == graph) {
            outerFace = faceOf(outerEdge);
        } else {
            outerFace = null;
            for (int i = 0; i < faces.size(); i++) {
                RouteSpec f = (RouteSpec) faces.get(i);
                // Otherwise the face with the most edges becomes the outer face. Ties go to the
                // face traced first.
                if (outerFace == null || f.size() > outerFace.size()) {
                    outerFace = f;
                }
            }
        }
    }

    private RouteSpec trace(Edge start) {
        EdgeList cycle = new EdgeList();
        Edge x = start;
        do {
            cycle.add(x);
            // The walk goes around the face backwards. It comes back to start as long as every
            // edge has a reverse.
            x = prevInFace(x);
        } while (x != start);
        RouteSpec face = new RouteSpec(cycle);
        for (EdgeCursor ec = cycle.edges(); ec.ok(); ec.next()) {
            // Every edge of the cycle is mapped to this face, so later traces skip it.
            faceOf.set(ec.edge(), face);
        }
        return face;
    }

    public BridgeCalculatorFactory getFaces() {
        // A new cursor is made on each call, over the current face list.
        return new BridgeCalculatorFactory(faces);
    }

    /** The faces, in the order they were traced. */
    public List faceList() {
        // This is the list itself, not a copy. finishFaces replaces it.
        return faces;
    }

    public RouteSpec faceOf(Edge e) {
        return (RouteSpec) faceOf.get(e);
    }

    public RouteSpec getOuterFace() {
        return outerFace;
    }

    public void setOuterFace(RouteSpec face) {
        outerFace = face;
        // The first edge is remembered so that finishFaces keeps this face as the outer face.
        EdgeCursor ec = face.edges();
        outerEdge = ec.edge();
    }

    /** Makes the face of the given edge the outer face, also after the faces are traced anew. */
    public void setOuterEdge(Edge e) {
        outerEdge = e;
        // Before the faces are traced, only the edge is stored; finishFaces then picks its face.
        if (faceOf(e) != null) {
            outerFace = faceOf(e);
        }
    }

    /**
     * Whether the rotations form a planar embedding: by Euler's formula, every connected part with
     * V nodes, E connections and F faces has V - E + F = 2.
     */
    public boolean isPlanar() {
        NodeMap component = graph.createNodeMap();
        int parts = 0;
        int nodes = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // Isolated nodes are left out of both V and the count of parts.
            if (n.degree() == 0 || component.get(n) != null) {
                continue;
            }
            parts++;
            List stack = new ArrayList();
            stack.add(n);
            // Nodes are marked with the part number when pushed, so each one is counted once.
            component.set(n, Integer.valueOf(parts));
            while (!stack.isEmpty()) {
                Node m = (Node) stack.remove(stack.size() - 1);
                nodes++;
                for (EdgeCursor ec = m.edges(); ec.ok(); ec.next()) {
                    Node o = ec.edge().opposite(m);
                    if (component.get(o) == null) {
                        component.set(o, Integer.valueOf(parts));
                        stack.add(o);
                    }
                }
            }
        }
        graph.disposeNodeMap(component);
        // The faces must be traced for the current rotations. The edge count is halved because
        // each connection is stored twice. For example, a triangle has V 3, E 3 and F 2, so 3 - 3
        // + 2 = 2.
        return nodes - graph.edgeCount() / 2 + faces.size() == 2 * parts;
    }
}
