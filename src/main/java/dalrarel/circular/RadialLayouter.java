package dalrarel.circular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.graph.algo.PlacementStrategy;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.shortestpath.ComponentCounter;

/**
 * Circular layout. The graph is cut into its biconnected components ({@link TreeOrderer}). The
 * nodes of each component with more than one edge go on a circle of their own; every other node is
 * a partition of its own. The partitions then hang from each other as a tree, like balloons, from
 * the largest component: each lies outside the one it hangs from, in the direction of the node that
 * joins them and turned so that its own joining node faces back, as far out as needed to keep the
 * spacing to its siblings. A circle that hangs from a cut vertex on another circle has that cut
 * vertex on it too: the two circles meet there. Edges are straight.
 * <p>
 * How the nodes of one partition go on a circle is {@link #layoutRadially}: here in their order,
 * starting at the set angle, on the smallest circle that keeps neighbours the gap apart; a
 * subclass may place them differently.
 */
public abstract class RadialLayouter extends AbstractGroupLayouter {
    /** The graph being laid out. */
    protected LayoutGraph graph;
    /** Whether the nodes of a circle are spread at equal angles. */
    protected boolean balanced;
    /** Whether the layout starts from the current drawing. */
    protected boolean incremental;
    /** The least distance between neighbours on a circle. */
    protected double gap = 20;
    /** The least distance between nodes inside a circle. */
    protected double margin = 20;
    /** The least distance between partitions; also the radius a subset starts from. */
    protected double spacing = 40;
    /** The length of circle the nodes of the current partition need, gaps included. */
    protected double perimeter;
    /**
     * doLayoutCore resets this to 0 before each circle, so all partition offsets share one frame.
     */
    private double angle;
    private final PlacementStrategy placement = new PlacementStrategy();

    /** The order of the nodes around a circle. */
    PlacementStrategy getPlacement() {
        return placement;
    }

    /** The angle (radians, from the x axis towards y) of the first node of the next circle. */
    void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Puts the nodes, in their order, on a circle around the centre of the placement (the origin
     * unless it is centred elsewhere), the first at the set angle: each neighbour pair gets an arc
     * in proportion to the room it needs (equal arcs when balanced), and the radius is the least
     * that keeps the node boxes of neighbours the gap apart, at least minRadius. Returns the radius.
     */
    double layoutRadially(NodeCursor nodes, double minRadius) {
        return place(nodes, minRadius, balanced, 0);
    }

    /** Puts the nodes at equal angles on the circle they need, its radius grown by offset. */
    void layoutSubset(NodeCursor nodes, double offset) {
        place(nodes, 0, true, offset);
    }

