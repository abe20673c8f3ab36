package dalrarel.layout.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.layout.EdgeBendMapper;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * Multi-parent structures for the balanced tree layout. A multi-parent structure is a set of at
 * least two nodes (the parents) with the same children, each child having exactly these parents.
 * A graph is a partition tree if it becomes a tree (or trees) when the parents of each such
 * structure are merged. The first parent represents the structure: the others are hidden while the tree is laid
 * out, the representative's node stands for the whole row of parents, and afterwards the parents
 * are put in that row and their edges run through one bus to the children.
 */
class PartitionHelper {
    private final LayoutGraph graph;
    private final List structures;
    private final Map byRepresentative = new HashMap();
    private final Map byChild = new HashMap();
    private final Map byHiddenParent = new HashMap();
    private final GroupHider hider;

    /** Finds the structures of the graph and hides all parents but the representatives. */
    PartitionHelper(LayoutGraph graph) {
        this.graph = graph;
        this.structures = findStructures(graph);
        this.hider = new GroupHider(graph);
        for (int i = 0; i < structures.size(); i++) {
            Structure s = (Structure) structures.get(i);
            // The first parent in the list is always the representative; it stays visible.
            byRepresentative.put(s.parents.peekFirst(), s);
            for (NodeCursor nc = s.children.nodes(); nc.ok(); nc.next()) {
                byChild.put(nc.node(), s);
            }
            for (NodeCursor nc = s.parents.nodes(); nc.ok(); nc.next()) {
                if (nc.node() != s.parents.peekFirst()) {
                    byHiddenParent.put(nc.node(), s);
                    hider.hideNode(nc.node());
                }
            }
        }
    }

