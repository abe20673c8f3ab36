/*
 * Computes an x-coordinate for every node of a layered graph by running the same block placement
 * four times, once for each combination of left/right and top/bottom orientation, and combining
 * the results. Each pass resets per-node state in initDistances, joins nodes with a median upper
 * neighbour into blocks in alignMedians, and places those blocks against their neighbours in
 * accumulateSpacing, writing one row of costs. Between passes mirrorCoordinates reverses every
 * layer and flipOrientation turns the graph upside down, so a single left-to-right, top-down
 * routine yields all four variants. centerCoordinates finally sets each node's center from the
 * middle two of its four mean-adjusted values. All arrays are indexed by node or edge index, are
 * sized by initArrays, and are dropped by releaseArrays.
 */
package dalrarel.layering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.graph.util.DataMapFactory;

public class NodePlacer
        extends BranchFlags {

    /**
     * Position of each node inside its layer, counted from 0 at the head of the layer list;
     * rebuilt whenever the layer order changes.
     */
    private int[] orderIndex;
    /**
     * Index of the node just before this one in its layer, or -1 for the first node; childIndex
     * holds the node just after, or -1 for the last.
     */
    private int[] parentIndex;
    private int[] childIndex;

    /**
     * Edges marked by markCrossings; alignMedians never aligns a node along a marked edge.
     */
    private boolean[] edgeFlags;
    /**
     * Index of the first node of the block a node belongs to, i.e. the node in the lowest-indexed
     * layer of that block.
     */
    private int[] rootIndex;
    /**
     * threadIndex[v] contains the next node of the block containing v. The
     * blocks form circular lists that lead back to their root.
     */
    private int[] threadIndex;
    /**
     * costs[k] holds the x-coordinates computed in the k-th pass.
     */
    private double[][] costs;
    /**
     * Smallest shift found for each class, indexed by the class representative; Double.MAX_VALUE
     * means no shift was found.
     */
    private double[] minCosts;
    /**
     * Class representative of each block root; starts as the root itself and is merged into its
     * predecessor's class by placeBlock.
     */
    private int[] groupIndex;
    /**
     * Marks block roots already walked by propagateMinCost, so each block is scanned at most once
     * per pass.
     */
    private boolean[] visited;
    /**
     * Port x of the aligned edge at its target (targetOffsets) and source (sourceOffsets);
     * placeBlock shifts nodes within a block by these so the aligned ports line up vertically.
     */
    private double[] targetOffsets;
    private double[] sourceOffsets;
    /**
     * Width of each node; half of two neighbours' widths is the least gap between their centers.
     */
    private double[] nodeSizes;
    /**
     * Value from portOffsetOf for each node that has a successor in its layer, added to the gap
     * before that successor; the last node of a layer keeps 0.
     */
    private double[] portOffsets;

    /**
     * Requires the graph field to hold the graph these layers belong to. The four rows of costs
     * are read back only by centerCoordinates, so every pass must finish before it runs.
     */
    protected void placeNodes(NodeList[] xs, NodeMap2 nodeMap) {
        LayoutGraph graph = this.graph;

        assignRanks(graph, xs);
        initArrays(graph, xs);

        // Crossings are marked once for all four passes; alignMedians later reads edgeFlags
        // directly to skip the marked edges.
        markCrossings(xs, DataMapFactory.createMap(edgeFlags), crossings,
                orderIndex);

        //compute x-coordinates downwards, left-aligned
        initDistances(graph, costs[0]);
        // Pass 0: computed on the layers as given.
        alignMedians(graph, xs);
        accumulateSpacing(graph, costs[0], xs);
        // Mirroring here means pass 1 works on reversed layers and mirrored ports.
        mirrorCoordinates(xs);

        //compute x-coordinates downwards, right-aligned
        initDistances(graph, costs[1]);
        alignMedians(graph, xs);
        accumulateSpacing(graph, costs[1], xs);
        mirrorCoordinates(xs);
        // costs[1] was computed in mirrored x, so negating it brings it back into the original
        // direction; the mirror just above has already restored the layer order.
        negateValues(costs[1]);
        // Turns the graph upside down so passes 2 and 3 place nodes bottom-up.
        flipOrientation(xs);

        //compute x-coordinates upwards, left-aligned
        initDistances(graph, costs[2]);
        alignMedians(graph, xs);
        accumulateSpacing(graph, costs[2], xs);
        mirrorCoordinates(xs);

        //compute x-coordinates upwards, right-aligned
        initDistances(graph, costs[3]);
        alignMedians(graph, xs);
        accumulateSpacing(graph, costs[3], xs);
        mirrorCoordinates(xs);
        // Same correction as for pass 1, then the second flip restores the original orientation
        // and layer order.
        negateValues(costs[3]);
        flipOrientation(xs);
        centerCoordinates(graph);
    }

    /**
     * Stops as soon as halt is set, leaving the rest of the array unchanged.
     */
    void negateValues(double[] a) {
        for (int i = 0; i < a.length; ++i) {
            a[i] = -a[i];
            if (halt) {
                break;
            }
        }
    }

    /**
     * Reverses every layer, rebuilds orderIndex, parentIndex and childIndex for the new order,
     * reverses each node's upper and lower edge lists and negates every port x, so the next pass
     * sees the drawing mirrored left to right.
     */
    void mirrorCoordinates(NodeList[] xs) {
        int i = 0;
        while (i < xs.length) {
            xs[i].reverse();
            i++;
            if (halt) {
                break;
            }
        }
        if (!halt) {
            i = 0;
        }

        // for all layers
        layers:
        for (; i < xs.length; ++i) {

            //for all nodes in layer i from left to right
            int nodeIndexPos = 0;
            // Same neighbour bookkeeping as initArrays, now for the reversed list.
            Node current = null;
            Node previous = null;
            NodeCursor nc = xs[i].cursor();
            while (nc.ok()) {
                current = nc.current();
                int idx = current.index();

                //assign new node index for current node
                orderIndex[idx] = nodeIndexPos++;
                if (halt) {
                    break layers;
                }

                //change left and right neighbours for every node
                parentIndex[idx] = (previous != null) ? previous.index() : -1;
                childIndex[idx] = -1;
                if (previous != null) {
                    childIndex[previous.index()] = idx;
                    portOffsets[previous.index()] = portOffsets[idx];
                }
                previous = current;

                //reverse the order of the upper edges
                int count = current.upperCount();
                // act is read before each reroute so the walk continues from the moved edge's old
                // neighbour; count - 1 moves suffice because the original first edge needs no
                // move.
                if (count > 1) {
                    Edge first = current.upperFirst();
                    Edge act = current.upperLast();
                    while (count > 1) {
                        Edge prev = act;
                        act = act.prevInEdge();
                        graph.reroute(prev, prev.prevOutEdge(), first, 1, 0);
                        count--;
                        if (halt) {
                            break;
                        }
                    }
                }

                //reverse the order of the lower edges
                count = current.lowerCount();
                if (count > 1) {
                    Edge first = current.lowerFirst();
                    Edge act = current.lowerLast();
                    while (count > 1) {
                        Edge prev = act;
                        act = act.prevOutEdge();
                        graph.reroute(prev, first, prev.prevInEdge(), 0, 1);
                        count--;
                        if (halt) {
                            break;
                        }
                    }
                }
                nc.next();
                if (halt) {
                    break;
                }
            }
            if (halt) {
                break;
            }
        }

        // mirror the port coordinates of all edges in the x direction
        EdgeCursor ec = graph.edges();
        // Port x values are negated so the offsets alignMedians reads match the mirrored order.
        while (ec.ok()) {
            Edge e = ec.current();
            Point2 pt = graph.sourcePoint(e);
            graph.setSourcePoint(e, new Point2(-pt.x(), pt.y()));
            pt = graph.targetPoint(e);
            graph.setTargetPoint(e, new Point2(-pt.x(), pt.y()));
            ec.next();
            if (halt) {
                break;
            }
        }
    }

    // turns the drawing upside down: swaps the ports of all edges and reverses the layer order
    void flipOrientation(NodeList[] xs) {

        // Swapping the two port points after reversing keeps each point at the same node it was
        // attached to.
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            Edge e = ec.current();
            graph.reverseEdge(e);
            Point2 pt1 = graph.sourcePoint(e);
            Point2 pt2 = graph.targetPoint(e);
            graph.setTargetPoint(e, pt1);
            graph.setSourcePoint(e, pt2);
            ec.next();
            if (halt) {
                break;
            }
        }

        // Refilling xs from the tail of zircus reverses the order of the layers in place.
        NodeList2 zircus = new NodeList2(xs);
        for (int i = 0; i < xs.length; i++) {
            xs[i] = (NodeList) zircus.removeLast();
            if (halt) {
                break;
            }
        }

        // After every edge is reversed, the edge lists are sorted again by orderIndex through the
        // two OrderNode comparators, so alignMedians can still count edges in layer order.
        OrderNode lastNode =
                new OrderNode(orderIndex, (byte) 6);
        OrderNode firstNode =
                new OrderNode(orderIndex, (byte) 5);
        graph.sortEdges(lastNode, firstNode);
    }

    /**
     * Must run once before the four passes: it sizes every array from the current node and edge
     * counts and records the initial order, neighbours and widths.
     */
    protected void initArrays(GraphFlags d, NodeList[] xs) {
        //get information about the graph: number of nodes etc.
        int numberOfNodes = d.nodeCount();
        int numberOfEdges = d.edgeCount();
        orderIndex = new int[numberOfNodes];
        parentIndex = new int[numberOfNodes];
        childIndex = new int[numberOfNodes];
        rootIndex = new int[numberOfNodes];
        threadIndex = new int[numberOfNodes];
        groupIndex = new int[numberOfNodes];
        nodeSizes = new double[numberOfNodes];
        portOffsets = new double[numberOfNodes];
        // One row per pass, filled by accumulateSpacing and combined by centerCoordinates.
        costs = new double[4][numberOfNodes];
        minCosts = new double[numberOfNodes];
        targetOffsets = new double[numberOfNodes];
        sourceOffsets = new double[numberOfNodes];
        visited = new boolean[numberOfNodes];
        edgeFlags = new boolean[numberOfEdges];

        // assign to every node in the layering its order index and its
        // left and right neighbours
        layers:
        for (int i = 0; i < xs.length; ++i) {
            //for all nodes in layer i from left to right
            int nodeIndexPos = 0;
            // previous trails current by one node, so each node gets its predecessor and the
            // predecessor gets it as successor.
            Node current = null;
            Node previous = null;
            NodeCursor nc = xs[i].cursor();
            while (nc.ok()) {
                current = nc.current();
                int idx = current.index();

                //assign new node index for current node
                orderIndex[idx] = nodeIndexPos++;
                if (halt) {
                    break layers;
                }

                //change left and right neighbours for every node
                parentIndex[idx] = (previous != null) ? previous.index() : -1;
                childIndex[idx] = -1;
                if (previous != null) {
                    childIndex[previous.index()] = idx;
                    portOffsets[previous.index()] = portOffsetOf(previous);
                }
                // Widths are read once here; mirroring and flipping do not change them.
                nodeSizes[idx] = graph.getWidth(current);
                previous = current;

                nc.next();
            }
            if (halt) {
                break;
            }
        }
        // Sorts incident edge lists by the orderIndex values just assigned, which alignMedians
        // relies on when it counts edges to reach a median.
        d.sortEdges(new LayerOrder.IndexComparator(orderIndex, true),
                new LayerOrder.IndexComparator(orderIndex, false));
    }

    /**
     * Called at the start of each pass, so no block, class, shift or visit mark carries over from
     * the previous pass.
     */
    protected void initDistances(GraphFlags d, double[] distances) {

        NodeCursor nc = d.nodes();
        while (nc.ok()) {
            Node v = nc.current();
            int i = v.index();

            /* every node starts as the root of its own block and class */
            rootIndex[i] = i;
            threadIndex[i] = i;
            // Double.MAX_VALUE marks a node as not placed yet; accumulateSpacing and placeBlock
            // test for it.
            distances[i] = Double.MAX_VALUE;
            groupIndex[i] = i;
            minCosts[i] = Double.MAX_VALUE;
            visited[i] = false;
            sourceOffsets[i] = targetOffsets[i] = 0;

            nc.next();
            if (halt) {
                break;
            }
        }
    }

    /**
     * Marks the edges of the layers whose opposite node lies outside the
     * range bounded by the neighbouring inner segments.
     */
    public static
    void markCrossings(NodeList[] layers, EdgeData marked, NodeMap nodeLabel, int[] subdivIndex) {
        // Layers 0, 1 and the last are skipped. For each layer, nodes are scanned in runs ending
        // at a node whose single upper neighbour also has a nodeLabel entry, or at the layer's
        // last node; the edges of a run to opposite nodes whose subdivIndex lies outside the
        // bounds set by the previous and current run end are marked.
        for (int i = 2; i < layers.length - 1; i++) {
            int lastPossLastRun = -1;
            int lastRight = 0;
            int lastPossThisRun = 0;
            NodeCursor p = layers[i].cursor();

            //for every node in the layer
            NodeCursor n = layers[i].cursor();
            while (n.ok()) {
                Node node = n.current();

                Node last = null;
                boolean solo = false;
                if (node.upperCount() == 1) {
                    last = node.upperLast().opposite(node);
                    solo = nodeLabel.get(last) != null && nodeLabel.get(node) != null;
                }

                if (lastPossThisRun == layers[i].size() - 1 || solo) {
                    // Upper bound of the run: the rank of the segment's upper node, or the size of
                    // the layer above when the run ends at the layer's end.
                    int possRightNeighb =
                            ((solo) ? subdivIndex[last.index()] : layers[i
                                    - 1].size());
                    // Example: above layer of 5 nodes with one segment ending at rank 2; the first
                    // run has bounds -1 and 2, so its edges to ranks 3 and 4 are marked, and the
                    // next run starts with lower bound 2.
                    while (lastRight <= lastPossThisRun) {

                        //for every adjacent edge
                        for (EdgeCursor outEdge = p.current()
                                .inEdges(); outEdge.ok(); outEdge
                                     .next()) {

                            int adjRank = subdivIndex[outEdge.current().opposite(p.current()).index()];
                            if (adjRank < lastPossLastRun
                                    || adjRank > possRightNeighb) {
                                marked.setBool(outEdge.current(), true);
                            }
                            if (halt) {
                                break;
                            }
                        }

                        p.next();
                        lastRight++;
                        if (halt) {
                            break;
                        }
                    }
                    // The current upper bound becomes the lower bound of the next run.
                    lastPossLastRun = possRightNeighb;
                }
                lastPossThisRun++;
                n.next();
                if (halt) {
                    return;
                }
            }
            if (halt) {
                return;
            }
        }
    }

    /**
     * Aligns every node with one of its median upper neighbours into a block.
     */
    public void alignMedians(LayoutGraph g, NodeList[] xs) {
        int top;
        for (int i = 1; i < xs.length; ++i) {
            // Rank in the layer above of the last node aligned to; it only grows within a layer,
            // so alignments in one layer never cross.
            int lastMedianRank = -1;
            EdgeBend firstN;
            for (firstN = xs[i].firstLink(); firstN != null; firstN = firstN
                    .next()) {
                Node n = (Node) firstN.value();
                int nIdx = n.index();
                top = n.upperCount();
                if (halt) {
                    break;
                }
                if (top == 0) {
                    continue;
                }

                /*
                 * For an odd degree both medians denote the same edge.
                 */
                int lowerMedianIndex = (int) Math.floor((top + 1.0) / 2.0);
                // Example: four upper edges give medians 2 and 3; three give 2 for both. Counting
                // starts at upperLast as 1 and moves back with prevInEdge.
                int upperMedianIndex = (int) Math.ceil((top + 1.0) / 2.0);

                int j = 1;
                Edge currEdge = n.upperLast();
                while (j < lowerMedianIndex) {
                    j++;
                    currEdge = currEdge.prevInEdge();
                    if (halt) {
                        break;
                    }
                }

                boolean aligned = false;
                // Tries the lower median first and stops at the first successful alignment.
                while (j <= upperMedianIndex) {

                    if (aligned) {
                        break;
                    }

                    EdgeLayout el = graph.edgeLayout(currEdge);
                    Node opposite = currEdge.opposite(n);
                    int oppositeIndex = opposite.index();
                    // n must still be alone in its block, the edge unmarked, and the upper node
                    // right of the last one used.
                    if ((threadIndex[nIdx] == n.index())
                            && !edgeFlags[currEdge.index()]
                            && ((lastMedianRank) < orderIndex[oppositeIndex])) {
                        lastMedianRank = orderIndex[oppositeIndex];

                        // Because the rank check stops two nodes of a layer from picking the same
                        // upper node, opposite is still the tail of its block and its thread can
                        // be redirected to n.
                        threadIndex[oppositeIndex] = n.index();
                        rootIndex[nIdx] = rootIndex[oppositeIndex];
                        //the last node of the block points back to its root
                        threadIndex[nIdx] = rootIndex[nIdx];
                        aligned = true;
                        // Port x at both ends is kept so placeBlock can keep this edge vertical.
                        sourceOffsets[oppositeIndex] = el.getSourcePoint().x();
                        targetOffsets[nIdx] = el.getTargetPoint().x();
                    }

                    currEdge = currEdge.prevInEdge();
                    j++;
                    if (halt) {
                        break;
                    }
                }

            }
            if (halt) {
                return;
            }
        }

    }

    protected void accumulateSpacing(LayoutGraph graph, double[] distances,
                                     NodeList[] xs) {

        /* place every block that has not been placed yet, starting at its root */
        for (int i = xs.length - 1; i >= 0; --i) {
            // Layers are taken from last to first; roots already placed through a neighbour's
            // recursion are skipped by the MAX_VALUE test.
            NodeList l = xs[i];
            EdgeBend firstN;
            for (firstN = l.firstLink(); firstN != null; firstN = firstN
                    .next()) {
                Node n = (Node) firstN.value();
                int nIdx = n.index();

                if (rootIndex[nIdx] == nIdx) {
                    if (distances[nIdx] == Double.MAX_VALUE) {
                        placeBlock(nIdx, distances);
                    }
                }
                if (halt) {
                    break;
                }
            }
            if (halt) {
                break;
            }
        }

        /* compute the minimal distances between neighbouring classes */
        for (int i = 0; i < xs.length; i++) {
            NodeList l = xs[i];
            NodeCursor lc = l.cursor();
            if (lc.ok()) {
                int first = xs[i].cursor().current().index();
                // Only the first node of each layer starts a scan, and only if it is its own class
                // representative and has not been scanned yet.
                if (groupIndex[rootIndex[first]] == first && !visited[first]) {
                    visited[first] = true;
                    propagateMinCost(first, distances);
                }
            }
            if (halt) {
                break;
            }
        }

        /* shift every node by the minimal distance of its class */
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            int i = nc.current().index();
            // A node moves by its class's shift, found through its block root; classes with no
            // shift stay where placeBlock put them.
            double d = minCosts[groupIndex[rootIndex[i]]];
            if (d < Double.MAX_VALUE) {
                distances[i] += d;
            }
            nc.next();
            if (halt) {
                break;
            }
        }
    }

    /**
     * One suspended call of placeBlock: state is the resume point, offset the x of current
     * relative to the root, first tells whether no bound has been set yet, and parent and
     * parentRoot belong to the predecessor being handled.
     */
    private static final class BlockFrame {
        final int start;
        byte state;
        int current;
        double offset;
        boolean first;
        int parent;
        int parentRoot;

        BlockFrame(int start) {
            this.start = start;
        }
    }

    /**
     * Places the block rooted at nIdx against the blocks of its nodes' predecessors, keeping an
     * explicit stack of frames instead of recursing, so chains of predecessor blocks do not deepen
     * the call stack.
     */
    private void placeBlock(int nIdx, double[] distances) {
        List stack = new ArrayList(50);
        stack.add(new BlockFrame(nIdx));
        while (!stack.isEmpty()) {
            BlockFrame frame = (BlockFrame) stack.get(stack.size() - 1);
            // Cases fall through on purpose; continue resumes the frame on top, which is a freshly
            // pushed predecessor block whenever one was pushed.
            switch (frame.state) {
                case 0:
                    distances[frame.start] = 0.0;
                    frame.offset = 0.0;
                    frame.first = true;
                    frame.current = frame.start;
                    frame.state = 1;
                case 1:
                    if (frame.current != frame.start)
                        frame.offset -= targetOffsets[frame.current];
                    // A node at order position 0 has no predecessor and adds no bound.
                    if (orderIndex[frame.current] <= 0) {
                        frame.state = 4;
                        continue;
                    }
                    frame.state = 2;
                case 2:
                    frame.parent = parentIndex[frame.current];
                    frame.parentRoot = rootIndex[frame.parent];
                    // An unplaced predecessor block is placed first; this frame resumes at state 3
                    // once that frame is popped.
                    if (distances[frame.parentRoot] == Double.MAX_VALUE) {
                        stack.add(new BlockFrame(frame.parentRoot));
                        frame.state = 3;
                        if (!halt)
                            continue;
                    }
                    frame.state = 3;
                case 3:
                    int parentRoot = frame.parentRoot;
                    int origin = frame.start;
                    int parent = frame.parent;
                    // A block joins the class of the first predecessor block it meets; bounds from
                    // predecessors in other classes are left to propagateMinCost.
                    if (groupIndex[origin] == origin)
                        groupIndex[origin] = groupIndex[parentRoot];
                    if (groupIndex[origin] == groupIndex[parentRoot]) {
                        // Example: predecessor at 10, widths 20 and 30, port offset 5, offset 0
                        // gives d = 10 + 25 + 5 - 0 = 40; subtracting offset turns a bound on
                        // current into one on the root.
                        double d =
                                distances[parent]
                                        + (0.5 * (nodeSizes[parent] + nodeSizes[frame.current]))
                                        + portOffsets[parent] - frame.offset;
                        // The first bound replaces the 0 set in state 0; later ones can only push
                        // the root further right.
                        if (frame.first) {
                            distances[origin] = d;
                            frame.first = false;
                            if (halt) {
                                distances[origin] = Math.max(distances[origin], d);
                            }
                        } else {
                            distances[origin] = Math.max(distances[origin], d);
                        }
                    }
                    frame.state = 4;
                case 4:
                    // offset grows by sourceOffsets and shrinks by the next node's targetOffsets,
                    // matching the x each node gets in state 5.
                    frame.offset += sourceOffsets[frame.current];
                    frame.current = threadIndex[frame.current];
                    if (frame.current != frame.start) {
                        frame.state = 1;
                        if (!halt)
                            continue;
                    }
                    frame.state = 5;
                case 5:
                    // Example: root at 40, sourceOffsets[root] 3, next node's targetOffsets 1
                    // gives the next node 40 + 3 - 1 = 42.
                    double xcoord = 0;
                    int tmp = frame.start;
                    do {
                        if (tmp != frame.start)
                            xcoord -= targetOffsets[tmp];
                        distances[tmp] = distances[frame.start] + xcoord;
                        xcoord += sourceOffsets[tmp];
                        tmp = threadIndex[tmp];
                    } while (tmp != frame.start);
                    frame.state = -1;
                    stack.remove(stack.size() - 1);
                    break;
                default:
                    stack.remove(stack.size() - 1);
            }
        }
    }

    /**
     * Walk position in a block's thread circle; next is the node to handle in the following step.
     */
    private static class ScanFrame {
        final int start;
        int next;

        ScanFrame(int start) {
            this.start = start;
            this.next = start;
        }
    }

    /**
     * Depth-first walk over blocks of one class through each node's successor. A successor in
     * another class yields the free gap, plus that class's shift if one is known, and minCosts of
     * this class keeps the smallest; a successor in the same class leads into its block unless
     * visited.
     */
    private void propagateMinCost(int nIdx, double[] distances) {
        ArrayList stack = new ArrayList();
        stack.add(new ScanFrame(nIdx));
        while (stack.size() > 0) {
            ScanFrame d = (ScanFrame) stack.get(stack.size() - 1);
            int last = d.next;
            int current = d.start;
            // The frame is popped when its thread returns to the start, but last is still handled
            // in this iteration.
            d.next = threadIndex[last];
            if (d.next == current) {
                stack.remove(stack.size() - 1);
            }

            int leftNeighbor = childIndex[last];
            if (leftNeighbor < 0) {
                continue;
            }

            int nIdx2 = groupIndex[rootIndex[leftNeighbor]];
            if (nIdx2 != groupIndex[current]) {
                // Example: last at 0 and successor at 50, both 20 wide, port offset 0, give 50 - 0
                // - 0 - 20 = 30.
                double dist =
                        distances[leftNeighbor] - distances[last]
                                - portOffsets[last]
                                - 0.5 * (nodeSizes[last] + nodeSizes[leftNeighbor]);
                if (minCosts[nIdx2] != Double.MAX_VALUE) {
                    dist += minCosts[nIdx2];
                }
                minCosts[groupIndex[current]] =
                        Math.min(minCosts[groupIndex[current]], dist);
                if (!halt) {
                    continue;
                }
            }
            int root = rootIndex[leftNeighbor];
            if (visited[root]) {
                continue;
            }
            visited[root] = true;
            stack.add(new ScanFrame(root));
            if (halt) {
                break;
            }
        }
    }

    /**
     * Sets only x of each center; y is copied from the current center.
     */
    protected void centerCoordinates(LayoutGraph graph) {

        // first calculate average x-position
        double[] d = { 0, 0, 0, 0 };
        double[] avg = { 0, 0, 0, 0 };
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            Node n = nc.current();
            int index = n.index();
            avg[0] += costs[0][index];
            avg[1] += costs[1][index];
            avg[2] += costs[2][index];
            avg[3] += costs[3][index];
            nc.next();
            if (halt) {
                break;
            }
        }
        if (!halt) {
            // With no nodes the averages become NaN, but the second loop then has no node to
            // place.
            avg[0] /= graph.numberOfNodes();
            avg[1] /= graph.numberOfNodes();
            avg[2] /= graph.numberOfNodes();
            avg[3] /= graph.numberOfNodes();
        }

        // place each node to a x-coord approximating its center
        // From the four positions of each node we select
        // the average positions of the inner two
        nc = graph.nodes();
        while (nc.ok()) {
            Node n = nc.current();
            int index = n.index();
            Point2 center = graph.center(n);
            d[0] = costs[0][index] - avg[0];
            d[1] = costs[1][index] - avg[1];
            d[2] = costs[2][index] - avg[2];
            d[3] = costs[3][index] - avg[3];
            // d is overwritten for every node before sorting, so no order carries over; after
            // sorting d[1] and d[2] are the middle two values.
            Arrays.sort(d);
            // Example: -4, 2, 6, 10 give (2 + 6) / 2 = 4.
            double x = (d[1] + d[2]) / 2;
            graph.setCenter(n, new Point2(x, center.y()));
            nc.next();
            if (halt) {
                break;
            }
        }
    }

    /**
     * Drops every array after placement so it can be collected; any later pass needs initArrays
     * again.
     */
    protected void releaseArrays() {
        super.releaseArrays();
        orderIndex = null;
        parentIndex = null;
        nodeSizes = null;
        portOffsets = null;
        childIndex = null;

        edgeFlags = null;
        rootIndex = null;
        threadIndex = null;
        costs = null;
        minCosts = null;
        groupIndex = null;
        visited = null;
        sourceOffsets = null;
        targetOffsets = null;
    }

}