    private double place(NodeCursor nodes, double minRadius, boolean equal, double offset) {
        List list = new ArrayList();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            list.add(nodes.node());
        }
        int n = list.size();
        Point2 c = placement instanceof CenteredPlacement ? ((CenteredPlacement) placement).getCenter() : Point2.ORIGIN;
        // An empty cursor places nothing and reports radius 0.
        if (n == 0) {
            return 0;
        }
        double[] need = new double[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // The room for the pair i, i+1 is half of both diagonals plus the gap; the last node
            // pairs with the first. For example, diagonals 50 and 30 with gap 20 give 60.
            need[i] = (diagonal((Node) list.get(i)) + diagonal((Node) list.get((i + 1) % n))) * 0.5 + gap;
            sum += need[i];
        }
        double radius = minRadius;
        double[] arc = new double[n];
        for (int i = 0; i < n; i++) {
            // Either way the arcs add up to a full turn.
            arc[i] = equal ? 2 * Math.PI / n : 2 * Math.PI * need[i] / sum;
            if (n > 1) {
                // A chord over arc α at radius r is 2r·sin(α/2), so this is the least r whose
                // chord is need[i]. For example, need 60 on arc π/3 gives 60. A single node has no
                // neighbour and stays at minRadius.
                radius = Math.max(radius, need[i] / (2 * Math.sin(arc[i] * 0.5)));
            }
        }
        // The offset is added after the minimum is taken, so a subset's circle is exactly offset
        // wider than it needs.
        radius += offset;
        double a = angle;
        for (int i = 0; i < n; i++) {
            graph.setCenter((Node) list.get(i), c.x + radius * Math.cos(a), c.y + radius * Math.sin(a));
            a += arc[i];
        }
        return radius;
    }

    private double diagonal(Node n) {
        return Math.hypot(graph.getWidth(n), graph.getHeight(n));
    }

    protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    protected void doLayoutCore(LayoutGraph graph) {
        this.graph = graph;
        if (graph.isEmpty()) {
            return;
        }
        // With no edges, the orderer is never run.
        if (graph.edgeCount() == 0) {
            // no components to cut: the nodes go on one circle, a single node at the origin
            setAngle(0);
            layoutRadially(graph.nodes(), 0);
            return;
        }
        TreeOrderer orderer = new TreeOrderer(graph);
        orderer.run(TreeOrderer.MODE_SIMPLE);
        orderer.restoreGraph();
        Part root = buildParts(orderer);
        List parts = new ArrayList();
        collect(root, parts);
        // collect lists parents before their children, so each circle and its own radius are fixed
        // first.
        for (int i = 0; i < parts.size(); i++) {
            layoutCircle((Part) parts.get(i));
        }
        // In reverse order every child is arranged, and its extent known, before its parent uses
        // it in arrange.
        for (int i = parts.size() - 1; i >= 0; i--) {
            arrange((Part) parts.get(i));
        }
        place(root, 0, 0, 0);
        GroupPlacer.resetPaths(graph, true);
    }

    /**
     * The partitions as a tree: a partition per group node of the orderer, except that a cut vertex
     * goes on the circle of the component above it, or, when it is a partition of its own, shares
     * one with its first component below; a component below a cut vertex on a circle holds the cut
     * vertex too, and the partitions hanging from a cut vertex hang from its circle.
     */
    private Part buildParts(TreeOrderer orderer) {
        NodeMap cut = graph.createNodeMap();
        // Only the cut-vertex flags in cut are used; the per-edge component numbers are thrown
        // away.
        ComponentCounter.countComponents(graph, DataMapFactory.create(new int[graph.edgeCount()]), cut);
        Node rootGroup = orderer.getRoot();
        Part root = new Part();
        root.nodes.addAll(orderer.getGroup(rootGroup));
        List queue = new ArrayList();
        // Breadth-first: each item pairs an orderer group with the partition its nodes went into.
        queue.add(new Object[] {rootGroup, root});
        while (!queue.isEmpty()) {
            Object[] item = (Object[]) queue.remove(0);
            Node group = (Node) item[0];
            Part part = (Part) item[1];
            NodeList own = orderer.getGroup(group);
            boolean atCut = own.size() == 1 && cut.getBool(own.peekFirst());
            for (Edge e = group.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node childGroup = e.target();
                EdgeList joining = orderer.getEdgeGroup(e);
                NodeList members = orderer.getGroup(childGroup);
                boolean cutBelow = members.size() == 1 && cut.getBool(members.peekFirst());
                // a component below the cut vertex, not a bridge to a leaf or to another cut vertex
                boolean component = atCut && !cutBelow && !(members.size() == 1 && members.peekFirst().degree() == 1);
                // && binds tighter than ||: (!atCut && cutBelow) || (component &&
                // part.nodes.size() == 1).
                if (!atCut && cutBelow || component && part.nodes.size() == 1) {
                    // a cut vertex of the component above, or a lone cut vertex (hanging through
                    // a bridge) and its component below: they share one circle
                    part.nodes.addAll(members);
                    // The child group is still visited with the same partition, so whatever hangs
                    // below it hangs from the shared circle.
                    queue.add(new Object[] {childGroup, part});
                    continue;
                }
                Part child = new Part();
                child.nodes.addAll(members);
                if (component) {
                    // a component hanging from a cut vertex of a circle: the cut vertex is on both
                    child.nodes.add(own.peekFirst());
                    child.attach = own.peekFirst();
                    child.anchor = own.peekFirst();
                    child.shared = true;
                } else {
                    Edge join = joining.peekFirst();
                    // The joining edge may point either way; attach is its end inside the child,
                    // anchor its end in the parent.
                    boolean sourceBelow = child.nodes.contains(join.source());
                    child.attach = sourceBelow ? join.source() : join.target();
                    child.anchor = sourceBelow ? join.target() : join.source();
                }
                part.children.add(child);
                queue.add(new Object[] {childGroup, child});
            }
        }
        graph.disposeNodeMap(cut);
        return root;
    }

    private static void collect(Part part, List parts) {
        parts.add(part);
        for (int i = 0; i < part.children.size(); i++) {
            collect((Part) part.children.get(i), parts);
        }
    }

    /** Puts the nodes of the partition on a circle around the origin and keeps their offsets. */
    private void layoutCircle(Part part) {
        GroupHider hider = new GroupHider(graph);
        // Only the partition stays visible, so orderNodes and graph.nodes() below see just its
        // nodes; unhideAll must follow or the rest stays hidden.
        hider.isolate(part.nodes, true);
        NodeList order = new NodeList(placement.orderNodes(graph));
        // Set before layoutRadially so an overriding subclass can read it.
        perimeter = 0;
        for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
            perimeter += diagonal(nc.node()) + gap;
        }
        setAngle(0);
        layoutRadially(order.nodes(), 0);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Point2 p = graph.getCenter(n);
            part.offsets.put(n, p);
            // own is the farthest centre plus half its diagonal, a disc about the origin covering
            // every box.
            part.own = Math.max(part.own, Math.hypot(p.x, p.y) + diagonal(n) * 0.5);
        }
        hider.unhideAll();
    }

    /**
     * Fixes the directions and distances of the partition's children in its own frame, and the
     * radius of the disc that holds the partition with everything hanging from it.
     */
    private void arrange(Part part) {
        int k = part.children.size();
        part.extent = part.own;
        if (k == 0) {
            return;
        }
        boolean single = part.nodes.size() == 1;
        Map byAnchor = new HashMap();
        for (int i = 0; i < k; i++) {
            Part child = (Part) part.children.get(i);
            if (single) {
                // one node: the children are spread around it, away from the side of the parent
                child.angle = part.attach == null ? 2 * Math.PI * i / k : Math.PI + 2 * Math.PI * (i + 1) / (k + 1);
            } else {
                Point2 p = (Point2) part.offsets.get(child.anchor);
                child.angle = Math.atan2(p.y, p.x);
                List same = (List) byAnchor.get(child.anchor);
                if (same == null) {
                    same = new ArrayList();
                    byAnchor.put(child.anchor, same);
                }
                same.add(child);
            }
            // This clears this partition's disc, the spacing and the child's whole disc; it needs
            // child.extent, hence the reverse order above.
            child.distance = part.own + spacing + child.extent;
            if (child.shared) {
                // the half angle its other nodes take as seen from the cut vertex
                Point2 q = (Point2) child.offsets.get(child.anchor);
                for (NodeCursor nc = child.nodes.nodes(); nc.ok(); nc.next()) {
                    Point2 v = (Point2) child.offsets.get(nc.node());
                    double dx = v.x - q.x;
                    double dy = v.y - q.y;
                    if (nc.node() != child.anchor) {
                        // -q points from the cut vertex to the child's centre. IEEEremainder wraps
                        // the difference into [-π, π], so off is the node's deviation from that
                        // axis.
                        double off = Math.abs(Math.IEEEremainder(Math.atan2(dy, dx) - Math.atan2(-q.y, -q.x), 2 * Math.PI));
                        // The atan adds the half angle the node's box plus gap takes at its
                        // distance from the cut vertex.
                        child.half = Math.max(child.half, off + Math.atan((diagonal(nc.node()) + gap) / 2 / Math.hypot(dx, dy)));
                    }
                }
            }
        }
        for (Object o : byAnchor.values()) {
            List same = (List) o;
            double total = 0;
            boolean shared = false;
            for (int j = 0; j < same.size(); j++) {
                Part c = (Part) same.get(j);
                // 0.3 rad is the half angle assumed for a child that does not share its anchor.
                total += c.shared ? c.half : 0.3;
                shared |= c.shared;
            }
            // Starting at -total centres the fan on the anchor direction; each child takes twice
            // its half angle.
            double from = -total;
            for (int j = 0; j < same.size(); j++) {
                Part c = (Part) same.get(j);
                if (!shared) {
                    // Children spaced 0.4 rad apart around the anchor direction. For example,
                    // three children get -0.4, 0 and +0.4.
                    c.angle += (j - (same.size() - 1) * 0.5) * 0.4;
                    continue;
                }
                // where circles share the cut vertex, they meet the parent's at it, outside it, side
                // by side with the other partitions hanging from it
                Point2 p = (Point2) part.offsets.get(c.anchor);
                Point2 q = (Point2) c.offsets.get(c.anchor);
                double half = c.shared ? c.half : 0.3;
                // A sharing child's centre lies at its own cut-vertex radius from the cut vertex;
                // any other keeps its distance beyond the anchor.
                double reach = c.shared ? Math.hypot(q.x, q.y) : c.distance - Math.hypot(p.x, p.y);
                c.turn = c.angle + from + half;
                from += 2 * half;
                double cx = p.x + reach * Math.cos(c.turn);
                double cy = p.y + reach * Math.sin(c.turn);
                // Converted back to direction and distance from this partition's centre.
                c.angle = Math.atan2(cy, cx);
                c.distance = Math.hypot(cx, cy);
            }
        }
        List sorted = new ArrayList(part.children);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Part) a).angle, ((Part) b).angle);
            }
        });
        // move neighbouring children outwards until their discs keep the spacing
        for (int round = 0; round < 200 && k > 1; round++) {
            boolean apart = true;
            for (int i = 0; i < k; i++) {
                Part a = (Part) sorted.get(i);
                Part b = (Part) sorted.get((i + 1) % k);
                double d = Math.hypot(a.distance * Math.cos(a.angle) - b.distance * Math.cos(b.angle),
                        a.distance * Math.sin(a.angle) - b.distance * Math.sin(b.angle));
                // Two sharing circles are never moved; in a mixed pair only the non-sharing one
                // moves out.
                if (d < a.extent + b.extent + spacing && !(a.shared && b.shared)) {
                    // a circle sharing a cut vertex stays at it
                    a.distance *= a.shared ? 1 : 1.1;
                    b.distance *= b.shared ? 1 : 1.1;
                    apart = false;
                }
            }
            if (apart) {
                break;
            }
        }
        for (int i = 0; i < k; i++) {
            Part child = (Part) part.children.get(i);
            part.extent = Math.max(part.extent, child.distance + child.extent);
        }
    }

    /** Puts the partition's centre at (x, y), turned by rotation, and its children around it. */
    private void place(Part part, double x, double y, double rotation) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        for (NodeCursor nc = part.nodes.nodes(); nc.ok(); nc.next()) {
            Point2 p = (Point2) part.offsets.get(nc.node());
            graph.setCenter(nc.node(), x + p.x * cos - p.y * sin, y + p.x * sin + p.y * cos);
        }
        for (int i = 0; i < part.children.size(); i++) {
            Part child = (Part) part.children.get(i);
            double a = child.angle + rotation;
            double cx = x + child.distance * Math.cos(a);
            double cy = y + child.distance * Math.sin(a);
            // the child's joining node faces back towards this partition
            double facing = Math.PI;
            if (child.nodes.size() > 1) {
                Point2 p = (Point2) child.offsets.get(child.attach);
                facing = Math.atan2(p.y, p.x);
            }
            // The rotation sends the attach node's direction to a + π, back towards this centre.
            // For example, attach at π/2 and a = 0 give rotation π/2, which puts attach at π. With
            // turn, the shared cut vertex lands on the parent's copy of it.
            place(child, cx, cy, (child.shared ? child.turn + rotation : a) + Math.PI - facing);
        }
    }

    /** A partition: its nodes with their offsets from its centre, and the partitions hanging from it. */
    private static class Part {
        final NodeList nodes = new NodeList();
        /**
         * Node to offset from the partition centre, in the unrotated frame of layoutCircle.
         */
        final Map offsets = new HashMap();
        final List children = new ArrayList();
        /** The node of this partition that joins it to its parent, and the parent's node it joins. */
        Node attach;
        Node anchor;
        /** Whether it holds its anchor too, turned about it to the direction turn; the half angle it takes there. */
        boolean shared;
        double turn;
        double half;
        /** The radius of the disc of its own nodes, and of the disc with all hanging from it. */
        double own;
        double extent;
        /** Direction and distance of its centre from the parent's centre, in the parent's frame. */
        double angle;
        double distance;
    }

    /**
     * A placement around a centre: the nodes go around the circle in the order of their angles as
     * seen from the centre.
     */
    public static class CenteredPlacement extends PlacementStrategy {
        private Point2 center = Point2.ORIGIN;

        public Point2 getCenter() {
            return center;
        }

        public void setCenter(Point2 center) {
            this.center = center;
        }

        public NodeCursor orderNodes(GraphFlags graph) {
            // The graph must be a LayoutGraph; any other GraphFlags fails this cast.
            final LayoutGraph g = (LayoutGraph) graph;
            List nodes = new ArrayList(new NodeList(graph.nodes()));
            Collections.sort(nodes, new Comparator() {
                public int compare(Object a, Object b) {
                    return Double.compare(angleOf(g, (Node) a), angleOf(g, (Node) b));
                }
            });
            // Ascending atan2, so the order starts just past the negative x axis and runs
            // counter-clockwise.
            return new NodeList(nodes.iterator()).nodes();
        }

        private double angleOf(LayoutGraph g, Node n) {
            return Math.atan2(g.getCenterY(n) - center.y, g.getCenterX(n) - center.x);
        }
    }
}
