package dalrarel.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Splits the free space of a drawing into sights. The horizontal sights hold vertical segments: the
 * space is cut into columns at every left and right node border, each column into the gaps between
 * the nodes in it, and neighbouring gaps with the same two bounding nodes are joined. The vertical
 * sights are made the same way with rows. So a segment that passes no node lies in exactly one sight,
 * and the sights on one side of a node cover that side. The space covered is the box around the
 * nodes and the routes of the edges (except the edges given to the constructor), grown by a border of
 * the spacing or four times the scale, whichever is more.
 */
class SightBuilder {
    /** Mode: one sight for each stretch of gaps between the same two nodes. */
    static final byte MODE_NODE_PAIRS = 8;
    /**
     * Borders and cuts closer than this count as one.
     */
    private static final double EPS = 1e-6;

    private final LayoutGraph graph;
    private final EdgeList excluded;
    private int spacing;
    private double scale;
    private boolean enabled;
    private byte mode = MODE_NODE_PAIRS;
    private NodeList2 horizontal;
    private NodeList2 vertical;
    private NodeMap nodeSights;
    private NodeMap edgeSights;
    private NodeMap nodeSegments;

    /** excluded: edges whose routes do not widen the covered space. */
    SightBuilder(LayoutGraph graph, EdgeList excluded) {
        this.graph = graph;
        this.excluded = excluded;
    }

    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    void setScale(double scale) {
        this.scale = scale;
    }

    /** Without enabling, build gives no sights. */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setMode(byte mode) {
        // Any other mode throws, so mode always holds MODE_NODE_PAIRS.
        if (mode != MODE_NODE_PAIRS) {
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        this.mode = mode;
    }

    void build() {
        horizontal = new NodeList2();
        vertical = new NodeList2();
        nodeSights = DataMapFactory.createNodeMap();
        edgeSights = DataMapFactory.createNodeMap();
        nodeSegments = DataMapFactory.createNodeMap();
        List boxes = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // Every node gets an EdgeSights even when build stops below, so getEdgeSights has an
            // entry for each node.
            edgeSights.set(n, new EdgeSights());
            // Bounds are read as min x, min y, max x, max y.
            boxes.add(new Box(n, RoutingCore.box(graph, n, 0)));
        }
        // Disabled or without nodes, the lists and maps are empty but not null.
        if (!enabled || boxes.isEmpty()) {
            return;
        }
        double[] area = area(boxes);
        sweep(boxes, area, true, horizontal);
        sweep(boxes, area, false, vertical);
        linkNeighbors(horizontal);
        linkNeighbors(vertical);
        for (Iterator v = vertical.iterator(); v.hasNext();) {
            Sight s = (Sight) v.next();
            NodeList2 crossing = new NodeList2();
            for (Iterator h = horizontal.iterator(); h.hasNext();) {
                Sight t = (Sight) h.next();
                // Only a true overlap, by more than EPS on both axes, counts; sights that only
                // touch at an edge or corner do not.
                if (t.minPoint.x < s.maxPoint.x - EPS && s.minPoint.x < t.maxPoint.x - EPS
                        && t.minPoint.y < s.maxPoint.y - EPS && s.minPoint.y < t.maxPoint.y - EPS) {
                    crossing.add(t);
                }
            }
            // Every vertical sight gets a list, which may be empty.
            nodeSegments.set(s, crossing);
        }
    }

    /** The horizontal sights, in the order of their columns. */
    NodeList2 getHorizontal() {
        return horizontal;
    }

    /** The vertical sights, in the order of their rows. */
    NodeList2 getVertical() {
        return vertical;
    }

    /** Sight to the {@link EdgeSights} of the nodes that bound it. */
    NodeMap2 getNodeSights() {
        return nodeSights;
    }

    /** Node to the {@link EdgeSights} of the sights beside its sides. */
    NodeMap2 getEdgeSights() {
        return edgeSights;
    }

    /** Vertical sight to the list of horizontal sights that overlap it. */
    NodeMap2 getNodeSegments() {
        return nodeSegments;
    }

