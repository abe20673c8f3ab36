/*
 * Moves the ends of orthogonal edge paths onto separate parallel tracks, so that edges leaving the
 * same side of a node do not share one. doLayout first runs any core layouter, records a state per
 * edge, splits long self-loops at a helper node, and has a SightBuilder cut the free space beside
 * the nodes into sights. It then links crossing vertical and horizontal sights into an
 * intersection graph and files each path segment under the sight it runs in. Next, node by node
 * and side by side, taken from a priority queue, resolveQueuedEdges turns a side's sights into
 * slots and builds a work graph linking slots to free edge ends, and assignChains matches them
 * under a length capacity check before moving the ends. Finally the split self-loops are joined
 * again and the per-run maps are released; the selection mode can limit the work to selected nodes
 * or to sides holding selected edges.
 */
package dalrarel.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.graph.geom.LabelPositionCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Segment;
import dalrarel.lib.util.queue.IntPriorityQueue;

/**
 * Most routing state lives in fields that doLayout fills step by step; the helper methods read
 * them and assume the earlier steps of the same call have run.
 */
class OrthogonalEdgeRouter extends AbstractLayouter
{
    /**
     * Selection modes for setSelectionMode: with 2 only node sides that carry a selected edge are
     * reworked, with 4 only selected nodes, and any other value, such as 0, reworks every node.
     */
    public static final byte SELECTION_NONE = 0;
    public static final byte SELECTION_NODES = 4;
    public static final byte SELECTION_EDGES = 2;
    /**
     * The graph of the current doLayout call; it is set only after the empty-graph check.
     */
    private LayoutGraph graph;
    /**
     * Maps each path Segment to the Sight it runs in; moveEdgeEnd and resyncSegments move entries
     * to new Segment objects and set the old keys to null.
     */
    private GraphView segmentOwners;
    /**
     * Marks workGraph nodes, slots and edge ends alike, that assignChains has settled.
     */
    private NodeMap routedEdges;
    /**
     * Marks workGraph edges chosen as slot-to-edge bindings; only these survive the pruning in
     * assignChains and resolveLeaves.
     */
    private EdgeData keepFlags;
    /**
     * Maps each workGraph node to its ChainNode.
     */
    private NodeMap chainNodes;
    /**
     * Work graph linking the slots and the free edge ends of one node side; it is cleared after
     * each side, while its node and edge maps live for the whole run.
     */
    private GraphFlags workGraph;
    /**
     * Edges whose path could not be matched to sights in routeEdge; they get no edge node in the
     * track passes.
     */
    private EdgeData skipped;
    /**
     * Edge map from each edge to its NodeState, which keeps per-end fixed, assigned and done flags
     * and the edge's list of path segments.
     */
    private EdgeData nodeStates;
    /**
     * The vertical and horizontal sights from the SightBuilder.
     */
    private NodeList2 verticalNodes;
    private NodeList2 horizontalNodes;
    /**
     * For a sight, the nodes next to it by side, read through EdgeSights lists that hold Node
     * values here.
     */
    private NodeMap2 nodeSights;
    /**
     * For a node, its sights by side, read as the EdgeSights lists top, bottom, left and right.
     */
    private NodeMap2 edgeSights;
    /**
     * For a vertical sight, the list of sights tested in mapEdgesToBoxes for crossing it.
     */
    private NodeMap2 nodeSegments;
    /**
     * From a sight to its node in the intersection graph built by mapEdgesToBoxes.
     */
    private SightNodeMap nodeToEdge;
    /**
     * Node map of that intersection graph back to the sights, the reverse of nodeToEdge.
     */
    private NodeMap edgeToSight;
    /**
     * Node map to EdgeSides during a track pass; it is disposed when the pass ends.
     */
    private NodeMap routeInfos;
    /**
     * Capacity list of the side that assignChains is working on.
     */
    private NodeList2 pendingSegments;
    /**
     * In the switches below code 1 selects the top list, 2 the bottom, 8 the left and 4 the right,
     * matching side indexes 0 to 3 through the arrays {1, 2, 8, 4}.
     */
    private static final byte DIR_LEFT = 1;
    private static final byte SIZE_10 = 10;
    private static final byte DIR_UP = 2;
    private static final byte SIZE_20 = 20;
    private static final byte DIR_RIGHT = 8;
    private static final byte SIZE_80 = 80;
    private static final byte DIR_DOWN = 4;
    private static final byte SIZE_40 = 40;
    /**
     * The same 0.01 tolerance appears as a literal in both classifySide methods to decide whether
     * a segment is vertical or horizontal.
     */
    private static final double EPSILON = 0.01;
    /**
     * Set through applyOption("addS"); when true, computeSlots adds free slots before, between and
     * after the existing tracks, not only reserved ones at the tracks.
     */
    boolean addSightLines;
    /**
     * Set through applyOption("TT"); when true, each track pass runs a second round over the same
     * nodes after setting the sights' flags.
     */
    boolean useTT;
    /**
     * When true, free slots come from grid points (gridOrigin, gridStep) instead of steps of twice
     * sightMargin, spacing is the gap kept past other placements, and five times spacing goes to
     * the SightBuilder.
     */
    boolean useCustomSpacing;
    Point2 gridOrigin;
    int spacing;
    int gridStep;
    /**
     * Half the distance between neighbouring free slots: slots are placed 2 * sightMargin apart
     * and at least sightMargin inside a sight's ends.
     */
    double sightMargin;
    byte selectionMode;
    /**
     * Data provider keys that doLayout checks for the node and edge selection modes.
     */
    Object selectedNodesKey = Layouter.SELECTED_NODES;
    Object selectedEdgesKey = Layouter.SELECTED_EDGES;
    /**
     * Helper nodes made by splitLongEdges; the set keeps them unique and the list keeps their
     * order for mergeSplitEdges.
     */
    Set newEdgeSet;
    List newEdgeList;

    /**
     * Runs the routing pass on graph in place. The core layouter runs first, so routing works on
     * its output, and an empty graph ends the call there. Edge states, split self-loops, sights
     * and segment owners are set up in that order, the track pass chosen by the selection mode
     * runs, and then the self-loops are joined and the per-run maps released.
     */
    public void doLayout(LayoutGraph graph)
    {
        // RouterSettings.flag is read into a local at the start of most methods; the comments
        // describe the path taken when it is 0, while a nonzero value makes many loops leave after
        // their first step.
        int flag = RouterSettings.flag;
        // The needed provider is checked before anything else runs, so a missing one throws
        // IllegalStateException before the core layouter or any change to the graph.
        if(selectionMode == 2)
        {
            Object key = selectedEdgesKey;
            if(graph.getDataProvider(key) == null)
                throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
        } else
        if(selectionMode == 4)
        {
            Object key = selectedNodesKey;
            if(graph.getDataProvider(key) == null)
                throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
        }
        Layouter coreLayouter = getCoreLayouter();
        if(coreLayouter != null)
            coreLayouter.doLayout(graph);
        // An empty graph returns here, after the core layouter but before any routing state is set
        // up.
        if(graph.nodeCount() == 0)
            return;
        this.graph = graph;
        nodeStates = graph.createEdgeMap();
        EdgeCursor z = graph.edges();
        // The loop records one NodeState per edge and then falls through once to the set-up steps.
        // mapEdgesToBoxes reads the sight lists initSightBuilder stores, and routeAllEdges reads
        // the maps mapEdgesToBoxes builds, so those three must stay in this order.
        while(true)
        {
            if(z.ok())
            {
                Edge h = z.edge();
                nodeStates.set(h, new NodeState(h));
                z.next();
                if(flag != 0)
                    break;
                if(flag == 0)
                    continue;
            }
            // applyFixedSides reads the states just made, so it must come after the loop.
            applyFixedSides();
            workGraph = new GraphFlags();
            chainNodes = workGraph.createNodeMap();
            routedEdges = workGraph.createNodeMap();
            keepFlags = workGraph.createEdgeMap();
            segmentOwners = new GraphView();
            // skipped is created before splitLongEdges adds edges and is filled by routeAllEdges.
            skipped = graph.createEdgeMap();
            splitLongEdges(graph);
            initSightBuilder();
            mapEdgesToBoxes();
            routeAllEdges();
            break;
        }
// With mode 2 the switch falls out to assignRemainingTracks and then skips assignTracks; mode 4
// runs assignSelectedTracks only; any other mode reaches assignTracks, which works on every node.
label2:
        {
label3:
            {
                switch(selectionMode)
                {
                case 2:
                    break;

                case 4:
                    assignSelectedTracks();
                    if(flag != 0)
                        break;
                    break label2;

                default:
                    break label3;
                }
                assignRemainingTracks();
                if(flag == 0)
                    break label2;
            }
            assignTracks();
        }
        // splitLongEdges changed the caller's graph by adding helper nodes and edges;
        // mergeSplitEdges removes them before the maps are released.
        mergeSplitEdges();
        graph.disposeEdgeMap(skipped);
        graph.disposeEdgeMap(nodeStates);
        nodeToEdge = null;
        edgeSights = null;
        nodeSights = null;
        nodeSegments = null;
        edgeSights = null;
        horizontalNodes = null;
        verticalNodes = null;
        edgeToSight = null;
    }

    /**
     * Accepts any graph unless a core layouter is set, in which case its answer is passed through.
     */
    public boolean canLayout(LayoutGraph graph)
    {
        Layouter coreLayouter = getCoreLayouter();
        return coreLayouter == null ? true : coreLayouter.canLayout(graph);
    }

    /**
     * Only 2 and 4 change what doLayout does; both also need the matching data provider, or
     * doLayout throws IllegalStateException.
     */
    public void setSelectionMode(byte mode)
    {
        selectionMode = mode;
    }

    /**
     * Copies fixed label positions into the edge states: a fixed source or target LabelPosition
     * fixes that end of the edge. For an edge with no bend points where exactly one end is fixed,
     * the other end is passed to unfix with true as its second argument.
     */
    private void applyFixedSides()
    {
        int flag = RouterSettings.flag;
        EdgeCursor z = graph.edges();
        while(z.ok())
        {
            Edge h = z.edge();
            NodeState s1 = (NodeState)nodeStates.get(h);
            LabelPosition k1 = LabelPosition.forSource(graph, h);
            LabelPosition k2 = LabelPosition.forTarget(graph, h);
            if(k1 != null && k1.isFixed())
                s1.fix(true, true);
            if(k2 != null && k2.isFixed())
                s1.fix(false, true);
            boolean noPoints = graph.getPoints(h).size() == 0;
// The two tests cannot both hold, so at most one unfix call happens per edge.
label2:
            {
                if(noPoints && s1.isFixed(true) && !s1.isFixed(false))
                {
                    s1.unfix(false, true);
                    if(flag == 0)
                        break label2;
                }
                if(noPoints && !s1.isFixed(true) && s1.isFixed(false))
                    s1.unfix(true, true);
            }
            z.next();
            if(flag != 0)
                break;
        }
    }

    /**
     * Maps side codes around the cycle 1 to 4, 4 to 2, 2 to 8 and 8 to 1, so four calls give back
     * the start value; any other code, including combined bits, throws IllegalArgumentException
     * with the code as message.
     */
    byte swapAxisSide(byte side)
    {
        switch(side)
        {
        case 1:
            return 4;

        case 2:
            return 8;

        case 4:
            return 2;

        case 8:
            return 1;

        default:
            throw new IllegalArgumentException("" + side);
        }
    }

    /**
     * Builds an intersection graph over the sights: each sight whose min differs from its max gets
     * a node, and each vertical sight gets an edge to each sight in its nodeSegments list that
     * already has a node and whose rectangle intersects its own. findNextSegment,
     * findAdjacentSights and collectCrossings walk this graph from one sight to the ones it
     * crosses. Horizontal sights are mapped first, so they are all available when the vertical
     * ones look for partners.
     */
    private void mapEdgesToBoxes()
    {
        int flag = RouterSettings.flag;
        GraphFlags d = new GraphFlags();
        if(edgeToSight != null)
            d.disposeNodeMap(edgeToSight);
        edgeToSight = d.createNodeMap();
        nodeToEdge = new SightNodeMap();
        int count = 0;
        Cursor2 g1 = horizontalNodes.cursor();
        int i2;
        while(true)
        {
            if(g1.ok())
            {
                count++;
                RectNode k1 = (RectNode)g1.current();
                double d1 = k1.getMin();
                double d2 = k1.getMax();
                // i2 is the sign of min minus max; zero means a sight without extent, which gets
                // no node and so can never be reached through the intersection graph.
                i2 = d1 > d2 ? 1 : d1 == d2 ? 0 : -1;
                if(flag != 0)
                    break;
                if(i2 != 0)
                {
                    Node y = d.createNode();
                    nodeToEdge.put(k1, y);
                    edgeToSight.set(y, k1);
                }
                g1.next();
                if(flag == 0)
                    continue;
            }
            i2 = 0;
            break;
        }
        int i3 = i2;
        Cursor2 g2 = verticalNodes.cursor();
        while(true)
        {
            int ok = g2.ok() ? 1 : 0;
label2:
            while(true)
            {
                if(ok != 0)
                {
                    i3++;
                    RectNode k1 = (RectNode)g2.current();
                    if(k1.getMin() != k1.getMax())
                    {
                        Node y = d.createNode();
                        nodeToEdge.put(k1, y);
                        edgeToSight.set(y, k1);
                        // Rectangle2D.intersects returns false when either rectangle has zero
                        // width or height, so only sights with extent on both axes get linked.
                        Rectangle2D.Double d1 = new Rectangle2D.Double(k1.minPoint.x, k1.minPoint.y, k1.maxPoint.x - k1.minPoint.x, k1.maxPoint.y - k1.minPoint.y);
                        Cursor2 g3 = ((NodeList2)nodeSegments.get(k1)).cursor();
                        int i4 = 0;
                        do
                        {
                            if(!g3.ok())
                                break;
                            RectNode k2 = (RectNode)g3.current();
                            double d2 = k2.getMin();
                            double d3 = k2.getMax();
                            ok = d2 > d3 ? 1 : d2 == d3 ? 0 : -1;
                            if(flag != 0)
                                continue label2;
                            if(ok != 0)
                            {
                                Rectangle2D.Double d4 = new Rectangle2D.Double(k2.minPoint.x, k2.minPoint.y, k2.maxPoint.x - k2.minPoint.x, k2.maxPoint.y - k2.minPoint.y);
                                // A listed sight without a node, such as a degenerate one, is
                                // passed over.
                                if((Node)nodeToEdge.get(k2) != null && d1.intersects(d4))
                                    d.createEdge(y, (Node)nodeToEdge.get(k2));
                            }
                            g3.next();
                        } while(flag == 0);
                    }
                    g2.next();
                    if(flag == 0)
                        break;
                }
                return;
            }
        }
    }