    /** Whether the graph has no cycle after merging the parents of each multi-parent structure. */
    static boolean isTree(LayoutGraph graph) {
        List structures = findStructures(graph);
        // Union-find over node indices, so indices must run from 0 to nodeCount - 1.
        int[] parent = new int[graph.nodeCount()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < structures.size(); i++) {
            NodeList parents = ((Structure) structures.get(i)).parents;
            for (NodeCursor nc = parents.nodes(); nc.ok(); nc.next()) {
                // This merges all parents of a structure into one set, counted as one node.
                union(parent, parents.peekFirst().index(), nc.node().index());
            }
        }
        int nodes = 0;
        for (int i = 0; i < parent.length; i++) {
            if (find(parent, i) == i) {
                nodes++;
            }
        }
        java.util.Set pairs = new java.util.HashSet();
        // component starts from the merged sets, so the parents of a structure already count as
        // one component.
        int[] component = parent.clone();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            int a = find(parent, ec.edge().source().index());
            int b = find(parent, ec.edge().target().index());
            // An edge inside a merged set, such as one between two parents of the same structure,
            // becomes a loop after merging, so the graph is not a tree.
            if (a == b) {
                return false;
            }
            // The set counts parallel edges between merged nodes once. Parents A and B with
            // children C and D give 3 nodes, 4 edges, 2 pairs and 1 component: 2 == 3 - 1, a tree.
            pairs.add(Math.min(a, b) + "/" + Math.max(a, b));
            union(component, a, b);
        }
        int components = 0;
        for (int i = 0; i < component.length; i++) {
            // Only roots of merged sets are counted, so each component is counted once.
            if (find(parent, i) == i && find(component, i) == i) {
                components++;
            }
        }
        // A graph without nodes is not a tree.
        return nodes > 0 && pairs.size() == nodes - components;
    }

    /**
     * Hides all parents of each structure but its representative and maps each hidden parent (and
     * the representative) to the representative.
     */
    static void mapRepresentatives(LayoutGraph graph, GroupHider hider, NodeMap representatives) {
        List structures = findStructures(graph);
        for (int i = 0; i < structures.size(); i++) {
            NodeList parents = ((Structure) structures.get(i)).parents;
            Node representative = parents.peekFirst();
            for (NodeCursor nc = parents.nodes(); nc.ok(); nc.next()) {
                representatives.set(nc.node(), representative);
                if (nc.node() != representative) {
                    hider.hideNode(nc.node());
                }
            }
        }
    }

    /** Whether n represents a multi-parent structure. */
    boolean isPartitionNode(Node n) {
        return byRepresentative.containsKey(n);
    }

    /** Whether n is a child of a multi-parent structure. */
    boolean isGroupedNode(Node n) {
        return byChild.containsKey(n);
    }

    /** Whether n is a parent of a multi-parent structure that its representative stands in for. */
    boolean isLabelNode(Node n) {
        return byHiddenParent.containsKey(n);
    }

    /** A placer that lays the representatives' subtrees out as rows of parents over shared children. */
    NodePlacer wrap(NodePlacer placer) {
        return new RowPlacer(placer);
    }

    /** The steps that put the hidden parents in their rows and route their edges. */
    List getProcessors() {
        List result = new ArrayList();
        for (int i = 0; i < structures.size(); i++) {
            result.add(structures.get(i));
        }
        return result;
    }

    /** Shows the hidden parents again. */
    void restore(LayoutGraph graph) {
        hider.unhideAll();
    }

    /** Adds the labels of the out-edges of the shape's node, as for other nodes. */
    void addEdgeLabels(TreeLayouter.SubtreeShape shape, byte direction, double spacing, EdgeBendMapper mapper) {
        new NodeShapeDecorator(shape.getNode(), graph).addEdgeLabels(shape, direction, spacing, mapper);
    }

    private static List findStructures(LayoutGraph graph) {
        Map byChildren = new HashMap();
        List keys = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // Nodes without children can't be parents of a structure.
            if (n.outDegree() == 0) {
                continue;
            }
            List children = new ArrayList();
            for (NodeCursor sc = n.successors(); sc.ok(); sc.next()) {
                // The sorted list of child indices is the key; Lists compare by content, so nodes
                // with the same child set share one entry.
                children.add(Integer.valueOf(sc.node().index()));
            }
            java.util.Collections.sort(children);
            NodeList parents = (NodeList) byChildren.get(children);
            if (parents == null) {
                parents = new NodeList();
                byChildren.put(children, parents);
                // keys keeps first-seen order, so structures and representatives follow node order
                // rather than HashMap order.
                keys.add(children);
            }
            parents.add(n);
        }
        List result = new ArrayList();
        for (int i = 0; i < keys.size(); i++) {
            NodeList parents = (NodeList) byChildren.get(keys.get(i));
            // A child set with a single parent is not a multi-parent structure.
            if (parents.size() < 2) {
                continue;
            }
            NodeList children = new NodeList(parents.peekFirst().successors());
            boolean exclusive = true;
            for (NodeCursor cc = children.nodes(); cc.ok(); cc.next()) {
                // Each parent already has an edge to every child, so an in-degree equal to the
                // parent count means the child has no other in-edges.
                exclusive &= cc.node().inDegree() == parents.size();
            }
            if (exclusive) {
                result.add(new Structure(graph, parents, children));
            }
        }
        return result;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each step points a node to its grandparent, which shortens later
            // searches.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        parent[find(parent, a)] = find(parent, b);
    }

    private static MultiParentDescriptor descriptorOf(LayoutGraph graph, Node n) {
        NodeMap2 map = graph.getDataProvider(TreeLayouter.MULTI_PARENT_DESCRIPTOR_KEY);
        Object d = map == null ? null : map.get(n);
        // Nodes without a descriptor use the default settings.
        return d instanceof MultiParentDescriptor ? (MultiParentDescriptor) d : new MultiParentDescriptor();
    }

    /**
     * One multi-parent structure; as a processor it puts the hidden parents next to the
     * representative and routes all edges of the structure through the bus.
     */
    private static class Structure implements Processor {
        final LayoutGraph graph;
        final NodeList parents;
        final NodeList children;
        /** The edges from the parents to the children, collected while all of them are visible. */
        final EdgeList edges = new EdgeList();
        /** The upper-left corner of each parent relative to that of the representative. */
        final Map offsets = new HashMap();

        Structure(LayoutGraph graph, NodeList parents, NodeList children) {
            this.graph = graph;
            this.parents = parents;
            this.children = children;
            for (NodeCursor nc = parents.nodes(); nc.ok(); nc.next()) {
                // Edges are collected here, before the parents are hidden, so the edges of hidden
                // parents are still reachable in postProcess.
                edges.addAll(new EdgeList(nc.node().outEdges()));
            }
        }

        public void initialize(NodeMap2 placers, NodeMap2 initializers, NodeMap2 comparators) {
        }

        public void postProcess() {
            Node representative = parents.peekFirst();
            MultiParentDescriptor d = descriptorOf(graph, representative);
            NodeLayout rl = graph.getNodeLayout(representative);
            double bottom = Double.NEGATIVE_INFINITY;
            for (NodeCursor nc = parents.nodes(); nc.ok(); nc.next()) {
                NodeLayout nl = graph.getNodeLayout(nc.node());
                Point2 offset = (Point2) offsets.get(nc.node());
                // Offsets exist only if RowPlacer placed the representative; otherwise the parent
                // keeps its location.
                if (offset != null) {
                    nl.setLocation(rl.getX() + offset.x, rl.getY() + offset.y);
                }
                bottom = Math.max(bottom, nl.getY() + nl.getHeight());
            }
            double top = Double.POSITIVE_INFINITY;
            for (NodeCursor nc = children.nodes(); nc.ok(); nc.next()) {
                top = Math.min(top, graph.getY(nc.node()));
            }
            // The bus lies at most the vertical spacing below the lowest parent, or closer if the
            // gap is small: with bottom 100, top 160, spacing 20 and ratio 0.5, min(20, 30) gives
            // busY 120.
            double busY = bottom + Math.min(d.getVerticalSpacing(), (top - bottom) * d.getLabelRatio());
            for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // Ports at the bottom centre of the source and the top centre of the target, so
                // the two bends make a vertical, horizontal, vertical route.
                graph.setSourcePointRel(e, new Point2(0, graph.getHeight(e.source()) * 0.5));
                graph.setTargetPointRel(e, new Point2(0, -graph.getHeight(e.target()) * 0.5));
                EdgeLayout el = graph.getEdgeLayout(e);
                el.clearPoints();
                el.addPoint(graph.getCenterX(e.source()), busY);
                el.addPoint(graph.getCenterX(e.target()), busY);
            }
        }
    }

    /**
     * Widens the representative's node, while its subtree is placed, to the row of all parents of
     * its structure, so that the children are placed under the whole row; then records where the
     * other parents go.
     */
    private class RowPlacer implements NodePlacer {
        private final NodePlacer delegate;

        RowPlacer(NodePlacer delegate) {
            this.delegate = delegate;
        }

        public void assignChildOrientations(Node n, IntDataMap directions) {
            delegate.assignChildOrientations(n, directions);
        }

        public Processor createProcessor(TreeLayouter layouter, LayoutGraph graph, Node n) {
            return delegate.createProcessor(layouter, graph, n);
        }

        public TreeLayouter.SubtreeShape placeSubtree(NodeMap2 nodeShapes, NodeMap2 subtreeShapes, LayoutGraph g,
                Node n, byte direction) {
            Structure s = (Structure) byRepresentative.get(n);
            if (s == null) {
                return delegate.placeSubtree(nodeShapes, subtreeShapes, g, n, direction);
            }
            MultiParentDescriptor d = descriptorOf(g, n);
            NodeLayout rl = g.getNodeLayout(n);
            // The representative's own box is saved so it can be put back after the widened box
            // has been placed.
            double x0 = rl.getX();
            double y0 = rl.getY();
            double w0 = rl.getWidth();
            double h0 = rl.getHeight();
            double x = x0;
            double minTop = y0;
            double maxBottom = y0 + h0;
            for (NodeCursor nc = s.parents.nodes(); nc.ok(); nc.next()) {
                NodeLayout nl = g.getNodeLayout(nc.node());
                // With ALIGN_TOP the parents' tops line up with the representative's; otherwise
                // their centres line up with its centre.
                double y = d.getAlignment() == MultiParentDescriptor.ALIGN_TOP ? y0
                        : y0 + (h0 - nl.getHeight()) * 0.5;
                // Offsets are taken from the unwidened corner (x0, y0); postProcess adds them to
                // the representative's final corner.
                s.offsets.put(nc.node(), new Point2(x - x0, y - y0));
                minTop = Math.min(minTop, y);
                maxBottom = Math.max(maxBottom, y + nl.getHeight());
                // x ends one distance past the last parent, which is subtracted below: widths 30
                // and 50 with distance 10 give x 40, then 100, and a width of 90.
                x += nl.getWidth() + d.getMinNodeDistance();
            }
            // The widened box spans from the highest top to the lowest bottom of all parents.
            rl.setLocation(x0, minTop);
            rl.setSize(x - d.getMinNodeDistance() - x0, maxBottom - minTop);
            TreeLayouter.SubtreeShape shape = delegate.placeSubtree(nodeShapes, subtreeShapes, g, n, direction);
            // The top moves back by y0 - minTop to the representative's own top, so that the
            // recorded offsets match again.
            rl.setLocation(rl.getX(), rl.getY() + y0 - minTop);
            rl.setSize(w0, h0);
            return shape;
        }
    }
}
