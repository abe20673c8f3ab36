/*
 * Computes drag snapping for a graph editor. When nodes, bends and edge end points are dragged,
 * startSnapping collects everything a drag can align to: snap stops, segment pairs that can slide,
 * and fixed guide lines taken from the stationary geometry. snapMouse then turns each mouse
 * position into a list of weighted snap hints and hands them to applySnapResults. Stops live in
 * two sorted trees keyed by mouse coordinate and are found by floor search. Guide lines are
 * LabelCandidate subclasses that paint their own highlight from the moved node's rectangle. One
 * sweep over node extents finds neighbouring nodes for gap and midpoint lines, and a second sweep
 * cuts guide lines short at nodes that lie in their way. startSnapping fills the per-drag state,
 * snapMouse reads it and reset clears it, so startSnapping must run before snapMouse,
 * createSnapPair or addSnapPair.
 */
package dalrarel.dropsupport;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.layout.hierarchic.TableNode;
import dalrarel.layout.geom.Vector2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layout.util.Attributes;
import dalrarel.layout.util.SortedTree;
import dalrarel.graph.view.LineType;

/**
 * Everything is measured in mouse coordinates. A stop, hint or line offset is the position the
 * mouse must reach, found by adding the distance between a point and its target to the drag
 * origin. Settings are plain fields, and most of them are read only while startSnapping builds the
 * drag state.
 */
public class SnapManager extends LabelStrategy {

    public SnapManager() {
        this(null);
    }

    /**
     * The view is handed to LabelStrategy, and getView() is later read for the graph, zoom, grid
     * resolution and visible rectangle.
     */
    public SnapManager(Canvas theView) {
        super(theView);
    }

    /**
     * True from the end of startSnapping until reset; while it is false, snapMouse returns its
     * argument unchanged.
     */
    public boolean isActive() {
        return active;
    }

    public double getSnapMargin() {
        return snapMargin;
    }

    /**
     * The margin is added before and after each node or segment extent to form a line's accepted
     * range. For example, a node spanning x 100 to 150 with margin 40 gives lines that accept 60
     * to 190. The value is read during startSnapping, so a change takes effect with the next drag.
     */
    public void setSnapMargin(double snapMargin) {
        this.snapMargin = snapMargin;
    }

    public boolean isSnapToEdgeEnds() {
        return snapToEdgeEnds;
    }

    /**
     * When false, collectEdgeEndStops returns at once and no stops are made for the straight or
     * first/last segments at selected nodes.
     */
    public void setSnapToEdgeEnds(boolean snapToEdgeEnds) {
        this.snapToEdgeEnds = snapToEdgeEnds;
    }

    public boolean isPairSnapping() {
        return pairSnapping;
    }

    /**
     * When false, collectSegmentPairs still creates an empty snapPairs list, so createSnapPair and
     * addSnapPair keep working during the drag.
     */
    public void setPairSnapping(boolean pairSnapping) {
        this.pairSnapping = pairSnapping;
    }

    public boolean isSnapToBends() {
        return snapToBends;
    }

    /**
     * Controls collectBendStops, which adds axis stops that let moving bends and ports line up
     * with their fixed neighbours in the edge chain.
     */
    public void setSnapToBends(boolean snapToBends) {
        this.snapToBends = snapToBends;
    }

    public boolean isSnapToMovingPoints() {
        return snapToMovingPoints;
    }

    /**
     * Read on every snapMouse call rather than at start, so switching it mid-drag changes the next
     * mouse move.
     */
    public void setSnapToMovingPoints(boolean snapToMovingPoints) {
        this.snapToMovingPoints = snapToMovingPoints;
    }

    public boolean isShowGuides() {
        return showGuides;
    }

    /**
     * Read on every snapMouse call; it enables the axis-lock guide that pins the drag to the
     * origin's x or y when one component of the movement is small.
     */
    public void setShowGuides(boolean showGuides) {
        this.showGuides = showGuides;
    }

    public boolean isSnapToNodes() {
        return snapToNodes;
    }

    /**
     * When true, collectAllNodeLines adds side, centre and offset lines for each relevant node
     * from movingNodes.
     */
    public void setSnapToNodes(boolean snapToNodes) {
        this.snapToNodes = snapToNodes;
    }

    public boolean isSnapToSegments() {
        return snapToSegments;
    }

    /**
     * When true, collectSegmentLines adds lines for axis-parallel edge segments whose ends are
     * both fixed on the relevant axis.
     */
    public void setSnapToSegments(boolean snapToSegments) {
        this.snapToSegments = snapToSegments;
    }

    public double getSecondSnapOffset() {
        return secondSnapOffset;
    }

    /**
     * A value above zero adds a second pair of marked lines at that distance on each side of every
     * fixed axis-parallel segment; these go to the segment line list.
     */
    public void setSecondSnapOffset(double secondSnapOffset) {
        this.secondSnapOffset = secondSnapOffset;
    }

    public double getOuterSnapOffset() {
        return outerSnapOffset;
    }

    /**
     * A value above zero adds four marked lines that distance outside each reference node, one
     * beyond each side.
     */
    public void setOuterSnapOffset(double outerSnapOffset) {
        this.outerSnapOffset = outerSnapOffset;
    }

    public double getInnerSnapOffset() {
        return innerSnapOffset;
    }

    /**
     * For node lines the test is zero or more, so zero still adds the inner lines; for segment
     * lines it is strictly above zero. The default of -1 turns both off.
     */
    public void setInnerSnapOffset(double innerSnapOffset) {
        this.innerSnapOffset = innerSnapOffset;
    }

    public boolean isSnapToMidpoints() {
        return snapToMidpoints;
    }

    /**
     * Midpoint and equal-gap lines both come from the SweepFinder passes in collectFixedSnapLines;
     * those passes run only if this or snapToNodeSides is set.
     */
    public void setSnapToMidpoints(boolean snapToMidpoints) {
        this.snapToMidpoints = snapToMidpoints;
    }

    public boolean isSnapToNodeSides() {
        return snapToNodeSides;
    }

    public void setSnapToNodeSides(boolean snapToNodeSides) {
        this.snapToNodeSides = snapToNodeSides;
    }

    public boolean isShowMovingGhost() {
        return showMovingGhost;
    }

    /**
     * When true, startSnapping adds a grid hint built by createMover that pulls the moved nodes,
     * or else the moved bends, onto the view's grid.
     */
    public void setShowMovingGhost(boolean showMovingGhost) {
        this.showMovingGhost = showMovingGhost;
    }

    public double getSnapTolerance() {
        return snapTolerance;
    }

    /**
     * Given in view units; MovingSnapHint divides it by the zoom on each snap. The value is
     * captured when the hint is built at drag start.
     */
    public void setSnapTolerance(double snapTolerance) {
        this.snapTolerance = snapTolerance;
    }

    /**
     * The order of steps matters. movingNodes must be filled before the line collectors and
     * createPortSnap read it. The stop trees must exist before the stop collectors insert into
     * them. movingBendSet and movingEndpoints must be set before indexSnapTargets runs. The bend
     * objects in bends must be BendPoint and the end points PortPoint, or the casts here and in
     * indexSnapTargets fail.
     */
    public void startSnapping(Point2 origin, Collection nodes, Collection bends, Collection endPts, NodeMap2 nodeBounds) {
        super.initialize();
        setOrigin(origin);

        selectedNodes = new HashSet(nodes);
        //The set of bends that _were_ selected
        movingBendSet = new HashSet(bends.size());
        movingBends = bends;
        movingEndpoints = endPts;

        for (Iterator i = bends.iterator(); i.hasNext();)
            movingBendSet.add(((BendPoint) i.next()).getBend());
        this.nodeBounds = nodeBounds;

        // The size is only a capacity hint. collectUnselectedNodes fills the set from the
        // selection, and createPortSnap, collectEdgeEndStops and both sweeps all read it
        // afterwards.
        movingNodes = new HashSet(Math.max(32, getView().getGraph2D().nodeCount() - nodes.size()));
        collectUnselectedNodes(nodes, movingNodes);

        // A line in fixedNodeSnapLines is tested against the moved node rectangles in addSnapHits.
        // A line in fixedSegmentSnapLines is tested against sliding segment pairs and moving
        // bends. The same line object may sit in both lists.
        fixedNodeSnapLines = new ArrayList();
        fixedSegmentSnapLines = new ArrayList();
        collectFixedSnapLines(fixedNodeSnapLines, fixedSegmentSnapLines);

        // Both trees stay empty when bend and edge-end snapping are off; addStopSnaps handles that
        // by returning early.
        xStops = new SortedTree();
        yStops = new SortedTree();

        collectBendStops();
        collectEdgeEndStops();

        collectSegmentPairs();

        // The hint is built once per drag from the start positions. createMover returns null
        // exactly when there would be no moving objects, and MovingSnapHint would throw on an
        // empty list, so checking for null here keeps that constructor from failing.
        if (showMovingGhost) {
            Intersection mover = createMover(origin, nodes, bends, endPts, nodeBounds);
            if (mover != null) {
                addSnapResult(mover);
            }
        }
        // This is set last, so snapMouse does nothing until every structure above exists.
        active = true;
    }

    /**
     * After a reset, addSnapPair and createSnapPair need a new startSnapping, because they use
     * snapPairs without a null check. removeSnapPair does check for null.
     */
    public void reset() {
        super.reset();
        active = false;
        selectedNodes = null;
        movingBendSet = null;
        nodeBounds = null;
        movingBends = null;
        movingEndpoints = null;
        fixedNodeSnapLines = null;
        fixedSegmentSnapLines = null;
        movingNodes = null;
        snapPairs = null;
        xStops = yStops = null;
    }

