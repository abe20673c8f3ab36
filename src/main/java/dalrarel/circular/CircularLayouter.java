/*
 * Places a ring of nodes on a circle centred at the origin and the remaining nodes inside it.
 * Graphs of at most eight nodes, or with more fixed nodes than nodes, go straight to the inherited
 * single-circle placement. Larger graphs choose circle nodes in one of three ways: a free organic
 * pre-layout, neighbour order distances, or an outlier-filtered circular pass. They then run a
 * force layout bounded by a radial constraint, re-pick the outermost nodes and hand them to the
 * inherited radial placement. The node map marks is created at the start of each layout call and
 * disposed at its end; it records circle membership across all these steps, while currentNodes
 * keeps the circle nodes in circle order. The inner force modifiers and the radius limiter read
 * this shared state during the force runs.
 */
package dalrarel.circular;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.Iterator;

import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeList2;
import app.collections.Cursor2;
import app.collections.EdgeCursor;
import app.collections.Edge;
import app.collections.EdgeBend;
import dalrarel.graph.algo.PlacementStrategy;
import dalrarel.graph.algo.GraphTests;
import dalrarel.graph.algo.ComponentFinder;
import dalrarel.graph.algo.GraphUtil;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.organic.LayoutOptions;
import dalrarel.graph.layout.organic.JitterLayouter;
import dalrarel.graph.layout.organic.force.ForceState;
import dalrarel.graph.layout.organic.force.ForceModifier;
import dalrarel.graph.layout.organic.force.ForceSettings;
import dalrarel.graph.layout.organic.force.LayoutItem;
import dalrarel.graph.layout.organic.force.Displacement;
import dalrarel.graph.layout.organic.force.RadialForce;
import dalrarel.graph.layout.organic.force.ForceValue;
import dalrarel.graph.layout.organic.force.ForceLayouter;
import dalrarel.graph.layout.organic.force.Schedule;
import dalrarel.graph.layout.organic.force.ForceContext;
import dalrarel.graph.layout.organic.force.ForceConstraint;
import dalrarel.graph.layout.organic.force.ScaleForce;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Size;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.GroupHider;
import dalrarel.graph.util.SeededRandom;
import dalrarel.graph.layout.transform.CompactLayouter;

public class CircularLayouter extends RadialLayouter {
    /**
     * Upper bound on the widening steps in the balanced overlap loop of runRadialPass, and the
     * divisor of its step size: with a largest circle node side of 40, each step adds max(40 / 5,
     * 5) = 8 to the radius.
     */
    private static final int ITERATIONS = 5;
    /**
     * True for circle nodes; a new map is created for each layout call. Every write in this class
     * sets true, so a marked node stays on the circle until the map is disposed.
     */
    private NodeMap marks;
    /**
     * Per-node displacement magnitude, written by RadiusLimiter and read by ScaleAdjuster; it
     * exists only during the force run inside runCircularPass.
     */
    private NodeMap weights;
    /**
     * Nodes that are always marked as circle nodes; their count also raises the circle size limit
     * in layoutRadially.
     */
    private NodeList fixedNodes;
    /**
     * Radial constraint force of the current force run; ScaleAdjuster pushes its radius outwards
     * as the circle grows.
     */
    private RadialForce radius;
    /**
     * Node count taken at the start of a layout call; optimizeSwaps stops inserting once the
     * circle holds this many nodes.
     */
    private int nodeCount;
    /**
     * Lower bound for the circle radius in a balanced radial pass: the larger of perimeter / 2π
     * and the requested radius.
     */
    private double minRadius;
    /**
     * All nodes in the order that assignPositions uses for its neighbour distances.
     */
    private NodeList allNodes;
    /**
     * When set, circle nodes come from a free organic layout followed by a circular pass, not from
     * runCircularPass.
     */
    private boolean preLayout = false;
    /**
     * Circle nodes in circle order; its first node fixes the start angle of each radial
     * re-placement.
     */
    private NodeList currentNodes = new NodeList();

    public boolean isPreLayout() {
        return preLayout;
    }

    public void setPreLayout(boolean preLayout) {
        this.preLayout = preLayout;
    }

    /**
     * Returns the live list, which every layout call replaces with a new one.
     */
    public NodeList getCurrentNodes() {
        return currentNodes;
    }

    /**
     * Stored as given; layoutRadially replaces a null value with an empty list.
     */
    public void setFixedNodes(NodeList nodes) {
        fixedNodes = nodes;
    }

    /**
     * Casts the layouter's settings to ForceSettings, so a layouter with another settings type
     * throws a ClassCastException here.
     */
    public void setTimeLimit(ForceLayouter layouter, long time) {
        ((ForceSettings) layouter.getSettings()).setTimeLimit(time);
    }

