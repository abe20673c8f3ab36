package dalrarel.layout.labeling;

import app.collections.Node;
import app.collections.NodeMap2;

/**
 * The room the labels of a node need around its box on each side. The graph gives it as a node
 * data provider under {@link #KEY}; a node without one needs no room ({@link #EMPTY}).
 */
public class LabelLayoutInfo {
    /** Node to LabelLayoutInfo. */
    public static final Object KEY = "dalrarel.layout.labeling.LabelLayoutInfo.KEY";
    public static final LabelLayoutInfo EMPTY = new LabelLayoutInfo(0, 0, 0, 0);

    public final double top;
    public final double left;
    public final double bottom;
    public final double right;
    public final double topSpace;
    public final double leftSpace;
    public final double bottomSpace;
    public final double rightSpace;

    public LabelLayoutInfo(double top, double left, double bottom, double right) {
        // Each side and its Space twin are set in one chained assignment, so the two always hold
        // the same value.
        this.top = topSpace = top;
        this.left = leftSpace = left;
        this.bottom = bottomSpace = bottom;
        this.right = rightSpace = right;
    }

    public static LabelLayoutInfo of(LayoutGraph graph, Node n) {
        NodeMap2 dp = graph.getDataProvider(KEY);
        // A graph without the provider, or a node mapped to null or to another type, yields EMPTY.
        Object info = dp == null ? null : dp.get(n);
        return info instanceof LabelLayoutInfo ? (LabelLayoutInfo) info : EMPTY;
    }

    /** Whether the graph gives label room for its nodes. */
    public static boolean isActive(LayoutGraph graph) {
        return graph.getDataProvider(KEY) != null;
    }

    public static boolean hasLabels(LayoutGraph graph) {
        return isActive(graph);
    }

    public boolean equals(Object o) {
        if (!(o instanceof LabelLayoutInfo)) {
            return false;
        }
        LabelLayoutInfo i = (LabelLayoutInfo) o;
        // Only the four sides are compared; the Space fields always equal them.
        return i.top == top && i.left == left && i.bottom == bottom && i.right == right;
    }

    public int hashCode() {
        // Weighted sum of the sides, so that swapped sides rarely collide: (1, 2, 3, 4) hashes the
        // double 1 + 6 + 21 + 44 = 72.
        return Double.hashCode(top + 3 * left + 7 * bottom + 11 * right);
    }
}
