package dalrarel.multipage.layout;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap2;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.DefaultLayoutGraph;
import dalrarel.lib.layout.EdgeLabelLayoutImpl;

/**
 * The book of a multi-page layout: what is known about each node, edge and label of the input
 * graph and of the pages (their infos), which node and edge of the pages a key currently stands for
 * (the registration), which input node and edge a key names, and the page being worked on.
 * <p>
 * Made for the input graph, it registers every input node and edge under its id (from the
 * layouter's id providers), marks the group nodes (kind 1) and keeps each node's cluster id.
 */
public class SubgraphCollector {
    /**
     * Starts as the input graph; setGraph moves it to the page being built, and PageLayouter makes
     * its nodes and edges there.
     */
    private LayoutGraph graph;
    private final Map nodeInfos = new HashMap();
    private final Map edgeInfos = new HashMap();
    private final Map labelInfos = new HashMap();
    private final Map edgeLabelInfos = new HashMap();
    /**
     * nodesByKey and edgesByKey are rebound whenever a copy takes over a key. inputNodes and
     * inputEdges keep only what the constructor found, so originalNodeFor and edgeFor still give
     * input elements after that.
     */
    private final Map nodesByKey = new HashMap();
    private final Map edgesByKey = new HashMap();
    private final Map inputNodes = new HashMap();
    private final Map inputEdges = new HashMap();

    /**
     * Must be given the input graph: it is the current page until setGraph is called, and every
     * element found here counts as an input element.
     */
    public SubgraphCollector(LayoutGraph input, MultiPageLayouter owner) {
        this.graph = input;
        // The four id providers are used without a null check. The label ones are read only when
        // some node or edge has labels. Cluster ids and group flags may be absent.
        NodeMap2 nodeIds = input.getDataProvider(MultiPageLayouter.NODE_ID_DPKEY);
        NodeMap2 edgeIds = input.getDataProvider(MultiPageLayouter.EDGE_ID_DPKEY);
        NodeMap2 nodeLabelIds = input.getDataProvider(MultiPageLayouter.NODE_LABEL_ID_DPKEY);
        NodeMap2 edgeLabelIds = input.getDataProvider(MultiPageLayouter.EDGE_LABEL_ID_DPKEY);
        NodeMap2 clusterIds = input.getDataProvider(MultiPageLayouter.NODE_CLUSTER_ID_DPKEY);
        NodeMap2 groups = input.getDataProvider(GroupKeys.IS_GROUP);
        for (NodeCursor nc = input.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // With two input nodes on the same id, the later one wins in nodesByKey and
            // inputNodes, but both keep their own info.
            Object key = nodeIds.get(n);
            boolean group = groups != null && groups.getBool(n);
            setNodeInfo(n, new MultiPageLayouter.NodeData(n, key, group, clusterIds == null ? null : clusterIds.get(n), this));
            setNodeKey(n, key);
            inputNodes.put(key, n);
            Label[] labels = input.nodeLabels(n);
            for (int i = 0; i < labels.length; i++) {
                setLabelInfo(labels[i], new MultiPageLayouter.LabelData(labels[i], nodeLabelIds.get(labels[i])));
            }
        }
        for (EdgeCursor ec = input.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Object key = edgeIds.get(e);
            setEdgeInfo(e, new MultiPageLayouter.EdgeData(e, key, (byte) 0, this));
            setEdgeKey(e, key);
            inputEdges.put(key, e);
            // The (Object) cast selects the edgeLabels overload that takes an Object.
            EdgeLabelLayout[] labels = input.edgeLabels((Object) e);
            for (int i = 0; i < labels.length; i++) {
                setEdgeLabelInfo(labels[i], new MultiPageLayouter.PortData(labels[i], edgeLabelIds.get(labels[i])));
            }
        }
    }

    /** The page being worked on; new nodes and edges go there. */
    public LayoutGraph graph() {
        return graph;
    }

