/*
 * Lays out a graph whose nodes carry group-flag, id and parent-id data by treating each top-level
 * group node as a horizontal partition, or root. doLayout collects these roots with a descriptor
 * for each and hands them to a GroupHider. It rewrites the parent-id map to skip the roots and
 * maps every other node to its enclosing root's descriptor, or to a shared one, before running the
 * core layouter. Afterwards it restores the swapped maps and the roots, then sizes each root to
 * the laid-out vertical extent and places it from its descriptor or beside the other roots. Graphs
 * lacking any of the three maps go to the core layouter unchanged.
 */
package layout.partition;

import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Insets2;
import dalrarel.graph.geom.Size;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.core.layout.tree.CoreTreeLayouter;
import dalrarel.graph.util.ArraySorter;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.util.GroupHider;

public class TreeLayouter extends AbstractLayouter {
    private boolean compact;

    /**
     * Added to each root's end margin, and used as the gap between roots that are placed side by
     * side.
     */
    private double spacing;

    /** Returns the horizontal spacing between two layout partitions. */
    public double getSpacing() {
        return spacing;
    }

    /** Sets the horizontal spacing between two layout partitions. */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** Specifies whether or not the layout will be compact. */
    public boolean isCompact() {
        return compact;
    }

    /** Sets a flag whether or not the layout will be compact. */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Delegates entirely to the core layouter, so without one nothing can be laid out.
     */
    public boolean canLayout(LayoutGraph graph) {
        return getCoreLayouter() != null && getCoreLayouter().canLayout(graph);
    }

    /**
     * The grouped path below needs all three maps: group flag, id and parent id. Otherwise, and
     * only then, the graph reaches the core layouter at the end.
     */
    public void doLayout(final LayoutGraph graph) {
        final int flag = LayoutFlags.flag;
        if (graph.isEmpty()) return;

        final NodeMap2 groups = graph.getDataMap(GroupKeys.GROUP_FLAG);
        final NodeMap2 ids = graph.getDataMap(GroupKeys.ID);
        final NodeMap2 parents = graph.getDataMap(GroupKeys.PARENT_ID);

        if (groups != null && ids != null && parents != null) {
            // Holds every node's id. A parent id outside this set means the node has no parent
            // inside the graph.
            Set allIDs = new HashSet();
            for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
                allIDs.add(ids.get(nc.node()));
                if (flag != 0) return;
            }
            final NodeList roots = new NodeList();
            int count = 0;
            final Map descriptorMap = new HashMap();
            final Map id2node = new HashMap();

            final NodeMap2 insets = graph.getDataMap(GroupKeys.INSETS);
            final NodeMap2 sizes = graph.getDataMap(GroupKeys.SIZE);

            for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                id2node.put(ids.get(n), n);
                if (flag != 0) return;
                // A root is a group node whose parent id is not any node's id. Roots are numbered
                // in cursor order, and that number breaks ties when roots are sorted.
                if (groups.getBool(n) && !allIDs.contains(parents.get(n)) && !roots.contains(n)) {
                    roots.add(n);
                    NodeKey target = new NodeKey(graph, n, count++);

                    NodeInfo info = new NodeInfo(target);
                    info.setEnd(0.0);
                    info.setStart(0.0);

                    if (insets != null) {
                        final Insets2 nodeInsets = Insets2.from(insets.get(n));
                        if (nodeInsets != null) {
                            info.setStart(nodeInsets.left);
                            info.setEnd(nodeInsets.right);
                        }
                    }
                    if (sizes != null) {
                        Object value = sizes.get(n);
                        if (value instanceof Size) {
                            info.setWidth(((Size) value).getWidth());
                        }
                    }
                    // The margins taken from the insets are kept before spacing is added to the
                    // end. Later, whatever spacing or compaction added can be subtracted from the
                    // root's final width.
                    info.savedX = info.getStart();
                    info.savedY = info.getEnd();
                    info.setEnd(info.getEnd() + spacing);
                    info.setCompact(compact);

                    descriptorMap.put(n, info);
                }
            }

