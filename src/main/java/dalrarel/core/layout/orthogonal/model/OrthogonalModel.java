package dalrarel.core.layout.orthogonal.model;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeMap;
import dalrarel.app.layout.planar.Layouter;
import dalrarel.core.layout.planar.Face;
import dalrarel.core.layout.planar.FaceCursor;
import dalrarel.core.layout.planar.FaceMap;

/**
 * An orthogonal representation of a planar embedding (both directions of every edge in the graph,
 * rotations counter-clockwise): for every edge e the angle at its source between the edge before
 * it in the rotation and e, in quarter turns (its "length", 0 to 4), and the bends along e as a
 * string, '&gt;' a left turn and '&lt;' a right turn. {@link #initBends} turns these into the
 * direction of every edge; {@link #getShape} gives an edge's route as direction symbols.
 */
public class OrthogonalModel {
    /** Direction symbols, indexed by direction: east, north, west, south. */
    public static final String SYMBOLS = ">^<_";

    private final Layouter embedding;
    private final GraphFlags graph;
    private final EdgeData lengths;
    private final EdgeData bends;
    private final EdgeData sides;
    private final EdgeData directions;
    private final NodeMap marks;
    private final NodeMap special;
    private final NodeMap dummy;

    /**
     * The seven maps are created here and never disposed by this class.
     */
    public OrthogonalModel(Layouter embedding) {
        this.embedding = embedding;
        this.graph = embedding.getGraphHelper();
        lengths = graph.createEdgeMap();
        bends = graph.createEdgeMap();
        sides = graph.createEdgeMap();
        directions = graph.createEdgeMap();
        marks = graph.createNodeMap();
        special = graph.createNodeMap();
        dummy = graph.createNodeMap();
    }

    public GraphFlags getGraph() {
        return graph;
    }

    public Layouter getEmbedding() {
        return embedding;
    }

    public Edge reverse(Edge e) {
        return embedding.reverseEdge(e);
    }

    /** The rotation order: nextEdge(e) is the out-edge after e at its source. */
    public Layouter edgeOrder() {
        return embedding;
    }

    public FaceCursor faces() {
        return new FaceCursor(embedding.faceList());
    }

    public Face outerFace() {
        return embedding.getOuterFace();
    }

    public Face faceOf(Edge e) {
        return embedding.faceOf(e);
    }

    public FaceMap createFaceMap() {
        return new FaceMap();
    }

    /** The angle at the source of e, in quarter turns, from the edge before e in the rotation to e. */
    public int getLength(Edge e) {
        return lengths.getInt(e);
    }

    public void setLength(Edge e, int quarterTurns) {
        lengths.setInt(e, quarterTurns);
    }

    /** The bends along e, from its source: '&gt;' a left turn, '&lt;' a right turn. */
    public String getBends(Edge e) {
        String s = (String) bends.get(e);
        // An edge without a label reads as having no bends.
        return s == null ? "" : s;
    }

    /** The side the edge bends to: -1 not set, 0 none, 1 left, 2 right, 3 both. */
    public int getSide(Edge e) {
        Object side = sides.get(e);
        // -1 only when nothing was ever set for the edge.
        return side == null ? -1 : ((Integer) side).intValue();
    }

    public void setSide(Edge e, int side) {
        sides.setInt(e, side);
    }

    public boolean isMarked(Node n) {
        return marks.getBool(n);
    }

    public void setMarked(Node n, boolean marked) {
        marks.setBool(n, marked);
    }

    /** A node whose edges come in fixed groups (segments) rather than one by one. */
    public boolean isSpecialNode(Node n) {
        return special.getBool(n);
    }

    public void setSpecialNode(Node n, boolean isSpecial) {
        special.setBool(n, isSpecial);
    }

    /** A node edges may not turn at: the angle before an edge into it stays a quarter turn. */
    public boolean isDummyNode(Node n) {
        return dummy.getBool(n);
    }

    public void setDummyNode(Node n, boolean isDummy) {
        dummy.setBool(n, isDummy);
    }

