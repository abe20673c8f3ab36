package dalrarel.layout.pairs;

/**
 * A row or a column of a partition {@link Grid}: its index in the grid, the position and size a
 * layouter gives it, the least size it may have, the insets that keep its nodes off its two borders
 * (leading: top or left, trailing: bottom or right), an id for the caller and a fixed flag. Bands
 * are ordered by index.
 * <p>
 * The callers name these values in several ways; the aliases below delegate to one member each.
 */
public abstract class Band implements Comparable {
    /**
     * Not final and package-private: Grid.reorder rewrites it. compareTo and the order of the
     * grid's lists depend on it.
     */
    int index;
    private double position;
    private double size;
    private double minSize;
    private double leadingInset;
    private double trailingInset;
    private Object id;
    private boolean fixed;

    Band(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int index() {
        return index;
    }

    /** The coordinate of the leading border (top of a row, left of a column). */
    public double getPosition() {
        return position;
    }

    public double position() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    /** The extent between the two borders (height of a row, width of a column). */
    public double getSize() {
        return size;
    }

    public double size() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    /** The least size a layouter may give the band. */
    public double getMinSize() {
        return minSize;
    }

    public double minSize() {
        return minSize;
    }

    public void setMinSize(double minSize) {
        this.minSize = minSize;
    }

    /**
     * The preferred size is the least size. Setting either one sets both.
     */
    public double getPreferredSize() {
        return minSize;
    }

    public void setPreferredSize(double size) {
        setMinSize(size);
    }

    /** The room kept free between the leading border and the nodes of the band. */
    public double getLeadingInset() {
        return leadingInset;
    }

    public void setLeadingInset(double inset) {
        this.leadingInset = inset;
    }

    /**
     * getLeading, lower and setLower read and write the leading inset.
     */
    public double getLeading() {
        return leadingInset;
    }

    public double lower() {
        return leadingInset;
    }

    public void setLower(double inset) {
        setLeadingInset(inset);
    }

    public double getMaxSize() {
        return leadingInset;
    }

    public void setMaxSize(double inset) {
        setLeadingInset(inset);
    }

    /** The room kept free between the nodes of the band and the trailing border. */
    public double getTrailingInset() {
        return trailingInset;
    }

    public void setTrailingInset(double inset) {
        this.trailingInset = inset;
    }

    /**
     * getTrailing, upper and setUpper read and write the trailing inset.
     */
    public double getTrailing() {
        return trailingInset;
    }

    public double upper() {
        return trailingInset;
    }

    public void setUpper(double inset) {
        setTrailingInset(inset);
    }

    /** The caller's id of the band, null if none. */
    public Object getGroupId() {
        return id;
    }

    public void setGroupId(Object id) {
        this.id = id;
    }

    /**
     * padding and setPadding hold the caller's id, not a distance.
     */
    public Object padding() {
        return id;
    }

    public void setPadding(Object id) {
        setGroupId(id);
    }

    /** Whether the band is meant to keep the size it was given. */
    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * getOrigin and weight, with their setters, are the fixed flag.
     */
    public boolean getOrigin() {
        return fixed;
    }

    public void setOrigin(boolean fixed) {
        setFixed(fixed);
    }

    public boolean weight() {
        return fixed;
    }

    public void setWeight(boolean fixed) {
        setFixed(fixed);
    }

    /**
     * Compares by index only, so two bands with the same index compare as equal. Any object that
     * is not a Band throws ClassCastException.
     */
    public int compareTo(Object o) {
        return Integer.compare(index, ((Band) o).index);
    }

    // where the band lies in the drawing before a layout, for layouters that keep the drawing
    private double offset;
    /**
     * These are kept apart from position and size, which hold the layouter's result.
     */
    private double extent;

    /** The coordinate of the leading border in the drawing before the layout. */
    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    /** The size in the drawing before the layout. */
    public double getExtent() {
        return extent;
    }

    public void setExtent(double extent) {
        this.extent = extent;
    }
}
