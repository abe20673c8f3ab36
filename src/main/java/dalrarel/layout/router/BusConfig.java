package dalrarel.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Segment;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Chooses the backbone candidates of a bus and puts a terminal node on each (see {@link PortInfo}).
 * Without fixed routes, a candidate is a horizontal or vertical line of free space across the
 * stretch of the bus nodes: the line that keeps twice the bus clearance from every node and lies nearest
 * to the median of the node centres, which makes the sum of the distances to the centres least.
 * The best horizontal and the best vertical line compete by that sum, and the cheaper ones become
 * candidates, as many as the route count. A line that had to move out of the box of the nodes grown
 * by twice the clearance is penalized. With fixed routes, every run of their segments becomes a candidate.
 */
class BusConfig {
    /**
     * The tolerance keeps a line lying exactly twice the clearance from the node box from being
     * penalized.
     */
    private static final double EPS = 1e-6;
    private final BusRouter router;
    private double busWidth;
    private int routeCount;
    private boolean compact;

    BusConfig(BusRouter router) {
        this.router = router;
    }

    /** The length of a terminal bar. */
    void setBusWidth(double busWidth) {
        this.busWidth = busWidth;
    }

    double getBusWidth() {
        return busWidth;
    }

    /** How many candidates a bus without fixed routes gets. */
    void setRouteCount(int routeCount) {
        this.routeCount = routeCount;
    }

    int getRouteCount() {
        return routeCount;
    }

    /** With compact on, a terminal bar is no longer than the stretch of its bus nodes. */
    void setCompact(boolean compact) {
        this.compact = compact;
    }