    /**
     * Builds the sights around the nodes with a SightBuilder over graph and an empty edge list,
     * then keeps its vertical and horizontal sight lists and its three maps in fields; every later
     * step reads these.
     */
    private void initSightBuilder()
    {
        SightBuilder c1 = new SightBuilder(graph, new EdgeList());
        if(useCustomSpacing)
        {
            // Under custom spacing the builder gets five times spacing with scale 0.5; otherwise
            // its scale is sightMargin.
            c1.setSpacing(5 * spacing);
            c1.setScale(0.5D);
            if(RouterSettings.flag != 0)
                c1.setScale(sightMargin);
        } else
        {
            c1.setScale(sightMargin);
        }
        c1.setEnabled(true);
        c1.setMode((byte)8);
        c1.build();
        verticalNodes = c1.getVertical();
        horizontalNodes = c1.getHorizontal();
        nodeSights = c1.getNodeSights();
        edgeSights = c1.getEdgeSights();
        nodeSegments = c1.getNodeSegments();
    }

    /**
     * Sets a boolean option by name and reports whether it was applied: "TT" sets useTT and "addS"
     * sets addSightLines. Any other name, or a value that is not a Boolean, changes nothing and
     * returns false; for example ("TT", "yes") returns false and keeps useTT.
     */
    boolean applyOption(String name, Object value)
    {
        boolean z = false;
        if(name.equals("TT"))
        {
            if(!(value instanceof Boolean))
                return z;
            useTT = ((Boolean)value).booleanValue();
            z = true;
            if(RouterSettings.flag == 0)
                return z;
        }
        if(name.equals("addS") && (value instanceof Boolean))
        {
            addSightLines = ((Boolean)value).booleanValue();
            z = true;
        }
        return z;
    }

    /**
     * Calls routeEdge for every edge not already marked skipped; edges made by splitLongEdges are
     * included, since the split ran earlier.
     */
    void routeAllEdges()
    {
        int flag = RouterSettings.flag;
        EdgeCursor z = graph.edges();
        do
        {
            if(!z.ok())
                break;
            Edge h = z.edge();
            if(!skipped.getBool(h))
                routeEdge(h);
            z.next();
        } while(flag == 0);
    }

    /**
     * Matches each segment of h's path to a sight and records it there. The first segment must
     * leave the source node into one of the node's side sights; each later segment must lie in a
     * sight linked to the previous one in the intersection graph. If the first segment lies wholly
     * inside the source box, or any sight is missing, h is marked skipped and the rest of its path
     * stays unrecorded, while segments already recorded stay in place.
     */
    private void routeEdge(Edge h)
    {
        int flag = RouterSettings.flag;
        Object o1 = null;
        Object o2 = null;
        Object o3 = null;
        Object o4 = null;
        Node y = h.source();
        NodeState s1 = (NodeState)nodeStates.get(h);
        if(s1 == null)
        {
            s1 = new NodeState(h);
            nodeStates.set(h, s1);
        }
        LabelPositionCursor f = graph.getPath(h).segments();
        Segment g1 = f.segment();
        Point2 m = g1.getStart();
        Point2 m1 = g1.getEnd();
        // A first segment with both ends in the source box does not leave the node, so no side
        // sight can hold it.
        if(graph.getNodeBox(y).contains(m) && graph.getNodeBox(y).contains(m1))
        {
            skipped.setBool(h, true);
            return;
        }
        Sight o5 = findSegmentOnSide(h, m, m1, y);
        if(o5 == null)
        {
            skipped.setBool(h, true);
            return;
        }
        // extend gets the edge, the track coordinate and the span: a horizontal sight records x as
        // the track with the y span, a vertical one y as the track with the x span.
        if(o5.isHorizontal())
        {
            o5.extend(h, m.x, m.y, m1.y);
            if(flag != 0)
                o5.extend(h, m.y, m.x, m1.x);
        } else
        {
            o5.extend(h, m.y, m.x, m1.x);
        }
        // The segment is filed both under its sight and in the edge's state, so later steps can go
        // from either one to the other.
        segmentOwners.put(g1, o5);
        s1.add(g1);
        f.next();
        do
        {
            if(!f.ok())
                break;
            Segment g2 = f.segment();
            Point2 m2 = g2.getStart();
            Point2 m3 = g2.getEnd();
            // Each segment is searched only among the sights crossing the previous segment's
            // sight, so the path is followed sight by sight.
            Sight o6 = findNextSegment(h, m2, m3, o5);
            if(o6 == null)
            {
                skipped.setBool(h, true);
                return;
            }
            if(o6.isHorizontal())
            {
                o6.extend(h, m2.x, m2.y, m3.y);
                if(flag != 0)
                    o6.extend(h, m2.y, m2.x, m3.x);
            } else
            {
                o6.extend(h, m2.y, m2.x, m3.x);
            }
            segmentOwners.put(g2, o6);
            s1.add(g2);
            o5 = o6;
            f.next();
        } while(flag == 0);
    }

    /**
     * Finds the sight on the node side the first segment leaves from: classifySide picks the side,
     * and the segment's start coordinate along that side, x for top and bottom and y for left and
     * right, must fall in a sight's half-open range [min, max). Returns null for a segment that is
     * neither vertical nor horizontal, or when no sight covers the coordinate.
     */
    private Sight findSegmentOnSide(Edge h, Point2 m, Point2 m1, Node y)
    {
        int flag = RouterSettings.flag;
        byte sides[] = {
            1, 2, 8, 4
        };
        Sight o1 = null;
        EdgeSights s1 = (EdgeSights)edgeSights.get(y);
        // classifySide gives an index 0 to 3, and sides turns it into the code the switch tests.
        int i1 = classifySide(y, m, m1);
        if(i1 == -9)
            return null;
        NodeList2 a1 = null;
        double d = 0.0D;
        switch(sides[i1])
        {
        case 1:
            a1 = s1.top;
            d = m.x;
            break;

        case 8:
            a1 = s1.left;
            d = m.y;
            break;

        case 4:
            a1 = s1.right;
            d = m.y;
            break;

        case 2:
            a1 = s1.bottom;
            d = m.x;
            break;

        default:
            break;
        }
        boolean found = false;
        // The first covering sight wins. Example: with sights from 0 to 20 and from 20 to 50, a
        // start x of 20 selects the second, since the upper bound is excluded.
        for(Cursor2 g1 = a1.cursor(); g1.ok() && !found; g1.next())
        {
            Sight o2 = (Sight)g1.current();
            if(d >= o2.getMin() && d < o2.getMax())
            {
                found = true;
                o1 = o2;
            }
            if(flag != 0)
                break;
        }

        return o1;
    }

    /**
     * Looks among the sights linked to o1 in the intersection graph for the first whose range
     * holds the next segment's coordinate, y if o1 is horizontal and x otherwise, with the same
     * half-open test as findSegmentOnSide. Returns null if none matches.
     */
    private Sight findNextSegment(Edge h, Point2 m, Point2 m1, Sight o1)
    {
        int flag = RouterSettings.flag;
        boolean found = false;
        Sight o2 = null;
        Node y = (Node)nodeToEdge.get(o1);
        double d = o1.isHorizontal() ? m.y : m.x;
        EdgeCursor z = y.edges();
        do
        {
            if(!z.ok() || found)
                break;
            Sight o3 = (Sight)edgeToSight.get(z.edge().opposite(y));
            if(d >= o3.getMin() && d < o3.getMax())
            {
                found = true;
                o2 = o3;
            }
            z.next();
        } while(flag == 0);
        return o2;
    }

    // Returns the side index (0 to 3) of the segment at the node, or -9 if it is not axis-parallel.
    private int classifySide(Node y, Point2 m, Point2 m1)
    {
        int flag = RouterSettings.flag;
        int i1;
        // Example: a node at y 0 with height 40 has centre 20; a segment from (10, 0) to (10, -30)
        // is vertical and ends at y -30, at or above 20, so it gets 0, the top. A zero-length
        // segment passes the vertical test first.
        if(Math.abs(m.x - m1.x) < 0.01D)
        {
            double d = graph.getY(y) + graph.getHeight(y) / 2D;
            i1 = m1.y <= d ? 0 : 1;
            if(flag == 0)
                return i1;
        }
        if(Math.abs(m.y - m1.y) < 0.01D)
        {
            double d = graph.getX(y) + graph.getWidth(y) / 2D;
            i1 = m1.x <= d ? 2 : 3;
            if(flag == 0)
                return i1;
        }
        i1 = -9;
        return i1;
    }

    /**
     * Reworks edge ends at every node. Each node gets an EdgeSides and enters a priority queue
     * keyed by minus the size of its current side; each time a node is taken, resolveQueuedEdges
     * handles that side, the work graph is cleared, and the node is re-keyed by its next side or
     * dropped. If useTT is set, a second round resets every node's cursor and runs the queue again
     * after setting sight flags.
     */
    void assignTracks()
    {
        int flag = RouterSettings.flag;
        IntPriorityQueue d = new IntPriorityQueue(graph);
        routeInfos = graph.createNodeMap();
        NodeCursor e = graph.nodes();
        while(true)
        {
            int i1 = 0;
            int i2;
            if(e.ok())
            {
                Node y = e.node();
                EdgeSides a1 = new EdgeSides(y, null);
                routeInfos.set(y, a1);
                int size = a1.currentList().size();
                i1 = size;
                if(flag == 0)
                {
                    // A node whose first side, the largest, has no edges never enters the queue,
                    // since every other side is no larger.
                    if(i1 > 0)
                        d.add(y, -size);
                    e.next();
                    if(flag == 0)
                        continue;
                    i2 = 0;
                } else
                {
                    i2 = 1;
                }
            } else
            {
                i2 = 0;
            }
            while(true)
            {
                if(i2 != 0)
                {
                    boolean reexamine;
                    // i1 is 1 here once the queue is empty; until then the next node is taken and
                    // its current side resolved.
                    if(i1 == 0)
                    {
                        Node y = d.nextNode();
                        EdgeSides a1 = (EdgeSides)routeInfos.get(y);
                        resolveQueuedEdges(y, a1.currentList());
                        workGraph.clear();
                        reexamine = a1.advanceCursor();
                        if(flag == 0)
                        {
                            if(reexamine)
                            {
                                int size = a1.currentList().size();
                                if(size > 0)
                                {
                                    d.update(y, -size);
                                    if(flag == 0)
                                    {
                                        i2 = 0;
                                        continue;
                                    }
                                }
                                d.remove();
                                if(flag == 0)
                                {
                                    i2 = 0;
                                    continue;
                                }
                            }
                            d.remove();
                            if(flag == 0)
                            {
                                i2 = 0;
                                continue;
                            }
                            reexamine = useTT;
                        }
                    } else
                    {
                        reexamine = useTT;
                    }
                    // The second round runs only with useTT; without it the pass ends here.
                    if(reexamine)
                    {
                        // Second round: the sights on each node's top and left get flag false and
                        // those on bottom and right flag true, the same split as the z orientation
                        // in resolveQueuedEdges; then each node starts again at its first side.
                        NodeCursor e1 = graph.nodes();
label3:
                        while(true)
                        {
                            Node y = null;
                            Object o1 = null;
                            int i3;
                            if(e1.ok())
                            {
                                y = e1.node();
                                EdgeSights s1 = (EdgeSights)edgeSights.get(y);
                                o1 = s1.top.cursor();
                                if(flag == 0)
                                {
                                    Cursor2 g1 = (Cursor2)o1;
                                    while(true)
                                    {
                                        if(g1.ok())
                                        {
                                            ((Sight)g1.current()).setFlag(false);
                                            g1.next();
                                            if(flag != 0)
                                                break;
                                            if(flag == 0)
                                                continue;
                                        }
                                        g1 = s1.bottom.cursor();
                                        break;
                                    }
                                    while(true)
                                    {
                                        if(g1.ok())
                                        {
                                            ((Sight)g1.current()).setFlag(true);
                                            g1.next();
                                            if(flag != 0)
                                                break;
                                            if(flag == 0)
                                                continue;
                                        }
                                        g1 = s1.left.cursor();
                                        break;
                                    }
                                    while(true)
                                    {
                                        if(g1.ok())
                                        {
                                            ((Sight)g1.current()).setFlag(false);
                                            g1.next();
                                            if(flag != 0)
                                                break;
                                            if(flag == 0)
                                                continue;
                                        }
                                        g1 = s1.right.cursor();
                                        break;
                                    }
                                    while(g1.ok())
                                    {
                                        ((Sight)g1.current()).setFlag(true);
                                        g1.next();
                                        if(flag != 0)
                                            continue label3;
                                        if(flag != 0)
                                            break;
                                    }
                                    EdgeSides a1 = (EdgeSides)routeInfos.get(y);
                                    a1.resetCursor();
                                    int size = a1.currentList().size();
                                    if(size > 0)
                                        d.add(y, -size);
                                    e1.next();
                                    if(flag == 0)
                                        continue;
                                    i3 = 0;
                                } else
                                {
                                    i3 = 1;
                                }
                            } else
                            {
                                i3 = 0;
                            }
                            while(true)
                            {
                                if(i3 == 0)
                                {
                                    if(!d.isEmpty())
                                    {
                                        y = d.nextNode();
                                        o1 = routeInfos.get(y);
                                        i3 = 1;
                                        continue;
                                    }
                                    break;
                                }
                                EdgeSides a1 = (EdgeSides)o1;
                                resolveQueuedEdges(y, a1.currentList());
                                workGraph.clear();
                                if(flag != 0)
                                    return;
                                if(a1.advanceCursor())
                                {
                                    int size = a1.currentList().size();
                                    if(size > 0)
                                    {
                                        d.update(y, -size);
                                        if(flag == 0)
                                        {
                                            i3 = 0;
                                            continue;
                                        }
                                    }
                                    d.remove();
                                    if(flag == 0)
                                    {
                                        i3 = 0;
                                        continue;
                                    }
                                }
                                d.remove();
                                if(flag != 0)
                                    break;
                                i3 = 0;
                            }
                            break;
                        }
                    }
                    // routeInfos is disposed at the end of the pass, so no EdgeSides outlives it.
                    graph.disposeNodeMap(routeInfos);
                    d.clear();
                    return;
                }
                i1 = d.isEmpty() ? 1 : 0;
                i2 = 1;
            }
        }
    }

