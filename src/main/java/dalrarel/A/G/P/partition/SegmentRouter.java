/*
 * Gives every segment of every routed edge a position by sweeping the segments into channels of
 * mutually clashing segments, ordering and positioning each channel, and writing the resulting
 * bends back into the layout graph. route drives the work. collectChannels builds the channels and
 * fills segmentGroups. assignWeights sets spacing weights. processChannels sorts each unfinished
 * channel and collapses equal-position runs into groups behind a representative. placeChannels
 * fills in the remaining positions and expands the groups again. A second pass runs only when
 * mergeAdjacent has split partly overlapping neighbour segments in some route. setContext must be
 * called before route, because most methods reach the graph and grid through context.
 */
package dalrarel.A.G.P.partition;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.NodeList2;
import dalrarel.shortestpath.ChannelPolicy;
import dalrarel.layout.labeling.EdgeKind;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.graph.util.ArraySorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Instances carry per-layout state in context and segmentGroups, which later calls reuse, so one
 * router serves one layout at a time until reset.
 */
public class SegmentRouter {
    /**
     * Stateless comparator shared by all instances; it orders segments for the sweep in
     * buildChannels.
     */
    private static final LowBoundComparator lowBoundOrder;
    static final int UNIT = 1;
    /**
     * Source of the graph and the grid. It is null until setContext and again after reset, and
     * route dereferences it.
     */
    private LayoutContext context;
    /**
     * Maps each segment, and each group representative created in mergeEqualGroups, to the channel
     * holding it. computeRange reads it to find a neighbour's coordinate. route clears it at the
     * start of each pass, so channels from an earlier pass are never looked up.
     */
    private HashMap segmentGroups;

    public SegmentRouter() {
        segmentGroups = new HashMap();
    }

    public void setContext(LayoutContext layoutcontext) {
        context = layoutcontext;
    }

    /**
     * Drops both the segment map and the context, so a later route needs a fresh setContext.
     */
    public void reset() {
        segmentGroups.clear();
        context = null;
    }

    protected LayoutContext getContext() {
        return context;
    }

    /**
     * Returns the whole layout graph held by the context, not a single channel.
     */
    private LayoutGraph getChannel() {
        return context.getGraph();
    }

    /**
     * Runs one or two channel passes over the index's routes, copies each listed edge's bends into
     * the graph, and records in the index whether any route was reshaped. Channels are built from
     * every graph edge that has a route, but only edges in edgelist receive new paths.
     */
    public void route(EdgeList edgelist, EdgeIndex edgeindex) {
        int flag = GridConfigurable.CHECK;
        LayoutGraph layoutgraph = getChannel();
        // A graph without edges is left unchanged, and the index's modified flag is not touched.
        if (layoutgraph.edgeCount() == 0) {
            return;
        }
        NodeList2 nodelist2 = null;
        boolean flag1 = false;
        // With the policy enabled, the channels are positioned once and no merge pass is
        // attempted.
        ChannelPolicy channelpolicy = ChannelPolicy.forGraph(layoutgraph);
        // i counts completed passes. flag1 records whether mergeChannelGroups changed any route;
        // it limits the passes and is finally stored in the index.
        int i = 0;
        // at most two passes; the second one only runs after segments were merged
        while (true) {
            passes: {
                if (i < 2) {
                    // Channels are rebuilt from scratch each pass because a merge replaces route
                    // segments. Stale map entries would point computeRange at channels that no
                    // longer exist.
                    segmentGroups.clear();
                    nodelist2 = collectChannels(edgeindex);
                    assignWeights(nodelist2);
                    processChannels(nodelist2, createComparator(nodelist2, edgeindex, context));
                    if (flag != 0)
                        break;
                    // Policy enabled: groups are cleared and the current channels go straight to
                    // placement.
                    if (channelpolicy.isEnabled()) {
                        detachGroups(nodelist2);
                        if (flag == 0)
                            break passes;
                    }
                    // Merging is tried only once. After a change, the next pass rebuilds channels
                    // on the new segments, and placement follows when i reaches 2.
                    if (!flag1) {
                        flag1 = mergeChannelGroups(nodelist2, edgeindex);
                        // Nothing was merged, so the first pass's channels are final and are
                        // placed directly.
                        if (!flag1) {
                            detachGroups(nodelist2);
                            if (flag == 0)
                                break passes;
                        }
                    }
                    // Segments start the next pass ungrouped.
                    detachGroups(nodelist2);
                    i++;
                    if (flag == 0)
                        continue;
                }
            }
            // Reached when the pass loop ends; positions the last pass's channels and expands
            // their groups into members.
            placeChannels(nodelist2);
            break;
        }
        // Every listed edge needs a route in the index, since its bends are read from that route.
        EdgeCursor edgecursor = edgelist.cursor();
        while (edgecursor.ok()) {
            Edge edge = edgecursor.edge();
            layoutgraph.setPath(edge, edgeindex.get(edge).getBends());
            edgecursor.next();
            if (flag != 0)
                return;
            if (flag != 0)
                break;
        }

        // Tells the index whether a merge reshaped any route during this call.
        edgeindex.setModified(flag1);
    }

    /**
     * Clears the group link of each segment in each channel. Nothing here removes the groups from
     * the channels themselves, so expandGroups can still walk them.
     */
    private void detachGroups(NodeList2 nodelist2) {
        int flag = GridConfigurable.CHECK;
        EdgeBend edgebend = nodelist2.firstNode();
        while (edgebend != null) {
            Channel channel = (Channel) edgebend.value();
            Iterator iterator = channel.getNodes().iterator();
            while (iterator.hasNext()) {
                Node2 node2 = (Node2) iterator.next();
                node2.setGroup(null);
                if (flag != 0)
                    break;
            }
            if (flag != 0)
                return;
            edgebend = edgebend.next();
        }

    }

    /**
     * |= evaluates mergeAdjacent for every channel, so all channels are processed even after the
     * first change.
     */
    private boolean mergeChannelGroups(NodeList2 nodelist2, EdgeIndex edgeindex) {
        int flag = GridConfigurable.CHECK;
        boolean flag1 = false;
        for (EdgeBend edgebend = nodelist2.firstNode(); edgebend != null;
             edgebend = edgebend.next()) {
            flag1 |= mergeAdjacent((Channel) edgebend.value(), edgeindex);
            if (flag != 0)
                return flag1;
            if (flag != 0)
                break;
        }

        return flag1;
    }