    private double[] area(List boxes) {
        // Starts inverted so the first box sets every bound.
        double[] a = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Iterator it = boxes.iterator(); it.hasNext();) {
            double[] b = ((Box) it.next()).bounds;
            a[0] = Math.min(a[0], b[0]);
            a[1] = Math.min(a[1], b[1]);
            a[2] = Math.max(a[2], b[2]);
            a[3] = Math.max(a[3], b[3]);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (excluded.contains(e)) {
                continue;
            }
            Point2[] path = graph.getPath(e).getPoints();
            for (int i = 0; i < path.length; i++) {
                a[0] = Math.min(a[0], path[i].x);
                a[1] = Math.min(a[1], path[i].y);
                a[2] = Math.max(a[2], path[i].x);
                a[3] = Math.max(a[3], path[i].y);
            }
        }
        // Spacing 10 and scale 5 give a border of max(10, 20) = 20.
        double border = Math.max(spacing, 4 * scale);
        a[0] -= border;
        a[1] -= border;
        a[2] += border;
        a[3] += border;
        return a;
    }

    /**
     * Cuts the area into columns (horizontal true; rows otherwise), each column into the gaps between
     * its nodes, and joins the gaps of neighbouring columns that have the same bounding nodes and span.
     */
    private void sweep(List boxes, double[] area, boolean horizontalSights, NodeList2 result) {
        // a1 is the axis cut into columns (x for horizontal sights); b1 is the axis the gaps run
        // along.
        final int a1 = horizontalSights ? 0 : 1;
        final int b1 = horizontalSights ? 1 : 0;
        List cutList = new ArrayList();
        cutList.add(area[a1]);
        cutList.add(area[a1 + 2]);
        for (Iterator it = boxes.iterator(); it.hasNext();) {
            double[] b = ((Box) it.next()).bounds;
            cutList.add(Math.max(area[a1], Math.min(area[a1 + 2], b[a1])));
            cutList.add(Math.max(area[a1], Math.min(area[a1 + 2], b[a1 + 2])));
        }
        // Cuts less than EPS apart merge into one.
        double[] cuts = unique(cutList);
        List sorted = new ArrayList(boxes);
        // Sorted by their low bound along the column so each column is scanned from low to high.
        java.util.Collections.sort(sorted, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(((Box) o1).bounds[b1], ((Box) o2).bounds[b1]);
            }
        });
        List gaps = new ArrayList();
        Map open = new HashMap();
        for (int k = 0; k + 1 < cuts.length; k++) {
            // Every box border is a cut (within EPS), so a box either spans a whole column or
            // misses it; testing the midpoint decides which without touching the borders.
            double mid = (cuts[k] + cuts[k + 1]) / 2;
            Map next = new HashMap();
            double bound = area[b1];
            Node boundNode = null;
            for (Iterator it = sorted.iterator(); it.hasNext();) {
                Box box = (Box) it.next();
                double[] b = box.bounds;
                if (!(b[a1] < mid && mid < b[a1 + 2])) {
                    continue;
                }
                // A box that starts within EPS of the bound, or overlaps what came before, opens
                // no gap.
                if (b[b1] > bound + EPS) {
                    addGap(gaps, open, next, boundNode, box.node, bound, b[b1], cuts[k], cuts[k + 1]);
                }
                // The bound only grows, so a box nested in an earlier one keeps the earlier node
                // as bound; ties go to the later box.
                if (b[b1 + 2] >= bound) {
                    bound = b[b1 + 2];
                    boundNode = box.node;
                }
            }
            // The last gap runs to the area border and has no high node.
            if (area[b1 + 2] > bound + EPS) {
                addGap(gaps, open, next, boundNode, null, bound, area[b1 + 2], cuts[k], cuts[k + 1]);
            }
            // Only gaps open in the column just scanned can be continued; a gap broken by one
            // column starts anew after it.
            open = next;
        }
        for (Iterator it = gaps.iterator(); it.hasNext();) {
            Gap g = (Gap) it.next();
            Sight s = horizontalSights ? new Sight(true, new Point2(g.min, g.lower), new Point2(g.max, g.upper))
                    : new Sight(false, new Point2(g.lower, g.min), new Point2(g.upper, g.max));
            EdgeSights bounds = new EdgeSights();
            if (g.lowNode != null) {
                (horizontalSights ? bounds.top : bounds.left).add(g.lowNode);
                EdgeSights at = (EdgeSights) edgeSights.get(g.lowNode);
                (horizontalSights ? at.bottom : at.right).add(s);
            }
            if (g.highNode != null) {
                (horizontalSights ? bounds.bottom : bounds.right).add(g.highNode);
                EdgeSights at = (EdgeSights) edgeSights.get(g.highNode);
                (horizontalSights ? at.top : at.left).add(s);
            }
            nodeSights.set(s, bounds);
            result.add(s);
        }
    }

    // continues the open gap with the same bounds, or starts a new one
    private static void addGap(List gaps, Map open, Map next, Node lowNode, Node highNode, double lower, double upper,
            double min, double max) {
        // Gaps join only when both nodes and both bounds match exactly; the key list compares them
        // with equals, and null nodes are allowed.
        List key = Arrays.asList(new Object[] {lowNode, highNode, new Double(lower), new Double(upper)});
        Gap g = (Gap) open.get(key);
        if (g == null) {
            g = new Gap(lowNode, highNode, lower, upper, min);
            gaps.add(g);
        }
        g.max = max;
        next.put(key, g);
    }

    // links the sights that touch at a track bound and share part of their span
    private static void linkNeighbors(NodeList2 sights) {
        for (Iterator i = sights.iterator(); i.hasNext();) {
            Sight s = (Sight) i.next();
            for (Iterator j = sights.iterator(); j.hasNext();) {
                Sight t = (Sight) j.next();
                // Each ordered pair is tested, and a match is recorded on both sights.
                if (Math.abs(t.getMax() - s.getMin()) < EPS && t.getLower() < s.getUpper() - EPS
                        && s.getLower() < t.getUpper() - EPS) {
                    s.lowerNeighbors.add(t);
                    t.upperNeighbors.add(s);
                }
            }
        }
    }

    private static double[] unique(List values) {
        double[] all = new double[values.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = ((Double) values.get(i)).doubleValue();
        }
        Arrays.sort(all);
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            // Values 10, 10.0000001 and 20 become 10 and 20.
            if (n == 0 || all[i] - all[n - 1] > EPS) {
                all[n++] = all[i];
            }
        }
        return Arrays.copyOf(all, n);
    }

    private static class Box {
        final Node node;
        final double[] bounds;

        Box(Node node, double[] bounds) {
            this.node = node;
            this.bounds = bounds;
        }
    }

    // a gap between two nodes (or the area border) over the columns from min to max
    private static class Gap {
        final Node lowNode;
        final Node highNode;
        final double lower;
        final double upper;
        final double min;
        double max;

        Gap(Node lowNode, Node highNode, double lower, double upper, double min) {
            this.lowNode = lowNode;
            this.highNode = highNode;
            this.lower = lower;
            this.upper = upper;
            this.min = min;
        }
    }
}
