/*
 * Places edge labels during layering. placeLabels adds a layer of one-by-one split nodes after
 * each layer that has a labelled outgoing edge, and records which real edge each split node stands
 * for. It then spreads each edge's labels over the nodes of its chain and stacks them inside those
 * nodes, sizing each node to fit. After coordinates are assigned, applyOffsets turns node-relative
 * label positions into absolute ones, lines labels up along the first horizontal segment at each
 * end of an edge, and disposes nodeLabels. Because nodeLabels is built by placeLabels and read by
 * applyOffsets, placeLabels must run first. Both entry points do nothing unless the placer is
 * enabled and the graph has an edge-label data map.
 */
package dalrarel.layering;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import app.collections.EdgeList;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgePathState;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.graph.util.ArraySorter;

class LabelPlacer {
    private LayoutGraph graph;
    /**
     * Maps a label-carrying node to a NodeList2 of its LabelStyle objects. It is created in
     * placeLabels, filled by addLabelToEdge, read by placeEdgeLabels and getLabelsOf, and disposed
     * at the end of applyOffsets.
     */
    private NodeMap nodeLabels;

    /**
     * Starts out false, and canPlace refuses to work while it is false, so setEnabled(true) is
     * needed before any placement happens.
     */
    private boolean enabled;

    /**
     * Both comparators order labels by placement and then alignment; the descending one only swaps
     * the operands. Only ascendingOrder is used, to sort labels before they are stacked along edge
     * segments.
     */
    private static Comparator ascendingOrder = new LabelOrderComparator(false);
    private static Comparator descendingOrder = new LabelOrderComparator(true);
    /**
     * Node to Integer position in the layer list that placeLabels returns. The flags list is
     * indexed by the same positions, so flags.get(edgeIndex.getInt(node)) gives the flag of the
     * node's layer.
     */
    private NodeMap edgeIndex;
    /**
     * Node to the Edge it stands for in a chain of inserted nodes. Ordinary nodes have no entry,
     * and many loops test for null to tell chain nodes apart.
     */
    private NodeMap realEdges;
    /**
     * A boolean per real edge. When it is true, the first and last label nodes of the chain swap
     * roles and the vertical order of labels inside a node is reversed.
     */
    private NodeMap2 options;
    /**
     * When false, groupLabels starts true, so every layer except the last gets a label layer,
     * whatever its edges carry.
     */
    private boolean active = false;

