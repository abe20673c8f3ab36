package dalrarel.A.G.P.partition;

/**
 * Snaps segment positions to a grid. The grid lines of level 0 lie at the origin plus multiples of
 * the grid spacing; level k divides the spacing by 2^k, so a narrow range that holds no grid line
 * may still hold a half or quarter line. The {@code mirrored} flag of the methods tells which
 * axis a position belongs to: true for x (the positions of vertical segments), false for y.
 */
public class Adjuster {
    private final double originX;
    private final double originY;
    private final double spacing;

    public Adjuster(double originX, double originY, double spacing) {
        // Zero or negative spacing is rejected, since the steps below divide by it.
        if (spacing <= 0) {
            throw new IllegalArgumentException("grid spacing must be positive");
        }
        this.originX = originX;
        this.originY = originY;
        this.spacing = spacing;
    }

    public double getGridSpacing() {
        return spacing;
    }

    /** The grid line nearest to value within range, or value moved into range if it holds none. */
    public double adjust(double value, Interval range, boolean mirrored) {
        return adjustAt(value, range, mirrored, 0);
    }

    /** As {@link #adjust}, with the lines of the given level. */
    public double adjustAt(double value, Interval range, boolean mirrored, int level) {
        double origin = mirrored ? originX : originY;
        // Example: spacing 10 at level 2 gives step 2.5. The shift needs level 0 to 30; a larger
        // level overflows or wraps.
        double step = spacing / (1 << level);
        // lo and hi are the indexes of the first and last line inside the range. The 1e-9
        // tolerance keeps a bound lying on a line despite rounding.
        double lo = Math.ceil((range.getMin() - origin) / step - 1e-9);
        double hi = Math.floor((range.getMax() - origin) / step + 1e-9);
        // No line lies inside the range.
        if (lo > hi) {
            return range.clamp(value);
        }
        double k = Math.round((value - origin) / step);
        // Example: origin 0, step 10, range [12, 28] gives lo = hi = 2. Value 27 rounds to 3, is
        // clamped to 2, and gives 20.
        k = Math.max(lo, Math.min(hi, k));
        return origin + k * step;
    }

    /** Whether a grid line lies within the range. */
    public boolean hasSlot(Interval range, boolean mirrored) {
        // Only the level 0 lines count here.
        return findSlot(range, mirrored, 0) == 0;
    }

    /** The first level up to maxLevel whose lines meet the range, or -1 if none does. */
    public int findSlot(Interval range, boolean mirrored, int maxLevel) {
        double origin = mirrored ? originX : originY;
        // The lowest level that fits wins. A negative maxLevel gives -1.
        for (int level = 0; level <= maxLevel; level++) {
            double step = spacing / (1 << level);
            if (Math.ceil((range.getMin() - origin) / step - 1e-9)
                    <= Math.floor((range.getMax() - origin) / step + 1e-9)) {
                return level;
            }
        }
        return -1;
    }
}
