package dalrarel.graph.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mutable piecewise linear function over a range, used as one side of the outline of a shape:
 * for the top and bottom sides the range runs along x and the values are y, for the left and right
 * sides the range runs along y and the values are x. Lines are merged by keeping the pointwise
 * minimum (top, left) or maximum (bottom, right); where only one line is defined, its value is
 * kept. The covered range may have gaps.
 */
public class BorderLine {
    /** Tolerance for joining two adjacent pieces that lie on one straight line. */
    private static final double EPS = 1.0e-9;

    /** The pieces, sorted by range and not overlapping. */
    private List pieces = new ArrayList();

    /** A constant piece: value over [from, to]. */
    public BorderLine(double from, double to, double value) {
        this(from, to, value, value);
    }

    /** A linear piece from valueFrom at from to valueTo at to. */
    public BorderLine(double from, double to, double valueFrom, double valueTo) {
        // Pieces always run from low to high. A reversed range swaps its end values along with it,
        // so the line itself is unchanged.
        if (from <= to) {
            pieces.add(new Piece(from, to, valueFrom, valueTo));
        } else {
            pieces.add(new Piece(to, from, valueTo, valueFrom));
        }
    }

    /**
     * Takes the list as given, without copying; mirror passes a new one.
     */
    private BorderLine(List pieces) {
        this.pieces = pieces;
    }

    /** Keeps, at each point of the range, the smaller value of this line and other. */
    public void mergeMin(BorderLine other) {
        merge(other, true);
    }

    /** Keeps, at each point of the range, the larger value of this line and other. */
    public void mergeMax(BorderLine other) {
        merge(other, false);
    }

    public void mergeMinValue(double from, double to, double value) {
        mergeMin(new BorderLine(from, to, value));
    }

    public void mergeMaxValue(double from, double to, double value) {
        mergeMax(new BorderLine(from, to, value));
    }

    /** Same as {@link #mergeMinValue(double, double, double)}. */
    public void addRange(double from, double to, double value) {
        mergeMinValue(from, to, value);
    }

    /** Same as {@link #mergeMaxValue(double, double, double)}. */
    public void addBand(double from, double to, double value) {
        mergeMaxValue(from, to, value);
    }

    /** Same as {@link #mergeMin(BorderLine)}. */
    public void addInterval(BorderLine other) {
        mergeMin(other);
    }

    /** Same as {@link #mergeMax(BorderLine)}. */
    public void addSpan(BorderLine other) {
        mergeMax(other);
    }

    /** The start of the covered range. */
    public double getMin() {
        // The list is never empty: constructors add one piece, and merge keeps the old pieces when
        // its result is empty.
        return ((Piece) pieces.get(0)).from;
    }

    /** The end of the covered range. */
    public double getMax() {
        return ((Piece) pieces.get(pieces.size() - 1)).to;
    }

