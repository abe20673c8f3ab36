package dalrarel.layout.labeling;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap2;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.geom.Point2;

/**
 * Lets a core that lays graphs out from top to bottom serve other orientations. The orientation
 * is a number of quarter turns, clockwise on the screen, that the core's result is turned by; a
 * mirrored orientation also flips the result across the direction of the layout. Before the core
 * runs, the graph is taken back by the inverse transformation (node sizes, node centres, edge
 * points and port constraint sides), afterwards it is transformed forward. While the core runs,
 * the stage is published as a graph data provider under "PARTITION_ORIENTATION_DPKEY".
 */
public class OrientationData extends AbstractLayouter {
    private static final Object ORIENTATION_KEY = "PARTITION_ORIENTATION_DPKEY";
    // mirror mask bit of each orientation
    private static final int[] MIRROR_BITS = {1, 8, 4, 2};

    /**
     * Only the two low bits are read as quarter turns, so 5 behaves like 1.
     */
    private byte orientation;
    private int mirrorMask;
    private boolean considerLabels = true;
    private boolean enabled = true;

    public OrientationData() {
    }

    public OrientationData(byte orientation) {
        this.orientation = orientation;
    }

    public byte getOrientation() {
        return orientation;
    }

    public byte orientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        // The cast keeps the low eight bits; every reader then keeps only the two lowest.
        this.orientation = (byte) orientation;
    }

    public void setMirrorMask(int mask) {
        this.mirrorMask = mask;
    }

    /** Whether the given orientation is mirrored by this stage's mirror mask. */
    public boolean isMirrored(byte orientation) {
        return (mirrorMask & MIRROR_BITS[orientation & 3]) != 0;
    }

    public boolean isReversed(byte orientation) {
        return isMirrored(orientation);
    }

    public boolean supportsMirror(byte orientation) {
        return isMirrored(orientation);
    }

    public void setConsiderLabels(boolean considerLabels) {
        this.considerLabels = considerLabels;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The value already published is saved so that a stage nested in another one puts the
        // outer stage back afterwards instead of removing it.
        NodeMap2 oldPublished = graph.getDataProvider(ORIENTATION_KEY);
        graph.addDataProvider(ORIENTATION_KEY, new ElementFilter() {
            public Object get(Object key) {
                return OrientationData.this;
            }
        });
        try {
            int turns = orientation & 3;
            boolean mirrored = isMirrored(orientation);
            // With no turn and no mirror, the core sees the graph as it is. The stage is still
            // published, and the finally block below still runs.
            if (!enabled || turns == 0 && !mirrored) {
                doLayoutCore(graph);
                return;
            }
            // The inverse is applied before the core runs, and the forward transform is applied in
            // the finally block. The graph gets back its orientation even when the core throws.
            transform(graph, turns, mirrored, false);
            NodeMap2 spc = graph.getDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
            NodeMap2 tpc = graph.getDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
            // The core reads port sides in its own frame. The original providers go back in before
            // the forward transform.
            if (spc != null) {
                graph.addDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY, turnedSides(spc, turns, mirrored));
            }
            if (tpc != null) {
                graph.addDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY, turnedSides(tpc, turns, mirrored));
            }
            try {
                doLayoutCore(graph);
            } finally {
                if (spc != null) {
                    graph.addDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
                }
                if (tpc != null) {
                    graph.addDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);
                }
                transform(graph, turns, mirrored, true);
            }
        } finally {
            if (oldPublished != null) {
                graph.addDataProvider(ORIENTATION_KEY, oldPublished);
            } else {
                graph.removeDataProvider(ORIENTATION_KEY);
            }
        }
    }

    /** The core's point turned into this orientation (forward), or the inverse of that. */
    static Point2 map(double x, double y, int turns, boolean mirrored, boolean forward) {
        // Forward mirrors first and then turns. Each quarter turn maps (x, y) to (-y, x): east (1,
        // 0) goes to (0, 1), which is south with y growing down, so the turn is clockwise. The
        // inverse undoes these steps in reverse order.
        if (forward) {
            if (mirrored) {
                x = -x;
            }
            for (int i = 0; i < turns; i++) {
                double t = x;
                x = -y;
                y = t;
            }
        } else {
            for (int i = 0; i < turns; i++) {
                double t = x;
                x = y;
                y = -t;
            }
            if (mirrored) {
                x = -x;
            }
        }
        return new Point2(x, y);
    }

    private static void transform(LayoutGraph graph, int turns, boolean mirrored, boolean forward) {
        // An odd number of quarter turns swaps the width and the height.
        boolean swap = (turns & 1) == 1;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            NodeLayout nl = graph.getNodeLayout(n);
            // The centre is mapped, not the corner; after a turn the upper-left corner is a
            // different corner of the box.
            Point2 c = map(nl.getX() + nl.getWidth() / 2, nl.getY() + nl.getHeight() / 2, turns, mirrored, forward);
            double w = swap ? nl.getHeight() : nl.getWidth();
            double h = swap ? nl.getWidth() : nl.getHeight();
            nl.setSize(w, h);
            nl.setLocation(c.x - w / 2, c.y - h / 2);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeLayout el = graph.getEdgeLayout(e);
            for (int i = 0; i < el.pointCount(); i++) {
                Point2 p = el.getPoint(i);
                // map turns about the origin with no shift, so it treats offsets and absolute
                // points alike.
                Point2 q = map(p.x, p.y, turns, mirrored, forward);
                el.setPoint(i, q.x, q.y);
            }
            Point2 s = el.getSourcePoint();
            el.setSourcePoint(map(s.x, s.y, turns, mirrored, forward));
            Point2 t = el.getTargetPoint();
            el.setTargetPoint(map(t.x, t.y, turns, mirrored, forward));
        }
    }

    /** The side the core sees for a side of this orientation. */
    static byte coreSide(byte side, int turns, boolean mirrored) {
        // ANY is kept as it is. Any value other than the four sides and ANY gives the vector (0,
        // 0) and ends up as NORTH.
        if (side == LabelPosition.ANY) {
            return side;
        }
        double dx = side == LabelPosition.EAST ? 1 : side == LabelPosition.WEST ? -1 : 0;
        double dy = side == LabelPosition.SOUTH ? 1 : side == LabelPosition.NORTH ? -1 : 0;
        // The side is turned as a unit vector by the inverse map. Example: with one turn, EAST (1,
        // 0) becomes (0, -1), so the core sees NORTH.
        Point2 d = map(dx, dy, turns, mirrored, false);
        if (d.x > 0.5) {
            return LabelPosition.EAST;
        } else if (d.x < -0.5) {
            return LabelPosition.WEST;
        } else if (d.y > 0.5) {
            return LabelPosition.SOUTH;
        }
        return LabelPosition.NORTH;
    }

    /**
     * Sides are turned on each read, not copied. A null constraint stays null, and the strong flag
     * is kept.
     */
    private static NodeMap2 turnedSides(final NodeMap2 constraints, final int turns, final boolean mirrored) {
        return new ElementFilter() {
            public Object get(Object edge) {
                LabelPosition pc = (LabelPosition) constraints.get(edge);
                return pc == null ? null : LabelPosition.create(coreSide(pc.getSide(), turns, mirrored), pc.isStrong());
            }
        };
    }
}
