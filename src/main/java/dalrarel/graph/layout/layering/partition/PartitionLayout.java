package dalrarel.graph.layout.layering.partition;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.core.util.ElementFilter;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.lib.layout.DefaultLayoutGraph;
import layout.partition.EdgeLabelInfo;
import layout.partition.Layer;
import layout.partition.Layers;
import layout.partition.LabelLookup;

/**
 * Runs a layerer that fills a node map ({@link PartitionAware}) as a layering stage that fills
 * layers. First it breaks the cycles of the graph: a depth-first search reverses every edge that
 * leads back to a node on the current search path, so all edges of the graph (self-loops aside)
 * then point one way. The layerer works on a copy of the graph without self-loops, so it may
 * change that copy freely; edges it reverses there are reversed in the graph too. Every reversed
 * edge is marked reversed in the edge data, with the port data of its two ends swapped. Last, the
 * nodes go into layers in the order of the layer numbers, empty layers left out.
 */
public class PartitionLayout {
    private final PartitionAware layerer;

    public PartitionLayout(PartitionAware layerer) {
        this.layerer = layerer;
    }

    public void layout(LayoutGraph graph, Layers layers, LabelLookup lookup) {
        // Cycles are broken on the graph before copying, so the copy already has the reversed
        // directions.
        breakCycles(graph, lookup);

        final DefaultLayoutGraph copy = new DefaultLayoutGraph();
        final Map original = new HashMap();
        // original maps copy nodes and copy edges back to the graph; copyOf maps graph nodes to
        // copy nodes.
        Map copyOf = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Node c = copy.createNode();
            NodeLayout nl = graph.getNodeLayout(n);
            copy.setSize(c, nl.getWidth(), nl.getHeight());
            copy.setLocation(c, nl.getX(), nl.getY());
            original.put(c, n);
            copyOf.put(n, c);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Self-loops get no copy, and so no entry in original.
            if (!e.isSelfLoop()) {
                original.put(copy.createEdge((Node) copyOf.get(e.source()), (Node) copyOf.get(e.target())), e);
            }
        }
        final NodeMap2 groupFlags = graph.getDataProvider(GroupKeys.GROUP_KEY);
        copy.addDataProvider(GroupingSupport.KEY, new ElementFilter() {
            public Object get(Object key) {
                // Copy nodes are mapped back. A node with no original is never a group.
                return new GroupingSupport(groupFlags == null ? null : new ElementFilter() {
                    public boolean getBool(Object node) {
                        Object n = original.get(node);
                        return n != null && groupFlags.getBool(n);
                    }
                });
            }
        });
        copyGroupIds(graph, copy, original, lookup, EdgeLayoutKeys.SOURCE_GROUPID_KEY, EdgeLayoutKeys.TARGET_GROUPID_KEY);
        // Both directions are filled, each falling back on the other key for reversed edges.
        copyGroupIds(graph, copy, original, lookup, EdgeLayoutKeys.TARGET_GROUPID_KEY, EdgeLayoutKeys.SOURCE_GROUPID_KEY);

