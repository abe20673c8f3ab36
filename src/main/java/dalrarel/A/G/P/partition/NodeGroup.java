package dalrarel.A.G.P.partition;

import java.util.Iterator;
import java.util.List;

/**
 * Segments that the channel router places at one position. The group is placed through its
 * representative, a segment without an edge whose bounds are the group's interval (or the common
 * part of the members' bounds) and whose range covers the members' ranges (or the span set).
 */
public class NodeGroup {
    /**
     * When null, finish() takes the bounds from the members instead.
     */
    private final Interval interval;
    private final List members;
    private final Node2 representative;
    /**
     * When null, finish() takes the range as the hull of the members' ranges.
     */
    private Interval span;

    public NodeGroup(Interval interval, List members) {
        this.interval = interval;
        this.members = members;
        // The representative has no edge, and both its bounds and its range start as the given
        // interval, which may be null.
        this.representative = new Node2(null, 0, null, interval, interval, null, null);
        representative.setGroup(this);
    }

    public List getMembers() {
        return members;
    }

    public Node2 getRepresentative() {
        return representative;
    }

    public void setSpan(Interval span) {
        this.span = span;
    }

    /** Takes the representative's data from the members; call it after the members changed. */
    public void finish() {
        Interval bounds = interval;
        Interval range = span;
        double weight = 0;
        // An empty group ends unlocked with weight 0, and its representative keeps the bounds and
        // range it had.
        boolean locked = !members.isEmpty();
        for (Iterator it = members.iterator(); it.hasNext(); ) {
            Node2 m = (Node2) it.next();
            if (interval == null) {
                // When a member's bounds share nothing with the common part so far, the hull of
                // both is taken instead, so the bounds never become null.
                Interval common = bounds == null ? m.getBounds() : Interval.intersect(bounds, m.getBounds());
                bounds = common != null ? common : Interval.hull(bounds, m.getBounds());
            }
            if (span == null) {
                range = range == null ? m.getRange() : Interval.hull(range, m.getRange());
            }
            weight = Math.max(weight, m.getWeight());
            locked &= m.isLocked();
        }
        if (bounds != null) {
            representative.setBounds(bounds);
        }
        if (range != null) {
            representative.setRange(range);
        }
        if (!members.isEmpty()) {
            // The representative takes its index and kind from the first member only.
            Node2 first = (Node2) members.get(0);
            representative.setIndex(first.getIndex());
            representative.setKind(first.getKind());
        }
        representative.setWeight(weight);
        representative.setLocked(locked);
    }
}