    // Splits self-loops with many path points at a new helper node; mergeSplitEdges undoes this.
    void splitLongEdges(LayoutGraph graph)
    {
        // Only self-loops with five or more route points are split. The first two points and the
        // third go to the new first part. The third point is also where the 1 by 1 helper is
        // centred, and it stays first in the remaining list. Example: points p0 to p5 give [p0, p1,
        // p2] to the new edge and leave [p2, p3, p4, p5] on h.
        int flag = RouterSettings.flag;
        newEdgeSet = new HashSet();
        newEdgeList = new ArrayList();
        EdgeCursor z = graph.edges();
        do
        {
            if(!z.ok())
                break;
            Edge h = z.edge();
            if(h.isSelfLoop())
            {
                NodeList2 a1 = new NodeList2(graph.getPath(h).getPoints());
                if(a1.size() >= 5)
                {
                    NodeList2 a2 = new NodeList2();
                    a2.add(a1.pop());
                    a2.add(a1.pop());
                    a2.add(a1.peekFirst());
                    // The helper is 1 by 1 and centred on the shared point, so both parts meet at
                    // it.
                    Node y = graph.createNode();
                    graph.setSize(y, 1.0D, 1.0D);
                    graph.setCenter(y, (Point2)a1.peekFirst());
                    Edge h1 = graph.createEdge(h.source(), y);
                    NodeState s1 = new NodeState(h1);
                    // The new first part takes over the fixed flags of both ends from h's state.
                    if(((NodeState)nodeStates.get(h)).isFixed(true))
                        s1.fix(true, true);
                    if(((NodeState)nodeStates.get(h)).isFixed(false))
                        s1.fix(false, true);
                    nodeStates.set(h1, s1);
                    graph.setPath(h1, a2);
                    // h now runs from the helper to its old target; neither part is a self-loop
                    // any more, so neither can be split again.
                    graph.changeEdge(h, y, h.target());
                    graph.setPath(h, a1);
                    // The set keeps a helper from being listed twice; the list keeps creation
                    // order for mergeSplitEdges.
                    if(newEdgeSet.add(y))
                        newEdgeList.add(y);
                }
            }
            z.next();
        } while(flag == 0);
    }

    /**
     * Joins each split self-loop again. The helper's lastEdge is taken as the first part and its
     * firstEdge as the rest; the first part's points without its last one, the shared point, go in
     * front of the rest's points, the first part is removed, the rest is reconnected from the
     * first part's source and the helper node is deleted. Example: [p0, p1, p2] and [p2, p3, p4,
     * p5] give [p0, p1, p2, p3, p4, p5].
     */
    void mergeSplitEdges()
    {
        int flag = RouterSettings.flag;
        for(Node y : (List<Node>)newEdgeList)
        {
            Edge h = y.firstEdge();
            Edge h1 = y.lastEdge();
            NodeList2 a1 = new NodeList2(graph.getPath(h).getPoints());
            NodeList2 a2 = new NodeList2(graph.getPath(h1).getPoints());
            // Dropping the last point keeps the shared point from appearing twice.
            a2.removeLast();
            a2.appendList(a1);
            graph.removeEdge(h1);
            graph.changeEdge(h, h1.source(), h.target());
            graph.removeNode(y);
            graph.setPath(h, a2);
            if(flag != 0)
                return;
            if(flag != 0)
                break;
        }

        newEdgeSet = null;
        newEdgeList = null;
    }

    /**
     * Same passes as assignTracks, but only nodes marked true in the selected-nodes provider get
     * an EdgeSides and enter the queue, and the useTT round again visits only those nodes.
     */
    void assignSelectedTracks()
    {
        int flag = RouterSettings.flag;
        IntPriorityQueue d = new IntPriorityQueue(graph);
        routeInfos = graph.createNodeMap();
        // doLayout has already checked that this provider is registered before this mode runs.
        NodeMap2 k1 = graph.getDataProvider(selectedNodesKey);
        NodeCursor e = graph.nodes();
        while(true)
        {
            boolean b = false;
            int i1;
            if(e.ok())
            {
                Node y = e.node();
                b = k1.getBool(y);
                if(flag == 0)
                {
                    if(b)
                    {
                        EdgeSides a1 = new EdgeSides(y, null);
                        routeInfos.set(y, a1);
                        int size = a1.currentList().size();
                        if(size > 0)
                            d.add(y, -size);
                    }
                    e.next();
                    if(flag == 0)
                        continue;
                    i1 = 0;
                } else
                {
                    i1 = 1;
                }
            } else
            {
                i1 = 0;
            }
            while(true)
            {
                if(i1 != 0)
                {
                    boolean reexamine;
                    if(!b)
                    {
                        Node y = d.nextNode();
                        EdgeSides a1 = (EdgeSides)routeInfos.get(y);
                        resolveQueuedEdges(y, a1.currentList());
                        workGraph.clear();
                        reexamine = a1.advanceCursor();
                        if(flag == 0)
                        {
                            if(reexamine)
                            {
                                int size = a1.currentList().size();
                                if(size > 0)
                                {
                                    d.update(y, -size);
                                    if(flag == 0)
                                    {
                                        i1 = 0;
                                        continue;
                                    }
                                }
                                d.remove();
                                if(flag == 0)
                                {
                                    i1 = 0;
                                    continue;
                                }
                            }
                            d.remove();
                            if(flag == 0)
                            {
                                i1 = 0;
                                continue;
                            }
                            reexamine = useTT;
                        }
                    } else
                    {
                        reexamine = useTT;
                    }
                    if(reexamine)
                    {
                        NodeCursor e1 = graph.nodes();
                        while(true)
                        {
                            boolean b1 = false;
                            int i2;
                            if(e1.ok())
                            {
                                Node y = e1.node();
                                b1 = k1.getBool(y);
                                if(flag == 0)
                                {
label4:
                                    {
                                        if(b1)
                                        {
                                            EdgeSights s1 = (EdgeSights)edgeSights.get(y);
                                            Cursor2 g1 = s1.top.cursor();
                                            while(true)
                                            {
                                                if(g1.ok())
                                                {
                                                    ((Sight)g1.current()).setFlag(false);
                                                    g1.next();
                                                    if(flag != 0)
                                                        break;
                                                    if(flag == 0)
                                                        continue;
                                                }
                                                g1 = s1.bottom.cursor();
                                                break;
                                            }
                                            while(true)
                                            {
                                                if(g1.ok())
                                                {
                                                    ((Sight)g1.current()).setFlag(true);
                                                    g1.next();
                                                    if(flag != 0)
                                                        break;
                                                    if(flag == 0)
                                                        continue;
                                                }
                                                g1 = s1.left.cursor();
                                                break;
                                            }
                                            while(true)
                                            {
                                                if(g1.ok())
                                                {
                                                    ((Sight)g1.current()).setFlag(false);
                                                    g1.next();
                                                    if(flag != 0)
                                                        break;
                                                    if(flag == 0)
                                                        continue;
                                                }
                                                g1 = s1.right.cursor();
                                                break;
                                            }
                                            while(g1.ok())
                                            {
                                                ((Sight)g1.current()).setFlag(true);
                                                g1.next();
                                                if(flag != 0)
                                                    break label4;
                                                if(flag != 0)
                                                    break;
                                            }
                                            EdgeSides a1 = (EdgeSides)routeInfos.get(y);
                                            a1.resetCursor();
                                            int size = a1.currentList().size();
                                            if(size > 0)
                                                d.add(y, -size);
                                        }
                                        e1.next();
                                    }
                                    if(flag == 0)
                                        continue;
                                    i2 = 0;
                                } else
                                {
                                    i2 = 1;
                                }
                            } else
                            {
                                i2 = 0;
                            }
                            while(true)
                            {
                                if(i2 != 0)
                                {
                                    if(b1)
                                        break;
                                    Node y = d.nextNode();
                                    EdgeSides a1 = (EdgeSides)routeInfos.get(y);
                                    resolveQueuedEdges(y, a1.currentList());
                                    workGraph.clear();
                                    if(flag != 0)
                                        return;
                                    if(a1.advanceCursor())
                                    {
                                        int size = a1.currentList().size();
                                        if(size > 0)
                                        {
                                            d.update(y, -size);
                                            if(flag == 0)
                                            {
                                                i2 = 0;
                                                continue;
                                            }
                                        }
                                        d.remove();
                                        if(flag == 0)
                                        {
                                            i2 = 0;
                                            continue;
                                        }
                                    }
                                    d.remove();
                                    if(flag != 0)
                                        break;
                                    i2 = 0;
                                } else
                                {
                                    b1 = d.isEmpty();
                                    i2 = 1;
                                }
                            }
                            break;
                        }
                    }
                    graph.disposeNodeMap(routeInfos);
                    d.clear();
                    return;
                }
                b = d.isEmpty();
                i1 = 1;
            }
        }
    }

    /**
     * Used in edge selection mode: collects, once each, the nodes with at least one edge that is
     * selected and not skipped, gives each an EdgeSides that keeps only the sides holding a
     * selected edge, and then runs the same queue passes as assignTracks over just these nodes.
     */
    void assignRemainingTracks()
    {
        int flag = RouterSettings.flag;
        NodeList x = new NodeList();
        NodeMap2 k1 = graph.getDataProvider(selectedEdgesKey);
        NodeMap added = graph.createNodeMap();
        NodeCursor e = graph.nodes();
label1:
        while(true)
        {
            boolean ok = e.ok();
label2:
            while(true)
            {
                if(ok)
                {
                    Node y = e.node();
                    if(flag != 0)
                        break;
                    EdgeCursor z = y.edges();
                    while(z.ok())
                    {
                        Edge h = z.edge();
                        ok = skipped.getBool(h);
                        if(flag != 0)
                            continue label2;
                        // added keeps a node from being listed twice, and the edge loop stops at
                        // the first qualifying edge.
                        if(!ok && k1.getBool(h) && !added.getBool(y))
                        {
                            x.add(y);
                            added.setBool(y, true);
                            if(flag == 0)
                                break;
                        }
                        z.next();
                        if(flag != 0)
                            break;
                    }
                    e.next();
                    if(flag == 0)
                        continue label1;
                }
                graph.disposeNodeMap(added);
                break;
            }
            // The queue and routeInfos are made only after the collecting scan is done and added
            // is disposed.
            IntPriorityQueue d = new IntPriorityQueue(graph);
            routeInfos = graph.createNodeMap();
            NodeCursor e1 = x.nodes();
            while(true)
            {
                int i2 = 0;
                int i3;
                if(e1.ok())
                {
                    Node y = e1.node();
                    // EdgeSides gets the selected-edges map, so sides without a selected edge come
                    // out empty and never enter the queue.
                    EdgeSides a1 = new EdgeSides(y, k1);
                    routeInfos.set(y, a1);
                    int size = a1.currentList().size();
                    i2 = size;
                    if(flag == 0)
                    {
                        if(i2 > 0)
                            d.add(y, -size);
                        e1.next();
                        if(flag == 0)
                            continue;
                        i3 = 0;
                    } else
                    {
                        i3 = 1;
                    }
                } else
                {
                    i3 = 0;
                }
                while(true)
                {
                    if(i3 != 0)
                    {
                        boolean reexamine;
                        if(i2 == 0)
                        {
                            Node y = d.nextNode();
                            EdgeSides a1 = (EdgeSides)routeInfos.get(y);
                            resolveQueuedEdges(y, a1.currentList());
                            workGraph.clear();
                            reexamine = a1.advanceCursor();
                            if(flag == 0)
                            {
                                if(reexamine)
                                {
                                    int size = a1.currentList().size();
                                    if(size > 0)
                                    {
                                        d.update(y, -size);
                                        if(flag == 0)
                                        {
                                            i3 = 0;
                                            continue;
                                        }
                                    }
                                    d.remove();
                                    if(flag == 0)
                                    {
                                        i3 = 0;
                                        continue;
                                    }
                                }
                                d.remove();
                                if(flag == 0)
                                {
                                    i3 = 0;
                                    continue;
                                }
                                reexamine = useTT;
                            }
                        } else
                        {
                            reexamine = useTT;
                        }
                        if(reexamine)
                        {
                            NodeCursor e2 = x.nodes();
label6:
                            while(true)
                            {
                                Node y = null;
                                Object o1 = null;
                                int i4;
                                if(e2.ok())
                                {
                                    y = e2.node();
                                    EdgeSights s1 = (EdgeSights)edgeSights.get(y);
                                    o1 = s1.top.cursor();
                                    if(flag == 0)
                                    {
                                        Cursor2 g1 = (Cursor2)o1;
                                        while(true)
                                        {
                                            if(g1.ok())
                                            {
                                                ((Sight)g1.current()).setFlag(false);
                                                g1.next();
                                                if(flag != 0)
                                                    break;
                                                if(flag == 0)
                                                    continue;
                                            }
                                            g1 = s1.bottom.cursor();
                                            break;
                                        }
                                        while(true)
                                        {
                                            if(g1.ok())
                                            {
                                                ((Sight)g1.current()).setFlag(true);
                                                g1.next();
                                                if(flag != 0)
                                                    break;
                                                if(flag == 0)
                                                    continue;
                                            }
                                            g1 = s1.left.cursor();
                                            break;
                                        }
                                        while(true)
                                        {
                                            if(g1.ok())
                                            {
                                                ((Sight)g1.current()).setFlag(false);
                                                g1.next();
                                                if(flag != 0)
                                                    break;
                                                if(flag == 0)
                                                    continue;
                                            }
                                            g1 = s1.right.cursor();
                                            break;
                                        }
                                        while(g1.ok())
                                        {
                                            ((Sight)g1.current()).setFlag(true);
                                            g1.next();
                                            if(flag != 0)
                                                continue label6;
                                            if(flag != 0)
                                                break;
                                        }
                                        EdgeSides a1 = (EdgeSides)routeInfos.get(y);
                                        a1.resetCursor();
                                        int size = a1.currentList().size();
                                        if(size > 0)
                                            d.add(y, -size);
                                        e2.next();
                                        if(flag == 0)
                                            continue;
                                        i4 = 0;
                                    } else
                                    {
                                        i4 = 1;
                                    }
                                } else
                                {
                                    i4 = 0;
                                }
                                while(true)
                                {
                                    if(i4 == 0)
                                    {
                                        if(!d.isEmpty())
                                        {
                                            y = d.nextNode();
                                            o1 = routeInfos.get(y);
                                            i4 = 1;
                                            continue;
                                        }
                                        break;
                                    }
                                    EdgeSides a1 = (EdgeSides)o1;
                                    resolveQueuedEdges(y, a1.currentList());
                                    workGraph.clear();
                                    if(flag != 0)
                                        return;
                                    if(a1.advanceCursor())
                                    {
                                        int size = a1.currentList().size();
                                        if(size > 0)
                                        {
                                            d.update(y, -size);
                                            if(flag == 0)
                                            {
                                                i4 = 0;
                                                continue;
                                            }
                                        }
                                        d.remove();
                                        if(flag == 0)
                                        {
                                            i4 = 0;
                                            continue;
                                        }
                                    }
                                    d.remove();
                                    if(flag != 0)
                                        break;
                                    i4 = 0;
                                }
                                break;
                            }
                        }
                        graph.disposeNodeMap(routeInfos);
                        d.clear();
                        return;
                    }
                    i2 = d.isEmpty() ? 1 : 0;
                    i3 = 1;
                }
            }
        }
    }