    /**
     * Creates a snap result that keeps the moved nodes, or the moved bends if
     * no nodes are moved, on the grid of the view.
     *
     * @param origin    user coordinates.
     * @param nodes     selected nodes
     * @param bends     selected bends
     * @return the snap result or <code>null</code> if neither nodes nor bends are moved.
     */
    protected Intersection createMover(Point2 origin, Collection nodes,
                                       Collection bends, Collection endPts,
                                       NodeMap2 nodeBounds) {
        // Moved nodes take precedence. Bends are used only when no node is selected, because bends
        // alone are a separate kind of drag.
        if (nodes.isEmpty() && bends.isEmpty()) {
            return null;
        }
        List objs = new ArrayList();
        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            Node node = (Node) iterator.next();
            // The graph is read from the node itself and cast to Graph2D, rather than taken from
            // the view.
            Graph2D graph2D = (Graph2D) node.getGraph();
            Point2 nodePoint = graph2D.getCenter(node);
            // A node moves freely on both axes and is measured at its centre, so the grid pulls
            // node centres, not corners, onto grid lines.
            objs.add(new MovingObject(nodePoint, graph2D.getWidth(node), graph2D.getHeight(node)));
        }
        if (nodes.isEmpty()) {
            for (Iterator iterator = bends.iterator(); iterator.hasNext();) {
                BendPoint bp = (BendPoint)iterator.next();
                // A bend counts as a 1 by 1 object that keeps its own fixed axes; computeOffset
                // later blocks a fixed axis that is off the grid.
                objs.add(new MovingObject(bp.getPoint(), bp.isFixedX(), bp.isFixedY(), 1.0, 1.0));

            }
        }
        return new MovingSnapHint(1.0, getView(), snapTolerance, origin, objs);
    }

    /**
     * Collects snap stops from edge end points and bend  points for the
     * currently moving edges, i.e. each entire edge that has at least
     * one of its end points or one of its bends selected.
     */
    private void collectBendStops() {
        // There are two passes over each affected edge's chain. The forward pass adds a stop where
        // a free point lines up with the fixed point before it. The backward pass adds a stop
        // where a free inner bend lines up with the fixed point after it. Each stop records the
        // mouse coordinate at which the alignment happens.
        if (!snapToBends) {
            return;
        }
        // Only a capacity hint; indexSnapTargets fills the set with every edge that has a selected
        // bend, an end at a selected node, or an end point free on at least one axis.
        Set edges = new HashSet(Math.min(32, movingBendSet.size()));
        Map bendMap = new HashMap(movingBendSet.size());
        Map portMap = new HashMap(movingEndpoints.size());
        indexSnapTargets(bendMap, portMap, edges);

        Graph2D g = getView().getGraph2D();

        //for each affected edge which does have an end point or a bend moving ...
        for (Iterator iterator = edges.iterator(); iterator.hasNext();) {
            EdgeRealizer er = g.getEdgeRealizer((Edge) iterator.next());

            // The chain is source port, then bends in order, then target port. Selected items keep
            // their own flags and everything else is FIXED.
            SnapPoint[] points = createBendChain(er, bendMap, portMap);
            boolean firstFixedX;
            boolean lastFixedY;
            for (int i = 1; i < points.length; i++) {
                SnapPoint p0 = points[i - 1];
                SnapPoint p1 = points[i];

                double dx = p0.getPoint().x - p1.getPoint().x;
                double dy = p0.getPoint().y - p1.getPoint().y;
                firstFixedX = p1.isFixedX();
                lastFixedY = p1.isFixedY();

                // Example: p0 is fixed at x 100, p1 is free at x 120, and the origin x is 300, so
                // the stop is at 300 + (100 - 120) = 280. Moving the mouse 20 units left puts p1
                // directly below or above p0.
                if (!firstFixedX && p0.isFixedX()) {
                    xStops.insert(new SnapStop(getOrigin().x + dx, p0, p1));
                }
                if (!lastFixedY && p0.isFixedY()) {
                    yStops.insert(new SnapStop(getOrigin().y + dy, p0, p1));
                }
            }
            //walk the chain backwards over all inner bends
            for (int i = points.length - 2; i >= 1; i--) {
                SnapPoint p1 = points[i + 1];
                BendPoint b = (BendPoint) points[i];

                double dx = p1.getPoint().x - b.getPoint().x;
                double dy = p1.getPoint().y - b.getPoint().y;
                firstFixedX = b.isFixedX();
                lastFixedY = b.isFixedY();

                if (!firstFixedX && p1.isFixedX()) {
                    xStops.insert(new SnapStop(getOrigin().x + dx, p1, b));
                }
                if (!lastFixedY && p1.isFixedY()) {
                    yStops.insert(new SnapStop(getOrigin().y + dy, p1, b));
                }
            }
        }
    }

    /**
     * Decides how an end of the edge behaves during the drag. If the owning node is not in
     * movingNodes, the end moves on both axes. Otherwise the selected PortPoint is reused when the
     * caller passed one for this port, and a FIXED point is made when not.
     */
    private SnapPoint createPortSnap(Port port, Map movingPorts) {
        SnapPoint end;
        if (port == port.getOwner().getSourcePort()) {
            if (!movingNodes.contains(port.getOwner().getEdge().source())) {
                end = new PortPoint(
                        port, port.getLocation(), MOVE_BOTH);
            } else {
                // The isEmpty test only avoids a map lookup when no end points are selected.
                if (!movingPorts.isEmpty()) {
                    end = (SnapPoint) movingPorts.get(port);
                    if (end != null) {
                        return end;
                    }
                }
                end = new PortPoint(
                        port, port.getLocation(), FIXED);
            }
        } else {
            if (!movingNodes.contains(port.getOwner().getEdge().target())) {
                end = new PortPoint(
                        port, port.getLocation(), MOVE_BOTH);
            } else {
                if (!movingPorts.isEmpty()) {
                    end = (SnapPoint) movingPorts.get(port);
                    if (end != null) {
                        return end;
                    }
                }
                end = new PortPoint(
                        port, port.getLocation(), FIXED);
            }
        }
        return end;
    }

    /**
     * Collects snap stops from edge end points for the edges that originate
     * or terminate at currently moving nodes.
     */
    private void collectEdgeEndStops() {
        if (!snapToEdgeEnds) {
            return;
        }
        Graph2D g = getView().getGraph2D();
        for (Iterator iterator = selectedNodes.iterator(); iterator.hasNext();) {
            Node n = (Node) iterator.next();
            //iterate all edges that end at this node and either
            //handle them as simple straight edges or consider their last bend
            SnapPoint edgeEnd;
            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                EdgeRealizer er = g.getEdgeRealizer(e);
                edgeEnd = null;
                // A straight edge gets a reference only when its far node is in movingNodes, where
                // createPortSnap also treats the end as fixed.
                if (er.bendCount() == 0) {
                    if (movingNodes.contains(e.source())) {
                        edgeEnd = new PortPoint(er.getSourcePort(), g.getSourcePointAbs(e), FIXED);
                    }
                } else {
                    Bend b = er.lastBend();
                    // A selected bend moves together with the node, so it cannot serve as a fixed
                    // reference.
                    if (!movingBendSet.contains(b)) {
                        edgeEnd = new BendPoint(b, b.getLocation(), FIXED);
                    }
                }
                if (edgeEnd != null) {
                    Point2 targetEnd = g.getTargetPointAbs(e);
                    SnapPoint target = new PortPoint(er.getTargetPort(), targetEnd, MOVE_BOTH);
                    // Example: the last bend is at (200, 50), the target end is at (180, 90) and
                    // the origin is (300, 300). The x stop is at 320 and the y stop at 260.
                    // Reaching 320 moves the end to x 200, which makes the final segment vertical.
                    xStops.insert(new SnapStop(getOrigin().x + (edgeEnd.getPoint().x - targetEnd.x), edgeEnd, target));
                    yStops.insert(new SnapStop(getOrigin().y + (edgeEnd.getPoint().y - targetEnd.y), edgeEnd, target));
                }
            }
            //the same for all edges that start at this node, using their first bend
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                EdgeRealizer er = g.getEdgeRealizer(e);
                edgeEnd = null;
                if (er.bendCount() == 0) {
                    if (movingNodes.contains(e.target())) {
                        edgeEnd = new PortPoint(er.getTargetPort(), g.getTargetPointAbs(e), FIXED);
                    }
                } else {
                    Bend b = er.firstBend();
                    if (!movingBendSet.contains(b)) {
                        edgeEnd = new BendPoint(b, b.getLocation(), FIXED);
                    }
                }
                if (edgeEnd != null) {
                    Point2 sourceEnd = g.getSourcePointAbs(e);

                    SnapPoint source = new PortPoint(er.getSourcePort(), sourceEnd, MOVE_BOTH);
                    xStops.insert(new SnapStop(getOrigin().x + (edgeEnd.getPoint().x - sourceEnd.x), edgeEnd, source));
                    yStops.insert(new SnapStop(getOrigin().y + (edgeEnd.getPoint().y - sourceEnd.y), edgeEnd, source));
                }
            }
        }
    }

    /**
     * Finds segments whose two ends can slide together across their own direction. Such a segment
     * is snapped as a whole to segment lines in snapMouse.
     */
    private void collectSegmentPairs() {
        snapPairs = new ArrayList();
        if (!pairSnapping) {
            return;
        }

        Map bendMap = new HashMap(movingBendSet.size());
        Map portMap = new HashMap(movingEndpoints.size());
        Set edges = new HashSet(Math.min(32, movingBendSet.size()));
        indexSnapTargets(bendMap, portMap, edges);

        Graph2D g = getView().getGraph2D();
        for (Iterator iterator = edges.iterator(); iterator.hasNext();) {
            EdgeRealizer er = g.getEdgeRealizer((Edge) iterator.next());

            SnapPoint[] points = createBendChain(er, bendMap, portMap);
            for (int i = 1; i < points.length; i++) {
                SnapPoint p0 = points[i - 1];
                SnapPoint p1 = points[i];

                double dx = p0.getPoint().x - p1.getPoint().x;
                double dy = p0.getPoint().y - p1.getPoint().y;

                // A vertical pair needs a zero x difference, plus either a nonzero length or ends
                // that differ in y-fixedness. Both ends must also be free in x. Example: (100, 50)
                // and (100, 90), both free, form a pair. If either end were fixed in x, the
                // segment could not slide sideways and it is skipped.
                if (dx == 0 && (dy != 0 || p0.isFixedY() != p1.isFixedY())) {
                    //ignore anything that has a fixed end point alongside the segment
                    if (!(p0.isFixedX() || p1.isFixedX())) {
                        snapPairs.add(new SnapPair(p0, p1));
                    }
                } else if (dy == 0 && (dx != 0 || p0.isFixedX() != p1.isFixedX())
                        && !p0.isFixedY() && !p1.isFixedY()) {
                    snapPairs.add(new SnapPair(p0, p1));
                }
            }
        }
    }

    /**
     * Maps each selected bend and port to its SnapPoint, so createBendChain reuses those points
     * with their flags. When edges is null, only the maps are filled; collectSegmentLines relies
     * on this.
     */
    private void indexSnapTargets(Map bendMap, Map portMap, Set edges) {
        for (Iterator iterator = movingBends.iterator(); iterator.hasNext();) {
            BendPoint p = (BendPoint) iterator.next();
            bendMap.put(p.getBend(), p);
            if (edges == null) {
                continue;
            }
            edges.add(p.getBend().getEdge());
        }
        if (edges != null) {
            for (Iterator iterator = selectedNodes.iterator(); iterator.hasNext();) {
                Node n = (Node) iterator.next();
                for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                    edges.add(e);
                }
                for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    edges.add(e);
                }
            }
        }
        for (Iterator iterator = movingEndpoints.iterator(); iterator.hasNext();) {
            PortPoint p = (PortPoint) iterator.next();
            // An end point fixed on both axes still goes into portMap, keeping its flags in the
            // chain, but it does not bring its edge into the set.
            if ((!p.isFixedX() || !p.isFixedY()) && edges != null) {
                edges.add(p.getPort().getOwner().getEdge());
            }
            portMap.put(p.getPort(), p);
        }
    }

    /**
     * Creates an array of snap points that reflects the actual chain of
     * ports and bends from the interface that the edge holds.
     */
    private SnapPoint[] createBendChain(EdgeRealizer er, final Map movingBends, final Map movingEndPoint) {
        final SnapPoint[] points;
        points = new SnapPoint[er.bendCount() + 2];
        points[0] = createPortSnap(er.getSourcePort(), movingEndPoint);
        BendCursor bc = er.bends();
        int i = 1;
        while (bc.ok()) {
            BendPoint p = (BendPoint) movingBends.get(bc.bend());
            if (p == null) {
                p = new BendPoint(bc.bend(),
                        new Point2(bc.bend().getX(), bc.bend().getY()), FIXED);
            }
            points[i++] = p;
            bc.next();
        }
        points[points.length - 1] = createPortSnap(er.getTargetPort(), movingEndPoint);
        return points;
    }

    /**
     * snapPairs is created only by startSnapping, so this is valid only during an active drag.
     */
    public void addSnapPair(SnapPair pair) {
        snapPairs.add(pair);
    }

    /**
     * Applies the same test as collectSegmentPairs; the sign of the differences does not matter
     * because they are only compared with zero. The pair is both stored and returned, so the
     * caller can pass it to removeSnapPair later. The result is null when the two points form
     * neither a vertical nor a horizontal slider.
     */
    public SnapPair createSnapPair(SnapPoint p0, SnapPoint p1) {
        SnapPair pair = null;
        double dx = p1.getPoint().x - p0.getPoint().x;
        double dy = p1.getPoint().y - p0.getPoint().y;
        if (dx == 0 && (dy != 0 || p0.isFixedY() != p1.isFixedY())) {
            if (!(p0.isFixedX() || p1.isFixedX())) {
                snapPairs.add(pair = new SnapPair(p0, p1));
            }
        } else if (dy == 0 && (dx != 0 || p0.isFixedX() != p1.isFixedX())) {
            if (!(p0.isFixedY() || p1.isFixedY())) {
                snapPairs.add(pair = new SnapPair(p0, p1));
            }
        }
        return pair;
    }

    public void removeSnapPair(SnapPair pair) {
        if (pair != null && snapPairs != null) {
            snapPairs.remove(pair);
        }
    }

    /**
     * Collects hints from the x and y stops, from sliding segment pairs, from the moved node sides
     * and from moving bends, plus an axis lock when guides are shown. applySnapResults then
     * chooses among them and returns the snapped position.
     */
    public Point2 snapMouse(final Point2 newMouseCoordinates) {
        if (!active) return newMouseCoordinates;
        List list = new ArrayList();
        // The snap distance is scaled to user units. For example, a distance of 10 at zoom 2 gives
        // 5, so hints stay the same size on screen.
        final double nearLineExtent = getSnapDistance() / getView().getZoom();

        addStopSnaps(nearLineExtent, xStops, newMouseCoordinates.x, list, true);
        addStopSnaps(nearLineExtent, yStops, newMouseCoordinates.y, list, false);

        // This drag offset is added to every free coordinate of every moving item. Fixed axes keep
        // their start value.
        double dx = newMouseCoordinates.x - getOrigin().x;
        double dy = newMouseCoordinates.y - getOrigin().y;

        //insert all fixed line snaplines
        for (Iterator iterator = snapPairs.iterator(); iterator.hasNext();) {
            SnapPair pair = ((SnapPair) iterator.next());
            for (int i = 0; i < fixedSegmentSnapLines.size(); i++) {
                LabelCandidate line = (LabelCandidate) fixedSegmentSnapLines.get(i);
                addPairHit(pair, dx, dy, nearLineExtent, list, line);
            }
            if (!this.getAdditionalSnapLines().isEmpty()) {
                for (Iterator candidates = this.getAdditionalSnapLines().iterator(); candidates.hasNext();) {
                    LabelCandidate line = (LabelCandidate) candidates.next();
                    addPairHit(pair, dx, dy, nearLineExtent, list, line);
                }
            }
        }

        //add line snaps for all moving coordinates
        for (Iterator iterator = selectedNodes.iterator(); iterator.hasNext();) {
            Node n = (Node) iterator.next();
            Rectangle2D.Double rect;
            // A node with no entry in nodeBounds, an entry that is not a Rectangle2D.Double, or a
            // lookup that throws is skipped rather than ending the whole snap.
            try {
                rect = (Rectangle2D.Double) nodeBounds.get(n);
                if (rect == null) {
                    continue;
                }
            }
            catch (Exception e) {
                continue;
            }
            double lineX0 = rect.getX() + dx;
            double lineX1 = lineX0 + rect.getWidth();
            double lineY0 = rect.getY() + dy;
            double lineY1 = lineY0 + rect.getHeight();
            NodeRealizer realizer = getView().getGraph2D().getNodeRealizer(n);
            // The painters get this live view of the realizer bounds, while the hit tests use the
            // shifted start rectangle.
            NodeRealizerRect rr = new NodeRealizerRect(realizer);
            for (int i = 0; i < fixedNodeSnapLines.size(); i++) {
                LabelCandidate line = (LabelCandidate) fixedNodeSnapLines.get(i);
                addSnapHits(line, rr, newMouseCoordinates, lineX0, lineY0, lineX1, lineY1, nearLineExtent, list);
            }
            if (!this.getAdditionalSnapLines().isEmpty()) {
                for (Iterator candidates = this.getAdditionalSnapLines().iterator(); candidates.hasNext();) {
                    LabelCandidate line = (LabelCandidate) candidates.next();
                    addSnapHits(line, rr, newMouseCoordinates, lineX0, lineY0, lineX1, lineY1, nearLineExtent, list);
                }
            }
        }
        // Each moving bend is projected to its current position, with fixed axes kept. It is then
        // tested against the segment lines and the additional lines only, not against the node
        // lines.
        if (snapToMovingPoints) {
            for (Iterator iterator = movingBends.iterator(); iterator.hasNext();) {
                SnapPoint p = (SnapPoint) iterator.next();
                Point2 point = p.getPoint();
                boolean isFixX = p.isFixedX();
                final double lineX = isFixX ? point.x : (point.x + dx);
                boolean isFixY = p.isFixedY();
                final double lineY = isFixY ? point.y : (point.y + dy);
                for (int i = 0; i < fixedSegmentSnapLines.size(); i++) {
                    LabelCandidate line = (LabelCandidate) fixedSegmentSnapLines.get(i);
                    addFixedLineSnaps(line, newMouseCoordinates, isFixX, isFixY, lineX, lineY, list);
                }
                if (!this.getAdditionalSnapLines().isEmpty()) {
                    for (Iterator candidates = this.getAdditionalSnapLines().iterator(); candidates.hasNext();) {
                        LabelCandidate line = (LabelCandidate) candidates.next();
                        addFixedLineSnaps(line, newMouseCoordinates, isFixX, isFixY, lineX, lineY, list);
                    }
                }
            }
        }

        // Without guides there is no axis lock and the collected hints are applied as they are.
        if (!showGuides) {
            return applySnapResults(list, newMouseCoordinates);
        }

        // lock the movement to the axis along which the mouse moved least
        if (Math.abs(dx) < Math.abs(dy) ) {
            if (Math.abs(dx) < nearLineExtent) {
                list.add(new Intersection(10, new Highlight() {
                    public void paint(Graphics2D g) {
                        double y0 = Math.min(SnapManager.this.getOrigin().y, newMouseCoordinates.y);
                        double y1 = Math.max(SnapManager.this.getOrigin().y, newMouseCoordinates.y);
                        g.draw(new Line2D.Double(SnapManager.this.getOrigin().x, y0 - LINE_EXTENT, SnapManager.this.getOrigin().x, y1 + LINE_EXTENT));
                        LabelCandidate.paintMarker(g, SnapManager.this.getOrigin().x, SnapManager.this.getOrigin().y);
                    }

                    public Rectangle getBounds() {
                        double y0 = Math.min(SnapManager.this.getOrigin().y, newMouseCoordinates.y);
                        double y1 = Math.max(SnapManager.this.getOrigin().y, newMouseCoordinates.y);
                        // The box is 20 wide around the origin x and runs from y0 - 70 to y1 + 70;
                        // the height adds 140, which is twice LINE_EXTENT plus 10.
                        return new Rectangle((int) (SnapManager.this.getOrigin().x - 10.0), (int) (y0 - LINE_EXTENT - 10.0), 20, (int) (y1 - y0 + 140.0));
                    }
                }) {
                    // Records whether this hint set x itself, meaning bit 1 was clear in the
                    // status it received.
                    boolean lockedX;

                    public boolean collidesWith(Point2 now, Point2 candidate, byte snapStatus) {
                        // A candidate counts as colliding only if this hint set x, the candidate
                        // sits exactly on the origin x, and the candidate has moved vertically.
                        return lockedX && candidate.x == SnapManager.this.getOrigin().x && candidate.y != SnapManager.this.getOrigin().y;
                    }

                    // Bit 1 of the status marks x as settled and bit 2 marks y, as
                    // MovingSnapHint's return values show.
                    public byte snapPoint(Point2 now, Point2D.Double pos, byte snapStatus) {
                        lockedX = (snapStatus & 1) == 0;
                        pos.x = SnapManager.this.getOrigin().x;
                        return (byte) (1 | snapStatus);
                    }
                });
            }
        } else if (Math.abs(dy) < nearLineExtent) {
            list.add(new Intersection(10, new Highlight() {
                public void paint(Graphics2D g) {
                    double x0 = Math.min(SnapManager.this.getOrigin().x, newMouseCoordinates.x);
                    double x1 = Math.max(SnapManager.this.getOrigin().x, newMouseCoordinates.x);
                    g.draw(new Line2D.Double(x0 - LINE_EXTENT, SnapManager.this.getOrigin().y, x1 + LINE_EXTENT, SnapManager.this.getOrigin().y));
                    LabelCandidate.paintMarker(g, SnapManager.this.getOrigin().x, SnapManager.this.getOrigin().y);
                }

                public Rectangle getBounds() {
                    double x0 = Math.min(SnapManager.this.getOrigin().x, newMouseCoordinates.x);
                    double x1 = Math.max(SnapManager.this.getOrigin().x, newMouseCoordinates.x);
                    // The box starts at x0 - 70 and is x1 - x0 + 130 wide, with a height of 40
                    // centred on the origin y.
                    return new Rectangle((int) (x0 - LINE_EXTENT - 10.0), (int) (SnapManager.this.getOrigin().y - 20.0), (int) (x1 - x0 + 130.0), 40);
                }
            }) {
                boolean lockedY;

                public boolean collidesWith(Point2 now, Point2 candidate, byte snapStatus) {
                    return lockedY && candidate.x != SnapManager.this.getOrigin().x && candidate.y == SnapManager.this.getOrigin().y;
                }

                public byte snapPoint(Point2 now, Point2D.Double pos, byte snapStatus) {
                    // This is the y counterpart of the lock above, using status bit 2.
                    lockedY = (snapStatus & 2) == 0;
                    pos.y = SnapManager.this.getOrigin().y;
                    return (byte) (2 | snapStatus);
                }
            });
        }
        return applySnapResults(list, newMouseCoordinates);
    }

    /**
     * Snaps a moving bend's free coordinate onto a line whose span covers the bend's other
     * coordinate. The threshold of 5 is in user units and is not divided by the zoom, unlike
     * nearLineExtent. Example: a horizontal line at y 200 and a bend at y 197 give a diff of 3, so
     * the hint moves the mouse y by +3.
     */
    private void addFixedLineSnaps(LabelCandidate line, Point2 m, boolean isFixX, boolean isFixY, final double lineX, final double lineY, List list) {
        if (line.getDirection() == 0) {
            if (!isFixY && line.getFrom() <= lineX && line.getTo() >= lineX) {
                double diff = line.getCoordinates().y - lineY;

                if (Math.abs(diff) < 5) {
                    list.add(Intersection.create(0.1, line, false, m.y + diff));
                }
            }
        } else if (!isFixX && line.getFrom() <= lineY && line.getTo() >= lineY) {
            double diff = line.getCoordinates().x - lineX;

            if (Math.abs(diff) < 5) {
                list.add(Intersection.create(0.1, line, true, m.x + diff));
            }
        }
    }

    // the snap type of the line tells which side of the moved node is aligned to it
    private void addSnapHits(LabelCandidate line, Rectangle2D r, Point2 m, double lineX0, double lineY0, double lineX1, double lineY1, final double nearLineExtent, List list) {
        switch (line.getSnapType()) {
            default:
                return;
            case 1:
                if (lineX0 < line.getTo() && lineX1 > line.getFrom()) {
                    final double diff = line.getCoordinates().y - lineY0;
                    final double absDiff = Math.abs(diff);
                    if (absDiff < nearLineExtent) {
                        final double v = nearLineExtent - absDiff;
                        // A RectPainter line gets a painter bound to the moved node's live bounds;
                        // any other line paints itself.
                        Highlight painter = line instanceof RectPainter ? ((RectPainter) line).createPainter(r) : line;

                        list.add(Intersection.createWithTag(v * line.getWeight(), painter, false, m.y + diff, line.getTag()));
                    }
                }
                break;
            case 2:
                if (lineX0 < line.getTo() && lineX1 > line.getFrom()) {
                    final double diff = line.getCoordinates().y - lineY1;
                    final double absDiff = Math.abs(diff);
                    if (absDiff < nearLineExtent) {
                        final double v = nearLineExtent - absDiff;
                        Highlight painter = line instanceof RectPainter ? ((RectPainter) line).createPainter(r) : line;

                        list.add(Intersection.createWithTag(v * line.getWeight(), painter, false, m.y + diff, line.getTag()));
                    }
                }
                break;
            case 8:
                if (lineY0 < line.getTo() && lineY1 > line.getFrom()) {
                    final double diff = line.getCoordinates().x - lineX1;
                    final double absDiff = Math.abs(diff);
                    if (absDiff < nearLineExtent) {
                        final double v = nearLineExtent - absDiff;
                        Highlight painter = line instanceof RectPainter ? ((RectPainter) line).createPainter(r) : line;

                        list.add(Intersection.createWithTag(v * line.getWeight(), painter, true, m.x + diff, line.getTag()));
                    }
                }
                break;
            case 4:
                if (lineY0 < line.getTo() && lineY1 > line.getFrom()) {
                    final double diff = line.getCoordinates().x - lineX0;
                    final double absDiff = Math.abs(diff);
                    if (absDiff < nearLineExtent) {
                        final double v = nearLineExtent - absDiff;
                        Highlight painter = line instanceof RectPainter ? ((RectPainter) line).createPainter(r) : line;

                        list.add(Intersection.createWithTag(v * line.getWeight(), painter, true, m.x + diff, line.getTag()));
                    }
                }
                break;
            case 16:
                // For the centre type, the line's direction chooses the axis. A vertical line
                // takes the midpoint of the left and right sides, and a horizontal line the
                // midpoint of the top and bottom.
                if (line.getDirection() == 1) {
                    if (lineY0 < line.getTo() && lineY1 > line.getFrom()) {
                        final double diff = line.getCoordinates().x - (lineX0 + lineX1) * 0.5;
                        final double absDiff = Math.abs(diff);
                        if (absDiff < nearLineExtent) {
                            final double v = nearLineExtent - absDiff;
                            Highlight painter = line instanceof RectPainter ? ((RectPainter) line).createPainter(r) : line;
                            list.add(Intersection.createWithTag(v * line.getWeight(), painter, true, m.x + diff, line.getTag()));
                        }
                    }
                } else if (lineX0 < line.getTo() && lineX1 > line.getFrom()) {
                    final double diff = line.getCoordinates().y - (lineY0 + lineY1) * 0.5;
                    final double absDiff = Math.abs(diff);
                    if (absDiff < nearLineExtent) {
                        final double v = nearLineExtent - absDiff;
                        Highlight painter = line instanceof RectPainter ? ((RectPainter) line).createPainter(r) : line;
                        list.add(Intersection.createWithTag(v * line.getWeight(), painter, false, m.y + diff, line.getTag()));
                    }
                }
                break;
        }
    }

    /**
     * computeSnap signals no hit with the shared Intersection.NONE object, so the test is by
     * identity.
     */
    private void addPairHit(SnapPair pair, double dx, double dy, double nearLineExtent, List list, LabelCandidate line) {
        final Intersection snap = pair.computeSnap(line, getOrigin(), dx, dy, nearLineExtent);

        if (snap != Intersection.NONE) {
            list.add(snap);
        }
    }

    /**
     * Finds the stop nearest to the mouse coordinate within the extent and adds a hint for every
     * stop at that position. Example: stops at 95 and 108, coordinate 100 and extent 10 give diffs
     * of -5 and 8. The lower stop is closer, so 95 is chosen.
     */
    private void addStopSnaps(final double nearLineExtent, SortedTree stops, final double lineCoord, List snaps, boolean xAxis) {
        if (stops.size() == 0) {
            return;
        }
        // This stop is only a search key; its null points are never read.
        SortedTree.TreeNode lower = stops.findFloor(new SnapStop(lineCoord, null, null));
        // When no stop lies at or below the coordinate, the first stop is the only upper candidate
        // and the lower distance becomes infinite.
        SortedTree.TreeNode upper = lower != null ? lower.next() : stops.first();
        double lowerPos = lower != null ? ((SnapStop) lower.getValue()).position : java.lang.Double.POSITIVE_INFINITY;
        double upperPos = upper != null ? ((SnapStop) upper.getValue()).position : java.lang.Double.POSITIVE_INFINITY;

        double lowerDiff = lowerPos - lineCoord;
        double upperDiff = upperPos - lineCoord;

        SnapStop snapStop;
        // On a tie in distance the lower stop wins, because the upper one must be strictly closer
        // to replace it.
        if (Math.abs(lowerDiff) < nearLineExtent) {
            if (Math.abs(upperDiff) < Math.abs(lowerDiff)) {
                snapStop = (SnapStop) upper.getValue();
            } else {
                snapStop = (SnapStop) lower.getValue();
            }
        } else if (Math.abs(upperDiff) < nearLineExtent) {
            snapStop = (SnapStop) upper.getValue();
        } else {
            snapStop = null;
        }
        if (snapStop == null) {
            return;
        }
        // add every stop at the chosen position, first upwards, then downwards
        while (upper != null && ((SnapStop) upper.getValue()).position == snapStop.position) {
            snaps.add(((SnapStop) upper.getValue()).createHint(xAxis));
            upper = upper.next();
        }
        while (lower != null && ((SnapStop) lower.getValue()).position == snapStop.position) {
            snaps.add(((SnapStop) lower.getValue()).createHint(xAxis));
            lower = lower.previous();
        }
    }

    /**
     * A guide that is drawn from the line's anchor to the moved rectangle's centre on the line's
     * axis, with a marker at each end.
     */
    private static class NodeSnapLine extends LabelCandidate implements RectPainter {

        NodeSnapLine(byte direction, byte snapSide, Point2 pos, double lower, double upper, Object keyObject, double priority) {
            super(direction, snapSide, pos, lower, upper, keyObject, priority);
        }

        NodeSnapLine(byte direction, byte snapSide, Point2 pos, Object keyObject, double priority) {
            super(direction, snapSide, pos, keyObject, priority);
        }

        public Highlight createPainter(final Rectangle2D r) {
            return new Highlight() {
                public void paint(Graphics2D g) {
                    paintGuide(g, r);
                }

                public Rectangle getBounds() {
                    return computeBounds(r);
                }
            };
        }

        /**
         * Example: anchor (100, 50), type 1 and a rectangle centre x of 300 give a box from (100,
         * 50) to (300, 50). Growing it by 22 gives (78, 28) with size 244 by 44, which covers the
         * 20-unit overhang and the markers.
         */
        protected Rectangle computeBounds(Rectangle2D r) {
            double x0 = getCoordinates().x;
            double y0 = getCoordinates().y;
            double x1 = getCoordinates().x;
            double y1 = getCoordinates().y;
            switch (getSnapType()) {
                case 1:
                case 2:
                    x0 = r.getCenterX();
                    break;
                case 4:
                case 8:
                    y0 = r.getCenterY();
                    break;
                default:
                    if (getDirection() == 0) {
                        x0 = r.getCenterX();
                    } else {
                        y0 = r.getCenterY();
                    }
                    break;
            }

            final Rectangle rectangle = new Rectangle((int) x1, (int) y1, 0, 0);
            rectangle.add(x0, y0);
            rectangle.grow(22, 22);
            return rectangle;
        }

        /**
         * The line type decides the drawing. Types 1 and 2 draw a horizontal guide, types 4 and 8
         * a vertical one, and other types follow the direction. The guide runs 20 units past both
         * ends.
         */
        protected void paintGuide(Graphics2D g, Rectangle2D r) {
            double x0 = getCoordinates().x;
            double y0 = getCoordinates().y;
            double x1 = getCoordinates().x;
            double y1 = getCoordinates().y;
            boolean horizontal;
            switch (getSnapType()) {
                case 1:
                case 2:
                    x0 = r.getCenterX();
                    horizontal = true;
                    break;
                case 4:
                case 8:
                    y0 = r.getCenterY();
                    horizontal = false;
                    break;
                default:
                    if (getDirection() == 0) {
                        x0 = r.getCenterX();
                        horizontal = true;
                    } else {
                        y0 = r.getCenterY();
                        horizontal = false;
                    }
                    break;
            }

            if (horizontal) {
                g.draw(new Line2D.Double(
                        Math.min(x1, x0) - 20, y1,
                        Math.max(x1, x0) + 20, y0));
            } else {
                g.draw(new Line2D.Double(
                        x1, Math.min(y1, y0) - 20,
                        x0, Math.max(y1, y0) + 20));
            }
            paintMarker(g, x1, y1);
            paintMarker(g, x0, y0);
        }
    }

    /**
     * A guide for equal spacing. It shows that the moved node's side lies as far beyond a
     * reference node as the gap between two neighbouring nodes.
     */
    private static class ExtendedSnapLine extends SegmentSnapLine {
        private final double extraCoord;

        /**
         * lowerExtent and upperExtent form the range where the line snaps. rangeStart and rangeEnd
         * are the edges of the gap being copied, and extraCoord is the side of the reference node
         * from which the copied gap is measured.
         */
        public ExtendedSnapLine(byte dir, byte snapSide, Point2 pos, double lowerExtent, double upperExtent, Object keyObject, double priority, double rangeStart, double rangeEnd, double extraCoord) {
            super(dir, snapSide, pos, lowerExtent, upperExtent, keyObject, priority, rangeStart, rangeEnd);
            this.extraCoord = extraCoord;
        }

        public Highlight createPainter(final Rectangle2D r) {
            return new Highlight() {
                public void paint(Graphics2D g) {
                    paintGuide(g, r);
                }

                public Rectangle getBounds() {
                    return computeBounds(r);
                }
            };
        }

        /**
         * For a horizontal line, the box spans x from the smaller of the rectangle's left and the
         * line start, minus 8, to the larger of the rectangle's left and the anchor. Its y span
         * covers extraCoord, the chosen side of the rectangle and both gap edges, and it is grown
         * by 20. The vertical branch swaps the axes, so its x0 and x1 hold y values.
         */
        public Rectangle computeBounds(Rectangle2D r) {
            if (getDirection() == 0) {
                double x0 = Math.min(r.getX(), getFrom()) - 8;
                double x1 = Math.max(r.getX(), getCoordinates().x);
                double y0 = getSnapType() == 1 ? r.getY() : (r.getY() + r.getHeight());
                Rectangle2D.Double gb = new Rectangle2D.Double(Math.min(x0, x1),
                        Math.min(Math.min(extraCoord, y0), Math.min(rangeStart, rangeEnd)),
                        Math.abs(x1 - x0),
                        0);
                gb.height = Math.max(Math.max(extraCoord, y0), Math.max(rangeStart, rangeEnd)) - gb.y;
                Rectangle bounds = gb.getBounds();
                bounds.grow(20, 20);
                return bounds;
            } else {
                // Snap type 4 measures from the rectangle's left side; any other type uses its
                // right side.
                double y0 = getSnapType() == 4 ? r.getX() : (r.getX() + r.getWidth());
                double x0 = Math.min(r.getY(), getFrom()) - 8;
                double x1 = Math.max(r.getY(), getCoordinates().y);
                Rectangle2D.Double gb = new Rectangle2D.Double(Math.min(Math.min(extraCoord, y0), Math.min(rangeStart, rangeEnd)),
                        Math.min(x0, x1),
                        0,
                        Math.abs(x1 - x0));
                gb.width = Math.max(Math.max(extraCoord, y0), Math.max(rangeStart, rangeEnd)) - gb.x;
                Rectangle bounds = gb.getBounds();
                bounds.grow(20, 20);
                return bounds;
            }
        }

        /**
         * Draws four parallel lines: the two gap edges, the reference side and the moved side. It
         * then adds two range markers, one across the gap and one from the reference side to the
         * moved side, so the two equal distances show side by side.
         */
        public void paintGuide(Graphics2D g, Rectangle2D r) {
            double y0;
            double x0;
            double x1;
            if (getDirection() == 0) {
                x0 = Math.min(r.getX(), getFrom()) - 8;
                x1 = Math.max(r.getX(), getCoordinates().x);
                y0 = getSnapType() == 1 ? r.getY() : (r.getY() + r.getHeight());
            } else {
                y0 = getSnapType() == 4 ? r.getX() : (r.getX() + r.getWidth());
                x0 = Math.min(r.getY(), getFrom()) - 8;
                x1 = Math.max(r.getY(), getCoordinates().y);
            }

            if (getDirection() == 0) {
                g.draw(new Line2D.Double(x0, rangeStart, x1, rangeStart));
                g.draw(new Line2D.Double(x0, rangeEnd, x1, rangeEnd));
                g.draw(new Line2D.Double(x0, extraCoord, x1, extraCoord));
                g.draw(new Line2D.Double(x0, y0, x1, y0));
                LabelStrategy.paintRange(g, x0, rangeStart, x0, rangeEnd);
                LabelStrategy.paintRange(g, x0, extraCoord, x0, y0);
            } else {
                g.draw(new Line2D.Double(rangeStart, x0, rangeStart, x1));
                g.draw(new Line2D.Double(rangeEnd, x0, rangeEnd, x1));
                g.draw(new Line2D.Double(extraCoord, x0, extraCoord, x1));
                g.draw(new Line2D.Double(y0, x0, y0, x1));
                LabelStrategy.paintRange(g, rangeStart, x0, rangeEnd, x0);
                LabelStrategy.paintRange(g, extraCoord, x0, y0, x0);

            }
        }

    }

    /**
     * A line through the middle of the gap between two neighbouring nodes. rangeStart and rangeEnd
     * hold the gap edges used to draw the spacing markers.
     */
    private static class SegmentSnapLine extends LabelCandidate implements RectPainter {
        protected final double rangeStart;
        protected final double rangeEnd;

        public SegmentSnapLine(byte dir, byte snapSide, Point2 pos, double lower, double higher, Object obj, double priority, double rangeStart, double rangeEnd) {
            super(dir, snapSide, pos, lower, higher, obj, priority);
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        public Highlight createPainter(final Rectangle2D r) {
            return new Highlight() {
                public void paint(Graphics2D g) {
                    paintGuide(g, r);
                }

                public Rectangle getBounds() {
                    return computeBounds(r);
                }
            };
        }

        /**
         * The guide sits on the side of the anchor where the moved rectangle's centre lies. If the
         * centre comes before the anchor, the guide reaches 8 units before the rectangle or the
         * line start. Otherwise it reaches 8 units past the rectangle's far side or the line end.
         */
        public Rectangle computeBounds(Rectangle2D r) {
            if (getDirection() == 0) {
                double x0;
                double x1;

                if (r.getCenterX() < getCoordinates().x) {
                    x0 = Math.min(r.getX(), getFrom()) - 8;
                    x1 = Math.max(r.getX(), getCoordinates().x);
                } else {
                    x1 = Math.min(r.getX() + r.getWidth(), getCoordinates().x);
                    x0 = Math.max(r.getX() + r.getWidth(), getTo()) + 8;
                }
                double y0 = rangeStart;
                double y1 = rangeEnd;

                double x00 = r.getY();
                double x01 = x00 + r.getHeight();

                Rectangle2D.Double gb = new Rectangle2D.Double(Math.min(x0, x1),
                        Math.min(Math.min(x00, x01), Math.min(y0, y1)),
                        Math.abs(x1 - x0),
                        0
                );
                gb.height = Math.max(Math.max(x00, x01), Math.max(y0, y1)) - gb.y;
                Rectangle bounds = gb.getBounds();
                bounds.grow(20, 20);
                return bounds;
            } else {
                double y0 = rangeStart;
                double y1 = rangeEnd;
                final double x00 = r.getX();
                final double x01 = x00 + r.getWidth();
                double x0;
                double x1;

                if (r.getCenterY() < getCoordinates().y) {
                    x0 = Math.min(r.getY(), getFrom()) - 8;
                    x1 = Math.max(r.getY(), getCoordinates().y);
                } else {
                    x1 = Math.min(r.getY() + r.getHeight(), getCoordinates().y);
                    x0 = Math.max(r.getY() + r.getHeight(), getTo()) + 8;
                }

                Rectangle2D.Double gb = new Rectangle2D.Double(Math.min(Math.min(x00, x01), Math.min(y0, y1)),
                        Math.min(x0, x1),
                        0,
                        Math.abs(x1 - x0)
                );
                gb.width = Math.max(Math.max(x00, x01), Math.max(y0, y1)) - gb.x;
                Rectangle bounds = gb.getBounds();
                bounds.grow(20, 20);
                return bounds;
            }
        }

        /**
         * Draws lines at both gap edges and at both sides of the moved rectangle, with markers
         * from the gap start to the near side and from the far side to the gap end. Example: a gap
         * from 40 to 100 with the rectangle at 60 to 80 shows two markers of 20 each.
         */
        public void paintGuide(Graphics2D g, Rectangle2D r) {
            double y0 = rangeStart;
            double y1 = rangeEnd;

            double x00;
            double x01;
            double x0;
            double x1;

            if (getDirection() == 0) {
                if (r.getCenterX() < getCoordinates().x) {
                    x0 = Math.min(r.getX(), getFrom()) - 8;
                    x1 = Math.max(r.getX(), getCoordinates().x);
                } else {
                    x1 = Math.min(r.getX() + r.getWidth(), getCoordinates().x);
                    x0 = Math.max(r.getX() + r.getWidth(), getTo()) + 8;
                }
                x00 = r.getY();
                x01 = x00 + r.getHeight();
            } else {
                x00 = r.getX();
                x01 = r.getX() + r.getWidth();
                if (r.getCenterY() < getCoordinates().y) {
                    x0 = Math.min(r.getY(), getFrom()) - 8;
                    x1 = Math.max(r.getY(), getCoordinates().y);
                } else {
                    x1 = Math.min(r.getY() + r.getHeight(), getCoordinates().y);
                    x0 = Math.max(r.getY() + r.getHeight(), getTo()) + 8;
                }
            }

            if (getDirection() == 0) {
                g.draw(new Line2D.Double(x0, y0, x1, y0));
                g.draw(new Line2D.Double(x0, y1, x1, y1));

                g.draw(new Line2D.Double(x0, x00, x1, x00));
                g.draw(new Line2D.Double(x0, x01, x1, x01));

                LabelStrategy.paintRange(g, x0, y0, x0, x00);
                LabelStrategy.paintRange(g, x0, x01, x0, y1);
            } else {
                g.draw(new Line2D.Double(y0, x0, y0, x1));
                g.draw(new Line2D.Double(y1, x0, y1, x1));

                g.draw(new Line2D.Double(x00, x0, x00, x1));
                g.draw(new Line2D.Double(x01, x0, x01, x1));

                LabelStrategy.paintRange(g, y0, x0, x00, x0);
                LabelStrategy.paintRange(g, y1, x0, x01, x0);
            }
        }

    }

    /**
     * A line set at a fixed offset from a side. markerSize equals that offset, and the guide draws
     * it as a dimension marker.
     */
    private static class MarkedSnapLine extends NodeSnapLine {
        private final double markerSize;

        MarkedSnapLine(byte direction, byte snapSide, Point2 pos, double lower, double upper, Object obj, double priority, double markerSize) {
            super(direction, snapSide, pos, lower, upper, obj, priority);
            this.markerSize = markerSize;
        }

        protected Rectangle computeBounds(Rectangle2D r) {
            Rectangle rectangle = super.computeBounds(r);
            rectangle.grow((int) markerSize, (int) markerSize);
            return rectangle;
        }

        /**
         * The marker stands at the middle of the overlap between the line's span and the
         * rectangle. Example: type 2 with a span of 60 to 190 and a rectangle x of 100 to 140 puts
         * it at x 120, from m.y down to m.y + markerSize. Snap types other than 1, 2, 4 and 8 draw
         * nothing here.
         */
        protected void paintGuide(Graphics2D g, Rectangle2D r) {
            Point2 m = getCoordinates();

            switch (getSnapType()) {
                case 2:
                    double lower = Math.max(getFrom(), r.getX());
                    double upper = Math.min(getTo(), r.getX() + r.getWidth());

                    LabelStrategy.paintRange(g, (lower + upper) * 0.5, m.y, (lower + upper) * 0.5, m.y + markerSize);
                    g.draw(new Line2D.Double(m.x, m.y + markerSize, (lower + upper) * 0.5, m.y + markerSize));
                    break;
                case 1:
                    lower = Math.max(getFrom(), r.getX());
                    upper = Math.min(getTo(), r.getX() + r.getWidth());
                    LabelStrategy.paintRange(g, (lower + upper) * 0.5, m.y, (lower + upper) * 0.5, m.y - markerSize);
                    g.draw(new Line2D.Double(m.x, m.y - markerSize, (lower + upper) * 0.5, m.y - markerSize));
                    break;
                case 4:
                    lower = Math.max(getFrom(), r.getY());
                    upper = Math.min(getTo(), r.getY() + r.getHeight());
                    LabelStrategy.paintRange(g, m.x, (lower + upper) * 0.5, m.x - markerSize, (lower + upper) * 0.5);
                    g.draw(new Line2D.Double(m.x - markerSize, m.y, m.x - markerSize, (lower + upper) * 0.5));
                    break;
                case 8:
                    lower = Math.max(getFrom(), r.getY());
                    upper = Math.min(getTo(), r.getY() + r.getHeight());
                    LabelStrategy.paintRange(g, m.x, (lower + upper) * 0.5, m.x + markerSize, (lower + upper) * 0.5);
                    g.draw(new Line2D.Double(m.x + markerSize, m.y, m.x + markerSize, (lower + upper) * 0.5));
                    break;
            }
        }
    }

    private boolean snapToMidpoints;
    /**
     * Both node sides and the node shapes are snapped to by default, while midpoint and segment
     * lines are off.
     */
    private boolean snapToNodeSides = true;
    private double outerSnapOffset;
    /**
     * The negative default turns off inner offset lines; see setInnerSnapOffset for the different
     * tests.
     */
    private double innerSnapOffset = -1;
    private double secondSnapOffset;
    private boolean snapToSegments;
    private boolean snapToNodes = true;
    private double snapMargin = 40.0;

    private boolean showGuides;
    private boolean snapToMovingPoints;
    private boolean snapToBends = true;
    private boolean snapToEdgeEnds = true;
    private boolean pairSnapping;
    private boolean active;
    private boolean showMovingGhost;
    private double snapTolerance = 10;

    /**
     * These are the caller's BendPoint objects, kept as given so that their flags and start
     * positions are used.
     */
    private Collection movingBends;
    private Collection movingEndpoints;
    private Set movingBendSet;
    // the nodes that are not part of the selection and stay in place
    private Set movingNodes;
    /**
     * A copy of the caller's selection; each node's start rectangle is looked up in nodeBounds.
     */
    private Set selectedNodes;
    private boolean snapToSweepLines = true;


    /**
     * Ordered by position, which is the mouse x at which some free point lines up with a fixed
     * one; yStops holds the same for y.
     */
    private SortedTree xStops;

    private SortedTree yStops;
    /**
     * Start bounds of the selected nodes, which snapMouse reads as Rectangle2D.Double.
     */
    private NodeMap2 nodeBounds;
    private List fixedNodeSnapLines;
    private List fixedSegmentSnapLines;
    /**
     * Filled by collectSegmentPairs and by the public add and create methods; snapMouse tests
     * every pair against every segment line.
     */
    private ArrayList snapPairs;

    private static final boolean ENABLED = true;
    private static final double GUIDE_MARGIN = 10.0;
    private static final double GUIDE_SIZE = 20.0;

    /**
     * A Rectangle2D view that reads the realizer's current bounds on every call. setRect has no
     * effect, so the rectangle always reflects the realizer rather than a stored value.
     */
    static final class NodeRealizerRect extends Rectangle2D {
        protected NodeRealizerRect(NodeRealizer realizer) {
            this.realizer = realizer;
        }

        private final NodeRealizer realizer;

        public Rectangle2D createIntersection(Rectangle2D rectangle2D) {
            return null;
        }

        public Rectangle2D createUnion(Rectangle2D rectangle2D) {
            return null;
        }

        public int outcode(double d, double d1) {
            return 0;
        }

        public void setRect(double d, double d1, double d2, double d3) {
        }

        public double getHeight() {
            return realizer.getHeight();
        }

        public double getWidth() {
            return realizer.getWidth();
        }

        public double getX() {
            return realizer.getX();
        }

        public double getY() {
            return realizer.getY();
        }

        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * A grid-snapped item with a start point, fixed axes and a size. The size is used only to
     * space the highlight crosses.
     */
    private static class MovingObject {
        public MovingObject(Point2 point, boolean fixedX, boolean fixedY, double width, double height) {
            this.point = point;
            this.fixedX = fixedX;
            this.fixedY = fixedY;
            this.width = width;
            this.height = height;
        }

        /**
         * Nodes use this form and are free on both axes.
         */
        public MovingObject(Point2 p, double width, double height) {
            this(p, false, false, width, height);
        }

        private Point2 point;
        private boolean fixedX;

        public boolean isFixedY() {
            return fixedY;
        }

        public boolean isFixedX() {
            return fixedX;
        }

        public double getWidth3() {
            return width;
        }

        public double getHeight3() {
            return height;
        }

        private boolean fixedY;
        private double width, height;

        /**
         * Gives the item's position after a drag of (dx, dy), keeping fixed axes at their start
         * value.
         */
        public Point2 pointAt(double dx, double dy) {
            return new Point2(computeX(dx), computeY(dy));
        }

        /**
         * The result is the signed distance from the moved position to the nearest grid line on
         * each axis. Example: a grid of 10 and a moved x of 23 give an x offset of -3.
         */
        public Vector2 computeOffset(double baseDX, double dx, double dy) {
            double dx0 = roundToGrid(computeX(dx), baseDX);
            // A fixed axis that is off the grid cannot be corrected, so its offset becomes
            // MAX_VALUE and never falls within tolerance. A fixed axis that lies on the grid keeps
            // an offset of zero.
            if (isFixedX() && Math.abs(dx0) > 0) {
                dx0 = java.lang.Double.MAX_VALUE;
            }
            double dy0 = roundToGrid(computeY(dy), baseDX);
            if (isFixedY() && Math.abs(dy0) > 0) {
                dy0 = java.lang.Double.MAX_VALUE;
            }
            return new Vector2(dx0, dy0);
        }

        /**
         * The first argument is passed on as the grid size. The result is zero only when both axes
         * lie on the grid, which is the test collidesWith uses.
         */
        public double maxOffset(double dx, double dx0, double dy) {
            Vector2 offset = computeOffset(dx, dx0, dy);
            return Math.max(Math.abs(offset.getFirst()), Math.abs(offset.getSecond()));
        }

        /**
         * The smaller axis offset; findNearestOffset uses it to rank items by how close they are
         * to the grid on any axis.
         */
        public double minOffset(double baseDX, double dx0, double dy) {
            Vector2 offset = computeOffset(baseDX, dx0, dy);
            return Math.min(Math.abs(offset.getFirst()), Math.abs(offset.getSecond()));
        }

        public final double computeX(double dx) {
            return isFixedX() ? point.x : point.x + dx;
        }

        public final double computeY(double dy) {
            return isFixedY() ? point.y : point.y + dy;
        }

        // distance from the value to the nearest grid line
        private static double roundToGrid(double value, double grid) {
            return Math.floor(value / grid + 0.5) * grid - value;
        }
    }

    /**
     * Bit MOVE_X lets a point follow the horizontal drag and bit MOVE_Y the vertical drag; FIXED
     * has neither bit.
     */
    public static final byte FIXED = 0;
    public static final byte MOVE_X = 1;
    public static final byte MOVE_Y = 2;
    public static final byte MOVE_BOTH = MOVE_X | MOVE_Y;

    /**
     * point is the position at drag start and is never changed here. computeX and computeY project
     * it by the drag offset, and move writes the projected position back to the model.
     */
    public static abstract class SnapPoint {
        public abstract void move(double dx, double dy);

        protected SnapPoint(Point2 point, byte flags) {
            this.point = point;
            this.flags = flags;
        }

        final Point2 point;
        final byte flags;

        public final Point2 getPoint() {
            return point;
        }

        public final boolean isFixed() {
            return (flags & MOVE_BOTH) == MOVE_BOTH;
        }

        /**
         * A point flagged MOVE_X alone counts as fixed in y, so its y stays at the start value
         * during the drag.
         */
        public final boolean isFixedY() {
            return (flags & MOVE_Y) == 0;
        }

        public final boolean isFixedX() {
            return (flags & MOVE_X) == 0;
        }

        final Point2 computePoint(double dx, double dy) {
            return new Point2(computeX(dx), computeY(dy));
        }

        /**
         * Example: a start x of 40 with MOVE_X and a drag dx of 15 gives 55; without MOVE_X it
         * stays 40.
         */
        final double computeX(double dx) {
            return (flags & MOVE_X) == 0 ? point.x : point.x + dx;
        }

        final double computeY(double dy) {
            return (flags & MOVE_Y) == 0 ? point.y : point.y + dy;
        }

    }

    public static final class BendPoint extends SnapPoint {

        private Bend bend;

        public BendPoint(Bend bend, Point2 point, byte flags) {
            super(point, flags);
            this.bend = bend;
        }

        public Bend getBend() {
            return bend;
        }

        /**
         * The bend is placed at the projected position, so any axis without its move bit keeps the
         * start coordinate.
         */
        public void move(double dx, double dy) {
            bend.setLocation(computeX(dx), computeY(dy));
        }
    }


    public static class PortPoint extends SnapPoint {
        private Port port;

        public PortPoint(Port port, Point2 end, byte flags) {
            super(end, flags);
            this.port = port;
        }

        public Port getPort() {
            return port;
        }

        /**
         * The port offset is stored relative to the centre of the node at that end. Example: a
         * centre of (100, 100) and a projected point of (130, 100) give an offset of (30, 0).
         */
        public void move(double dx, double dy) {
            EdgeRealizer owner = port.getOwner();
            NodeRealizer nr = owner.getSourcePort() == port ? owner.getSourceRealizer() : owner.getTargetRealizer();
            final double cx = nr.getCenterX();
            final double cy = nr.getCenterY();

            port.setOffset(computeX(dx) - cx, computeY(dy) - cy);
        }
    }

    /**
     * The overhang of the axis-lock guides past the origin and the mouse, in user units.
     */
    private static final double LINE_EXTENT = 60;

    /**
     * Orders sweep items by key through ArraySorter.compare, so both event kinds share one sorted
     * order.
     */
    private static class SortItem implements Comparable {
        public int compareTo(Object o) {
            SortItem other = (SortItem) o;
            return ArraySorter.compare(key, other.key);

        }

        private SortItem(double key) {
            this.key = key;
        }

        double key;
    }

    /**
     * One side of a node crossing the sweep. key is the side's coordinate along the sweep, start
     * and end are the node's extent on the other axis, and leading marks the side the sweep
     * reaches first.
     */
    private static final class SweepInterval extends SortItem {
        final double start;

        public SweepInterval(double key, double start, double end, boolean leading) {
            super(key);
            this.start = start;
            this.end = end;
            this.leading = leading;
        }

        final boolean leading;
        final double end;
    }

    /**
     * The start or end of a guide line in the clipping sweep. position is the line's constant
     * coordinate and is the tree key, extent is its anchor along the sweep, and partner links an
     * end event to its start. treeNode stays set while the line is in the tree.
     */
    private static final class SegmentStop extends SortItem {

        final LabelCandidate line;
        final double position;
        final double extent;

        public SegmentStop(LabelCandidate line, double key, double position, double extent, SegmentStop partner) {
            super(key);
            this.line = line;
            this.position = position;
            this.extent = extent;
            this.partner = partner;
        }

        final SegmentStop partner;
        SortedTree.TreeNode treeNode;
    }

    /**
     * Sweeps along one axis and cuts each active line at the nodes it runs into beyond its anchor.
     * Example: a line anchored at x 50 that spans 0 to 400 at y 100 meets a node from x 200 to 260
     * covering y 80 to 120. The line's end moves to 200, and a node whose right side is at 30
     * would move its start to 30.
     */
    private void sweepSnapLines(List lineSweep) {
        ArraySorter.sort(lineSweep, null);
        SortedTree coordTree = new SortedTree(new Comparator() {
            public int compare(Object o, Object o1) {
                SegmentStop item0 = (SegmentStop) o;
                SegmentStop item1 = (SegmentStop) o1;
                return ArraySorter.compare(item0.position, item1.position);
            }
        });
        //cut the active lines at the sides of the nodes the sweep passes
        for (Iterator iterator = lineSweep.iterator(); iterator.hasNext();) {
            final Object o = iterator.next();
            SegmentStop item;
            if (o instanceof SweepInterval) {
                final SweepInterval interval = (SweepInterval) o;
                // These stops carry no line and serve only as search keys for the node's extent on
                // the other axis.
                item = new SegmentStop(null, 0, interval.start, 0, null);
                SegmentStop item1 = new SegmentStop(null, 0, interval.end, 0, null); //use end position as search key
                SortedTree.TreeNode tn;
                // With no active line there is nothing to cut.
                if (coordTree.size() == 0) {
                    continue;
                }
                // The lines visited are those after the floor of the node's start, up to the
                // ceiling of its end. Iteration starts from the first line when nothing lies below
                // the start.
                final SortedTree.TreeNode endNode = coordTree.findCeiling(item1);
                tn = coordTree.findFloor(item);
                if (tn == null) {
                    tn = coordTree.first();
                } else {
                    tn = tn.next();
                }
                while (tn != endNode) {
                    SegmentStop line = (SegmentStop) tn.getValue();
                    tn = tn.next();
                    if (interval.leading) {
                        // Only a node lying past the line's anchor cuts its end. The line then
                        // leaves the tree, so nodes further along the sweep no longer touch it.
                        if (interval.key > line.extent) {
                            //set the ending coord of the line to the leading edge of the node
                            line.line.setTo(interval.key);
                            coordTree.remove(line.treeNode);
                            line.treeNode = null;
                        }
                    } else {
                        // Only a node lying before the anchor moves the line's start. The line
                        // stays active, because its end is still ahead.
                        if (interval.key < line.extent) {
                            //set the starting coord of the line to the trailing edge of the node
                            line.line.setFrom(interval.key);
                        }
                    }
                }
            } else {
                SegmentStop item1 = (SegmentStop) o;
                // A start event makes the line active. An end event removes it, unless a leading
                // side has already removed it and cleared treeNode.
                if (item1.partner == null) {
                    item1.treeNode = coordTree.insert(item1);
                } else {
                    if (item1.partner.treeNode == null) {
                        continue;
                    }
                    coordTree.remove(item1.partner.treeNode);
                    item1.partner.treeNode = null;
                }
            }
        }
    }

    /**
     * Horizontal lines go into the x-sweep list and vertical lines into the y-sweep list. Each
     * line gives a start and an end event at its from and to, with the end event linked back to
     * the start.
     */
    private void collectSweepEvents(List nodeEvents, List segmentEvents, Collection lines) {
        for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
            LabelCandidate line = (LabelCandidate) iterator.next();
            Point2 axisCoord = line.getCoordinates();
            if (line.getDirection() == 0) {
                final SegmentStop item = new SegmentStop(line, line.getFrom(), axisCoord.y, axisCoord.x, null);
                nodeEvents.add(item);
                nodeEvents.add(new SegmentStop(line, line.getTo(), axisCoord.y, axisCoord.x, item));
            } else {
                final SegmentStop item = new SegmentStop(line, line.getFrom(), axisCoord.x, axisCoord.y, null);
                segmentEvents.add(item);
                segmentEvents.add(new SegmentStop(line, line.getTo(), axisCoord.x, axisCoord.y, item));
            }
        }
    }

    /**
     * Only nodes from movingNodes that isRelevantNode accepts act as obstacles, and each adds its
     * two sides to each sweep.
     */
    private void collectSweepLines(Collection fixedNodeSnapLines, Collection fixedSegmentSnapLines) {
        if (fixedNodeSnapLines.isEmpty() && fixedSegmentSnapLines.isEmpty()) {
            return;
        }
        if (movingNodes.isEmpty()) {
            return;
        }
        Graph2D graph = getView().getGraph2D();
        List nodeEvents = new ArrayList();
        List segmentEvents = new ArrayList();
        for (Iterator iterator = movingNodes.iterator(); iterator.hasNext();) {
            Node n = (Node) iterator.next();
            NodeRealizer realizer = graph.getNodeRealizer(n);
            if (!isRelevantNode(realizer)){
                continue;
            }
            // Example: a node at x 10, y 20, size 30 by 40 gives x-sweep sides at 10 and 40
            // covering y 20 to 60, and y-sweep sides at 20 and 60 covering x 10 to 40.
            nodeEvents.add(new SweepInterval(realizer.getX(), realizer.getY(), realizer.getY() + realizer.getHeight(), true));
            nodeEvents.add(new SweepInterval(realizer.getX() + realizer.getWidth(), realizer.getY(), realizer.getY() + realizer.getHeight(), false));
            segmentEvents.add(new SweepInterval(realizer.getY(), realizer.getX(), realizer.getX() + realizer.getWidth(), true));
            segmentEvents.add(new SweepInterval(realizer.getY() + realizer.getHeight(), realizer.getX(), realizer.getX() + realizer.getWidth(), false));
        }
        // The set merges the two lists, so a line that is in both is cut only once.
        final HashSet both = new HashSet();
        both.addAll(fixedNodeSnapLines);
        both.addAll(fixedSegmentSnapLines);
        collectSweepEvents(nodeEvents, segmentEvents, both);

        sweepSnapLines(nodeEvents);
        sweepSnapLines(segmentEvents);
    }


    /**
     * The two collections are handed on as the node-line and segment-line lists, after skipping
     * realizers that isRelevantNode rejects.
     */
    private void collectAllNodeLines(Collection lines, final Collection lines1) {
        Graph2D graph = getView().getGraph2D();
        for (Iterator iterator = movingNodes.iterator(); iterator.hasNext();) {
            Node n = (Node) iterator.next();
            NodeRealizer realizer = graph.getNodeRealizer(n);
            if (!isRelevantNode(realizer)) {
                continue;
            }

            collectNodeLines(n, lines, lines1);
        }
    }

    /**
     * Adds lines for one reference node. Vertical lines get the key made with TRUE and horizontal
     * lines the key made with FALSE. Opposite-side alignments weigh 0.9, outer offsets 0.95,
     * centres 1 and same-side alignments 0.5. The ranges reach snapMargin beyond the node.
     */
    protected void collectRealizerLines(Node node, NodeRealizer rr, Collection fixedNodeSnapLines, Collection lines1) {
        if (rr instanceof TableNode) {
            collectGroupLines(node, (TableNode)rr, fixedNodeSnapLines, lines1);
        }

        final double x0 = rr.getCenterX();
        final double y0 = rr.getCenterY();
        final double x1 = rr.getX();
        final double x2 = rr.getWidth();
        final double y1 = rr.getY();
        final double y2 = rr.getHeight();
        final double x3 = x1 + x2;
        final double y3 = y1 + y2;
        final Object ob0 = Attributes.createKey(node, Boolean.TRUE);
        final Object ob1 = Attributes.createKey(node, Boolean.FALSE);

        double range0 = x1 - snapMargin;
        double range1 = x3 + snapMargin;
        double d = 0.9;
        // Type 2 at the node's top lets the moved node's bottom sit on that top, and type 1 at the
        // bottom lets its top sit on that bottom, so the nodes stack flush.
        fixedNodeSnapLines.add(new NodeSnapLine((byte) 0, (byte) 2, new Point2(x0, y1), range0, range1, ob1, d));
        fixedNodeSnapLines.add(new NodeSnapLine((byte) 0, (byte) 1, new Point2(x0, y3), range0, range1, ob1, d));

        range0 = y1 - snapMargin;
        range1 = y3 + snapMargin;
        // Type 8 at the left side takes the moved node's right side, and type 4 at the right side
        // takes its left side, so the nodes sit flush side by side.
        fixedNodeSnapLines.add(new NodeSnapLine((byte) 1, (byte) 8, new Point2(x1, y0), range0, range1, ob0, d));
        fixedNodeSnapLines.add(new NodeSnapLine((byte) 1, (byte) 4, new Point2(x3, y0), range0, range1, ob0, d));
        double offset;
        // Each outer line lies the offset beyond a side and matches the opposite side of the moved
        // node, leaving a gap of exactly that offset.
        if ((offset = outerSnapOffset) > 0) {
            fixedNodeSnapLines.add(new MarkedSnapLine((byte) 0, (byte) 2, new Point2(x0, y1 - offset), x1 - snapMargin, x3 + snapMargin, ob1, 0.95, offset));
            fixedNodeSnapLines.add(new MarkedSnapLine((byte) 0, (byte) 1, new Point2(x0, y3 + offset), x1 - snapMargin, x3 + snapMargin, ob1, 0.95, offset));
            fixedNodeSnapLines.add(new MarkedSnapLine((byte) 1, (byte) 8, new Point2(x1 - offset, y0), y1 - snapMargin, y3 + snapMargin, ob0, 0.95, offset));
            fixedNodeSnapLines.add(new MarkedSnapLine((byte) 1, (byte) 4, new Point2(x3 + offset, y0), y1 - snapMargin, y3 + snapMargin, ob0, 0.95, offset));
        }
        // Unlike the outer lines, these go only to the segment-line list, so only sliding segments
        // and moving bends can snap to them.
        if ((offset = innerSnapOffset) >= 0) {
            lines1.add(new MarkedSnapLine((byte) 0, (byte) 2, new Point2(x0, y1 - offset), x1 - snapMargin, x3 + snapMargin, ob1, 0.95, offset));
            lines1.add(new MarkedSnapLine((byte) 0, (byte) 1, new Point2(x0, y3 + offset), x1 - snapMargin, x3 + snapMargin, ob1, 0.95, offset));
            lines1.add(new MarkedSnapLine((byte) 1, (byte) 8, new Point2(x1 - offset, y0), y1 - snapMargin, y3 + snapMargin, ob0, 0.95, offset));
            lines1.add(new MarkedSnapLine((byte) 1, (byte) 4, new Point2(x3 + offset, y0), y1 - snapMargin, y3 + snapMargin, ob0, 0.95, offset));
        }
        // The centre lines are created without an explicit range and go into both lists, so nodes,
        // segment pairs and bends can all line up with the centre.
        LabelCandidate from = new NodeSnapLine((byte) 0, (byte) 16, new Point2(x0, y0), ob1, 1);
        LabelCandidate to = new NodeSnapLine((byte) 1, (byte) 16, new Point2(x0, y0), ob0, 1);
        fixedNodeSnapLines.add(from);
        fixedNodeSnapLines.add(to);
        lines1.add(from);
        lines1.add(to);
        // Same-side alignments: top to top, bottom to bottom, left to left and right to right,
        // each at weight 0.5.
        fixedNodeSnapLines.add(new NodeSnapLine((byte) 0, (byte) 1, new Point2(x0, y1), ob1, 0.5));
        fixedNodeSnapLines.add(new NodeSnapLine((byte) 0, (byte) 2, new Point2(x0, y3), ob1, 0.5));

        fixedNodeSnapLines.add(new NodeSnapLine((byte) 1, (byte) 4, new Point2(x1, y0), ob0, 0.5));
        fixedNodeSnapLines.add(new NodeSnapLine((byte) 1, (byte) 8, new Point2(x3, y0), ob0, 0.5));
    }

    /**
     * Unnests the table's rows and columns. Each innermost row adds a horizontal line through its
     * centre across its width, and each innermost column adds a vertical line through its centre
     * across its height.
     */
    protected void collectGroupLines(Node node, TableNode rr, Collection lines, final Collection lines1) {
        final Object ob0 = Attributes.createKey(node, Boolean.TRUE);
        final Object ob1 = Attributes.createKey(node, Boolean.FALSE);
        List items = new ArrayList();
        items.addAll(rr.getTable().getRows());
        while (!items.isEmpty()) {
            TableNode.RowItem remove = (TableNode.RowItem) items.remove(0);
            if (remove.getRows().isEmpty()) {
                Rectangle2D r = remove.getBounds();
                lines.add(new LabelCandidate((byte) 0, (byte) 16, new Point2(r.getX(), r.getCenterY()), r.getX(), r.getMaxX(), ob1, 0.9));
            } else {
                items.addAll(remove.getRows());
            }
        }

        items = new ArrayList();
        items.addAll(rr.getTable().getColumns());
        while (!items.isEmpty()) {
            TableNode.ColumnItem remove = (TableNode.ColumnItem) items.remove(0);
            if (remove.getColumns().isEmpty()) {
                Rectangle2D r = remove.getBounds();
                lines.add(new LabelCandidate((byte) 1, (byte) 16, new Point2(r.getCenterX(), r.getY()), r.getY(), r.getMaxY(), ob0, 0.9));
            } else {
                items.addAll(remove.getColumns());
            }
        }

    }

    /**
     * Collects segment lines, then node lines, then the gap and midpoint lines from neighbouring
     * nodes, and finally clips all of them with the sweep. The clipping runs last so that it also
     * covers the lines the earlier steps added.
     */
    protected void collectFixedSnapLines(final Collection fixedNodeSnapLines, final Collection fixedSegmentSnapLines) {
        Graph2D graph2D = getView().getGraph2D();

        if (snapToSegments) {
            collectSegmentLines(fixedNodeSnapLines, fixedSegmentSnapLines);
        }
        if (snapToNodes) {
            collectAllNodeLines(fixedNodeSnapLines, fixedSegmentSnapLines);
        }

        if (snapToMidpoints || snapToNodeSides) {
            new SweepFinder() {

                // Gets two nodes whose extents overlap across the sweep by at least 10 units, and
                // adds vertical lines for the horizontal gap between them. Example: node1 spans x
                // 0 to 40 and node0 spans 100 to 160, a gap of 60. The gap centre line lies at 70,
                // the equal-gap lines at 220 and -60, and the midpoint lines at 240, -90 and 75.
                protected void onOverlap(Node node0, Node node1, boolean isHorizontal, double overlapStart, double overlapEnd) {
                    if (overlapEnd - overlapStart < 10) {
                        return;
                    }

                    NodeRealizer rr0 = graph2D.getNodeRealizer(node0);
                    //different X-extent
                    final double x00 = rr0.getX();
                    final double x01 = x00 + rr0.getWidth();
                    final double midPoint0 = (x00 + x01) * 0.5;

                    NodeRealizer rr1 = graph2D.getNodeRealizer(node1);
                    //different X-extent
                    final double x10 = rr1.getX();
                    final double x11 = x10 + rr1.getWidth();

                    final double segmentStart = Math.min(rr0.getY(), rr1.getY());
                    final double segmentEnd = Math.max(rr0.getY() + rr0.getHeight(), rr1.getY() + rr1.getHeight());

                    final double rangeStart = segmentStart - snapMargin;
                    final double rangeEnd = segmentEnd + snapMargin;
                    //use same Y-values to span both segments between nodes
                    final double startY = Math.max(rr0.getY(), rr1.getY());
                    final double endY = Math.min(rr0.getY() + rr0.getHeight(), rr1.getY() + rr1.getHeight());

                    // These keys tie a line to one node and axis, and key01 to the pair.
                    final Object key0 = Attributes.createKey(node0, isHorizontal? Boolean.TRUE: Boolean.FALSE);
                    final Object key1 = Attributes.createKey(node1, isHorizontal? Boolean.TRUE: Boolean.FALSE);
                    //colinear segment snap group so only one segment of the group can be a nearest line
                    final Object key01;
                    // The node with the lower index goes first, so the pair key is the same
                    // whichever node the sweep reports first.
                    if (node0.index() < node1.index()) {
                        key01 = Attributes.createPairKey(node0, node1, isHorizontal ? Boolean.TRUE : Boolean.FALSE);
                    } else {
                        key01 = Attributes.createPairKey(node1, node0, isHorizontal ? Boolean.TRUE : Boolean.FALSE);
                    }
                    // The lines are anchored at the middle of the band that the two nodes share on
                    // the other axis.
                    double startCoord = (startY + endY) * 0.5;
                    // This branch covers node0 lying wholly left of node1; the branch below covers
                    // the opposite order. Nodes that overlap on this axis get no lines.
                    if (x01 < x10) {

                        if (snapToNodeSides) {
                            LabelCandidate snapLine = new SegmentSnapLine((byte) 1, (byte) 16, new Point2((x01 + x10) * 0.5, startCoord), rangeStart, rangeEnd, key01, 1, x01, x10);
                            fixedNodeSnapLines.add(snapLine);
                            fixedSegmentSnapLines.add(snapLine);
                            // The lines lie one gap beyond node1's right side and one gap before
                            // node0's left side. The moved node's left or right side snaps there
                            // to repeat the spacing.
                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 1, (byte) 4, new Point2(x11 + (x10 - x01), startCoord), rangeStart, rangeEnd, key1, 0.5, x10, x01, x11));
                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 1, (byte) 8, new Point2(x00 - (x10 - x01), startCoord), rangeStart, rangeEnd, key0, 0.5, x10, x01, x00));
                        }
                        if (snapToMidpoints) {
                            final double midPoint10_1 = (x10 + x11) * 0.5;
                            // These lines lie at each node's centre mirrored about the other
                            // node's centre, plus one halfway between the two centres.
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 1, (byte) 16, new Point2(midPoint10_1 + (midPoint10_1 - midPoint0), startCoord), rangeStart, rangeEnd, key1, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 1, (byte) 16, new Point2(midPoint0 - (midPoint10_1 - midPoint0), startCoord), rangeStart, rangeEnd, key0, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 1, (byte) 16, new Point2((midPoint0 + midPoint10_1) * 0.5, startCoord), rangeStart, rangeEnd, key01, 0.25));
                        }
                    } else if (x11 < x00) {
                        if (snapToNodeSides) {
                            LabelCandidate snapLine = new SegmentSnapLine((byte) 1, (byte) 16, new Point2((x11 + x00) * 0.5, startCoord), rangeStart, rangeEnd, key01, 1, x11, x00);
                            fixedNodeSnapLines.add(snapLine);
                            fixedSegmentSnapLines.add(snapLine);

                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 1, (byte) 4, new Point2(x01 + (x00 - x11), startCoord), rangeStart, rangeEnd, key0, 0.5, x00, x11, x01));
                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 1, (byte) 8, new Point2(x10 - (x00 - x11), startCoord), rangeStart, rangeEnd, key1, 0.5, x00, x11, x10));

                        }
                        if (snapToMidpoints) {
                            final double midPoint10 = (x10 + x11) * 0.5;
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 1, (byte) 16, new Point2(midPoint0 + (midPoint0 - midPoint10), startCoord), rangeStart, rangeEnd, key0, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 1, (byte) 16, new Point2(midPoint10 - (midPoint0 - midPoint10), startCoord), rangeStart, rangeEnd, key1, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 1, (byte) 16, new Point2((midPoint0 + midPoint10) * 0.5, startCoord), rangeStart, rangeEnd, key01, 0.25));
                        }
                    }
                }
            }.sweep(graph2D, movingNodes, getView().getVisibleRect2D(), true);



            //same in Y direction

            new SweepFinder() {

                // The same as above for the vertical gap between nodes that overlap horizontally
                // by at least 10, giving horizontal lines.
                protected void onOverlap(Node node0, Node node1, boolean isHorizontal, double overlapStart, double overlapEnd) {
                    if (overlapEnd - overlapStart < 10) {
                        return;
                    }

                    NodeRealizer rr0 = graph2D.getNodeRealizer(node0);
                    //different Y-extent
                    final double y00 = rr0.getY();
                    final double y01 = y00 + rr0.getHeight();
                    final double midPoint0 = (y00 + y01) * 0.5;

                    NodeRealizer rr1 = graph2D.getNodeRealizer(node1);
                    //different Y-extent
                    final double y10 = rr1.getY();
                    final double y11 = y10 + rr1.getHeight();

                    final double segmentStart = Math.min(rr0.getX(), rr1.getX());
                    final double segmentEnd = Math.max(rr0.getX() + rr0.getWidth(), rr1.getX() + rr1.getWidth());

                    final double rangeStart = segmentStart - snapMargin;
                    final double rangeEnd = segmentEnd + snapMargin;
                    //use same X-values to span both segments between nodes
                    final double startX = Math.max(rr0.getX(), rr1.getX());
                    final double endX = Math.min(rr0.getX() + rr0.getWidth(), rr1.getX() + rr1.getWidth());

                    final Object key0 = Attributes.createKey(node0, isHorizontal? Boolean.TRUE: Boolean.FALSE);
                    final Object key1 = Attributes.createKey(node1, isHorizontal? Boolean.TRUE: Boolean.FALSE);
                    final Object key01;
                    //colinear segment snap group so only one segment of the group can be a nearest line
                    if (node0.index() < node1.index()) {
                        key01 = Attributes.createPairKey(node0, node1, isHorizontal ? Boolean.TRUE : Boolean.FALSE);
                    } else {
                        key01 = Attributes.createPairKey(node1, node0, isHorizontal ? Boolean.TRUE : Boolean.FALSE);
                    }
                    double startCoord = (startX + endX) * 0.5;
                    if (y01 < y10) {

                        if (snapToNodeSides) {
                            LabelCandidate snapLine = new SegmentSnapLine((byte) 0, (byte) 16, new Point2(startCoord, (y01 + y10) * 0.5), rangeStart, rangeEnd, key01, 1, y01, y10);
                            fixedNodeSnapLines.add(snapLine);
                            fixedSegmentSnapLines.add(snapLine);

                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 0, (byte) 1, new Point2(startCoord, y11 + (y10 - y01)), rangeStart, rangeEnd, key1, 0.5, y10, y01, y11));
                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 0, (byte) 2, new Point2(startCoord, y00 - (y10 - y01)), rangeStart, rangeEnd, key0, 0.5, y10, y01, y00));
                        }
                        if (snapToMidpoints) {
                            final double midPoint1_10 = (y10 + y11) * 0.5;

                            fixedNodeSnapLines.add(new LabelCandidate((byte) 0, (byte) 16, new Point2(startCoord, midPoint1_10 + (midPoint1_10 - midPoint0)), rangeStart, rangeEnd, key1, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 0, (byte) 16, new Point2(startCoord, midPoint0 - (midPoint1_10 - midPoint0)), rangeStart, rangeEnd, key0, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 0, (byte) 16, new Point2(startCoord, (midPoint0 + midPoint1_10) * 0.5), rangeStart, rangeEnd, key01, 0.25));
                        }
                    } else if (y11 < y00) {
                        if (snapToNodeSides) {
                            LabelCandidate snapLine = new SegmentSnapLine((byte) 0, (byte) 16, new Point2(startCoord, (y11 + y00) * 0.5), rangeStart, rangeEnd, key01, 1, y11, y00);
                            fixedNodeSnapLines.add(snapLine);
                            fixedSegmentSnapLines.add(snapLine);

                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 0, (byte) 1, new Point2(startCoord, y01 + (y00 - y11)), rangeStart, rangeEnd, key0, 0.5, y00, y11, y01));
                            fixedNodeSnapLines.add(new ExtendedSnapLine((byte) 0, (byte) 2, new Point2(startCoord, y10 - (y00 - y11)), rangeStart, rangeEnd, key1, 0.5, y00, y11, y10));

                        }
                        if (snapToMidpoints) {
                            final double midPoint10 = (y10 + y11) * 0.5;
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 0, (byte) 16, new Point2(startCoord, midPoint0 + (midPoint0 - midPoint10)), rangeStart, rangeEnd, key0, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 0, (byte) 16, new Point2(startCoord, midPoint10 - (midPoint0 - midPoint10)), rangeStart, rangeEnd, key1, 0.1));
                            fixedNodeSnapLines.add(new LabelCandidate((byte) 0, (byte) 16, new Point2(startCoord, (midPoint0 + midPoint10) * 0.5), rangeStart, rangeEnd, key01, 0.25));
                        }
                    }
                }
            }.sweep(graph2D, movingNodes, getView().getVisibleRect2D(), false);
        }
        // Clipping runs after all other lines exist, so that gap and midpoint lines are also cut
        // where a node lies in their way.
        if (snapToSweepLines) {
            collectSweepLines(fixedNodeSnapLines, fixedSegmentSnapLines);
        }
    }

    /**
     * Walks every edge of the graph through its chain, with the selection's flags. A segment
     * counts on an axis only if both of its ends are fixed on that axis, so moving segments never
     * become references.
     */
    private void collectSegmentLines(Collection lines, Collection lines1) {
        Graph2D graph2D = getView().getGraph2D();
        Map bendMap = new HashMap(movingBendSet.size());
        Map portMap = new HashMap(movingEndpoints.size());
        indexSnapTargets(bendMap, portMap, null);
        EdgeCursor ec = graph2D.edges();
        while (ec.ok()) {
            EdgeRealizer er = graph2D.getEdgeRealizer(ec.edge());
            SnapPoint[] points = createBendChain(er, bendMap, portMap);
            for (int i = 1; i < points.length; i++) {
                SnapPoint p0 = points[i - 1];
                SnapPoint p1 = points[i];
                addSegmentLines(lines, lines1, er, p0.getPoint(), p1.getPoint(),
                        p0.isFixedX() && p1.isFixedX(), p0.isFixedY() && p1.isFixedY());
            }
            ec.next();
        }
    }

    /**
     * A fixed vertical segment that isRelevantSegment accepts gets left and right side lines at
     * its centre in the segment list, with offset lines on both sides. A horizontal one gets the
     * same on the other axis. Inner-offset lines go to the node list and second-offset lines to
     * the segment list.
     */
    private void addSegmentLines(Collection lines, Collection lines1, EdgeRealizer er, Point2 p0, Point2 p1, boolean fixedX,
            boolean fixedY) {
        double innerOffset = this.innerSnapOffset;
        double secondOffset = this.secondSnapOffset;
        if (p0.x == p1.x && fixedX) {
            if (!isRelevantSegment(er, p0, p1)) {
                return;
            }
            Object key = Attributes.createKey(er.getEdge(), Boolean.TRUE);
            Point2 center = new Point2(p0.x, (p1.y + p0.y) * 0.5);
            double lower = Math.min(p0.y, p1.y) - snapMargin;
            double upper = Math.max(p0.y, p1.y) + snapMargin;
            lines1.add(new NodeSnapLine((byte) 1, (byte) 4, center, key, 0.2));
            lines1.add(new NodeSnapLine((byte) 1, (byte) 8, center, key, 0.2));
            if (innerOffset > 0) {
                lines.add(new MarkedSnapLine((byte) 1, (byte) 4, new Point2(center.x + innerOffset, center.y), lower, upper, key, 0.4, innerOffset));
                lines.add(new MarkedSnapLine((byte) 1, (byte) 8, new Point2(center.x - innerOffset, center.y), lower, upper, key, 0.4, innerOffset));
            }
            if (secondOffset > 0) {
                lines1.add(new MarkedSnapLine((byte) 1, (byte) 4, new Point2(center.x + secondOffset, center.y), lower, upper, key, 0.4, secondOffset));
                lines1.add(new MarkedSnapLine((byte) 1, (byte) 8, new Point2(center.x - secondOffset, center.y), lower, upper, key, 0.4, secondOffset));
            }
            return;
        }
        if (p0.y == p1.y && fixedY && isRelevantSegment(er, p0, p1)) {
            Object key = Attributes.createKey(er.getEdge(), Boolean.FALSE);
            Point2 center = new Point2((p0.x + p1.x) * 0.5, p1.y);
            double lower = Math.min(p0.x, p1.x) - snapMargin;
            double upper = Math.max(p0.x, p1.x) + snapMargin;
            lines1.add(new NodeSnapLine((byte) 0, (byte) 1, center, key, 0.2));
            lines1.add(new NodeSnapLine((byte) 0, (byte) 2, center, key, 0.2));
            if (innerOffset > 0) {
                lines.add(new MarkedSnapLine((byte) 0, (byte) 1, new Point2(center.x, center.y + innerOffset), lower, upper, key, 0.4, innerOffset));
                lines.add(new MarkedSnapLine((byte) 0, (byte) 2, new Point2(center.x, center.y - innerOffset), lower, upper, key, 0.4, innerOffset));
            }
            if (secondOffset > 0) {
                lines1.add(new MarkedSnapLine((byte) 0, (byte) 1, new Point2(center.x, center.y + secondOffset), lower, upper, key, 0.4, secondOffset));
                lines1.add(new MarkedSnapLine((byte) 0, (byte) 2, new Point2(center.x, center.y - secondOffset), lower, upper, key, 0.4, secondOffset));
            }
        }
    }

    /**
     * Adds lines for a single node, skipping realizers that isRelevantNode rejects.
     */
    protected void collectNodeLines(Node node, Collection lines, Collection lines1) {
        NodeRealizer realizer = getView().getGraph2D().getNodeRealizer(node);
        if (isRelevantNode(realizer)) {
            collectRealizerLines(node, realizer, lines, lines1);
        }
    }

    /**
     * Sweeps node extents along one axis and reports each pair of nodes that face each other
     * across a band of the other axis, with no node between them, through onOverlap.
     */
    abstract static class SweepFinder {

        /**
         * Nodes outside rect are skipped, and a null rect keeps all of them. In a horizontal sweep
         * the events run along x and the bands along y; the vertical sweep swaps them.
         */
        public void sweep(LayoutGraph graph, Collection selectedNodes, Rectangle2D rect, boolean horizontalSweep) {
            List sweepEvents = new ArrayList(selectedNodes.size() * 2);
            //select nodes in visible range
            for (Iterator iterator = selectedNodes.iterator(); iterator.hasNext();) {
                Node node = (Node) iterator.next();
                NodeLayout r = graph.getNodeLayout((Object) node);
                if (rect != null && !rect.intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight())) {
                    continue;
                }
                double v0, v1, h0, h1;
                if (horizontalSweep) {
                    v0 = r.getX();
                    v1 = v0 + r.getWidth();
                    h0 = r.getY();
                    h1 = h0 + r.getHeight();
                } else {
                    v0 = r.getY();
                    v1 = v0 + r.getHeight();
                    h0 = r.getX();
                    h1 = h0 + r.getWidth();
                }
                sweepEvents.add(new SweepEvent(v0, node, true, h0, h1));
                sweepEvents.add(new SweepEvent(v1, node, false, h0, h1));
            }


            // At equal coordinates a closing event sorts before an opening one, so nodes that only
            // touch are still reported as neighbours.
            ArraySorter.sort(sweepEvents, null);


            //the tree maps each interval of the sweep line to the node that closed there last
            SortedTree y_set = new SortedTree();
            // The sentinels at both extremes ensure that every entry has a floor and that every
            // real entry has a next entry to take the end of its band from.
            y_set.insert(new SweepEntry(-java.lang.Double.MAX_VALUE, (Node) null));
            y_set.insert(new SweepEntry(java.lang.Double.MAX_VALUE, (Node) null));

            for (Iterator iterator = sweepEvents.iterator(); iterator.hasNext();) {
                SweepEvent event = (SweepEvent) iterator.next();

                final SweepEntry element = new SweepEntry(event.from, event.node);
                SortedTree.TreeNode position = y_set.findFloor(element);
                if (event.opening) {
                    //report all nodes recorded along the extent of the opening node
                    for (SortedTree.TreeNode iter = position; iter != null; iter = iter.next()) {
                        // Entries are visited until one starts at or beyond the opening node's far
                        // end.
                        if (!(((SweepEntry) iter.getValue()).coordinate < event.to)) {
                            break;
                        }
                        SweepEntry overlap = ((SweepEntry) iter.getValue());
                        if (overlap.node != null) {
                            // The band reported is the part of this entry's interval that lies
                            // inside the opening node's extent.
                            onOverlap(event.node, overlap.node, horizontalSweep,
                                    Math.max(event.from, overlap.coordinate),
                                    Math.min(event.to, ((SweepEntry) iter.next().getValue()).coordinate)
                                    );
                        }
                    }
                    continue;
                }
                //a closing node replaces everything recorded along its extent
                SortedTree.TreeNode treeNode0 = y_set.findFloor(new SweepEntry(event.to, event.node));
                // node0 owns the band past the closing node's far end, and ownership of the rest
                // of that band is restored after it.
                final Node node0 = ((SweepEntry) treeNode0.getValue()).node;
                final SortedTree.TreeNode tn = y_set.insertAfter(position, element);
                // When both ends share one floor entry, the end marker must follow the new entry,
                // or the order would break.
                if (position == treeNode0) {
                    treeNode0 = tn;
                }
                final SortedTree.TreeNode tn1 = y_set.insertAfter(treeNode0, new SweepEntry(event.to, node0));
                // Any entry strictly between the new start and end markers is hidden by the
                // closing node and is removed.
                if (tn.next() != tn1) {
                    y_set.removeRange(tn.next(), tn1.previous());
                }
            }
        }


        private static final class SweepEntry implements Comparable {
            final double coordinate;
            final Node node;

            private SweepEntry(double coordinate, Node node) {
                this.coordinate = coordinate;
                this.node = node;
            }

            public int compareTo(Object o) {
                SweepEntry other = (SweepEntry) o;
                return ArraySorter.compare(coordinate, other.coordinate);
            }

            public String toString() {
                return "SweepEntry{" +
                        "coordinate=" + coordinate +
                        ", node=" + node +
                        '}';
            }
        }

        private static class SweepEvent implements Comparable {
            final double coordinate;
            final Node node;

            public SweepEvent(double coordinate, Node node, boolean b, double from, double to) {
                this.coordinate = coordinate;
                this.node = node;
                this.opening = b;
                this.from = from;
                this.to = to;
            }

            final boolean opening;
            final double from, to;

            /**
             * Sorts by coordinate; on equal coordinates a closing event comes first and an opening
             * one second.
             */
            public int compareTo(Object o) {
                SweepEvent other = (SweepEvent) o;
                final int i = ArraySorter.compare(coordinate, other.coordinate);
                if (i != 0) {
                    return i;
                }
                if (opening != other.opening) {
                    return opening ? 1 : -1;
                }
                return 0;
            }
        }

        abstract protected void onOverlap(Node node0, Node node1, boolean isHorizontal, double overlapStart, double overlapEnd);

    }

    /**
     * Pulls the moving objects onto the view's grid. Whichever object lies closest to a grid line
     * decides the correction, and only axes within the tolerance snap.
     */
    private static class MovingSnapHint extends Intersection {
        private Canvas view;
        private double tolerance;
        private Point2 origin;
        private List movingObjects;

        public MovingSnapHint(double priority, Canvas aView, double tolerance, Point2 origin, List movingObjects) {
            super(priority);
            if (movingObjects.isEmpty()) {
                throw new IllegalArgumentException("movingObjects is empty.");
            }
            this.view = aView;
            this.tolerance = tolerance;
            this.origin = origin;
            this.movingObjects = movingObjects;
            touchingObjects = new ArrayList();
        }

        /**
         * Returns the status bits that were set: 3 for both axes, 1 for x only, 2 for y only, 0
         * for none. Example: a tolerance of 10 at zoom 2 allows 5 units, so an offset of (-3, 7)
         * snaps x only.
         */
        public byte snapPoint(Point2 now, Point2D.Double pos, byte snapStatus) {
            Vector2 doubleDoublePair = findNearestOffset(pos.x - origin.x, pos.y - origin.y);
            final double dx = Math.abs(doubleDoublePair.getFirst());
            final double dy = Math.abs(doubleDoublePair.getSecond());
            final double tolerance0 = tolerance / view.getZoom();
            if (Math.max(dx, dy) < tolerance0) {
                pos.x = pos.x + doubleDoublePair.getFirst();
                pos.y = pos.y + doubleDoublePair.getSecond();
                return 3;
            } else if (dx < tolerance0) {
                pos.x += doubleDoublePair.getFirst();
                return 1;
            } else if (dy < tolerance0) {
                pos.y += doubleDoublePair.getSecond();
                return 2;
            }
            return 0;
        }

        /**
         * Picks the object with the smallest single-axis grid offset and returns its per-axis
         * offset. The second-best object is tracked as well. When no object exists, both offsets
         * are MAX_VALUE, which never falls within tolerance.
         */
        private Vector2 findNearestOffset(double dx, double dy) {
            MovingObject candidate = null;
            MovingObject candidate2 = null;
            double minOffset = java.lang.Double.MAX_VALUE;
            double minOffset2 = java.lang.Double.MAX_VALUE;

            final double baseDX = view.getGridResolution();
            for (int i = 0; i < movingObjects.size(); i++) {
                MovingObject movingObject = (MovingObject) movingObjects.get(i);
                final double maxOffset = movingObject.minOffset(baseDX, dx, dy);
                if (maxOffset < minOffset) {
                    minOffset2 = minOffset;
                    minOffset = maxOffset;
                    candidate2 = candidate;
                    candidate = movingObject;
                } else if (maxOffset < minOffset2) {
                    minOffset2 = maxOffset;
                    candidate2 = movingObject;
                }
            }
            Vector2 offset;
            if (candidate != null) {
                offset = candidate.computeOffset(baseDX, dx, dy);
                if (candidate2 == null) {
                    return offset;
                }
                double offsetX = offset.getFirst();
                double offsetY = offset.getSecond();
                Vector2 offset1 = candidate.computeOffset(baseDX, dx, dy);
                if (offset1.getFirst() < java.lang.Double.MAX_VALUE && candidate.isFixedX()) {
                    offsetX = offset1.getFirst();
                }
                if (offset1.getSecond() < java.lang.Double.MAX_VALUE && candidate.isFixedY()) {
                    offsetY = offset1.getSecond();
                }
                return new Vector2(offsetX, offsetY);
            }

            return new Vector2(java.lang.Double.MAX_VALUE, java.lang.Double.MAX_VALUE);
        }

        /**
         * The touching objects are those lying on the grid on both axes at the candidate position.
         * The list is rebuilt on every call and read later by the highlight.
         */
        public boolean collidesWith(Point2 now, Point2 candidate, byte snapStatus) {
            touchingObjects.clear();
            final double dx = candidate.x - origin.x;
            final double dy = candidate.y - origin.y;
            final double v = view.getGridResolution();
            for (int i = 0; i < movingObjects.size(); i++) {
                MovingObject s = (MovingObject) movingObjects.get(i);
                if (s.maxOffset(v, dx, dy) == 0) {
                    touchingObjects.add(s);
                }
            }
            return !touchingObjects.isEmpty();
        }

        private List touchingObjects;

        /**
         * Draws a 3 by 3 set of small crosses around each touching object, spaced half the
         * object's size plus 15. For a bend of size 1 the spacing is 15.5.
         */
        public Highlight createHighlight(LabelStrategy labelStrategy, final Point2 mouseCoordinates) {
            return new Highlight() {
                private static final double padX = 15;
                private static final double padY = 15;
                private int radius = 1;
                private int aw = 3;
                private float strokeWidth = 2.0f;

                public void paint(final Graphics2D g) {
                    Stroke old = g.getStroke();
                    g.setStroke(new BasicStroke(strokeWidth));
                    for (int i = 0; i < touchingObjects.size(); i++) {
                        MovingObject s = (MovingObject) touchingObjects.get(i);

                        final Point2 pointAt = s.pointAt(mouseCoordinates.x - origin.x, mouseCoordinates.y - origin.y);

                        final double x = pointAt.getX();
                        final double y = pointAt.getY();
                        final double incX = s.getWidth3() / 2 + padX;
                        final double incY = s.getHeight3() / 2 + padY;

                        //draw a small grid of crosses around the object
                        for (int kx = -radius; kx <= radius; kx++) {
                            int ux = (int) (x + kx * incX);
                            for (int ky = -radius; ky <= radius; ky++) {
                                int uy = (int) (y + ky * incY);
                                g.drawLine(ux, uy - aw, ux, uy + aw);
                                g.drawLine(ux - aw, uy, ux + aw, uy);
                            }
                        }

                    }

                    g.setStroke(old);
                }

                // The result is the union of one padded box for each touching object, located at
                // the object's position at the current mouse.
                public Rectangle getBounds() {
                    Rectangle visRect = new Rectangle();
                    for (int i = 0; i < touchingObjects.size(); i++) {
                        MovingObject s = (MovingObject) touchingObjects.get(i);
                        final Point2 pointAt = s.pointAt(mouseCoordinates.x - origin.x, mouseCoordinates.y - origin.y);

                        final double x = (pointAt.getX() - radius * s.getWidth3() / 2 - padX);
                        final double y = (pointAt.getY() - radius * s.getHeight3() / 2 - padY);
                        final Rectangle rectangle = new Rectangle((int) x - aw, (int) y - aw,
                                (int) ((radius + 1) * s.getWidth3() + 2 * aw), (int) ((radius + 1) * s.getHeight3() + 2 * aw));
                        rectangle.grow(aw, aw);
                        visRect = visRect.getWidth() < 0 ? rectangle : visRect.union(rectangle);
                    }
                    return visRect;
                }
            };
        }

    }

    /**
     * A mouse coordinate on one axis at which the point to lines up with the point from. Stops are
     * ordered by that position.
     */
    private static final class SnapStop implements Comparable {

        final double position;

        public int compareTo(Object o) {
            return ArraySorter.compare(position, ((SnapStop) o).position);
        }

        protected SnapStop(double position, SnapPoint from, SnapPoint to) {
            this.position = position;
            this.from = from;
            this.to = to;
        }

        public Highlight getPainter() {
            return null;
        }

        /**
         * The hint snaps the mouse on the given axis at priority 0.5. Its highlight draws a guide
         * between both points at their positions for the current mouse.
         */
        public Intersection createHint(final boolean xAxis) {
            return new Intersection.SnapHintVariant(0.5, null, xAxis, position, null) {
                public Highlight createHighlight(LabelStrategy labelStrategy, Point2 mouse) {
                    final double dx = mouse.x - labelStrategy.getOrigin().x;
                    final double dy = mouse.y - labelStrategy.getOrigin().y;
                    return new Highlight() {
                        public void paint(final Graphics2D g) {

                            final double toX = to.computeX(dx);
                            final double toY = to.computeY(dy);
                            g.setStroke(LineType.GUIDE_STROKE);
                            g.draw(new Line2D.Double(from.computeX(dx), from.computeY(dy),
                                    toX, toY
                            ));
                            g.setStroke(LineType.DEFAULT_STROKE);
                        }

                        public Rectangle getBounds() {
                        final double toX = to.computeX(dx);
                        final double toY = to.computeY(dy);
                        Rectangle2D.Double rr = new Rectangle2D.Double(toX, toY, 0, 0);
                        rr.add(from.computeX(dx), from.computeY(dy));

                        final Rectangle rectangle = rr.getBounds();
                        rectangle.grow(5, 5);
                        return rectangle;
                        }
                    };

                }

            };
        }

        private final SnapPoint from;
        private final SnapPoint to;
    }

    /**
     * Two consecutive chain points that slide together across their own direction. xAxis true
     * means a vertical segment that snaps its x to vertical lines, and active false means the
     * points form neither kind.
     */
    public static final class SnapPair {

        private final SnapPoint first;
        private final SnapPoint second;
        private final boolean active;
        final boolean xAxis;

        public SnapPoint getSecond() {
            return second;
        }


        public SnapPoint getFirst() {
            return first;
        }

        void move(double dx, double dy) {
            first.move(dx, dy);
            second.move(dx, dy);
        }

        /**
         * Applies the same test as collectSegmentPairs but without the fixed-axis checks. Points
         * that pass neither test become an inactive pair, and computeSnap returns NONE for it.
         */
        public SnapPair(SnapPoint p0, SnapPoint p1) {
            final double dx;
            final double dy;
            dx = p0.getPoint().x - p1.getPoint().x;
            dy = p0.getPoint().y - p1.getPoint().y;

            if (dx == 0 && (dy != 0 || p0.isFixedY() != p1.isFixedY())) {
                active = true;
                xAxis = true;
            } else if (dy == 0 && (dx != 0 || p0.isFixedX() != p1.isFixedX())) {
                xAxis = false;
                active = true;
            } else {
                active = false;
                xAxis = true;
            }
            this.first = p0;
            this.second = p1;
        }

        /**
         * Snaps the pair onto a line of the same orientation when the moved segment lies within
         * the extent of it and overlaps its range. The target is the mouse coordinate plus the
         * distance, with priority 0.5 times the line's weight.
         */
        Intersection computeSnap(final LabelCandidate fixedSnapLine, Point2 originPoint, double dx, double dy, double nearLineExtent) {
            if (!active) {
                return Intersection.NONE;
            }

            //only snap when the axis are equal
            if (xAxis == (fixedSnapLine.getDirection() == 1)) {
                Point2 p = fixedSnapLine.getCoordinates();
                if (xAxis) {
                    // Example: a line at x 200 and a first point projected to x 196 give a v of 4,
                    // so the target mouse x is originPoint.x + dx + 4.
                    double v = p.x - first.computeX(dx);
                    if (Math.abs(v) < nearLineExtent) {
                        double y0 = Math.min(first.computeY(dy), second.computeY(dy));
                        double y1 = Math.max(first.computeY(dy), second.computeY(dy));
                        if (y0 < fixedSnapLine.getTo() && y1 > fixedSnapLine.getFrom()) {
                            if (fixedSnapLine instanceof RectPainter) {

                                return new Intersection.SnapHintVariant(0.5 * fixedSnapLine.getWeight(), null, true, originPoint.x + dx + v, fixedSnapLine.getTag()) {
                                    public Highlight createHighlight(LabelStrategy labelStrategy, Point2 mouse) {
                                        final double dx = mouse.x - labelStrategy.getOrigin().x;
                                        final double dy = mouse.y - labelStrategy.getOrigin().y;
                                        final double d0 = Math.min(first.computeY(dy), second.computeY(dy));
                                        final double d1 = Math.max(first.computeY(dy), second.computeY(dy));
                                        final double x = first.computeX(dx);
                                        return ((RectPainter) fixedSnapLine).createPainter(new Rectangle2D.Double(x, d0, 0, d1 - d0));
                                    }
                                };
                            } else {
                                return Intersection.createWithTag(0.5 * fixedSnapLine.getWeight(), fixedSnapLine, true, originPoint.x + dx + v, fixedSnapLine.getTag());
                            }
                        }
                    }
                } else {
                    // This is the horizontal case, which compares y and needs the projected x
                    // range of the pair to overlap the line's range.
                    double v = p.y - first.computeY(dy);
                    if (Math.abs(v) < nearLineExtent) {
                        double x0 = Math.min(first.computeX(dx), second.computeX(dx));
                        double x1 = Math.max(first.computeX(dx), second.computeX(dx));
                        if (x0 < fixedSnapLine.getTo() && x1 > fixedSnapLine.getFrom()) {
                            if (fixedSnapLine instanceof RectPainter) {
                                return new Intersection.SnapHintVariant(0.5 * fixedSnapLine.getWeight(), null, false, originPoint.y + dy + v, fixedSnapLine.getTag()) {
                                    public Highlight createHighlight(LabelStrategy labelStrategy, Point2 mouse) {
                                        final double dx = mouse.x - labelStrategy.getOrigin().x;
                                        final double dy = mouse.y - labelStrategy.getOrigin().y;
                                        final double x0 = Math.min(first.computeX(dx), second.computeX(dx));
                                        final double x1 = Math.max(first.computeX(dx), second.computeX(dx));
                                        final double y = first.computeY(dy);
                                        return ((RectPainter) fixedSnapLine).createPainter(new Rectangle2D.Double(x0, y, x1 - x0, 0));
                                    }
                                };
                            } else {
                                return Intersection.createWithTag(0.5 * fixedSnapLine.getWeight(), fixedSnapLine, false, originPoint.y + dy + v, fixedSnapLine.getTag());
                            }
                        }
                    }
                }
            }
            return Intersection.NONE;
        }
    }

}
