package dalrarel.layout.router;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeList2;
import dalrarel.graph.geom.Point2;

/**
 * A free channel of the drawing (see {@link RectNode}) with the route segments that run in it
 * (placements), the candidate tracks for the edge ends at the node on either side of it (slots), and
 * the placements of neighbouring channels that cross into it (crossings). Its span runs from
 * {@link #getLower()} to {@link #getUpper()}: the channel below (right of) a node starts at the
 * node's border with its lower bound. Where a method takes "lower", true means the end or slot
 * belongs to the node at the lower bound, false to the node at the upper bound.
 */
class Sight extends RectNode {
    /**
     * Coordinates closer than this count as equal.
     */
    private static final double EPS = 1e-6;

    /** The parallel sights that touch this one at its least track. */
    final NodeList2 lowerNeighbors = new NodeList2();
    /** The parallel sights that touch this one at its track bound. */
    final NodeList2 upperNeighbors = new NodeList2();

    private final NodeList2 placements = new NodeList2();
    /**
     * Placements of the channels that cross into this one, held so tryAssign can test corners
     * against them.
     */
    private final List crossings = new ArrayList();
    // slots for the node on the upper side (index 0) and the node on the lower side (index 1)
    private final NodeList2[] slots = new NodeList2[2];
    private boolean occupied;
    private boolean flag;

    Sight(boolean horizontal, Point2 minPoint, Point2 maxPoint) {
        super(horizontal, minPoint, maxPoint);
    }

    /** The low bound of the span (the top for a horizontal sight, the left for a vertical one). */
    double getLower() {
        return isHorizontal() ? minPoint.y : minPoint.x;
    }

    /** The high bound of the span. */
    double getUpper() {
        return isHorizontal() ? maxPoint.y : maxPoint.x;
    }

    /** Records a segment of e on the given track that spans from a to b. */
    Placement extend(Edge e, double track, double a, double b) {
        // Stored with start at most end, whichever way the segment runs.
        Placement p = new Placement(e, track, Math.min(a, b), Math.max(a, b));
        placements.add(p);
        return p;
    }

    /** The placements, or null when there is none. */
    Cursor2 placements() {
        // Callers must test for null rather than for an empty cursor.
        return placements.isEmpty() ? null : placements.cursor();
    }

    /** Orders the placements by track, then by start. */
    void sortPlacements() {
        placements.sort(new Comparator() {
            public int compare(Object a, Object b) {
                Placement p = (Placement) a;
                Placement q = (Placement) b;
                int c = Double.compare(p.track, q.track);
                return c != 0 ? c : Double.compare(p.start, q.start);
            }
        });
    }

    /** The placement of e, or null. */
    Placement getPlacement(Edge e) {
        for (Iterator it = placements.iterator(); it.hasNext();) {
            Placement p = (Placement) it.next();
            // Returns the first placement of e in list order; an edge may have several in one
            // sight.
            if (p.edge == e) {
                return p;
            }
        }
        return null;
    }

    /**
     * The placement of e at the node of the lower bound (lower true: the one that starts lowest) or
     * at the node of the upper bound (the one that reaches highest); null when e has none.
     */
    Placement findPlacement(Edge e, boolean lower) {
        Placement best = null;
        for (Iterator it = placements.iterator(); it.hasNext();) {
            Placement p = (Placement) it.next();
            // Ties keep the earlier placement.
            if (p.edge == e && (best == null || (lower ? p.start < best.start : p.end > best.end))) {
                best = p;
            }
        }
        return best;
    }

    void removePlacement(Placement p) {
        placements.remove(p);
    }

    void movePlacement(Placement p, double track) {
        // Only the track changes; the list keeps its order, so sortPlacements must run again where
        // the order matters.
        p.track = track;
    }

    /** Takes track and span of p from the segment from a to b; nothing when p is null. */
    void updatePlacement(Placement p, Point2 a, Point2 b) {
        if (p == null) {
            return;
        }
        // In a horizontal sight the track is an x coordinate and the span runs in y; the track is
        // taken from a alone, so a and b must share it.
        p.track = isHorizontal() ? a.x : a.y;
        p.start = isHorizontal() ? Math.min(a.y, b.y) : Math.min(a.x, b.x);
        p.end = isHorizontal() ? Math.max(a.y, b.y) : Math.max(a.x, b.x);
    }

