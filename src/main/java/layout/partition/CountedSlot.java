package layout.partition;

import dalrarel.graph.geom.Point2;

/**
 * A slot on a port grid that has room for a limited number of port positions; once they are
 * used up, further ports share the last position.
 */
public class CountedSlot extends Slot {
    /**
     * Without setCount there is no limit in practice.
     */
    private int count = Integer.MAX_VALUE;
    private int used;

    public CountedSlot(int side, boolean mirrored, double width, double height) {
        super(side, mirrored, width, height);
    }

    /** The number of positions the slot may use (rounded down, at least 1). */
    public void setCount(double count) {
        this.count = Math.max(1, (int) count);
        // A new count starts the use count again.
        this.used = 0;
    }

    public Point2 pointAt(double step, double base) {
        // Counted before the test, e.g. with count 3 the first two calls get their own positions
        // and the third and later calls share the last one.
        used++;
        if (used < count) {
            return super.pointAt(step, base);
        }
        // the last position is shared by all remaining ports
        return point(getOffset(), base);
    }
}
