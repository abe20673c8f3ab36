package dalrarel.layout.label2;

/**
 * The side an edge piece carries its labels on, named by the piece's direction and the side to
 * its left (y upward): a piece going east has them north of it ({@link #NORTH_EAST}), going west
 * south ({@link #SOUTH_WEST}), going north west of it ({@link #NORTH_WEST}), going south east
 * ({@link #SOUTH_EAST}).
 */
public class LabelSide {
    /**
     * '>' and '<' are horizontal pieces with labels above or below; '^' and '_' are vertical ones.
     */
    public static final LabelSide NORTH_EAST = new LabelSide('>', true);
    public static final LabelSide SOUTH_WEST = new LabelSide('<', true);
    public static final LabelSide NORTH_WEST = new LabelSide('^', false);
    public static final LabelSide SOUTH_EAST = new LabelSide('_', false);

    private final char symbol;
    private final boolean horizontal;

    /**
     * The constructor is private, so the four constants are the only instances. matches therefore
     * compares only the symbol.
     */
    private LabelSide(char symbol, boolean horizontal) {
        this.symbol = symbol;
        this.horizontal = horizontal;
    }

    /** The side of a piece with the given direction symbol, or null for another symbol. */
    public static LabelSide of(char symbol) {
        switch (symbol) {
            case '>':
                return NORTH_EAST;
            case '<':
                return SOUTH_WEST;
            case '^':
                return NORTH_WEST;
            case '_':
                return SOUTH_EAST;
            default:
                return null;
        }
    }

    /** Whether the labels lie beside a horizontal piece (above or below it). */
    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean matches(LabelSide other) {
        // null never matches, which covers pieces with an unknown or missing symbol.
        return other != null && other.symbol == symbol;
    }
}