    /**
     * Handles one side of node y: it turns the side's sights into slots, links each free edge end
     * on that side to the slots it may move to, and hands the work graph to assignChains. a1 is
     * the edge list of the side under the node's EdgeSides cursor.
     */
    private void resolveQueuedEdges(Node y, EdgeList a1)
    {
        int flag = RouterSettings.flag;
        // A side with fewer than two edges is left alone: no slots or work graph are built, and
        // the caller still advances to the node's next side.
        if(a1.size() < 2)
            return;
        // Edges are sorted with SideEdgeComparator before their nodes are made, so the edge nodes
        // join workGraph and their chain in that order.
        a1.sort(new SideEdgeComparator(graph, y));
        EdgeSides a2 = (EdgeSides)routeInfos.get(y);
        byte sides[] = {
            1, 2, 8, 4
        };
        EdgeSights s1 = (EdgeSights)edgeSights.get(y);
        NodeList2 a3 = null;
        boolean z = false;
        // sides maps index 0 to 3 to codes 1, 2, 8 and 4, so the switch selects top, bottom, left
        // or right; z is true for bottom and right, where lengths are measured from a sight's
        // lower bound, and false for top and left, measured from the upper bound.
        switch(sides[a2.currentSide()])
        {
        case 1:
            a3 = s1.top;
            z = false;
            break;

        case 2:
            a3 = s1.bottom;
            z = true;
            break;

        case 4:
            a3 = s1.right;
            z = true;
            break;

        case 8:
            a3 = s1.left;
            z = false;
            break;

        default:
            break;
        }
        // Sights are sorted by SightComparator around the node's centre before prepareSights, so
        // their slots are made and chained sight by sight in that order.
        a3.sort(new SightComparator(graph.getCenter(y)));
        prepareSights(a3, z);
        SightNodeMap z1 = new SightNodeMap();
        int i1 = 0;
        ChainNode c1 = null;
        Cursor2 g1 = a3.cursor();
        // Each slot of each sight on the side gets a work-graph node chained after the previous
        // slot's node, and the slot keeps its node so the connect methods can link to it. All slot
        // nodes are made before any edge node, which assignChains depends on when it skips the
        // leading slot nodes.
        while(g1.ok())
        {
            Object o1 = g1.current();
label3:
            while(true)
            {
                Sight o2 = (Sight)o1;
                NodeList2 a4 = o2.getSlots(z);
                if(a4 == null)
                    break;
                Cursor2 g2 = a4.cursor();
                do
                {
                    if(!g2.ok())
                        break;
                    Sight.Slot a5 = (Sight.Slot)g2.current();
                    Node y1 = workGraph.createNode();
                    a5.node = y1;
                    o1 = c1;
                    if(flag != 0)
                        continue label3;
                    if(o1 != null)
                        c1.setNext(y1);
                    ChainNode c2 = new ChainNode();
                    c2.isSegment = true;
                    c2.setOwner(new SightLink(o2, a5.position));
                    c2.setLength(a5.width);
                    chainNodes.set(y1, c2);
                    if(c1 == null)
                        z1.put(o2, y1);
                    c1 = c2;
                    g2.next();
                } while(flag == 0);
                break;
            }
            g1.next();
            if(flag != 0)
                break;
        }
        ChainNode c2 = null;
        EdgeCursor z2 = a1.edges();
        while(z2.ok())
        {
            Edge h = z2.edge();
            boolean z3 = h.source() == y;
            NodeState s2 = (NodeState)nodeStates.get(h);
            // Only ends still free are matched: an end fixed by its label position, already
            // assigned or done, or whose edge was skipped in routing keeps its place and gets no
            // node.
            if(!s2.isFixed(z3) && !s2.isAssigned(z3) && !s2.isDone() && !skipped.getBool(h))
            {
                Node y1 = workGraph.createNode();
                s2.setWorkNode(y1);
                if(c2 != null)
                    c2.setNext(y1);
                ChainNode c3 = new ChainNode();
                c2 = c3;
                c3.isSegment = false;
                c3.setOwner(h);
                chainNodes.set(y1, c3);
                // For the source end the first segment is taken, for the target end the last one;
                // its owning sight gives d, the sight boundary at the node side.
                Cursor2 g2 = s2.segments();
                if(z3)
                {
                    g2.toFirst();
                    if(flag != 0)
                        g2.toLast();
                } else
                {
                    g2.toLast();
                }
                Segment g3 = (Segment)g2.current();
                Sight o1 = (Sight)segmentOwners.get(g3);
                double d = z ? o1.getLower() : o1.getUpper();
                double min;
                double max;
                double d1;
                // min and max span the segment across the sight: for a horizontal sight the y
                // extent with the track at x, for a vertical one the x extent with the track at y,
                // matching how routeEdge extended the sight.
                if(o1.isHorizontal())
                {
                    min = Math.min(g3.getStart().y, g3.getEnd().y);
                    max = Math.max(g3.getStart().y, g3.getEnd().y);
                    d1 = g3.getStart().x;
                    if(flag != 0)
                    {
                        min = Math.min(g3.getStart().x, g3.getEnd().x);
                        max = Math.max(g3.getStart().x, g3.getEnd().x);
                        d1 = g3.getStart().y;
                    }
                } else
                {
                    min = Math.min(g3.getStart().x, g3.getEnd().x);
                    max = Math.max(g3.getStart().x, g3.getEnd().x);
                    d1 = g3.getStart().y;
                }
                // The bound on the node side is replaced by the sight boundary, so the length
                // counts from the node. Example: with z true, lower bound 100 and a segment from y
                // 100 to 160, min becomes 100 and the length 60; with z false, upper bound 100 and
                // a segment from 40 to 100, max becomes 100 and the length again 60.
                if(z)
                {
                    min = d;
                    if(flag != 0)
                        max = d;
                } else
                {
                    max = d;
                }
                // A path of a single segment runs straight across, so its needed length is the
                // whole sight width rather than the segment's reach.
                if(g2.size() == 1)
                {
                    c3.length = o1.getWidth();
                    if(flag != 0)
                        c3.length = max - min;
                } else
                {
                    c3.length = max - min;
                }
                // The edge node is first linked to slots on its own sight: the one at its current
                // track and any slot at least as wide as the length.
                connectMatchingSlots(y1, o1, c3.length, z, d1);
            }
            z2.next();
            if(flag != 0)
                break;
        }
        Object o1 = null;
        NodeCursor e = workGraph.nodes();
        boolean z3;
        while(true)
        {
            if(e.ok())
            {
                Node y1 = e.node();
                ChainNode c3 = (ChainNode)chainNodes.get(y1);
                z3 = c3.isSegment;
                if(flag != 0)
                    break;
label7:
                {
                    if(!z3)
                    {
                        Edge h = (Edge)c3.getOwner();
                        NodeList2 a4;
                        // Besides its own sight, a straight two-point edge may move to sights of
                        // equal width between the same first nodes, while a bent edge may move to
                        // sights on this side that cross the sight of its second segment.
                        if(graph.getPath(h).getPointCount() == 2)
                        {
                            a4 = findParallelSights(y, h, a3);
                            if(flag != 0)
                                a4 = findAdjacentSights(y, h, a3);
                        } else
                        {
                            a4 = findAdjacentSights(y, h, a3);
                        }
                        Cursor2 g2 = a4.cursor();
                        do
                        {
                            if(!g2.ok())
                                break;
                            connectSlots(y1, (Sight)g2.current(), c3.length, z);
                            g2.next();
                            if(flag != 0)
                                break label7;
                        } while(flag == 0);
                    }
                    e.next();
                }
                if(flag == 0)
                    continue;
            }
            z3 = workGraph.isEmpty();
            break;
        }
        // assignChains runs only when the work graph holds nodes, with the side's edge list and
        // the z orientation.
        if(!z3)
            assignChains(y, a1, z);
    }

