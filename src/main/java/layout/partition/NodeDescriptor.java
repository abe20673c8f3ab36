package layout.partition;

/**
 * A swimlane (a vertical band of the drawing) as a core layouter that honours lanes sees it: the
 * nodes it holds point to it under {@code CoreTreeLayouter.NODE_DESCRIPTORS}. The caller gives the
 * insets kept free at its start (left) and end (right), its least width, whether it may be
 * compacted, and a key; lanes are put side by side in the order of their keys. The layouter then
 * gives each lane that holds nodes its rank (place from the left, from 0; -1 for a lane that got
 * no node), its x and its width, which replaces the least width.
 */
public class NodeDescriptor implements Comparable {
    private final Comparable key;
    private double start;
    private double end;
    private double width;
    private boolean compact;
    /**
     * -1 until the layouter ranks the lane. It stays -1 for a lane that got no node.
     */
    private int rank = -1;
    private double x;

    /**
     * The key is not checked. A null key makes compareTo throw NullPointerException.
     */
    public NodeDescriptor(Comparable key) {
        this.key = key;
    }

    public Comparable getKey() {
        return key;
    }

    public double getStart() {
        return start;
    }

    public void setStart(double start) {
        this.start = start;
    }

    public double getEnd() {
        return end;
    }

    public void setEnd(double end) {
        this.end = end;
    }

    /** The least width before the layout, the width the layouter gave the lane after it. */
    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /** The x of the lane's left border after the layout. */
    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    /** Orders by key. */
    public int compareTo(Object o) {
        // Compares keys only, so lanes with equal keys compare as 0.
        return key.compareTo(((NodeDescriptor) o).key);
    }
}
