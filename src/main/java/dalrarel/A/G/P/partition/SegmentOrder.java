package dalrarel.A.G.P.partition;

import java.util.Comparator;

import app.collections.NodeList2;

/**
 * The order of the segments in a channel (by rising position) that avoids crossings. Two
 * overlapping segments are compared where one of them ends: a segment that ends first, turning
 * to the side of smaller positions, goes below the other, and one that turns to the side of
 * larger positions goes above it. The same holds where one of them starts. The side a segment
 * turns to follows from the direction of its neighbour in its route; the ends at the nodes turn
 * nowhere.
 */
class SegmentOrder implements Comparator {
    private static final double EPSILON = 1e-6;
    private final EdgeIndex index;

    SegmentOrder(NodeList2 channels, EdgeIndex index, LayoutContext context) {
        this.index = index;
    }

    public int compare(Object o1, Object o2) {
        Node2 a = (Node2) o1;
        Node2 b = (Node2) o2;
        int high = compareEnds(a.getRange().max(), side(a, true), b.getRange().max(), side(b, true), true);
        int low = compareEnds(a.getRange().min(), side(a, false), b.getRange().min(), side(b, false), false);
        return high != 0 ? high : low;
    }

    /**
     * Compares two segments at the ends of one kind: at the high ends the one that stops first
     * decides, at the low ends the one that starts last.
     */
    private static int compareEnds(double ea, int sa, double eb, int sb, boolean high) {
        boolean aFirst = high ? ea < eb - EPSILON : ea > eb + EPSILON;
        boolean bFirst = high ? eb < ea - EPSILON : eb > ea + EPSILON;
        if (aFirst) {
            return sa;
        }
        if (bFirst) {
            return -sb;
        }
        return Integer.signum(sa - sb);
    }

    /**
     * The side the neighbour at the high (or low) end of the segment lies on: -1 for smaller
     * positions, 1 for larger ones, 0 if there is none.
     */
    private int side(Node2 n, boolean highEnd) {
        if (n.getEdge() == null) {
            return 0;
        }
        EdgeRoute route = index.get(n.getEdge());
        if (route == null) {
            return 0;
        }
        // the next segment starts at the end the segment runs to
        boolean next = highEnd == n.isAscending();
        Node2 neighbour = route.segmentAt(n.getIndex() + (next ? 1 : -1));
        if (neighbour == null) {
            return 0;
        }
        if (next) {
            return neighbour.isAscending() ? 1 : -1;
        }
        return neighbour.isAscending() ? -1 : 1;
    }
}
