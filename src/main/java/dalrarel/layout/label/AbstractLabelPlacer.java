/*
 * Places node labels in a local frame set by one of eight fixed orientation matrices, converting
 * directions, side codes and points between that frame and graph coordinates. `assignPositions`
 * and `layoutLabels` each store the graph in the shared `graph` field before calling the subclass
 * hooks `getSide` and `createLabelInfo`. `assignPositions` resets that field to null when it
 * finishes. `Matrix` and `Direction` hold the orientation arithmetic; `Direction.of` returns
 * shared constants, so direction results can be compared by identity. `Alignment` strategies
 * compute the horizontal offset of a label box from other boxes, from neighbour segments or from
 * an edge.
 */
package dalrarel.layout.label;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.collections.Edge;
import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Common functionality of node label placers.
 */
public abstract class AbstractLabelPlacer implements LabelLayouter {
    /** Obfuscation guard flag read by {@link TreeLayouter}; always false. */
    static boolean disabled;


    /**
     * Holds the graph only while `assignPositions` or `layoutLabels` runs, so `transformOf`,
     * `computeSide` and the subclass hooks depend on being called from inside one of them.
     */
    protected LayoutGraph graph;


    /**
     * Maps local placer coordinates to graph coordinates; only the eight `Matrix` constants carry
     * an inverse, which most conversions here need.
     */
    protected final Matrix orientation;
    /**
     * Source of the label boxes read by `infoFor`; `layoutLabels` sets it.
     */
    protected NodeMap2 labelMap;
    /**
     * Source of the label boxes read by `addInfo`; `layoutLabels` sets it.
     */
    protected NodeMap2 nodeMap;
    /**
     * Collects every `LabelInfo` made by `addInfo`. `layoutLabels` creates a fresh list on each
     * call, so `addInfo` needs such a call first.
     */
    protected List placements;

    /**
     * spacing that the label placer should try to ensure
     */
    protected double spacing = 20;

    /**
     * The orientation is fixed for the placer's lifetime; pass one of `Matrix.ALL` so that
     * `getInverse` is not null.
     */
    protected AbstractLabelPlacer(Matrix orientation) {
        this.orientation = orientation;
    }


    public Placement createPlacement(LabelModel model, LayoutGraph graph, Node n) {
        return null;
    }

    /**
     * Transforms the point of the given edge into the placer's local coordinate system.
     *
     * @return null if the graph has no point for the edge
     */
    protected Point2 transformOf(final Edge e) {
        // Uses the `graph` field, so this is valid only while a layout call has it set.
        return transformPoint(this.orientation, graph.edgePoint(e));
    }

    LabelCandidate.EdgeLabelCandidate createEdgeCandidate(Edge e, LabelInfo i) {
        return
                new LabelCandidate.EdgeLabelCandidate(orientation, graph,
                        e, i);
    }

    LabelCandidate.NodeLabelCandidate createNodeCandidate(Node n, LabelInfo i) {
        // The candidate is built from a new info for the node's own box from `labelMap`, not from
        // the info passed in, which is passed as the second argument.
        return new LabelCandidate.NodeLabelCandidate(infoFor(n), i);
    }


    protected abstract LabelInfo createLabelInfo(Node n, byte side);


    /**
     * Each call builds a new info from the `labelMap` entry and does not record it in
     * `placements`.
     */
    protected LabelInfo infoFor(Node n) {
        return new LabelInfo(this.orientation, (LabelModel.LabelBox) labelMap.get(n));
    }

    /**
     * Unlike `infoFor`, this reads the box from `nodeMap` and appends the new info to
     * `placements`, so every call adds one entry.
     */
    protected LabelInfo addInfo(Node n) {
        final LabelInfo labelInfo = new LabelInfo(this.orientation,
                (LabelModel.LabelBox) nodeMap.get(n));
        placements.add(labelInfo);
        return labelInfo;
    }