    /** The candidates for the bus nodes of the cursor, best first; their terminals are new nodes of graph. */
    List createBackbones(LayoutGraph graph, NodeCursor busNodes) {
        // Copied into a list because both directions go through the nodes.
        NodeList nodes = new NodeList(busNodes);
        List candidates = new ArrayList();
        // k 0 is horizontal and k 1 is vertical. There are at most two candidates, so a route
        // count above 2 still yields two.
        for (int k = 0; k < 2; k++) {
            Candidate c = bestLine(graph, nodes, k == 0);
            if (c != null) {
                candidates.add(c);
            }
        }
        // The cheaper candidate comes first. On equal cost the sort is stable, so horizontal stays
        // first.
        Collections.sort(candidates, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Candidate) a).cost, ((Candidate) b).cost);
            }
        });
        List result = new ArrayList();
        // Terminals are made only for the candidates kept. A route count of 0 returns an empty
        // list and adds no node.
        for (Iterator it = candidates.iterator(); it.hasNext() && result.size() < routeCount;) {
            Candidate c = (Candidate) it.next();
            result.add(createTerminal(graph, c.line, c.horizontal, c.size, c.penalized, c.center));
        }
        return result;
    }

    /** A candidate for each run: runs[0] holds horizontal, runs[1] vertical segments. */
    List buildBackbones(LayoutGraph graph, List[] runs) {
        // Every run becomes a candidate whatever the route count is. None is penalized, and each
        // bar is centred on its segment.
        List result = new ArrayList();
        for (int k = 0; k < runs.length; k++) {
            for (Iterator it = runs[k].iterator(); it.hasNext();) {
                Segment s = (Segment) it.next();
                boolean horizontal = k == 0;
                double length = s.getLength();
                Point2 mid = new Point2((s.getX1() + s.getX2()) / 2, (s.getY1() + s.getY2()) / 2);
                result.add(createTerminal(graph, s, horizontal, length, false, horizontal ? mid.x : mid.y));
            }
        }
        return result;
    }

    // the terminal: a bar of the given length on the line, centred at center along it
    private static PortInfo createTerminal(LayoutGraph graph, Segment line, boolean horizontal, double size,
            boolean penalized, double center) {
        // The node has zero thickness, and its location is its upper left corner. A bar of 40
        // centred at 100 spans 80 to 120.
        Node n = graph.createNode();
        if (horizontal) {
            graph.setSize(n, size, 0);
            graph.setLocation(n, center - size / 2, line.getY1());
        } else {
            graph.setSize(n, 0, size);
            graph.setLocation(n, line.getX1(), center - size / 2);
        }
        return new PortInfo(n, line, horizontal, size, penalized);
    }

    /**
     * The best line of the given direction for the nodes, or null when there are none. The line
     * runs across the stretch of the nodes and the bar, keeps twice the clearance from all node boxes, and
     * lies as near to the median of the node centres as it can.
     */
    Candidate bestLine(LayoutGraph graph, NodeList nodes, boolean horizontal) {
        if (nodes.isEmpty()) {
            return null;
        }
        double clearance = router.getBusClearance();
        double[] along = new double[nodes.size()];
        double[] across = new double[nodes.size()];
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        double acrossLo = Double.MAX_VALUE;
        double acrossHi = -Double.MAX_VALUE;
        int i = 0;
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next(), i++) {
            Node n = nc.node();
            Point2 c = graph.getCenter(n);
            along[i] = horizontal ? c.x : c.y;
            across[i] = horizontal ? c.y : c.x;
            double[] b = RoutingCore.box(graph, n, 0);
            lo = Math.min(lo, horizontal ? b[0] : b[1]);
            hi = Math.max(hi, horizontal ? b[2] : b[3]);
            acrossLo = Math.min(acrossLo, horizontal ? b[1] : b[0]);
            acrossHi = Math.max(acrossHi, horizontal ? b[3] : b[2]);
        }
        // The bar is centred at the median of the node centres along the line.
        double center = median(along);
        // Example: a bus width of 200 and nodes spanning 120 give a bar of 120 when compact is on.
        double size = compact ? Math.min(busWidth, hi - lo) : busWidth;
        // The stretch grows to hold the bar where the bar sticks out past the nodes.
        lo = Math.min(lo, center - size / 2);
        hi = Math.max(hi, center + size / 2);
        // the bands across the line where it would come nearer than twice the clearance to a node:
        // an edge from the line to a node keeps the clearance from both
        List bands = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Every node of the graph counts, the bus nodes included.
            double[] b = RoutingCore.box(graph, nc.node(), 2 * clearance);
            double b1 = horizontal ? b[0] : b[1];
            double b2 = horizontal ? b[2] : b[3];
            // Only nodes that overlap the stretch along the line can block it. The test is strict,
            // so a node that only touches an end does not block.
            if (b1 < hi && lo < b2) {
                bands.add(new double[] {horizontal ? b[1] : b[0], horizontal ? b[3] : b[2]});
            }
        }
        // The median across the line gives the least sum of distances; nearestFree then moves it
        // out of any blocked band.
        double position = nearestFree(bands, median(across));
        double cost = 0;
        for (int k = 0; k < across.length; k++) {
            cost += Math.abs(across[k] - position);
        }
        Segment line = horizontal ? new Segment(new Point2(lo, position), new Point2(hi, position))
                : new Segment(new Point2(position, lo), new Point2(position, hi));
        // Penalized when the line lies outside the box of the bus nodes grown by twice the
        // clearance.
        boolean penalized = position < acrossLo - 2 * clearance - EPS || position > acrossHi + 2 * clearance + EPS;
        return new Candidate(line, horizontal, size, penalized, center, cost);
    }

    /** The place nearest to wanted that lies inside none of the open bands. */
    static double nearestFree(List bands, double wanted) {
        double[] starts = new double[bands.size()];
        double[] ends = new double[bands.size()];
        // Sorts the caller's list in place.
        Collections.sort(bands, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((double[]) a)[0], ((double[]) b)[0]);
            }
        });
        // merge overlapping bands
        int n = 0;
        for (Iterator it = bands.iterator(); it.hasNext();) {
            double[] b = (double[]) it.next();
            // Bands merge only where they overlap. Touching bands stay apart, and their shared
            // border counts as free.
            if (n > 0 && b[0] < ends[n - 1]) {
                ends[n - 1] = Math.max(ends[n - 1], b[1]);
            } else {
                starts[n] = b[0];
                ends[n] = b[1];
                n++;
            }
        }
        for (int k = 0; k < n; k++) {
            if (starts[k] < wanted && wanted < ends[k]) {
                // Example: bands [0,10], [5,20] and [30,40] with wanted 12. The first two merge to
                // [0,20], and 20 is nearer than 0. On a tie the lower border wins.
                return wanted - starts[k] <= ends[k] - wanted ? starts[k] : ends[k];
            }
        }
        // With no bands, or wanted outside them all, wanted is returned as it is.
        return wanted;
    }

    private static double median(double[] values) {
        // Sorts a copy, so the caller's array keeps its order.
        double[] sorted = (double[]) values.clone();
        Arrays.sort(sorted);
        int m = sorted.length / 2;
        // For an even count the middle two are averaged: [1,3,5,9] gives 4. An empty array fails
        // here, so callers pass at least one value.
        return sorted.length % 2 == 1 ? sorted[m] : (sorted[m - 1] + sorted[m]) / 2;
    }

    /** A line found by {@link BusConfig#bestLine}, with the sum of the distances of the node centres to it. */
    static class Candidate {
        final Segment line;
        final boolean horizontal;
        final double size;
        final boolean penalized;
        final double center;
        final double cost;

        Candidate(Segment line, boolean horizontal, double size, boolean penalized, double center, double cost) {
            this.line = line;
            this.horizontal = horizontal;
            this.size = size;
            this.penalized = penalized;
            this.center = center;
            this.cost = cost;
        }
    }
}