    public LabelPlacer(LayoutGraph graph, NodeMap edgeIndex, NodeMap realEdges, NodeMap2 options) {
        this.graph = graph;
        this.edgeIndex = edgeIndex;
        this.realEdges = realEdges;
        this.options = options;
        this.active = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Inserts layers of label nodes between the given layers and assigns the
     * edge labels to these nodes.
     */
    public NodeList[] placeLabels(NodeList[] layers) {
        // Without an enabled placer and an edge-label map, the input layers are returned unchanged
        // and no nodes are added.
        if (!canPlace()) {
            return layers;
        }
        // Split nodes are flagged LABEL_LAYER here; this map is also passed to
        // LayerFlags.getLayerFlag to classify each original layer.
        final NodeMap realEdgeBends = LayerFlags.createFlagMap(graph);

        // Stores each node's position inside its own layer. For a layer [a, b, c] it stores 0, 1
        // and 2. The array is sized by the current node count, so it only covers nodes that exist
        // before any split node is created.
        int[] indices = new int[graph.nodeCount()];
        for (int i = 0; i < layers.length; i++) {
            int j = 0;
            for (NodeCursor nc = layers[i].nodeCursor(); nc.ok(); nc.next(), j++) {
                indices[nc.node().index()] = j;
            }
        }
        // Two orderings are built from the in-layer positions, with modes 0 and 1, and handed to
        // sortEdges. This happens while every node still has an entry in indices.
        final YPermutation pre = new YPermutation(indices, (byte) 0);
        final YPermutation post = new YPermutation(indices, (byte) 1);
        graph.sortEdges(post, pre);

        final NodeList2 virtualLayers = new NodeList2();
        // Holds one flag per original layer at first. Each inserted label layer puts LABEL_LAYER
        // at the same index it takes in virtualLayers, so flags stays index-aligned with
        // virtualLayers.
        final Object[] layerLabels = new Object[layers.length];
        final List flags = new ArrayList(2 * layers.length);
        /// Fill the maps with data
        for (int i = 0; i < layers.length; i++) {
            layerLabels[i] = LayerFlags.getLayerFlag(layers[i], realEdgeBends);
            flags.add(layerLabels[i]);
        }
        for (int i = 0; i < layers.length; i++) {
            final NodeList actL = layers[i];
            // curLayerKey is this layer's index in virtualLayers. nextLayerKey is the index its
            // label layer gets if one is inserted right after it.
            final Integer curLayerKey = new Integer(virtualLayers.size());
            final Integer nextLayerKey = new Integer(virtualLayers.size() + 1);
            virtualLayers.add(actL);
            final NodeMap2 edgeStyles = graph.getDataMap(GraphKeys.EDGE_LABELS);
            /// when not active, a label layer follows every layer but the last
            boolean groupLabels = !active;
            for (EdgeBend bend = actL.firstNode(); bend != null; bend = bend.next()) {
                Node act = (Node) bend.value();
                /// set the index of the layer to which the node belongs
                edgeIndex.set(act, curLayerKey);
                // Only ordinary nodes are scanned. The layer gets a label layer as soon as one
                // outgoing edge has labels and hasConflict finds no blocked or shared layer along
                // its chain. hasConflict can read act's layer because edgeIndex was set for act
                // just above.
                if (!groupLabels && realEdges.get(act) == null) {
                    for (Edge tmpEdge = act.firstOutEdge(); tmpEdge != null; tmpEdge = tmpEdge.nextOutEdge()) {
                        // When the target stands for a real edge, the labels are looked up on that
                        // edge rather than on the segment.
                        final Edge e = (Edge) realEdges.get(tmpEdge.target());
                        final LabelStyle[] style;
                        if (e == null) {
                            style = (LabelStyle[]) edgeStyles.get(tmpEdge);
                        } else {
                            style = (LabelStyle[]) edgeStyles.get(e);
                        }
                        if (style != null && style.length > 0 && !hasConflict(tmpEdge, flags)) {
                            groupLabels = true;
                            break;
                        }
                    }
                }
            }
            // A layer with no eligible labelled edge gets no label layer, and its edges stay as
            // they are.
            if (!groupLabels) {
                continue;
            }
            // No label layer is inserted after the last layer.
            if (i < layers.length - 1) {
                final NodeList newLayer = new NodeList();
                virtualLayers.add(newLayer);
                flags.add(virtualLayers.size() - 1, LayerFlags.LABEL_LAYER);

                // Every outgoing edge of every node in the layer is split, not only the labelled
                // ones, so the new layer is a complete layer. degree is read before any edge is
                // created, so the new edge from n to split does not lengthen the loop.
                for (NodeCursor nc = actL.nodeCursor(); nc.ok(); nc.next()) {
                    final Node n = nc.node();
                    final int degree = n.outDegree();
                    final EdgeCursor ec = n.outEdges();
                    for (int degCount = 0; degCount < degree; degCount++, ec.next()) {
                        final Edge origEdge = ec.edge();
                        final Node oppN = origEdge.target();
                        // Each split node is 1 by 1 until placeEdgeLabels resizes the nodes that
                        // receive labels.
                        final Node split = graph.newNode();
                        realEdgeBends.set(split, LayerFlags.LABEL_LAYER);
                        graph.setSize(split, 1, 1);
                        /// add these nodes
                        final Edge e1 = graph.createEdge(n, split);
                        final Edge e2 = graph.createEdge(split, oppN);
                        /// set the path info on the edges from the one being deleted
                        graph.setSourcePointRel(e1, graph.getSourcePointRel(origEdge));
                        graph.setTargetPointRel(e2, graph.getTargetPointRel(origEdge));
                        // The split node inherits the real edge of its source, else of its target,
                        // else the original edge itself. For example, if n is ordinary and oppN
                        // stands for edge E, split also maps to E, so a whole chain resolves to
                        // one real edge.
                        Edge realEdge = (Edge) realEdges.get(n);
                        if (realEdge == null) {
                            realEdge = (Edge) realEdges.get(oppN);
                        }
                        if (realEdge == null) {
                            realEdge = origEdge;
                        }
                        realEdges.set(split, realEdge);
                        newLayer.add(split);
                        // nextLayerKey equals newLayer's index, because newLayer was the last list
                        // added to virtualLayers.
                        edgeIndex.set(split, nextLayerKey);
                        /// remove the original edge while we still have it referenced
                        graph.removeEdge(origEdge);
                    }
                }
            }
        }
        // A chain visits at most one node per layer, so the number of layers bounds how many nodes
        // one chain can collect.
        final Node[] topNodes = new Node[virtualLayers.size()]; /// that's a safe maximum value
        /// initialize the node labels map
        nodeLabels = graph.newNodeMap();
        // Only edges whose target maps to a real edge but whose source does not are handled here;
        // the chain is walked from there.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge action = ec.edge();
            Object realEdge = realEdges.get(action.source());
            // Picks the first edge of each chain: its source is ordinary and its target is a chain
            // node. The real edge is taken from that target.
            if (realEdge == null && realEdges.get(action.target()) != null) {
                final Edge e = (Edge) realEdges.get(action.target());
                // Labels are read from the real edge, not from the segment. A chain whose edge has
                // no labels is skipped.
                final LabelStyle[] labels = getLabels(e);
                if (labels == null || labels.length <= 0) {
                    continue;
                }
                int counter = 0;
                Edge oper = action;
                // Walks the chain through firstOutEdge while the target maps to a real edge.
                while (realEdges.get(oper.target()) != null) {
                    final Node tmp = oper.target();
                    // Collects only chain nodes whose layer flag is LABEL_LAYER, SHARED_LAYER or
                    // BLOCKED_LAYER. The realEdge variable is reused here to hold that flag.
                    realEdge = flags.get(edgeIndex.getInt(tmp));
                    if (realEdge == LayerFlags.LABEL_LAYER || realEdge == LayerFlags.SHARED_LAYER || realEdge == LayerFlags.BLOCKED_LAYER) {
                        topNodes[counter++] = tmp;
                    }
                    oper = tmp.firstOutEdge();
                }
                // c2 is the number of collected nodes. Model positions 0 and 4 take the middle
                // node: with c2 = 3 that is index 1, and with c2 = 4 it is index 2. Position 1
                // takes the first node, or the last when the edge's option is set. Position 2 does
                // the opposite, and any other position takes the first node.
                final int c2 = counter;
                for (int i = 0; i < labels.length; ++i) {
                    final int modelPos = getModelPosition(labels[i].pathState());
                    final Node onNode;
                    switch (modelPos) {
                        case 0:
                        case 4:
                            onNode = topNodes[c2 / 2];
                            break;
                        case 1:
                            onNode = topNodes[options.getBool(e) ? c2 - 1 : 0];
                            break;
                        case 2:
                            onNode = topNodes[options.getBool(e) ? 0 : c2 - 1];
                            break;
                        default:
                            onNode = topNodes[0];
                    }
                    addLabelToEdge(onNode, labels[i]);
                }
            }
        }
        // Positions are relative to each label node, and the node sizes are final before the
        // layers are returned.
        placeEdgeLabels();
        // The returned array includes the inserted label layers. Its indices match the values
        // stored in edgeIndex.
        return (NodeList[]) virtualLayers.toArray(new NodeList[virtualLayers.size()]);
    }