    /**
     * Picks either a single circle or the force-based circle-and-interior layout, and returns the
     * radius reported by the last placement step.
     */
    double layoutRadially(final NodeCursor nodes, final double maxRadius) {
        minRadius = Math.max(perimeter / (2 * Math.PI), maxRadius);
        if (fixedNodes == null) {
            fixedNodes = new NodeList();
        }
        // The default circle size grows with the square root of the node count, e.g. 4 * (5 - 1) +
        // 1 = 17 for 25 nodes; having more fixed nodes than that raises the limit.
        final int maxLimit = Math.max(fixedNodes.size(), (int) (4 * (Math.sqrt(graph.nodeCount()) - 1) + 1));
        nodeCount = graph.nodeCount();
        // Copies the cursor into a list so that assignPositions can walk the node order again.
        allNodes = new NodeList(nodes);
        // The force path needs more than eight nodes and at least maxLimit nodes; 9 nodes give
        // maxLimit 9 and take the force path unless fixed nodes raise the limit.
        if ((graph.nodeCount() > 8) && (graph.nodeCount() > maxLimit - 1)) {
            // Must exist before either pass runs, since the passes, the modifiers and
            // clearUnmarked all read it.
            marks = graph.createNodeMap();
            final ForceLayouter forceLayouter = new ForceLayouter(false);
            final Schedule schedule = new Schedule();
            forceLayouter.setSchedule(schedule);
            forceLayouter.setDeterministic(true);
            // The time grows with the number of nodes outside the current circle list to the power
            // 3/4, with a floor of 500: for 16 such nodes, 1000 * 16^0.75 = 8000.
            final long timeLimit = Math.max((long) (1000 * Math.pow(graph.nodeCount() - currentNodes.size(), 3.0 / 4)), 500);
            final ForceSettings settings = new ForceSettings();
            settings.setTimeLimit(timeLimit);
            settings.setInitialTemperature(0.05);
            settings.setFinalTemperature(0.03);
            forceLayouter.setSettings(settings);
            // NodeSizeWeighter gives every node a force size equal to its larger side, and
            // UnitWeighter gives each circle node weight 1.
            forceLayouter.addInitializer(new NodeSizeWeighter());
            forceLayouter.addInitializer(new UnitWeighter());
            double r;
            if (preLayout) {
                r = runPreLayout(forceLayouter, schedule);
            } else {
                r = runCircularPass(forceLayouter, maxRadius, maxLimit, schedule);
            }
            // Both branches leave circle nodes marked and an initial radius r, which the radial
            // pass uses to bound the interior.
            final double result = runRadialPass(forceLayouter, r, schedule, margin);
            // Disposed on the force path only; the small-graph branch never creates it.
            graph.disposeNodeMap(marks);
            return result;
        } else {
            // small graphs are placed on a single circle
            setAngle((Math.PI / graph.nodeCount()));
            // Every node is a circle node in this branch.
            currentNodes = allNodes;
            return super.layoutRadially(allNodes.nodes(), maxRadius);
        }
    }