            final GroupHider hider = new GroupHider(graph);

            final Comparator comp = new Comparator() {
                public int compare(Object o1, Object o2) {
                    final Comparable first = (Comparable) descriptorMap.get(o1);
                    final Comparable second = (Comparable) descriptorMap.get(o2);
                    return first.compareTo(second);
                }
            };

            // Once the roots are handed to the hider, every edge it reports as hidden has its
            // bends cleared.
            hider.setNodes(roots);

            for (EdgeCursor ec = hider.hiddenEdges(); ec.ok(); ec.next()) {
                GroupPlacer.clearEdgeBends(graph, ec.edge());
                if (flag != 0) break;
            }

            // The graph can be empty here when every node was a root. In that case the branch
            // after this block just places the roots in a row.
            if (!graph.isEmpty()) {
                // This is the shared descriptor for nodes inside no root. Its key has no node, so
                // it sorts before every root key.
                final NodeDescriptor root = new NodeDescriptor(new NodeKey(graph, null, ++count));
                root.setCompact(false);
                root.setStart(0.0);
                root.setEnd(spacing);

                // During core layout, a node whose parent is a root reports that root's own parent
                // id, so roots drop out of the hierarchy. For example, parent g, which is a root
                // whose parent is p, yields p.
                ElementFilter filter = new ElementFilter() {
                    public Object get(Object obj) {
                        Object value = parents.get(obj);
                        Object parentNode = id2node.get(value);
                        if (roots.contains(parentNode)) {
                            return parents.get(parentNode);
                        }
                        return value;
                    }
                };
                graph.removeDataMap(GroupKeys.PARENT_ID);
                graph.setDataMap(GroupKeys.PARENT_ID, filter);

                NodeMap descriptors = graph.createNodeMap();

                Set attachedRoots = new HashSet();

                for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
                    Node n = nc.node();
                    Object id = parents.get(n);

                    // walk up the parent chain until a root group or an unknown id is reached
                    while (true) {
                        // An id that belongs to no node ends the walk with the shared descriptor.
                        // The first root ancestor found gives its own descriptor and is marked as
                        // attached.
                        if (!allIDs.contains(id)) {
                            descriptors.set(n, root);
                            break;
                        }
                        Node parentNode = (Node) id2node.get(id);
                        if (roots.contains(parentNode)) {
                            descriptors.set(n, (NodeDescriptor) descriptorMap.get(parentNode));
                            attachedRoots.add(parentNode);
                            break;
                        }
                        id = parents.get(parentNode);
                    }
                }

                // Roots with no attached nodes are folded into the margins of neighbouring
                // attached roots, in sorted order. With spacing 20 and sorted roots [U1 of width
                // 30, A, U2 of width 10], A's start grows by 50 and its end by 30. Unattached
                // roots before any attached one add to the running distance, and those after it
                // add to that root's end.
                if (attachedRoots.size() != roots.size() && compact) {
                    roots.sort(comp);
                    NodeDescriptor prev = null;
                    double distance = 0.0;
                    for (NodeCursor nc = roots.nodeCursor(); nc.ok(); nc.next()) {
                        final Node n = nc.node();
                        final NodeDescriptor nd = (NodeDescriptor) descriptorMap.get(n);
                        if (flag != 0) return;
                        if (attachedRoots.contains(n)) {
                            nd.setStart(nd.getStart() + distance);
                            prev = nd;
                            distance = 0.0;
                        } else {
                            if (prev == null) {
                                distance += graph.getNodeLayout(n).getWidth() + spacing;
                            } else {
                                prev.setEnd(prev.getEnd() + graph.getNodeLayout(n).getWidth() + spacing);
                            }
                        }
                    }
                }
                // Any existing descriptor map is set aside and put back after core layout. The
                // original parent-id map is restored the same way.
                NodeMap2 oldDescriptors = graph.getDataMap(CoreTreeLayouter.NODE_DESCRIPTORS);
                if (oldDescriptors != null) {
                    graph.removeDataMap(oldDescriptors);
                }
                graph.setDataMap(CoreTreeLayouter.NODE_DESCRIPTORS, descriptors);