    /**
     * Adds the label to the labels placed at the given node.
     */
    private void addLabelToEdge(Node actualNode, LabelStyle style) {
        // The node's list is created the first time a label is added to it.
        NodeList2 labels = (NodeList2) nodeLabels.get(actualNode);
        if (labels == null) {
            labels = new NodeList2();
            nodeLabels.set(actualNode, labels);
        }
        labels.add(style);
    }

    /**
     * Returns the widest label width, or 0 for an empty list.
     */
    double maxLabelWidth(List/*<LabelStyle>*/ labelStyles) {
        double width = 0;
        for (int i = 0; i < labelStyles.size(); ++i) {
            width = Math.max(((LabelStyle) labelStyles.get(i)).width(), width);
        }
        return width;
    }

    /**
     * For each node holding labels, stacks them in groups and columns, sizes the node to the
     * stack, and moves the node's edge ports to the middle of its top and bottom.
     */
    private void placeEdgeLabels() {
        final List leftLabels = new ArrayList(5);
        final List rightLabels = new ArrayList(5);
        final List centerLabels = new ArrayList(5);
        for (NodeCursor ac = graph.nodes(); ac.ok(); ac.next()) {
            final Node act = ac.node();
            final NodeList2 labels = (NodeList2) nodeLabels.get(act);
            if (labels == null) {
                continue;
            }
            final LabelStyle[] labelStyles = (LabelStyle[]) labels.toArray(new LabelStyle[labels.size()]);
            final Edge realEdge = (Edge) realEdges.get(act);
            if (realEdge == null) {
                // Labels are only added to chain nodes, which always have a realEdges entry.
                throw new IllegalStateException("realEdge == null: Can't be!!!");
            }
            //// place the stuff
            double maxWidthLeft = 0;
            double maxWidthRight = 0;
            double maxWidthCenter = 0;
            ///// calculate maxWidths
            for (int i = 0; i < labelStyles.length; ++i) {
                final LabelStyle lStyle = labelStyles[i];
                final byte align = lStyle.pathState().getAlignment();
                switch (align) {
                    case 16:
                        maxWidthLeft = Math.max(maxWidthLeft, lStyle.width());
                        break;
                    case 32:
                        maxWidthRight = Math.max(maxWidthRight, lStyle.width());
                        break;
                    default:
                        maxWidthCenter = Math.max(maxWidthCenter, lStyle.width());
                        break;
                }
            }
            // A center label straddles the split point, so each side must be at least half its
            // width. With left 10, right 30 and center 40, left becomes 20 and right stays 30.
            if (maxWidthCenter > maxWidthLeft * 2) {
                maxWidthLeft = maxWidthCenter / 2;
            }
            if (maxWidthCenter > maxWidthRight * 2) {
                maxWidthRight = maxWidthCenter / 2;
            }
            //// do the actual arranging
            double curPosCenter = 0;
            // Label groups are stacked in model-position order 1, 4, 0, 2. curPosCenter carries
            // over between passes, so each group starts below the previous one. Labels with any
            // other model position get no position in this loop.
            final byte[] arrangeOrder = new byte[]{1, 4, 0, 2};

            for (int i = 0; i < arrangeOrder.length; ++i) {
                /// initialize the lists
                leftLabels.clear();
                rightLabels.clear();
                centerLabels.clear();
                //// separate the labels in the three lists
                for (int j = 0; j < labelStyles.length; ++j) {
                    final LabelStyle ls = labelStyles[j];
                    final EdgePathState ps = ls.pathState();
                    if (getModelPosition(ps) == arrangeOrder[i]) {
                        switch (ps.getAlignment()) {
                            case 16:
                                leftLabels.add(ls);
                                break;
                            case 32:
                                rightLabels.add(ls);
                                break;
                            default:
                                centerLabels.add(ls);
                        }
                    }
                }
                // Labels with alignment 16 and 32 stack side by side from the same height. Center
                // labels then start below the taller of the two stacks.
                double curPosLeft = curPosCenter;
                double curPosRight = curPosCenter;

                for (int k = 0; k < leftLabels.size(); ++k) {
                    LabelStyle ls = (LabelStyle) leftLabels.get(k);
                    // Labels with alignment 16 start at x = maxWidthRight, labels with alignment
                    // 32 end there, and center labels are centered on it. With maxWidthRight 30, a
                    // 12-wide label with alignment 32 gets x = 18.
                    ls.setPosition(maxWidthRight, curPosLeft);
                    curPosLeft += ls.height();
                }
                for (int k = 0; k < rightLabels.size(); ++k) {
                    LabelStyle ls = (LabelStyle) rightLabels.get(k);
                    ls.setPosition(maxWidthRight - ls.width(), curPosRight);
                    curPosRight += ls.height();
                }
                curPosCenter = Math.max(curPosLeft, curPosRight);
                //// assign a (temporary) position to labels
                for (int k = 0; k < centerLabels.size(); ++k) {
                    LabelStyle ls = (LabelStyle) centerLabels.get(k);
                    ls.setPosition(maxWidthRight - ls.width() / 2, curPosCenter);
                    curPosCenter += ls.height();
                }
            }
            ///// size the node so that it holds all its labels
            graph.setSize(act, maxWidthLeft + maxWidthRight, curPosCenter);
            ////// attach the edges at the top and the bottom of the node
            final Point2 leftP = new Point2(-(maxWidthLeft + maxWidthRight) / 2 + maxWidthRight, -curPosCenter / 2);
            graph.setTargetPointRel(act.firstInEdge(), leftP);
            final Point2 rightP = new Point2(-(maxWidthLeft + maxWidthRight) / 2 + maxWidthRight, +curPosCenter / 2);
            graph.setSourcePointRel(act.firstOutEdge(), rightP);

            // Mirrors each label vertically inside the node: y becomes height - labelHeight - y.
            // With height 40, a 10-high label at y 0 moves to y 30.
            if (options.getBool(realEdge)) {
                /// reverse the vertical order of the labels
                for (int i = 0; i < labelStyles.length; ++i) {
                    final LabelStyle s = labelStyles[i];
                    s.setPosition(s.x(), curPosCenter - s.height() - s.y());
                }
            }
        }
    }

