package layout.partition;

/**
 * The lane of a used column of a partition grid, made by {@link PartitionLayouter}: a
 * {@link NodeDescriptor} keyed by its index, with the column's insets (minX the leading, minY the
 * trailing one), least width (maxX) and fixed flag (maxY), and per row the span of lanes that the
 * cell there covers. Its position and size are the x and width the core layouter gives it.
 */
public class Lane extends NodeDescriptor {
    private int index;
    private boolean spanning;
    private boolean fixed;
    private Span[] spans;

    /**
     * The Integer key orders lanes through NodeDescriptor.compareTo.
     */
    public Lane(Integer key) {
        super(key);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * minX, minY and maxX have no fields of their own. They read and write start, end and width of
     * the descriptor.
     */
    public double getMinX() {
        return getStart();
    }

    public void setMinX(double inset) {
        setStart(inset);
    }

    public double getMinY() {
        return getEnd();
    }

    public void setMinY(double inset) {
        setEnd(inset);
    }

    /**
     * After layout this returns the width the layouter gave the lane, not the least width set
     * before.
     */
    public double getMaxX() {
        return getWidth();
    }

    public void setMaxX(double width) {
        setWidth(width);
    }

    /** The fixed flag of the lane's column. */
    public boolean isFixed() {
        return fixed;
    }

    /**
     * Sets the fixed flag that isFixed reads. It does not touch the width.
     */
    public void setMaxY(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Position and size are the descriptor's x and width.
     */
    public double getPosition() {
        return getX();
    }

    public double getSize() {
        return getWidth();
    }

    /** Whether the lane's spans are to be read. */
    public boolean isSpanning() {
        return spanning;
    }

    public void setSpanning(boolean spanning) {
        this.spanning = spanning;
    }

    /** One entry a row of the grid (by index): the lanes covered by the cell there, or null. */
    public Span[] getSpans() {
        return spans;
    }

    public void setSpans(Span[] spans) {
        this.spans = spans;
    }

    /** A run of lanes, first to last by lane index. */
    public static class Span {
        private final int first;
        private final int last;

        public Span(int first, int last) {
            this.first = first;
            this.last = last;
        }

        public int getFirst() {
            return first;
        }

        public int getLast() {
            return last;
        }
    }
}
