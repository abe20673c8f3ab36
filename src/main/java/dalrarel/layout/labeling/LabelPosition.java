package dalrarel.layout.labeling;

import app.collections.Edge;
import app.collections.NodeMap2;

/**
 * A port constraint: the side of its node where an edge end must lie, and whether the end must
 * stay where it is (strong).
 */
public class LabelPosition {
    /**
     * The sides are single bits and ANY is 0. create stores any byte as it is, and the isAt tests
     * compare with ==, so a combined value such as NORTH | EAST = 5 matches none of them.
     */
    public static final byte ANY = 0;
    public static final byte NORTH = 1;
    public static final byte SOUTH = 2;
    public static final byte EAST = 4;
    public static final byte WEST = 8;

    private final byte side;
    private final boolean strong;

    private LabelPosition(byte side, boolean strong) {
        this.side = side;
        this.strong = strong;
    }

    public static LabelPosition create(byte side, boolean strong) {
        // Every factory makes a new object, so constraints must be compared with equals, not ==.
        return new LabelPosition(side, strong);
    }

    public static LabelPosition create(byte side) {
        return new LabelPosition(side, false);
    }

    public static LabelPosition of(byte side, boolean strong) {
        return create(side, strong);
    }

    public static LabelPosition of(byte side) {
        return create(side);
    }

    public static LabelPosition ofSide(byte side) {
        return create(side);
    }

    /** The constraint of the source end of the edge, or null. */
    public static LabelPosition getSPC(LayoutGraph graph, Edge e) {
        NodeMap2 dp = graph.getDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
        // A missing provider gives null. A stored value of another type throws ClassCastException.
        return dp == null ? null : (LabelPosition) dp.get(e);
    }

    /** The constraint of the target end of the edge, or null. */
    public static LabelPosition getTPC(LayoutGraph graph, Edge e) {
        NodeMap2 dp = graph.getDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
        return dp == null ? null : (LabelPosition) dp.get(e);
    }

    public static LabelPosition forSource(LayoutGraph graph, Edge e) {
        return getSPC(graph, e);
    }

    public static LabelPosition getSource(LayoutGraph graph, Edge e) {
        return getSPC(graph, e);
    }

    public static LabelPosition ofEdge(LayoutGraph graph, Edge e) {
        return getSPC(graph, e);
    }

    public static LabelPosition forTarget(LayoutGraph graph, Edge e) {
        return getTPC(graph, e);
    }

    public static LabelPosition getTarget(LayoutGraph graph, Edge e) {
        return getTPC(graph, e);
    }

    public byte getSide() {
        return side;
    }

    public byte side() {
        return side;
    }

    public boolean isStrong() {
        return strong;
    }

    public boolean isFixed() {
        return strong;
    }

    /** Whether the end may lie on any side. */
    public boolean isAtAnySide() {
        return side == ANY;
    }

    public boolean isAnySide() {
        return side == ANY;
    }

    public boolean isDefault() {
        return side == ANY;
    }

    public boolean isUnknown() {
        return side == ANY;
    }

    public boolean isSet() {
        return side != ANY;
    }

    public boolean isAtNorth() {
        return side == NORTH;
    }

    public boolean isAtSouth() {
        return side == SOUTH;
    }

    public boolean isAtEast() {
        return side == EAST;
    }

    public boolean isAtWest() {
        return side == WEST;
    }

    public boolean isTop() {
        return side == NORTH;
    }

    public boolean isBottom() {
        return side == SOUTH;
    }

    public boolean isRight() {
        return side == EAST;
    }

    public boolean isLeft() {
        return side == WEST;
    }

    public boolean equals(Object o) {
        return o instanceof LabelPosition && ((LabelPosition) o).side == side && ((LabelPosition) o).strong == strong;
    }

    public int hashCode() {
        // Example: EAST with strong gives 4 * 2 + 1 = 9, and EAST without it gives 8.
        return side * 2 + (strong ? 1 : 0);
    }

    /** Whether the constraint restricts the end at all: it names a side or is strong. */
    public boolean isActive() {
        // Unlike isSet, this counts a strong constraint at ANY as active.
        return side != ANY || strong;
    }

    // ---- sides in the direction of a layered layout (top to bottom)

    /** Whether the end lies on the bottom side, the side where an edge leaves its source. */
    public boolean isCenter() {
        return side == SOUTH;
    }

    public boolean isCentered() {
        return side == SOUTH;
    }

    /** Whether the end lies on the top side, the side where an edge enters its target. */
    public boolean isMiddle() {
        return side == NORTH;
    }

    /** Whether the end lies on the right side, where the ports of a side's start corner go. */
    public boolean isStart() {
        return side == EAST;
    }

    /** Whether the end lies on the left side. */
    public boolean isEnd() {
        return side == WEST;
    }

    public byte getStyle() {
        return side;
    }
}
