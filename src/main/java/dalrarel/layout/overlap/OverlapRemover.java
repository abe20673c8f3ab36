package dalrarel.layout.overlap;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.LabelPositionCursor;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.PointCursor;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.Circle;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * Removes overlaps between groups of nodes, edges and edge labels. Each group
 * that is not fixed is moved on a cell grid to a nearby place where it does not
 * overlap the other groups. If segments are given, groups are first placed on
 * them, preferring places where segments intersect.
 */
public class OverlapRemover {

    /** the square root of the largest int value */
    private static final int SQRT_MAX_INT = (int) Math.floor(
            Math.sqrt(Integer.MAX_VALUE));

    /** heuristic limit for the grid size */
    private static final int CELL_LIMIT = 150;

    /** heuristic limit for the segment count */
    private static final int SEGMENT_LIMIT = 100;

    /** the graph to be laid out */
    private LayoutGraph graph;

    /** the size of one grid cell in units */
    private double cellSize = 10;

    /** the maximum search distance in units */
    private int maxLength = Integer.MAX_VALUE;

    /** the step between two search radii in units */
    private int gap = 10;

    /** the margin kept around the nodes of a moved group, in units */
    private int margin = 15;

    /** the distance in units within which segment intersections are considered */
    private int searchRadius = 200;

    /**
     * if this flag is set, the constraints of a group are never given up and
     * groups are not pushed into the constraint bounds.
     */
    private boolean strictMode;

    /** group information of the graph, if present */
    private GroupMembership cache;

    /** the item groups to be processed */
    private NodeList2 groups;

    /** if not set, labels of other groups are treated as obstacles */
    private boolean allowShift = true;

    /** if not set, nodes of other groups are treated as obstacles */
    private boolean keepOrder = false;

    /** if not set, edges of other groups are treated as obstacles */
    private boolean fast = false;

    /** if not set, the rows of each grid are filled between its outermost cells */
    private boolean fillGaps = true;

    // time out
    private long timeLimit = 1000;
    private long startTime;

    // grid size adaptation
    private boolean adaptiveCellSize = true;

    // align groups to found segments and push them into the constraint bounds
    private boolean alignSegments = true;

    private boolean reverse;

    private static final int MODE_OFF = 0;
    private static final int MODE_ON  = 1;

    private static final int DEFAULT_LIMIT = 100;

    public boolean isFillGaps() {
        return fillGaps;
    }

    public void setFillGaps(boolean f) {
        this.fillGaps = f;
    }

    public boolean isAdaptiveCellSize() {
        return adaptiveCellSize;
    }