    /** The smallest value over the range. */
    public double getMinValue() {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = (Piece) pieces.get(i);
            // Pieces are linear, so their extreme values lie at their ends.
            min = Math.min(min, Math.min(p.vFrom, p.vTo));
        }
        return min;
    }

    /** The largest value over the range. */
    public double getMaxValue() {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = (Piece) pieces.get(i);
            max = Math.max(max, Math.max(p.vFrom, p.vTo));
        }
        return max;
    }

    /** Shifts the range by d. */
    public void moveRange(double d) {
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = (Piece) pieces.get(i);
            // Changes the pieces in place; a line made by mirror has its own pieces and is not
            // affected.
            p.from += d;
            p.to += d;
        }
    }

    /** Shifts the values by d. */
    public void moveValue(double d) {
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = (Piece) pieces.get(i);
            p.vFrom += d;
            p.vTo += d;
        }
    }

    /**
     * A new line with the values negated (flipValue) and/or the range negated (flipRange); the
     * values come first, as the subtree shapes of the tree layouter call it.
     */
    public BorderLine mirror(boolean flipValue, boolean flipRange) {
        List result = new ArrayList();
        for (int i = 0; i < pieces.size(); i++) {
            // With flipRange the pieces are walked backwards so the result stays sorted. For
            // example, [1, 3]: 5 -> 7 becomes [-3, -1]: 7 -> 5.
            Piece p = (Piece) pieces.get(flipRange ? pieces.size() - 1 - i : i);
            double vFrom = flipValue ? negate(p.vFrom) : p.vFrom;
            double vTo = flipValue ? negate(p.vTo) : p.vTo;
            if (flipRange) {
                result.add(new Piece(negate(p.to), negate(p.from), vTo, vFrom));
            } else {
                result.add(new Piece(p.from, p.to, vFrom, vTo));
            }
        }
        return new BorderLine(result);
    }

    /** -v, without producing -0.0. */
    private static double negate(double v) {
        // For v = 0.0 this gives +0.0, while -v would give -0.0 and print as such in toString.
        return 0.0 - v;
    }

    /**
     * Merges other into this line. The range is cut at every piece end of both lines; on each part
     * covered by both lines the smaller (min) or larger (max) value is kept, with the part split
     * where the lines cross. Parts of zero length are dropped.
     */
    private void merge(BorderLine other, boolean min) {
        List ends = new ArrayList();
        collectEnds(pieces, ends);
        collectEnds(other.pieces, ends);
        // Ends of both lines, sorted. Equal ends give parts of zero length, which are skipped
        // below.
        Collections.sort(ends);
        List result = new ArrayList();
        int i = 0;
        int j = 0;
        for (int k = 0; k + 1 < ends.size(); k++) {
            double a = ((Double) ends.get(k)).doubleValue();
            double b = ((Double) ends.get(k + 1)).doubleValue();
            if (!(a < b)) {
                continue;
            }
            // The midpoint picks the piece covering the open part (a, b). This is unambiguous even
            // where one piece ends and the next begins at a.
            double mid = (a + b) * 0.5;
            // Pieces are sorted and the parts move right, so both cursors only advance.
            while (i < pieces.size() && ((Piece) pieces.get(i)).to < mid) {
                i++;
            }
            while (j < other.pieces.size() && ((Piece) other.pieces.get(j)).to < mid) {
                j++;
            }
            Piece p = i < pieces.size() && ((Piece) pieces.get(i)).from < mid ? (Piece) pieces.get(i) : null;
            Piece q = j < other.pieces.size() && ((Piece) other.pieces.get(j)).from < mid
                    ? (Piece) other.pieces.get(j) : null;
            if (p == null && q == null) {
                continue;
            }
            if (p == null || q == null) {
                Piece r = p != null ? p : q;
                append(result, a, b, r.valueAt(a), r.valueAt(b));
                continue;
            }
            double pa = p.valueAt(a);
            double pb = p.valueAt(b);
            double qa = q.valueAt(a);
            double qb = q.valueAt(b);
            double da = pa - qa;
            double db = pb - qb;
            // The difference changes sign strictly inside (a, b), so the lines cross at x.
            // Example: p 0 -> 2 and q 2 -> 0 over [0, 2] give da = -2, db = 2, x = 1, vx = 1; for
            // min the result is 0 -> 1, then 1 -> 0.
            if (da * db < 0.0) {
                double x = a + (b - a) * da / (da - db);
                double vx = p.valueAt(x);
                boolean firstP = min ? da < 0.0 : da > 0.0;
                append(result, a, x, firstP ? pa : qa, vx);
                append(result, x, b, vx, firstP ? qb : pb);
            } else {
                // With no crossing, the sign of da + db shows which line lies below (min) or above
                // (max); on a tie p is kept.
                boolean takeP = min ? da + db <= 0.0 : da + db >= 0.0;
                append(result, a, b, takeP ? pa : qa, takeP ? pb : qb);
            }
        }
        // If no part had positive length the old pieces stay, so the line never becomes empty.
        if (!result.isEmpty()) {
            pieces = result;
        }
    }

    private static void collectEnds(List pieces, List ends) {
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = (Piece) pieces.get(i);
            ends.add(Double.valueOf(p.from));
            ends.add(Double.valueOf(p.to));
        }
    }

    /** Appends a piece, joining it to the last one if both lie on one straight line. */
    private static void append(List result, double from, double to, double vFrom, double vTo) {
        if (!(from < to)) {
            return;
        }
        if (!result.isEmpty()) {
            Piece last = (Piece) result.get(result.size() - 1);
            // Joined only when the pieces touch exactly, meet in value, and the new end lies on
            // the last piece's extended line. The end test is relative for values above 1.
            if (last.to == from && Math.abs(last.vTo - vFrom) <= EPS
                    && Math.abs(last.extrapolate(to) - vTo) <= EPS * Math.max(1.0, Math.abs(vTo))) {
                last.to = to;
                last.vTo = vTo;
                return;
            }
        }
        result.add(new Piece(from, to, vFrom, vTo));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = (Piece) pieces.get(i);
            sb.append(i == 0 ? "" : " ").append("[").append(p.from).append(", ").append(p.to)
                    .append(": ").append(p.vFrom).append(" -> ").append(p.vTo).append("]");
        }
        return sb.toString();
    }

    /**
     * The largest value of this line minus the value of other, over the part of the range that both
     * lines cover; negative infinity if they cover no common point.
     */
    public double maxDifference(BorderLine other) {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = (Piece) pieces.get(i);
            for (int j = 0; j < other.pieces.size(); j++) {
                Piece q = (Piece) other.pieces.get(j);
                double lo = Math.max(p.from, q.from);
                double hi = Math.min(p.to, q.to);
                // Both lines are linear on the common part, so their difference is largest at one
                // of its ends. A single shared point counts.
                if (lo <= hi) {
                    max = Math.max(max, Math.max(p.valueAt(lo) - q.valueAt(lo), p.valueAt(hi) - q.valueAt(hi)));
                }
            }
        }
        return max;
    }

    /** One linear piece: vFrom at from to vTo at to. */
    private static final class Piece {
        double from;
        double to;
        double vFrom;
        double vTo;

        Piece(double from, double to, double vFrom, double vTo) {
            this.from = from;
            this.to = to;
            this.vFrom = vFrom;
            this.vTo = vTo;
        }

        double valueAt(double x) {
            // Outside the piece the end value is held, so rounding at a part's ends never leaves
            // the piece's value range.
            if (x <= from) {
                return vFrom;
            }
            if (x >= to) {
                return vTo;
            }
            return vFrom + (vTo - vFrom) * (x - from) / (to - from);
        }

        /** The value of the straight line through this piece at x, also outside the piece. */
        double extrapolate(double x) {
            // A zero-length piece would divide by zero, so its start value is used.
            if (to == from) {
                return vFrom;
            }
            return vFrom + (vTo - vFrom) * (x - from) / (to - from);
        }
    }
}