    /**
     * Compares each segment with its predecessor in channel order. A pair qualifies when both
     * belong to edges, at least one is unlocked, neither has a partner, they are not in the same
     * group, and their channel coordinates are less than one unit apart. A qualifying pair whose
     * spans partly overlap has one member moved off the overlap through resolvePair, and the
     * method returns true if any pair was changed.
     */
    private boolean mergeAdjacent(Channel channel, EdgeIndex edgeindex) {
        int flag = GridConfigurable.CHECK;
        boolean flag1 = false;
        ArrayList arraylist = channel.getNodes();
        Node2 node2 = null;
        for (int i = 0; i < arraylist.size(); i++) {
            Node2 node2_1 = (Node2) arraylist.get(i);
            boolean flag2 = node2 != null &&
                            node2.getEdge() != null &&
                            node2_1.getEdge() != null &&
                            (!node2.isLocked() || !node2_1.isLocked()) &&
                            node2.getPartner() == null &&
                            node2_1.getPartner() == null &&
                            canPair(node2, node2_1) &&
                            closeInChannel(node2, node2_1, channel);
            if (flag2) {
                // Each range runs from the previous neighbour's coordinate to the next
                // neighbour's, so it describes how far the segment reaches across the channel.
                EdgeRoute edgeroute = edgeRouteOf(node2, edgeindex);
                EdgeRoute edgeroute1 = edgeRouteOf(node2_1, edgeindex);
                Interval interval = computeRange(node2, edgeroute);
                Interval interval1 = computeRange(node2_1, edgeroute1);
                // Only touching spans that partly overlap are split. For example, [0,10] and
                // [6,20] intersect in [6,10], of length 4, which is shorter than both 10 and 14.
                // If one span contained the other, the intersection would equal it and nothing
                // would happen.
                if (interval != null && interval1 != null && interval.distance(interval1) == 0.0D) {
                    Interval interval2 = Interval.intersect(interval, interval1);
                    if (interval2.length() < interval.length() && interval2.length() < interval1.length()) {
                        // Ordering the pair by lower end lets the lower segment move below the
                        // overlap and the upper one above it.
                        boolean flag4 = interval.min() < interval1.min();
                        Node2 lowerNode = flag4 ? node2 : node2_1;
                        Node2 upperNode = flag4 ? node2_1 : node2;
                        // interval3 is the free span below the overlap for the lower segment, and
                        // interval4 the free span above it for the upper one. Either is null when
                        // the segment's limit reaches into the overlap.
                        Interval interval3 = upperBoundFor(interval2, lowerNode);
                        Interval interval4 = lowerBoundFor(interval2, upperNode);
                        // The fixed state picks the neighbour index canShift checks. For the lower
                        // segment an unfixed one looks at the previous segment; for the upper one
                        // a fixed one does.
                        boolean flag5 = !isFixed(lowerNode);
                        boolean flag6 = canShift(lowerNode, interval3, flag5, edgeindex);
                        boolean flag7 = isFixed(upperNode);
                        boolean flag8 = canShift(upperNode, interval4, flag7, edgeindex);
                        // When both segments can move, the longer free span wins, and a tie
                        // favours the lower segment.
                        if (flag6 || flag8) {
                            boolean useLower = flag6;
                            if (flag6 && flag8)
                                useLower = interval3.length() >= interval4.length();
                            Node2 node2_2 = useLower ? lowerNode : upperNode;
                            boolean flag9 = isFixed(node2_2);
                            // The xor maps lower or upper back to node2 or node2_1, so edgeroute2
                            // is the chosen segment's own route.
                            EdgeRoute edgeroute2 = useLower ^ flag4 ? edgeroute1 : edgeroute;
                            // j is the same neighbour index canShift just checked for this
                            // segment: one before it or one after it.
                            int j = (useLower ? flag5 : flag7) ? node2_2.getIndex() - 1 :
                                    node2_2.getIndex() + 1;
                            Interval interval5 = useLower ? interval3 : interval4;
                            Node2 node2_3 = edgeroute2.segmentAt(j);
                            boolean flag10 = isFixed(node2_3);
                            // flag11, and its xor with the neighbour's fixed state, tell
                            // resolvePair which limit end each collapsed range takes and where the
                            // new segments are indexed.
                            boolean flag11 = useLower ^ flag9;
                            resolvePair(node2_2, node2_3, flag11 ^ flag10, flag11, interval5, interval2, edgeindex);
                            flag1 = true;
                        }
                    }
                }
            }
            // Only the immediately preceding segment is ever paired, so a segment changed here is
            // still compared with the next one.
            node2 = node2_1;
            if (flag != 0)
                break;
        }

        return flag1;
    }

    /**
     * Free span above the overlap for the upper segment. With no limit, it runs from the overlap's
     * top to the top of the segment's range: overlap [6,10] and range [0,20] give [10,20]. A limit
     * lying wholly above the overlap gives the union of the two. Any other limit gives null, which
     * canShift rejects.
     */
    private static Interval lowerBoundFor(Interval interval, Node2 node2) {
        Interval interval1 = null;
        if (node2.getLimit() == null) {
            interval1 = new Interval(interval.max(),
                                     (node2.getRange()).max());
        } else if (interval.max() < (node2.getLimit()).min()) {
            interval1 = Interval.union(node2.getLimit(), interval);
        }
        return interval1;
    }

    /**
     * Mirror of lowerBoundFor below the overlap. For example, overlap [6,10] and range [0,20] with
     * no limit give [0,6]. A limit whose top is not below the overlap's start gives null.
     */
    private static Interval upperBoundFor(Interval interval, Node2 node2) {
        Interval interval1 = null;
        if (node2.getLimit() == null) {
            interval1 = new Interval((node2.getRange()).min(),
                                     interval.min());
        } else if ((node2.getLimit()).max() < interval.min()) {
            interval1 = Interval.union(node2.getLimit(), interval);
        }
        return interval1;
    }