    /**
     * Returns null when the graph has no edge-label map, and otherwise whatever that map holds for
     * the edge, which may also be null.
     */
    public LabelStyle[] getLabels(Edge edge) {
        final NodeMap2 /*Edge, LabelStyle[]*/ m = graph.getDataMap(GraphKeys.EDGE_LABELS);
        if (m == null) {
            return null;
        }
        return (LabelStyle[]) m.get(edge);
    }

    /**
     * Returns null for a node without labels. Otherwise it returns the node's labels as an array
     * of the same LabelStyle objects, so moving them moves the stored labels.
     */
    private LabelStyle[] getLabelsOf(Node act) {
        LabelStyle[] labelStyles = null;
        final NodeList2 labels = (NodeList2) nodeLabels.get(act);
        if (labels != null) {
            labelStyles = (LabelStyle[]) labels.toArray(new LabelStyle[labels.size()]);
        }
        return labelStyles;
    }

    /**
     * Both public entry points depend on this check, so neither of them touches the graph while
     * disabled or when no labels were registered.
     */
    private boolean canPlace() {
        if (!isEnabled()) {
            return false;
        }
        /// assert that there were labels added 
        if (graph.getDataMap(GraphKeys.EDGE_LABELS) == null) {
            return false;
        }
        return true;
    }