        NodeMap layerOf = copy.createNodeMap();
        EdgeList reversed = new EdgeList();
        layerer.computeLayerCount(copy, layerOf, reversed);
        for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
            // An edge the layerer added to the copy has no original and is skipped.
            Edge e = (Edge) original.get(ec.edge());
            if (e != null) {
                reverse(graph, lookup, e);
            }
        }

        // Starting at -1 gives an empty array when the copy has no nodes.
        int max = -1;
        for (NodeCursor nc = copy.nodes(); nc.ok(); nc.next()) {
            max = Math.max(max, layerOf.getInt(nc.node()));
        }
        Layer[] byNumber = new Layer[max + 1];
        for (NodeCursor nc = copy.nodes(); nc.ok(); nc.next()) {
            // Negative layer numbers go into layer 0.
            int l = Math.max(0, layerOf.getInt(nc.node()));
            if (byNumber[l] == null) {
                byNumber[l] = new Layer();
            }
            byNumber[l].addNode((Node) original.get(nc.node()));
        }
        for (int l = 0; l < byNumber.length; l++) {
            if (byNumber[l] != null) {
                // Layers are appended in number order; numbers with no node leave no layer.
                layers.insertGroup(byNumber[l], layers.size());
            }
        }
    }

    /**
     * Gives the copy the group ids of the graph under key: an edge of the copy gets the id of its
     * edge, or the id under the other key when its edge is reversed.
     */
    private static void copyGroupIds(LayoutGraph graph, LayoutGraph copy, final Map original,
            final LabelLookup lookup, Object key, Object otherKey) {
        final NodeMap2 ids = graph.getDataProvider(key);
        final NodeMap2 otherIds = graph.getDataProvider(otherKey);
        if (ids == null && otherIds == null) {
            return;
        }
        copy.addDataProvider(key, new ElementFilter() {
            public Object get(Object edge) {
                Edge e = (Edge) original.get(edge);
                // A reversed edge has swapped ends, so its id comes from the opposite key.
                NodeMap2 from = e != null && lookup.infoOf(e).isReversed() ? otherIds : ids;
                return from == null || e == null ? null : from.get(e);
            }
        });
    }

    /** Reverses every edge that closes a cycle in a depth-first search of the graph. */
    private static void breakCycles(LayoutGraph graph, LabelLookup lookup) {
        // 0 not reached, 1 on the search path, 2 done
        int[] state = new int[graph.nodeSlots()];
        EdgeList backEdges = new EdgeList();
        // start at nodes without in-edges first, so that edges keep their direction where they can
        for (int pass = 0; pass < 2; pass++) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                if (state[n.index()] == 0 && (pass == 1 || n.inDegree() == 0)) {
                    search(n, state, backEdges);
                }
            }
        }
        // Edges are reversed only after all searches, so the searches walk the original
        // directions.
        for (EdgeCursor ec = backEdges.edges(); ec.ok(); ec.next()) {
            reverse(graph, lookup, ec.edge());
        }
    }

    /**
     * Iterative depth-first search. nodes is the current path, and next holds the next out-edge to
     * try for each path entry.
     */
    private static void search(Node start, int[] state, EdgeList backEdges) {
        java.util.ArrayList nodes = new java.util.ArrayList();
        java.util.ArrayList next = new java.util.ArrayList();
        nodes.add(start);
        next.add(start.firstOutEdge());
        state[start.index()] = 1;
        while (!nodes.isEmpty()) {
            int top = nodes.size() - 1;
            Edge e = (Edge) next.get(top);
            if (e == null) {
                // A null edge means all out-edges are done, so the node leaves the path.
                state[((Node) nodes.remove(top)).index()] = 2;
                next.remove(top);
                continue;
            }
            // Advance first, so the edge is not handled again when the search returns to this
            // node.
            next.set(top, e.nextOutEdge());
            Node t = e.target();
            if (e.isSelfLoop()) {
                continue;
            }
            // A target on the path closes a cycle. Targets already done (state 2) are ignored.
            if (state[t.index()] == 1) {
                backEdges.add(e);
            } else if (state[t.index()] == 0) {
                state[t.index()] = 1;
                nodes.add(t);
                next.add(t.firstOutEdge());
            }
        }
    }

    /** Reverses the edge in the graph and marks it in the edge data, with the port data swapped. */
    private static void reverse(LayoutGraph graph, LabelLookup lookup, Edge e) {
        graph.reverseEdge(e);
        EdgeLabelInfo info = lookup.infoOf(e);
        // A toggle, so reversing an edge twice restores the flag.
        info.setReversed(!info.isReversed());
        LabelPosition position = info.position();
        // Swaps the two ends' position data; the candidates below are swapped the same way.
        info.setPosition(false, info.secondPosition());
        info.setPosition(true, position);
        java.util.Collection candidates = info.getPrimaryCandidates();
        info.setCandidates(false, info.getSecondaryCandidates());
        info.setCandidates(true, candidates);
    }
}
