package layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import dalrarel.shortestpath.ChannelPolicy;
import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap2;
import dalrarel.layout.geom.Vector2;
import dalrarel.graph.geom.Geometry;
import dalrarel.graph.geom.LabelPositionCursor;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.PointCursor;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.Size;
import dalrarel.layout.labeling.EdgeLabelModel;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.EdgeLabelModel;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.FreeLabelModel;
import dalrarel.layout.labeling.Label;
import dalrarel.graph.layout.LabelHost;
import dalrarel.layout.labeling.LabelModel;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;

/**
 * Moves labels away from nodes, edge segments and other labels. Geometry is rasterised onto
 * cell-sized grids and searched in rings around each label.
 */
class LabelPlacer {

    private LayoutGraph graph;

    private NodeList2 candidates;

    private double cellSize = 15.0;
    private double searchRadius = 60.0;
    private double clearance = 5.0;
    private boolean allowShift = true;

    private boolean conflictsOnly = true;
    private boolean avoidNodes = true;

    private GroupMembership nodeFilter;

    /**
     * Returns whether the search region is restricted for anchored and
     * side or center placed edge labels.
     *
     * @return <code>true</code> if the search region is restricted;
     *         <code>false</code> otherwise.
     */
    public boolean isAvoidNodes() {
        return avoidNodes;
    }

    /**
     * Sets whether the search region is restricted for anchored and
     * side or center placed edge labels.
     *
     * @param avoidNodes <code>true</code> to restrict the search region;
     *                   <code>false</code> otherwise.
     */
    public void setAvoidNodes(boolean avoidNodes) {
        this.avoidNodes = avoidNodes;
    }

    /**
     * Returns the clearance distance that is used as step size of the search.
     *
     * @return the clearance distance.
     * @see #setClearance(double)
     */
    public double getClearance() {
        return clearance;
    }

    /**
     * Sets the clearance distance that is used as step size of the search.
     *
     * @param clearance the clearance distance.
     * @see #getClearance()
     */
    public void setClearance(double clearance) {
        this.clearance = clearance;
    }

    /**
     * Returns whether only labels with conflicts are placed.
     *
     * @return <code>true</code> to only place labels with conflicts;
     *         <code>false</code> otherwise.
     */
    public boolean isConflictsOnly() {
        return conflictsOnly;
    }

    /**
     * Sets whether only labels with conflicts are placed.
     *
     * @param conflictsOnly <code>true</code> to only place labels with
     *                      conflicts; <code>false</code> otherwise.
     */
    public void setConflictsOnly(boolean conflictsOnly) {
        this.conflictsOnly = conflictsOnly;
    }

    /**
     * Returns whether labels may be shifted to the position with the fewest
     * overlaps if no non-overlapping position is found.
     *
     * @return <code>true</code> if labels may be shifted; <code>false</code> otherwise.
     */
    public boolean isAllowShift() {
        return allowShift;
    }

    /**
     * Sets whether labels may be shifted to the position with the fewest
     * overlaps if no non-overlapping position is found.
     *
     * @param allowShift <code>true</code> if labels may be shifted;
     *                   <code>false</code> otherwise.
     */
    public void setAllowShift(boolean allowShift) {
        this.allowShift = allowShift;
    }

    /**
     * Gets the maximum search radius to perform a spiral search for a
     * non-overlapping position.
     *
     * @return the search radius.
     */
    public double getSearchRadius() {
        return searchRadius;
    }

    /**
     * Sets the maximum search radius to perform a spiral search for a
     * non-overlapping position.
     *
     * @param searchRadius the search radius.
     */
    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    public double getCellSize() {
        return cellSize;
    }