    /**
     * Lays out the graph freely, centers it at the origin and places the circle nodes with a circular pass.
     */
    private double runPreLayout(final ForceLayouter layouter, Schedule schedule) {
        // An incremental layout keeps the existing positions and only re-centres them and reruns
        // the circular pass.
        if (!incremental) {
            currentNodes = new NodeList();

            EdgeList tree = new EdgeList();
            // For a graph that is not a tree, the edges returned by removeNonTreeEdges are taken
            // out for the organic run; for a tree the list stays empty.
            if (!GraphTests.isTree(graph)) {
                tree = ComponentFinder.removeNonTreeEdges(graph);
            }

            LayoutOptions options = new LayoutOptions();
            options.setCompactness(0.3);
            options.setAvoidOverlaps(true);
            options.setClustering(true);
            options.setQuality(0.5);
            // Minimum node distance and preferred edge length both follow margin.
            options.setMinNodeDistance(margin);
            options.setPreferredEdgeLength(margin);
            options.enableOnlyCore();
            options.doLayout(graph);

            /*
             * Re-insert the edges removed above.
             */
            if (tree.size() > 0) {
                // Puts the removed edges back, so the circular pass and the later force runs see
                // the whole graph.
                for (EdgeCursor ec = tree.edges(); ec.ok(); ec.next()) {
                    Edge e = ec.edge();
                    graph.reinsertEdge(e);
                }
            }

            /*
             * Scale the layout relative to its current maximum radius.
             */
            if (!balanced) {
                // Scales the layout so that the farthest node centre lands at spacing, e.g. l =
                // 250 and spacing 100 give a factor of 0.4.
                double l = computeMaxRadius();
                final CompactLayouter placer = new CompactLayouter();
                placer.setScaleFactor(spacing / l);
                placer.doLayoutCore(graph);
            }
        }
        final CircularPass pass = new CircularPass();
        pass.setMarks(marks);
        pass.setBalanced(balanced);

        // The box is measured once, before the move; the incremental branch below reuses its size.
        Rectangle2D area = GroupPlacer.getBoundingBox(graph, graph.nodes());
        Point2 center = new Point2(area.getCenterX(), area.getCenterY());

        final double x0 = center.getX();
        final double y0 = center.getY();

        // Moves every node so that the box centre sits at the origin, the point from which
        // computeMaxRadius, markOuterNodes and the scaling steps measure.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            graph.moveBy(n, -x0, -y0);
        }
        if (!incremental) {
            // A fresh layout lets the circle start as small as gap.
            pass.setMinRadius(gap);
            pass.setUseCenter(false);
        } else {
            // Incrementally, the smallest radius is half the box diagonal, so the circle reaches
            // the box corners: a 60 by 80 box gives sqrt(30² + 40²) = 50.
            final double height = area.getHeight() / 2;
            final double width = area.getWidth() / 2;
            pass.setMinRadius(Math.sqrt(height * height + width * width));
            pass.setUseCenter(false);
        }
        if (!balanced) {
            pass.setSpacing(spacing);
        }
        pass.doLayout(graph);
        // The circle nodes and the radius both come from the pass.
        currentNodes = pass.getCircleNodes();
        return pass.getRadius();
    }

    /**
     * Places the circle nodes, runs the force layout while the circle radius may grow and then
     * re-places the outermost nodes on the circle.
     */
    private double runCircularPass(final ForceLayouter layouter, final double maxRadius, int maxLimit,
                                   Schedule schedule) {
        // Must exist before RadiusLimiter and ScaleAdjuster run; it is disposed right after the
        // force run below.
        weights = graph.createNodeMap();
        final PlacementStrategy placement = getPlacement();
        double r;
        // With a centred placement, an incremental layout keeps the existing arrangement: outliers
        // are set aside and circle nodes are re-marked around it.
        if (incremental && placement instanceof RadialLayouter.CenteredPlacement) {
            repositionOutliers();
            final Node node = currentNodes.peekFirst();
            final double x = ((RadialLayouter.CenteredPlacement) placement).getCenter().getX();
            final double y = ((RadialLayouter.CenteredPlacement) placement).getCenter().getY();
            // The start angle is the direction from the placement centre to the first circle node,
            // so that node keeps its bearing.
            setAngle(Math.atan2(graph.getCenterY(node) - y, graph.getCenterX(node) - x));
            r = super.layoutRadially(currentNodes.nodes(), maxRadius);
        } else {
            // Otherwise the circle nodes are chosen from their neighbours' distances in the node
            // order.
            assignPositions(maxLimit, graph.nodeCount());
            // The start angle is π divided by the circle size: for 8 circle nodes π/8, half of one
            // 2π/8 slot.
            setAngle((Math.PI / currentNodes.nodes().size()));
            r = super.layoutRadially(currentNodes.nodes(), maxRadius);
        }
        // Interior nodes start at the origin, so the force run spreads them out from the centre.
        clearUnmarked();

        // The limiter records each node's displacement in weights; its tolerance is a fifth of the
        // radius, 20 for r = 100.
        radius = new RadiusLimiter();
        radius.setRadius(r);
        radius.setTolerance(0.2 * r);
        ForceConstraint limiter
                = new ForceConstraint(radius, ForceConstraint.RADIUS, 0, 1);
        limiter.setWeight(1);
        limiter.setMode(ForceConstraint.MODE_FIXED);
        layouter.addConstraint(limiter);

        // ScaleAdjuster starts its running radius at r and uses a fifth of r as both its step unit
        // and its growth threshold.
        ScaleAdjuster adjuster = new ScaleAdjuster();
        layouter.addModifier(adjuster);
        adjuster.setTotal(r);
        adjuster.setFactor(0.2 * r);

        layouter.setMinDistance(margin);
        layouter.setPreferredDistance(margin);
        schedule.setAttractionFactor(2.0);
        layouter.doLayoutCore(graph);
        // Removed so that the radial pass can reuse the same layouter without them.
        layouter.removeModifier(adjuster);
        layouter.removeConstraint(limiter);
        graph.disposeNodeMap(weights);

        // The farthest node sets the new radius, and nodes within max(gap / 2, margin) of it join
        // the circle: oldMax 200, gap 30 and margin 20 mark every node at distance 180 or more.
        final double oldMax = computeMaxRadius();
        markOuterNodes(oldMax, Math.max(gap / 2.0, margin));
        // Pulls in interior nodes that lie between two adjacent circle neighbours.
        optimizeSwaps();
        final Node node = currentNodes.peekFirst();
        // The first circle node's angle about the origin becomes the start angle, so the
        // re-placement keeps the rotation the force run produced.
        setAngle(Math.atan2(graph.getCenterY(node), graph.getCenterX(node)));
        return super.layoutRadially(currentNodes.nodes(), oldMax);
    }

    /**
     * Runs the force layout with the interior nodes kept inside the circle, then re-places the circle nodes.
     */
    private double runRadialPass(final ForceLayouter layouter, double r, Schedule schedule, double margin2) {
        // A balanced incremental layout never starts below the radius that fits the perimeter.
        if (balanced && incremental) {
            r = Math.max(r, perimeter / (2 * Math.PI));
        }
        // A balanced layout larger than minRadius is shrunk onto it with node sizes kept: r = 200
        // and minRadius = 150 give a factor of 0.75.
        if (balanced && r > minRadius) {
            final CompactLayouter layout = new CompactLayouter();
            final double factor = minRadius / r;
            layout.setScaleFactor(factor);
            layout.setScaleNodeSize(false);
            layout.doLayoutCore(graph);
            r = minRadius;
        }

        schedule.setRepulsionFactor(3.0);
        layouter.setPreferredDistance(margin2);
        layouter.setMinDistance(margin2);

        // Adaptive scale constraint with spacing margin2 and an upper bound of max(margin2, gap).
        final ForceConstraint scaleLimit = new ForceConstraint(new ScaleForce(), ForceConstraint.SCALE, 0, Math.max(margin2, gap));
        ((ScaleForce) scaleLimit.getForce()).setSpacing(margin2);
        scaleLimit.setWeight(0.25);
        scaleLimit.setMode(ForceConstraint.MODE_ADAPTIVE);
        layouter.addConstraint(scaleLimit);

        radius = new RadialForce();
        // Interior band: r = 100, margin2 = 10 and gap = 30 give r2 = 15, so radius 85 with
        // tolerance 15.
        final double r2 = Math.max(margin2 / 2, gap / 2);
        radius.setRadius(r - r2);
        radius.setTolerance(r2);
        ForceConstraint limiter
                = new ForceConstraint(radius, ForceConstraint.RADIUS, 0, 1);
        layouter.addConstraint(limiter);
        limiter.setWeight(1);
        final long defaultLimit;
        // A balanced run without pre-layout keeps the layouter's current time limit; otherwise the
        // limit follows the interior count to the power 3/4, with a floor of 200.
        if (balanced && !preLayout) {
            defaultLimit = layouter.getCurrentSettings().getTimeLimit();
        } else {
            defaultLimit = (long) (1000 * Math.pow(graph.nodeCount() - currentNodes.size(), 3.0 / 4));
        }
        setTimeLimit(layouter, Math.max(200, defaultLimit));
        layouter.doLayoutCore(graph);
        // A balanced layout gets a jitter pass with a fixed seed, so repeated runs produce the
        // same offsets.
        if (balanced) {
            final SeededRandom rg = new SeededRandom(42);
            final JitterLayouter pSwap = new JitterLayouter(rg, margin2);
            pSwap.doLayout(graph);
        }
        // The radius before re-placement is kept as the reference for scaling the interior.
        final double origR = r;
        double newR = computeMaxRadius();
        // Nodes within gap / 2 of the farthest node join the circle; earlier marks stay.
        markOuterNodes(newR, gap / 2);
        final Node node = currentNodes.peekFirst();
        final double angle = Math.atan2(graph.getCenterY(node), graph.getCenterX(node));
        // Balanced: re-places on newR and takes the radius it returns. Otherwise layoutSubset
        // places the circle nodes and newR stays the measured maximum.
        if (balanced) {
            setAngle(angle);
            newR = super.layoutRadially(currentNodes.nodes(), newR);
        } else {
            setAngle(angle);
            super.layoutSubset(currentNodes.nodes(), 0);
        }

        // max is the largest width or height among the circle nodes.
        double max = 0;
        for (NodeCursor nc = currentNodes.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            Size realizer = graph.getRectangle(n);
            max = Math.max(max, realizer.getHeight());
            max = Math.max(max, realizer.getWidth());
        }
        // Pushes interior nodes outward only when the circle leaves room: newR = 120, max = 20 and
        // origR = 80 give 1.25, while a factor of 1 or less leaves them in place.
        double scale = (newR - max) / origR;

        if (scale > 1) {
            scaleUnmarked(scale);
        }

        if (balanced) {
            // Pairs whose rectangles, each grown by margin2 / 2 per side, overlap, pruned down to
            // the pairs still closer than margin2.
            final NodeList2 overlapped = findOverlapPairs(graph.nodes(), margin2);
            pruneConflicts(overlapped, margin2);

            // widen the layout step by step while close node pairs remain
            double realR = newR;
            // Each step scales all positions about the origin by (realR + increment) / realR, e.g.
            // 108 / 100, while sizes stay fixed, so gaps widen. The loop stops when no close pair
            // is left or after ITERATIONS steps.
            double increment = Math.max(max / ITERATIONS, 5);
            for (int i = 0; !overlapped.isEmpty() && (i < ITERATIONS); ++i) {
                final double theNewR = realR + increment;
                scaleNodes(theNewR / realR);
                pruneConflicts(overlapped, margin2);
                realR = theNewR;
            }
        }

        // Returns newR, not the widened realR.
        return newR;
    }

    /**
     * Scales every centre about the origin; node sizes are untouched.
     */
    private void scaleNodes(double factor) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            final double x = graph.getCenterX(n);
            final double y = graph.getCenterY(n);
            graph.setCenter(n, x * factor, y * factor);
        }
    }

    /**
     * Grows the rectangle by delta on every side: width 30 with delta 5 becomes 40, and the corner
     * moves by -5 on both axes.
     */
    private static NodeRectangle expandRect(final NodeRectangle R, double delta) {
        return new NodeRectangle(R.getX() - delta, R.getY() - delta, R.getWidth() + 2.0 * delta,
                                            R.getHeight() + 2.0 * delta);
    }

    /**
     * Keeps only the pairs that PairEdge.isClose still reports as close under gap, measured on
     * current positions.
     */
    private void pruneConflicts(final NodeList2 edges, double gap) {
        Cursor2 cursor = edges.cursor();
        while (cursor.ok()) {
            final PairEdge e = (PairEdge) cursor.current();
            if (!e.isClose(gap)) {
                edges.removeAt(cursor);
            }
            cursor.next();
        }
    }

    private NodeList2 findOverlapPairs(final NodeCursor nc, double delta) {
        NodeList2 list = new NodeList2();
        // Each rectangle grows by half of delta, so two grown rectangles meet once the original
        // ones come within delta of each other on both axes.
        final double gap2 = delta * 0.5;
        for (; nc.ok(); nc.next()) {
            final Node n = nc.node();
            list.add(new BoundedNodeRect(n, expandRect(graph.getRectangle(n), gap2)));
        }
        PairCollector collector = new PairCollector();
        // findOverlaps hands each overlapping pair to collector.handle.
        PlacementSolver.findOverlaps(list, collector);
        return collector.getPairs();
    }

    /**
     * Marks the circle nodes: the fixed nodes, then, in order of the sum of their order distances to
     * their neighbours, up to maxLimit nodes plus every node whose sum is not positive.
     */
    private void assignPositions(int maxLimit, int desired) {
        // Sort key per node: -1 for marked nodes, 0 for leaves of a connected graph, otherwise a
        // sum of order distances.
        final NodeMap angles = graph.createNodeMap();
        final int n = graph.nodeCount();

        // Fixed nodes are marked first, so they get key -1 below.
        if (fixedNodes != null) {
            for (Iterator it = fixedNodes.iterator(); it.hasNext();) {
                Node fixed = (Node) it.next();
                marks.setBool(fixed, true);
            }
        }
        int i = 0;
        final Node[] nodes = allNodes.toNodeArray();
        // Position of each node in allNodes, used for the cyclic distances.
        final NodeMap mapNode2Index = graph.createNodeMap();

        for (NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next()) {
            mapNode2Index.setInt(nc.node(), i);
            ++i;
        }

        // Leaves get key 0 only when the graph is connected.
        final boolean computeAngles = GraphUtil.isConnected(graph);

        i = 0;
        for (; i < nodes.length; ++i) {
            final Node node = nodes[i];
            if (marks.getBool(node)) {
                angles.setInt(node, -1);
                continue;
            }
            if (computeAngles && node.degree() == 1) {
                angles.setInt(node, 0);
                continue;
            }
            int sum = 0;
            for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                Node opposite = e.opposite(node);
                int p = mapNode2Index.getInt(opposite);
                // cyclic distance of the two nodes in the initial order, minus one
                int dist;
                // Example with n = 10, i = 1 and p = 8: min(7, 3) - 1 = 2; neighbours that are
                // adjacent in the order add 0.
                if (i > p)
                    dist = Math.min(i - p, p + n - i) - 1;
                else {
                    dist = Math.min(p - i, n + i - p) - 1;
                }
                sum += dist;
            }
            angles.setInt(node, sum);
        }

        // Nodes are sorted by their keys through the comparator built from the angles map.
        ArraySorter.sortArray(nodes, ArraySorter.createComparator(angles));

        int count = 0;
        // Marks the first maxLimit nodes of the sorted array, plus any later node with key 0 or
        // below, which covers fixed nodes and leaves of a connected graph; desired must not exceed
        // the array length.
        for (int k = 0; k < desired; ++k) {
            final Node node = nodes[k];
            if (count < maxLimit || angles.getInt(node) <= 0) {
                marks.setBool(node, true);
                ++count;
            }
        }
        NodeList nodeList = new NodeList();

        // The circle keeps the allNodes order, not the sorted order.
        for (NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next()) {
            final Node node = nc.node();
            if (marks.getBool(node))
                nodeList.add(node);
        }
        currentNodes = nodeList;
        int marked = currentNodes.size();
        if (marked <= desired) {
            optimizeSwaps();
        }

        graph.disposeNodeMap(angles);
        graph.disposeNodeMap(mapNode2Index);
    }

    /**
     * Inserts unmarked nodes whose two marked neighbours are adjacent on the circle between these
     * neighbours, until no further node can be inserted or the circle holds all nodes.
     */
    private void optimizeSwaps() {
        // Nothing can be inserted once every node is on the circle.
        if (currentNodes.size() >= nodeCount)
            return;
        final NodeList remaining = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (!marks.getBool(n)) {
                remaining.add(n);
            }
        }
        // Repeats because each insertion creates new adjacent pairs, so a node rejected in one
        // round may fit in the next.
        boolean changed;
        do {
            changed = false;
            for (NodeCursor nc = remaining.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                final NodeList nodes = new NodeList();
                // Collects the marked neighbours; a node with more or fewer than two is skipped in
                // this round.
                for (NodeCursor nc2 = n.neighbors(); nc2.ok(); nc2.next()) {
                    final Node n2 = nc2.node();
                    if (marks.getBool(n2))
                        nodes.add(n2);
                }
                if (nodes.size() == 2) {
                    final Node start = nodes.peekFirst();
                    final Node end = nodes.peekLast();
                    final EdgeBend prevN2 = currentNodes.findCell(start);
                    final EdgeBend nextN2 = currentNodes.findCell(end);
                    // Inserts between the two neighbours whichever way round they appear: circle
                    // A, B, C and node X with marked neighbours B and A gives A, X, B, C.
                    if (currentNodes.succ(prevN2) == nextN2) {
                        currentNodes.insertAfter(n, prevN2);
                        marks.setBool(n, true);
                        remaining.remove(n);
                        changed = true;
                    } else if (currentNodes.succ(nextN2) == prevN2) {
                        currentNodes.insertAfter(n, nextN2);
                        marks.setBool(n, true);
                        remaining.remove(n);
                        changed = true;
                    }
                }
                // Stops as soon as the circle is full.
                if (currentNodes.size() >= nodeCount)
                    return;
            }
        } while (changed);
    }

    /**
     * Only interior nodes move; circle nodes keep their positions.
     */
    private void scaleUnmarked(double scale) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (!marks.getBool(n)) {
                final double x = graph.getCenterX(n);
                final double y = graph.getCenterY(n);
                graph.setCenter(n, x * scale, y * scale);
            }
        }
    }

    /**
     * Distance of the farthest node centre from the origin; 0 for an empty graph.
     */
    private double computeMaxRadius() {
        double max = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            final double x = graph.getCenterX(n);
            final double y = graph.getCenterY(n);
            max = Math.max(max, Math.sqrt(x * x + y * y));
        }
        return max;
    }

    /**
     * Marks the nodes that lie within the tolerance of the outer radius and makes all marked nodes,
     * sorted by angle, the circle nodes.
     */
    private void markOuterNodes(double maxRadius, double tolerance) {
        // outer collects every marked node, including nodes marked before this call.
        final NodeList outer = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            final double x = graph.getCenterX(n);
            final double y = graph.getCenterY(n);
            final double dist = Math.sqrt(x * x + y * y);
            // The boundary is inclusive: the farthest node always qualifies.
            if (dist >= maxRadius - tolerance) {
                marks.setBool(n, true);
            }
            if (marks.getBool(n)) {
                outer.add(n);
            }
        }
        // Sorted by atan2 angle in ascending order, from -π up to π.
        ArraySorter.sortList(outer, new Comparator() {
            public int compare(Object o1, Object o2) {
                final Node n1 = (Node) o1;
                final Node n2 = (Node) o2;
                final double angle1 = Math.atan2(graph.getCenterY(n1), graph.getCenterX(n1));
                final double angle2 = Math.atan2(graph.getCenterY(n2), graph.getCenterX(n2));
                if (angle1 < angle2) {
                    return -1;
                }
                if (angle1 > angle2) {
                    return 1;
                }
                return 0;
            }
        });
        currentNodes = outer;
    }

    /**
     * Same flow as the force path of layoutRadially, but with a fixed circle limit of 8, spacing
     * as the starting radius and spacing / sqrt(nodeCount) as the interior margin.
     */
    void layoutSubset(NodeCursor nodes, double offset) {
        marks = graph.createNodeMap();
        allNodes = new NodeList(nodes);
        final ForceLayouter forceLayouter = new ForceLayouter(false);
        final Schedule schedule = new Schedule();
        forceLayouter.setSchedule(schedule);
        forceLayouter.setDeterministic(true);
        forceLayouter.addInitializer(new NodeSizeWeighter());
        forceLayouter.addInitializer(new UnitWeighter());
        nodeCount = graph.nodeCount();
        if (!preLayout) {
            // Up to 8 circle nodes chosen from order distances, plus leaves and fixed nodes.
            assignPositions(8, nodeCount);
            // A small graph, or one whose nodes all went on the circle, is placed as a single
            // circle; marks is disposed on this exit too.
            if (graph.nodeCount() <= 8 || graph.nodeCount() <= currentNodes.size()) {
                setAngle(Math.PI / graph.nodeCount());
                super.layoutSubset(allNodes.nodes(), 0);
                currentNodes = allNodes;
                graph.disposeNodeMap(marks);
                return;
            }
            setAngle(Math.PI / currentNodes.size());
            super.layoutSubset(currentNodes.nodes(), 0);
            clearUnmarked();
            // Interior margin example: spacing 100 with 25 nodes gives 20.
            runRadialPass(forceLayouter, spacing, schedule, spacing / Math.sqrt(graph.nodeCount()));
        } else {
            runPreLayout(forceLayouter, schedule);
            runRadialPass(forceLayouter, spacing, schedule, spacing / Math.sqrt(graph.nodeCount()));
        }
        graph.disposeNodeMap(marks);
    }

    /**
     * Turns each overlapping rectangle pair reported by PlacementSolver into a PairEdge of the two
     * nodes.
     */
    class PairCollector implements PlacementSolver.PlacementHandler {
        private NodeList2 pairs = new NodeList2();

        public NodeList2 getPairs() {
            return pairs;
        }

        public void handle(final Object o1, final Object o2) {
            final BoundedNodeRect a = (BoundedNodeRect) o1;
            final BoundedNodeRect b = (BoundedNodeRect) o2;
            pairs.add(new PairEdge(a.getNode(), b.getNode()));
        }
    }

    /**
     * Pairs a node with its grown rectangle, so overlap results can be traced back to nodes.
     */
    static class BoundedNodeRect implements Placeable {
        private Node node;
        private NodeRectangle bounds;

        BoundedNodeRect(final Node n, final NodeRectangle rectangle) {
            node = n;
            bounds = rectangle;
        }

        public Node getNode() {
            return node;
        }

        public NodeRectangle getBounds() {
            return bounds;
        }
    }

    /**
     * Node pair whose closeness is recomputed from current rectangles on each check, so it follows
     * later node moves.
     */
    class PairEdge {
        Node to;
        Node from;

        PairEdge(Node from2, Node to2) {
            from = from2;
            to = to2;
        }

        /**
         * A positive min asks whether the rectangles are closer than min; zero or below asks only
         * whether they intersect.
         */
        boolean isClose(double min) {
            if (min > 0) {
                double d = LayoutGraphDistance.distance(
                        graph.getRectangle(from), graph.getRectangle(to));
                return d < min;
            }
            return NodeRectangle.intersects(
                    graph.getRectangle(from), graph.getRectangle(to));
        }
    }

    /**
     * Moves all non-circle nodes to the origin.
     */
    void clearUnmarked() {
        // Unmarked nodes all collapse onto the origin, the centre the radial constraints use.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (!marks.getBool(n))
                graph.setCenter(n, 0, 0);
        }
    }

    /**
     * Hides the nodes whose distance to the centroid deviates strongly from the mean, places the rest
     * with a circular pass and marks the nodes that lie near or beyond the resulting circle.
     */
    private void repositionOutliers() {
        // The centroid is the plain mean of the node centres.
        final Point2 center = centroidOf(graph.nodes());
        double sum = 0.0;
        double sumSq = 0.0;
        final double n = graph.nodeCount();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node nd = nc.node();
            final double dist = center.distanceTo(graph.getCenter(nd));
            sum += dist;
            sumSq += dist * dist;
        }

        // Sample variance from the two sums: distances 1, 2 and 3 give mean 2 and (3 * 14 - 36) /
        // (3 * 2) = 1.
        final double mean = sum / n;
        double var = (n * sumSq - sum * sum) / (n * (n - 1));
        // Rounding can make the difference slightly negative; the clamp keeps sqrt defined.
        if (var < 0)
            var = 0;
        final double stdev = Math.sqrt(var);
        final NodeList outliers = new NodeList();
        // With a spread of 0.1 or less, no node counts as an outlier.
        if (stdev > 0.1) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node nd = nc.node();
                final double dist = center.distanceTo(graph.getCenter(nd));
                // A node lies outside the band of two deviations around the mean on either side.
                if (dist < mean - 2 * stdev
                    || dist > mean + 2 * stdev) {
                    outliers.add(nd);
                }
            }
        }
        // Outliers are hidden during the circular pass and unhidden once its circle nodes are
        // read.
        GroupHider hider = new GroupHider(graph);
        hider.hide(outliers);

        CircularPass pass = new CircularPass();
        pass.setUseCenter(true);
        pass.setCenter(center);
        pass.setMarks(marks);
        pass.setBalanced(false);
        // The mean distance serves as both spacing and minimum radius.
        pass.setSpacing(mean);
        pass.setMinRadius(mean);
        pass.setUseCenter(true);

        pass.doLayout(graph);

        final NodeList placed = pass.getCircleNodes();
        hider.unhideAll();
        // Mean distance of the placed circle nodes from their own centroid.
        final Point2 centroid = centroidOf(placed.nodes());
        sum = 0.0;
        final double m = placed.size();
        for (NodeCursor nc = placed.nodes(); nc.ok(); nc.next()) {
            final Node nd = nc.node();
            final double dist = centroid.distanceTo(graph.getCenter(nd));
            sum += dist;
        }
        final double meanPlaced = sum / m;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node nd = nc.node();
            final double dist = centroid.distanceTo(graph.getCenter(nd));
            // Marks every node at or beyond meanPlaced - gap, including outliers outside the
            // circle.
            if (dist >= meanPlaced - gap) {
                marks.setBool(nd, true);
            }
        }
        if (fixedNodes != null) {
            for (Iterator it = fixedNodes.iterator(); it.hasNext();) {
                Node fixed = (Node) it.next();
                marks.setBool(fixed, true);
            }
        }
        currentNodes = new NodeList();

        // A centred placement moves its centre to the circle centroid, and runCircularPass later
        // measures the start angle from it.
        final PlacementStrategy placement = getPlacement();
        if (placement instanceof RadialLayouter.CenteredPlacement) {
            final RadialLayouter.CenteredPlacement centered = (RadialLayouter.CenteredPlacement) placement;
            centered.setCenter(new Point2(centroid.getX(), centroid.getY()));
        }
        // The circle keeps the order that the placement gives the nodes.
        allNodes = new NodeList(placement.orderNodes(graph));
        for (NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next()) {
            final Node nd = nc.node();
            if (marks.getBool(nd))
                currentNodes.append(nd);
        }
    }

    /**
     * Centre of the bounding box of all nodes.
     */
    private Point2 computeCenter() {
        Rectangle2D area = GroupPlacer.getBoundingBox(graph, graph.nodes());
        return new Point2(area.getCenterX(), area.getCenterY());
    }

    /**
     * Rewinds the cursor first, so a cursor that was already walked still counts every node; an
     * empty cursor gives NaN coordinates.
     */
    private Point2 centroidOf(final NodeCursor n) {
        double meanX = 0;
        double meanY = 0;
        for (n.toFirst(); n.ok(); n.next()) {
            final Node nd = n.node();
            meanX += graph.getCenterX(nd);
            meanY += graph.getCenterY(nd);
        }
        meanX /= n.size();
        meanY /= n.size();
        return new Point2(meanX, meanY);
    }

    /**
     * Applies the base radial limit, then stores how far each node was moved in weights for
     * ScaleAdjuster; it relies on weights existing, which holds only inside runCircularPass.
     */
    class RadiusLimiter extends RadialForce {

        public Displacement applyLimit(LayoutItem dp, ForceContext constraint, ForceValue displacement) {
            super.applyLimit(dp, constraint, displacement);
            final Node node = dp.getNode();
            weights.setDouble(node, displacement.getMagnitude());
            return displacement;
        }
    }

    /**
     * Sets the weight of each node in currentNodes, as it stands when applied, back to 1.
     */
    class UnitWeighter implements ForceModifier {

        public void apply(ForceContext context, ForceState state) {
            for (NodeCursor nc = currentNodes.nodes(); nc.ok(); nc.next()) {
                final Node nd = nc.node();
                state.getForce(nd).setWeight(1.0);
            }
        }
    }

    /**
     * Sets each node's force size to its larger side, so a 40 by 10 node counts as 40.
     */
    static class NodeSizeWeighter implements ForceModifier {
        public void apply(ForceContext context, ForceState state) {
            LayoutGraph graph = state.getGraph();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node nd = nc.node();
                state.getForce(nd).setSize(Math.max(graph.getWidth(nd), graph.getHeight(nd)));
            }
        }
    }

    /**
     * Grows the circle radius with the weighted movement of the interior nodes and scales the
     * circle nodes with it.
     */
    class ScaleAdjuster implements ForceModifier {
        /**
         * Step unit and growth threshold; runCircularPass sets it to 0.2 r.
         */
        private double factor;
        /**
         * Current circle radius, grown as the run proceeds.
         */
        private double total;

        public double getFactor() {
            return factor;
        }

        public void setFactor(double factor) {
            this.factor = factor;
        }

        public double getTotal() {
            return total;
        }

        public void setTotal(double total) {
            this.total = total;
        }

        public void apply(ForceContext context, ForceState state) {
            final GraphFlags flags = state.getGraph();
            // Without interior nodes there is nothing to measure.
            final int c = flags.nodeCount() - currentNodes.size();
            if (c <= 0)
                return;
            double sum = 0;
            // Step lengths are divided by the current temperature.
            final double pWeight = 1.0 / state.getTemperature();
            for (NodeCursor nc = flags.nodes(); nc.ok(); nc.next()) {
                final Node nd = nc.node();
                if (marks.getBool(nd))
                    continue;
                // Each interior node adds its recorded displacement times its step length over the
                // temperature.
                final double w = state.getStep(nd).getLength() * pWeight;
                sum += weights.getDouble(nd) * w;
            }
            // Averaged over the number of interior nodes.
            sum /= (flags.nodeCount() - currentNodes.size());
            // Growth fades with progress: factor 20, average 2 and progress 0.25 give 20 * 2 *
            // 0.75 = 30.
            final double fc = factor * sum * (1.0 - context.getProgress());
            // Grows only when the increment reaches at least one factor; the negated test also
            // rejects NaN.
            if (sum == 0 || !(fc >= factor))
                return;
            final double oldTotal = total;
            // The constraint radius and the circle node positions move together: going from 100 to
            // 130 scales every circle node position by 1.3.
            total += fc;
            radius.setRadius(total);
            final double f = total / oldTotal;
            for (NodeCursor nc = currentNodes.nodes(); nc.ok(); nc.next()) {
                final Node nd = nc.node();
                final ForceState.NodeForce vel = state.getForce(nd);
                vel.setPosition(vel.getX() * f,
                         vel.getY() * f, 0);
            }
        }
    }
}