    /**
     * Coordinates less than one unit apart count as the same track.
     */
    private static boolean closeInChannel(Node2 node2, Node2 node2_0, Channel channel) {
        return Math.abs(channel.coordinateOf(node2) - channel.coordinateOf(node2_0)) < 1.0D;
    }

    /**
     * False only when both segments share one non-null group.
     */
    private static boolean canPair(Node2 node2, Node2 node2_0) {
        return node2.getGroup() == null || node2.getGroup() != node2_0.getGroup();
    }

    /**
     * Replaces the chosen segment in its route by an offset segment plus a shifted segment, and
     * pins the ranges of the segment and its neighbour to a single limit end. When the lower-index
     * segment of the pair has a group, the same split is applied at indices i and j in every
     * member's route. The new segments are then bundled into two fresh groups.
     */
    private void resolvePair(Node2 node2, Node2 node2_0, boolean flag, boolean flag1, Interval interval, Interval interval1, EdgeIndex edgeindex) {
        int flag2 = GridConfigurable.CHECK;
        int i = node2.getIndex();
        int j = node2_0.getIndex();
        NodeGroup nodegroup = i < j ? node2.getGroup() : node2_0.getGroup();
        // Without a group, only the chosen segment's own route changes.
        if (nodegroup == null) {
            EdgeRoute edgeroute1 = edgeindex.get(node2.getEdge());
            Node2 node2_6 = makeOffsetSegment(node2, node2_0, flag, interval);
            Node2 node2_8 = makeShiftedSegment(node2, node2_0, flag1, interval, interval1);
            Interval interval3 = node2.getLimit();
            if (interval3 != null) {
                // The range collapses to one point: the limit's min when flag1 differs from the
                // segment's fixed state, its max otherwise.
                double d4 = flag1 ^ isFixed(node2) ?
                            interval3.min() : interval3.max();
                node2.setRange(new Interval(d4, d4));
            }
            interval3 = node2_0.getLimit();
            if (interval3 != null) {
                double d5 = flag ? interval3.max() : interval3.min();
                node2_0.setRange(new Interval(d5, d5));
            }
            edgeroute1.replace(node2_6, node2_8);
            if (flag2 == 0)
                return;
        }
        // Offset segments go into a group spanning interval. Shifted ones go into a group whose
        // span is computed below from their bounds.
        ArrayList arraylist =
                new ArrayList(nodegroup.getMembers().size());
        NodeGroup nodegroup1 = new NodeGroup(interval, arraylist);
        ArrayList arraylist1 =
                new ArrayList(nodegroup.getMembers().size());
        NodeGroup nodegroup2 = new NodeGroup(null, arraylist1);
        // Starting at the largest and most negative finite doubles lets the first shifted
        // segment's bounds set the span.
        double d = 1.7976931348623157E308D;
        double d1 = -1.7976931348623157E308D;
        for (Iterator iterator = nodegroup.getMembers().iterator(); iterator.hasNext();) {
            Node2 node2_1 = (Node2) iterator.next();
            EdgeRoute edgeroute = edgeindex.get(node2_1.getEdge());
            Node2 node2_2 = edgeroute.segmentAt(i);
            Node2 node2_3 = edgeroute.segmentAt(j);
            // A member route lacking a segment at either index is left unchanged and joins neither
            // new group.
            if (node2_2 == null || node2_3 == null)
                continue;
            Node2 node2_4 = makeOffsetSegment(node2_2, node2_3, flag, interval);
            node2_4.addToGroup(nodegroup1);
            arraylist.add(node2_4);
            Node2 node2_5 = makeShiftedSegment(node2_2, node2_3, flag1, interval, interval1);
            arraylist1.add(node2_5);
            d = Math.min(d, node2_5.getBounds().min());
            d1 = Math.max(d1, node2_5.getBounds().max());
            Interval interval2 = node2_2.getLimit();
            if (interval2 != null) {
                double d2 = flag1 ^ isFixed(node2_2) ?
                            interval2.min() : interval2.max();
                node2_2.setRange(new Interval(d2, d2));
            }
            interval2 = node2_3.getLimit();
            if (interval2 != null) {
                double d3 = flag ? interval2.max() : interval2.min();
                node2_3.setRange(new Interval(d3, d3));
            }
            edgeroute.replace(node2_4, node2_5);
            if (flag2 != 0)
                break;
        }

        nodegroup1.finish();
        // The shifted group's span is the hull of all shifted segments' bounds. It is set before
        // any segment is added to the group.
        nodegroup2.setSpan(new Interval(d, d1));
        for (int k = 0; k < arraylist1.size(); k++) {
            ((Node2) arraylist1.get(k)).addToGroup(nodegroup2);
            if (flag2 != 0)
                return;
            if (flag2 != 0)
                break;
        }

        nodegroup2.finish();
    }

    /**
     * Builds a segment on the chosen segment's edge and kind whose first interval is the
     * neighbour's range shrunk by one unit at each end, so [10,30] becomes [11,29]. It keeps the
     * chosen segment's index when flag is set, and otherwise takes the index two past it, leaving
     * index+1 for the offset segment.
     */
    private Node2 makeShiftedSegment(Node2 node2, Node2 node2_0, boolean flag, Interval interval, Interval interval1) {
        Interval interval2 = new Interval((node2_0.getRange()).min() +
                                          1.0D,
                                          (node2_0.getRange()).max() - 1.0D);
        int i = flag ? node2.getIndex() : node2.getIndex() + 2;
        Node2 node2_1 = new Node2(node2.getEdge(), i,
                                      node2.getKind(), interval2,
                                      interval1,
                                      Interval.hull(interval, interval1),
                                      null);
        return node2_1;
    }

    /**
     * Builds a segment at index+1 on the chosen segment's edge, taking the neighbour's kind and
     * range. interval is its first interval, and its second is a point at the neighbour's range
     * min when flag is set, otherwise at the max.
     */
    private Node2 makeOffsetSegment(Node2 node2, Node2 node2_0, boolean flag, Interval interval) {
        Interval interval1 = flag ? new Interval(
                (node2_0.getRange()).min(),
                (node2_0.getRange()).min()) :
                             new Interval(
                                     (node2_0.getRange()).max(),
                                     (node2_0.getRange()).max());
        Node2 node2_1 = new Node2(node2.getEdge(), node2.getIndex() + 1,
                                      node2_0.getKind(), interval,
                                      interval1,
                                      node2_0.getRange(), null);
        return node2_1;
    }