    /**
     * This matches edge nodes to slot nodes in workGraph so that each free edge end on the side
     * gets its own slot, then moves the edges onto their slots. There are four phases. First,
     * pendingSegments gets one demand per edge node. Second, leading slot nodes with a one-link
     * edge node are bound to it at once. Third, the remaining edge nodes pick a slot under the
     * capacity check; one that finds none keeps its route and its demand is dropped. Fourth, every
     * slot with a kept link moves its edge end.
     */
    private void assignChains(Node y, EdgeList a1, boolean z)
    {
        int flag = RouterSettings.flag;
        Object o1 = null;
        pendingSegments = new NodeList2();
        NodeCursor e = workGraph.nodes();
        // The work graph starts with the slot nodes, so if the first node is an edge node the side
        // has no slot and nothing moves. d is that first slot's position, the starting bound for
        // the third phase.
        ChainNode c1 = (ChainNode)chainNodes.get(e.node());
        if(!c1.isSegment)
            return;
        double d = ((SightLink)c1.getOwner()).position;
        // Leading slot nodes are skipped; each node after them is an edge node whose length goes
        // into pendingSegments as one unit of demand, kept sorted by length.
        while(e.ok() && ((ChainNode)chainNodes.get(e.current())).isSegment)
            e.next();
        while(true)
        {
            if(e.ok())
            {
                Node y1 = e.node();
                ChainNode c2 = (ChainNode)chainNodes.get(y1);
                addCapacityEntry(pendingSegments, c2.getLength());
                e.next();
                if(flag != 0)
                    break;
                if(flag == 0)
                    continue;
            }
            e.toFirst();
            break;
        }
        int i1 = 0;
label2:
        while(true)
        {
            boolean ok = e.ok();
label3:
            while(true)
            {
                // Second phase: each slot adds one unit of capacity for every demand no longer
                // than its width. A slot with a neighbour edge node linked only to it is bound to
                // that edge at once: capacity and demand are released, the work edge is kept, the
                // slot's other work edges are removed so no other end can take it, and the slot is
                // marked routed.
                if(ok && i1 == 0)
                {
                    Node y1 = e.node();
                    ChainNode c2 = (ChainNode)chainNodes.get(y1);
                    if(c2.isSegment)
                    {
                        incrementCapacity(pendingSegments, c2.getLength());
                        int i2 = 0;
                        EdgeCursor z1 = y1.edges();
                        while(true)
                        {
                            int i3;
                            if(z1.ok())
                            {
                                i3 = i2;
                                if(flag == 0)
                                {
                                    if(i3 == 0)
                                    {
                                        Edge h = z1.edge();
                                        Node y2 = h.opposite(y1);
                                        // Degree 1 means this slot is the end's only candidate;
                                        // only the first such neighbour is bound.
                                        if(y2.degree() == 1)
                                        {
                                            ChainNode c3 = (ChainNode)chainNodes.get(y2);
                                            releaseCapacity(pendingSegments, c2.getLength(), c3.getLength());
                                            keepFlags.setBool(h, true);
                                            routedEdges.setBool(y2, true);
                                            i2 = 1;
                                        }
                                        z1.next();
                                        if(flag == 0)
                                            continue;
                                    }
                                    i3 = i2;
                                }
                            } else
                            {
                                i3 = i2;
                            }
                            if(i3 != 0)
                            {
                                EdgeCursor z2 = y1.edges();
                                while(z2.ok())
                                {
                                    Edge h = z2.edge();
                                    ok = keepFlags.getBool(h);
                                    if(flag != 0)
                                        continue label3;
                                    if(!ok)
                                        workGraph.removeEdge(h);
                                    z2.next();
                                    if(flag != 0)
                                        break;
                                }
                                routedEdges.setBool(y1, true);
                            }
                            e.next();
                            if(flag != 0)
                                break;
                            continue label2;
                        }
                    }
                    i1 = 1;
                    if(flag == 0)
                        break;
                }
                // Third phase: d2 holds the largest slot position used so far, starting at the
                // first slot, so later edge ends in chain order look for slots from there on and
                // keep their sorted order along the side.
                double d1 = 0.0D;
                double d2 = d;
                NodeList x = new NodeList();
                Node y1 = null;
                ChainNode c2 = null;
                Edge h = null;
                Node y2 = null;
                boolean b = false;
                Object o2 = null;
                int i2;
label6:
                while(true)
                {
                    if(e.ok())
                    {
                        y2 = e.node();
                        ChainNode c3 = (ChainNode)chainNodes.get(y2);
                        b = routedEdges.getBool(y2);
                        if(flag != 0)
                        {
                            i2 = 1;
                            break;
                        }
label7:
                        {
                            if(!b)
                            {
                                EdgeList a2 = new EdgeList();
                                // Candidate work edges are sorted by ChainNodeComparator, and
                                // markChain loads the tracker with the demands of the edge nodes
                                // after this one in the chain that are not yet routed.
                                ChainNodeComparator comparator = new ChainNodeComparator(y2, chainNodes);
                                EdgeList a3 = new EdgeList(y2.edges());
                                a3.sort(comparator);
                                boolean z1 = false;
                                boolean z2 = false;
                                int i3 = 0;
                                ChainTracker d3 = new ChainTracker();
                                d3.markChain(y2);
                                EdgeCursor z3 = a3.edges();
                                while(true)
                                {
                                    boolean z4 = false;
                                    int i4;
                                    if(z3.ok())
                                    {
                                        z4 = z2;
                                        if(flag != 0)
                                        {
                                            i4 = 1;
                                        } else
                                        {
                                            if(!z4)
                                            {
                                                Edge h1 = z3.edge();
                                                y1 = h1.opposite(y2);
                                                c2 = (ChainNode)chainNodes.get(y1);
                                                double d4 = ((SightLink)c2.getOwner()).position;
                                                // A slot is a candidate only if checkCapacity says
                                                // that giving it to this edge still leaves enough
                                                // slots for every other demand.
                                                if(!routedEdges.getBool(y2) && checkCapacity(pendingSegments, c2.getLength(), c3.getLength()))
                                                    a2.add(h1);
                                                // The scan stops at the first slot at or beyond d2,
                                                // but only once a candidate is held, so a slot is
                                                // always tried when any passes the check.
                                                z2 = d4 >= d2;
                                                if(z2 && a2.isEmpty())
                                                    z2 = false;
                                                z3.next();
                                                if(flag == 0)
                                                    continue;
                                            }
                                            h = null;
                                            i4 = 0;
                                        }
                                    } else
                                    {
                                        h = null;
                                        i4 = 0;
                                    }
                                    while(true)
                                    {
                                        if(i4 != 0)
                                        {
                                            boolean z5;
                                            if(!z4)
                                            {
                                                z5 = z1;
                                                if(flag == 0)
                                                {
                                                    if(!z5)
                                                    {
                                                        // Candidates are tried from the last collected
                                                        // backwards. walkChain adds the capacity of the
                                                        // slots after the tried one and reports whether they
                                                        // cover the remaining demands; trying goes on until
                                                        // that holds or the candidates run out, and the last
                                                        // one tried is then used.
                                                        h = (Edge)a2.removeLast();
                                                        y1 = h.opposite(y2);
                                                        z1 = d3.walkChain(y1);
                                                        c2 = (ChainNode)chainNodes.get(y1);
                                                        d2 = Math.max(d2, ((SightLink)c2.getOwner()).position);
                                                        if(flag == 0)
                                                        {
                                                            i4 = 0;
                                                            continue;
                                                        }
                                                    }
                                                    z5 = h != null;
                                                }
                                            } else
                                            {
                                                z5 = h != null;
                                            }
                                            // With no candidate at all, the edge keeps its route:
                                            // its demand is dropped (one slot taken and given
                                            // back) and the next edge node goes on.
                                            if(!z5)
                                            {
                                                decrementCapacity(pendingSegments, c3.getLength());
                                                incrementCapacity(pendingSegments, c3.getLength());
                                                routedEdges.setBool(y2, true);
                                                e.next();
                                                continue label6;
                                            }
                                            // The edge end is bound to the slot: one unit of
                                            // capacity and demand is released, the work edge is
                                            // kept and both nodes are marked routed.
                                            releaseCapacity(pendingSegments, c2.getLength(), c3.getLength());
                                            keepFlags.setBool(h, true);
                                            routedEdges.setBool(y2, true);
                                            routedEdges.setBool(y1, true);
                                            EdgeCursor z6 = y1.edges();
                                            do
                                            {
                                                if(!z6.ok())
                                                    break label7;
                                                Edge h1 = z6.edge();
                                                o2 = h1;
                                                if(flag != 0)
                                                {
                                                    i2 = 2;
                                                    break label6;
                                                }
                                                // Every other work edge of the taken slot is
                                                // removed; an unrouted edge node left with a single
                                                // link is bound at once through resolveLeaves, which
                                                // may go on to further edge nodes.
                                                if(o2 != h)
                                                {
                                                    Node y3 = h1.opposite(y1);
                                                    workGraph.removeEdge(h1);
                                                    if(!routedEdges.getBool(y3) && y3.degree() == 1)
                                                    {
                                                        x.add(y3);
                                                        resolveLeaves(x);
                                                    }
                                                }
                                                z6.next();
                                            } while(flag == 0);
                                            break;
                                        }
                                        z4 = a2.isEmpty();
                                        i4 = 1;
                                    }
                                    break;
                                }
                            }
                            // Routed before or just now, d2 moves up to the position of the slot
                            // at the far end of this edge node's first remaining work edge.
                            y1 = y2.edges().edge().opposite(y2);
                            c2 = (ChainNode)chainNodes.get(y1);
                            d2 = Math.max(d2, ((SightLink)c2.getOwner()).position);
                        }
                        e.next();
                        if(flag == 0)
                            continue;
                    }
                    e.toFirst();
                    i2 = 0;
                    break;
                }
                while(true)
                {
                    // Fourth phase, over all nodes again: a slot node with a kept work edge moves
                    // the end of that edge onto the slot.
                    switch(i2)
                    {
                    case 0:
                        b = e.ok();
                        i2 = 1;
                        continue;

                    case 1:
                        if(b)
                        {
                            y2 = e.node();
                            o2 = chainNodes.get(y2);
                            i2 = 2;
                            continue;
                        }
                        break;

                    default:
                        {
                            ChainNode c3 = (ChainNode)o2;
                            Edge h1 = null;
                            if(c3.isSegment)
                            {
                                Sight o3 = ((SightLink)c3.getOwner()).sight;
                                double d3 = ((SightLink)c3.getOwner()).position;
                                int i3 = 0;
                                EdgeCursor z1 = y2.edges();
                                while(true)
                                {
                                    int i4;
                                    if(z1.ok())
                                    {
                                        i4 = i3;
                                        if(flag == 0)
                                        {
                                            if(i4 == 0)
                                            {
                                                Edge h2 = z1.edge();
                                                // The first kept work edge found decides which edge
                                                // this slot serves.
                                                if(keepFlags.getBool(h2))
                                                {
                                                    h1 = h2;
                                                    i3 = 1;
                                                }
                                                z1.next();
                                                if(flag == 0)
                                                    continue;
                                            }
                                            i4 = i3;
                                        }
                                    } else
                                    {
                                        i4 = i3;
                                    }
                                    if(i4 != 0)
                                    {
                                        Node y3 = h1.opposite(y2);
                                        Edge h2 = (Edge)((ChainNode)chainNodes.get(y3)).getOwner();
                                        NodeState s1 = (NodeState)nodeStates.get(h2);
                                        Cursor2 g1 = s1.segments();
                                        boolean z2 = y == h2.source();
                                        if(z2)
                                        {
                                            g1.toFirst();
                                            if(flag != 0)
                                                g1.toLast();
                                        } else
                                        {
                                            g1.toLast();
                                        }
                                        Sight o4 = (Sight)segmentOwners.get(g1.current());
                                        // findPlacement looks up the edge's record on the sight of
                                        // its end segment for this orientation; with no record
                                        // nothing moves, but the segments are still resynced below
                                        // unless the path is one segment.
                                        Sight.Placement placement = o4.findPlacement(h2, z);
label13:
                                        {
                                            // When the slot lies on another sight, the record
                                            // moves there with the slot position as its track and
                                            // the same span, and the path end moves with the new
                                            // owner; on the same sight only a different track
                                            // calls for movePlacement.
                                            if(o3 != o4 && placement != null)
                                            {
                                                o4.removePlacement(placement);
                                                o3.extend(h2, d3, placement.start, placement.end);
                                                moveEdgeEnd(h2, z2, d3, o3);
                                                if(flag == 0)
                                                    break label13;
                                            }
                                            if(placement != null && d3 != placement.track)
                                            {
                                                o3.movePlacement(placement, d3);
                                                moveEdgeEnd(h2, z2, d3, null);
                                            }
                                        }
                                        // A one-segment edge is marked done once its end is
                                        // placed, so later sides do not match it again; otherwise
                                        // the neighbouring segment's record is updated, since
                                        // moving the end also moved that segment's first or last
                                        // point.
                                        if(g1.size() == 1)
                                        {
                                            s1.setDone(true);
                                            if(flag == 0)
                                                break;
                                        }
                                        // resyncSegments must run first: moveEdgeEnd changed the
                                        // path, and the second segment is looked up in the state's
                                        // list, which must then hold the path's current Segment
                                        // objects.
                                        resyncSegments(h2);
                                        Cursor2 g2 = s1.segments();
                                        if(z2)
                                        {
                                            g2.toFirst();
                                            g2.next();
                                            if(flag != 0)
                                            {
                                                g2.toLast();
                                                g2.prev();
                                            }
                                        } else
                                        {
                                            g2.toLast();
                                            g2.prev();
                                        }
                                        Segment g3 = (Segment)g2.current();
                                        Sight o5 = (Sight)segmentOwners.get(g3);
                                        o5.updatePlacement(o5.getPlacement(h2), g3.getStart(), g3.getEnd());
                                    }
                                    break;
                                }
                            }
                            e.next();
                            if(flag != 0)
                                break;
                            i2 = 0;
                            continue;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Rebinds the edge's state to the Segment objects of its current path: the owner sight of the
     * i-th stored segment moves to the i-th path segment and the old key is set to null. Both
     * lists are walked in step, driven by the stored list, so they are expected to be the same
     * length.
     */
    private void resyncSegments(Edge h)
    {
        int flag = RouterSettings.flag;
        NodeState s1 = (NodeState)nodeStates.get(h);
        LabelPositionCursor f = graph.getPath(h).segments();
        Cursor2 g1 = s1.segments();
        NodeList2 a1 = new NodeList2();
        while(g1.ok())
        {
            Segment g2 = (Segment)g1.current();
            Segment g3 = (Segment)f.current();
            Sight o1 = (Sight)segmentOwners.get(g2);
            segmentOwners.put(g2, null);
            segmentOwners.put(g3, o1);
            a1.add(g3);
            g1.next();
            f.next();
            if(flag != 0)
                return;
            if(flag != 0)
                break;
        }
        s1.setSegments(a1);
    }

    /**
     * Shifts one end segment of h onto track d; z picks the source end. For a horizontal sight the
     * track coordinate is x, otherwise y; the end point and the next path point, the first or last
     * bend or else the other end, both take the new coordinate, so the segment stays
     * axis-parallel. Example: a source end on a horizontal sight with d 120 moves the source (100,
     * 50) to (120, 50) and the first bend (100, 10) to (120, 10).
     */
    private void moveEdgeEnd(Edge h, boolean z, double d, Sight o1)
    {
        NodeState s1 = (NodeState)nodeStates.get(h);
        Cursor2 g1 = s1.segments();
        if(z)
        {
            g1.toFirst();
            if(RouterSettings.flag != 0)
                g1.toLast();
        } else
        {
            g1.toLast();
        }
        Segment g2 = (Segment)g1.current();
        Sight o2 = (Sight)segmentOwners.get(g2);
        EdgeLayout edgeLayout = graph.getEdgeLayout(h);
        Object o3 = null;
        Object o4 = null;
        Point2 m;
        Point2 m1;
        if(z)
        {
            if(o2.isHorizontal())
            {
                m = new Point2(d, graph.getSourcePointAbs(h).y);
                graph.setSourcePointAbs(h, m);
                if(edgeLayout.pointCount() > 0)
                {
                    m1 = new Point2(d, edgeLayout.getPoint(0).y);
                    edgeLayout.setPoint(0, m1.x, m1.y);
                } else
                {
                    m1 = new Point2(d, graph.getTargetPointAbs(h).y);
                    graph.setTargetPointAbs(h, m1);
                }
            } else
            {
                m = new Point2(graph.getSourcePointAbs(h).x, d);
                graph.setSourcePointAbs(h, m);
                if(edgeLayout.pointCount() > 0)
                {
                    m1 = new Point2(edgeLayout.getPoint(0).x, d);
                    edgeLayout.setPoint(0, m1.x, m1.y);
                } else
                {
                    m1 = new Point2(graph.getTargetPointAbs(h).x, d);
                    graph.setTargetPointAbs(h, m1);
                }
            }
        } else
        if(o2.isHorizontal())
        {
            m = new Point2(d, graph.getTargetPointAbs(h).y);
            graph.setTargetPointAbs(h, m);
            if(edgeLayout.pointCount() > 0)
            {
                m1 = new Point2(d, edgeLayout.getPoint(edgeLayout.pointCount() - 1).y);
                edgeLayout.setPoint(edgeLayout.pointCount() - 1, m1.x, m1.y);
            } else
            {
                m1 = new Point2(d, graph.getSourcePointAbs(h).y);
                graph.setSourcePointAbs(h, m1);
            }
        } else
        {
            m = new Point2(graph.getTargetPointAbs(h).x, d);
            graph.setTargetPointAbs(h, m);
            if(edgeLayout.pointCount() > 0)
            {
                m1 = new Point2(edgeLayout.getPoint(edgeLayout.pointCount() - 1).x, d);
                edgeLayout.setPoint(edgeLayout.pointCount() - 1, m1.x, m1.y);
            } else
            {
                m1 = new Point2(graph.getSourcePointAbs(h).x, d);
                graph.setSourcePointAbs(h, m1);
            }
        }
        // The new segment runs from the end point inward, so for a target end it points against
        // the path direction. Its owner is o1 when given, else the old owner, and the old
        // segment's entry is set to null.
        Segment g3 = new Segment(m, m1);
        segmentOwners.put(g2, null);
        segmentOwners.put(g3, o1 != null ? o1 : o2);
        s1.replaceEndSegment(z, g3);
    }

    /**
     * For a straight edge, collects the other sights in a1 with exactly the same width whose first
     * node on each side equals that of the edge's own sight, top and bottom for a horizontal sight
     * and left and right otherwise. Returns an empty list when the edge's sight lacks a node on
     * either of those sides.
     */
    private NodeList2 findParallelSights(Node y, Edge h, NodeList2 a1)
    {
        int flag = RouterSettings.flag;
        NodeList2 a2 = new NodeList2();
        Cursor2 g1 = ((NodeState)nodeStates.get(h)).segments();
        g1.toFirst();
        RectNode k1 = (RectNode)segmentOwners.get(g1.current());
        double d = k1.getWidth();
        EdgeSights s1 = (EdgeSights)nodeSights.get(k1);
        Object o1 = null;
        Object o2 = null;
        // The nodeSights lists hold nodes next to a sight, so equal first entries put two sights
        // beside the same first nodes.
        NodeList2 a3 = k1.isHorizontal() ? s1.top : s1.left;
        NodeList2 a4 = k1.isHorizontal() ? s1.bottom : s1.right;
        if(!a3.isEmpty() && !a4.isEmpty())
        {
            Node y1 = (Node)a3.peekFirst();
            Node y2 = (Node)a4.peekFirst();
            Cursor2 g2 = a1.cursor();
            while(g2.ok())
            {
                RectNode k2 = (RectNode)g2.current();
                if(k2 != k1 && k2.getWidth() == d)
                {
                    EdgeSights s2 = (EdgeSights)nodeSights.get(k2);
                    Node y3;
                    Node y4;
                    if(k1.isHorizontal())
                    {
                        y3 = (Node)s2.top.peekFirst();
                        y4 = (Node)s2.bottom.peekFirst();
                        if(flag != 0)
                        {
                            y3 = (Node)s2.left.peekFirst();
                            y4 = (Node)s2.right.peekFirst();
                        }
                    } else
                    {
                        y3 = (Node)s2.left.peekFirst();
                        y4 = (Node)s2.right.peekFirst();
                    }
                    if(y1 == y3 && y2 == y4)
                        a2.add(k2);
                }
                g2.next();
                if(flag != 0)
                    break;
            }
            return a2;
        }
        return a2;
    }

    /**
     * For a bent edge, collects the sights in a1, other than the one holding the end segment at y,
     * that are linked in the intersection graph to the sight of the edge's second segment from y,
     * so the end could move there and still meet the same next sight.
     */
    private NodeList2 findAdjacentSights(Node y, Edge h, NodeList2 a1)
    {
        int flag = RouterSettings.flag;
        NodeList2 a2 = new NodeList2();
        Cursor2 g1 = ((NodeState)nodeStates.get(h)).segments();
        RectNode k1;
        Segment g2;
label1:
        {
            // At the source the end segment is the first and the next one the second; at the
            // target they are the last and the one before it.
            if(y == h.source())
            {
                g1.toFirst();
                k1 = (RectNode)segmentOwners.get(g1.current());
                g1.next();
                g2 = (Segment)g1.current();
                if(flag == 0)
                    break label1;
            }
            g1.toLast();
            k1 = (RectNode)segmentOwners.get(g1.current());
            g1.prev();
            g2 = (Segment)g1.current();
        }
        RectNode k2 = (RectNode)segmentOwners.get(g2);
        Node y1 = (Node)nodeToEdge.get(k2);
        Cursor2 g3 = a1.cursor();
        while(g3.ok())
        {
            Object o1 = g3.current();
label2:
            while(true)
            {
                RectNode k3 = (RectNode)o1;
                if(k3 == k1)
                    break;
                NodeCursor e = ((Node)nodeToEdge.get(k3)).neighbors();
                do
                {
                    if(!e.ok())
                        break;
                    o1 = e.node();
                    if(flag != 0)
                        continue label2;
                    if(o1 == y1)
                        a2.add(k3);
                    e.next();
                } while(flag == 0);
                break;
            }
            g3.next();
            if(flag != 0)
                return a2;
        }
        return a2;
    }

    /**
     * Readies every sight of the side for the z orientation: slots first, then the crossing
     * placements. An empty list does nothing.
     */
    private void prepareSights(NodeList2 a1, boolean z)
    {
        int flag = RouterSettings.flag;
        if(a1.isEmpty())
            return;
        Cursor2 g1 = a1.cursor();
        while(g1.ok())
        {
            Sight o1 = (Sight)g1.current();
            computeSlots(o1, z);
            collectCrossings(o1);
            g1.next();
            if(flag != 0)
                break;
        }
    }

    /**
     * Rebuilds o1's crossing list from the placements on the sights linked to it in the
     * intersection graph, keeping those whose span overlaps o1's open range. Example: for a sight
     * from 10 to 50, a placement from 0 to 10 is left out, since its end is not above 10, and one
     * from 45 to 60 is kept.
     */
    private void collectCrossings(Sight o1)
    {
        int flag = RouterSettings.flag;
        o1.clearCrossings();
        NodeCursor e = ((Node)nodeToEdge.get(o1)).neighbors();
        while(true)
        {
            int ok = e.ok() ? 1 : 0;
label1:
            while(true)
            {
                if(ok != 0)
                {
                    Sight o2 = (Sight)edgeToSight.get(e.node());
                    if(o2 != null)
                    {
                        Cursor2 g1 = o2.placements();
                        if(g1 != null)
                        {
                            do
                            {
                                if(!g1.ok())
                                    break;
                                Sight.Placement placement = (Sight.Placement)g1.current();
                                double d = placement.end;
                                double d1 = o1.getMin();
                                ok = d < d1 ? -1 : d == d1 ? 0 : 1;
                                if(flag != 0)
                                    continue label1;
                                if(ok > 0 && !(placement.start >= o1.getMax()))
                                    o1.addCrossing(placement);
                                g1.next();
                            } while(flag == 0);
                        }
                    }
                    e.next();
                    if(flag == 0)
                        break;
                }
                return;
            }
        }
    }

    /**
     * Fills a sight with slots for the z side, the candidate tracks an edge end may move to. With
     * placements, each track gets a reserved slot unless a placement blocks it, and with
     * addSightLines free slots go before the first, between, and after the last track; without
     * placements and with addSightLines, free slots cover the whole sight.
     */
    private void computeSlots(Sight o1, boolean z)
    {
        int flag = RouterSettings.flag;
        EdgeSights s1 = (EdgeSights)nodeSights.get(o1);
        NodeList2 a1;
        if(o1.isHorizontal())
        {
            a1 = z ? s1.top : s1.bottom;
            if(flag != 0)
                a1 = z ? s1.left : s1.right;
        } else
        {
            a1 = z ? s1.left : s1.right;
        }
        Object o2 = null;
        // Slots are made only when nodeSights lists a node on the side facing z, top or left when
        // z is true and bottom or right otherwise; y, the first such node, tells which end of a
        // placement's edge is at the node.
        if(!a1.isEmpty())
        {
            Node y = (Node)a1.peekFirst();
            Cursor2 g1 = o1.placements();
            // Placements are sorted first, so the first one gives the lowest track and, after the
            // loop, the last one the highest.
            if(g1 != null && g1.size() > 0)
            {
                o1.sortPlacements();
                o1.setOccupied(true);
                double d = ((Sight.Placement)g1.current()).track;
label1:
                {
                    if(addSightLines)
                    {
                        // Under custom spacing, free slots before the first track are the grid
                        // points in [min, track - 1), all full width, and the margin-based filling
                        // below is skipped.
                        if(useCustomSpacing)
                        {
                            NodeList2 a2 = gridPositions(o1.getMin(), d - 1.0D, o1.isHorizontal());
                            if(a2 == null)
                                break label1;
                            Cursor2 g2 = a2.cursor();
                            do
                            {
                                if(!g2.ok())
                                    break label1;
                                o1.addSlot(((Double)g2.current()).doubleValue(), o1.getWidth(), z);
                                g2.next();
                                if(flag != 0)
                                    return;
                            } while(flag == 0);
                        }
                        // Free slots before the first track start past the lower neighbour sights'
                        // tracks: d2 starts just below d1 and, for each lower neighbour with a
                        // track, is set to the larger of d1 and that track, so the last such
                        // neighbour decides. If it ends above d1, slots start two margins past it;
                        // otherwise one margin inside the sight.
                        NodeList2 a2 = o1.lowerNeighbors;
                        double d1 = o1.getMin() - sightMargin;
                        double d2 = d1 - 1.0D;
                        Cursor2 g2 = a2.cursor();
                        int naN;
                        while(true)
                        {
                            if(g2.ok())
                            {
                                double d3 = ((Sight)g2.current()).getHighestTrack();
                                naN = Double.isNaN(d3) ? 1 : 0;
                                if(flag != 0)
                                    break;
                                if(naN == 0)
                                    d2 = Math.max(d1, d3);
                                g2.next();
                                if(flag == 0)
                                    continue;
                            }
                            naN = d2 > d1 ? 1 : d2 == d1 ? 0 : -1;
                            break;
                        }
                        double d3;
                        if(naN > 0)
                            d3 = d2 + 2.0D * sightMargin;
                        else
                            d3 = o1.getMin() + sightMargin;
                        // Slots are laid downward from the first track in steps of 2 *
                        // sightMargin, as many as fit above the start. Example: min 0, margin 5,
                        // first track 40 and no neighbour tracks give start 5 and floor(35 / 10) =
                        // 3 slots at 30, 20 and 10.
                        int i1 = (int)Math.floor((d - d3) / (2.0D * sightMargin));
                        if(i1 > 0)
                        {
                            int i2 = 1;
                            do
                            {
                                if(i2 > i1)
                                    break;
                                o1.addSlot(d - i2 * 2 * sightMargin, slotWidth(o1, d - i2 * 2 * sightMargin, z), z);
                                i2++;
                                if(flag != 0)
                                    return;
                            } while(flag == 0);
                        }
                    }
                }
                double d1 = 0.0D;
                double d2 = 0.0D;
                Sight.Placement placement = null;
                Object o3 = null;
                // d3 starts just below the first track so the first placement opens a new track.
                // i2 stays 1 until the first track is seen; i1 becomes 1 once a placement marks
                // the current track as taken; d4 and d5 bound the reserved slot's width.
                double d3 = d - 1.0D;
                double d4 = 0.0D;
                double d5 = 0.0D;
                int i1 = 0;
                int i2 = 1;
                while(true)
                {
                    int i3;
                    if(g1.ok())
                    {
                        placement = (Sight.Placement)g1.current();
                        double d6 = placement.track;
                        i3 = d6 > d3 ? 1 : d6 == d3 ? 0 : -1;
                        if(flag == 0)
                        {
                            if(i3 > 0)
                            {
                                // On reaching a new track, the previous one gets a reserved slot
                                // if nothing blocked it, with width the smaller of d5 minus d4 and
                                // slotWidth; then, except under custom spacing, free slots fill
                                // the gap two margins apart. Example: tracks 20 and 60 with margin
                                // 5 give free slots at 30, 40 and 50.
                                if(i2 == 0 && i1 == 0)
                                    o1.addSlot(d3, Math.min(d5 - d4, slotWidth(o1, d3, z)), z).reserved = true;
                                // free slots between the previous track and this one
                                if(i2 == 0 && addSightLines && !useCustomSpacing)
                                    for(double d7 = d3 + 2.0D * sightMargin; d7 <= placement.track - 2.0D * sightMargin; d7 += 2.0D * sightMargin)
                                        o1.addSlot(d7, o1.getWidth(), z);
                                d3 = placement.track;
                                d4 = o1.getLower();
                                d5 = o1.getUpper();
                                i1 = 0;
                                i2 = 0;
                            }
label5:
                            {
                                if(i1 == 0)
                                {
                                    if(z)
                                    {
                                        // With z the node side is the lower bound. A placement
                                        // starting there blocks the track if its end at this node
                                        // is fixed or assigned, or if it spans the whole sight and
                                        // its edge is done; a placement that does not start there
                                        // blocks it outright, after pulling d5 below its start by
                                        // the gap.
                                        if(placement.start == o1.getLower())
                                        {
                                            NodeState s2 = (NodeState)nodeStates.get(placement.edge);
                                            boolean z2 = placement.edge.source() == y;
                                            i1 = (!s2.isFixed(z2) && !s2.isAssigned(z2) ? 0 : 1) | (placement.end == o1.getUpper() && s2.isDone() ? 1 : 0);
                                            if(flag == 0)
                                                break label5;
                                        }
                                        d5 = Math.min(d5, placement.start - (useCustomSpacing ? spacing : 2.0D * sightMargin));
                                        i1 = 1;
                                        if(flag == 0)
                                            break label5;
                                    }
                                    // The mirrored case: with z false the node side is the upper
                                    // bound, so a placement ending there is tested the same way
                                    // and any other one blocks the track after raising d4 past its
                                    // end.
                                    if(placement.end == o1.getUpper())
                                    {
                                        NodeState s2 = (NodeState)nodeStates.get(placement.edge);
                                        boolean z2 = placement.edge.source() == y;
                                        i1 = (!s2.isFixed(z2) && !s2.isAssigned(z2) ? 0 : 1) | (placement.start == o1.getLower() && s2.isDone() ? 1 : 0);
                                        if(flag != 0)
                                        {
                                            d4 = Math.max(d4, placement.end + (useCustomSpacing ? spacing : 2.0D * sightMargin));
                                            i1 = 1;
                                        }
                                    } else
                                    {
                                        d4 = Math.max(d4, placement.end + (useCustomSpacing ? spacing : 2.0D * sightMargin));
                                        i1 = 1;
                                    }
                                }
                            }
                            g1.next();
                            if(flag == 0)
                                continue;
                            i3 = i1;
                        }
                    } else
                    {
                        i3 = i1;
                    }
                    // The last track is closed here, since the loop closes a track only when a
                    // higher one appears.
                    if(i3 == 0)
                        o1.addSlot(d3, Math.min(d5 - d4, slotWidth(o1, d3, z)), z).reserved = true;
                    if(addSightLines)
                    {
                        if(useCustomSpacing)
                        {
                            // Under custom spacing the slots after the last track are the grid
                            // points from one past it up to max, and the method ends.
                            NodeList2 a2 = gridPositions(placement.track + 1.0D, o1.getMax(), o1.isHorizontal());
                            if(a2 == null)
                                return;
                            Cursor2 g2 = a2.cursor();
                            do
                            {
                                if(!g2.ok())
                                    return;
                                o1.addSlot(((Double)g2.current()).doubleValue(), o1.getWidth(), z);
                                g2.next();
                            } while(flag == 0);
                        }
                        // After the last track free slots run upward to the upper neighbours'
                        // tracks: for each neighbour with a track, d7 becomes the smaller of d6
                        // and that track, the last such neighbour deciding. If it ends below d6,
                        // slots stop two margins before it; otherwise one margin inside max.
                        NodeList2 a2 = o1.upperNeighbors;
                        double d6 = o1.getMax() + sightMargin;
                        double d7 = d6 + 1.0D;
                        Cursor2 g2 = a2.cursor();
                        int naN;
                        while(true)
                        {
                            if(g2.ok())
                            {
                                double d8 = ((Sight)g2.current()).getLowestTrack();
                                naN = Double.isNaN(d8) ? 1 : 0;
                                if(flag != 0)
                                    break;
                                if(naN == 0)
                                    d7 = Math.min(d6, d8);
                                g2.next();
                                if(flag == 0)
                                    continue;
                            }
                            naN = d7 < d6 ? -1 : d7 == d6 ? 0 : 1;
                            break;
                        }
                        double d8;
                        if(naN < 0)
                            d8 = d7 - 2.0D * sightMargin;
                        else
                            d8 = o1.getMax() - sightMargin;
                        // Example: max 100, margin 5, last track 60 and no neighbour tracks give
                        // end 95 and floor(35 / 10) = 3 slots at 70, 80 and 90.
                        int i4 = (int)Math.floor((d8 - placement.track) / (2.0D * sightMargin));
                        if(i4 > 0)
                        {
                            int i5 = 1;
                            do
                            {
                                if(i5 > i4)
                                    return;
                                o1.addSlot(placement.track + i5 * 2 * sightMargin, slotWidth(o1, placement.track + i5 * 2 * sightMargin, z), z);
                                i5++;
                            } while(flag == 0);
                            break;
                        }
                        return;
                    }
                    return;
                }
            }
            if(addSightLines)
            {
                if(useCustomSpacing)
                {
                    // Without placements, slots spread over the whole sight. Example: with min 0,
                    // max 50, margin 5 and no neighbour tracks, the slots run from 5 to 45, giving
                    // floor(40 / 10) + 1 = 5 slots at 5, 15, 25, 35 and 45.
                    NodeList2 a2 = gridPositionsFor(o1);
                    if(a2 == null)
                        return;
                    Cursor2 g2 = a2.cursor();
                    do
                    {
                        if(!g2.ok())
                            return;
                        o1.addSlot(((Double)g2.current()).doubleValue(), o1.getWidth(), z);
                        g2.next();
                    } while(flag == 0);
                }
                // Without placements the start comes from the lower neighbours and the end from
                // the upper ones, as before the first and after the last track, and slots are laid
                // from the start upward.
                NodeList2 a2 = o1.lowerNeighbors;
                double d = o1.getMin() - sightMargin;
                double d1 = d - 1.0D;
                Cursor2 g2 = a2.cursor();
                int naN;
                while(true)
                {
                    if(g2.ok())
                    {
                        double d2 = ((Sight)g2.current()).getHighestTrack();
                        naN = Double.isNaN(d2) ? 1 : 0;
                        if(flag != 0)
                            break;
                        if(naN == 0)
                            d1 = Math.max(d, d2);
                        g2.next();
                        if(flag == 0)
                            continue;
                    }
                    naN = d1 > d ? 1 : d1 == d ? 0 : -1;
                    break;
                }
                double d2;
                if(naN > 0)
                    d2 = d1 + 2.0D * sightMargin;
                else
                    d2 = o1.getMin() + sightMargin;
                NodeList2 a3 = o1.upperNeighbors;
                double d3 = o1.getMax() + sightMargin;
                double d4 = d3 + 1.0D;
                Cursor2 g3 = a3.cursor();
                int naN1;
                while(true)
                {
                    if(g3.ok())
                    {
                        double d5 = ((Sight)g3.current()).getLowestTrack();
                        naN1 = Double.isNaN(d5) ? 1 : 0;
                        if(flag != 0)
                            break;
                        if(naN1 == 0)
                            d4 = Math.min(d3, d5);
                        g3.next();
                        if(flag == 0)
                            continue;
                    }
                    naN1 = d4 < d3 ? -1 : d4 == d3 ? 0 : 1;
                    break;
                }
                double d5;
                if(naN1 < 0)
                    d5 = d4 - 2.0D * sightMargin;
                else
                    d5 = o1.getMax() - sightMargin;
                // The + 1 counts the start slot itself, so a sight whose start and end coincide
                // still gets one slot, while one whose end lies below its start gets none.
                int i1 = (int)Math.floor((d5 - d2) / (2.0D * sightMargin)) + 1;
                if(i1 > 0)
                {
                    int i2 = 0;
                    do
                    {
                        if(i2 >= i1)
                            return;
                        o1.addSlot(d2 + i2 * 2 * sightMargin, slotWidth(o1, d2 + i2 * 2 * sightMargin, z), z);
                        i2++;
                    } while(flag == 0);
                }
                return;
            }
            return;
        }
    }

    // The length free on the track pos from the node side of z: the width of the sight, but only up
    // to the whole spacing before a node beside the sight that lies nearer than that to the track.
    private double slotWidth(Sight o1, double pos, boolean z)
    {
        boolean h = o1.isHorizontal();
        double w = o1.getWidth();
        for(NodeCursor e = graph.nodes(); e.ok(); e.next())
        {
            Node y = e.node();
            double a = h ? graph.getX(y) : graph.getY(y);
            double b = h ? graph.getY(y) : graph.getX(y);
            double b1 = b + (h ? graph.getHeight(y) : graph.getWidth(y));
            // Example: a horizontal sight from lower 100 to upper 200, margin 5, and a node at x
            // 50, width 20, y 150, height 30; a slot at 60 lies between 40 and 80 and the node
            // overlaps 100 to 200, so with z true the width shrinks to 150 - 100 - 10 = 40.
            if(pos > a - 2.0D * sightMargin && pos < a + (h ? graph.getWidth(y) : graph.getHeight(y)) + 2.0D * sightMargin
                    && b < o1.getUpper() && b1 > o1.getLower())
                w = Math.min(w, z ? b - o1.getLower() - 2.0D * sightMargin : o1.getUpper() - b1 - 2.0D * sightMargin);
        }
        return w;
    }

    // Grid positions in [d, d1), or null if there are none.
    private NodeList2 gridPositions(double d, double d1, boolean z)
    {
        int flag = RouterSettings.flag;
        NodeList2 a1 = null;
        double d2 = z ? gridOrigin.x : gridOrigin.y;
        // d3 is the first grid point at or above d and d4 the last one below d1, on x when z is
        // true and on y otherwise. Example: origin 0, step 10, d 3 and d1 30 give d3 10 and d4 20,
        // so the list is 10, 20; a range with no grid point, such as 3 to 8, gives d3 10 and d4 0
        // and the loop adds nothing.
        double d3 = (int)Math.floor((d - d2) / gridStep) * gridStep + d2;
        if(d3 < d)
            d3 += (double)gridStep;
        double d4 = (int)Math.floor((d1 - d2) / gridStep) * gridStep + d2;
        if(d4 >= d1)
            d4 -= (double)gridStep;
        NodeList2 a2;
        if(d3 >= d && d4 < d1)
        {
            a1 = new NodeList2();
            double d5 = d3;
            do
            {
                if(!(d5 <= d4))
                    break;
                a2 = a1;
                if(flag != 0)
                    return a2;
                a2.add(new Double(d5));
                d5 += (double)gridStep;
            } while(flag == 0);
        }
        a2 = a1;
        return a2;
    }

    /**
     * Grid points over a whole sight's range, on x for a horizontal sight and on y otherwise.
     */
    private NodeList2 gridPositionsFor(RectNode k1)
    {
        return gridPositions(k1.getMin(), k1.getMax(), k1.isHorizontal());
    }

    /**
     * Links the edge node y to slots on the z side of its own sight: the slot at its current track
     * d1, and each slot whose width is at least the edge's length d. Both nodes must belong to
     * workGraph at that moment.
     */
    private void connectMatchingSlots(Node y, Sight o1, double d, boolean z, double d1)
    {
        int flag = RouterSettings.flag;
        NodeList2 a1 = o1.getSlots(z);
        if(a1 == null)
            return;
        Cursor2 g1 = a1.cursor();
        while(g1.ok())
        {
            Sight.Slot a2 = (Sight.Slot)g1.current();
label2:
            {
                // A slot at the current track is linked whatever its width, and the else branch is
                // skipped so it is not linked twice.
                if(a2.position == d1 && y.getGraph() == workGraph && a2.node.getGraph() == workGraph)
                {
                    workGraph.createEdge(y, a2.node);
                    if(flag == 0)
                        break label2;
                }
                if(a2.width >= d)
                {
                    double d2 = z ? o1.getLower() + d : o1.getUpper() - d;
                    ChainNode c1 = (ChainNode)chainNodes.get(y);
                    if(y.getGraph() == workGraph && a2.node.getGraph() == workGraph)
                        workGraph.createEdge(y, a2.node);
                }
            }
            g1.next();
            if(flag != 0)
                break;
        }
    }

    /**
     * Links the edge node y to the wide enough slots on the z side of another sight. For each such
     * slot d1 is where the edge would end if it started at the node side, and the work edge is
     * added only when o1.tryAssign for that slot position returns false.
     */
    private void connectSlots(Node y, Sight o1, double d, boolean z)
    {
        int flag = RouterSettings.flag;
        NodeList2 a1 = o1.getSlots(z);
        if(a1 == null)
            return;
        Cursor2 g1 = a1.cursor();
        while(g1.ok())
        {
            Sight.Slot a2 = (Sight.Slot)g1.current();
            if(a2.width >= d)
            {
                double d1 = z ? o1.getLower() + d : o1.getUpper() - d;
                ChainNode c1 = (ChainNode)chainNodes.get(y);
                // Both nodes must belong to workGraph for the link to be made.
                if(!o1.tryAssign(a2.position, d1, (Edge)c1.getOwner()) && y.getGraph() == workGraph && a2.node.getGraph() == workGraph)
                    workGraph.createEdge(y, a2.node);
            }
            g1.next();
            if(flag != 0)
                break;
        }
    }

    // Capacity entries are kept sorted by position.
    private void addCapacityEntry(NodeList2 a1, double d)
    {
        int flag = RouterSettings.flag;
        int i1 = 0;
        EdgeBend l = a1.firstCell();
        int i2;
        while(true)
        {
            if(l != null)
            {
                i2 = i1;
                if(flag != 0)
                    break;
                if(i2 == 0)
                {
                    CapacityEntry b = (CapacityEntry)l.getInfo();
                    double d1 = b.position;
                    // Example: entries at 10 and 30; adding 20 inserts a new entry before 30, and
                    // adding 30 again raises that entry's count to 2. A length above every entry
                    // is appended at the end.
                    if(d1 < d)
                    {
                        l = a1.succCell(l);
                        if(flag == 0)
                            continue;
                    }
                    if(d1 == d)
                    {
                        b.count++;
                        i1 = 1;
                        if(flag == 0)
                            continue;
                    }
                    l = a1.insertBefore(new CapacityEntry(d, 0, 1), l);
                    i1 = 1;
                    if(flag == 0)
                        continue;
                }
            }
            i2 = i1;
            break;
        }
        if(i2 == 0)
            a1.add(new CapacityEntry(d, 0, 1));
    }

    /**
     * Adds one slot of length d: every entry whose position is at most d gains one in passed, so
     * passed counts the slots long enough for that demand. The list is sorted, so the walk stops
     * at the first longer entry.
     */
    private void incrementCapacity(NodeList2 a1, double d)
    {
        int flag = RouterSettings.flag;
        int i1 = 0;
        EdgeBend l = a1.firstCell();
        while(l != null && i1 == 0)
        {
            CapacityEntry b = (CapacityEntry)l.getInfo();
            if(b.position <= d)
            {
                b.passed++;
                l = a1.succCell(l);
                if(flag == 0)
                    continue;
            }
            i1 = 1;
            if(flag != 0)
                break;
        }
    }

    /**
     * Takes back one slot of length d and one demand of exactly d: shorter entries lose one
     * passed, the entry equal to d loses one passed and one count, and the walk stops there.
     * Paired with incrementCapacity on the same length, passed is unchanged and only the demand is
     * dropped.
     */
    private void decrementCapacity(NodeList2 a1, double d)
    {
        int flag = RouterSettings.flag;
        int i1 = 0;
        EdgeBend l = a1.firstCell();
        while(l != null && i1 == 0)
        {
            CapacityEntry b = (CapacityEntry)l.getInfo();
            double d1 = b.position;
            if(d1 < d)
            {
                b.passed--;
                l = a1.succCell(l);
                if(flag == 0)
                    continue;
            }
            if(d1 == d)
            {
                b.passed--;
                b.count--;
                i1 = 1;
                if(flag == 0)
                    continue;
            }
            i1 = 1;
            if(flag != 0)
                break;
        }
    }

    /**
     * Gives a slot of length d to an edge of length d1: entries up to d lose one passed, the entry
     * for d1 loses one count, and any visited entry whose count reaches 0 is removed.
     */
    private void releaseCapacity(NodeList2 a1, double d, double d1)
    {
        int flag = RouterSettings.flag;
        int i1 = 0;
        Cursor2 g1 = a1.cursor();
        while(g1.ok() && i1 == 0)
        {
            CapacityEntry b = (CapacityEntry)g1.current();
            if(b.position <= d)
                b.passed--;
            if(b.position == d1)
                b.count--;
            if(b.count == 0)
                a1.removeAt(g1);
            // The walk stops after the first entry longer than d, so an entry for d1 beyond that
            // point keeps its count.
            i1 = b.position > d ? 1 : 0;
            g1.next();
            if(flag != 0)
                break;
        }
    }

    // Checks, from the highest position down, whether the capacities still cover the demands.
    private boolean checkCapacity(NodeList2 a1, double d, double d1)
    {
        int flag = RouterSettings.flag;
        boolean z = true;
        int i1 = 0;
        Cursor2 g1 = a1.cursor();
        g1.toLast();
        boolean z1;
        while(g1.ok())
        {
            z1 = z;
            if(flag != 0)
                return z1;
            if(!z1)
                break;
            CapacityEntry b = (CapacityEntry)g1.current();
            int i2 = b.passed;
            int i3 = b.count;
            // Walking from the longest length down, i1 sums the demands seen so far; each length
            // with demand needs at least that many slots, and each length at least its own count.
            // Example: entries 10 (passed 2, count 1) and 20 (passed 1, count 1); giving the 20
            // slot to the edge of 20 leaves 20 at 0 and 0 and 10 at passed 1 for a total of 1, so
            // true; giving it to the edge of 10 leaves 20 with count 1 and passed 0, so false.
            if(b.position <= d)
                i2--;
            if(b.position == d1)
                i3--;
            i1 += i3;
            if(i3 > 0 && i2 < i1)
                z = false;
            if(i2 < i3)
                z = false;
            g1.prev();
            if(flag != 0)
                break;
        }
        z1 = z;
        return z1;
    }

    /**
     * Binds each edge node in x, each linked to exactly one slot, to that slot as in assignChains,
     * removes the slot's other work edges, and appends any unrouted edge node those removals leave
     * with a single link, so binding goes on until x is used up.
     */
    private void resolveLeaves(NodeList x)
    {
        int flag = RouterSettings.flag;
        NodeCursor e = x.nodes();
label1:
        while(true)
        {
            boolean ok = e.ok();
            while(ok)
            {
                Node y = e.node();
                ChainNode c1 = (ChainNode)chainNodes.get(y);
                Edge h = y.edges().edge();
                Node y1 = h.opposite(y);
                ChainNode c2 = (ChainNode)chainNodes.get(y1);
                releaseCapacity(pendingSegments, c2.getLength(), c1.getLength());
                keepFlags.setBool(h, true);
                routedEdges.setBool(y, true);
                routedEdges.setBool(y1, true);
                x.removeAt(e);
                EdgeCursor z = y1.edges();
                while(true)
                {
                    if(z.ok())
                    {
                        Edge h1 = z.edge();
                        ok = keepFlags.getBool(h1);
                        if(flag != 0)
                            break;
                        if(!ok)
                        {
                            Node y2 = h1.opposite(y1);
                            workGraph.removeEdge(h1);
                            // A node appended here is reached later by the same cursor.
                            if(!routedEdges.getBool(y2) && y2.degree() == 1)
                                x.add(y2);
                        }
                        z.next();
                        if(flag == 0)
                            continue;
                    }
                    e.next();
                    if(flag != 0)
                        return;
                    continue label1;
                }
            }
            return;
        }
    }

    /**
     * Factory methods for the nested helper types; each one only calls the matching constructor.
     */
    EdgeSides createEdgeSides(Node y, NodeMap2 k1)
    {
        return new EdgeSides(y, k1);
    }

    ChainNode createChainNode()
    {
        return new ChainNode();
    }

    SightLink createSightLink(Sight o1, double d)
    {
        return new SightLink(o1, d);
    }

    ChainTracker createChainTracker()
    {
        return new ChainTracker();
    }

    CapacityEntry createCapacityEntry(double d, int i, int i1)
    {
        return new CapacityEntry(d, i, i1);
    }

    /**
     * Debug output to standard output: every vertical sight, then every horizontal one, through
     * printSight.
     */
    private void printSights()
    {
        int flag = RouterSettings.flag;
        System.out.println("sightV");
        Cursor2 g1 = verticalNodes.cursor();
        while(true)
        {
            if(g1.ok())
            {
                ((Sight)g1.current()).printSight();
                g1.next();
                if(flag != 0)
                    break;
                if(flag == 0)
                    continue;
            }
            System.out.println("sightH");
            break;
        }
        Cursor2 g2 = horizontalNodes.cursor();
        while(g2.ok())
        {
            ((Sight)g2.current()).printSight();
            g2.next();
            if(flag != 0)
                break;
        }
    }

    /**
     * Prints the prefix s1, the node and edge counts of d, then each node and each edge.
     */
    private void printGraph(GraphFlags d, String s1)
    {
        int flag = RouterSettings.flag;
        System.out.print(s1);
        System.out.println(d.numberOfNodes() + " nodes, " + d.numberOfEdges() + " edges");
        NodeCursor e = d.nodes();
        while(e.ok())
        {
            System.out.println("  node:" + e.node());
            e.next();
            if(flag != 0)
                break;
        }
        EdgeCursor z = d.edges();
        while(z.ok())
        {
            System.out.println("  edge:" + z.edge());
            z.next();
            if(flag != 0)
                break;
        }
    }

    /**
     * Like printGraph, but each edge also shows its keepFlags value, which is only meaningful for
     * workGraph.
     */
    private void printGraphWithKeep(GraphFlags d, String s1, boolean z)
    {
        int flag = RouterSettings.flag;
        System.out.print(s1);
        System.out.println(d.numberOfNodes() + " nodes, " + d.numberOfEdges() + " edges");
        NodeCursor e = d.nodes();
        while(e.ok())
        {
            System.out.println("  node:" + e.node());
            e.next();
            if(flag != 0)
                break;
        }
        EdgeCursor z1 = d.edges();
        while(z1.ok())
        {
            System.out.println("  edge:" + z1.edge() + " ; keep = " + keepFlags.getBool(z1.edge()));
            z1.next();
            if(flag != 0)
                break;
        }
    }

    /**
     * Prints each capacity entry as position; passed // count.
     */
    private void printCapacityAndDemand(NodeList2 a1)
    {
        int flag = RouterSettings.flag;
        System.out.println("____DEBUG_printCapacityAndDemand()");
        Cursor2 g1 = a1.cursor();
        while(g1.ok())
        {
            CapacityEntry b = (CapacityEntry)g1.current();
            System.out.println("  " + b.position + "; " + b.passed + " // " + b.count);
            g1.next();
            if(flag != 0)
                break;
        }
    }

    /**
     * One length in a capacity list: count is the number of demands of exactly this length, passed
     * the number of counted slots at least this long. The lists are kept sorted by position.
     */
    static class CapacityEntry
    {
        double position;
        int passed;
        int count;

        CapacityEntry(double position, int passed, int count)
        {
            this.position = position;
            this.passed = passed;
            this.count = count;
        }
    }

    /**
     * Tracks, for one edge node being placed in assignChains, whether the slots after a candidate
     * can still serve the edge nodes after it. markChain enters the demands, walkChain the
     * capacities, and hasCapacity applies the checkCapacity rule to this private list.
     */
    class ChainTracker
    {
        private NodeList2 capacities;

        public ChainTracker()
        {
            capacities = new NodeList2();
        }

        /**
         * Starting after the edge node y, follows the next links of the edge chain and adds one
         * demand per edge node not yet routed; a slot node as start returns at once.
         */
        public void markChain(Node y)
        {
            int flag = RouterSettings.flag;
            ChainNode c1 = (ChainNode)chainNodes.get(y);
            if(c1.isSegment)
                return;
            boolean reachedTerminal = false;
            while(!reachedTerminal)
            {
                Node y1 = (Node)c1.getNext();
                if(y1 != null)
                {
                    c1 = (ChainNode)chainNodes.get(y1);
                    if(routedEdges.getBool(y1))
                        continue;
                    addCapacityEntry(capacities, c1.length);
                    if(flag == 0)
                        continue;
                }
                reachedTerminal = true;
                if(flag != 0)
                    break;
            }
        }

        /**
         * Starting after the slot node y, follows the slot chain and adds each unrouted later
         * slot's length as capacity, then returns hasCapacity; an edge node as start returns
         * false. Capacities added by earlier calls stay in the list.
         */
        public boolean walkChain(Node y)
        {
            int flag = RouterSettings.flag;
            ChainNode c1 = (ChainNode)chainNodes.get(y);
            if(!c1.isSegment)
                return false;
            boolean reachedTerminal = false;
            while(!reachedTerminal)
            {
                Node y1 = (Node)c1.getNext();
                if(y1 != null)
                {
                    c1 = (ChainNode)chainNodes.get(y1);
                    if(routedEdges.getBool(y1))
                        continue;
                    incrementCapacity(capacities, c1.length);
                    if(flag == 0)
                        continue;
                }
                reachedTerminal = true;
                if(flag != 0)
                    break;
            }
            return hasCapacity();
        }

        /**
         * Same test as checkCapacity without a trial assignment: from the longest length down,
         * each length with demand needs passed at least the summed demand of it and all longer
         * lengths, and passed must cover its own count. An empty list passes.
         */
        private boolean hasCapacity()
        {
            int flag = RouterSettings.flag;
            boolean z = true;
            int i1 = 0;
            Cursor2 g1 = capacities.cursor();
            g1.toLast();
            boolean z1;
            while(g1.ok())
            {
                z1 = z;
                if(flag != 0)
                    return z1;
                if(!z1)
                    break;
                CapacityEntry b = (CapacityEntry)g1.current();
                i1 += b.count;
                if(b.count > 0 && b.passed < i1)
                    z = false;
                if(b.passed < b.count)
                    z = false;
                g1.prev();
                if(flag != 0)
                    break;
            }
            z1 = z;
            return z1;
        }
    }

    /**
     * Owner of a slot node: the sight and the slot's track position, read in assignChains both to
     * bound the scan and as the target track.
     */
    static class SightLink
    {
        public final Sight sight;
        public final double position;

        SightLink(Sight o1, double d)
        {
            sight = o1;
            position = d;
        }
    }

    /**
     * Data for one workGraph node: with isSegment true it stands for a slot and its owner is a
     * SightLink, otherwise for an edge end and its owner is the Edge.
     */
    static class ChainNode
    {
        public boolean isSegment;
        private Object owner;
        private int pending;
        private int track;
        /**
         * Links nodes of the same kind in creation order, so slot nodes chain through one side and
         * edge nodes in sorted edge order.
         */
        private Object next;
        private EdgeList edges;
        private double length;

        public void setOwner(Object o1)
        {
            owner = o1;
        }

        public Object getOwner()
        {
            return owner;
        }

        public void setPending(int i1)
        {
            pending = i1;
        }

        public int getPending()
        {
            return pending;
        }

        public void decrementPending()
        {
            pending--;
        }

        public void setTrack(int i1)
        {
            track = i1;
        }

        public int getTrack()
        {
            return track;
        }

        public void setNext(Object o1)
        {
            next = o1;
        }

        public Object getNext()
        {
            return next;
        }

        /**
         * The list is made on first use, so edgeIterator returns null for a node that never got an
         * edge.
         */
        public void addEdge(Edge h)
        {
            if(edges == null)
                edges = new EdgeList();
            edges.add(h);
        }

        public EdgeCursor edgeIterator()
        {
            if(edges != null)
                return edges.edges();
            else
                return null;
        }

        public void setLength(double d)
        {
            length = d;
        }

        public double getLength()
        {
            return length;
        }

        public void printEdges()
        {
            int flag = RouterSettings.flag;
            if(edges == null)
            {
                System.out.println("  no real edges here");
                return;
            }
            for(EdgeCursor z = edges.edges(); z.ok(); z.next())
            {
                System.out.println("  dec.edge() = " + z.edge());
                if(flag != 0)
                    break;
            }

        }
    }

    /**
     * Sorts a node's incident edges by the side at which their path meets the node, orders the
     * four sides, and keeps a cursor into that order that the track passes advance. Side indexes
     * are 0 top, 1 bottom, 2 left and 3 right.
     */
    class EdgeSides
    {
        /**
         * One edge list per side index.
         */
        private EdgeList sideLists[];
        /**
         * Side indexes in non-increasing order of list size.
         */
        private int sideOrder[];
        private int cursor;
        private Node edge;
        private LayoutGraph graph;

        /**
         * With a selection map only the sides holding a selected edge are kept, through
         * distributeEdges; without one every edge with an axis-parallel end segment is collected.
         * The sides are then ordered and the cursor starts at the first.
         */
        public EdgeSides(Node y, NodeMap2 k1)
        {
            int flag = RouterSettings.flag;
            sideLists = new EdgeList[4];
            sideOrder = new int[4];
            cursor = 0;
            int i1 = 0;
            while(true)
            {
                if(i1 < 4)
                {
                    sideLists[i1] = new EdgeList();
                    i1++;
                    if(flag != 0)
                        break;
                    if(flag == 0)
                        continue;
                }
                edge = y;
                graph = (LayoutGraph)edge.getGraph();
                break;
            }
            if(k1 != null)
            {
                distributeEdges(k1);
                if(flag != 0)
                    collectEdges();
            } else
            {
                collectEdges();
            }
            orderSides();
        }

        /**
         * Files each edge that is not skipped under the side of its end segment here and marks a
         * side when a selected edge is among its edges; afterwards every unmarked side list is
         * cleared, so a side keeps all its edges, selected or not, as long as one of them is
         * selected.
         */
        private void distributeEdges(NodeMap2 k1)
        {
            int flag = RouterSettings.flag;
            boolean marked[] = new boolean[4];
            EdgeCursor z = edge.edges();
            int skip;
            while(true)
            {
                if(z.ok())
                {
                    Edge h = z.edge();
                    skip = skipped.getBool(h) ? 1 : 0;
                    if(flag != 0)
                        break;
                    if(skip == 0)
                    {
                        boolean isSource = edge == h.source();
                        NodeList2 a1 = new NodeList2(graph.getPath(h).getPoints());
                        int size = a1.size();
                        Point2 m;
                        Point2 m1;
                        if(isSource)
                        {
                            m = (Point2)a1.valueAt(0);
                            m1 = (Point2)a1.valueAt(1);
                            if(flag != 0)
                            {
                                m = (Point2)a1.valueAt(size - 1);
                                m1 = (Point2)a1.valueAt(size - 2);
                            }
                        } else
                        {
                            m = (Point2)a1.valueAt(size - 1);
                            m1 = (Point2)a1.valueAt(size - 2);
                        }
                        int i2 = classifySide(m, m1);
                        if(i2 != -9)
                        {
                            sideLists[i2].add(h);
                            if(k1.getBool(h))
                                marked[i2] = true;
                        }
                    }
                    z.next();
                    if(flag == 0)
                        continue;
                }
                skip = 0;
                break;
            }
            int i1 = skip;
            while(i1 < 4)
            {
                if(!marked[i1])
                    sideLists[i1].clear();
                i1++;
                if(flag != 0)
                    break;
            }
        }

        /**
         * Files every incident edge under the side of its end segment here; unlike distributeEdges
         * it does not test the skipped map. The end segment runs from the first to the second path
         * point at the source end and from the last to the second last at the target end, so paths
         * need at least two points.
         */
        private void collectEdges()
        {
            int flag = RouterSettings.flag;
            EdgeCursor z = edge.edges();
            do
            {
                if(!z.ok())
                    break;
                Edge h = z.edge();
                boolean isSource = edge == h.source();
                NodeList2 a1 = new NodeList2(graph.getPath(h).getPoints());
                int size = a1.size();
                Point2 m;
                Point2 m1;
                if(isSource)
                {
                    m = (Point2)a1.valueAt(0);
                    m1 = (Point2)a1.valueAt(1);
                    if(flag != 0)
                    {
                        m = (Point2)a1.valueAt(size - 1);
                        m1 = (Point2)a1.valueAt(size - 2);
                    }
                } else
                {
                    m = (Point2)a1.valueAt(size - 1);
                    m1 = (Point2)a1.valueAt(size - 2);
                }
                int i1 = classifySide(m, m1);
                if(i1 != -9)
                    sideLists[i1].add(h);
                z.next();
            } while(flag == 0);
        }

        /**
         * Same rule as the outer classifySide, measured against this node; m is the end point at
         * the node and m1 the next path point.
         */
        private int classifySide(Point2 m, Point2 m1)
        {
            int flag = RouterSettings.flag;
            int i1;
            if(Math.abs(m.x - m1.x) < 0.01D)
            {
                double d = graph.getY(edge) + graph.getHeight(edge) / 2D;
                i1 = m1.y <= d ? 0 : 1;
                if(flag == 0)
                    return i1;
            }
            if(Math.abs(m.y - m1.y) < 0.01D)
            {
                double d = graph.getX(edge) + graph.getWidth(edge) / 2D;
                i1 = m1.x <= d ? 2 : 3;
                if(flag == 0)
                    return i1;
            }
            i1 = -9;
            return i1;
        }

        // Orders the sides: most edges first, fewest last, the other two by size in between.
        private void orderSides()
        {
            int flag = RouterSettings.flag;
            int i1 = Integer.MIN_VALUE;
            int i2 = -1;
            int i3 = Integer.MAX_VALUE;
            int i4 = -1;
            int i5 = 0;
            int size;
            while(true)
            {
                if(i5 < 4)
                {
                    size = sideLists[i5].size();
                    if(flag != 0)
                        break;
                    if(size > i1)
                    {
                        i2 = i5;
                        i1 = sideLists[i5].size();
                    }
                    // The maximum uses > so the first side wins ties, the minimum uses <= so the
                    // last side wins; with four equal sizes this gives 0 first and 3 last, so the
                    // two picks always differ.
                    if(sideLists[i5].size() <= i3)
                    {
                        i4 = i5;
                        i3 = sideLists[i5].size();
                    }
                    i5++;
                    if(flag == 0)
                        continue;
                }
                sideOrder[0] = i2;
                sideOrder[3] = i4;
                size = 2;
                break;
            }
            // middle collects the two remaining sides, the later one in middle[0], and places them
            // by size between the largest and the smallest. Example: sizes 3, 0, 5, 1 give largest
            // 2, smallest 1, middle 3 and 0, and the order 2, 0, 3, 1, that is sizes 5, 3, 1, 0.
            int pair[] = new int[size];
            pair[0] = 0;
            pair[1] = 0;
            int middle[] = pair;
            int i6 = 0;
            int i7;
            int i8;
            while(true)
            {
                if(i6 < 4)
                {
                    i7 = i6;
                    i8 = i4;
                    if(flag != 0)
                        break;
                    if(i7 != i8 && i6 != i2)
                    {
                        middle[1] = middle[0];
                        middle[0] = i6;
                    }
                    i6++;
                    if(flag == 0)
                        continue;
                }
                i7 = sideLists[middle[0]].size();
                i8 = sideLists[middle[1]].size();
                break;
            }
            if(i7 > i8)
            {
                sideOrder[1] = middle[0];
                sideOrder[2] = middle[1];
                if(flag == 0)
                    return;
            }
            sideOrder[1] = middle[1];
            sideOrder[2] = middle[0];
        }

        public void resetCursor()
        {
            cursor = 0;
        }

        /**
         * Moves to the next side and returns false once all four are used. Since the order is by
         * falling size, a next side with no edges means every later side is empty too, so callers
         * drop the node from the queue then.
         */
        public boolean advanceCursor()
        {
            cursor++;
            if(cursor < 0 || cursor >= 4)
                return false;
            else
                return true;
        }

        /**
         * The edge list of the side under the cursor; after advanceCursor returns false the cursor
         * is 4 and this call would index past sideOrder, so callers check that return first.
         */
        public EdgeList currentList()
        {
            return sideLists[sideOrder[cursor]];
        }

        public int currentSide()
        {
            return sideOrder[cursor];
        }

        /**
         * Turns a side code into a list: 1 top, 2 bottom, 8 left and 4 right, the same coding as
         * the sides arrays; any other code returns null.
         */
        public EdgeList listForSide(byte b)
        {
            EdgeList a1 = null;
            switch(b)
            {
            case 1:
                a1 = sideLists[0];
                break;

            case 2:
                a1 = sideLists[1];
                break;

            case 8:
                a1 = sideLists[2];
                break;

            case 4:
                a1 = sideLists[3];
                break;

            default:
                break;
            }
            return a1;
        }

        /**
         * Gives the node, the four side indexes in order and the cursor, for example [n: node;
         * sequence = (2, 0, 3, 1); currIndex = 0].
         */
        public String toString()
        {
            int flag = RouterSettings.flag;
            StringBuffer buffer = new StringBuffer();
            buffer.append("[n: ").append(edge);
            buffer.append("; sequence = (");
            int i1 = 0;
            while(true)
            {
                if(i1 < 3)
                {
                    buffer.append(sideOrder[i1]).append(", ");
                    i1++;
                    if(flag != 0)
                        break;
                    if(flag == 0)
                        continue;
                }
                buffer.append(sideOrder[3]).append(")");
                buffer.append("; currIndex = ").append(cursor).append("]");
                break;
            }
            return buffer.toString();
        }
    }
}
