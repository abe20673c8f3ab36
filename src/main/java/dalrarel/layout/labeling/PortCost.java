package dalrarel.layout.labeling;

/**
 * A port candidate: a place at a node where edge ends may lie, with the sides it lies on (a mask
 * of {@link LabelPosition} sides) and a cost. A fixed candidate is one point given relative to the
 * node centre; a free one is anywhere on its sides.
 */
public class PortCost {
    /** Edge to a collection of PortCost: the candidates for the source end. */
    public static final Object SOURCE_DP_KEY = "dalrarel.layout.labeling.PortCost.SOURCE_DP_KEY";
    /**
     * The alias is the same key object, so either name finds the same provider.
     */
    public static final Object SOURCE_KEY = SOURCE_DP_KEY;

    /** Edge to a collection of PortCost: the candidates for the target end. */
    public static final Object TARGET_DP_KEY = "dalrarel.layout.labeling.PortCost.TARGET_DP_KEY";
    public static final Object TARGET_KEY = TARGET_DP_KEY;

    /** Node to boolean: ends at the node may share a candidate. */
    public static final Object OVERLAP_DPKEY = "dalrarel.layout.labeling.PortCost.OVERLAP_DPKEY";

    private final boolean fixed;
    private final double xOffset;
    private final double yOffset;
    private final int sides;
    private final double cost;

    private PortCost(boolean fixed, double xOffset, double yOffset, int sides, double cost) {
        this.fixed = fixed;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.sides = sides;
        this.cost = cost;
    }

    public static PortCost create(double xOffset, double yOffset, int sides) {
        // Candidates made without a cost get cost 0.
        return new PortCost(true, xOffset, yOffset, sides, 0);
    }

    public static PortCost create(double xOffset, double yOffset, int sides, double cost) {
        return new PortCost(true, xOffset, yOffset, sides, cost);
    }

    public static PortCost createFixed(double xOffset, double yOffset, int sides) {
        return create(xOffset, yOffset, sides);
    }

    /**
     * The offsets of a free candidate are 0 and carry no meaning.
     */
    public static PortCost createFree(int sides) {
        return new PortCost(false, 0, 0, sides, 0);
    }

    public static PortCost createFree(int sides, double cost) {
        return new PortCost(false, 0, 0, sides, cost);
    }

    public boolean isFixed() {
        return fixed;
    }

    public double getXOffset() {
        return xOffset;
    }

    public double getYOffset() {
        return yOffset;
    }

    public double getCost() {
        return cost;
    }

    public int getSides() {
        return sides;
    }

    public int getDirection() {
        return sides;
    }

    /** Whether the candidate lies on the given side. */
    public boolean hasSide(int side) {
        // Sides form a bit mask; a single shared bit is enough.
        return (sides & side) != 0;
    }

    public boolean isInDirection(int side) {
        return hasSide(side);
    }

    /** Whether no edge end may use the candidate: its cost is infinite. */
    public boolean isBlocked() {
        // Only positive infinity blocks a candidate; a large finite cost or NaN does not.
        return cost == Double.POSITIVE_INFINITY;
    }

    /** Whether the candidate gives a usable point: it is fixed and not blocked. */
    public boolean isValid() {
        // A free candidate is never valid, whatever its cost.
        return fixed && !isBlocked();
    }

    /** The x offset as a top-to-bottom layout sees it in the given orientation. */
    public double getX(byte orientation) {
        // Only the quarter turns are undone; the orientation's mirror is not applied. Example:
        // offset (10, 0) at orientation 1 gives (0, -10).
        return OrientationData.map(xOffset, yOffset, orientation & 3, false, false).x;
    }

    public double getY(byte orientation) {
        return OrientationData.map(xOffset, yOffset, orientation & 3, false, false).y;
    }

    /** The first side of the candidate (north, south, east, west) as a top-to-bottom layout sees it. */
    public int getSide(byte orientation) {
        // When the mask holds several sides, this order picks one: north first, then south, then
        // east, then west. An empty mask gives ANY.
        byte[] order = {LabelPosition.NORTH, LabelPosition.SOUTH, LabelPosition.EAST, LabelPosition.WEST};
        for (int i = 0; i < order.length; i++) {
            if (hasSide(order[i])) {
                return OrientationData.coreSide(order[i], orientation & 3, false);
            }
        }
        return LabelPosition.ANY;
    }
}