    /**
     * True when a free span exists and the segment is ungrouped. For a grouped segment, every
     * member route must have a segment at the neighbour index (the previous one when flag is set,
     * the next otherwise), and all those segments must share one EdgeKind, so the split can be
     * applied to the whole group.
     */
    private boolean canShift(Node2 node2, Interval interval,
                             boolean flag, EdgeIndex edgeindex) {
        int flag1 = GridConfigurable.CHECK;
        if (interval == null) {
            return false;
        } else if (node2.getGroup() == null) {
            return true;
        } else {
            EdgeKind edgekind = null;
            int i = !flag ? node2.getIndex() + 1 : node2.getIndex() - 1;
            // A segment at index 0 has no previous neighbour.
            if (i < 0)
                return false;
            for (Iterator iterator = node2.getGroup().getMembers().iterator(); iterator.hasNext();) {
                Node2 node2_1 = (Node2) iterator.next();
                EdgeRoute edgeroute = edgeindex.get(node2_1.getEdge());
                // Any member route too short to reach the index blocks the move.
                if (edgeroute.segmentCount() <= i)
                    return false;
                EdgeKind edgekind1 = edgeroute.segmentAt(i).getKind();
                if (edgekind == null) {
                    edgekind = edgekind1;
                    if (flag1 == 0)
                        continue;
                }
                if (!edgekind.equals(edgekind1))
                    return false;
            }

            return true;
        }
    }

    /**
     * A group representative carries no edge, so the route of the group's first member is used for
     * it. The method recurses if that member has no edge either.
     */
    private EdgeRoute edgeRouteOf(Node2 node2, EdgeIndex edgeindex) {
        if (node2.getEdge() == null) {
            return edgeRouteOf(
                    (Node2) (node2.getGroup()).getMembers().get(0),
                    edgeindex);
        } else {
            return edgeindex.get(node2.getEdge());
        }
    }

    /**
     * ASCENDING and ASCENDING_ALTERNATE count as fixed, which flips the range end used by
     * computeRange and the move direction in mergeAdjacent.
     */
    private boolean isFixed(Node2 node2) {
        return node2.getKind() == EdgeKind.ASCENDING ||
               node2.getKind() == EdgeKind.ASCENDING_ALTERNATE;
    }

    /**
     * Builds the span a segment covers across its channel. The lower end comes from the previous
     * segment and the upper end from the next. A neighbour is first replaced by its partner, or
     * else by its group's representative, because that is what segmentGroups maps. The result is
     * null when the neighbour is in no channel.
     */
    private Interval computeRange(Node2 node2, EdgeRoute edgeroute) {
        int flag = GridConfigurable.CHECK;
        double d = 0.0D;
        double d1 = 0.0D;
        int i = node2.getIndex();
        lower: {
            // The first segment has no previous neighbour, so its own range supplies the end: min
            // for fixed kinds, max otherwise.
            if (i == 0) {
                if (isFixed(node2)) {
                    d = (node2.getRange()).min();
                    if (flag == 0)
                        break lower;
                }
                d = node2.getRange().max();
                if (flag == 0)
                    break lower;
            }
            Node2 node2_0 = edgeroute.segmentAt(i - 1);
            neighbour: {
                if (node2_0.getPartner() != null) {
                    node2_0 = node2_0.getPartner().get();
                    if (flag == 0)
                        break neighbour;
                }
                if (node2_0.getGroup() != null) {
                    node2_0 = (node2_0.getGroup()).getRepresentative();
                }
            }
            Channel channel =
                    (Channel) segmentGroups.get(node2_0);
            if (channel == null)
                return null;
            // A finished channel has stored positions. Otherwise, the channel's current coordinate
            // for the neighbour is used.
            d = channel.isFinished() ? node2_0.getPosition() :
                channel.coordinateOf(node2_0);
        }
        upper: {
            // The last segment uses its own range as well: max for fixed kinds, min otherwise.
            if (i == edgeroute.segmentCount() - 1) {
                if (isFixed(node2)) {
                    d1 = (node2.getRange()).max();
                    if (flag == 0)
                        break upper;
                }
                d1 = node2.getRange().min();
                if (flag == 0)
                    break upper;
            }
            Node2 node2_1 = edgeroute.segmentAt(i + 1);
            neighbour: {
                if (node2_1.getPartner() != null) {
                    node2_1 = node2_1.getPartner().get();
                    if (flag == 0)
                        break neighbour;
                }
                if (node2_1.getGroup() != null) {
                    node2_1 = (node2_1.getGroup()).getRepresentative();
                }
            }
            Channel channel1 =
                    (Channel) segmentGroups.get(node2_1);
            if (channel1 == null)
                return null;
            d1 = channel1.isFinished() ? node2_1.getPosition() :
                 channel1.coordinateOf(node2_1);
        }
        return new Interval(d, d1);
    }

    /**
     * Sets every segment's weight to its edge's grid spacing. mergeEqualGroups later raises each
     * representative to its members' largest weight.
     */
    private void assignWeights(NodeList2 nodelist2) {
        int flag = GridConfigurable.CHECK;
        for (EdgeBend edgebend = nodelist2.firstNode(); edgebend != null;
             edgebend = edgebend.next()) {
            Channel channel = (Channel) edgebend.value();
            ArrayList arraylist = channel.getNodes();
            for (int i = 0; i < arraylist.size(); i++) {
                Node2 node2 = (Node2) arraylist.get(i);
                node2.setWeight(context.getGrid().spacingOf(node2.getEdge()).value());
                if (flag != 0)
                    break;
            }

            if (flag != 0)
                return;
        }

    }

    /**
     * Protected factory through which subclasses can change the order inside channels; the
     * comparator receives the channel list, the route index and the context.
     */
    protected Comparator createComparator(NodeList2 nodelist2, EdgeIndex edgeindex, LayoutContext layoutcontext) {
        return new SegmentOrder(nodelist2, edgeindex, layoutcontext);
    }