    public void setAdaptiveCellSize(boolean f) {
        this.adaptiveCellSize = f;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean f) {
        this.reverse = f;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(int radius) {
        this.searchRadius = radius;
    }

    public boolean isAlignSegments() {
        return alignSegments;
    }

    public void setAlignSegments(boolean f) {
        this.alignSegments = f;
    }

    public boolean isAllowShift() {
        return allowShift;
    }

    public void setAllowShift(boolean f) {
        this.allowShift = f;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long limit) {
        this.timeLimit = limit;
    }

    public boolean isKeepOrder() {
        return keepOrder;
    }

    public void setKeepOrder(boolean f) {
        this.keepOrder = f;
    }

    public boolean isFast() {
        return fast;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setFast(boolean f) {
        this.fast = f;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean f) {
        this.strictMode = f;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    public double getCellSize() {
        return cellSize;
    }

    public void setCellSize(double size) {
        this.cellSize = size;
    }

    /**
     * Starts layouting all overlapped elements in a given graph, modifying
     * coordinates of nodes. If any of the constraints provide fixed places, they
     * are taken into account. If segments are provided, they have precedence,
     * meaning nodes will be aligned before anything else is done.
     *
     * @param graph        the <em>LayoutGraph</em> containing the layout to change
     * @param itemFilter   marks the nodes of the fixed item group
     * @param segmentGroup edge filter; an edge is used if this is null or the edge is marked
     * @param sdmFilter    the nodes of the item group to be moved
     * @param constraints  the constraints to be used for placing the nodes, may be null
     * @param segments     the segments to be used for aligning, may be null
     * @param ignoreList   if true, only horizontal segments are used for aligning
     */
    public void layout(LayoutGraph graph, NodeMap2 itemFilter, NodeMap2 segmentGroup,
                       NodeList sdmFilter, BoundsConstraint constraints, SortedSet segments,
                       boolean ignoreList) {
        // The clock starts here and is shared by every search in this call, so once timeLimit is
        // used up, the remaining groups stay where they are.
        startTime = System.currentTimeMillis();
        this.graph = graph;
        if (graph.getDataProvider(GroupKeys.GROUP_KEY) != null) {
            this.cache = new GroupMembership(graph);
        }

        // build item groups
        this.groups = new NodeList2();
        // The group to be moved comes first in the list. The fixed group built below only serves
        // as obstacles and is never moved itself.
        ItemGroup g = new ItemGroup(sdmFilter, sdmFilter, false, segmentGroup);
        this.groups.add(g);
        NodeList fixed = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            final boolean x = itemFilter.getBool(n);
            if (x) {
                fixed.add(n);
            }
        }
        g = new ItemGroup(fixed, fixed, true, segmentGroup);
        this.groups.add(g);

        // If fast, allowShift and keepOrder are all set, collectOwnItems and collectObstacles
        // would take no part of any kind, so no group is processed at all.
        if (!((isFast()) && (isAllowShift()) && (isKeepOrder()))) {
            for (Cursor2 c = groups.cursor(); c.ok() && withinTimeLimit(); c.next()) {
                g = (ItemGroup) c.current();
                if (!g.isFixed()) {
                    // Segments take precedence. tryPlace runs only when there are no segments or
                    // findCandidate returns null, and findCandidate also returns null for blocked
                    // constraints or a hit at the start position.
                    if ((segments != null) && (!segments.isEmpty())) {
                        final Candidate gc = findCandidate(g,
                                                               constraints, segments,
                                                               ignoreList);
                        if (gc != null) {
                            if (alignSegments) {
                                alignToCandidate(g, gc);
                            }
                        } else {
                            tryPlace(g, constraints);
                        }
                    } else {
                        tryPlace(g, constraints);
                    }
                    // This runs after either kind of placement and may move the group again,
                    // toward the constraint bounds.
                    if (alignSegments && !strictMode) {
                        pushOutside(g, constraints);
                    }
                }
            }
        }
        // The group membership is only created when the graph offers a group key provider, and it
        // is dropped again so a later call starts without it.
        if (cache != null) {
            cache.dispose();
            this.cache = null;
        }
    }

    /*
     * alignes a list item to a given candidate.
     * movement is only done with relative coordinates
     */
    private void alignToCandidate(ItemGroup item, Candidate c) {
        NodeRectangle g = item.getBounds();
        // The center is taken once before the loop, so each segment shifts the group relative to
        // the original center. For a crossing with one vertical and one horizontal segment, this
        // puts the center on the crossing.
        Point2 midPoint = new Point2(g.x + 0.5d * g.width, g.y + 0.5d * g.height);
        if (!c.members.isEmpty()) {
            for (Cursor2 cur = c.members.cursor(); cur.ok(); cur.next()) {
                PrioritySegment pc = (PrioritySegment) cur.current();
                Segment segment = pc.getSource();
                // A vertical segment fixes the x coordinate and any other segment fixes the y
                // coordinate. Only the axis across the segment changes.
                if (segment.getStart().getX() == segment.getEnd().getX()) { // vertical
                    item.move(segment.getStart().getX() - midPoint.getX(), 0);
                } else {
                    item.move(0, segment.getStart().getY() - midPoint.getY());
                }
            }
        }
    }

    /**
     * Brings a group that lies fully outside the constraint bounds back to them. On each axis, it
     * is centered if it is larger than the bounds, or else moved just far enough for the near
     * border to meet them. For example, bounds from 0 to 100 and a group from 150 to 170 give a
     * move of -70.
     */
    private void pushOutside(ItemGroup g, BoundsConstraint constraints) {
        if ((constraints == null) || (constraints.bounds == null) || (constraints.free)) {
            return;
        }

        final NodeRectangle cbox = constraints.bounds;
        final Point2 cM = new Point2(cbox.x + 0.5d * cbox.width, cbox.y + 0.5d * cbox.height);
        final NodeRectangle bounds = g.getBounds();
        final Point2 bM = new Point2(bounds.x + 0.5d * bounds.width,
                                         bounds.y + 0.5d * bounds.height);

        // Touching the bounds is enough; a group that already meets them is not moved.
        if (cbox.intersects(bounds)) {
            return;
        }

        // move to closest element
        if ((cbox.getWidth() < bounds.getWidth())) {
            g.move(cM.x - bM.x, 0);
        } else {
            if (cbox.x > bounds.x) {
                g.move(cbox.x - bounds.x, 0);
            } else if ((cbox.x + cbox.width) < (bounds.x + bounds.width)) {
                g.move(cbox.x + cbox.width - bounds.x - bounds.width, 0);
            }
        }
        if (cbox.getHeight() < bounds.getHeight()) {
            g.move(0, cM.y - bM.y);
        } else {
            if (cbox.y > bounds.y) {
                g.move(0, cbox.y - bounds.y);
            } else if ((cbox.y + cbox.height) < (bounds.y + bounds.height)) {
                g.move(0, cbox.y + cbox.height - bounds.y - bounds.height);
            }
        }
    }

    /**
     * Tests if the time since the start of the layout is below the time limit.
     */
    private boolean withinTimeLimit() {
        // The limit is in milliseconds and counts from the start of layout, not from the current
        // group.
        return System.currentTimeMillis() - startTime < timeLimit;
    }

    /**
     * For a given layout item group, computes a lower bound of the cell size
     * from the extent of all item groups.
     */
    private int cellSizeFor(ItemGroup g) {
        // Despite their names, maxX and maxY collect the smallest left and top borders of the
        // other groups, and minX and minY collect the largest right and bottom borders.
        double maxX = Double.MAX_VALUE;
        double maxY = Double.MAX_VALUE;
        double minX = -Double.MAX_VALUE;
        double minY = -Double.MAX_VALUE;
        // find bounding box of the other groups
        for (Cursor2 cursor = groups.cursor(); cursor.ok(); cursor.next()) {
            ItemGroup current = (ItemGroup) cursor.current();
            if (current != g) {
                NodeRectangle bnds = current.getBounds();
                maxX = Math.min(maxX, bnds.x);
                maxY = Math.min(maxY, bnds.y);
                minX = Math.max(minX, bnds.x + bnds.width);
                minY = Math.max(minY, bnds.y + bnds.height);
            }
        }
        final NodeRectangle bnds = g.getBounds();
        final double width = minX - maxX +
                             bnds.width;
        final double height = minY - maxY +
                              bnds.height;
        // return grid size
        final double pivotSize = Math.max(width / SQRT_MAX_INT,
                                          height / SQRT_MAX_INT);
        // The result is 6 * max(width, height) / SQRT_MAX_INT. For example, an extent of 463400
        // units gives a cell size of 60. This way a side never spans more than about a sixth of
        // SQRT_MAX_INT cells, so width * height of a grid fits in an int.
        return (int) Math.floor(Math.max(width / SQRT_MAX_INT +
                                         5 * pivotSize,
                                         height / SQRT_MAX_INT +
                                         5 * pivotSize));
    }

    /**
     * Builds a grid in cell coordinates that marks the cells covered by the given
     * items. Nodes are enlarged by the given margin.
     */
    private OccupancyGrid buildGrid(NodeList2 parts, double anchorMargin) {
        // estimate region to fill
        int x1 = Integer.MAX_VALUE;
        int x2 = Integer.MIN_VALUE;
        int y1 = Integer.MAX_VALUE;
        int y2 = Integer.MIN_VALUE;
        Rectangle2D.Double b = new Rectangle2D.Double();
        // estimate bitmask size
        for (final Cursor2 cursor = parts.cursor(); cursor.ok(); cursor.next()) {
            LayoutItem part = (LayoutItem) cursor.current();

            // Edges take their extent from the end points of their segments and are later marked
            // cell by cell along each segment. Only nodes are widened by anchorMargin; labels keep
            // their exact box.
            if (part.kind == LayoutItem.KIND_EDGE) {
                for (LabelPositionCursor lcur = graph.getPath((Edge) part.target).segments();
                     lcur.ok();
                     lcur.next()) {
                    final Segment segment = lcur.segment();
                    x1 = Math.min(x1, (int) Math.floor(segment.getStart().x / cellSize));
                    x2 = Math.max(x2, (int) Math.floor(segment.getStart().x / cellSize));
                    y1 = Math.min(y1, (int) Math.floor(segment.getStart().y / cellSize));
                    y2 = Math.max(y2, (int) Math.floor(segment.getStart().y / cellSize));
                    x1 = Math.min(x1, (int) Math.floor(segment.getEnd().x / cellSize));
                    x2 = Math.max(x2, (int) Math.floor(segment.getEnd().x / cellSize));
                    y1 = Math.min(y1, (int) Math.floor(segment.getEnd().y / cellSize));
                    y2 = Math.max(y2, (int) Math.floor(segment.getEnd().y / cellSize));
                }
            } else if ((anchorMargin > 0) && part.kind == LayoutItem.KIND_NODE) {
                final NodeRectangle cBox = part.getBounds();
                b.setFrame(cBox.getX() - anchorMargin, cBox.getY() - anchorMargin,
                           cBox.getWidth() + 2 * anchorMargin,
                           cBox.getHeight() + 2 * anchorMargin);
                x1 = Math.min((int) Math.floor(b.x / cellSize), x1);
                y1 = Math.min((int) Math.floor(b.y / cellSize), y1);
                x2 = Math.max((int) Math.floor((b.x + b.width) / cellSize), x2);
                y2 = Math.max((int) Math.floor((b.y + b.height) / cellSize), y2);
            } else {
                final NodeRectangle cBox = part.getBounds();
                b.setFrame(cBox.getX(), cBox.getY(), cBox.getWidth(), cBox.getHeight());
                x1 = Math.min((int) Math.floor(b.x / cellSize), x1);
                y1 = Math.min((int) Math.floor(b.y / cellSize), y1);
                x2 = Math.max((int) Math.floor((b.x + b.width) / cellSize), x2);
                y2 = Math.max((int) Math.floor((b.y + b.height) / cellSize), y2);
            }
        }
        // expand if needed
        x1 -= 2;
        // Together with x1 above, these two-cell paddings keep the exclusive end 1 + floor(...)
        // passed to markRange strictly inside the grid, as setRange requires. For example, a right
        // border in cell 7 gives an end of 8, and the padded grid ends before cell 9.
        y1 -= 2;
        x2 += 2;
        y2 += 2;

        // build grid that inherits everything
        OccupancyGrid mask = new OccupancyGrid(x1, y1, x2 - x1, y2 - y1);
        // mark masked parts only
        for (final Cursor2 cursor = parts.cursor(); cursor.ok(); cursor.next()) {
            LayoutItem part = (LayoutItem) cursor.current();

            if (part.kind == LayoutItem.KIND_EDGE) {
                for (LabelPositionCursor lcur = graph.getPath((Edge) part.target).segments();
                     lcur.ok();
                     lcur.next()) {
                    final Segment segment = lcur.segment();
                    markSegment(mask, segment.getStart().x, segment.getStart().y,
                                segment.getEnd().x, segment.getEnd().y, cellSize);
                }
            } else if ((anchorMargin > 0) && part.kind == LayoutItem.KIND_NODE) {
                final NodeRectangle cBox = part.getBounds();
                b.setFrame(cBox.getX() - anchorMargin, cBox.getY() - anchorMargin,
                           cBox.getWidth() + 2 * anchorMargin,
                           cBox.getHeight() + 2 * anchorMargin);
                mask.markRange((int) Math.floor(b.x / cellSize),
                                    (int) Math.floor(b.y / cellSize),
                                    1 + (int) Math.floor((b.x + b.width) / cellSize),
                                    1 + (int) Math.floor((b.y + b.height) / cellSize));
            } else {
                final NodeRectangle cBox = part.getBounds();
                b.setFrame(cBox.getX(), cBox.getY(), cBox.getWidth(), cBox.getHeight());
                mask.markRange((int) Math.floor(b.x / cellSize),
                                    (int) Math.floor(b.y / cellSize),
                                    1 + (int) Math.floor((b.x + b.width) / cellSize),
                                    1 + (int) Math.floor((b.y + b.height) / cellSize));
            }
        }
        // Without fillGaps, the marked outline is filled between its outermost cells in each row
        // and column.
        if (!fillGaps) {
            mask.resizeToContent();
        }
        return mask;
    }

    /**
     * Marks the cells that the segment from <em>(x1, y1)</em> to <em>(x2, y2)</em>
     * passes through.
     */
    static void markSegment(OccupancyGrid mask, double x1, double y1, double x2, double y2,
                            double cellSize) {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        // tolerances below which the segment counts as axis parallel
        double epsX = 0.1;
        if (cellSize > 1.0) {
            // The loop divides by ten once per decimal digit of rint(cellSize) + 1. For example, a
            // cell size of 10 gives 11, which has two digits, so the tolerance becomes 0.001. The
            // 1e-05 cap below then wins unless that number has at least five digits.
            for (int i = 1 + (int) Math.rint(cellSize); i > 0; i /= 10) {
                epsX /= 10.0;
            }
        }
        epsX = Math.min(epsX, 1e-05);
        double epsY = 0.1;
        if (cellSize > 1.0) {
            for (int i = 1 + (int) Math.rint(cellSize); i > 0; i /= 10) {
                epsY /= 10.0;
            }
        }
        epsY = Math.min(epsY, 1e-05);
        final int col1 = (int) Math.floor(x1 / cellSize);
        final int row1 = (int) Math.floor(y1 / cellSize);
        final int col2 = (int) Math.floor(x2 / cellSize);
        final int row2 = (int) Math.floor(y2 / cellSize);
        final int cols = col2 - col1;
        final int rows = row2 - row1;
        // If both ends lie in one column, or the segment is nearly vertical, a single column run
        // is marked, and the same holds for rows below. Only slanted segments reach the cell walk.
        if (cols == 0 || Math.abs(dx) < epsX) {
            mask.markRange(col1, Math.min(row1, row2), col1 + 1, Math.max(row1, row2) + 1);
            return;
        }
        if (rows == 0 || Math.abs(dy) < epsY) {
            mask.markRange(Math.min(col1, col2), row1, Math.max(col1, col2) + 1, row1 + 1);
            return;
        }
        // The walk runs along the axis with the larger extent, so that each step of one cell
        // advances the other axis by at most one cell. Each step marks the entry cell and, if the
        // line crosses into the next row or column, that cell too.
        if (Math.abs(dx) > Math.abs(dy)) {
            // walk along the columns
            if (col1 > col2) {
                final double slope = dy / dx;
                double current = y2;
                double next = ((Math.floor(x2 / cellSize) + 1.0) * cellSize - x2) * slope + y2;
                // step is the change in the other coordinate over one cell width. With a cell size
                // of 10 and a slope of 0.5, it is 5 units per column.
                final double step = cellSize * slope;
                for (int col = col2; col < col1; col++) {
                    final int row = (int) Math.floor(current / cellSize);
                    final int nextRow = (int) Math.floor(next / cellSize);
                    mask.setCell(col, row, true);
                    if (row != nextRow && col < col1) {
                        mask.setCell(col, nextRow, true);
                    }
                    current = next;
                    next += step;
                }
                final int row = (int) Math.floor(current / cellSize);
                mask.setCell(col1, row, true);
                if (row != row1) {
                    mask.setCell(col1, row1, true);
                }
                return;
            }
            final double slope = dy / dx;
            double current = y1;
            double next = ((Math.floor(x1 / cellSize) + 1.0) * cellSize - x1) * slope + y1;
            final double step = cellSize * slope;
            for (int col = col1; col < col2; col++) {
                final int row = (int) Math.floor(current / cellSize);
                final int nextRow = (int) Math.floor(next / cellSize);
                mask.setCell(col, row, true);
                if (row != nextRow) {
                    mask.setCell(col, nextRow, true);
                }
                current = next;
                next += step;
            }
            final int row = (int) Math.floor(current / cellSize);
            mask.setCell(col2, row, true);
            if (row != row2) {
                mask.setCell(col2, row2, true);
            }
            return;
        }
        // walk along the rows
        if (row1 > row2) {
            final double slope = dx / dy;
            double current = x2;
            double next = ((Math.floor(y2 / cellSize) + 1.0) * cellSize - y2) * slope + x2;
            final double step = cellSize * slope;
            for (int row = row2; row < row1; row++) {
                final int col = (int) Math.floor(current / cellSize);
                final int nextCol = (int) Math.floor(next / cellSize);
                mask.setCell(col, row, true);
                if (col != nextCol) {
                    mask.setCell(nextCol, row, true);
                }
                current = next;
                next += step;
            }
            final int col = (int) Math.floor(current / cellSize);
            mask.setCell(col, row1, true);
            if (col != col1) {
                mask.setCell(col1, row1, true);
            }
            return;
        }
        final double slope = dx / dy;
        double current = x1;
        double next = ((Math.floor(y1 / cellSize) + 1.0) * cellSize - y1) * slope + x1;
        final double step = cellSize * slope;
        for (int row = row1; row < row2; row++) {
            final int col = (int) Math.floor(current / cellSize);
            final int nextCol = (int) Math.floor(next / cellSize);
            mask.setCell(col, row, true);
            if (col != nextCol) {
                mask.setCell(nextCol, row, true);
            }
            current = next;
            next += step;
        }
        final int col = (int) Math.floor(current / cellSize);
        mask.setCell(col, row2, true);
        if (col != col2) {
            mask.setCell(col2, row2, true);
        }
    }

    /**
     * Returns a list that contains the parts of all other item groups that act as
     * obstacles and lie inside the constraint range, if constraints are given.
     */
    private NodeList2 collectObstacles(BoundsConstraint constraints, ItemGroup group) {
        final NodeList2 list = new NodeList2();
        final NodeRectangle dirtyArea = constraints == null ? null : constraints.bounds;
        for (Cursor2 c = groups.cursor(); c.ok(); c.next()) {
            final ItemGroup g = (ItemGroup) c.current();
            if (g != group) {
                for (Cursor2 c2 = g.getParts().cursor(); c2.ok(); c2.next()) {
                    final LayoutItem d = (LayoutItem) c2.current();
                    // The three flags pick the obstacle kinds. Labels count only without
                    // allowShift, edges only without fast, and nodes only without keepOrder.
                    // collectOwnItems uses the same rules so that pattern and obstacles hold
                    // matching kinds.
                    if (!isAllowShift() && d.isLabel()) {
                        if ((dirtyArea == null) || (d.fitsIn(dirtyArea))) {
                            list.add(d);
                        }
                    } else if (!isFast() && d.kind == LayoutItem.KIND_EDGE) {
                        if ((dirtyArea == null) || (d.fitsIn(dirtyArea))) {
                            list.add(d);
                        }
                    } else if ((!isKeepOrder()) && (d.kind == LayoutItem.KIND_NODE) &&
                               ((dirtyArea == null) || (d.fitsIn(dirtyArea)))) {
                        list.add(d);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the intersection points of the given segments as candidates.
     */
    private NodeList2 intersectingPairs(NodeList2 items) {
        final PairCollector handler = new PairCollector();
        PlacementSolver.solve(items, handler);
        return handler.getResults();
    }

    /**
     * Returns a list that contains the parts of a given <code>ItemGroup</code>
     * that take part in the placement.
     */
    private NodeList2 collectOwnItems(ItemGroup g) {
        NodeList2 list = new NodeList2();
        for (Cursor2 c2 = g.getParts().cursor(); c2.ok(); c2.next()) {
            LayoutItem d = (LayoutItem) c2.current();

            if (!isAllowShift() && d.isLabel()) {
                list.add(d);
            } else if (!isFast() && d.kind == LayoutItem.KIND_EDGE) {
                list.add(d);
            } else if ((!isKeepOrder()) && (d.kind == LayoutItem.KIND_NODE)) {
                list.add(d);
            }
        }
        return list;
    }

    private Candidate findCandidate(ItemGroup g,
                                    BoundsConstraint constraints, SortedSet segments,
                                    boolean ignoreList) {
        NodeRectangle cBox = g.getBounds();
        // set cell size
        final double oldCellSize = this.cellSize;
        if (adaptiveCellSize) {
            // The cell size is chosen so that the group box, widened by the margin on every side,
            // covers about CELL_LIMIT cells. For example, a 100 x 50 box with margin 15 gives
            // sqrt(130 * 80 / 150) = 8.33, which is rounded up to 9.
            this.cellSize = (int) Math.ceil(Math.sqrt((cBox.getHeight() + 2 * margin)*(cBox.getWidth() + 2 * margin)/CELL_LIMIT));
        }
        // cellSizeFor can raise the adaptive size for widely spread graphs, so that grid
        // dimensions stay small enough for their product to fit in an int.
        this.cellSize = Math.max(this.cellSize, cellSizeFor(g));
        // adjust restraining items (if any) to grid mask
        if (constraints != null) {
            // restrictTo has to run before isBlocked is read. Without strict mode, a blocked,
            // non-free constraint makes this method return null, and layout then tries tryPlace.
            constraints.restrictTo(cBox, this.cellSize);
            if (!strictMode && !constraints.free && constraints.isBlocked()) {
                return null;
            }
        }

        // set up item group target midpoint
        final Point2 midPoint = new Point2(cBox.x + 0.5d * cBox.width,
                                               cBox.y + 0.5d * cBox.height);

        // collect layout items and initial alignment
        final NodeList2 remainingParts = collectOwnItems(g);
        // Unlike tryPlace, the obstacles here are taken from all other groups, regardless of the
        // constraint bounds.
        final NodeList2 obstacleParts = collectObstacles(null, g);
        final OccupancyGrid obstacleGrid = buildGrid(obstacleParts, 0);
        // When segments are used for aligning, the pattern is widened by one more cell than the
        // margin, which keeps room around the segment the group is pulled onto.
        final OccupancyGrid gridPattern = buildGrid(remainingParts,
                margin + ((segments.isEmpty() || !alignSegments) ? 0 : this.cellSize));

        int midLine = (int) Math.floor(midPoint.x / this.cellSize);
        int midHeight = (int) Math.floor(midPoint.y / this.cellSize);

        // set gap size in cells. Make sure gap is at least 1
        final int gap_ = (int) Math.max(1, Math.ceil(this.gap / this.cellSize));
        final int limit = gridLimit(constraints);

        final NodeList2[] segmentObstacles =
                collectSegments(limit, segments, midLine, midHeight);

        // process segments and find closest point
        final int proxyLimit = maxSegmentDistance(segmentObstacles, midLine, midHeight);

        // Only the segments near the start take part in the intersection candidates, while the
        // placement search uses those within the grid limit.
        final NodeList2 interferers = intersectingPairs(segmentObstacles[1]);
        // Overlap counting is only allowed outside strict mode, with no constraints or non-free
        // ones, and only when the pattern is small (under CELL_LIMIT cells) or the cell size is
        // adaptive.
        final boolean allowChaos = !this.strictMode &&
                (constraints == null || !constraints.free) &&
                ((gridPattern.width * gridPattern.height < CELL_LIMIT) ||
                 this.adaptiveCellSize);
        final Candidate g2 = gridPattern
        .searchPlacement(obstacleGrid, midLine, midHeight, gap_,
                             Math.min(limit, proxyLimit),
                             allowChaos, constraints, segmentObstacles[0], interferers, ignoreList);
        // The grid offset is in cells and becomes a move in units here. Without a candidate, the
        // group is left untouched even if the search shifted the grid.
        if (g2 != null) {
            g.move(gridPattern.getOffsetX() * this.cellSize,
                   gridPattern.getOffsetY() * this.cellSize);
        }
        // When adaptiveCellSize is off, a size raised by cellSizeFor stays in place for later
        // groups and calls.
        if (adaptiveCellSize) {
            this.cellSize = oldCellSize;
        }
        return g2;
    }

    /**
     * Collects—converted to cell coordinates—the segments of interest. The first list
     * holds the segments within the given limit, the second those within the search radius.
     */
    private NodeList2[] collectSegments(final int limit, final SortedSet segments,
                                          int midLine, int midHeight) {
        final NodeList2[] segmentObstacles = new NodeList2[2];
        segmentObstacles[0] = new NodeList2();
        segmentObstacles[1] = new NodeList2();

        int createdHorizontal = 0;
        int createdVertical = 0;
        // process segments
        for (Iterator j = segments.iterator(); j.hasNext();) {
            Segment segment = (Segment) j.next();
            final boolean valid;
            if (segment.getStart().getX() == segment.getEnd().getX()) { // vertical
                // The counter is incremented before the test, so at most 99 vertical and 99
                // horizontal segments are used: the first ones in the sorted order of the set.
                valid = (++createdVertical < SEGMENT_LIMIT);
            } else if (segment.getStart().getY() == segment.getEnd().getY()) { // horizontal
                valid = (++createdHorizontal < SEGMENT_LIMIT);
            } else {
                // Segments must be axis parallel. alignToCandidate and searchNearby treat every
                // non-vertical segment as horizontal.
                throw new RuntimeException(
                        "found non horizontal/vertical line segment!");
            }
            if (!valid) {
                continue;
            }

            PrioritySegment converted = toCellSegment(segment, cellSize);
            final double minX = Math.min(converted.getStart().x, converted.getEnd().x);
            final double maxX = Math.max(converted.getStart().x, converted.getEnd().x);
            final double minY = Math.min(converted.getStart().y, converted.getEnd().y);
            final double maxY = Math.max(converted.getStart().y, converted.getEnd().y);

            // An unlimited search keeps every segment in the first list. Otherwise, a segment is
            // kept if its bounding box reaches the square of half side limit around the start
            // cell.
            boolean demandFulfilled = (limit >= Integer.MAX_VALUE);
            if (!demandFulfilled) {
                demandFulfilled = !((midLine - limit > maxX) ||
                                    (midLine + limit < minX) ||
                                    (midHeight - limit > maxY) ||
                                    (midHeight + limit < minY));
            }
            if (demandFulfilled) {
                segmentObstacles[0].add(converted);
            }

            // The radius is in cells. For example, a searchRadius of 200 with a cell size of 10
            // gives 20 cells.
            double localLimit = Math.floor(this.searchRadius / this.cellSize);

            demandFulfilled = !((midLine - localLimit > maxX) ||
                                (midLine + localLimit < minX) ||
                                (midHeight - localLimit > maxY) ||
                                (midHeight + localLimit < minY));
            if (demandFulfilled) {
                segmentObstacles[1].add(converted);
            }
        }
        return segmentObstacles;
    }

    /**
     * Moves an item group to the nearest place where it does not overlap the
     * other groups. Returns whether such a place has been found.
     */
    private boolean tryPlace(ItemGroup g, BoundsConstraint constraints) {
        boolean found = false;
        final double oldCellSize = this.cellSize;
        NodeRectangle cBox = g.getBounds();
        if (adaptiveCellSize) {
            this.cellSize = (int) Math.ceil(Math.sqrt((cBox.getHeight() + 2 * margin) * (cBox.getWidth() + 2 * margin) / CELL_LIMIT));
        }
        this.cellSize = Math.max(this.cellSize, cellSizeFor(g));

        // adjust restraining items (if any) to grid mask
        if (constraints != null) {
            constraints.restrictTo(cBox, this.cellSize);
            if (!strictMode && !constraints.free &&
                constraints.isBlocked()) {
                return false;
            }
        }

        // set up item group target midpoint and offset
        final Point2 midPoint = new Point2(cBox.x + 0.5d * cBox.width,
                                               cBox.y + 0.5d * cBox.height);

        // collect layout items and initial alignment
        final NodeList2 obstacleParts = collectObstacles(constraints, g);
        final NodeList2 remainingParts = collectOwnItems(g);

        final OccupancyGrid obstacleGrid = buildGrid(obstacleParts, 0);
        final OccupancyGrid gridPattern = buildGrid(remainingParts, margin);

        int midLine = (int) Math.floor(midPoint.x / this.cellSize);
        int midHeight = (int) Math.floor(midPoint.y / this.cellSize);

        // set gap size. Make sure gap is at least 1
        final int gap_ = (int) Math.max(1, Math.ceil(this.gap / this.cellSize));
        final int limit = gridLimit(constraints);

        final boolean allowChaos = !this.strictMode &&
                (constraints == null || !constraints.free) &&
                ((gridPattern.width * gridPattern.height < CELL_LIMIT) ||
                 this.adaptiveCellSize);
        final Point2 midOrig = new Point2(gridPattern.x, gridPattern.y);

        found = gridPattern.tryPlaceInRange(obstacleGrid, midLine, midHeight, gap_, limit,
                constraints, allowChaos);
        // The retry only happens in strict mode or with free constraints, because these are the
        // cases where a failed first search gives up the constraints instead of keeping the best
        // overlapping position.
        if (!found && constraints != null && (this.strictMode || constraints.free)) {
            // retry against all other groups with the constraints deactivated
            gridPattern.x = (int) midOrig.x;
            // The pattern is put back to where buildGrid left it and its offsets are cleared, so
            // the second search starts from scratch and does not add to the moves of the first.
            gridPattern.offsetX = 0;
            gridPattern.y = (int) midOrig.y;
            gridPattern.offsetY = 0;
            final int limit_ = gridLimit(null);
            final OccupancyGrid obstacleGrid_ = buildGrid(collectObstacles(null, g), 0);
            // The same constraints object is deactivated only for this call and switched on again
            // right after, so later groups see it active.
            constraints.setActive(false);
            found = gridPattern.tryPlaceInRange(obstacleGrid_, midLine, midHeight, gap_, limit_,
                    constraints, false);
            constraints.setActive(true);
        }
        // This runs even when nothing free was found, because with allowChaos the grid already
        // sits at the offset with the fewest overlapping cells.
        if (gridPattern.getOffsetX() != 0 || gridPattern.getOffsetY() != 0) {
            g.move(gridPattern.getOffsetX() * this.cellSize,
               gridPattern.getOffsetY() * this.cellSize);
        }
        if (adaptiveCellSize) {
            this.cellSize = oldCellSize;
        }
        return found;
    }

    /**
     * Returns the search limit in cells, bounded by the limit of the given
     * <code>BoundsConstraint</code> if there are any.
     *
     * @param cs the <code>BoundsConstraint</code> to respect, may be null
     * @return the limit to use
     */
    private int gridLimit(final BoundsConstraint cs) {
        // maxLength is in units and the limit is in cells. For example, 1000 units with a cell
        // size of 10 give 100 cells. Integer.MAX_VALUE stays unlimited and is not divided.
        int limit = (this.maxLength == Integer.MAX_VALUE) ? Integer.MAX_VALUE :
                      (int) Math.floor(this.maxLength / this.cellSize);
        return cs == null ? limit : Math.min(limit, cs.limit());
    }

    /**
     * Converts a segment to cell coordinates, keeping its priority.
     */
    static PrioritySegment toCellSegment(Segment segment, double cellSize) {
        int x1, y1, x2, y2;
        x1 = (int) Math.floor(segment.getStart().x / cellSize);
        y1 = (int) Math.floor(segment.getStart().y / cellSize);
        x2 = (int) Math.floor(segment.getEnd().x / cellSize);
        y2 = (int) Math.floor(segment.getEnd().y / cellSize);

        // Segments without their own priority get 100. The source is kept because alignToCandidate
        // aligns to the segment in layout units, not in cells.
        int priority = 100;
        if (segment instanceof PrioritySegment) {
            priority = ((PrioritySegment) segment).getPriority();
        }
        return new PrioritySegment(new Point2(x1, y1), new Point2(x2, y2), priority, segment);
    }

    /**
     * Returns the sum of the largest horizontal and the largest vertical distance
     * from the given cell to the end points of the given segments.
     */
    private static int maxSegmentDistance(final NodeList2[] segments,
                                       final int midLine, final int midHeight) {
        int limit = Integer.MAX_VALUE;
        double maxX = 0, maxY = 0;
        if (segments[0].isEmpty() && segments[1].isEmpty()) {
            return limit;
        }
        Segment segment;
        for (int i = 0; i < segments.length; i++) {
            for (Cursor2 c = segments[i].cursor(); c.ok(); c.next()) {
                segment = (PrioritySegment) c.current();
                final Point2 s = segment.getStart();
                final Point2 e = segment.getEnd();
                maxX = Math.max(maxX, Math.abs(midLine - s.x));
                maxX = Math.max(maxX, Math.abs(midLine - e.x));
                maxY = Math.max(maxY, Math.abs(midHeight - s.y));
                maxY = Math.max(maxY, Math.abs(midHeight - e.y));
            }
        }
        // This is the sum of the largest column distance and the largest row distance to any end
        // point, in cells. For example, end points 3 columns and 7 rows away give 10.
        limit = (int) (maxX + maxY);
        return limit;
    }

    /**
     * A place found for an item group, in cell coordinates, together with its
     * priority and the segments it lies on.
     */
    static class Candidate {
        final int x;
        final int y;
        final int priority;
        final NodeList2 members;

        private Candidate(final Point2 target, final int priority) {
            this.x = (int) target.x;
            this.y = (int) target.y;
            this.priority = priority;
            this.members = new NodeList2();
        }

        Candidate(final Point2 target, final int priority, final PrioritySegment p) {
            this(target, priority);
            this.members.add(p);
        }

        Candidate(final Point2 target, final int priority,
                  final PrioritySegment p,
                  final PrioritySegment p2) {
            this(target, priority);
            this.members.add(p);
            this.members.add(p2);
        }
    }

    /**
     * Orders candidates by their distance from a start point in buckets of 50 units,
     * then by the number of their segments (more first), then by priority.
     */
    class DistanceComparator implements Comparator, ArraySorter.Ordering {
        private Point2 cursor;

        DistanceComparator() {
            cursor = null;
        }

        DistanceComparator(final double startx, final double starty) {
            this.cursor = new Point2(startx, starty);
        }

        public int compare(final Object a, final Object b) {
            // The bucket width is 50 units expressed in cells. With a cell size of 10, candidates
            // within 5 cells of each other in distance rank as equally near.
            double radius = 50 / cellSize; // buckets of 50 points
            Candidate x1 = (Candidate) a;
            Candidate x2 = (Candidate) b;

            // Without a start point all distances are 0, so only the member count and then the
            // priority decide, with the lower priority first.
            double dist1 = (cursor != null) ? Point2.distance(cursor.x, cursor.y, x1.x, x1.y) : 0;
            double dist2 = (cursor != null) ? Point2.distance(cursor.x, cursor.y, x2.x, x2.y) : 0;

            int bucket1 = (int) Math.floor(dist1 / radius);
            int bucket2 = (int) Math.floor(dist2 / radius);
            if (bucket1 < bucket2) {
                return -1;
            }
            if (bucket1 > bucket2) {
                return 1;
            }

            // prefer candidates on more segments
            int memberDelta = ArraySorter.compare(((Candidate) b).members.size(),
                                                  ((Candidate) a).members.size());
            if (memberDelta != 0) {
                return memberDelta;
            }

            return ArraySorter.compare(((Candidate) a).priority, ((Candidate) b).priority);
        }
    }

    /**
     * Turns each pair of segments reported by the solver into a candidate at their crossing, with
     * the sum of both priorities. Pairs without a crossing point are dropped.
     */
    static class PairCollector implements PlacementSolver.PlacementHandler {

        private NodeList2 results = new NodeList2();

        public void handle(final Object p1, final Object p2) {
            final PrioritySegment seg =
                    (PrioritySegment) p1;
            final PrioritySegment seg2 =
                    (PrioritySegment) p2;
            final int priority = seg.getPriority() + seg2.getPriority();
            final Point2 intersection = Segment.intersection(seg, seg2);
            if (intersection != null) {
                results.add(new Candidate(intersection, priority, seg, seg2));
            }
        }
        public NodeList2 getResults() {
            return results;
        }
    }

    /**
     * A segment with a priority and the segment it has been converted from.
     */
    static class PrioritySegment extends Segment {

        static final Comparator PRIORITY_ORDER = new PriorityComparator();

        private final int priority;

        private final Segment source;

        /**
         * Creates a new <em>PrioritySegment</em> without a source segment.
         *
         * @param p1       the start point
         * @param p2       the end point
         * @param priority the priority
         */
        PrioritySegment(final Point2 p1, final Point2 p2,
                          final int priority) {
            super(p1, p2);
            this.source = null;
            this.priority = priority;
        }

        PrioritySegment(final Point2 p1, final Point2 p2,
                          int priority, final Segment source) {
            super(p1, p2);
            this.priority = priority;
            this.source = source;
        }

        public boolean isHorizontal() {
            return getStart().y == getEnd().y;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Fetches the segment this object has been created from.
         *
         * @return the source segment, or <code>null</code>
         */
        public Segment getSource() {
            return source;
        }

        /**
         * Returns a simple representation of this segment.
         */
        public String toString() {
            return getStart() + " " + getEnd() + " priority: " + priority;
        }

        /**
         * Returns true, if two segments have equal priority,
         * start and end.
         */
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }

            final PrioritySegment ca = (PrioritySegment) o;

            // The source segment is not compared, so two segments converted from different sources
            // are equal if their cell coordinates and priority match. hashCode uses the same three
            // values.
            if (priority != ca.priority) {
                return false;
            }
            if (!getStart().equals(ca.getStart())) {
                return false;
            }
            if (!getEnd().equals(ca.getEnd())) {
                return false;
            }

            return true;
        }

        /**
         * Returns a hash code value computed from priority, start and end.
         */
        public int hashCode() {
            int result;
            result = priority;
            result = 31 * result + getStart().hashCode();
            result = 31 * result + getEnd().hashCode();
            return result;
        }
    }

    private static class PriorityComparator implements Comparator {
        /**
         * Compares two segments. First it is checked if one of the two segments
         * is horizontal. Such a segment is lesser than the other. Otherwise, their
         * priorities are inspected. The segment with lower priority is seen as lesser.
         * If segments have same priority, they are equal in this order.
         */
        public int compare(final Object a, final Object b) {
            final PrioritySegment a1 =
                    (PrioritySegment) a;
            final PrioritySegment b1 =
                    (PrioritySegment) b;

            // A result of 0 here does not mean the two are equal: two different segments of the
            // same orientation and priority compare as 0.
            if (a1.isHorizontal() && !b1.isHorizontal()) {
                return -1;
            } else if (!a1.isHorizontal() && b1.isHorizontal()) {
                return 1;
            }

            final int p1 = a1.getPriority();
            final int p2 = b1.getPriority();
            if (p1 < p2) {
                return -1;
            }
            if (p1 > p2) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * A grid of cells with a position, backed by a <code>BitMask</code>, used for
     * collision checks. The offset records how far the grid has been moved.
     */
    final class OccupancyGrid {

        int width;

        int height;

        int x;

        int y;

        int offsetX;

        int offsetY;

        private BitMask bits;

        /**
         * Builds an <code>OccupancyGrid</code> instance with a given location and size.
         *
         * @param x      the left border of the grid
         * @param y      the top border of the grid
         * @param width  the width of the grid
         * @param height the height of the grid
         */
        OccupancyGrid(final int x, final int y, final int width, final int height) {
            this.width = width;
            this.height = height;
            this.x = x;
            this.offsetX = 0;
            this.y = y;
            this.offsetY = 0;
            // width * height must fit in an int, which cellSizeFor keeps in check through the cell
            // size.
            this.bits = new BitMask(width * height);
        }

        /**
         * Marks all cells of a rectangle.
         *
         * @param x1 the left border
         * @param y1 the top border
         * @param x2 the right border, exclusive
         * @param y2 the bottom border, exclusive
         */
        void markRange(int x1, int y1, int x2, int y2) {
            for (int row = y1; row < y2; row++) {
                setRange(x1, x2, row, true);
            }
        }

        /**
         * Fills, row by row, the runs of cells that lie within the span of set cells
         * of both their row and their column.
         */
        void resizeToContent() {
            // spans of set cells per row and per column
            final int[] minH = new int[height];
            final int[] maxH = new int[height];
            final int[] minW = new int[width];
            final int[] maxW = new int[width];
            for (int i = 0; i < minH.length; i++) {
                minH[i] = width;
                maxH[i] = -1;
            }
            for (int i = 0; i < minW.length; i++) {
                minW[i] = height;
                maxW[i] = -1;
            }
            // The first pass records, for each row and each column, the first and last set cell. A
            // row with no set cells keeps min = size and max = -1, so its inner loop does not run.
            for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
                final int x = i % width;
                final int y = i / width;
                minH[y] = Math.min(minH[y], x);
                minW[x] = Math.min(minW[x], y);
                maxH[y] = Math.max(maxH[y], x);
                maxW[x] = Math.max(maxW[x], y);
            }

            int row = 0;
            for (int startInTheGrid = 0; row < height; row++, startInTheGrid += width) {
                // Only cells that lie between the outermost set cells of both their row and their
                // column are filled, so concave gaps that are open to one side stay empty.
                for (int col = minH[row], endInTheGrid = maxH[row];
                     col < endInTheGrid; col++) {
                    if (minW[col] <= row && maxW[col] >= row) { // in the mask
                        // fill blanks
                        int fillRight = col + 1;
                        while (minW[fillRight] <= row && maxW[fillRight] >= row) {
                            fillRight++;
                        }
                        bits.set(startInTheGrid + col, startInTheGrid + fillRight);
                    }
                }
            }
        }

        /**
         * Moves the center of this grid to <em>(midX, midY)</em> and searches, on
         * growing radii, a place on one of the given segments where this grid does
         * not overlap the given grid. Near intersections of segments are preferred.
         *
         * @param surrounding    the grid of the obstacles
         * @param midX           the x cell of the start position
         * @param midY           the y cell of the start position
         * @param gap            the step between two radii
         * @param radiusLimit    the largest radius, exclusive
         * @param allowChaos     if true, overlaps are counted and the best position is kept
         * @param constraints    the constraints for the center, may be null
         * @param segments       the segments to place on
         * @param intersections  the candidates at segment intersections, may be null
         * @param horizontalOnly if true, only horizontal segments are used
         * @return the candidate found, or <code>null</code>
         */
        Candidate searchPlacement(final OccupancyGrid surrounding, int midX, int midY, int gap,
                                  int radiusLimit, boolean allowChaos, BoundsConstraint constraints,
                                  NodeList2 segments, NodeList2 intersections,
                                  boolean horizontalOnly) {
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;
            // The center uses integer halves of the width and height, so an odd size puts the
            // center on the cell to the left of or above the exact middle.
            this.translate(midX - (this.x + this.width / 2), midY - (this.y + this.height / 2));
            final int centerX = this.x + this.width / 2;
            final int centerY = this.y + this.height / 2;
            Candidate found = null;
            // Radii grow by gap cells from 0, and the loop stops at radiusLimit or when the shared
            // time budget runs out.
            for (int radius = 0; radius < radiusLimit && withinTimeLimit(); radius += gap) {
                found = searchNearby(surrounding, radius, constraints, segments, allowChaos, horizontalOnly);
                if (found != null) {
                    final double distance = Math.sqrt((centerX - found.x) * (centerX - found.x)
                            + (centerY - found.y) * (centerY - found.y));
                    if (intersections != null && !intersections.isEmpty()) {
                        // step back to the start position to try the intersections
                        final int dX = centerX - found.x;
                        final int dY = centerY - found.y;
                        this.translate(dX, dY);
                        final Comparator order = new DistanceComparator(centerX, centerY);
                        intersections.sort(order);
                        for (Cursor2 c = intersections.cursor(); c.ok(); c.next()) {
                            final Candidate crossing = (Candidate) c.current();
                            // A crossing replaces found only if it sorts before found and is
                            // either within max(searchRadius / cellSize, distance) cells of the
                            // start, or within 15 units of found (1.5 cells at a cell size of 10),
                            // and the grid can also be placed there.
                            if (order.compare(crossing, found) < 0
                                && (Point2.distance(centerX, centerY, crossing.x, crossing.y)
                                        < Math.max(searchRadius / cellSize, distance)
                                    || Point2.distance(found.x, found.y, crossing.x, crossing.y)
                                        < 15.0 / cellSize)
                                && tryShift(surrounding, crossing.x - centerX, crossing.y - centerY,
                                            constraints, allowChaos)) {
                                return crossing;
                            }
                        }
                        // No crossing was taken, so the grid goes back to found. Since translate
                        // updates the offset too, the offsets stay consistent.
                        this.translate(-dX, -dY);
                    }
                    // A hit at radius 0 is reported as null, so findCandidate leaves the group
                    // unmoved and layout falls back to tryPlace.
                    if (radius != 0) {
                        return found;
                    }
                    return null;
                }
            }
            // restore optimum position if available
            if (allowChaos) {
                this.x += this.bestDx;
                this.y += this.bestDy;
                this.offsetX += this.bestDx;
                this.offsetY += this.bestDy;
                return found;
            }
            return null;
        }

        /**
         * Moves the center of this grid to <em>(midX, midY)</em> and searches, on
         * growing radii, a place where this grid does not overlap the given grid.
         *
         * @param surrounding the grid of the obstacles
         * @param midX        the x cell of the start position
         * @param midY        the y cell of the start position
         * @param gap         the step between two radii
         * @param radiusLimit the largest radius, exclusive
         * @param constraints the constraints for the center, may be null
         * @param allowChaos  if true, overlaps are counted and the best position is kept
         * @return true, if a target location has been found
         */
        boolean tryPlaceInRange(final OccupancyGrid surrounding, int midX, int midY, int gap, int radiusLimit, BoundsConstraint constraints, boolean allowChaos) {
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;
            // move the center of this grid to the start position
            final int dX = midX - (this.x + this.width / 2);
            final int dY = midY - (this.y + this.height / 2);

            this.translate(dX, dY);
            boolean placementFound = false;
            // The search stops at the first free radius. Radius 0 tests the start position itself.
            for (int i = 0; (i < radiusLimit) && (!placementFound) && withinTimeLimit(); i += gap) {
                placementFound = trySpiral(surrounding, 0, 0, i, constraints, allowChaos);
            }

            // restore optimum position if available
            if (!placementFound && allowChaos) {
                this.x += this.bestDx;
                this.y += this.bestDy;
                this.offsetX += this.bestDx;
                this.offsetY += this.bestDy;
            }
            return placementFound;
        }

        /**
         * Tries the offsets on a circle of the given radius around <em>(dX, dY)</em>.
         */
        boolean trySpiral(final OccupancyGrid surrounding, int dX, int dY, int radius,
                          BoundsConstraint constraints, boolean allowChaos) {
            if (radius == 0) {
                return tryShift(surrounding, dX, dY, constraints, allowChaos);
            }
            // midpoint circle walk
            final int r2 = radius * radius;
            int a = radius;
            int b = 0;
            int error = r2;
            while (a >= b) {
                boolean result;
                result = tryShift(surrounding, dX + a, dY + b, constraints, allowChaos);
                if (result) {
                    return result;
                }
                if (tryShift(surrounding, dX + a, dY - b, constraints, allowChaos)) {
                    return true;
                }
                result = tryShift(surrounding, dX - a, dY + b, constraints, allowChaos);
                if (result) {
                    return result;
                }
                result = tryShift(surrounding, dX - a, dY - b, constraints, allowChaos);
                if (result) {
                    return result;
                }
                result = tryShift(surrounding, dX + b, dY + a, constraints, allowChaos);
                if (result) {
                    return result;
                }
                result = tryShift(surrounding, dX + b, dY - a, constraints, allowChaos);
                if (result) {
                    return result;
                }
                result = tryShift(surrounding, dX - b, dY + a, constraints, allowChaos);
                if (result) {
                    return result;
                }
                result = tryShift(surrounding, dX - b, dY - a, constraints, allowChaos);
                if (result) {
                    return result;
                }
                // error tracks a^2 + b^2 against r2. While it stays below r2, only b advances;
                // otherwise a steps inward as well.
                if (error < r2) {
                    error += 1 + 2 * b;
                    b++;
                } else {
                    error += 2 - 2 * a + 2 * b;
                    a--;
                    b++;
                }
            }
            return false;
        }

        private int bestDx;
        private int bestDy;
        private int bestCost;

        /**
         * Searches the points of the given segments at the given radius around the
         * center of this grid and moves the grid to the first free one.
         *
         * @param o             the grid of the obstacles
         * @param radius        the search radius in cells
         * @param constraints   the constraints for the center, may be null
         * @param parts         the segments to place on
         * @param allowChaos    if this is false, the placement must be collision free
         * @param checkPriority if true, only horizontal segments are used
         * @return the candidate found, or <code>null</code>
         */
        Candidate searchNearby(OccupancyGrid o, int radius,
                               BoundsConstraint constraints, NodeList2 parts,
                               boolean allowChaos, boolean checkPriority) {
            final int midX = this.x + this.width / 2;
            final int midY = this.y + this.height / 2;

            // At radius 0, the grid stays put if its center is accepted by one of the segments,
            // and the first such segment wins.
            if (radius == 0) {
                for (Cursor2 csr = parts.cursor(); csr.ok(); csr.next()) {
                    PrioritySegment segment = (PrioritySegment) csr.current();
                    if ((!checkPriority) || (segment.isHorizontal())) {
                        final Point2 candidate = new Point2(midX, midY);
                        if (segment.accepts(candidate) &&
                            this.tryShift(o, 0, 0, constraints, allowChaos)) {
                            return new Candidate(candidate, segment.getPriority(), segment);
                        }
                    }
                }
            } else {
                // points where the circle of the given radius meets the segments
                Circle collector = new Circle(new Point2(midX, midY), radius);
                NodeList2 pSections = new NodeList2();
                for (final Cursor2 csr = parts.cursor(); csr.ok(); csr.next()) {
                    final PrioritySegment segment = (PrioritySegment) csr.current();
                    if ((!checkPriority) || (segment.isHorizontal())) {
                        Point2[] cand;
                        // A vertical segment can only meet the circle in its own column, and a
                        // horizontal one only in its own row.
                        if (segment.getStart().getX() == segment.getEnd().getX()) { // vertical
                            cand = collector.atColumn(segment.getStart().getX());
                        } else {
                            cand = collector.atRow(segment.getStart().getY());
                        }
                        if (cand != null) {
                            for (int i = 0; i < cand.length; i++) {
                                if (segment.accepts(cand[i])) {
                                    int priority = segment.getPriority();
                                    pSections.add(new Candidate(cand[i], priority, segment));
                                }
                            }
                        }
                    }
                }
                // No start point is given, so the points on the circle are ordered by priority
                // alone, since each candidate has one member.
                pSections.sort(new DistanceComparator());
                for (Cursor2 cursor = pSections.cursor(); cursor.ok(); cursor.next()) {
                    Candidate candidate = (Candidate) cursor.current();
                    if (tryShift(o, candidate.x - midX, candidate.y - midY, constraints, allowChaos)) {
                        return candidate;
                    }
                }
            }
            return null;
        }

        /**
         * Tries to move this grid by the given offset. The center must lie within the
         * constraints. With <em>allowChaos</em> the overlap with the given grid is
         * counted and the best offset is recorded; the move is kept if there is no overlap.
         *
         * @param aOffsetX the x offset in cells
         * @param aOffsetY the y offset in cells
         * @return true, if this placement is collision free.
         */
        private final boolean tryShift(final OccupancyGrid o, final int aOffsetX, final int aOffsetY,
                               final BoundsConstraint constraints, final boolean allowChaos) {
            final Point2 b = new Point2(aOffsetX + this.x + this.width * 0.5,
                    aOffsetY + this.y + this.height * 0.5);
            // The constraint test uses the exact center with half cells, unlike the integer center
            // used elsewhere, so an odd-sized grid is tested half a cell further right or down.
            if (constraints != null && !constraints.contains(b)) {
                return false;
            }
            if (!allowChaos) {
                return shiftIfFree(o, aOffsetX, aOffsetY);
            }
            // With allowChaos, every trial is counted and the offset with the fewest common cells
            // is kept in bestDx and bestDy. Because a failed trial restores x and y, all offsets
            // are relative to the same start position.
            this.x += aOffsetX;
            this.y += aOffsetY;
            int cost = overlapCount(o);
            if (cost < bestCost) {
                bestCost = cost;
                bestDx = aOffsetX;
                bestDy = aOffsetY;
            }
            // Only an overlap-free trial keeps the move and adds it to the offset.
            if (cost == 0) {
                this.offsetX += aOffsetX;
                this.offsetY += aOffsetY;
                return true;
            }
            this.x -= aOffsetX;
            this.y -= aOffsetY;
            return false;
        }

        /**
         * Moves this grid by the given offset if it then does not intersect the given grid.
         */
        private final boolean shiftIfFree(final OccupancyGrid o, final int aOffsetX, final int aOffsetY) {
            // The move is tried first and undone on a collision, so a failed call leaves both
            // position and offset unchanged.
            this.x += aOffsetX;
            this.y += aOffsetY;
            if (!this.intersects(o)) {
                this.offsetX += aOffsetX;
                this.offsetY += aOffsetY;
                return true;
            }
            this.x -= aOffsetX;
            this.y -= aOffsetY;
            return false;
        }

        /**
         * Counts the cells set in both grids, scanning only their common range. A cost of 0 means
         * no overlap.
         */
        private int overlapCount(OccupancyGrid o) {
            final int minX = Math.max(this.x, o.x);
            final int maxX = Math.min(this.x + this.width, o.x + o.width);
            final int minY = Math.max(this.y, o.y);
            final int maxY = Math.min(this.y + this.height, o.y + o.height);
            int count = 0;
            for (int i = minX; i < maxX; i++) {
                for (int j = minY; j < maxY; j++) {
                    if (this.isSet(i, j) && o.isSet(i, j)) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Tests if a given cell is set.
         *
         * @param x the column to check
         * @param y the row to check
         */
        public boolean isSet(int x, int y) {
            // A cell outside the grid counts as clear, so grids of different frames can be
            // compared without bounds checks.
            if ((x >= this.x) && (x < this.x + this.width) &&
                ((y >= this.y) && (y < this.y + this.height))) {
                x = x - this.x;
                y = y - this.y;
                final int pos = y * width + x;
                return this.bits.get(pos);
            }
            return false;
        }

        /**
         * Sets or clears a given cell.
         *
         * @param x     the column
         * @param y     the row
         * @param value the value to set
         */
        public void setCell(int x, int y, boolean value) {
            // Unlike isSet, writing outside the grid throws, so callers must build the grid large
            // enough for everything they mark.
            if ((x >= this.x) && (x < this.x + this.width) &&
                ((y >= this.y) && (y < this.y + this.height))) {
                x = x - this.x;
                y = y - this.y;
                final int pos = y * width + x;
                if (value) {
                    this.bits.set(pos);
                } else {
                    this.bits.clear(pos);
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * Sets or clears a run of cells in a row.
         *
         * @param x1    the first column
         * @param x2    the column after the last one
         * @param y     the row
         * @param value the value to set
         */
        public void setRange(int x1, int x2, int y, boolean value) {
            if ((x1 >= this.x) && (x2 < this.x + this.width) &&
                ((y >= this.y) && (y < this.y + this.height))) {
                // The row start is added to both ends, so the bit range covers columns x1 up to
                // but not including x2 within one row.
                x1 = (y - this.y) * width + x1 - this.x;
                x2 = (y - this.y) * width + x2 - this.x;
                if (value) {
                    this.bits.set(x1, x2);
                } else {
                    this.bits.clear(x1, x2);
                }
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * Moves this grid by a given offset.
         */
        public void translate(final int dX, final int dY) {
            this.x += dX;
            this.y += dY;
            this.offsetX += dX;
            this.offsetY += dY;
        }

        /**
         * Sets all cells that are set in the given grid, enlarging this grid if needed.
         */
        public void mergeFrom(final OccupancyGrid o) {
            // The grid is enlarged to the union of both frames whenever the other grid does not
            // lie fully inside this one, so every set cell of it has a valid position here.
            if (o.x < this.x || o.x >= this.x + this.width || o.y < this.y || o.y >= this.y + this.height ||
                (o.x + o.width > this.x + this.width) || (o.y + o.height > this.y + this.height)) {
                final int minX = Math.min(o.x, this.x);
                final int minY = Math.min(o.y, this.y);
                final int maxX = Math.max(o.x + o.width, this.x + this.width);
                final int maxY = Math.max(o.y + o.height, this.y + this.height);
                resize(minX, minY, maxX, maxY);
            }

            for (int i = o.bits.nextSetBit(0); i >= 0; i = o.bits.nextSetBit(i + 1)) {
                int x = i % o.width + o.x;
                int y = i / o.width + o.y;

                // now replace position in our grid
                x = x - this.x;
                y = y - this.y;
                final int pos = y * width + x;
                this.bits.set(pos);
            }
        }

        /**
         * Copies every set cell into a new frame from (x1, y1) up to but not including (x2, y2).
         * The frame must hold all set cells, or their positions wrap into other rows.
         */
        void resize(final int x1, final int y1, final int x2, final int y2) {
            final int width1 = x2 - x1;
            final int height1 = y2 - y1;
            BitMask newBits = new BitMask(width1 * height1);

            for (int i = this.bits.nextSetBit(0); i >= 0; i = this.bits.nextSetBit(i + 1)) {
                int x = i % this.width + this.x;
                int y = i / this.width + this.y;

                // now replace position in our grid
                x = x - x1;
                y = y - y1;
                final int pos = y * width1 + x;
                newBits.set(pos);
            }
            this.bits = newBits;
            this.x = x1;
            this.y = y1;
            this.width = width1;
            this.height = height1;
        }

        /**
         * Returns true, if this grid and the given one have a set cell in common.
         * Both grids are scanned row by row within their common range.
         */
        public boolean intersects(final OccupancyGrid o) {

            // Grids whose frames do not meet share no cell.
            if (o.x >= this.x + this.width || o.y >= this.y + this.height ||
                o.x + o.width <= this.x || o.y + o.height <= this.y) {
                return false;
            }

            final OccupancyGrid m1 = this;
            final OccupancyGrid m2 = o;
            final int minX = Math.max(m1.x, m2.x);
            final int maxX = Math.min(m1.x + m1.width, m2.x + m2.width);
            final int minY = Math.max(m1.y, m2.y);
            final int maxY = Math.max(m1.y + m1.height, m2.y + m2.height);
            if ((minX >= maxX) || (minY >= maxY)) {
                return false;
            }
            int pos1 = m1.findNextSet(minX, minY, minX, minY, maxX, maxY);
            int pos2 = m2.findNextSet(minX, minY, minX, minY, maxX, maxY);

            // Both positions advance in row-major order. The one behind jumps to the cell of the
            // other, and the loop ends when both meet on the same cell or either grid runs out of
            // set cells.
            while (pos1 >= 0 && pos2 >= 0) {
                final int currentX1 = pos1 % m1.width + m1.x;
                final int currentX2 = pos2 % m2.width + m2.x;
                final int dY1 = pos1 / m1.width + m1.y;
                final int dY2 = pos2 / m2.width + m2.y;
                if (dY1 == dY2) { // same row - directly find next contact
                    if (currentX1 == currentX2) {
                        return true;
                    }
                    if (currentX1 < currentX2) {
                        pos1 = m1.findNextSet(currentX2, dY2, minX, minY, maxX, maxY);
                    } else {
                        pos2 = m2.findNextSet(currentX1, dY1, minX, minY, maxX, maxY);
                    }
                } else {
                    if (dY1 < dY2) {
                        pos1 = m1.findNextSet(currentX2, dY2, minX, minY, maxX, maxY);
                    } else {
                        pos2 = m2.findNextSet(currentX1, dY1, minX, minY, maxX, maxY);
                    }
                }
            }
            return false;
        }

        /**
         * Returns the index of the next set cell at or after <em>(x1, y)</em> that lies
         * within the given range. Cells outside the range are skipped row by row.
         *
         * @param x1   the x position
         * @param y    the y position
         * @param minX the left border of the range
         * @param minY the top border of the range
         * @param maxX the right border of the range, exclusive
         * @param maxY the bottom border of the range, exclusive
         * @return the next set position, -1 if there is none
         */
        public final int findNextSet(final int x1, final int y, final int minX, final int minY,
                               final int maxX, final int maxY) {
            // x is a bit index relative to this grid, and (x1, y) may lie before the range or
            // outside the frame.
            int x = x1 - this.x + (y - this.y) * width;
            int aMinWidth = minX - this.x;
            int aMaxWidth = maxX - this.x;
            int aMinHeight = minY - this.y;
            int aMaxHeight = maxY - this.y;

            boolean inRect = ((x >= 0)
                              && ((x % width) >= aMinWidth) && ((x % width) < aMaxWidth)
                              && ((x / width) >= aMinHeight) && ((x / width) < aMaxHeight));
            while (true) {
                if (!inRect) {
                    // A position outside the range jumps to the left border of its row if it lies
                    // to the left of it, or otherwise to the start of the next row.
                    if ((x % width) < aMinWidth) {
                        x += aMinWidth - (x % width);
                    } else {
                        x += width - (x % width);
                    }
                }

                // nextSetBit may return a bit in a skipped area, so each hit is checked against
                // the range again before it is returned.
                x = bits.nextSetBit(x);
                int reference = x;

                if (reference >= 0) {
                    inRect = (((x % width) >= aMinWidth) && ((x % width) < aMaxWidth)
                              && ((x / width) >= aMinHeight) && ((x / width) < aMaxHeight));
                    if (!inRect) {
                        continue;
                    }
                } else {
                    return -1;
                }

                return x;
            }
        }

        /**
         * Returns line by line output of this <em>OccupancyGrid</em> instance.
         */
        public String toString() {
            StringBuffer b = new StringBuffer(width * height + height + 1);
            int i = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++, i++) {
                    boolean cell = this.bits.get(i);
                    // Set cells print as '#' and clear cells as '.', one grid row per line.
                    if (cell) {
                        b.append('#');
                    } else {
                        b.append('.');
                    }
                }
                b.append('\n');
            }
            return new StringBuffer().append("x: ").append(x).append(" y: ").append(y).append("\n").append(b.toString()).toString();
        }

        int getOffsetX() {
            return offsetX;
        }

        int getOffsetY() {
            return offsetY;
        }
    }

    /**
     * Represents a group of nodes that is moved as a whole, together with its
     * edges and edge labels.
     */
    class ItemGroup {

        private NodeList nodes;

        private NodeList2 parts;

        private boolean fixed;

        private Object owner;

        /**
         * owner is the node list the group was created from. The node map marks group membership
         * so that buildParts can tell internal edges apart.
         */
        ItemGroup(final Object owner, final NodeList x,
                  final boolean isFixed, final NodeMap2 k) {
            this.owner = owner;
            this.nodes = x;
            this.fixed = isFixed;
            NodeMap x2 = DataMapFactory.createNodeMap();
            for (NodeCursor c = x.nodeCursor(); c.ok(); c.next()) {
                Node n = c.node();
                x2.setBool(n, true);
            }
            buildParts(x2, k);
        }

        /**
         * k marks the group nodes and k1 is an optional edge filter. Every node becomes a part,
         * while an edge and its labels only become parts if both ends are in the group and the
         * filter allows the edge.
         */
        private void buildParts(final NodeMap2 k, final NodeMap2 k1) {
            this.parts = new NodeList2();
            final EdgeList edges = new EdgeList();
            final EdgeData x2 = DataMapFactory.createEdgeMap();
            for (NodeCursor c = this.nodes.nodeCursor(); c.ok(); c.next()) {
                Node n = c.node();
                for (EdgeCursor c2 = n.edges(); c2.ok(); c2.next()) {
                    final Edge e = c2.edge();
                    // An edge between two group nodes is reached from both ends, and the edge map
                    // makes sure it is listed only once.
                    final boolean x = x2.getBool(e);
                    if (!x) {
                        edges.add(e);
                        x2.setBool(e, true);
                    }
                }
                LayoutItem entity = new LayoutItem(n, n, LayoutItem.KIND_NODE);
                parts.add(entity);
            }
            // edges between nodes of this group, with their labels
            for (EdgeCursor c2 = edges.edgeCursor(); c2.ok(); c2.next()) {
                final Edge e = c2.edge();
                if ((k1 == null || k1.getBool(e)) &&
                    k.getBool(e.source()) &&
                    k.getBool(e.target())) {
                    LayoutItem entity = new LayoutItem(e, e, LayoutItem.KIND_EDGE);
                    parts.add(entity);
                    EdgeLabelLayout[] el = graph.labelsOf((Object) e);
                    for (int i = 0; i < el.length; i++) {
                        EdgeLabelLayout edgeLabel = el[i];
                        entity = new LayoutItem(edgeLabel, e, LayoutItem.KIND_EDGE_LABEL);
                        parts.add(entity);
                    }
                }
            }
        }

        /**
         * Labels have no move of their own. Their bounds are recomputed from the label model
         * against the current edge path and end nodes, so they follow their edge.
         */
        public void move(final double x, final double y) {
            if (x == 0 && y == 0) {
                return;
            }
            for (Cursor2 c = parts.cursor(); c.ok(); c.next()) {
                LayoutItem entity = (LayoutItem) c.current();
                entity.move(x, y);
            }
        }

        /**
         * The box covers all parts, including edge paths and label boxes, not just the nodes.
         */
        public NodeRectangle getBounds() {
            // just compute item group bounding box by bounding box.
            final double[] globalBox = new double[]{Double.MAX_VALUE,
                    Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (Cursor2 c = parts.cursor(); c.ok(); c.next()) {
                LayoutItem entity = (LayoutItem) c.current();
                final NodeRectangle rect = entity.getBounds();
                globalBox[0] = Math.min(globalBox[0], rect.x);
                globalBox[1] = Math.min(globalBox[1], rect.y);
                globalBox[2] = Math.max(globalBox[2], rect.x + rect.width);
                globalBox[3] = Math.max(globalBox[3], rect.y + rect.height);
            }
            return new NodeRectangle(globalBox[0], globalBox[1],
                                         globalBox[2] - globalBox[0],
                                         globalBox[3] - globalBox[1]);
        }

        /**
         * Fetches the object this item group has been created for.
         *
         * @return owner of this item group
         */
        public Object getOwner() {
            return owner;
        }

        /**
         * Tells whether this item group keeps its layout.
         *
         * @return this item group has a final layout or not
         */
        public boolean isFixed() {
            return fixed;
        }

        /**
         * Fetches nodes in this item group.
         *
         * @return the nodes in this item group
         */
        public NodeList getNodes() {
            return nodes;
        }

        /**
         * Fetches the parts this item group has. Objects in this set are all
         * instances of <em>LayoutItem</em>.
         *
         * @return the parts in this item group
         */
        public NodeList2 getParts() {
            return parts;
        }
    }

    class LayoutItem implements Placeable {

        static final byte KIND_NODE = 0;

        static final byte KIND_EDGE = 1;

        static final byte KIND_NODE_LABEL = 2;

        static final byte KIND_EDGE_LABEL = 3;

        Object target;

        Object owner;

        byte kind;

        LayoutItem(final Object target, final Object owner, final byte kind) {
            this.target = target;
            this.owner = owner;
            this.kind = kind;
        }

        public boolean isLabel() {
            return this.kind == KIND_NODE_LABEL || this.kind == KIND_EDGE_LABEL;
        }

        /**
         * An edge is moved by shifting its control points (its ends follow their nodes, which are
         * in the same group); a node is moved by shifting its center. Other kinds are left alone.
         */
        public void move(final double dX, final double dY) {
            if (kind == KIND_EDGE) { // move the control points of the path
                final EdgePath path = graph.getPoints((Edge) target);
                final NodeList2 points = new NodeList2();
                for (PointCursor c = path.points(); c.ok(); c.next()) {
                    final Point2 node = c.point();
                    points.add(new Point2(node.x + dX, node.y + dY));
                }
                graph.setPoints((Edge) target, points);
            } else if (kind == KIND_NODE) { // move the node center
                final Point2 cPos = graph.getNodeCenter((Node) target);
                graph.setNodeCenter((Node) target,
                                              new Point2(cPos.x + dX, cPos.y + dY));
            }
        }

        public NodeRectangle getBounds() {
            if (kind == KIND_EDGE) {
                // bounding box of the path points
                double x1 = Double.MAX_VALUE;
                double x2 = Double.MAX_VALUE;
                double y1 = -Double.MAX_VALUE;
                double y2 = -Double.MAX_VALUE;
                for (PointCursor p = graph.getPath((Edge) target).points();
                     p.ok(); p.next()) {
                    final Point2 point = p.point();
                    x1 = Math.min(x1, point.x);
                    x2 = Math.min(x2, point.y);
                    y1 = Math.max(y1, point.x);
                    y2 = Math.max(y2, point.y);
                }
                return new NodeRectangle(x1, x2, y1 - x1, y2 - x2);
            } else if (kind == KIND_EDGE_LABEL) {
                // here we use a current copy of the label box as orientation
                final Edge owner_ = (Edge) this.owner;
                final EdgeLabelLayout e_ =
                        (EdgeLabelLayout) target;
                return e_.getLabelModel()
                .getLabelPlacement(e_.getOrientedBox().getSize(),
                        graph.getEdgeLayout(owner_),
                        graph.layoutOf((Object) owner_.source()),
                        graph.layoutOf((Object) owner_.target()),
                        e_.getModelParameter()).getBounds();
            } else if (kind == KIND_NODE_LABEL) {
                // here we use a current copy of the label box as orientation
                final Node owner_ = (Node) this.owner;
                final Label n_ = (Label) target;
                return n_.getLabelModel()
                .getLabelPlacement(n_.getOrientedBox().getSize(),
                        graph.layoutOf((Object) owner_),
                        n_.getModelParameter()).getBounds();
            } else {
                // use current layout information
                final NodeLayout cells =
                        graph.layoutOf(target);
                return new NodeRectangle(cells.getX(), cells.getY(),
                                             cells.getWidth(), cells.getHeight());
            }
        }

        /**
         * An edge fits as soon as one of its segments intersects the bounds; every other kind must
         * lie fully inside them.
         */
        public boolean fitsIn(final NodeRectangle bounds) {
            if (kind == KIND_EDGE) {
                for (LabelPositionCursor lcur = graph.getPath((Edge) target).segments();
                     lcur.ok(); lcur.next()) {
                    final Segment s = lcur.segment();
                    if (s.intersects(bounds)) {
                        return true;
                    }
                }
                return false;
            }
            return NodeRectangle.contains(bounds, getBounds());
        }
    }
}