    /**
     * For each outgoing edge, asks the subclass for the target's local side, converts it to the
     * graph frame with `remapDirection`, and stores it in `sideMap` keyed by the target node. A
     * second edge to the same target overwrites the first value.
     */
    public void assignPositions(Node n, IntDataMap sideMap) {
        graph = (LayoutGraph) n.getGraph();
        try {
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                final Node other = e.getTarget();
                byte side = getSide(other);
                int remapped = remapDirection(side);
                sideMap.setInt(other, remapped);
            }
        } finally {
            // Clearing the field in `finally` keeps the graph from outliving the call even when
            // `getSide` or `remapDirection` throws.
            graph = null;
        }
    }

    /**
     * Computes the position of an edge at the given node, or the default
     * position if the node has no edge, in the placer's local coordinates.
     */
    protected LabelPosition computeSide(Node node) {
        // Reads the `graph` field, so it must run during a layout call; with several edges,
        // `anyEdge` decides which one is used.
        final Edge e = node.anyEdge();
        LabelPosition side;
        if (e == null) {
            // A node with no edge, or an edge with no position, falls back to
            // `LabelPosition.of((byte) 0)` before normalization.
            side = LabelPosition.of((byte) 0);
        } else {
            side = LabelPosition.ofEdge(graph, e);
            if (side == null) {
                side = LabelPosition.of((byte) 0);
            }
        }
        return normalizeSide(side);
    }

    /**
     * Compass positions are turned into a `Direction`, mapped through the inverse orientation and
     * re-encoded as north 1, east 4, south 2, west 8; any other position is returned unchanged.
     */
    private LabelPosition normalizeSide(final LabelPosition orig) {
        Direction d;
        if (orig.isAtNorth()) {
            d = Direction.NORTH;
        } else if (orig.isAtEast()) {
            d = Direction.EAST;
        } else if (orig.isAtSouth()) {
            d = Direction.SOUTH;
        } else if (orig.isAtWest()) {
            d = Direction.WEST;
        } else {
            return orig;
        }
        // Example with `ROTATE_90`, whose inverse is `ROTATE_270`: NORTH (0,-1) dotted with its
        // columns (0,-1) and (1,0) gives (1,0), which is EAST, so the result is
        // `LabelPosition.of((byte) 4)`.
        final Direction inverseName = d.transform(orientation.getInverse());
        if (inverseName.equals(Direction.NORTH)) {
            return LabelPosition.of((byte) 1);
        } else if (inverseName.equals(Direction.EAST)) {
            return LabelPosition.of((byte) 4);
        } else if (inverseName.equals(Direction.SOUTH)) {
            return LabelPosition.of((byte) 2);
        } else if (inverseName.equals(Direction.WEST)) {
            return LabelPosition.of((byte) 8);
        }

        throw new RuntimeException("Should not reach... " + orig);
    }

    /**
     * Transforms a side constant with the orientation.
     */
    protected byte remapDirection(final byte side) {
        Direction inverseName;
        switch (side) {
            // The codes -2 and -1 pass through unchanged. Codes 0 to 3 are north, east, south and
            // west, and anything else throws `IllegalArgumentException`.
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                inverseName = Direction.NORTH;
                break;
            case 1:
                inverseName = Direction.EAST;
                break;
            case 2:
                inverseName = Direction.SOUTH;
                break;
            case 3:
                inverseName = Direction.WEST;
                break;
            default:
                throw new IllegalArgumentException("Not implemented for " + side);
        }
        // Example with `ROTATE_90`: side 1 is EAST (1,0), its dot products with the columns (0,1)
        // and (-1,0) give (0,-1), which is NORTH, so 1 becomes 0.
        final Direction d = inverseName.transform(orientation);
        if (d.equals(Direction.NORTH)) {
            return 0;
        } else if (d.equals(Direction.EAST)) {
            return 1;
        } else if (d.equals(Direction.SOUTH)) {
            return 2;
        } else if (d.equals(Direction.WEST)) {
            return 3;
        }

        throw new RuntimeException("Should not reach... " + side);
    }

    /**
     * Transforms a side constant with the inverse orientation.
     */
    protected byte remapDirectionFlipped(final byte side) {
        Direction inverseName;
        switch (side) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                inverseName = Direction.NORTH;
                break;
            case 1:
                inverseName = Direction.EAST;
                break;
            case 2:
                inverseName = Direction.SOUTH;
                break;
            case 3:
                inverseName = Direction.WEST;
                break;
            default:
                throw new IllegalArgumentException("Not implemented for " + side);
        }
        // Because this uses the inverse, it undoes `remapDirection`: with `ROTATE_90`, side 1 maps
        // to 2 here, and `remapDirection(2)` gives back 1.
        final Direction d = inverseName.transform(orientation.getInverse());
        if (d.equals(Direction.NORTH)) {
            return 0;
        } else if (d.equals(Direction.EAST)) {
            return 1;
        } else if (d.equals(Direction.SOUTH)) {
            return 2;
        } else if (d.equals(Direction.WEST)) {
            return 3;
        }

        throw new RuntimeException("Should not reach... " + side);
    }


    /**
     * Returns the local side for the given neighbour node.
     */
    protected abstract byte getSide(Node other);

    /**
     * Stores the maps and graph in the fields, then lets the subclass build the root info for the
     * given side converted into the local frame, arranges it and returns its box.
     */
    public LabelModel.LabelBox layoutLabels(NodeMap2 nodeLabelMap, NodeMap2 nodePointMap, LayoutGraph graph, Node n, byte side) {

        this.labelMap = nodeLabelMap;
        this.nodeMap = nodePointMap;
        this.graph = graph;
        try {
            // A new list per call, so placements from an earlier layout are not carried over.
            placements = new ArrayList();
            // The caller's side is in graph terms; the subclass works in local terms, hence the
            // flipped remap.
            final LabelInfo l = createLabelInfo(n, remapDirectionFlipped(side));
            l.arrange();
            return l.getLabelBox();
        } finally {
            nodeLabelMap = null;
            nodePointMap = null;
            graph = null;
        }

    }

    public Matrix getOrientation() {
        return orientation;
    }

    /**
     * Picks the comparator axis from the orientation. Axes swapped (entry 0,0 is zero) gives
     * `DirectionComparator(true)`, otherwise `false`. The sign turns to -1 when the relevant
     * column's coordinate sum is negative.
     */
    public Comparator createComparator() {
        final SortOrders.DirectionComparator result;
        // Example: `ROTATE_90` has entry (0,0) = 0 and column 1 = (-1,0), whose sum is -1, so the
        // sign becomes -1; `TRANSPOSE` has column 1 = (1,0), so the sign stays unchanged.
        if (orientation.getEntry(0, 0) == 0) {
            result = new SortOrders.DirectionComparator(true);
            if (orientation.getColumn(1).getLength() < 0) {
                result.setSign(-1);
            }
        } else {
            // Example: `ROTATE_180` has column 0 = (-1,0), so the sign becomes -1, while
            // `IDENTITY` and `FLIP_VERTICAL` keep it unchanged.
            result = new SortOrders.DirectionComparator(false);
            if (orientation.getColumn(0).getLength() < 0) {
                result.setSign(-1);
            }
        }
        return result;
    }

    /**
     * Inverse transforms a point with the given transformation
     *
     * @return <code>matrix^-1 * point</code>
     */
    public static Point2 transformPoint(Matrix matrix, Point2 point) {
        // A null point, such as a missing edge point from `transformOf`, yields null rather than
        // an exception.
        if (point == null) {
            return null;
        }
        // Each result coordinate is the point dotted with a column of the inverse. With
        // `ROTATE_90`, the inverse columns are (0,-1) and (1,0), so (3,5) becomes (-5,3).
        final Direction p1 = Direction.of(point.getX(), point.getY())
                .transform(matrix.getInverse());
        return new Point2(p1.getCoord(0), p1.getCoord(1));
    }

    /**
     * Returns the spacing the placer tries to keep.
     */
    public double getSpacing() {
        return spacing;
    }

    /**
     * Sets the spacing the placer tries to keep.
     *
     * @see #getSpacing()
     */
    public void setSpacing(double _spacing_) {
        spacing = _spacing_;
    }


    /**
     * This implementation returns {@link #createComparator()}.
     */
    public Comparator getComparator() {
        // A new comparator is built on every call; nothing is cached.
        return createComparator();
    }

    /**
     * A 2x2 orientation matrix; only the rotations and reflections in {@link #ALL} are used.
     */
    public static class Matrix {

        /**
         * Constructor arguments are row-major: a and b form row 0, c and d form row 1.
         */
        public static final Matrix IDENTITY =
                new Matrix(1, 0, 0, 1);

        /**
         * `Direction.transform` multiplies the row vector by this matrix, so here EAST becomes
         * NORTH and NORTH becomes WEST.
         */
        public static final Matrix ROTATE_90 =
                new Matrix(0, -1, 1, 0);

        public static final Matrix ROTATE_180 =
                new Matrix(-1, 0, 0, -1);


        public static final Matrix ROTATE_270 =
                new Matrix(0, 1, -1, 0);

        public static final Matrix FLIP_VERTICAL =
                new Matrix(1, 0, 0, -1);

        public static final Matrix FLIP_HORIZONTAL =
                new Matrix(-1, 0, 0, 1);


        public static final Matrix TRANSPOSE_ANTI =
                new Matrix(0, -1, -1, 0);

        public static final Matrix TRANSPOSE =
                new Matrix(0, 1, 1, 0);

        /**
         * `lookup` searches this list, so `multiply` can only return these eight instances; they
         * are closed under multiplication, being all 2x2 signed permutations.
         */
        public static final List ALL;

        static {
            List all = new ArrayList(10);
            all.add(IDENTITY);
            all.add(ROTATE_90);
            all.add(ROTATE_180);
            all.add(ROTATE_270);
            all.add(FLIP_VERTICAL);
            all.add(FLIP_HORIZONTAL);
            all.add(TRANSPOSE_ANTI);
            all.add(TRANSPOSE);

            ALL = Collections.unmodifiableList(all);

            // Inverses are linked after all eight instances exist, since each refers to another
            // constant; the rotations by 90 and 270 invert each other and the other six invert
            // themselves.
            IDENTITY.inverse = IDENTITY;
            ROTATE_90.inverse = ROTATE_270;
            ROTATE_270.inverse = ROTATE_90;
            ROTATE_180.inverse = ROTATE_180;
            FLIP_VERTICAL.inverse = FLIP_VERTICAL;
            FLIP_HORIZONTAL.inverse = FLIP_HORIZONTAL;
            TRANSPOSE_ANTI.inverse = TRANSPOSE_ANTI;
            TRANSPOSE.inverse = TRANSPOSE;
        }

        /**
         * Compares entries with `==`, so `-0.0` matches `0`. Any value outside the eight constants
         * throws, and a found matrix is returned as the shared instance.
         */
        private static Matrix lookup(double a, double b,
                                     double c, double d) {
            for (int i = 0; i < ALL.size(); i++) {
                final Matrix m = ((Matrix) ALL.get(i));
                if (m.getEntry(0, 0) == a &&
                        m.getEntry(1, 0) == c &&
                        m.getEntry(0, 1) == b &&
                        m.getEntry(1, 1) == d) {
                    return m;
                }
            }
            throw new IllegalArgumentException("No matrix found for the values "
                    + a + " " + b + " " + c + " " + d);
        }

        /**
         * Row-major storage: `entries[row][column]`.
         */
        private final double[][] entries = new double[2][2];
        /**
         * Set only in the static block, so it stays null for any matrix other than the eight
         * constants.
         */
        private Matrix inverse;
        /**
         * Columns and rows are precomputed as `Direction`s for use in `transform`, `multiply`,
         * `createComparator` and `sameAs`.
         */
        private Direction[] columns;
        private Direction[] rows;


        /**
         * Package-private; a matrix made here has no inverse.
         */
        Matrix(double a, double b, double c, double d) {
            entries[0][0] = a;
            entries[0][1] = b;
            entries[1][0] = c;
            entries[1][1] = d;
            columns = new Direction[]{
                    Direction.of(new double[]{entries[0][0], entries[1][0]}),
                    Direction.of(new double[]{entries[0][1], entries[1][1]})
            };
            rows = new Direction[]{
                    Direction.of(entries[0]),
                    Direction.of(entries[1])
            };
        }

        double getEntry(int a, int b) {
            return entries[a][b];
        }


        Direction getRow(int index) {
            return rows[index];
        }


        Direction getColumn(int index) {
            return columns[index];
        }

        /**
         * Each entry is a dot product of a row of this matrix with a column of `other`. The result
         * is mapped back to the matching constant, so it can be compared by identity.
         */
        public Matrix multiply(Matrix other) {
            return lookup(
                    this.getRow(0).dot(other.getColumn(0)),
                    this.getRow(0).dot(other.getColumn(1)),

                    this.getRow(1).dot(other.getColumn(0)),
                    this.getRow(1).dot(other.getColumn(1))
            );
        }

        public String toString() {
            final StringBuffer result = new StringBuffer();
            result.append("Matrix:\n");
            for (int i = 0; i < entries.length; i++) {
                final double[] entry = entries[i];
                result.append(i).append(": ");
                for (int j = 0; j < entry.length; j++) {
                    final double v = entry[j];
                    result.append(v);
                    result.append(' ');
                }
                result.append('\n');
            }
            return result.toString();
        }

        /**
         * Returns the linked constant, or null for a matrix outside `ALL`.
         */
        Matrix getInverse() {
            return inverse;
        }

        /** Same as {@link #getInverse()}. */
        Matrix inverse() {
            return getInverse();
        }

        /** Same as {@link #getColumn(int)}. */
        Direction column(int index) {
            return getColumn(index);
        }

        /**
         * Compares rows with `hasSameCoords`, which uses `Arrays.equals`, so an entry of `-0.0`
         * does not match `0.0`.
         */
        public boolean sameAs(Matrix _matrix_) {
            return rows[0].hasSameCoords(_matrix_.rows[0]) &&
                    rows[1].hasSameCoords(_matrix_.rows[1]);
        }
    }


    /**
     * Determines the horizontal position of a label box relative to other label boxes.
     */
    public static abstract class Alignment {

        /**
         * Centres the box on the centre of the bounding box of `others`, ignoring the passed
         * rectangle and spacing.
         */
        public static final Alignment CENTER = new Alignment() {

            @Override
            protected void alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacing) {
                final Rectangle2D union = getBoundingBox(others);
                final LabelModel.LabelBox.LabelBoxGeometry geom =
                        lb.getBoxGeometry();
                // Example: geometry 2..8 and union centre 50 give `setX(-5 + 50)`, which is 45.
                lb.setX(-0.5 * (geom.getMinX() + geom.getMaxX())
                        + union.getCenterX());


            }
        };

        /**
         * Takes the middle entry by list index, so the result is a median only if `others` is
         * ordered by position. An empty list throws an `IndexOutOfBoundsException`.
         */
        public static final Alignment MEDIAN = new Alignment() {

            @Override
            protected void alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacing) {
                double medianX;
                // Even count: positions 10, 20, 40, 80 use indexes 2 and 1, giving (40 + 20) / 2 =
                // 30.
                if (others.size() % 2 == 0) {
                    final LabelInfo c0 = (LabelInfo) others.get(others.size() / 2);
                    final LabelInfo c1 = (LabelInfo) others.get(others.size() / 2 - 1);
                    medianX = (c0.getPosition() + c1.getPosition()) / 2;
                } else {
                    medianX = ((LabelInfo) others.get(others.size() / 2)).getPosition();
                }

                lb.setX(-lb.getBoxGeometry().getCenterX() + medianX);
            }
        };

        public static final Alignment LEFT_OF = new Alignment() {

            @Override
            protected void alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacing) {
                final LabelModel.LabelBox.LabelBoxGeometry geom =
                        lb.getBoxGeometry();

                final Rectangle2D union = getBoundingBox(others);
                // Example: geometry 0..10, union minX 100 and spacing 20 give 100 - 10 - 20 = 70,
                // leaving a gap of 20 before the union.
                lb.setX(-geom.getMinX() + union.getMinX() - geom.getWidth() - spacing);


            }
        };

        public static final Alignment RIGHT_OF = new Alignment() {

            @Override
            protected void alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacing) {
                final LabelModel.LabelBox.LabelBoxGeometry geom =
                        lb.getBoxGeometry();

                final Rectangle2D union = getBoundingBox(others);
                // Example: geometry 0..10, union maxX 100 and spacing 20 give 120, so the left
                // edge sits 20 past the union.
                lb.setX(-geom.getMinX() + (union.getMaxX() + spacing));


            }
        };

        public static final Alignment ALIGN_LEFT = new Alignment() {

            @Override
            protected void alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacing) {
                final LabelModel.LabelBox.LabelBoxGeometry geom =
                        lb.getBoxGeometry();

                final Rectangle2D union = getBoundingBox(others);
                // Matches the box's left edge to the union's left edge; spacing is not used.
                lb.setX(-geom.getMinX() + union.getMinX());


            }
        };

        public static final Alignment ALIGN_RIGHT = new Alignment() {

            @Override
            protected void alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacing) {
                final LabelModel.LabelBox.LabelBoxGeometry geom =
                        lb.getBoxGeometry();

                final Rectangle2D union = getBoundingBox(others);
                // Matches the box's right edge to the union's right edge: with geometry 0..10 and
                // union maxX 100 the value is 90.
                lb.setX(-geom.getMinX() + union.getMaxX() - geom.getWidth());


            }
        };

        /**
         * Centers the box on the span of the segments towards all neighbours of the node.
         */
        public static final Alignment SPAN_CENTER = new Alignment() {

            @Override
            protected void alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacing) {
                // Ignores `others` and the rectangle; only the node's outgoing edges and the box
                // orientation matter.
                final Matrix o = lb.getOrientation();
                final Node n = lb.getLabelBox().getNode();
                final LayoutGraph g = (LayoutGraph) n.getGraph();

                final LabelModel.LabelBox.LabelBoxGeometry geom =
                        lb.getBoxGeometry();

                // min/max positions of the segments towards all neighbours in local coordinates
                double min = Double.MAX_VALUE;
                double max = -Double.MAX_VALUE;

                // Each neighbour centre is taken into the local frame via the inverse orientation,
                // widening the span from its start to its start plus extent.
                for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    final Node other = e.getTarget();
                    final PathSegment p = new PathSegment(o.getInverse(), g.nodeCenter(other));
                    final double localMin = p.getStart();
                    final double localExtent = p.getExtent();
                    if (localMin < min) {
                        min = localMin;
                    }
                    if (localMin + localExtent > max) {
                        max = localMin + localExtent;
                    }
                }
                double medianX;
                // With no outgoing edges, min stays `MAX_VALUE` and max stays `-MAX_VALUE`, whose
                // sum is 0, so the box is centred at 0.
                medianX = (min + max) * 0.5;
                double width = geom.getWidth();
                lb.setX(-geom.getMinX() +
                        (medianX - width * 0.5));


            }
        };

        /**
         * Not part of `ALL`. It aligns the box's node with the target of the edge returned by
         * `LabelModel.edgeOf` for that node, using offsets in the local frame.
         */
        static final Alignment EDGE_AXIS = new Alignment() {

            protected void alignWithin(LabelInfo li, List segments, Rectangle2D a, double spacing) {
                final Node billBoardNode = li.getLabelBox().getNode();
                final Edge e = LabelModel.edgeOf(billBoardNode, (LayoutGraph) billBoardNode.getGraph());
                final Node other = e.getTarget();
                final Matrix inv = li.getOrientation().getInverse();
                final LayoutGraph g = (LayoutGraph) billBoardNode.getGraph();

                final PathSegment centerOfBB = new PathSegment(
                        inv, g.nodeCenter(billBoardNode)
                );
                final PathSegment centerOfOther = new PathSegment(
                        inv, g.nodeCenter(other)
                );
                // Shifts by the difference of the two offsets: node offset 3 and target offset 8
                // give `setX(5)`.
                li.setX(-centerOfBB.getOffset() + centerOfOther.getOffset());
            }
        };


        /**
         * All default alignments in one array.
         */
        public static final Alignment[] ALL = new Alignment[]{
                CENTER,
                SPAN_CENTER,
                LEFT_OF,
                ALIGN_LEFT,
                ALIGN_RIGHT,
                RIGHT_OF,
        };

        /**
         * Uses the box geometries. An empty list yields x and y of `MAX_VALUE` and a width and
         * height that overflow to negative infinity.
         */
        private static Rectangle2D getBoundingBox(List others) {
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;

            for (Iterator iterator = others.iterator(); iterator.hasNext();) {
                final LabelInfo info = (LabelInfo) iterator.next();
                final LabelModel.LabelBox.LabelBoxGeometry geom =
                        info.getBoxGeometry();
                minX = Math.min(minX, geom.getMinX());
                maxX = Math.max(maxX, geom.getMaxX());
                minY = Math.min(minY, geom.getMinY());
                maxY = Math.max(maxY, geom.getMaxY());
            }
            return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        }


        /**
         * @param lb the bill board to align
         */
        final void align(LabelInfo lb, List others, double orientationAlongUnion) {
            // The double is passed through as the spacing parameter of `alignWithin`, and the
            // rectangle comes from `unionBounds`.
            alignWithin(lb, others, unionBounds(others), orientationAlongUnion);
        }


        final void align(LabelInfo lb, LabelInfo[] others, double orientationAlongUnion) {
            // `Arrays.asList` gives a fixed-size list view of the array for the list-based
            // overload.
            align(lb, java.util.Arrays.asList(others), orientationAlongUnion);
        }

        /**
         * Positions <code>lb</code> relative to <code>others</code>.
         */
        protected abstract void
        alignWithin(LabelInfo lb, List others, Rectangle2D a, double spacingAlongOrientation);

        /**
         * Returns the rectangle that spans the bounds
         * of the given label infos.
         */
        protected static Rectangle2D unionBounds(List others) {
            // Starts at `MAX_VALUE` with zero size, so an empty list returns that rectangle. For
            // boxes 0..10 then 5..20, the result is x 0 with width 20.
            final Rectangle2D.Double r = new Rectangle2D.Double(
                    Double.MAX_VALUE, Double.MAX_VALUE, 0, 0
            );
            for (Iterator i = others.iterator(); i.hasNext();) {
                final LabelInfo li = (LabelInfo) i.next();
                {
                    final double v = li.getMinX();
                    if (v < r.x) {
                        r.x = v;
                    }
                }
                {
                    final double v = li.getMinY();
                    if (v < r.y) {
                        r.y = v;
                    }
                }
                {
                    final double v = li.getMaxX();
                    if (v > r.x + r.width) {
                        r.width = v - r.x;
                    }
                }
                {
                    final double v = li.getMaxY();
                    if (v > r.y + r.height) {
                        r.height = v - r.y;
                    }
                }
            }
            return r;
        }
    }

    /**
     * a 2D vector with scaling and matrix transformation
     */
    static class Direction {

        /**
         * NORTH has a negative y and SOUTH a positive one; these instances are shared and compared
         * by identity.
         */
        static final Direction NORTH = new Direction(0, -1);
        static final Direction EAST = new Direction(1, 0);
        static final Direction SOUTH = new Direction(0, 1);
        static final Direction WEST = new Direction(-1, 0);


        /**
         * Returned by `of` for (0,0), so a zero result is always this instance.
         */
        static final Direction ZERO = new Direction(0, 0);

        /**
         * Not changed after construction, which allows the cached length.
         */
        private final double[] coords;
        /**
         * cached length
         */
        private double length = Double.NaN;

        private Direction(double[] SIZE) {
            this.coords = SIZE;
        }

        private Direction(double x, double y) {
            this(new double[]{x, y});
        }


        /**
         * Iterates over this vector's coordinates, so `b` must have at least as many.
         */
        double dot(final Direction b) {
            double sum = 0;
            for (int i = 0; i < coords.length; i++) {
                sum += coords[i] * b.getCoord(i);
            }
            return sum;
        }


        double getCoord(int n) {
            return coords[n];
        }

        /**
         * Row-vector product: each result coordinate is this vector dotted with one matrix column.
         * The result goes through `of`, so axis results are the shared constants.
         */
        Direction transform(final Matrix matrix) {
            return Direction.of(
                    dot(matrix.getColumn(0)),
                    dot(matrix.getColumn(1))
            );
        }

        /**
         * Compares coordinates with `Arrays.equals`, which treats `-0.0` and `0.0` as different,
         * and requires the same class.
         */
        public boolean hasSameCoords(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }
            final Direction o = ((Direction) other);
            return Arrays.equals(coords, o.coords);
        }

        public String toString() {
            final StringBuffer buf = new StringBuffer("Vector:\n");
            for (int i = 0; i < coords.length; i++) {
                final double v = coords[i];
                buf.append(v).append(' ');
            }
            if (this == Direction.NORTH) {
                buf.append("\n NORTH");
            }
            if (this == Direction.EAST) {
                buf.append("\n EAST");
            }
            if (this == Direction.SOUTH) {
                buf.append("\n SOUTH");
            }
            if (this == Direction.WEST) {
                buf.append("\n WEST");
            }
            return buf.toString();
        }

        Direction scale(double factor) {
            final double[] SIZE = new double[coords.length];
            for (int i = 0; i < coords.length; i++) {
                final double v = coords[i];
                SIZE[i] = v * factor;
            }
            return Direction.of(SIZE);
        }

        /**
         * Sums the coordinates, not a Euclidean length: (0,-1) gives -1. It is computed once, with
         * NaN marking the value as not yet computed.
         */
        double getLength() {
            if (Double.isNaN(length)) {
                length = 0;
                for (int i = 0; i < coords.length; i++) {
                    final double v = coords[i];
                    length += v;
                }
            }
            return length;
        }

        /**
         * Converts a direction to a canonical integer value.
         * This only works for constants
         */
        int getIndex() {
            // Uses identity, so only the four shared constants have an index; `of` makes sure axis
            // vectors are those instances.
            if (this == Direction.NORTH) {
                return 0;
            } else if (this == Direction.EAST) {
                return 1;
            } else if (this == Direction.SOUTH) {
                return 2;
            } else if (this == Direction.WEST) {
                return 3;
            } else {
                throw new IllegalArgumentException("not a direction " + this);
            }
        }

        /**
         * The inverse of `getIndex` for 0 to 3; any other value throws.
         */
        static Direction fromIndex(int index) {
            if (index == 0) {
                return NORTH;
            }
            if (index == 1) {
                return EAST;
            }
            if (index == 2) {
                return SOUTH;
            }
            if (index == 3) {
                return WEST;
            }
            throw new IllegalArgumentException("Invalid direction " + index);
        }

        /**
         * Two-element arrays go through `of(x, y)` to reuse the constants; other lengths are
         * wrapped directly.
         */
        static Direction of(double[] SIZE) {
            if (SIZE.length != 2) {
                return new Direction(SIZE);
            }
            return of(SIZE[0], SIZE[1]);
        }

        static Direction of(double x, double y) {
            // The `==` checks also match `-0.0`, so a product like 0 * -1 still resolves to the
            // shared constant.
            if (ZERO.coords[0] == x && ZERO.coords[1] == y) {
                return ZERO;
            }
            if (NORTH.coords[0] == x && NORTH.coords[1] == y) {
                return NORTH;
            }
            if (EAST.coords[0] == x && EAST.coords[1] == y) {
                return EAST;
            }
            if (SOUTH.coords[0] == x && SOUTH.coords[1] == y) {
                return SOUTH;
            }
            if (WEST.coords[0] == x && WEST.coords[1] == y) {
                return WEST;
            }
            return new Direction(x, y);
        }

        /**
         * Returns a direction as a vector that points into <code>p</code>s
         * direction.
         */
        static Direction of(Point2 p) {
            // Interprets the point's coordinates as a vector from the origin.
            return Direction.of(p.getX(), p.getY());
        }

        /** Same as {@link #of(Point2)}. */
        static Direction ofPoint(Point2 p) {
            return of(p);
        }

        /** Same as {@link #fromIndex(int)}: the direction of border 0 top, 1 right, 2 bottom, 3 left. */
        static Direction forBorder(int index) {
            return fromIndex(index);
        }

        /** Same as {@link #getIndex()}. */
        int borderIndex() {
            return getIndex();
        }

        /** Same as {@link #getCoord(int)}. */
        double get(int n) {
            return getCoord(n);
        }

        /** Same as {@link #getLength()}. */
        double value() {
            return getLength();
        }
    }
}