                getCoreLayouter().doLayout(graph);

                graph.removeDataMap(GroupKeys.PARENT_ID);
                graph.setDataMap(GroupKeys.PARENT_ID, parents);

                graph.removeDataMap(CoreTreeLayouter.NODE_DESCRIPTORS);
                if (oldDescriptors != null) {
                    graph.setDataMap(CoreTreeLayouter.NODE_DESCRIPTORS, oldDescriptors);
                }
                graph.disposeNodeMap(descriptors);

                {
                    // The box is taken before restore, so it covers only the laid-out content and
                    // not the hidden roots. min and max are widened by the largest top and bottom
                    // insets among the roots, or by 10 each way when there is no insets map.
                    Rectangle boundingBox = graph.getBoundingBox();

                    hider.restore();

                    double min = boundingBox.y;
                    double max = boundingBox.y + boundingBox.height;
                    if (insets != null) {
                        for (NodeCursor nc = roots.nodeCursor(); nc.ok(); nc.next()) {
                            Insets2 rootInsets = Insets2.from(insets.get(nc.node()));
                            if (flag != 0) return;
                            if (rootInsets != null) {
                                min = Math.min(boundingBox.y - rootInsets.top, min);
                                max = Math.max(boundingBox.y + boundingBox.height + rootInsets.bottom, max);
                            }
                        }
                    } else {
                        min -= 10;
                        max += 10;
                    }
                    double h = max - min;

                    // Raises h to at least the largest Size height among the roots.
                    if (sizes != null) {
                        for (NodeCursor nc = roots.nodeCursor(); nc.ok(); nc.next()) {
                            Object value = sizes.get(nc.node());
                            if (flag != 0) break;
                            if (value instanceof Size) {
                                double sizeHeight = ((Size) value).getHeight();
                                if (h < sizeHeight) {
                                    h = sizeHeight;
                                }
                            }
                        }
                    }
                    boolean allRight = false;

                    // right is the edge that unranked roots chain from, and last is the rightmost
                    // edge so far. With no attached roots, both start at the shared descriptor's
                    // right edge and allRight is already set, so unranked roots chain from there.
                    double right = Double.NaN;
                    double last = -Double.MAX_VALUE;
                    if (attachedRoots.isEmpty()) {
                        allRight = true;
                        last = root.getX() + root.getWidth();
                        right = last;
                    }

                    for (NodeCursor nc = roots.nodeCursor(); nc.ok(); nc.next()) {
                        final Node n = nc.node();
                        final NodeDescriptor nd = (NodeDescriptor) descriptorMap.get(n);
                        final NodeLayout nl = graph.getLayout((Object) n);

                        // A root whose descriptor has a non-negative rank takes the descriptor's
                        // span minus the margins added after saving. With spacing 20 and no
                        // compaction, startInset is 0 and endInset is 20, so the root is 20
                        // narrower than its descriptor.
                        if (nd.getRank() >= 0) {
                            double startInset = 0;
                            double endInset = 0;
                            if (nd instanceof NodeInfo) {
                                NodeInfo info = (NodeInfo) nd;
                                startInset = nd.getStart() - info.savedX;
                                endInset = nd.getEnd() - info.savedY;
                            }
                            nl.setSize(nd.getWidth() - (startInset + endInset), h);
                            nl.setLocation(nd.getX() + startInset, min);
                            right = nl.getX() + nl.getWidth();
                            last = Math.max(right, last);
                            // This runs only for the first ranked root, because allRight is set
                            // right after it. For example, with the first ranked root at x 100, a
                            // preceding root of width 30 and spacing 20 lands at x 50.
                            if (!allRight && compact) {
                                // place the preceding unranked roots to the left of the first ranked one
                                NodeCursor previous = roots.nodeCursor();
                                while (previous.ok()) {
                                    if (previous.current() == n) break;
                                    previous.next();
                                }
                                previous.prev();
                                double left = nl.getX();
                                while (previous.ok()) {
                                    final NodeLayout previousLayout = graph.getLayout((Object) previous.node());
                                    previousLayout.setSize(previousLayout.getWidth(), h);
                                    previousLayout.setLocation(left - previousLayout.getWidth() - spacing, min);
                                    left -= previousLayout.getWidth() + spacing;
                                    previous.prev();
                                }
                            }
                            allRight = true;
                        } else if (allRight && compact) {
                            nl.setSize(nl.getWidth(), h);
                            nl.setLocation(right + spacing, min);
                            right = nl.getX() + nl.getWidth();
                        }
                    }
                    if (compact) {
                        return;
                    }

                    // Without compaction, roots are still in cursor order here, and each unranked
                    // root is appended after the rightmost edge so far.
                    for (NodeCursor nc = roots.nodeCursor(); nc.ok(); nc.next()) {
                        final Node n = nc.node();
                        final NodeDescriptor nd = (NodeDescriptor) descriptorMap.get(n);
                        if (nd.getRank() < 0) {
                            final NodeLayout nl = graph.getLayout((Object) n);
                            nl.setSize(nl.getWidth(), h);
                            nl.setLocation(last + spacing, min);
                            last = nl.getX() + nl.getWidth();
                        }
                    }
                    return;
                }
            }
            // Reached only when the roots made up the whole graph. All roots get the tallest
            // root's height and sit in a row from x 0 at y 0, sorted first when compact.
            hider.restore();
            if (compact) {
                roots.sort(comp);
            }
            double h = 0.0;
            for (NodeCursor nc = roots.nodeCursor(); nc.ok(); nc.next()) {
                h = Math.max(h, graph.getNodeLayout(nc.node()).getHeight());
                if (flag != 0) return;
            }
            double x = 0.0;
            for (NodeCursor nc = roots.nodeCursor(); nc.ok(); nc.next()) {
                final NodeLayout nl = graph.getNodeLayout(nc.node());
                nl.setSize(nl.getWidth(), h);
                nl.setLocation(x, 0.0);
                x += nl.getWidth() + spacing;
            }
            return;
        }
        getCoreLayouter().doLayout(graph);
    }

    /**
     * Orders root keys by the current horizontal center of their node layouts, with ties broken by
     * creation index. A key without a node sorts before every key that has one and equals any
     * other nodeless key.
     */
    private static class NodeKey implements Comparable {
        private final LayoutGraph graph;
        private final Node node;
        private int index;

        public NodeKey(final LayoutGraph graph, Node node, int count) {
            this.graph = graph;
            this.node = node;
            this.index = count;
        }

        public int compareTo(Object o) {
            NodeKey other = (NodeKey) o;
            if (node == null) return o != this && other.node != null ? -1 : 0;
            if (other.node == null) return 1;
            final NodeLayout layout = graph.getNodeLayout(node);
            final NodeLayout otherLayout = graph.getNodeLayout(other.node);

            // For example, a layout at x 0 with width 40 has center 20, and one at x 10 with width
            // 10 has center 15, so the second sorts first.
            double centerX = layout.getX() + 0.5 * layout.getWidth();
            double otherCenterX = otherLayout.getX() + 0.5 * otherLayout.getWidth();

            int diff = ArraySorter.compare(centerX, otherCenterX);
            if (diff == 0) {
                return ArraySorter.compare(index, other.index);
            } else {
                return diff;
            }
        }
    }

    /**
     * savedX and savedY hold the start and end margins as set from the insets, before spacing is
     * added to the end.
     */
    private static class NodeInfo extends NodeDescriptor {
        double savedX;
        double savedY;

        private NodeInfo(Comparable object) {
            super(object);
        }
    }
}