    /** The highest track in use, NaN when there is none. */
    double getHighestTrack() {
        double result = Double.NaN;
        for (Iterator it = placements.iterator(); it.hasNext();) {
            double t = ((Placement) it.next()).track;
            // The NaN test is needed because Math.max and Math.min return NaN once either argument
            // is NaN.
            result = Double.isNaN(result) ? t : Math.max(result, t);
        }
        return result;
    }

    /** The lowest track in use, NaN when there is none. */
    double getLowestTrack() {
        double result = Double.NaN;
        for (Iterator it = placements.iterator(); it.hasNext();) {
            double t = ((Placement) it.next()).track;
            result = Double.isNaN(result) ? t : Math.min(result, t);
        }
        return result;
    }

    /** Adds a candidate track for the ends at the node of the lower bound (lower true) or upper bound. */
    Slot addSlot(double position, double width, boolean lower) {
        // lower true goes to index 0, the same index getSlots reads.
        int i = lower ? 0 : 1;
        if (slots[i] == null) {
            slots[i] = new NodeList2();
        }
        Slot slot = new Slot(position, width);
        slots[i].add(slot);
        return slot;
    }

    /** The slots for one side, or null when none was added. */
    NodeList2 getSlots(boolean lower) {
        return slots[lower ? 0 : 1];
    }

    void addCrossing(Placement p) {
        crossings.add(p);
    }

    void clearCrossings() {
        crossings.clear();
    }

    /**
     * Whether the corner of an edge end moved onto the given track, at span coordinate far, would lie
     * on another edge: on a placement of another edge on that track, or on a crossing placement at
     * that track.
     */
    boolean tryAssign(double position, double far, Edge e) {
        for (Iterator it = placements.iterator(); it.hasNext();) {
            Placement p = (Placement) it.next();
            // A placement of another edge on the same track whose span, widened by EPS at both
            // ends, contains far.
            if (p.edge != e && Math.abs(p.track - position) < EPS && p.start - EPS <= far && far <= p.end + EPS) {
                return true;
            }
        }
        for (Iterator it = crossings.iterator(); it.hasNext();) {
            // Crossings come from perpendicular sights, so track and span swap roles: their track
            // is compared with far and their span with position.
            Placement p = (Placement) it.next();
            if (p.edge != e && Math.abs(p.track - far) < EPS && p.start - EPS <= position && position <= p.end + EPS) {
                return true;
            }
        }
        return false;
    }

    void setOccupied(boolean occupied) {
        this.occupied = occupied;
    }

    boolean isOccupied() {
        return occupied;
    }

    /** Starts a new round of slots; the flag tells the round apart. */
    void setFlag(boolean flag) {
        this.flag = flag;
        // Slots of the earlier round are dropped; getSlots gives null until addSlot runs again.
        slots[0] = null;
        slots[1] = null;
    }

    boolean getFlag() {
        return flag;
    }

    void printSight() {
        System.out.println("  " + this + " placements=" + placements.size() + " occupied=" + occupied);
        for (Iterator it = placements.iterator(); it.hasNext();) {
            System.out.println("    " + it.next());
        }
    }

    /** A segment of an edge in the sight: its track and its span from start to end. */
    static class Placement {
        final Edge edge;
        double track;
        double start;
        double end;

        Placement(Edge edge, double track, double start, double end) {
            this.edge = edge;
            this.track = track;
            this.start = start;
            this.end = end;
        }

        public String toString() {
            return edge + " track=" + track + " [" + start + ", " + end + "]";
        }
    }

    /**
     * A candidate track for edge ends: its position, the length free on it from the node border, the
     * node that stands for it in the matching graph, and whether it is the track of placed segments.
     */
    static class Slot {
        final double position;
        final double width;
        Node node;
        boolean reserved;

        Slot(double position, double width) {
            this.position = position;
            this.width = width;
        }
    }
}