    /**
     * Two segments clash when their ranges overlap and their bounds are closer than the larger of
     * their edges' spacings. Spacings 5 and 8 give 8, so bounds [0,10] and [15,20], which are 5
     * apart, clash if their ranges overlap.
     */
    private boolean overlaps(Node2 node2, Node2 node2_0) {
        GridConfigurable gridconfigurable = context.getGrid();
        double d = Math.max(gridconfigurable.spacingOf(node2.getEdge()).value(), gridconfigurable.spacingOf(node2_0.getEdge()).value());
        return node2.getRange().overlaps(node2_0.getRange()) &&
               node2.getBounds().distance(node2_0.getBounds()) < d;
    }

    /**
     * Sweeps segments in order of their lower bound while keeping a list of active channels, and
     * joins each segment to every active channel it clashes with. It then maps every segment to
     * its channel in segmentGroups and marks a channel finished when all its segments are locked.
     */
    private NodeList2 buildChannels(List list) {
        int flag = GridConfigurable.CHECK;
        // The caller's list is sorted in place.
        Collections.sort(list, lowBoundOrder);
        NodeList2 nodelist2 = new NodeList2();
        NodeList2 nodelist2_0 = new NodeList2();
        Iterator iterator = list.iterator();
        Object current = null;
        boolean pending = false;
        while (iterator.hasNext()) {
            Node2 node2 = (Node2) iterator.next();
            double d = node2.getBounds().min();
            current = nodelist2_0.firstNode();
            if (flag != 0) {
                pending = true;
                break;
            }
            // close the active channels that end before this segment starts
            EdgeBend edgebend = (EdgeBend) current;
            // A channel closes once its interval top plus its widest spacing lies below this
            // segment's start. Top 5 and spacing 2 give 7, so a segment starting at 20 closes the
            // channel and one starting at 3 does not. Starts only grow, so a closed channel can
            // gain no more segments.
            while (edgebend != null) {
                Channel channel = (Channel) edgebend.value();
                double d1 = channel.getInterval().max() + maxWeight(channel);
                if (d1 < d) {
                    EdgeBend edgebend2 = edgebend;
                    edgebend = edgebend.next();
                    nodelist2.add(nodelist2_0.unlink(edgebend2));
                    continue;
                }
                edgebend = edgebend.next();
            }

            // join every active channel the segment overlaps
            Channel channel_0 = null;
            // The first clashing channel is only remembered. A second match creates a merged
            // channel seeded with this segment and moves both matches, and every later one, into
            // it, so a single segment can bridge several channels.
            EdgeBend edgebend_0 = null;
            EdgeBend edgebend1 = nodelist2_0.firstNode();
            while (edgebend1 != null) {
                boolean flag1 = overlapsAny((Channel) edgebend1.value(), node2);
                if (flag1) {
                    if (edgebend_0 == null) {
                        edgebend_0 = edgebend1;
                        edgebend1 = edgebend1.next();
                        continue;
                    }
                    EdgeBend edgebend3 = edgebend1.next();
                    if (channel_0 == null) {
                        channel_0 = new Channel(node2);
                        channel_0.add((Channel) nodelist2_0.unlink(edgebend_0));
                    }
                    channel_0.add((Channel) nodelist2_0.unlink(edgebend1));
                    edgebend1 = edgebend3;
                    continue;
                }
                edgebend1 = edgebend1.next();
            }

            // No match opens a new channel, one match takes the segment, and several leave the
            // merged channel active in their place.
            if (edgebend_0 == null) {
                nodelist2_0.add(new Channel(node2));
            } else if (channel_0 == null) {
                ((Channel) edgebend_0.value()).add(node2);
            } else {
                nodelist2_0.add(channel_0);
            }
        }
        // Still-active channels follow the closed ones, so the result is in closing order.
        if (!pending) {
            nodelist2.appendList(nodelist2_0);
            iterator = nodelist2.iterator();
        }

        // pending means current holds a channel that still has to be registered.
        while (true) {
            if (pending) {
                Channel channel_1 = (Channel) current;
                boolean flag2 = true;
                for (Iterator iterator1 = channel_1.getNodes().iterator(); iterator1.hasNext();) {
                    Node2 node2_1 = (Node2) iterator1.next();
                    // Segments in locked channels are mapped too, so computeRange can read their
                    // stored positions.
                    segmentGroups.put(node2_1, channel_1);
                    if (node2_1.isLocked())
                        continue;
                    flag2 = false;
                    if (flag != 0)
                        break;
                }

                // A channel whose segments are all locked is finished; processChannels skips it,
                // and computeRange uses its stored positions.
                channel_1.setFinished(flag2);
                if (flag != 0)
                    return nodelist2;
                pending = false;
                continue;
            }
            if (!iterator.hasNext())
                return nodelist2;
            current = iterator.next();
            pending = true;
        }
    }

    /**
     * Largest edge spacing among the channel's segments, or 0 for a channel with no segments.
     */
    private double maxWeight(Channel channel) {
        int flag = GridConfigurable.CHECK;
        double d = 0.0D;
        for (Iterator iterator = channel.getNodes().iterator(); iterator.hasNext();) {
            Node2 node2 = (Node2) iterator.next();
            d = Math.max(d, context.getGrid().spacingOf(node2.getEdge()).value());
            if (flag != 0)
                return d;
        }

        return d;
    }

    /**
     * Returns true as soon as one segment of the channel clashes with the given one.
     */
    private boolean overlapsAny(Channel channel, Node2 node2) {
        Iterator iterator = channel.getNodes().iterator();
        while (iterator.hasNext()) {
            Node2 node2_0 = (Node2) iterator.next();
            if (overlaps(node2, node2_0))
                return true;
        }
        return false;
    }

