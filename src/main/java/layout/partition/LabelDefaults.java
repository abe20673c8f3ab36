package layout.partition;

import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The port grid of a graph: ports may be snapped to the lines of a grid with the given step
 * through the given origin. The mode of a node tells how: 0 not at all, 1 every port on a grid
 * line, 2 the ports evenly spread over grid positions. A graph without a grid registered under
 * {@link #KEY} gets an inactive grid.
 */
public class LabelDefaults {
    /** Key of a graph data provider whose value for the graph is its LabelDefaults. */
    public static final Object KEY = "layout.partition.LabelDefaults.KEY";

    /**
     * Step 0 makes isActive false, so this grid gives mode 0 for every node.
     */
    private static final LabelDefaults INACTIVE = new LabelDefaults(0.0, (byte) 0, Point2.ORIGIN);

    private final double step;
    private final byte mode;
    private final Point2 origin;

    public LabelDefaults(double step, byte mode, Point2 origin) {
        this.step = step;
        this.mode = mode;
        this.origin = origin;
    }

    /** The grid registered for the graph, or an inactive one. */
    public static LabelDefaults of(LayoutGraph graph) {
        NodeMap2 dp = graph.getDataProvider(KEY);
        Object value = dp == null ? null : dp.get(graph);
        // A missing provider and a value of another type both give the shared inactive grid.
        return value instanceof LabelDefaults ? (LabelDefaults) value : INACTIVE;
    }

    public static LabelDefaults defaults(LayoutGraph graph) {
        return of(graph);
    }

    /** The origin of the grid for the node, which offsets its grid lines. */
    public static Point2 anchorOf(LayoutGraph graph, Node node) {
        // The node is not read. Every node of the graph gets the same origin.
        return of(graph).origin;
    }

    public boolean isActive() {
        // A zero or negative step means there is no grid.
        return step > 0;
    }

    public double gridStep() {
        return step;
    }

    /** The grid mode of the node: 0 none, 1 on grid lines, 2 spread over grid positions. */
    public byte sideOf(Node node, LayoutGraph graph) {
        // An inactive grid reports mode 0 whatever mode it was built with. The node and graph are
        // not read.
        return isActive() ? mode : 0;
    }

    /** The nearest grid value at or above v. */
    public double snapUp(double v) {
        // Snaps to multiples of step counted from 0; the origin is not applied. Step 10: 23 gives
        // 30, and 30 stays 30. With step 0 the result is NaN.
        return Math.ceil(v / step) * step;
    }

    /** The nearest grid value at or below v. */
    public double snapDown(double v) {
        // Step 10: 23 gives 20, and -3 gives -10. With step 0 the result is NaN.
        return Math.floor(v / step) * step;
    }
}
