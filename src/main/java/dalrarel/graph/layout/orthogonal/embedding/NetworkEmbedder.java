package dalrarel.graph.layout.orthogonal.embedding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Compaction: turns the shapes of a {@link ShapeNetwork} into coordinates. Every node becomes a
 * box with its edges attached to the sides their shapes leave on (in rotation order along a side),
 * crossings stay points, and every bend of a shape becomes a corner. The faces of this drawing are
 * cut into rectangles (a reflex corner is extended until it meets the boundary, the outer face is
 * closed by a frame), then the x coordinates of the vertical segments and the y coordinates of the
 * horizontal ones follow as longest paths in the two constraint graphs. With fixed boxes every
 * node keeps its size and a place of its own inside its box, its ports on its sides (spread
 * evenly, or anywhere on the side when that contradicts other constraints); a node that still
 * does not fit lies in the middle of a larger box, its edges reaching it with a jog. With
 * compaction on, the router policy then moves segments inside their room to shorten the weighted
 * edge length. With a grid, node corners (or centres) and bends go on the grid. The nodes go into
 * the network's graph, the routes (absolute points of every forward edge, y downward) into the
 * route map.
 */
public class NetworkEmbedder {
    /**
     * Edge kinds: BOX for node box sides, SEGMENT for pieces of edge shapes, REFINE for extensions
     * that cut faces into rectangles, FRAME for the frame around the outer face. Only SEGMENT
     * edges pull, make bends and count as drawn.
     */
    private static final int BOX = 0;
    private static final int SEGMENT = 1;
    private static final int REFINE = 2;
    private static final int FRAME = 3;

    private ShapeNetwork network;
    private EdgeData weights;
    private NodeMap sourceGirth;
    private EdgeData shapeMarks;
    private EdgeData routes;
    private boolean compact = true;
    private boolean fixed = true;
    private PriorityAlgorithm policy = new ContentFittable();
    /**
     * Reset by run; refine adds one per change and balance adds one per pass on each axis.
     */
    private int passCount;

    public void setNetwork(ShapeNetwork network) {
        this.network = network;
    }

    public void setWeights(EdgeData weights) {
        this.weights = weights;
    }

    /** Per node the most edges on one of its sides; a node that cannot hold them at its size gets a growing box. */
    public void setSourceGirth(NodeMap girth) {
        this.sourceGirth = girth;
    }