    /**
     * Gathers the segments of every graph edge that has a route and builds channels separately for
     * non-virtual and virtual segments, so the two kinds never share a channel. Non-virtual
     * channels come first in the result.
     */
    private NodeList2 collectChannels(EdgeIndex edgeindex) {
        int flag = GridConfigurable.CHECK;
        ArrayList arraylist = new ArrayList();
        ArrayList arraylist1 = new ArrayList();
        EdgeCursor edgecursor = getChannel().edgeCursor();
        while (true) {
            // ok is reread for each edge, and inside the loop it is reused to hold whether the
            // segment is virtual.
            boolean ok = edgecursor.ok();
            edges:
            while (true) {
                if (ok) {
                    EdgeRoute edgeroute = edgeindex.get(edgecursor.edge());
                    // Edges without a route in the index contribute no segments.
                    if (edgeroute != null) {
                        for (int i = 0; i < edgeroute.segmentCount(); i++) {
                            Node2 node2 = edgeroute.segmentAt(i);
                            ok = node2.isVirtual();
                            if (flag != 0)
                                continue edges;
                            if (ok) {
                                arraylist1.add(node2);
                                if (flag != 0)
                                    arraylist.add(node2);
                            } else {
                                arraylist.add(node2);
                            }
                        }

                    }
                    edgecursor.next();
                    if (flag == 0)
                        break;
                }
                NodeList2 nodelist2 = buildChannels(arraylist);
                NodeList2 nodelist2_0 = buildChannels(arraylist1);
                NodeList2 nodelist2_1 = nodelist2;
                nodelist2_1.appendList(nodelist2_0);
                return nodelist2_1;
            }
        }
    }

    /**
     * Consistency check that throws if a segment sits in more than one channel, or if a segment of
     * any routed edge sits in no channel.
     */
    private void checkSegments(NodeList2 nodelist2, EdgeIndex edgeindex) {
        int flag = GridConfigurable.CHECK;
        HashSet hashset = new HashSet();
        Cursor2 cursor2 = nodelist2.cursor();
        channels:
        while (cursor2.ok()) {
            Object current = cursor2.current();
            nodes:
            while (true) {
                for (Iterator iterator = ((Channel) current).getNodes().iterator(); iterator.hasNext();) {
                    Node2 node2 = (Node2) iterator.next();
                    // HashSet.add returns false for a segment already seen in an earlier channel.
                    if (!hashset.add(node2)) {
                        current = new RuntimeException("segment registered twice " +
                                                       node2.getEdge() + " " +
                                                       node2.getIndex() + " " + node2.isVirtual());
                        if (flag == 0)
                            throw (RuntimeException) current;
                        continue nodes;
                    }
                }
                cursor2.next();
                if (flag != 0)
                    break channels;
                continue channels;
            }
        }

        EdgeCursor edgecursor = getChannel().edgeCursor();
        while (true) {
            boolean ok = edgecursor.ok();
            edges:
            while (true) {
                if (ok) {
                    EdgeRoute edgeroute = edgeindex.get(edgecursor.edge());
                    if (edgeroute != null) {
                        for (int i = 0; i < edgeroute.segmentCount(); i++) {
                            Node2 node2_0 = edgeroute.segmentAt(i);
                            ok = hashset.contains(node2_0);
                            if (flag != 0)
                                continue edges;
                            if (!ok)
                                throw new RuntimeException("segment not in channel " +
                                                           node2_0.getEdge() + " " +
                                                           node2_0.getIndex() + " " +
                                                           node2_0.isVirtual());
                        }

                    }
                    edgecursor.next();
                    if (flag == 0)
                        break;
                }
                return;
            }
        }
    }

    /**
     * Works only on unfinished channels. With the policy enabled, segments are placed at their
     * bounds' midpoints; otherwise the channel is sorted, grouped and positioned.
     */
    private void processChannels(NodeList2 nodelist2, Comparator comparator) {
        int flag = GridConfigurable.CHECK;
        ChannelPolicy channelpolicy = ChannelPolicy.forGraph(getChannel());
        for (EdgeBend edgebend = nodelist2.firstNode(); edgebend != null;
             edgebend = edgebend.next()) {
            Channel channel_0 = (Channel) edgebend.value();
            if (!channel_0.isFinished())
                if (channelpolicy.isEnabled()) {
                    normalizeWidths(channel_0);
                    if (flag != 0)
                        orderChannel(channel_0, comparator);
                } else {
                orderChannel(channel_0, comparator);
            }
            if (flag != 0)
                break;
        }

    }

    /**
     * Places each segment of the channel at the midpoint of its bounds, without any sorting or
     * grouping.
     */
    private static void normalizeWidths(Channel channel) {
        int flag = GridConfigurable.CHECK;
        for (int i = 0; i < channel.size(); i++) {
            Node2 node2 = channel.nodeAt(i);
            channel.placeAt(node2, node2.getBounds().mid());
            if (flag != 0)
                break;
        }

    }

    /**
     * Sorts the channel, collapses runs of equal-position segments into groups, then runs the
     * compactor's optimize, adjustPositions and alignByDirection in that order. Grouping comes
     * first so the later steps move representatives rather than each member.
     */
    private void orderChannel(Channel channel, Comparator comparator) {
        List list = channel.getNodes();
        insertSorted(list, comparator);
        mergeEqualGroups(channel);
        spreadSegments(channel);
        compactSegments(channel);
        finishChannel(channel);
    }

    /**
     * Stable insertion sort into a linked list. Each segment scans back from the tail, passing
     * over equal segments and stopping at the first smaller one, then goes before the earliest
     * greater segment it crossed, or last if it crossed none. For example, after keys 5 and 5, a 3
     * crosses two greater keys and goes first, while another 5 crosses only equals and goes last.
     */
    protected void insertSorted(List list, Comparator comparator) {
        int flag = GridConfigurable.CHECK;
        NodeList2 nodelist2 = new NodeList2();
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Node2 node2 = (Node2) iterator.next();
            EdgeBend edgebend = null;
            if (flag != 0)
                return;
            for (EdgeBend edgebend1 = nodelist2.lastNode(); edgebend1 != null;
                 edgebend1 = edgebend1.previous()) {
                int i = comparator.compare(node2, edgebend1.value());
                if (i > 0)
                    break;
                if (i < 0)
                    edgebend = edgebend1;
            }

            if (edgebend != null)
                nodelist2.addBefore(node2, edgebend);
            else
                nodelist2.addLast(node2);
        }