    public void setGraph(LayoutGraph graph) {
        this.graph = graph;
    }

    public NodeInfo nodeInfoOf(Node n) {
        return (NodeInfo) nodeInfos.get(n);
    }

    /** Sets the info of the node; null forgets it. */
    public void setNodeInfo(Node n, NodeInfo info) {
        put(nodeInfos, n, info);
    }

    public EdgeInfo edgeInfoOf(Edge e) {
        return (EdgeInfo) edgeInfos.get(e);
    }

    public void setEdgeInfo(Edge e, EdgeInfo info) {
        put(edgeInfos, e, info);
    }

    public LabelInfo labelInfoOf(Label label) {
        return (LabelInfo) labelInfos.get(label);
    }

    public void setLabelInfo(Label label, LabelInfo info) {
        put(labelInfos, label, info);
    }

    public PortInfo edgeLabelInfoOf(EdgeLabelLayout label) {
        return (PortInfo) edgeLabelInfos.get(label);
    }

    public void setEdgeLabelInfo(EdgeLabelLayout label, PortInfo info) {
        put(edgeLabelInfos, label, info);
    }

    /** The key of the node (its info's key), or null. */
    public Object keyOf(Node n) {
        NodeInfo info = nodeInfoOf(n);
        return info == null ? null : info.key();
    }

    /** Registers the node as the one the key currently stands for. */
    public void setNodeKey(Node n, Object key) {
        // Replaces any earlier node for the key. A null key is stored too, but nodeFor(null) never
        // returns it.
        nodesByKey.put(key, n);
    }

    /** The node the key currently stands for, or null. */
    public Node nodeFor(Object key) {
        return key == null ? null : (Node) nodesByKey.get(key);
    }

    /**
     * Same rule as setNodeKey: a later edge replaces the earlier one, and currentEdgeFor(null) is
     * always null.
     */
    public void setEdgeKey(Edge e, Object key) {
        edgesByKey.put(key, e);
    }

    /** The edge of a page the key currently stands for, or null. */
    public Edge currentEdgeFor(Object key) {
        return key == null ? null : (Edge) edgesByKey.get(key);
    }

    /** The input node with the key, or null. */
    public Node originalNodeFor(Object key) {
        return key == null ? null : (Node) inputNodes.get(key);
    }

    /** The input edge with the key, or null. */
    public Edge edgeFor(Object key) {
        return key == null ? null : (Edge) inputEdges.get(key);
    }

    /**
     * For the key of an element the layout made (the element itself), the key of the input element
     * it stands for: the input edge of an edge copy, the input node a cluster node or connector is
     * grouped with. Null for any other key.
     */
    public Object mappedKey(Object key) {
        // The instanceof check passes over EdgeInfo of other types. The input edge must still have
        // an info, or edgeInfoOf(input).key() throws.
        if (key instanceof Edge && edgeInfos.get(key) instanceof MultiPageLayouter.EdgeData) {
            Edge input = ((MultiPageLayouter.EdgeData) edgeInfos.get(key)).edge();
            return input == null ? null : edgeInfoOf(input).key();
        }
        // A placeholder's groupNode is null, so its key maps to null.
        if (key instanceof Node && nodeInfos.get(key) instanceof MultiPageLayouter.NodeData) {
            Node input = ((MultiPageLayouter.NodeData) nodeInfos.get(key)).groupNode();
            return input == null ? null : keyOf(input);
        }
        // Input ids, and keys without a NodeData or EdgeData, give null.
        return null;
    }

    /** Adds the label to the edge in the edge's page. */
    public void addEdgeLabel(EdgeLabelLayoutImpl label, Edge e) {
        ((DefaultLayoutGraph) e.graph()).addEdgeLabel(e, label);
    }

    /**
     * A null value removes the entry rather than storing null, so forgetting an element also drops
     * its map entry.
     */
    private static void put(Map map, Object key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