    /**
     * Moves the labels from positions relative to their label nodes to absolute
     * positions and aligns them along the edges.
     *
     * @param layers the edges whose labels are aligned
     */
    public void applyOffsets(EdgeList layers) {
        // Does nothing under the same conditions that make placeLabels return early.
        if (!canPlace()) {
            return;
        }
        /// labels move from their relative to their absolute position
        for (NodeCursor ac = graph.nodes(); ac.ok(); ac.next()) {
            final Node node = ac.node();
            final LabelStyle[] labelStyles = getLabelsOf(node);
            if (labelStyles == null) {
                continue;
            }
            final Edge realEdge = (Edge) realEdges.get(node);
            if (realEdge == null) {
                throw new IllegalStateException("realEdge == null: Can't be!!!");
            }
            final NodeLayout layout = graph.layoutOf(node);
            // The relative positions set by placeEdgeLabels are shifted by the node's layout x and
            // y.
            final double x1 = layout.getX();
            final double y1 = layout.getY();
            layout.getWidth();
            layout.getHeight();
            for (int i = 0; i < labelStyles.length; ++i) {
                final double offX = labelStyles[i].x();
                final double offY = labelStyles[i].y();
                labelStyles[i].setPosition(offX + x1, offY + y1);
            }
        }
        // Labels on edges in the given list, and then on every edge with bends, are restacked
        // along horizontal segments, overriding the node-based positions for the labels they
        // reach.
        alignLabels(layers);
        alignLabelsOnPath();
        graph.disposeMap(nodeLabels);
    }

