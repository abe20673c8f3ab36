package dalrarel.lib.layout.topology;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.app.layout.planar.Layouter;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The topology stage of the orthogonal pipeline: it builds the shape network of a graph, a planar
 * embedding of it in which every crossing is a node. The edges of a largest planar subgraph (taken
 * greedily in the stage's edge order) are embedded first; each other edge then follows the
 * shortest way through the faces, crossing the edges in its way. Self-loops are left out.
 */
public abstract class LayoutStage {
    protected boolean compactDrawing = true;
    private int bendLimit = -1;

    public boolean isCompactDrawing() {
        return compactDrawing;
    }

    /** The most bends an edge should get, -1 for any number. */
    public int getBendLimit() {
        return bendLimit;
    }

    protected void setLimit(int limit) {
        this.bendLimit = limit;
    }

    /** The edges in the order they are offered to the planar subgraph. */
    protected abstract Edge[] edgeOrder(LayoutGraph graph, Edge[] edges);

    /** The bend price of an edge; planar tells whether it was embedded without crossings. */
    protected abstract int weight(LayoutGraph graph, Edge edge, boolean planar);

    public ShapeNetwork createNetwork(LayoutGraph graph) {
        ShapeNetwork network = new ShapeNetwork(graph);
        Node[] nodes = graph.getNodeArray();
        List list = new ArrayList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Self-loops are never offered to the planarizer or embedded.
            if (!ec.edge().isSelfLoop()) {
                list.add(ec.edge());
            }
        }
        Edge[] edges = edgeOrder(graph, (Edge[]) list.toArray(new Edge[list.size()]));
        int[][] ends = new int[edges.length][];
        int[] order = new int[edges.length];
        for (int i = 0; i < edges.length; i++) {
            // The planarizer sees edge i of the stage's order as the pair of its end indices.
            ends[i] = new int[] {edges[i].source().index(), edges[i].target().index()};
            // The identity order, because the stage's edge order is already in the array itself.
            order[i] = i;
        }
        Planarizer planarizer = new Planarizer(nodes.length, ends);
        boolean[] planar = planarizer.maximalPlanarSubgraph(order);
        int[][] rotation = planarizer.embed(planar);
        Edge[] work = new Edge[edges.length];
        for (int i = 0; i < edges.length; i++) {
            if (planar[i]) {
                // Only planar edges are embedded now; work[i] stays null for the others.
                work[i] = network.connect(edges[i], network.workNode(edges[i].source()), network.workNode(edges[i].target()));
                network.setWeight(work[i], weight(graph, edges[i], true));
            }
        }
        Layouter embedding = network.getEmbedding();
        for (int v = 0; v < nodes.length; v++) {
            List order2 = new ArrayList();
            for (int k = 0; k < rotation[v].length; k++) {
                // dart >> 1 is the edge index and the low bit picks w or its reverse. Example:
                // dart 7 is the reverse of work[3].
                int dart = rotation[v][k];
                Edge w = work[dart >> 1];
                order2.add((dart & 1) == 0 ? w : embedding.reverseEdge(w));
            }
            embedding.setRotation(network.workNode(nodes[v]), order2);
        }
        // The faces exist only once every rotation is set, and insertWithCrossings walks them.
        embedding.finishFaces();
        for (int i = 0; i < edges.length; i++) {
            if (!planar[i]) {
                // Crossing edges go in one at a time, so each can cross the pieces of the crossing
                // edges inserted before it.
                insertWithCrossings(network, edges[i]);
                for (EdgeCursor ec = network.chainOf(edges[i]).edges(); ec.ok(); ec.next()) {
                    // Every piece of a crossing edge's chain gets the non-planar weight.
                    network.setWeight(ec.edge(), weight(graph, edges[i], false));
                }
            }
        }
        return network;
    }

    /**
     * Routes the edge through the faces with the fewest crossings (breadth-first over the dual
     * graph), splits every crossed edge by a crossing node and joins the pieces.
     */
    private void insertWithCrossings(ShapeNetwork network, Edge edge) {
        Layouter emb = network.getEmbedding();
        Node u = network.workNode(edge.source());
        Node v = network.workNode(edge.target());
        List faces = emb.faceList();
        java.util.Map dist = new java.util.HashMap();
        java.util.Map via = new java.util.HashMap();
        List queue = new ArrayList();
        // The search starts from every face at u, all at distance 0.
        for (EdgeCursor ec = u.outEdges(); ec.ok(); ec.next()) {
            Object f = emb.faceOf(ec.edge());
            if (!dist.containsKey(f)) {
                dist.put(f, Integer.valueOf(0));
                queue.add(f);
            }
        }
        Object goal = null;
        // Breadth-first search. The queue is a list read by index, so the first face found that
        // touches v is one with the fewest crossings.
        for (int q = 0; q < queue.size() && goal == null; q++) {
            Object f = queue.get(q);
            if (touches((dalrarel.core.layout.planar.Face) f, v)) {
                goal = f;
                break;
            }
            for (EdgeCursor ec = ((dalrarel.core.layout.planar.Face) f).edges(); ec.ok(); ec.next()) {
                Edge x = ec.edge();
                // Edges at u or v are never crossed.
                if (x.source() == u || x.target() == u || x.source() == v || x.target() == v) {
                    continue;
                }
                // Crossing x leads into the face on its other side.
                Object g = emb.faceOf(emb.reverseEdge(x));
                if (!dist.containsKey(g)) {
                    dist.put(g, Integer.valueOf(((Integer) dist.get(f)).intValue() + 1));
                    via.put(g, x);
                    queue.add(g);
                }
            }
        }
        // the crossed edges, from the face at u to the face at v; each lies on the earlier face
        EdgeList crossed = new EdgeList();
        // via holds the edge crossed to enter a face, and that edge's own face is the earlier one.
        // Faces at u have no via entry, which ends the walk.
        for (Object f = goal; via.containsKey(f); f = emb.faceOf((Edge) via.get(f))) {
            crossed.addFirst(via.get(f));
        }
        Edge[] xs = crossed.toEdgeArray();
        Node[] points = new Node[xs.length];
        Edge[] back = new Edge[xs.length];
        for (int i = 0; i < xs.length; i++) {
            // The reverses are taken before each split, because the split changes where xs[i]
            // ends.
            back[i] = emb.reverseEdge(xs[i]);
            points[i] = network.splitAtCrossing(xs[i]);
        }
        // the pieces u, x1, ..., xk, v: each inside the face between two crossed edges
        Edge[] chain = new Edge[xs.length + 1];
        Node from = u;
        // With no crossing, the edge is drawn inside the goal face itself.
        Edge fromEdge = outEdgeIn(emb, u, xs.length > 0 ? emb.faceOf(xs[0]) : goal);
        for (int i = 0; i <= xs.length; i++) {
            Node to = i < xs.length ? points[i] : v;
            Edge toEdge;
            if (i < xs.length) {
                // xs[i] now ends at the crossing: the edge after it leaves the crossing in this face
                toEdge = emb.nextInFace(xs[i]);
            } else {
                // The last piece enters v in the face after the last crossed edge, or in the start
                // face when nothing is crossed.
                toEdge = outEdgeIn(emb, v, i == 0 ? emb.faceOf(fromEdge) : emb.faceOf(emb.nextInFace(back[i - 1])));
            }
            Edge piece = emb.getGraphHelper().createEdge(from, to);
            emb.addEdge(piece);
            // Each piece goes into the face of the edge it leaves from, between fromEdge and
            // toEdge.
            emb.insertIntoFace(emb.faceOf(fromEdge), piece, fromEdge, toEdge);
            chain[i] = piece;
            if (i < xs.length) {
                from = to;
                // the next piece leaves the crossing on the other side of the crossed edge
                fromEdge = emb.nextInFace(back[i]);
            }
        }
        // From here on the chain stands for the original edge in the network.
        network.connectChain(edge, chain);
    }

    private static boolean touches(dalrarel.core.layout.planar.Face f, Node v) {
        for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
            // A face touches v when one of its boundary edges starts at v.
            if (ec.edge().source() == v) {
                return true;
            }
        }
        return false;
    }

    /** An out-edge of the node that lies on the face. */
    private static Edge outEdgeIn(Layouter emb, Node n, Object face) {
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
            if (emb.faceOf(ec.edge()) == face) {
                return ec.edge();
            }
        }
        // Null when no out-edge of the node lies on the face.
        return null;
    }
}