    /**
     * Takes the bends of every edge from the labels and gives every edge its direction: the first
     * edge gets the direction of the orientation, the edges around a node follow by their angles,
     * and the reverse of an edge leaves its target opposite to the direction the edge arrives in.
     * Throws when the angles and bends contradict each other.
     */
    public void initBends(EdgeData labels, Edge first, Orientation orientation) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Object label = labels.get(ec.edge());
            // Directions are cleared too, so a repeated call starts afresh.
            bends.set(ec.edge(), label == null ? "" : label);
            directions.set(ec.edge(), null);
        }
        if (first == null) {
            return;
        }
        List queue = new ArrayList();
        // The queue grows while it is read, so an index loop is used; an iterator would fail.
        assign(first, orientation.getDirection(), queue);
        for (int i = 0; i < queue.size(); i++) {
            Edge e = (Edge) queue.get(i);
            Edge r = reverse(e);
            // The reverse leaves the target opposite to e's arrival. For example, if e arrives
            // heading east (0), its reverse leaves west (2).
            assign(r, (exitDirection(e) + 2) & 3, queue);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (directions.get(ec.edge()) == null) {
                // another connected part: start it anew
                assign(ec.edge(), orientation.getDirection(), queue);
                // The queue keeps its earlier entries; going over them again only re-checks known
                // directions.
                for (int i = 0; i < queue.size(); i++) {
                    Edge e = (Edge) queue.get(i);
                    assign(reverse(e), (exitDirection(e) + 2) & 3, queue);
                }
            }
        }
    }

    /** Gives e the direction and every other out-edge of its source the direction its angle sets. */
    private void assign(Edge e, int direction, List queue) {
        Object known = directions.get(e);
        // A direction already known must agree, else angles and bends contradict.
        if (known != null) {
            if (((Integer) known).intValue() != direction) {
                throw new IllegalStateException("angles and bends do not fit at " + e);
            }
            return;
        }
        int d = direction;
        Edge x = e;
        // This walks the rotation around the source once, and needs getNextEdge to come back to e.
        // Each next edge turns by its own angle.
        do {
            directions.setInt(x, d);
            queue.add(x);
            x = embedding.getNextEdge(x);
            d = (d + getLength(x)) & 3;
        } while (x != e);
        // This holds only when the angles add up to a multiple of four. For example, four quarter
        // turns give 4 ≡ 0.
        if (d != direction) {
            throw new IllegalStateException("angles at " + e.source() + " do not add up to a full turn");
        }
    }

    /** The direction e leaves its source in. */
    public int getDirection(Edge e) {
        return directions.getInt(e);
    }

    /** The direction e arrives at its target in. */
    public int exitDirection(Edge e) {
        int d = directions.getInt(e);
        String b = getBends(e);
        for (int i = 0; i < b.length(); i++) {
            // '>' adds a quarter turn; any other character counts as a right turn.
            d += b.charAt(i) == '>' ? 1 : -1;
        }
        // "& 3" also maps negative sums. For example, -1 becomes 3.
        return d & 3;
    }

    /** The route of e as direction symbols, one a straight piece: for example "&gt;^" goes right, then up. */
    public String getShape(Edge e) {
        int d = directions.getInt(e);
        StringBuffer sb = new StringBuffer();
        sb.append(SYMBOLS.charAt(d));
        String b = getBends(e);
        for (int i = 0; i < b.length(); i++) {
            // +3 is -1 mod 4 and keeps d non-negative for charAt. For example, east with "<" gives
            // ">_", east then south.
            d = (d + (b.charAt(i) == '>' ? 1 : 3)) & 3;
            sb.append(SYMBOLS.charAt(d));
        }
        return sb.toString();
    }

    /** The number of bends of all edges, each edge counted once (not its reverse too). */
    public int bendCount() {
        int count = 0;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            count += getBends(ec.edge()).length();
        }
        // The graph holds both directions of every edge, and both carry bends, so the total is
        // halved.
        return count / 2;
    }
}