    /** Per edge whether its shape bends; straight edges pull twice as hard in compaction. */
    public void setShapeMarks(EdgeData marks) {
        this.shapeMarks = marks;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setRouterPolicy(PriorityAlgorithm policy) {
        this.policy = policy;
    }

    /** The map that receives the route of every forward edge. */
    public void setRoutes(EdgeData routes) {
        this.routes = routes;
    }

    /** The number of refinement steps and compaction passes of the last run. */
    public int getPassCount() {
        return passCount;
    }

    public void run() {
        passCount = 0;
        LayoutGraph g = (LayoutGraph) network.getGraph();
        List parts = components(g);
        double offset = 0;
        for (int i = 0; i < parts.size(); i++) {
            Drawing d = new Drawing((List) parts.get(i));
            d.build();
            d.refine();
            // Fixed boxes gave no solution, so every node is solved again in a box that may grow.
            if (!d.compute(fixed)) {
                d.compute(false);
            }
            // The next part starts one node spacing to the right of this part's right end.
            offset = d.write(offset) + network.getSpacing().getNodeSpacing();
        }
    }

    /** The node sets of the connected parts of the working graph. */
    private static List components(LayoutGraph g) {
        List result = new ArrayList();
        NodeMap seen = g.createNodeMap();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            if (seen.getBool(nc.node())) {
                continue;
            }
            List part = new ArrayList();
            part.add(nc.node());
            seen.setBool(nc.node(), true);
            // part grows while it is walked and so serves as the queue; edges count in both
            // directions.
            for (int k = 0; k < part.size(); k++) {
                Node n = (Node) part.get(k);
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    Node m = ec.edge().opposite(n);
                    if (!seen.getBool(m)) {
                        seen.setBool(m, true);
                        part.add(m);
                    }
                }
            }
            result.add(part);
        }
        return result;
    }

    /**
     * '>' east, '^' north, '<' west, '_' south; every other shape character gives -1 and is
     * skipped.
     */
    private static int direction(char symbol) {
        switch (symbol) {
            case '>':
                return 0;
            case '^':
                return 1;
            case '<':
                return 2;
            case '_':
                return 3;
            default:
                return -1;
        }
    }

    /** The drawing of one connected part: vertices, straight edges with directions, faces. */
    private class Drawing {
        private final List nodes;
        private final LayoutGraph g = (LayoutGraph) network.getGraph();
        // vertices: neighbour edge per direction (0 east, 1 north, 2 west, 3 south)
        private final List nbr = new ArrayList();
        private final List vertexNode = new ArrayList();
        // edges: ends, direction from a to b, kind, working edge
        private final List ea = new ArrayList();
        private final List eb = new ArrayList();
        private final List edir = new ArrayList();
        private final List ekind = new ArrayList();
        private final List ework = new ArrayList();
        private final Map boxes = new HashMap();
        private final Map ports = new HashMap();
        private final Map points = new HashMap();
        private final Map bends = new HashMap();
        private int frameStart = -1;
        private double[] x;
        private double[] y;
        private final List rigid = new ArrayList();
        // rigid nodes whose group did not settle in the last failed solving
        private final List caught = new ArrayList();
        // the straight pieces of boxes and edges before refinement split them: from, to, direction, kind, edge
        private final List pieces = new ArrayList();
        // the vertices refinement put on edges
        private final java.util.Set splits = new java.util.HashSet();
        // per segment root whether it goes on the grid
        private boolean[] gridded = new boolean[0];
        // edges may pass nodes at the smallest port distance instead of the node spacing
        private boolean tight;
        // nodes with a place of their own inside their boxes
        private final List placed = new ArrayList();

        Drawing(List nodes) {
            this.nodes = nodes;
        }

        private int vertex(Node owner) {
            // -1 means no edge in that direction; a vertex has at most one edge per direction.
            nbr.add(new int[] {-1, -1, -1, -1});
            vertexNode.add(owner);
            return nbr.size() - 1;
        }

        private int[] nb(int v) {
            return (int[]) nbr.get(v);
        }

        private int ia(List l, int i) {
            return ((Integer) l.get(i)).intValue();
        }

        private int edge(int a, int b, int dir, int kind, Edge work) {
            // Direction d at a is (d + 2) & 3 at b; a slot already taken means two edges leave one
            // vertex the same way.
            if (nb(a)[dir] >= 0 || nb(b)[(dir + 2) & 3] >= 0) {
                throw new IllegalStateException("the shapes do not form an orthogonal drawing");
            }
            ea.add(Integer.valueOf(a));
            eb.add(Integer.valueOf(b));
            edir.add(Integer.valueOf(dir));
            ekind.add(Integer.valueOf(kind));
            ework.add(work);
            int id = ea.size() - 1;
            nb(a)[dir] = id;
            nb(b)[(dir + 2) & 3] = id;
            return id;
        }

        /** The direction of the dart from v along edge id. */
        private int dirFrom(int id, int v) {
            int d = ia(edir, id);
            // The dart from b runs the opposite way: east from a is west from b.
            return ia(ea, id) == v ? d : (d + 2) & 3;
        }

        private int other(int id, int v) {
            return ia(ea, id) == v ? ia(eb, id) : ia(ea, id);
        }

        /** Splits edge id by a new vertex, which it returns. */
        private int split(int id) {
            int a = ia(ea, id);
            int b = ia(eb, id);
            int d = ia(edir, id);
            int w = vertex(null);
            splits.add(Integer.valueOf(w));
            eb.set(id, Integer.valueOf(w));
            // Edge id now ends at w, so w's back slot points to it.
            nb(w)[(d + 2) & 3] = id;
            // b's slot is freed first; otherwise edge() would reject the new piece w to b, which
            // takes it over.
            nb(b)[(d + 2) & 3] = -1;
            edge(w, b, d, ia(ekind, id), (Edge) ework.get(id));
            return w;
        }

        private char firstSymbol(Edge e) {
            String s = network.getShape(e);
            for (int i = 0; s != null && i < s.length(); i++) {
                if (direction(s.charAt(i)) >= 0) {
                    return s.charAt(i);
                }
            }
            throw new IllegalStateException("edge without shape: " + e);
        }

        void build() {
            for (int i = 0; i < nodes.size(); i++) {
                Node n = (Node) nodes.get(i);
                if (network.isCrossing(n) || network.isBend(n)) {
                    int v = vertex(n);
                    points.put(n, Integer.valueOf(v));
                    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                        ports.put(ec.edge(), Integer.valueOf(v));
                    }
                } else {
                    buildBox(n);
                }
            }
            // Second pass: an edge needs the ports of both ends, and all boxes and points exist
            // only after the first pass.
            for (int i = 0; i < nodes.size(); i++) {
                Node n = (Node) nodes.get(i);
                for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                    Edge e = ec.edge();
                    // Builds each edge pair once: from its forward edge, or from the lower index
                    // when neither edge is forward.
                    if (network.isForward(e) || !network.isForward(network.getReverse(e)) && e.index() < network.getReverse(e).index()) {
                        buildEdge(e);
                    }
                }
            }
        }

        /** Corners and ports of a node box; the box boundary runs counter-clockwise. */
        private void buildBox(Node n) {
            List[] sides = new List[4];
            for (int d = 0; d < 4; d++) {
                sides[d] = new ArrayList();
            }
            List rot = network.getEmbedding().rotation(n);
            int start = 0;
            // Finds where a side begins in the rotation; starting there keeps each side's edges
            // together in rotation order. If none is found, start stays 0.
            for (int i = 0; i < rot.size(); i++) {
                Edge e = (Edge) rot.get(i);
                Edge prev = (Edge) rot.get((i + rot.size() - 1) % rot.size());
                int angle = network.getAngle(e);
                if (angle > 0 || angle < 0 && direction(firstSymbol(prev)) != direction(firstSymbol(e))) {
                    start = i;
                    break;
                }
            }
            for (int k = 0; k < rot.size(); k++) {
                Edge e = (Edge) rot.get((start + k) % rot.size());
                // The side is the first direction of the shape, so an edge leaving east sits on
                // the east side.
                sides[direction(firstSymbol(e))].add(e);
            }
            // counter-clockwise: east side bottom to top, north right to left, west top to bottom, south left to right
            int[] corner = new int[4];
            for (int c = 0; c < 4; c++) {
                corner[c] = vertex(n);
            }
            // corner[0] south-east, [1] north-east, [2] north-west, [3] south-west; side d runs from corner[d] to corner[d+1]
            List sideVertices = new ArrayList();
            for (int d = 0; d < 4; d++) {
                int from = corner[d];
                int run = (d + 1) & 3;
                List vs = new ArrayList();
                for (int k = 0; k < sides[d].size(); k++) {
                    int p = vertex(n);
                    pieces.add(new int[] {from, p, run, BOX, edge(from, p, run, BOX, null)});
                    // buildEdge starts this edge's chain at this port vertex.
                    ports.put(sides[d].get(k), Integer.valueOf(p));
                    vs.add(Integer.valueOf(p));
                    from = p;
                }
                pieces.add(new int[] {from, corner[(d + 1) & 3], run, BOX, edge(from, corner[(d + 1) & 3], run, BOX, null)});
                sideVertices.add(vs);
            }
            boxes.put(n, new Object[] {corner, sideVertices});
        }

        /** The chain of a working edge: from its port, one piece per symbol of its shape. */
        private void buildEdge(Edge e) {
            String s = network.getShape(e);
            int from = ((Integer) ports.get(e)).intValue();
            int to = ((Integer) ports.get(network.getReverse(e))).intValue();
            List dirs = new ArrayList();
            for (int i = 0; i < s.length(); i++) {
                int d = direction(s.charAt(i));
                // Repeated symbols merge, so '>>^' gives two pieces (east, then north) with one
                // bend vertex between them.
                if (d >= 0 && (dirs.isEmpty() || ia(dirs, dirs.size() - 1) != d)) {
                    dirs.add(Integer.valueOf(d));
                }
            }
            List chain = new ArrayList();
            chain.add(Integer.valueOf(from));
            for (int i = 0; i < dirs.size(); i++) {
                // The last piece ends at the reverse edge's port; every other piece ends at a new
                // bend vertex.
                int next = i == dirs.size() - 1 ? to : vertex(null);
                pieces.add(new int[] {from, next, ia(dirs, i), SEGMENT, edge(from, next, ia(dirs, i), SEGMENT, e)});
                from = next;
                chain.add(Integer.valueOf(next));
            }
            bends.put(e, chain);
        }

        /** The faces as lists of darts; a dart is 2 * edge + (0 from a to b, 1 back). */
        private List faces() {
            // Dart 2 * id runs a to b and 2 * id + 1 runs b to a; each dart lies in exactly one
            // face.
            int m = ea.size();
            boolean[] done = new boolean[2 * m];
            List result = new ArrayList();
            for (int s = 0; s < 2 * m; s++) {
                if (done[s]) {
                    continue;
                }
                List face = new ArrayList();
                int d = s;
                do {
                    done[d] = true;
                    face.add(Integer.valueOf(d));
                    d = nextDart(d);
                } while (d != s);
                result.add(face);
            }
            return result;
        }

        private int tailOf(int dart) {
            return (dart & 1) == 0 ? ia(ea, dart >> 1) : ia(eb, dart >> 1);
        }

        private int headOf(int dart) {
            return (dart & 1) == 0 ? ia(eb, dart >> 1) : ia(ea, dart >> 1);
        }

        private int dirOf(int dart) {
            int d = ia(edir, dart >> 1);
            return (dart & 1) == 0 ? d : (d + 2) & 3;
        }

        /** The dart after this one with the face on the left: the sharpest left turn first. */
        private int nextDart(int dart) {
            int v = headOf(dart);
            int d = dirOf(dart);
            // Trying the left turn first keeps the face on the left; going back happens only at a
            // dead end.
            int[] tries = {(d + 1) & 3, d, (d + 3) & 3, (d + 2) & 3};
            for (int i = 0; i < 4; i++) {
                int id = nb(v)[tries[i]];
                if (id >= 0) {
                    return 2 * id + (ia(ea, id) == v ? 0 : 1);
                }
            }
            throw new IllegalStateException("isolated vertex");
        }

        /** The turn at the head of the dart onto the next one: 1 left, 0 straight, -1 right, -2 back. */
        private int turn(int dart, int next) {
            int t = (dirOf(next) - dirOf(dart)) & 3;
            // (next - dart) & 3 gives 3 for a right turn, mapped to -1. An inner rectangle face
            // sums to 4 and the outer face to -4.
            return t == 3 ? -1 : t == 2 ? -2 : t;
        }

        void refine() {
            boolean framed = false;
            while (true) {
                // Recomputed after every change, because an extension splits a face and the old
                // dart lists go stale.
                List faces = faces();
                boolean changed = false;
                List outer = null;
                for (int f = 0; f < faces.size() && !changed; f++) {
                    List face = (List) faces.get(f);
                    // After framing, the face of the frame's first dart is the area outside the
                    // frame and is never refined.
                    if (framed && face.contains(Integer.valueOf(frameStart))) {
                        continue;
                    }
                    int sum = 0;
                    for (int i = 0; i < face.size(); i++) {
                        sum += turn(ia(face, i), ia(face, (i + 1) % face.size()));
                    }
                    // Before framing, the face turning -4 is the outer face; it is handled only
                    // after all inner faces are settled.
                    if (sum == -4 && !framed) {
                        outer = face;
                        continue;
                    }
                    if (sum != 4) {
                        throw new IllegalStateException("a face of the shapes does not close: turn sum " + sum);
                    }
                    // Stops at the first change so that the faces are recomputed.
                    changed = refineOnce(face, false);
                }
                if (changed) {
                    passCount++;
                    continue;
                }
                // The outer face first extends the reflex corners that have a front inside it; the
                // frame takes the rest.
                if (outer != null && !framed) {
                    if (refineOnce(outer, true)) {
                        passCount++;
                        continue;
                    }
                    frame(outer);
                    framed = true;
                    continue;
                }
                return;
            }
        }

        /**
         * Extends the first reflex corner of the face that has a front: the first later edge with
         * a net left quarter turn from the corner's edge. Within one round of the face only.
         */
        private boolean refineOnce(List face, boolean outer) {
            int k = face.size();
            for (int i = 0; i < k; i++) {
                int di = ia(face, i);
                // A right turn on a face traced with the face on its left is a reflex corner.
                if (turn(di, ia(face, (i + 1) % k)) != -1) {
                    continue;
                }
                // rot is the net turn from the corner's edge; it starts at -1 for the reflex turn.
                // At 1, dart dj runs a quarter turn left of di and crosses the line that di
                // extends along.
                int rot = -1;
                for (int j = i + 1; j < i + k; j++) {
                    int dj = ia(face, j % k);
                    if (rot == 1) {
                        int v = headOf(di);
                        // Only the topology is fixed here; the coordinates of the new vertex come
                        // later from the constraints.
                        int w = split(dj >> 1);
                        edge(v, w, dirOf(di), REFINE, null);
                        return true;
                    }
                    rot += turn(dj, ia(face, (j + 1) % k));
                }
                // In an inner face a reflex corner must have a front; in the outer face the frame
                // takes it.
                if (!outer) {
                    throw new IllegalStateException("reflex corner without front in an inner face");
                }
            }
            return false;
        }

        /** Closes the outer face with a frame; every reflex corner left is extended to it. */
        private void frame(List face) {
            int k = face.size();
            List ext = new ArrayList();
            for (int i = 0; i < k; i++) {
                int di = ia(face, i);
                // The reflex corners still left on the outer face; each gets its own frame vertex.
                if (turn(di, ia(face, (i + 1) % k)) == -1) {
                    ext.add(Integer.valueOf(di));
                }
            }
            // rotate so that the list starts with a new run of directions
            int s = 0;
            // Starting at a change of direction keeps a run of equal directions from being split
            // between the end and the start of the list.
            for (int i = 0; i < ext.size(); i++) {
                int prev = ia(ext, (i + ext.size() - 1) % ext.size());
                if (dirOf(prev) != dirOf(ia(ext, i))) {
                    s = i;
                    break;
                }
            }
            // clockwise frame: north side west to east, east side north to south, south side east to west, west side south to north
            int nw = vertex(null);
            int ne = vertex(null);
            int se = vertex(null);
            int sw = vertex(null);
            int[] corners = {ne, nw, sw, se};
            // the side a direction points to and the corner after it clockwise
            int[] startCorner = new int[4];
            int[] endCorner = new int[4];
            // A dart pointing in direction d is extended to the frame side d; that side runs
            // clockwise from startCorner to endCorner.
            startCorner[1] = nw;
            endCorner[1] = ne;
            startCorner[0] = ne;
            endCorner[0] = se;
            startCorner[3] = se;
            endCorner[3] = sw;
            startCorner[2] = sw;
            endCorner[2] = nw;
            List[] attach = new List[4];
            for (int d = 0; d < 4; d++) {
                attach[d] = new ArrayList();
            }
            for (int i = 0; i < ext.size(); i++) {
                attach[dirOf(ia(ext, (s + i) % ext.size()))].add(Integer.valueOf(ia(ext, (s + i) % ext.size())));
            }
            int first = -1;
            // side takes the values 1, 0, 3, 2 (north, east, south, west); run = side - 1 is the
            // direction along that side, for example east along north.
            for (int side = 1, c = 0; c < 4; c++, side = (side + 3) & 3) {
                int run = (side + 3) & 3;
                int from = startCorner[side];
                for (int i = 0; i < attach[side].size(); i++) {
                    int dart = ia(attach[side], i);
                    int a = vertex(null);
                    // The extension from the corner meets its frame vertex in the corner's own
                    // direction.
                    int id = edge(from, a, run, FRAME, null);
                    if (first < 0) {
                        first = 2 * id;
                    }
                    edge(headOf(dart), a, side, FRAME, null);
                    from = a;
                }
                int id = edge(from, endCorner[side], run, FRAME, null);
                if (first < 0) {
                    first = 2 * id;
                }
            }
            // A dart of the area outside the frame; refine skips that face.
            frameStart = first;
        }

        /**
         * Solves both constraint graphs. With fixed boxes every node whose ports fit has its own
         * place inside its box, with its ports spread evenly over its sides. A node caught in
         * contradicting constraints first keeps its ports anywhere on its sides, then gives up its
         * place (its box then holds the node plus a margin), and the solving starts again.
         */
        boolean compute(boolean fixedBoxes) {
            tight = false;
            boolean solved = solve(fixedBoxes);
            // Fewer placed nodes than boxes means some node gave up its place.
            if (fixedBoxes && solved && placed.size() < boxes.size()) {
                // a node had to give up its place: try again with edges passing nodes closely
                List keptPlaced = new ArrayList(placed);
                List keptRigid = new ArrayList(rigid);
                // solve replaces x and y with new arrays, so these references keep the first
                // result.
                double[] keptX = x;
                double[] keptY = y;
                tight = true;
                // The tight result is kept only when more nodes keep their place than before.
                if (!solve(true) || placed.size() <= keptPlaced.size()) {
                    placed.clear();
                    placed.addAll(keptPlaced);
                    rigid.clear();
                    rigid.addAll(keptRigid);
                    x = keptX;
                    y = keptY;
                    tight = false;
                }
            }
            return solved;
        }

        private boolean solve(boolean fixedBoxes) {
            placed.clear();
            rigid.clear();
            if (fixedBoxes) {
                for (java.util.Iterator it = boxes.keySet().iterator(); it.hasNext(); ) {
                    Node n = (Node) it.next();
                    // Only nodes whose ports fit start placed and rigid.
                    if (fits(n)) {
                        placed.add(n);
                        rigid.add(n);
                    }
                }
            }
            while (true) {
                double[] xs = axis(0);
                // y is solved only after x succeeds.
                double[] ys = xs == null ? null : axis(1);
                if (xs != null && ys != null) {
                    x = xs;
                    y = ys;
                    return true;
                }
                // With no placed node left, nothing can give way, so there is no solution.
                if (placed.isEmpty()) {
                    return false;
                }
                boolean eased = false;
                for (int i = 0; i < caught.size(); i++) {
                    Object n = caught.get(i);
                    // A caught node first stops being rigid (its ports may go anywhere on its
                    // sides); caught again, it loses its place.
                    eased |= rigid.contains(n) ? rigid.remove(n) : placed.remove(n);
                }
                // When nothing could be eased, for example when the cycle named no placed node,
                // all nodes give up their place at once.
                if (!eased) {
                    placed.clear();
                    rigid.clear();
                }
            }
        }

        /** Whether the node's ports fit on its sides at the smallest port distance. */
        private boolean fits(Node n) {
            int girth = sourceGirth != null ? sourceGirth.getInt(n) : 0;
            Object[] box = (Object[]) boxes.get(n);
            List sides = (List) box[1];
            for (int d = 0; d < 4; d++) {
                girth = Math.max(girth, ((List) sides.get(d)).size());
            }
            // Girth 3 and gap 10 need (3 + 1) * 10 = 40 of the smaller side; the 1e-9 absorbs
            // rounding.
            return (girth + 1) * minPortGap() <= Math.min(g.getWidth(n), g.getHeight(n)) + 1e-9;
        }

        private double minPortGap() {
            // A third of the node spacing, at least 2: spacing 30 gives 10, spacing 3 gives 2.
            return Math.max(2, network.getSpacing().getNodeSpacing() / 3);
        }

        /** The variable of a placed node's lower side (left or bottom), after the vertex variables. */
        private int ref(Node n) {
            // Depends on the current order of placed, so it is valid only until placed changes.
            return nbr.size() + placed.indexOf(n);
        }

        /**
         * The ports of a node's two sides across the axis (north and south for x, east and west
         * for y), each side's list from low to high coordinate.
         */
        private List[] acrossPorts(Node n, int axis) {
            List sides = (List) ((Object[]) boxes.get(n))[1];
            int[] across = axis == 0 ? new int[] {1, 3} : new int[] {0, 2};
            List[] result = new List[2];
            for (int s = 0; s < 2; s++) {
                List vs = new ArrayList((List) sides.get(across[s]));
                // north runs east to west, west runs north to south: turn them round
                if (across[s] == 1 || across[s] == 2) {
                    java.util.Collections.reverse(vs);
                }
                result[s] = vs;
            }
            return result;
        }

        /**
         * The coordinates along one axis (0 x from vertical segments, 1 y from horizontal ones, y
         * upward): of the vertices, then of the lower sides of the placed nodes; null when the
         * constraints have no solution.
         */
        private double[] axis(int axis) {
            int nv = nbr.size();
            int total = nv + placed.size();
            caught.clear();
            // segments: vertices joined by edges across the axis
            int[] seg = new int[total];
            // Vertices joined by edges across the axis share one coordinate (for x: the north and
            // south edges); variables after nv belong to placed nodes.
            for (int v = 0; v < total; v++) {
                seg[v] = v;
            }
            int[] along = axis == 0 ? new int[] {1, 3} : new int[] {0, 2};
            for (int id = 0; id < ea.size(); id++) {
                int d = ia(edir, id);
                if (d == along[0] || d == along[1]) {
                    union(seg, ia(ea, id), ia(eb, id));
                }
            }
            // groups: segments tied at fixed offsets (a node with its evenly spread ports)
            int[] parent = new int[total];
            double[] off = new double[total];
            for (int v = 0; v < total; v++) {
                parent[v] = v;
            }
            markGridded(seg, total, axis);
            List cFrom = new ArrayList();
            List cTo = new ArrayList();
            List cLen = new ArrayList();
            List cWeight = new ArrayList();
            double gap = minPortGap();
            for (java.util.Iterator it = boxes.keySet().iterator(); it.hasNext(); ) {
                Node n = (Node) it.next();
                int[] corner = (int[]) ((Object[]) boxes.get(n))[0];
                // For x, low is the west side (corner[2]) and high the east side (corner[0]); for
                // y, low is the south side (corner[3]) and high the north side (corner[1]).
                int low = find(seg, corner[axis == 0 ? 2 : 3]);
                int high = find(seg, corner[axis == 0 ? 0 : 1]);
                double size = axis == 0 ? g.getWidth(n) : g.getHeight(n);
                if (!placed.contains(n)) {
                    // room for the node plus a margin, and for moving it onto the grid
                    addConstraint(cFrom, cTo, cLen, cWeight, low, high, size + 2 * gap + Math.max(0, network.getGridSize()), 0);
                    continue;
                }
                // the box holds the node; the ports across the axis stay on the node's sides
                int r = ref(n);
                // The node lies within its box: low <= r and r + size <= high.
                addConstraint(cFrom, cTo, cLen, cWeight, low, r, 0, 0);
                addConstraint(cFrom, cTo, cLen, cWeight, r, high, size, 0);
                List[] ports = acrossPorts(n, axis);
                for (int s = 0; s < 2; s++) {
                    int count = ports[s].size();
                    if (count == 0) {
                        continue;
                    }
                    if (rigid.contains(n)) {
                        for (int k = 0; k < count; k++) {
                            // Port k of count is tied at size * (k + 1) / (count + 1) from the
                            // lower side, so 3 ports on width 40 sit at 10, 20 and 30. A tie that
                            // contradicts earlier ties catches the node.
                            if (!link(parent, off, r, find(seg, ia(ports[s], k)), size * (k + 1) / (count + 1))) {
                                caught.add(n);
                                return null;
                            }
                        }
                    } else {
                        // Free ports stay between r + gap and r + size - gap; the second
                        // constraint is last + gap - size <= r.
                        addConstraint(cFrom, cTo, cLen, cWeight, r, find(seg, ia(ports[s], 0)), gap, 0);
                        addConstraint(cFrom, cTo, cLen, cWeight, find(seg, ia(ports[s], count - 1)), r, gap - size, 0);
                    }
                }
            }
            // 0 (east) for x and 1 (north) for y; an edge in that direction or its opposite gives
            // value(b) >= value(a) + length.
            int forward = axis == 0 ? 0 : 1;
            for (int id = 0; id < ea.size(); id++) {
                int d = ia(edir, id);
                if (d != forward && d != ((forward + 2) & 3)) {
                    continue;
                }
                int a = d == forward ? ia(ea, id) : ia(eb, id);
                int b = d == forward ? ia(eb, id) : ia(ea, id);
                int kind = ia(ekind, id);
                // A part of a split piece needs only length 1; the whole piece keeps its full
                // length through pieces below.
                boolean part = (kind == SEGMENT || kind == BOX)
                        && (splits.contains(Integer.valueOf(a)) || splits.contains(Integer.valueOf(b)));
                addConstraint(cFrom, cTo, cLen, cWeight, find(seg, a), find(seg, b), part ? 1 : minLength(id, a, b, axis), pull(id));
            }
            // a split piece keeps its length as a whole
            for (int i = 0; i < pieces.size(); i++) {
                int[] piece = (int[]) pieces.get(i);
                int d = piece[2];
                if (d != forward && d != ((forward + 2) & 3)) {
                    continue;
                }
                int a = d == forward ? piece[0] : piece[1];
                int b = d == forward ? piece[1] : piece[0];
                // The pieces still hold their ends from before refinement, so the full least
                // length holds between them.
                addConstraint(cFrom, cTo, cLen, cWeight, find(seg, a), find(seg, b), minLength(piece[4], a, b, axis), 0);
            }
            // between group roots, with the offsets folded into the lengths
            int m = cFrom.size();
            int[] from = new int[m];
            int[] to = new int[m];
            double[] len = new double[m];
            double[] weight = new double[m];
            int kept = 0;
            for (int i = 0; i < m; i++) {
                int sa = ia(cFrom, i);
                int sb = ia(cTo, i);
                int ra = findGroup(parent, off, sa);
                int rb = findGroup(parent, off, sb);
                // Both ends in one group keep their tied distance; the constraint is not passed
                // on.
                if (ra == rb) {
                    continue;
                }
                from[kept] = ra;
                to[kept] = rb;
                // From value(rb) + off[sb] >= value(ra) + off[sa] + len follows value(rb) >=
                // value(ra) + len + off[sa] - off[sb].
                len[kept] = ((Double) cLen.get(i)).doubleValue() + (sa == ra ? 0 : off[sa]) - (sb == rb ? 0 : off[sb]);
                weight[kept] = ((Double) cWeight.get(i)).doubleValue();
                kept++;
            }
            m = kept;
            double[] value = new double[total];
            int[] pred = new int[total];
            Arrays.fill(pred, -1);
            boolean stable = false;
            int changed = -1;
            // Longest paths by repeated relaxation from 0, so no coordinate goes below 0. If
            // values still change after total + 2 rounds, the constraints hold a cycle of positive
            // length.
            for (int round = 0; round <= total + 1 && !stable; round++) {
                stable = true;
                for (int i = 0; i < m; i++) {
                    // snap rounds up, so a gridded variable takes the least grid value allowed.
                    double want = snap(value[from[i]] + len[i], to[i], axis);
                    // The tolerance keeps rounding noise from counting as a change.
                    if (want > value[to[i]] + 1e-7) {
                        value[to[i]] = want;
                        pred[to[i]] = i;
                        changed = to[i];
                        stable = false;
                    }
                }
            }
            if (!stable) {
                // walk back along the last raises into the contradicting cycle; its first placed node gives way
                int v = changed;
                for (int k = 0; k < total; k++) {
                    v = from[pred[v]];
                }
                int start = v;
                do {
                    for (int i = 0; i < placed.size(); i++) {
                        // The first placed node whose lower side is in the cycle's group gives
                        // way; if there is none, caught stays empty.
                        if (findGroup(parent, off, nv + i) == v) {
                            caught.add(placed.get(i));
                            return null;
                        }
                    }
                    v = from[pred[v]];
                } while (v != start);
                return null;
            }
            if (compact) {
                balance(value, from, to, len, weight, m, total, parent, axis);
            }
            center(value, from, to, len, m, seg, parent, off, axis);
            double[] result = new double[total];
            for (int v = 0; v < total; v++) {
                int s = find(seg, v);
                int r = findGroup(parent, off, s);
                result[v] = value[r] + (s == r ? 0 : off[s]);
            }
            return result;
        }

        private void addConstraint(List from, List to, List len, List weight, int a, int b, double l, double w) {
            from.add(Integer.valueOf(a));
            to.add(Integer.valueOf(b));
            len.add(Double.valueOf(l));
            weight.add(Double.valueOf(w));
        }

        /** Moves each group inside its room towards the side whose edges pull harder. */
        private void balance(double[] value, int[] from, int[] to, double[] len, double[] weight, int m, int total,
                             int[] parent, int axis) {
            for (int pass = 0; pass < 2; pass++) {
                passCount++;
                for (int r = 0; r < total; r++) {
                    // Vertices that are not segment roots are their own group root but appear in
                    // no constraint, so both sums are 0 and they are skipped.
                    if (parent[r] != r) {
                        continue;
                    }
                    double back = 0;
                    double ahead = 0;
                    for (int i = 0; i < m; i++) {
                        // Incoming constraints pull the variable towards the low end, outgoing
                        // ones towards the high end; only SEGMENT edges weigh anything.
                        if (to[i] == r) {
                            back += weight[i];
                        }
                        if (from[i] == r) {
                            ahead += weight[i];
                        }
                    }
                    if (back == ahead) {
                        continue;
                    }
                    double[] room = room(value, from, to, len, m, r);
                    double target = snap(policy.place(room[0], room[1], value[r], back, ahead), r, axis);
                    // Rounding up onto the grid can pass the room's end; the value then stays
                    // where it is.
                    if (target >= room[0] - 1e-7 && target <= room[1] + 1e-7) {
                        value[r] = target;
                    }
                }
            }
        }

        /**
         * Moves the ports of the placed nodes whose ports are not tied as near as their room
         * allows to their even places on the node side (one port in the middle); what goes on the
         * grid (a gridded segment, a node tied to the port) moves only onto a grid place.
         */
        private void center(double[] value, int[] from, int[] to, double[] len, int m, int[] seg, int[] parent,
                            double[] off, int axis) {
            int nv = nbr.size();
            for (int i = 0; i < placed.size(); i++) {
                Node n = (Node) placed.get(i);
                // The ports of a rigid node are tied already.
                if (rigid.contains(n)) {
                    continue;
                }
                int r = findGroup(parent, off, nv + i);
                double base = value[r] + (r == nv + i ? 0 : off[nv + i]);
                double size = axis == 0 ? g.getWidth(n) : g.getHeight(n);
                List[] ports = acrossPorts(n, axis);
                for (int s = 0; s < 2; s++) {
                    for (int k = 0; k < ports[s].size(); k++) {
                        int ps = find(seg, ia(ports[s], k));
                        int p = findGroup(parent, off, ps);
                        double[] room = room(value, from, to, len, m, p);
                        // With base 100 and width 40, three ports aim at 110, 120 and 130, each
                        // less its offset within its group.
                        double target = base + size * (k + 1) / (ports[s].size() + 1) - (ps == p ? 0 : off[ps]);
                        // Clamped into the room, then rounded up; if the rounded value leaves the
                        // room, the old value stays.
                        double t = snap(Math.max(room[0], Math.min(room[1], target)), p, axis);
                        value[p] = t <= room[1] + 1e-7 ? t : value[p];
                    }
                }
            }
        }

        /** The lowest and highest value the constraints allow for the variable, the others kept. */
        private double[] room(double[] value, int[] from, int[] to, double[] len, int m, int r) {
            double lo = Double.NEGATIVE_INFINITY;
            double hi = Double.POSITIVE_INFINITY;
            for (int i = 0; i < m; i++) {
                if (to[i] == r) {
                    lo = Math.max(lo, value[from[i]] + len[i]);
                }
                if (from[i] == r) {
                    hi = Math.min(hi, value[to[i]] - len[i]);
                }
            }
            // With an open side, or bounds that cross, the room shrinks to the current value so
            // the variable does not move.
            if (Double.isInfinite(lo) || Double.isInfinite(hi) || hi < lo) {
                return new double[] {value[r], value[r]};
            }
            return new double[] {lo, hi};
        }

        /** The weight with which an edge pulls its ends together. */
        private double pull(int id) {
            if (ia(ekind, id) != SEGMENT) {
                return 0;
            }
            Edge work = (Edge) ework.get(id);
            // With a weights map the weight is at least 1; otherwise it comes from the network.
            double w = weights != null ? Math.max(1, weights.getInt(work)) : network.getWeight(work);
            // An unbent edge pulls twice as hard: weight 3 becomes 6.
            if (shapeMarks != null && !shapeMarks.getBool(work)) {
                w *= 2;
            }
            return w;
        }

        /** The least length of an edge along the axis. */
        private double minLength(int id, int a, int b, int axis) {
            int kind = ia(ekind, id);
            if (kind == FRAME) {
                return 0;
            }
            if (kind == BOX) {
                return minPortGap();
            }
            // Ends at a vertex of a node box keep the node spacing; other ends keep the spacing of
            // the axis.
            boolean nodeSide = vertexNode.get(a) != null && boxes.containsKey(vertexNode.get(a))
                    || vertexNode.get(b) != null && boxes.containsKey(vertexNode.get(b));
            if (tight && kind == REFINE) {
                return minPortGap();
            }
            double space = nodeSide ? network.getSpacing().getNodeSpacing()
                    : axis == 0 ? network.getSpacing().getHorizontalSpacing() : network.getSpacing().getVerticalSpacing();
            return space;
        }

        /**
         * Rounds a coordinate up onto the grid: a placed node's centre (with centred nodes) or its
         * lower side when the variable is the node's, any other variable directly, except the
         * free ports.
         */
        private double snap(double v, int var, int axis) {
            int grid = network.getGridSize();
            int nv = nbr.size();
            // Node variables (var >= nv) always snap when there is a grid; a vertex snaps only
            // when its segment is gridded.
            if (grid <= 0 || var < nv && !gridded[var]) {
                return v;
            }
            double shift = 0;
            if (var >= nv && network.isCenterNodes()) {
                Node n = (Node) placed.get(var - nv);
                shift = (axis == 0 ? g.getWidth(n) : g.getHeight(n)) / 2;
            }
            // Grid 10 with a centred width of 30: lower side 12 gives centre 27, rounded to 30, so
            // the lower side becomes 15. The 1e-9 keeps a value already on the grid in place.
            return Math.ceil((v + shift) / grid - 1e-9) * grid - shift;
        }

        /**
         * Marks the segment roots that go on the grid: those with a bend or crossing of an edge,
         * and those holding a port of a node whose ports are tied to it.
         */
        private void markGridded(int[] seg, int total, int axis) {
            gridded = new boolean[total];
            for (int v = 0; v < nbr.size(); v++) {
                Object owner = vertexNode.get(v);
                // Vertices without an owner (bends, splits, frame) are gridded only when an edge
                // turns there; owned ones only when they are crossings or bends.
                if (owner == null ? isBend(v) : points.containsKey(owner)) {
                    gridded[find(seg, v)] = true;
                }
            }
            for (int i = 0; i < rigid.size(); i++) {
                List[] ports = acrossPorts((Node) rigid.get(i), axis);
                for (int s = 0; s < 2; s++) {
                    for (int k = 0; k < ports[s].size(); k++) {
                        gridded[find(seg, ia(ports[s], k))] = true;
                    }
                }
            }
        }

        /** The group root of a segment; off[s] becomes the segment's offset from its root. */
        private int findGroup(int[] parent, double[] off, int s) {
            if (parent[s] == s) {
                return s;
            }
            int p = parent[s];
            int r = findGroup(parent, off, p);
            // Compresses the path: the offset of s adds its parent's offset, so it is measured
            // from the root.
            if (p != r) {
                off[s] += off[p];
                parent[s] = r;
            }
            return r;
        }

        /** Ties segment b to segment a at the given offset; false when that contradicts earlier ties. */
        private boolean link(int[] parent, double[] off, int a, int b, double offset) {
            int ra = findGroup(parent, off, a);
            int rb = findGroup(parent, off, b);
            double oa = a == ra ? 0 : off[a];
            double ob = b == rb ? 0 : off[b];
            if (ra == rb) {
                // Within one group the tie holds only if b already lies at a + offset, within
                // 1e-6.
                return Math.abs(oa + offset - ob) < 1e-6;
            }
            parent[rb] = ra;
            // Chosen so that b = a + offset: rb sits at oa + offset - ob from ra.
            off[rb] = oa + offset - ob;
            return true;
        }

        private void union(int[] seg, int a, int b) {
            int ra = find(seg, a);
            int rb = find(seg, b);
            if (ra != rb) {
                seg[rb] = ra;
            }
        }

        private int find(int[] seg, int v) {
            while (seg[v] != v) {
                // Path halving: each step skips one level.
                seg[v] = seg[seg[v]];
                v = seg[v];
            }
            return v;
        }

        /**
         * Writes the nodes and routes, shifted right by the offset and with y downward; returns
         * the right end of this part. A rigid node sits where its variables put it, another one in
         * the middle of its box (with a grid, at the grid place nearest to it); routes start on the
         * node sides.
         */
        double write(double offset) {
            double minX = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (int v = 0; v < nbr.size(); v++) {
                // Frame and refinement-only vertices are skipped so they do not widen the part.
                if (vertexNode.get(v) != null || isDrawn(v)) {
                    minX = Math.min(minX, x[v]);
                    maxY = Math.max(maxY, y[v]);
                }
            }
            // whole grid steps keep the grid points on the grid
            int grid = network.getGridSize();
            // Moves the leftmost drawn x to the offset or a little past it in whole grid steps:
            // offset 95, minX 0 and grid 10 give dx 100.
            double dx = grid > 0 ? Math.ceil((offset - minX) / grid) * grid : offset - minX;
            if (grid > 0) {
                // The y axis flips to y' = maxY - y; a maxY on the grid keeps gridded y values on
                // the grid after the flip.
                maxY = Math.ceil(maxY / grid) * grid;
            }
            double right = offset;
            for (java.util.Iterator it = boxes.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                Node n = (Node) entry.getKey();
                int[] corner = (int[]) ((Object[]) entry.getValue())[0];
                double left;
                double top;
                if (placed.contains(n)) {
                    left = x[ref(n)] + dx;
                    // y[ref] is the node's bottom in y-up coordinates; after the flip the top is
                    // maxY - bottom - height.
                    top = maxY - y[ref(n)] - g.getHeight(n);
                } else {
                    // The box spans from the west corner x to the east corner x and from the south
                    // corner y to the north corner y.
                    double w = x[corner[0]] - x[corner[2]];
                    double h = y[corner[1]] - y[corner[3]];
                    left = x[corner[2]] + dx + (w - g.getWidth(n)) / 2;
                    top = maxY - y[corner[1]] + (h - g.getHeight(n)) / 2;
                    if (grid > 0) {
                        // the centre (or the lower left corner) onto the nearest grid point
                        double sx = network.isCenterNodes() ? g.getWidth(n) / 2 : 0;
                        // Without centring sy is the height, so top + sy is the lower edge in
                        // y-down terms, which puts the lower left corner on the grid.
                        double sy = network.isCenterNodes() ? g.getHeight(n) / 2 : g.getHeight(n);
                        left = Math.round((left + sx) / grid) * grid - sx;
                        top = Math.round((top + sy) / grid) * grid - sy;
                    }
                }
                g.setLocation(n, left, top);
                right = Math.max(right, left + g.getWidth(n));
            }
            for (java.util.Iterator it = points.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                int v = ((Integer) entry.getValue()).intValue();
                g.setCenter((Node) entry.getKey(), x[v] + dx, maxY - y[v]);
            }
            for (java.util.Iterator it = bends.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                List chain = (List) entry.getValue();
                Point2[] route = new Point2[chain.size()];
                for (int i = 0; i < route.length; i++) {
                    int v = ia(chain, i);
                    route[i] = new Point2(x[v] + dx, maxY - y[v]);
                    right = Math.max(right, route[i].x);
                }
                Edge e = (Edge) entry.getKey();
                List path = new ArrayList(Arrays.asList(route));
                // reachNode adds only at the front of the path; reversing lets it add at the
                // target end, and reversing back restores the order.
                reachNode(path, e.source(), ia(chain, 0));
                java.util.Collections.reverse(path);
                reachNode(path, e.target(), ia(chain, chain.size() - 1));
                java.util.Collections.reverse(path);
                routes.set(e, path.toArray(new Point2[path.size()]));
            }
            return right;
        }

        /**
         * Lets a route that starts on the side of a box larger than its node start on the node
         * itself: straight on for a node with a place of its own (its ports face it); for a node
         * in the middle of its box the ports of a box side go evenly spread onto the node side, in
         * their order, with a jog inside the empty box. The jogs lie closer to the box side than
         * the ports keep from its corners, those of the outer ports nearer the node, so that no
         * two routes meet.
         */
        private void reachNode(List path, Node n, int port) {
            // Crossings and bends have no box, and the route already ends on them.
            if (!boxes.containsKey(n)) {
                return;
            }
            Point2 p = (Point2) path.get(0);
            Point2 q = (Point2) path.get(1);
            double left = g.getX(n);
            double top = g.getY(n);
            double right = left + g.getWidth(n);
            double bottom = top + g.getHeight(n);
            boolean horizontal = Math.abs(q.x - p.x) > Math.abs(q.y - p.y);
            // the rank of the port on its box side from the top (from the left) and the port count
            List sides = (List) ((Object[]) boxes.get(n))[1];
            int k = 0;
            int count = 0;
            for (int d = 0; d < 4; d++) {
                List vs = (List) sides.get(d);
                if (vs.contains(Integer.valueOf(port))) {
                    count = vs.size();
                    for (int i = 0; i < count; i++) {
                        int w = ia(vs, i);
                        // The rank of the port counted from the top (y is still upward here) or
                        // from the left.
                        if (horizontal ? y[w] > y[port] : x[w] < x[port]) {
                            k++;
                        }
                    }
                }
            }
            List start = new ArrayList();
            if (horizontal) {
                double side = q.x > p.x ? right : left;
                // The port already lies on the node side, because the box fits the node there.
                if (Math.abs(side - p.x) < 1e-9) {
                    return;
                }
                // A placed node is reached straight on; otherwise the port takes place k of count
                // along the node side.
                double along = placed.contains(n) ? p.y : top + (bottom - top) * (k + 1) / (count + 1);
                start.add(new Point2(side, along));
                if (Math.abs(along - p.y) > 1e-9) {
                    // With 3 ports and gap 10 the jogs lie 2.5, 5 or 7.5 from the box side, inside
                    // the gap the ports keep from the corners.
                    double mid = p.x + Math.signum(side - p.x) * minPortGap() * (along > p.y ? count - k : k + 1) / (count + 1);
                    start.add(new Point2(mid, along));
                    start.add(new Point2(mid, p.y));
                }
            } else {
                double side = q.y > p.y ? bottom : top;
                if (Math.abs(side - p.y) < 1e-9) {
                    return;
                }
                double along = placed.contains(n) ? p.x : left + (right - left) * (k + 1) / (count + 1);
                start.add(new Point2(along, side));
                if (Math.abs(along - p.x) > 1e-9) {
                    double mid = p.y + Math.signum(side - p.y) * minPortGap() * (along > p.x ? count - k : k + 1) / (count + 1);
                    start.add(new Point2(along, mid));
                    start.add(new Point2(p.x, mid));
                }
            }
            // Added at the front, so the route runs from the node side over the jog points to the
            // box port.
            path.addAll(0, start);
        }

        /** Whether an edge turns at the vertex. */
        private boolean isBend(int v) {
            int dirs = 0;
            for (int d = 0; d < 4; d++) {
                int id = nb(v)[d];
                if (id >= 0 && ia(ekind, id) == SEGMENT) {
                    dirs |= 1 << d;
                }
            }
            // 5 is east plus west and 10 is north plus south, a straight pass; every other
            // non-empty set counts as a bend, a single direction included.
            return dirs != 0 && dirs != 5 && dirs != 10;
        }

        /** Whether the vertex belongs to the drawing (not the frame or a refinement point). */
        private boolean isDrawn(int v) {
            for (int d = 0; d < 4; d++) {
                int id = nb(v)[d];
                if (id >= 0 && ia(ekind, id) == SEGMENT) {
                    return true;
                }
            }
            return false;
        }
    }
}
