package dalrarel.layout.label;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The default ports of a tree node: the in-edge ends at the middle of the node's top side, the
 * out-edges start at the middle of its bottom side or, spread, along the bottom side.
 */
public class DefaultNodeLayouter implements NodeInitializer {
    /** Mode: all out-edges start at the middle of the bottom side. */
    public static final byte MODE_CENTER = 0;
    /** Mode: the out-edges start spread evenly along the bottom side, in out-edge order. */
    public static final byte MODE_SPREAD = 1;

    private final byte mode;

    public DefaultNodeLayouter() {
        this(MODE_CENTER);
    }

    public DefaultNodeLayouter(byte mode) {
        this.mode = mode;
    }

    public void assignPorts(LayoutGraph graph, Node n) {
        double w = graph.getWidth(n);
        double h = graph.getHeight(n);
        if (n.inDegree() > 0) {
            // Only the first in-edge gets a port. Points are relative to the node centre, so -h/2
            // is the top side.
            graph.setTargetPointRel(n.firstInEdge(), new Point2(0, -h * 0.5));
        }
        int count = n.outDegree();
        int i = 1;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            // Leaves equal gaps of w/(count+1), including at both ends. Example: w 60 and two
            // out-edges give x -10 and 10.
            double x = mode == MODE_SPREAD ? -w * 0.5 + i * w / (count + 1) : 0;
            graph.setSourcePointRel(e, new Point2(x, h * 0.5));
        }
    }
}