        // Clearing and refilling keeps the same list object, which is the channel's own segment
        // list.
        list.clear();
        list.addAll(nodelist2);
    }

    /**
     * For each channel, gives unplaced segments their coordinates and only then expands groups, so
     * unplaced members inherit their representative's position.
     */
    private void placeChannels(NodeList2 nodelist2) {
        int flag = GridConfigurable.CHECK;
        for (Iterator iterator = nodelist2.iterator(); iterator.hasNext();) {
            Channel channel = (Channel) iterator.next();
            assignPositions(channel);
            expandGroups(channel);
            if (flag != 0)
                break;
        }
    }

    /**
     * Splits the sorted channel into runs of consecutive placed segments sharing a position and
     * clusters each run through groupOverlapping. It then gives each group's representative the
     * largest member weight and swaps each group's members in the list for its representative,
     * registering the group with the channel.
     */
    private void mergeEqualGroups(Channel channel) {
        int flag = GridConfigurable.CHECK;
        List list = channel.getNodes();
        ArrayList arraylist = new ArrayList();
        HashMap hashmap = new HashMap();
        Node2 node2 = null;
        ArrayList arraylist1 = new ArrayList();
        Iterator iterator = list.iterator();
        Object current = null;
        boolean pending = false;
        while (iterator.hasNext()) {
            Node2 node2_1 = (Node2) iterator.next();
            NodeGroup nodegroup = node2_1.getGroup();
            // Each existing group is recorded once. The map starts as group to itself, and
            // joinGroup remaps absorbed groups to their replacement.
            if (nodegroup != null && !hashmap.containsKey(nodegroup)) {
                hashmap.put(nodegroup, nodegroup);
                arraylist.add(nodegroup);
            }
            // Unplaced segments take no part in runs.
            if (!node2_1.isPlaced()) {
                continue;
            }
            current = node2;
            if (flag != 0) {
                pending = true;
                break;
            }
            // A position change of 1e-6 or more ends the run, and the finished run is clustered.
            if (current != null && Math.abs(node2_1.getPosition() -
                                            node2.getPosition()) >= 1.0E-6D) {
                groupOverlapping(arraylist1, arraylist, hashmap);
                arraylist1.clear();
            }
            arraylist1.add(node2_1);
            node2 = node2_1;
        }

        // Flushes the last run.
        if (!pending) {
            groupOverlapping(arraylist1, arraylist, hashmap);
            arraylist1.clear();
            iterator = arraylist.iterator();
        }

        // a group's representative takes the largest weight of its members
        weights:
        while (true) {
            if (pending) {
                NodeGroup nodegroup1 = (NodeGroup) current;
                double d = nodegroup1.getRepresentative().getWeight();
                for (Iterator iterator1 = nodegroup1.getMembers().iterator(); iterator1.hasNext();) {
                    Node2 node2_4 = (Node2) iterator1.next();
                    d = Math.max(d, node2_4.getWeight());
                    if (flag != 0)
                        break weights;
                }

                nodegroup1.getRepresentative().setWeight(d);
                if (flag != 0)
                    break;
                pending = false;
                continue;
            }
            if (!iterator.hasNext())
                break;
            current = iterator.next();
            pending = true;
        }
        // Each surviving group is collapsed into its representative, inserted at the integer
        // average of its members' indices.
        for (int i = 0; i < arraylist.size(); i++) {
            NodeGroup nodegroup_0 = (NodeGroup) arraylist.get(i);
            int j = 0;
            average: {
                for (Iterator iterator_3 = nodegroup_0.getMembers().iterator(); iterator_3.hasNext();) {
                    Node2 node2_2 = (Node2) iterator_3.next();
                    // Members at indices 2, 3 and 5 sum to 10, so the representative goes in at 3,
                    // and then the members are removed.
                    j += list.indexOf(node2_2);
                    if (flag != 0)
                        break average;
                }

                j /= nodegroup_0.getMembers().size();
            }
            Node2 node2_3 = nodegroup_0.getRepresentative();
            // Registering the representative lets computeRange resolve grouped neighbours to this
            // channel.
            segmentGroups.put(node2_3, channel);
            list.add(j, node2_3);
            list.removeAll(nodegroup_0.getMembers());
            channel.addGroup(nodegroup_0);
            if (flag != 0)
                break;
        }

    }

    /**
     * Splits one run of equal-position segments into clusters whose limits chain together and
     * hands each cluster of two or more to joinGroup. A run of a single segment is ignored.
     */
    private static void groupOverlapping(ArrayList arraylist, ArrayList arraylist1, HashMap hashmap) {
        int flag = GridConfigurable.CHECK;
        if (arraylist.size() > 1) {
            // The first segment's bounds, taken before sorting, become the interval of every group
            // made from this run.
            Interval interval = ((Node2) arraylist.get(0)).getBounds();
            // Sort key: the limit's lower end when a limit exists, otherwise the range's upper
            // end.
            Collections.sort(arraylist, new Comparator() {

                public int compare(Object obj, Object obj1) {
                    Node2 node2 = (Node2) obj;
                    Node2 node2_0 = (Node2) obj1;
                    double d =
                            node2.getLimit() != null ? (node2.getLimit()).min() :
                            node2.getRange().max();
                    double d1 =
                            node2_0.getLimit() != null ? (node2_0.getLimit()).min() :
                            node2_0.getRange().max();
                    return ArraySorter.compare(d, d1);
                }

            });
            ArrayList arraylist_0 = new ArrayList();
            double d = 1.7976931348623157E308D;
            double d1 = -1.7976931348623157E308D;
            Iterator iterator = arraylist.iterator();
            int k;
            while (true) {
                if (iterator.hasNext()) {
                    Node2 node2 = (Node2) iterator.next();
                    // A segment with a limit starts a new cluster when its limit begins more than
                    // 1e-6 above the cluster's top, flushing the old cluster if it has two or more
                    // members. Otherwise it joins the cluster and widens its extent.
                    if (node2.getLimit() != null) {
                        if ((node2.getLimit()).min() - d1 > 1.0E-6D) {
                            if (arraylist_0.size() > 1)
                                joinGroup(arraylist_0, arraylist1,
                                          hashmap, interval);
                            arraylist_0.clear();
                            arraylist_0.add(node2);
                            d = (node2.getLimit()).min();
                            d1 = (node2.getLimit()).max();
                            if (flag == 0) {
                                continue;
                            }
                        }
                        arraylist_0.add(node2);
                        d = Math.min(d, (node2.getLimit()).min());
                        d1 = Math.max(d1, (node2.getLimit()).max());
                        if (flag == 0)
                            continue;
                    }
                    // A segment without a limit never starts a cluster. If it begins above the
                    // cluster's top, the cluster is flushed and its extents are reset, and the
                    // segment itself is dropped.
                    if (node2.getRange().min() - d1 > 1.0E-6D) {
                        if (arraylist_0.size() > 1)
                            joinGroup(arraylist_0, arraylist1, hashmap,
                                      interval);
                        arraylist_0.clear();
                        d = 1.7976931348623157E308D;
                        d1 = -1.7976931348623157E308D;
                        if (flag == 0)
                            continue;
                    }
                    // A segment without a limit joins only when its range starts above the
                    // cluster's low end and ends more than 1e-6 below its top. For example, limits
                    // [0,4] and [3,8] form a cluster spanning [0,8], and range [2,6] lies inside
                    // it, giving three members.
                    if (!(node2.getRange().min() - d > 1.0E-6D))
                        continue;
                    double d2 = d1 - (node2.getRange()).max();
                    k = d2 > 1.0E-6D ? 1 : d2 == 1.0E-6D ? 0 : -1;
                    if (flag != 0)
                        break;
                    if (k <= 0)
                        continue;
                    arraylist_0.add(node2);
                    if (flag == 0)
                        continue;
                }
                // k is reused as the final cluster's size.
                k = arraylist_0.size();
                break;
            }

            if (k > 1)
                joinGroup(arraylist_0, arraylist1, hashmap,
                          interval);
        }
    }

    /**
     * Creates a group over the given interval and moves the listed segments into it. A segment
     * already in a group brings that whole group along: the old group is remapped to the new one
     * in the map and dropped from the group list. The method ends by placing the representative at
     * its bounds' midpoint.
     */
    private static void joinGroup(List list, List list1, HashMap hashmap, Interval interval) {
        int flag = GridConfigurable.CHECK;
        NodeGroup nodegroup = new NodeGroup(interval,
                                                new NodeList2());
        hashmap.put(nodegroup, nodegroup);
        list1.add(nodegroup);
        Iterator iterator = list.iterator();
        NodeGroup result;
        members:
        while (true) {
            joined: {
                if (iterator.hasNext()) {
                    Node2 node2 = (Node2) iterator.next();
                    NodeGroup nodegroup1 = node2.getGroup();
                    result = nodegroup1;
                    if (flag != 0)
                        break members;
                    if (nodegroup1 != null) {
                        // A group already remapped to another group has had its members moved, so
                        // it is skipped.
                        if (nodegroup1 != hashmap.get(nodegroup1))
                            continue;
                        hashmap.put(nodegroup1, nodegroup);
                        list1.remove(nodegroup1);
                        for (Iterator iterator_0 = nodegroup1.getMembers().iterator(); iterator_0.hasNext();) {
                            Node2 node2_1 = (Node2) iterator_0.next();
                            node2_1.setGroup(nodegroup);
                            (nodegroup.getMembers()).add(node2_1);
                            if (flag != 0)
                                break joined;
                        }
                        continue;
                    }
                    (nodegroup.getMembers()).add(node2);
                    node2.setGroup(nodegroup);
                    if (flag == 0)
                        continue;
                }
                nodegroup.finish();
            }
            result = nodegroup;
            break;
        }
        Node2 node2_0 = result.getRepresentative();
        node2_0.setPosition(node2_0.getBounds().mid());
    }

    /**
     * Protected hook; by default it runs optimize on a new PositionCompactor for this channel.
     */
    protected void spreadSegments(Channel channel) {
        (new PositionCompactor(channel, context)).optimize();
    }

    /**
     * Protected hook run after spreadSegments; by default it runs adjustPositions on a fresh
     * compactor.
     */
    protected void compactSegments(Channel channel) {
        (new PositionCompactor(channel, context)).adjustPositions();
    }

    /**
     * Protected hook run last in orderChannel; by default it calls the compactor's static
     * alignByDirection.
     */
    protected void finishChannel(Channel channel) {
        PositionCompactor.alignByDirection(channel, context);
    }

    /**
     * Gives each segment not yet placed its channel coordinate; placed segments keep their
     * positions.
     */
    private void assignPositions(Channel channel) {
        int flag = GridConfigurable.CHECK;
        ArrayList arraylist = channel.getNodes();
        for (int i = 0; i < arraylist.size(); i++) {
            Node2 node2 = (Node2) arraylist.get(i);
            if (!node2.isPlaced())
                node2.setPosition(channel.coordinateOf(node2));
            if (flag != 0)
                break;
        }

    }

    /**
     * Replaces each group's representative in the segment list with the group's members at the
     * same index, giving unplaced members the representative's position. A group whose
     * representative is not in the list is skipped.
     */
    private void expandGroups(Channel channel) {
        int flag = GridConfigurable.CHECK;
        List list = channel.getNodes();
        for (int i = 0; i < channel.groupCount(); i++) {
            NodeGroup nodegroup = channel.groupAt(i);
            Node2 node2 = nodegroup.getRepresentative();
            int j = list.indexOf(node2);
            expand: {
                if (j > -1) {
                    list.remove(node2);
                    for (Iterator iterator = nodegroup.getMembers().iterator(); iterator.hasNext();) {
                        Node2 node2_0 = (Node2) iterator.next();
                        if (node2_0.isPlaced())
                            continue;
                        node2_0.setPosition(node2.getPosition());
                        if (flag != 0)
                            break expand;
                    }
                    list.addAll(j, nodegroup.getMembers());
                }
            }
            if (flag != 0)
                break;
        }

    }

    static {
        // Built once when the class loads and shared by every router.
        lowBoundOrder = new LowBoundComparator();
    }

    /**
     * Orders segments by the lower end of their bounds, so a segment starting at 3 sorts before
     * one starting at 7. Equal starts compare as 0, and Collections.sort keeps their input order.
     */
    private static class LowBoundComparator
            implements Comparator {

        public int compare(Object obj, Object obj1) {
            Node2 node2 = (Node2) obj;
            Node2 node2_0 = (Node2) obj1;
            double d = (node2.getBounds()).min() -
                       (node2_0.getBounds()).min();
            if (d == 0.0D) {
                return 0;
            } else {
                return d < 0.0D ? -1 : 1;
            }
        }

        public LowBoundComparator() {
        }
    }

}