    public void setCellSize(double cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * Performs the label placement algorithm that examines all given items, counts conflicts
     * and finally performs the placement process.
     * The internal sort order is to handle item with the most number of conflicts first.
     *
     * @param g the graph instance to consider for the label placement.
     */
    public void placeLabels(LayoutGraph g) {
        placeLabels(g, null);
    }

    /**
     * Places only labels which are marked in the given map.
     *
     * @param graph the graph instance to consider for the label placement.
     * @param labelSelection a map whose boolean entries indicate labels to be reconsidered by this algorithm,
     *                       or <code>null</code> to consider all labels.
     */
    public void placeLabels(LayoutGraph graph, NodeMap2 labelSelection) {
        this.graph = graph;
        // The group filter exists only while placement runs. It hides the nodes it contains,
        // together with their labels.
        if (graph.dataProvider(GroupKeys.GROUP_DATA) != null) {
            nodeFilter = new GroupMembership(graph);
        }
        // Candidates must be collected before selection, because selection reads the shared
        // candidate list and fills in its conflict counts.
        collectCandidates(labelSelection);
        NodeList2 selected = selectCandidates(conflictsOnly);
        // candidates with the most conflicts come first
        selected.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                PlacementCandidate c1 = (PlacementCandidate) o1;
                PlacementCandidate c2 = (PlacementCandidate) o2;
                if (c1.conflicts > c2.conflicts) {
                    return -1;
                }
                if (c1.conflicts < c2.conflicts) {
                    return 1;
                }
                return 0;
            }
        });
        ChannelPolicy policy = ChannelPolicy.forGraph(graph);
        Cursor2 cursor = selected.cursor();
        // Labels are placed one at a time. getBounds recomputes bounds from each label's current
        // model parameter, so a label moved earlier occupies its new spot in later searches.
        // Conflict counts are not recomputed after a move. The loop also stops early once the
        // policy reports exhaustion.
        while (cursor.ok() && !policy.isExhausted()) {
            tryPlace((PlacementCandidate) cursor.current());
            cursor.next();
            if (AbstractLabelingAlgorithm.debugMode) {
                break;
            }
        }
        if (nodeFilter != null) {
            nodeFilter.dispose();
            nodeFilter = null;
        }
    }

    private boolean isPathLabeled(Label label) {
        return label.getLabelModel() instanceof FreeLabelModel;
    }

    private boolean isNodeLabeled(EdgeLabelLayout label) {
        return label.getLabelModel() instanceof EdgeLabelModel;
    }

    private boolean fitsNodeBox(Node node, Label label) {
        NodeRectangle t = labelBoundsAt(label, node);
        return graph.nodeBox(node).intersects(t) && !(label instanceof FreeLabelModel);
    }

    private void collectCandidates(NodeMap2 mapMarked) {
        candidates = new NodeList2();
        NodeCursor cnodes = graph.nodes();
        boolean visible;
        while (cnodes.ok()) {
            Node n = cnodes.current();
            visible = nodeFilter == null || !nodeFilter.contains(n);
            if (visible) {
                // Nodes are always added as fixed obstacles and are never moved.
                candidates.add(new PlacementCandidate(n, n, PlacementCandidate.NODE, false));
                Label[] labels = graph.labelsOf(n);
                for (int i = 0; i < labels.length; i++) {
                    Label label = labels[i];
                    OrientedRect b = label.getOrientedBox();
                    // Labels with zero width or height are skipped entirely.
                    if (b.getWidth() > 0 && b.getHeight() > 0) {
                        // A node label is movable only if it is selected (or there is no
                        // selection), uses a FreeLabelModel, and fitsNodeBox is false for it.
                        visible = (mapMarked == null || mapMarked.getBool(label))
                                && isPathLabeled(label) && !fitsNodeBox(n, label);
                        candidates.add(new PlacementCandidate(label, n, PlacementCandidate.NODE_LABEL, visible));
                    }
                    if (AbstractLabelingAlgorithm.debugMode) {
                        break;
                    }
                }
            }
            cnodes.next();
            if (AbstractLabelingAlgorithm.debugMode) {
                break;
            }
        }

        EdgeCursor cedges = graph.edges();
        while (cedges.ok()) {
            Edge e = cedges.current();
            PointCursor ecursor = graph.pathOf(e).cursor();

            // Each path segment becomes its own fixed obstacle, so a path with a single point adds
            // none.
            Point2 previous = ecursor.point();
            ecursor.next();
            while (ecursor.ok()) {
                Point2 next = ecursor.point();
                Segment segment = new Segment(previous, next);
                candidates.add(new PlacementCandidate(segment, e, PlacementCandidate.EDGE, false));
                previous = next;
                ecursor.next();
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }

            EdgeLabelLayout[] lie = graph.edgeLabelsOf(e);
            for (int i = 0; i < lie.length; i++) {
                EdgeLabelLayout label = lie[i];
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
                // An edge label is movable only if it is selected (or there is no selection) and
                // its model is an EdgeLabel.
                visible = (mapMarked == null || mapMarked.getBool(label)) && isNodeLabeled(label);
                candidates.add(new PlacementCandidate(label, e, PlacementCandidate.EDGE_LABEL, visible));
            }
            cedges.next();
            if (AbstractLabelingAlgorithm.debugMode) {
                break;
            }
        }
    }

    /**
     * Computes a conservative collision radius for the given candidate.
     *
     * @param candidate a placement candidate to calculate the collision radius.
     * @return the collision radius of <code>candidate</code>.
     */
    private double candidateRadius(PlacementCandidate candidate) {
        Size bb = candidate.getBounds();
        // Adds half the bounds diagonal to one cell size. For example, a 30 by 40 label at cell
        // size 15 gives 15 + 25 = 40.
        return cellSize + Math.sqrt(bb.getWidth() * bb.getWidth()
            + bb.getHeight() * bb.getHeight()) * 0.5;
    }

    /**
     * Finds the candidates that intersect the search region around the given
     * label, excluding the label itself.
     *
     * @param region the oriented search region for the label.
     * @param label  the candidate whose label is being placed.
     * @return the list of neighbour candidates.
     */
    private NodeList2 findNeighbours(OrientedRect region, PlacementCandidate label) {
        NodeList2 result = new NodeList2();
        double radius = candidateRadius(label);
        Cursor2 cursor = candidates.cursor();
        while (cursor.ok()) {
            PlacementCandidate other = (PlacementCandidate) cursor.current();
            if (other != label) {
                if (other.kind == PlacementCandidate.EDGE) {
                    if (OrientedRect.intersectsSegment(region, (Segment) other.item, radius)) {
                        result.add(other);
                    }
                } else if (OrientedRect.intersectsRect(region, other.getBounds(), radius)) {
                    result.add(other);
                }
            }
            cursor.next();
            if (AbstractLabelingAlgorithm.debugMode) {
                break;
            }
        }
        return result;
    }

    /**
     * Computes the occupied grid cells for the given oriented box at the given
     * cell size.
     *
     * @param box the oriented box to map onto the grid.
     * @param cellSize the grid cell size.
     * @return a grid limited to the given box with its cells marked.
     */
    static OccupancyGrid toGrid(OrientedRect box, double cellSize) {
        boolean flag = AbstractLabelingAlgorithm.debugMode;

        NodeRectangle bounds = box.bounds();
        int xmin, ymin, xmax, ymax;
        // The bounds are widened by two cells on each side so every outline cell is inside the
        // grid. For example, x from 0 to 30 at cell size 15 gives columns -2 to 4, a width of 6.
        xmin = (int) (Math.floor(bounds.x / cellSize) - 2.0);
        ymin = (int) (Math.floor(bounds.y / cellSize) - 2.0);
        xmax = (int) (Math.floor((bounds.x + bounds.width) / cellSize) + 2.0);
        ymax = (int) (Math.floor((bounds.y + bounds.height) / cellSize) + 2.0);

        OccupancyGrid result = new OccupancyGrid(xmin, ymin, xmax - xmin, ymax - ymin);

        // The four edges draw a closed outline, which computeBoundaries then fills.
        Point2[] corners = OrientedRect.corners(box);
        markSegment(result, corners[0], corners[1], cellSize);
        markSegment(result, corners[1], corners[2], cellSize);
        markSegment(result, corners[2], corners[3], cellSize);
        markSegment(result, corners[3], corners[0], cellSize);

        result.computeBoundaries();

        if (flag) {
            GraphFlags.debugCounter++;
        }
        return result;
    }

    /**
     * Computes the search region for the given anchor position and holder,
     * oriented along the direction from the owner to the anchor.
     *
     * @param anchor the current center of the label.
     * @param owner  the anchor point of the label's owner.
     * @param holder the label being placed.
     * @return the oriented search region or <code>null</code> if the label must not be moved.
     */
    private OrientedRect computeAvoidanceBox(Point2 anchor, Point2 owner, LabelHost holder) {
        // Returns null when avoidNodes is set and isAnchored holds; such labels are never moved.
        if (avoidNodes && isAnchored(holder)) {
            return null;
        }
        OrientedRect result;
        // When the label sits exactly on its owner there is no direction to orient along, so a
        // square of side 2 * searchRadius is used.
        if (anchor.equals(owner)) {
            result = new OrientedRect(anchor.getX() - searchRadius, anchor.getY() + searchRadius,
                    2.0 * searchRadius, 2.0 * searchRadius);
            if (!AbstractLabelingAlgorithm.debugMode) {
                return result;
            }
        }

        Vector2 dc = new Vector2(owner, anchor);
        double distanceX = dc.length();
        // When the label is closer to its owner than the search radius, the box is widened by the
        // remaining gap. For example, radius 60 and distance 20 give a gap of 40 and a width of
        // 100.
        double gapX = Math.max(searchRadius - distanceX, 0.0);
        dc.normalize();
        Vector2 dct = Vector2.perpendicular(dc);
        Point2 boxCenter = Vector2.translate(anchor,
                new Vector2(-dct.getX() * searchRadius, -dct.getY() * searchRadius));
        if (gapX > 0.0) {
            boxCenter = Vector2.translate(boxCenter,
                    new Vector2(-dc.getX() * gapX, -dc.getY() * gapX));
        }
        result = new OrientedRect(boxCenter, new Size(searchRadius + gapX, 2.0 * searchRadius), dc);

        // side or center placed edge labels do not search beyond their owner
        if (avoidNodes && searchRadius > distanceX && isSideOrCenter(holder)) {
            result = new OrientedRect(boxCenter, new Size(distanceX + gapX, 2.0 * searchRadius), dc);
        }
        return result;
    }

    private boolean isSideOrCenter(LabelHost holder) {
        if (holder instanceof EdgeLabelLayout) {
            byte placement = ((EdgeLabelLayout) holder).getPreferredPlacementDescriptor().getPlacement();
            return placement == 16 || placement == 32;
        }
        return false;
    }

    private boolean isAnchored(LabelHost holder) {
        if (holder instanceof EdgeLabelLayout) {
            return ((EdgeLabelLayout) holder).getPreferredPlacementDescriptor().getPlacement() == 8;
        }
        return false;
    }

    /**
     * Tries to place one label by searching a free grid offset in the local
     * neighbourhood of the label.
     *
     * @param candidate the candidate to place.
     * @return <code>true</code> if the label was moved.
     */
    private boolean tryPlace(PlacementCandidate candidate) {
        LabelHost label = (LabelHost) candidate.item;
        NodeRectangle bb = candidate.getBounds();
        // The label's current bounds centre is both the search start and the base the found offset
        // is added to.
        Point2 anchor = new Point2(bb.getX() + bb.getWidth() * 0.5, bb.getY() + bb.getHeight() * 0.5);
        OrientedRect avoidanceBox = computeAvoidanceBox(anchor, candidateAnchor(candidate), label);
        if (avoidanceBox == null) {
            return false;
        }
        NodeList2 neighbours = findNeighbours(avoidanceBox, candidate);
        OccupancyGrid occupied = buildOccupancy(neighbours);

        OccupancyGrid region = toGrid(labelBoxOf(candidate), cellSize);
        // The avoidance box is scaled to cell units to match the grid coordinates used by
        // findFreeOffset.
        OrientedRect scaledAvoidanceBox = new OrientedRect(
            avoidanceBox.getX() / cellSize, avoidanceBox.getY() / cellSize,
            avoidanceBox.getWidth() / cellSize, avoidanceBox.getHeight() / cellSize,
            avoidanceBox.getDirX(), avoidanceBox.getDirY());
        boolean found = region.findFreeOffset(occupied,
                (int) Math.floor(anchor.x / cellSize),
                (int) Math.floor(anchor.y / cellSize),
                (int) Math.max(1.0, Math.ceil(clearance / cellSize)),
                (int) Math.floor(searchRadius / cellSize),
                scaledAvoidanceBox,
                allowShift);
        if (found) {
            // The grid offset counts the centring shift plus the found offset, in cells. It is
            // turned back into view units here.
            applyPosition(label, anchor.getX() + region.getOffsetX() * cellSize,
                anchor.getY() + region.getOffsetY() * cellSize, candidate.owner);
        }
        return found;
    }

    /**
     * Moves the label to the given position and rewrites its model parameter.
     *
     * @param holder the label to move.
     * @param x      the target x position of the label.
     * @param y      the target y position of the label.
     * @param owner  the owner node or edge of the label.
     */
    private void applyPosition(LabelHost holder, double x, double y, Object owner) {
        if (holder instanceof EdgeLabelLayout) {
            EdgeLabelLayout l = (EdgeLabelLayout) holder;
            EdgeLabelModel model = l.getLabelModel();
            Edge edge = (Edge) owner;
            EdgeLayout el = graph.edgeLayout(edge);
            NodeLayout sl = graph.nodeLayout((Object) edge.source());
            NodeLayout tl = graph.nodeLayout((Object) edge.target());
            OrientedRect translated = new OrientedRect(holder.getOrientedBox());
            translated.setCenter(x, y);
            // The new position goes through the label model, and the box is rebuilt from the
            // resulting parameter. The stored box therefore matches a position the model can
            // produce, which may differ from the requested one.
            Object parameter = model.parameterFor(translated, el, sl, tl);
            OrientedRect box = model.boxFor(translated.getSize(), el, sl, tl, parameter);
            l.setModelParameter(parameter);
            l.getOrientedBox().set(box);
            // Edge labels return here, so the node-label branch only runs for other holders.
            if (!AbstractLabelingAlgorithm.debugMode) {
                return;
            }
        }
        if (holder instanceof Label) {
            Label il = (Label) holder;
            OrientedRect translated = new OrientedRect(holder.getOrientedBox());
            translated.setCenter(x, y);
            LabelModel model = il.getLabelModel();
            NodeLayout nl = graph.nodeLayout(owner);
            Object parameter = model.parameterFor(translated, nl);
            OrientedRect box = model.boxFor(translated.getSize(), nl, parameter);
            il.setModelParameter(parameter);
            il.getOrientedBox().set(box);
        }
    }

    private NodeRectangle labelBoundsAt(LabelHost holder, Object owner) {
        if (holder instanceof EdgeLabelLayout) {
            EdgeLabelLayout label = (EdgeLabelLayout) holder;
            Edge edge = (Edge) owner;
            return label.getLabelModel().boxFor(label.getOrientedBox().getSize(),
                graph.edgeLayout(edge),
                graph.nodeLayout((Object) edge.source()),
                graph.nodeLayout((Object) edge.target()),
                label.getModelParameter()).bounds();
        }
        if (holder instanceof Label) {
            Label label = (Label) holder;
            Node owningNode = (Node) owner;
            return label.getLabelModel().boxFor(label.getOrientedBox().getSize(),
                graph.nodeLayout((Object) owningNode), label.getModelParameter()).bounds();
        }
        return null;
    }

    private OrientedRect labelBoxOf(PlacementCandidate candidate) {
        if (!candidate.isLabel()) {
            return null;
        }

        if (candidate.item instanceof EdgeLabelLayout) {
            EdgeLabelLayout label = (EdgeLabelLayout) candidate.item;
            Edge edge = (Edge) candidate.owner;

            Size s = label.getOrientedBox().getSize();
            return label.getLabelModel().boxFor(s,
                graph.edgeLayout(edge),
                graph.nodeLayout((Object) edge.source()),
                graph.nodeLayout((Object) edge.target()),
                label.getModelParameter());
        }
        if (candidate.item instanceof Label) {
            Label label = (Label) candidate.item;
            Node owningNode = (Node) candidate.owner;

            Size s = label.getOrientedBox().getSize();
            return label.getLabelModel().boxFor(s,
                graph.nodeLayout((Object) owningNode),
                label.getModelParameter());
        }
        return null;
    }

    /**
     * Computes the anchor point of the given candidate's owner.
     * <p>
     * For an edge label, the anchor is the point on the owner's path that is
     * nearest to the candidate's current bounds centre; for a node label it is
     * the owner node's anchor; for other candidates it is the candidate's
     * current bounds centre.
     *
     * @param candidate the candidate whose anchor is required.
     * @return the anchor point.
     */
    private Point2 candidateAnchor(PlacementCandidate candidate) {
        NodeRectangle bb = candidate.getBounds();
        Point2 center = new Point2(bb.getX() + bb.getWidth() * 0.5,
            bb.getY() + bb.getHeight() * 0.5);
        if (candidate.kind == PlacementCandidate.EDGE_LABEL) {
            Edge edge = (Edge) candidate.owner;
            // The anchor is the point on the edge path nearest the label centre, taken from the
            // first two entries of the result.
            double[] path = PathProjector.nearestOnPath(graph.pathOf(edge), center);
            return new Point2(path[0], path[1]);
        }
        if (candidate.kind == PlacementCandidate.NODE_LABEL) {
            Node node = (Node) candidate.owner;
            return graph.anchorOf(node);
        }
        return center;
    }

    private NodeList2 selectCandidates(boolean conflictsOnly) {
        // Conflict counts must be current before filtering. The handler passed here is what
        // increments them.
        PlacementSolver.solve(candidates, new ConflictComparator());

        NodeList2 result = new NodeList2();
        Cursor2 cursor = candidates.cursor();
        while (cursor.ok()) {
            PlacementCandidate candidate = (PlacementCandidate) cursor.current();
            if (candidate.isLabel() && candidate.movable) {
                // With conflictsOnly set, movable labels with zero conflicts are not placed.
                boolean select = !conflictsOnly || candidate.conflicts > 0;
                if (select) {
                    result.add(candidate);
                }
            }
            cursor.next();
            if (AbstractLabelingAlgorithm.debugMode) {
                break;
            }
        }
        return result;
    }

    /**
     * Creates an occupancy grid covering the given candidates and fills
     * in the occupied cells. Edges are passed to {@link #markEdge}, nodes to
     * {@link #markRect} and labels are marked with their {@link #labelBoxOf oriented box}.
     *
     * @param candidates List of placement candidates.
     * @return A newly allocated grid containing all occupied cells.
     */
    private OccupancyGrid buildOccupancy(NodeList2 candidates) {
        // Starts with an inverted range so the first candidate sets all four bounds. With no
        // neighbours the int arithmetic wraps, giving a 5 by 5 grid at origin Integer.MAX_VALUE -
        // 2 with no cells marked.
        int minx, miny, maxx, maxy;
        minx = miny = Integer.MAX_VALUE;
        maxx = maxy = Integer.MIN_VALUE;
        Rectangle2D.Double bb = new Rectangle2D.Double();
        Cursor2 cursor = candidates.cursor();
        while (cursor.ok()) {
            NodeRectangle t = ((PlacementCandidate) cursor.current()).getBounds();
            bb.setFrame(t.getX(), t.getY(), t.getWidth(), t.getHeight());

            minx = Math.min((int) Math.floor(bb.x / cellSize), minx);
            miny = Math.min((int) Math.floor(bb.y / cellSize), miny);
            maxx = Math.max((int) Math.floor((bb.x + bb.width) / cellSize), maxx);
            maxy = Math.max((int) Math.floor((bb.y + bb.height) / cellSize), maxy);

            cursor.next();
            if (AbstractLabelingAlgorithm.debugMode) {
                break;
            }
        }
        // Two cells of margin on each side keep the cells marked from segment and box ends inside
        // the grid, where setCell would otherwise throw.
        minx -= 2;
        miny -= 2;
        maxx += 2;
        maxy += 2;

        OccupancyGrid result = new OccupancyGrid(minx, miny, maxx - minx, maxy - miny);

        cursor = candidates.cursor();
        while (cursor.ok()) {
            PlacementCandidate candidate = (PlacementCandidate) cursor.current();
            if (candidate.kind == PlacementCandidate.EDGE) {
                markEdge(result, (Segment) candidate.item, cellSize);
            } else if (candidate.kind == PlacementCandidate.NODE) {
                markRect(result, candidate.getBounds(), cellSize);
                if (AbstractLabelingAlgorithm.debugMode) {
                    markBox(result, labelBoxOf(candidate), cellSize);
                }
            } else {
                markBox(result, labelBoxOf(candidate), cellSize);
            }
            cursor.next();
            if (AbstractLabelingAlgorithm.debugMode) {
                break;
            }
        }
        return result;
    }

    /**
     * Marks all grid cells that intersect with the given oriented box.
     *
     * @param grid     The grid for which cells are set.
     * @param box      The oriented box in view coordinates that is to be rasterized.
     * @param cellsize The grid cell size in view coordinates.
     */
    static void markBox(OccupancyGrid grid, OrientedRect box, double cellsize) {
        grid.unionWith(toGrid(box, cellsize));
    }

    /**
     * Marks all grid cells that intersect with the given rectangle.
     *
     * @param grid   The grid for which cells are set.
     * @param bounds The rectangle in view coordinates that is to be rasterized.
     * @param cell   The grid cell size in view coordinates.
     */
    static void markRect(OccupancyGrid grid, NodeRectangle bounds, double cell) {
        Rectangle2D.Double bb = new Rectangle2D.Double();
        bb.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        grid.fillRange(
            (int) Math.floor(bb.x / cell),
            (int) Math.floor(bb.y / cell),
            1 + (int) Math.floor((bb.x + bb.width) / cell),
            1 + (int) Math.floor((bb.y + bb.height) / cell));
    }

    /**
     * Marks all grid cells that intersect with the given segment.
     *
     * @param grid The grid for which cells are set.
     * @param e    The segment in view coordinates that is to be rasterized.
     * @param cell The grid cell size in view coordinates.
     */
    static void markEdge(OccupancyGrid grid, Segment e, double cell) {
        markSegment(grid, e.start(), e.end(), cell);
    }

    /**
     * Marks all grid cells that intersect with the segment between the two points.
     *
     * @param grid The grid for which cells are set.
     * @param p1   One end-point of the segment.
     * @param p2   The other end-point of the segment.
     * @param cell The grid cell size in view coordinates.
     */
    static void markSegment(OccupancyGrid grid, Point2 p1, Point2 p2, double cell) {
        boolean flag = AbstractLabelingAlgorithm.debugMode;
        double x1 = p1.x;
        double y1 = p1.y;
        double x2 = p2.x;
        double y2 = p2.y;
        // Despite its name, rise holds the x difference and run holds the y difference.
        double rise = x2 - x1;
        double run = y2 - y1;

        double woff = 0.1; // width offset
        // Each pass divides by 10 once per decimal digit of the rounded cell size plus one. For
        // cell size 15 that gives 0.001, and the following min caps it at 0.00001 anyway.
        for (int a = (cell > 1) ? (1 + (int) Math.rint(cell)) : 0; a > 0; a /= 10, woff /= 10) {
            if (flag) {
                break;
            }
        }
        woff = Math.min(woff, 0.00001);
        double hoff = 0.1; // height offset
        for (int a = (cell > 1) ? (1 + (int) Math.rint(cell)) : 0; a > 0; a /= 10, hoff /= 10) {
            if (flag) {
                break;
            }
        }
        hoff = Math.min(hoff, 0.00001);

        int ix1 = (int) Math.floor(x1 / cell);
        int iy1 = (int) Math.floor(y1 / cell);
        int ix2 = (int) Math.floor(x2 / cell);
        int iy2 = (int) Math.floor(y2 / cell);

        int xrun = ix2 - ix1;
        int yrun = iy2 - iy1;

        // A segment that stays in one column, or is nearly vertical, fills a single column between
        // its end rows. The nearly-horizontal case below fills a single row in the same way.
        if (xrun == 0 || Math.abs(rise) < woff) {
            // the segment is a vertical line => fill column
            grid.fillRange(ix1, Math.min(iy1, iy2), ix1 + 1, Math.max(iy1, iy2) + 1);
        } else if (yrun == 0 || Math.abs(run) < hoff) {
            // the segment is a horizontal line => fill row
            grid.fillRange(Math.min(ix1, ix2), iy1, Math.max(ix1, ix2) + 1, iy1 + 1);
        } else if (Math.abs(rise) > Math.abs(run)) {
            // more columns than rows
            double prevy, nexty, m, m2;
            int i;
            // Processing always starts from the end with the smaller column, so i only increases.
            if (ix1 > ix2) {
                m = run / rise;
                m2 = m * cell;
                i = ix2;
                prevy = y2;
                nexty = m * ((Math.floor(x2 / cell) + 1.0) * cell - x2) + y2;
                while (i < ix1 && !flag) {
                    // fill vertical lines
                    int extra1 = (int) Math.floor(prevy / cell);
                    int extra2 = (int) Math.floor(nexty / cell);
                    // Each column marks the rows at both ends of its part of the segment, so no
                    // cell in a diagonal step is missed.
                    grid.setCell(i, extra1, true);
                    if (extra1 != extra2 && !flag) {
                        if (i < ix1) {
                            grid.setCell(i, extra2, true);
                        }
                    }
                    prevy = nexty;
                    nexty += m2;

                    i++;
                    if (flag) {
                        break;
                    }
                }
                // fill the final vertical line
                int extra1 = (int) Math.floor(prevy / cell);
                grid.setCell(ix1, extra1, true);
                if (extra1 != iy1 && !flag) {
                    grid.setCell(ix1, iy1, true);
                }
            } else {
                m = run / rise;
                m2 = m * cell;
                i = ix1;
                prevy = y1;
                nexty = m * ((Math.floor(x1 / cell) + 1.0) * cell - x1) + y1;
                while (i < ix2 && !flag) {
                    int extra1 = (int) Math.floor(prevy / cell);
                    int extra2 = (int) Math.floor(nexty / cell);
                    grid.setCell(i, extra1, true);
                    if (extra1 != extra2) {
                        grid.setCell(i, extra2, true);
                    }
                    prevy = nexty;
                    nexty += m2;
                    i++;
                    if (flag) {
                        break;
                    }
                }
                int extra1 = (int) Math.floor(prevy / cell);
                grid.setCell(ix2, extra1, true);
                if (extra1 != iy2 && !flag) {
                    grid.setCell(ix2, iy2, true);
                }
            }
        } else {
            // more rows than columns
            double prevx, nextx, m, m2;
            int i;
            if (iy1 > iy2) {
                m = rise / run;
                m2 = m * cell;
                i = iy2;
                prevx = x2;
                nextx = m * ((Math.floor(y2 / cell) + 1.0) * cell - y2) + x2;
                while (i < iy1 && !flag) {
                    int extra1 = (int) Math.floor(prevx / cell);
                    int extra2 = (int) Math.floor(nextx / cell);
                    grid.setCell(extra1, i, true);
                    if (extra1 != extra2) {
                        grid.setCell(extra2, i, true);
                    }
                    prevx = nextx;
                    nextx += m2;
                    i++;
                    if (flag) {
                        break;
                    }
                }
                int extra1 = (int) Math.floor(prevx / cell);
                grid.setCell(extra1, iy1, true);
                if (extra1 != ix1 && !flag) {
                    grid.setCell(ix1, iy1, true);
                }
            } else {
                m = rise / run;
                m2 = m * cell;
                i = iy1;
                prevx = x1;
                nextx = m * ((Math.floor(y1 / cell) + 1.0) * cell - y1) + x1;
                while (i < iy2 && !flag) {
                    int extra1 = (int) Math.floor(prevx / cell);
                    int extra2 = (int) Math.floor(nextx / cell);
                    grid.setCell(extra1, i, true);
                    if (extra1 != extra2 && !flag) {
                        grid.setCell(extra2, i, true);
                    }
                    prevx = nextx;
                    nextx += m2;
                    i++;
                    if (flag) {
                        break;
                    }
                }
                int extra1 = (int) Math.floor(prevx / cell);
                grid.setCell(extra1, iy2, true);
                if (extra1 != ix2) {
                    grid.setCell(ix2, iy2, true);
                }
            }
        }

        if (GraphFlags.debugCounter != 0) {
            AbstractLabelingAlgorithm.debugMode = !flag;
        }
    }

    /**
     * A rectangular grid of cells stored as a bit set. The grid has an origin in
     * grid coordinates and records the total offset by which it has been shifted.
     */
    static final class OccupancyGrid {
        /**
         * Grid coordinates are in cells. The origin is where the grid currently lies; the offset
         * sums every committed shift since construction and is what tryPlace reads.
         */
        int width;
        int height;
        int originX;
        int originY;
        int offsetX;
        int offsetY;

        private CellSet cells;
        private int bestCost;
        private int bestDx;
        private int bestDy;

        OccupancyGrid(int x, int y, int width, int height) {
            this.width = width;
            this.height = height;
            originX = x;
            offsetX = 0;
            originY = y;
            offsetY = 0;
            cells = new CellSet(width * height);
        }

        int getOffsetX() {
            return offsetX;
        }

        int getOffsetY() {
            return offsetY;
        }

        /**
         * Sets all cells with columns in [x1, x2) and rows in [y1, y2).
         */
        void fillRange(int x1, int y1, int x2, int y2) {
            for (int i = y1; i < y2; i++) {
                setCellPair(x1, x2, i, true);
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }
        }

        /**
         * Fills the interior of the marked outline row by row.
         */
        void computeBoundaries() {
            // columnMin and columnMax are indexed by row and hold that row's column extent. rowMin
            // and rowMax are indexed by column and hold that column's row extent. The start values
            // width and -1 mean a row or column with no set cells produces no fill.
            int[] columnMin = new int[height];
            int[] columnMax = new int[height];
            int[] rowMin = new int[width];
            int[] rowMax = new int[width];
            int row;
            for (row = 0; row < columnMin.length; row++) {
                columnMin[row] = width;
                columnMax[row] = -1;
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }
            for (row = 0; row < rowMin.length; row++) {
                rowMin[row] = height;
                rowMax[row] = -1;
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }

            for (row = cells.nextSetBit(0); row >= 0; row = cells.nextSetBit(row + 1)) {
                int col = row % width;
                int r = row / width;

                columnMin[r] = Math.min(columnMin[r], col);
                rowMin[col] = Math.min(rowMin[col], r);
                columnMax[r] = Math.max(columnMax[r], col);
                rowMax[col] = Math.max(rowMax[col], r);
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }

            // A cell between the row's outermost set columns is filled only if its column's
            // vertical extent also covers the row. This fills the inside of the closed outline
            // drawn by toGrid.
            for (row = 0; row < height; row++) {
                for (int n = columnMin[row]; n < columnMax[row]; n++) {
                    if (rowMin[n] <= row && rowMax[n] >= row) {
                        // fill the run of columns that span this row
                        int m = n + 1;
                        while (rowMin[m] <= row && rowMax[m] >= row) {
                            m++;
                            if (AbstractLabelingAlgorithm.debugMode) {
                                break;
                            }
                        }
                        cells.set(row * width + n, row * width + m);
                    }
                }
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }
        }

        private int countOverlap(OccupancyGrid grid) {
            int minx1 = originX;
            int maxx1 = originX + width;
            int miny1 = originY;
            int maxy1 = originY + height;
            int minx2 = grid.originX;
            int maxx2 = grid.originX + grid.width;
            int miny2 = grid.originY;
            int maxy2 = grid.originY + grid.height;

            int minx = Math.max(minx1, minx2);
            int maxx = Math.min(maxx1, maxx2);
            int miny = Math.max(miny1, miny2);
            int maxy = Math.min(maxy1, maxy2);

            int result = 0;
            for (int x = minx; x < maxx; x++) {
                for (int y = miny; y < maxy; y++) {
                    if (isCellSet(x, y) && grid.isCellSet(x, y)) {
                        result++;
                    }
                    if (AbstractLabelingAlgorithm.debugMode) {
                        break;
                    }
                }
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }
            return result;
        }

        /**
         * Shifts this grid by the given offset if it then does not overlap the given grid.
         *
         * @param occupied the grid of occupied cells.
         * @param dx       the horizontal offset.
         * @param dy       the vertical offset.
         * @return <code>true</code> if the grid was shifted; <code>false</code> otherwise.
         */
        private final boolean shiftIfFree(OccupancyGrid occupied, int dx, int dy) {
            // The origin is moved first because overlaps() reads it. It is undone again when the
            // shifted grid would hit an occupied cell.
            originX += dx;
            originY += dy;
            if (!overlaps(occupied)) {
                offsetX += dx;
                offsetY += dy;
                return true;
            }
            originX -= dx;
            originY -= dy;
            return false;
        }

        private final boolean tryOffset(OccupancyGrid occupied, int dx, int dy, boolean commit) {
            return tryOffsetBounded(occupied, dx, dy, null, commit);
        }

        private final boolean tryOffsetBounded(OccupancyGrid occupied, int dx, int dy, OrientedRect region, boolean commit) {
            // The region is in cell units, so the tested centre must be in cell units too. The 1.0
            // passed to containsPoint lets the centre lie slightly outside the region.
            Point2 center = new Point2(dx + originX + width * 0.5, dy + originY + height * 0.5);
            if (region != null && !OrientedRect.containsPoint(region, center, 1.0)) {
                return false;
            }

            // Without commit, only an overlap-free shift counts and no cost is tracked. With
            // commit, every tried offset is scored so the fewest-overlap one can be applied later.
            if (!commit) {
                return shiftIfFree(occupied, dx, dy);
            }

            originX += dx;
            originY += dy;

            int sod = countOverlap(occupied);

            if (sod < bestCost) {
                bestCost = sod;
                bestDx = dx;
                bestDy = dy;
            }
            if (sod == 0) {
                offsetX += dx;
                offsetY += dy;
                return true;
            }
            // The origin is restored on failure. The origin therefore only moves when an offset is
            // accepted, and each try is relative to the same starting origin.
            originX -= dx;
            originY -= dy;
            return false;
        }

        /**
         * Centers this grid at the given grid coordinates and searches in growing
         * circles for a non-overlapping offset. If none is found and
         * <code>commit</code> is set, the offset with the fewest overlaps is applied.
         *
         * @param occupied     the grid of occupied cells.
         * @param fx           the column of the initial center.
         * @param fy           the row of the initial center.
         * @param minRadius    the step between two search radii.
         * @param maxRadius    the search radius limit.
         * @param avoidanceBox the region the center must stay in.
         * @param commit       whether overlap counts are tracked and the best offset applied.
         * @return <code>true</code> if this grid was moved; <code>false</code> otherwise.
         */
        boolean findFreeOffset(OccupancyGrid occupied, int fx, int fy, int minRadius, int maxRadius,
                OrientedRect avoidanceBox, boolean commit) {
            int oldtx, oldty;

            bestCost = Integer.MAX_VALUE;
            bestDx = 0;
            bestDy = 0;

            // Moves the grid so its middle cell lands on (fx, fy), and records that move in the
            // offset. For example, originX 10, width 6 and fx 20 give a shift of 7. All later
            // offsets are relative to this centred origin, so every ring is searched around (0,
            // 0).
            oldtx = fx - (originX + width / 2);
            oldty = fy - (originY + height / 2);
            shift(oldtx, oldty);
            boolean result = commit;
            // Rings are tried at radii 0, minRadius, 2*minRadius and so on, below maxRadius. With
            // the defaults (search radius 60, clearance 5, cell size 15) that is radii 0 to 3 in
            // steps of 1.
            for (int s = 0; s < maxRadius; s += minRadius) {
                boolean found = searchSpiral(occupied, 0, 0, s, avoidanceBox, commit);
                if (AbstractLabelingAlgorithm.debugMode) {
                    result = found;
                    break;
                }
                if (found) {
                    // A free position at radius 0 returns false, so the caller leaves the label
                    // where it is. A free position on a later ring returns true, with the offset
                    // already committed by tryOffsetBounded.
                    return s != 0;
                }
            }
            // The fewest-overlap fallback runs only when commit is set and the recorded best
            // offset is not zero. The centring shift stays in the offset either way.
            if (result && (bestDx != 0 || bestDy != 0)) {
                originX += bestDx;
                originY += bestDy;
                offsetX += bestDx;
                offsetY += bestDy;
                return true;
            }
            return false;
        }

        boolean searchOffsets(OccupancyGrid occupied, int centerX, int centerY, int rmax) {
            return searchDisc(occupied, centerX, centerY, rmax, false);
        }

        boolean searchDisc(OccupancyGrid occupied, int centerX, int centerY, int rmax, boolean commit) {
            return searchSpiral(occupied, centerX, centerY, rmax, null, commit);
        }

        /**
         * Tries the offsets on the circle of the given radius around the given center.
         */
        boolean searchSpiral(OccupancyGrid occupied, int centerX, int centerY, int radius,
                OrientedRect region, boolean commit) {
            boolean flag = AbstractLabelingAlgorithm.debugMode;
            if (radius == 0) {
                return tryOffsetBounded(occupied, centerX, centerY, region, commit);
            }

            int q, target, a, b;
            // The walk keeps q equal to a*a + b*b. While q is below radius squared only b grows,
            // adding (b+1)^2 - b^2 = 2b + 1. Otherwise a shrinks and b grows, adding 2 - 2a + 2b.
            // For radius 2 this tries (2,0), then (1,1); for radius 1 only (1,0). Each point is
            // tried in all eight mirrored positions, so some offsets are tried twice.
            target = radius * radius;
            q = target;
            a = radius;
            for (b = 0; a >= b; ) {
                boolean found = tryOffsetBounded(occupied, centerX + a, centerY + b, region, commit);
                if (flag) {
                    return found;
                }
                if (found) {
                    return true;
                }
                if (tryOffsetBounded(occupied, centerX + a, centerY - b, region, commit)) {
                    return true;
                }
                if (tryOffsetBounded(occupied, centerX - a, centerY + b, region, commit)) {
                    return true;
                }
                if (tryOffsetBounded(occupied, centerX - a, centerY - b, region, commit)) {
                    return true;
                }
                if (tryOffsetBounded(occupied, centerX + b, centerY + a, region, commit)) {
                    return true;
                }
                if (tryOffsetBounded(occupied, centerX + b, centerY - a, region, commit)) {
                    return true;
                }
                if (tryOffsetBounded(occupied, centerX - b, centerY + a, region, commit)) {
                    return true;
                }
                if (tryOffsetBounded(occupied, centerX - b, centerY - a, region, commit)) {
                    return true;
                }

                if (q < target) {
                    q += 1 + 2 * b++;
                    if (!flag) {
                        continue;
                    }
                }
                q += 2 - 2 * a-- + 2 * b++;
                if (flag) {
                    break;
                }
            }
            return false;
        }

        /**
         * Shifts the grid by the specified number of rows (dy) and columns (dx)
         * and adds the shift to the recorded offset.
         *
         * @param dx The horizontal shift in number of columns.
         * @param dy The vertical shift in number of rows.
         */
        public void shift(int dx, int dy) {
            originX += dx;
            originY += dy;

            offsetX += dx;
            offsetY += dy;
        }

        public void setCell(int x, int y, boolean value) {
            // Writes outside the grid throw, while isCellSet returns false outside it. Callers
            // must size the grid before marking cells.
            if (x < originX || x >= originX + width || y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }
            // Cells are stored row-major relative to the origin. For example, width 6 and origin
            // (-2,-2) put cell (1,0) at index 2*6 + 3 = 15.
            int i = (y - originY) * width + x - originX;
            if (value || AbstractLabelingAlgorithm.debugMode) {
                cells.set(i);
            } else {
                cells.clear(i);
            }
        }

        /**
         * Sets or resets all grid cells of the row y that are within the range [x1,x2).
         *
         * @param x1    The horizontal column index of the first cell to be modified.
         * @param x2    The horizontal column index after the last cell to be modified.
         * @param y     The row index.
         * @param value The flag that indicates whether cells are set or reset.
         */
        public void setCellPair(int x1, int x2, int y, boolean value) {
            if (x1 < originX || x2 >= originX + width || y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }
            int i = (y - originY) * width + x1 - originX;
            int j = (y - originY) * width + x2 - originX;
            if (value || AbstractLabelingAlgorithm.debugMode) {
                cells.set(i, j);
            } else {
                cells.clear(i, j);
            }
        }

        /**
         * Returns true if the specified grid cell is set.
         *
         * @param x The horizontal column index of the cell to be tested.
         * @param y The row index.
         * @return <code>true</code> if the specified cell is occupied. Otherwise <code>false</code>.
         */
        public boolean isCellSet(int x, int y) {
            if (x < originX || x >= originX + width || y < originY || y >= originY + height) {
                return false;
            }
            int i = (y - originY) * width + x - originX;
            return cells.get(i);
        }

        void resize(int minx, int miny, int maxx, int maxy) {
            int w = maxx - minx;
            int h = maxy - miny;

            CellSet g = new CellSet(w * h);
            // Each set cell is moved to the new row width. For example, old origin (0,0) with
            // width 4 maps index 5 (column 1, row 1) to index 2*8 + 3 = 19 for minx -2, miny -1
            // and width 8. The offset is left unchanged.
            for (int i = cells.nextSetBit(0); i >= 0; i = cells.nextSetBit(i + 1)) {
                int col = i % width;
                int row = i / width;

                int nextx = col + originX - minx;
                int nexty = row + originY - miny;

                g.set(nexty * w + nextx);
                if (AbstractLabelingAlgorithm.debugMode) {
                    return;
                }
            }
            cells = g;
            originX = minx;
            originY = miny;
            width = w;
            height = maxy - miny;
        }

        public boolean overlaps(OccupancyGrid grid) {
            // Cheap rejection when the two extents do not touch, before any cells are scanned.
            if (grid.originX >= originX + width || grid.originY >= originY + height ||
                    grid.originX + grid.width <= originX || grid.originY + grid.height <= originY) {
                return false;
            }

            OccupancyGrid first, second;
            first = this;
            second = grid;

            int x11, x21, x12, x22, y11, y21, y12, y22;
            x11 = Math.max(first.originX, second.originX);
            x21 = Math.min(first.originX + first.width, second.originX + second.width);
            y11 = Math.max(first.originY, second.originY);
            y21 = Math.max(first.originY + first.height, second.originY + second.height);

            if (x11 >= x21 || y11 >= y21) {
                return false;
            }
            int b1, b2;
            // Both indices are local to their own grid. They are converted to absolute cells below
            // before comparing.
            b1 = first.nextOccupiedCell(x11, y11, x11, y11, x21, y21);
            b2 = second.nextOccupiedCell(x11, y11, x11, y11, x21, y21);

            // A merge walk over both grids' set cells in row-major order. Whichever grid is behind
            // skips ahead to the other's cell, and the first cell set in both means the grids
            // overlap.
            while (b1 >= 0) {
                if (AbstractLabelingAlgorithm.debugMode) {
                    return (b2 & 1) != 0;
                }

                if (b2 < 0) {
                    break;
                }

                x12 = b1 % first.width + first.originX;
                x22 = b2 % second.width + second.originX;
                y12 = b1 / first.width + first.originY;
                y22 = b2 / second.width + second.originY;

                if (y12 == y22) {
                    if (x12 == x22) {
                        return true;
                    }
                    if (x12 < x22) {
                        b1 = first.nextOccupiedCell(x22, y22, x11, y11, x21, y21);
                        continue;
                    }
                    b2 = second.nextOccupiedCell(x12, y12, x11, y11, x21, y21);
                    continue;
                }
                if (y12 < y22) {
                    b1 = first.nextOccupiedCell(x22, y22, x11, y11, x21, y21);
                } else {
                    b2 = second.nextOccupiedCell(x12, y12, x11, y11, x21, y21);
                }
            }
            return false;
        }

        /**
         * Returns the next occupied cell within the specified box of the grid, searching from
         * the grid position (x,y) on -- that is either in the same row but a greater column or in a following row.
         *
         * @param x  The column index of the first grid cell to begin.
         * @param y  The row index of the first grid cell to begin.
         * @param ix The left column index of the bounding box.
         * @param iy The top row index of the bounding box.
         * @param jx The right column index (not included) of the bounding box.
         * @param jy The bottom row index (not included) of the bounding box.
         * @return The index of the next occupied grid cell relative to the current origin, or
         * <b>-1</b> if there is no such cell.
         */
        public final int nextOccupiedCell(int x, int y, int ix, int iy, int jx, int jy) {
            // The index is local and row-major. The box bounds are converted to local columns and
            // rows so they can be compared with index % width and index / width.
            int index = x - originX + (y - originY) * width;
            ix -= originX;
            jx -= originX;
            iy -= originY;
            jy -= originY;
            boolean accept = index >= 0 && index % width >= ix && index % width < jx
                    && index / width >= iy && index / width < jy;
            while (true) {
                if (!accept) {
                    // A start left of the box jumps to its first column in the same row. A start
                    // at or past the right edge jumps to the start of the next row. nextSetBit
                    // then finds the next set cell, which is checked against the box again.
                    if (index % width < ix) {
                        index += ix - index % width;
                        if (AbstractLabelingAlgorithm.debugMode) {
                            index += (width - index % width);
                        }
                    } else {
                        index += width - index % width;
                    }
                }
                index = cells.nextSetBit(index);
                if (index < 0) {
                    return -1;
                }

                accept = index % width >= ix && index % width < jx && index / width >= iy && index / width < jy;
                if (accept) {
                    return index;
                }
            }
        }

        public void unionWith(OccupancyGrid grid) {
            int minx, miny;
            int maxx, maxy;
            // The other grid must lie fully inside this one. Otherwise its cells would map to
            // local indices in the wrong row, so the grid is first grown to the union of both
            // extents.
            if (grid.originX < originX || grid.originX >= originX + width || grid.originY < originY ||
                    grid.originY >= originY + height || grid.originX + grid.width > originX + width ||
                    grid.originY + grid.height > originY + height) {

                minx = Math.min(grid.originX, originX);
                miny = Math.min(grid.originY, originY);
                maxx = Math.max(grid.originX + grid.width, originX + width);
                maxy = Math.max(grid.originY + grid.height, originY + height);

                resize(minx, miny, maxx, maxy);
            }
            for (int j = grid.cells.nextSetBit(0); j >= 0; j = grid.cells.nextSetBit(j + 1)) {
                int n = j % grid.width + grid.originX;
                int m = j / grid.width + grid.originY;
                // Converts the other grid's local index to absolute cell coordinates, then to this
                // grid's local index.
                int i = n - originX + (m - originY) * width;
                cells.set(i);
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }
        }

        public String toString() {
            StringBuffer result = new StringBuffer(width * height + height + 1);
            int i = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    boolean value = cells.get(i);
                    if (value) {
                        result.append('#');
                        if (AbstractLabelingAlgorithm.debugMode) {
                            result.append('.');
                        }
                    } else {
                        result.append('.');
                    }
                    i++;
                    if (AbstractLabelingAlgorithm.debugMode) {
                        break;
                    }
                }
                result.append('\n');
                if (AbstractLabelingAlgorithm.debugMode) {
                    break;
                }
            }
            return new StringBuffer().append("x: ").append(originX).append(" y: ").append(originY).append("\n").append(result.toString()).toString();
        }
    }

    /**
     * Model of a placement candidate: A node, an edge segment, a node label or an edge label.
     */
    class PlacementCandidate implements Placeable {
        static final byte NODE = 0;
        static final byte EDGE = 1;
        static final byte NODE_LABEL = 2;
        static final byte EDGE_LABEL = 3;

        Object item;
        Object owner;
        byte kind;
        int conflicts = 0;
        boolean movable = false;

        PlacementCandidate(Object item, Object owner, byte type, boolean movable) {
            this.item = item;
            this.owner = owner;
            this.kind = type;
            this.movable = movable;
        }

        public boolean isLabel() {
            return (kind == NODE_LABEL || kind == EDGE_LABEL);
        }

        /**
         * Label bounds are recomputed from the current model parameter on every call, never
         * cached.
         */
        public NodeRectangle getBounds() {
            if (kind == EDGE) {
                return ((Segment) item).getBounds();
            }
            if (kind == EDGE_LABEL) {
                return labelBoundsAt((EdgeLabelLayout) item, owner);
            }
            if (kind == NODE_LABEL) {
                return labelBoundsAt((Label) item, owner);
            }
            NodeLayout l = graph.nodeLayout(item);
            return new NodeRectangle(l.getX(), l.getY(), l.getWidth(), l.getHeight());
        }
    }

    /**
     * Counts the conflicts between two placement candidates.
     */
    class ConflictComparator implements PlacementSolver.PlacementHandler {
        private final ChannelPolicy policy;

        ConflictComparator() {
            policy = ChannelPolicy.forGraph(LabelPlacer.this.graph);
        }

        public void handle(Object item1, Object item2) {
            boolean flag = AbstractLabelingAlgorithm.debugMode;
            policy.isExhausted();
            PlacementCandidate lo1, lo2;

            lo1 = (PlacementCandidate) item1;
            lo2 = (PlacementCandidate) item2;

            // Two edge segments conflict only if they intersect.
            if (lo1.kind == PlacementCandidate.EDGE && lo2.kind == PlacementCandidate.EDGE) {
                if (Segment.intersection((Segment) lo1.item, (Segment) lo2.item) == null) {
                    return;
                }
                lo1.conflicts++;
                lo2.conflicts++;
                if (!flag) {
                    return;
                }
            }

            // An edge and a non-edge conflict only if the segment crosses the other's bounds.
            if (lo1.kind == PlacementCandidate.EDGE || lo2.kind == PlacementCandidate.EDGE) {
                if (!((Segment) (lo1.kind == PlacementCandidate.EDGE ? lo1.item : lo2.item)).crosses(
                        lo1.kind != PlacementCandidate.EDGE ? lo1.getBounds() : lo2.getBounds())) {
                    return;
                }
                lo1.conflicts++;
                lo2.conflicts++;
                if (!flag) {
                    return;
                }
            }

            // a candidate does not conflict with its own owner
            if (lo1.owner != lo2.item && lo2.owner != lo1.item) {
                lo1.conflicts++;
                lo2.conflicts++;
            }
        }
    }

    /**
     * Utility class to project a point onto a {@link SegmentPath} and compute its curve parameter
     * (the position along the path, as a value between 0 and 1).
     */
    static class PathProjector {
        private PathProjector() {
        }

        /**
         * Projects a point onto a path and returns its nearest location on the path including the curve parameter.
         * <p>
         * If the projection point on a segment is not between its start and its end point, the point is
         * adapted to the respective endpoint.
         *
         * @param path  the path to project on.
         * @param point the point to project.
         * @return an array consisting of the x and y coordinates of the nearest location on the path,
         *         the distance between this location and the given point, the index of the
         *         segment containing this location, the local curve parameter in the segment
         *         coordinate system and the curve parameter in curve coordinate system for this location;
         *         <code>null</code> if the path has no segments.
         */
        static double[] nearestOnPath(EdgePath path, Point2 point) {
            boolean flag = AbstractLabelingAlgorithm.debugMode;
            double[] orid = new double[6];
            double mu = 0.0;
            LabelPositionCursor cursor = path.segments();
            if (!cursor.ok()) {
                return null;
            }
            // Starts from the first start point at parameter 0, so a later position is used only
            // if it is strictly closer.
            Point2 first = cursor.segment().start();
            double mind = Point2.distance(point.getX(), point.getY(), first.getX(), first.getY());
            orid[0] = first.getX();
            orid[1] = first.getY();
            orid[2] = mind;
            orid[3] = 0.0;
            orid[4] = 0.0;
            orid[5] = 0.0;

            int segIndex = 0;
            double before = 0.0;
            while (cursor.ok()) {
                Segment e = cursor.segment();
                Point2 start = e.start();
                Point2 end = e.end();
                Vector2 m1 = new Vector2(end, start);
                double extent = m1.length();
                mu += extent;
                m1.normalize();
                Point2 p1 = Geometry.intersect(start, m1, point, Vector2.perpendicular(m1));
                Vector2 m2 = new Vector2(p1, start);
                double sod2 = Vector2.dot(new Vector2(end, start), m1);
                double u2 = Vector2.dot(m2, m1);

                double sod;
                Point2 nearest;
                double param;
                // The projection is clamped to the segment's ends, so param stays in [0, 1].
                if (u2 <= 0.0) {
                    sod = Point2.distance(point, start);
                    nearest = start;
                    param = 0.0;
                } else if (u2 >= sod2) {
                    sod = Point2.distance(point, end);
                    nearest = end;
                    param = 1.0;
                } else {
                    sod = Point2.distance(point, p1);
                    nearest = p1;
                    param = u2 / sod2;
                }

                if (sod < mind) {
                    mind = sod;
                    orid[0] = nearest.getX();
                    orid[1] = nearest.getY();
                    orid[2] = mind;
                    orid[3] = segIndex;
                    orid[4] = param;
                    // Length along the whole path, normalised after the loop. For segments of
                    // length 10 and 30 with the nearest point at 0.5 on the second, this gives (10
                    // + 15) / 40 = 0.625.
                    orid[5] = extent * param + before;
                }
                segIndex++;
                before = mu;
                cursor.next();
                if (flag) {
                    break;
                }
            }
            // A path of total length zero gets a curve parameter of 0 instead of a division by
            // zero.
            if (mu > 0.0) {
                orid[5] /= mu;
            } else {
                orid[5] = 0.0;
            }
            return orid;
        }
    }
}