    /**
     * For every edge with bends, sorts its labels so that placement 1 comes first and placement 2
     * last. It then stacks them along the first segment with equal end y found from the start of
     * the bend list, and again along the first one found from its end.
     */
    public void alignLabelsOnPath() {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (graph.hasBends(ec.edge())) {
                final Edge edge = ec.edge();
                final LabelStyle[] labels = getLabels(edge);
                if (labels == null) {
                    continue;
                }
                // The sort works on the array returned by the edge-label map, so it reorders the
                // stored array as well.
                ArraySorter.sort(labels, ascendingOrder);
                final NodeList2 bp = graph.bendsOf(edge);
                final Point2[] bpoints = (Point2[]) bp.toArray(new Point2[bp.size()]);
                /// find the first horizontal segment from the start
                Point2 act = bpoints[0], oth;
                int i = 1;
                for (; i < bpoints.length; ++i) {
                    oth = bpoints[i];
                    // Equal y on consecutive bends marks a horizontal segment. Only the first one
                    // found from each end is used.
                    if (act.y() == oth.y()) {
                        stackLabels(act, oth, labels, true);
                        break;
                    }
                    act = oth;
                }
                /// find the first horizontal segment from the end
                act = bpoints[bpoints.length - 1];
                for (int j = bpoints.length - 2; j >= 0; --j) {
                    oth = bpoints[j];
                    if (act.y() == oth.y()) {
                        stackLabels(act, oth, labels, false);
                        break;
                    }
                    act = oth;
                }
            }
        }
    }

    /**
     * Does the same stacking as alignLabelsOnPath, but only for the edges of the given list, and
     * without testing for bends first.
     */
    public void alignLabels(EdgeList layers) {
        for (EdgeCursor ec = layers.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            final LabelStyle[] labels = getLabels(edge);
            if (labels == null) {
                continue;
            }
            ArraySorter.sort(labels, ascendingOrder);
            final NodeList2 bp = graph.bendsOf(edge);
            final Point2[] bpoints = (Point2[]) bp.toArray(new Point2[bp.size()]);
            /// find the first horizontal segment from the start
            Point2 act = bpoints[0], oth;
            int i = 1;
            for (; i < bpoints.length; ++i) {
                oth = bpoints[i];
                if (act.y() == oth.y()) {
                    stackLabels(act, oth, labels, true);
                    break;
                }
                act = oth;
            }
            /// find the first horizontal segment from the end
            act = bpoints[bpoints.length - 1];
            for (int j = bpoints.length - 2; j >= 0; --j) {
                oth = bpoints[j];
                if (act.y() == oth.y()) {
                    stackLabels(act, oth, labels, false);
                    break;
                }
                act = oth;
            }
        }
    }

    /**
     * Stacks labels along a horizontal segment, 10 units from _act, with a gap of 10 between
     * labels, each vertically centered on the segment. The segment direction picks whether labels
     * grow rightwards or leftwards. The forward pass places labels in order and stops at the first
     * placement-2 label. The backward pass places only the trailing placement-2 labels and stops
     * at the first other label. After the ascending sort, the two passes split the labels between
     * the two ends.
     */
    void stackLabels(Point2 _act, Point2 _oth, LabelStyle[] labels, boolean first) {
        final int c1 = _act.x() < _oth.x() ? 1 : -1;
        if (c1 == 1) {
            ///make the label stack to the right
            if (first) {
                double x = _act.x() + 10;
                final double y = _act.y();
                for (int i = 0; i < labels.length; ++i) {
                    final LabelStyle label = labels[i];
                    final EdgePathState ps = label.pathState();
                    if (ps.getPlacement() == 2) {
                        return;
                    }
                    label.setPosition(x, y - label.height() / 2);
                    x += label.width() + 10;
                }
                return;
            }
            double x = _act.x() + 10;
            final double y = _act.y();
            for (int i = labels.length - 1; i >= 0; --i) {
                final LabelStyle label = labels[i];
                final EdgePathState ps = label.pathState();
                if (ps.getPlacement() != 2) {
                    return;
                }
                label.setPosition(x, y - label.height() / 2);
                x += label.width() + 10;
            }
            return;
        }
        // Leftward stacking: each label's right edge sits at the running x. With _act.x 100, a
        // 20-wide label gets x 70, and the running x becomes 60.
        if (first) {
            double x = _act.x() - 10;
            final double y = _act.y();
            for (int i = 0; i < labels.length; ++i) {
                final LabelStyle label = labels[i];
                final EdgePathState ps = label.pathState();
                if (ps.getPlacement() == 2) {
                    return;
                }
                label.setPosition(x - label.width(), y - label.height() / 2);
                x -= label.width() + 10;
            }
            return;
        }
        /// now from right to left 
        double x = _act.x() - 10;
        final double y = _act.y();
        for (int i = labels.length - 1; i >= 0; --i) {
            final LabelStyle label = labels[i];
            final EdgePathState ps = label.pathState();
            if (ps.getPlacement() != 2) {
                return;
            }
            label.setPosition(x - label.width(), y - label.height() / 2);
            /// make right border the boundary 
            x -= label.width() + 10;
        }
    }

    /**
     * Returns true when the chain through edge crosses a layer flagged BLOCKED_LAYER or
     * SHARED_LAYER. The upward walk starts at the source's layer index and decreases; the downward
     * walk starts one past it and increases.
     */
    private boolean hasConflict(Edge edge, List flags/*List<Object>*/) {
        Edge oper = edge;
        int ind = edgeIndex.getInt(oper.source());
        Object actFlag = null, groupAgainst = null;
        /// test the upper edges
        while (realEdges.get(oper.source()) != null) {
            actFlag = flags.get(ind);
            groupAgainst = LayerFlags.BLOCKED_LAYER;
            if (actFlag == groupAgainst || flags.get(ind) == LayerFlags.SHARED_LAYER) {
                return true;
            }
            oper = oper.source().firstInEdge();
            --ind;
        }
        oper = edge;
        ind = edgeIndex.getInt(oper.source()) + 1;
        /// test the lower edges
        while (realEdges.get(oper.target()) != null) {
            // The downward walk moves to the next edge before reading the flag of the layer at
            // ind.
            oper = oper.target().firstOutEdge();
            actFlag = flags.get(ind);
            groupAgainst = LayerFlags.BLOCKED_LAYER;
            if (actFlag == groupAgainst || flags.get(ind) == LayerFlags.SHARED_LAYER) {
                return true;
            }
            ++ind;
        }
        /// no conflicts found
        return false;
    }

    /**
     * Drops the references to the graph and the maps once placement is done.
     */
    public void release() {
        this.options = null;
        this.realEdges = null;
        this.nodeLabels = null;
        this.edgeIndex = null;
        this.graph = null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Placement 7 is treated as 0, so both fall into the same group and pick the same chain node.
     * Every other placement passes through unchanged.
     */
    private final static byte getModelPosition(EdgePathState ps) {
        final byte placement = ps.getPlacement();
        return placement == 7 ? 0 : placement;
    }

    /**
     * Orders labels by placement, with placement 1 first, placement 2 last and the rest equal.
     * Within one placement, alignment 16 comes before 32, which comes before everything else. For
     * example, placement 2 with alignment 16 sorts after placement 3 with alignment 32, because
     * placement is compared first.
     */
    private static class LabelOrderComparator implements Comparator {
        boolean descending;

        LabelOrderComparator(boolean descending) {
            this.descending = descending;
        }

        public int compare(Object o1, Object o2) {
            EdgePathState ps1;
            EdgePathState ps2;
            if (descending) {
                ps2 = ((LabelStyle) o1).pathState();
                ps1 = ((LabelStyle) o2).pathState();
            } else {
                ps1 = ((LabelStyle) o1).pathState();
                ps2 = ((LabelStyle) o2).pathState();
            }
            final byte align1 = ps1.getAlignment();
            final byte align2 = ps2.getAlignment();
            final byte placement1 = ps1.getPlacement();
            final byte placement2 = ps2.getPlacement();
            if (placement1 == placement2) {
                if (align1 == align2) {
                    return 0;
                }
                /// labels with alignment 16 come first, then those with alignment 32
                if (align1 == 16) {
                    return -1;
                }
                if (align2 == 16) {
                    return 1;
                }
                if (align1 == 32) {
                    return -1;
                }
                if (align2 == 32) {
                    return 1;
                }
                return 0;
            }
            /// placement 1 goes first, placement 2 last
            if (placement1 == 1) {
                return -1;
            } else if (placement1 == 2) {
                return 1;
            } else if (placement2 == 1) {
                return 1;
            } else if (placement2 == 2) {
                return -1;
            }
            return 0;
        }
    }

}
