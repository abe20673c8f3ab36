package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node of the search tree of the path search: the path has reached a cell (its layout) with a
 * step (its edge type) and runs on in a direction. The current run of the path may still take any
 * position in its interval. The public fields are the list caches of the cost stages.
 */
public class RouteNode {
    public RouteNode cacheOwner;
    public HashMap listsByLayout;
    public ArrayList ownList;

    private final RouteNode parent;
    private final NodeLayout layout;
    private final EdgeType edgeType;
    /** The direction of the current run: 0 towards larger x, 1 larger y, 2 smaller x, 3 smaller y. */
    final int dir;
    /** The positions the current run may take across its direction. */
    final Interval interval;
    /** The point the path has reached, along and across the run direction. */
    final double along;
    final double across;
    /** The node where the run before the current one ended, or null in the first run. */
    final RouteNode previousRun;
    /** The coordinate along the current run where it starts. */
    final double runStart;
    double cost;
    double estimate;
    /** Set on a node that ends the path at the target, with the coordinate of the end. */
    boolean goal;
    double end;
    /** For a goal: the narrowed interval of the run before the last, or null. */
    Interval lastBend;

    RouteNode(RouteNode parent, NodeLayout layout, EdgeType edgeType, int dir, Interval interval,
              double along, double across, RouteNode previousRun, double runStart) {
        this.parent = parent;
        this.layout = layout;
        this.edgeType = edgeType;
        this.dir = dir;
        this.interval = interval;
        this.along = along;
        this.across = across;
        this.previousRun = previousRun;
        this.runStart = runStart;
    }

    public RouteNode getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public NodeLayout getLayout() {
        return layout;
    }

    public EdgeType getEdgeType() {
        return edgeType;
    }

    /** The endpoint the path entered the cell at; a root has the low corner of its cell. */
    public Endpoint getEndpoint() {
        return edgeType != null ? edgeType.getEndpoint() : layout.endpoint(NodeLayout.Side.SOURCE);
    }

    public Endpoint getBlocker() {
        return edgeType != null ? edgeType.getBlocker() : null;
    }
}
