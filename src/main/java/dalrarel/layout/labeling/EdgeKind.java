package dalrarel.layout.labeling;

/**
 * The direction a segment runs in or the side it lies on: the four compass directions, and the
 * two kinds of diagonal steps.
 */
public class EdgeKind {
    /**
     * Kinds compare by identity. Several share the same vertical flag and are still distinct
     * values.
     */
    public static final EdgeKind NORTH = new EdgeKind(true);
    public static final EdgeKind EAST = new EdgeKind(false);
    public static final EdgeKind SOUTH = new EdgeKind(true);
    public static final EdgeKind WEST = new EdgeKind(false);
    public static final EdgeKind ASCENDING = new EdgeKind(false);
    public static final EdgeKind ASCENDING_ALTERNATE = new EdgeKind(false);

    private final boolean vertical;

    /**
     * The only instances are the six constants.
     */
    private EdgeKind(boolean vertical) {
        this.vertical = vertical;
    }

    public boolean isVertical() {
        return vertical;
    }
}
