package dalrarel.multipage.layout;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeList2;

/**
 * Makes the nodes and edges that a multi-page layout adds to a page: connectors, cluster nodes,
 * placeholders and the edges at them. Each is made in the page the collector currently holds
 * ({@link SubgraphCollector#graph()}).
 */
public abstract class PageLayouter {
    /** A connector for a bundle of edges (their keys) to the node with key oldKey on another page. */
    public abstract Node createGroupNode(SubgraphCollector infos, NodeList2 edgeKeys, Object oldKey);

    /** A cluster node for the part of the node with the given group key that goes to another page. */
    public abstract Node createClusterNode(SubgraphCollector infos, Object group);

    /** A placeholder for the node with key oldKey, which lies on another page. */
    public abstract Node createPlaceholder(SubgraphCollector infos, Object oldKey);

    /**
     * A copy of the input edge with key oldKey between a connector (src) and a node of the page
     * (tgt); incoming keeps the input edge's direction towards the node.
     */
    public abstract Edge createEdgeCopy(SubgraphCollector infos, Node src, Node tgt, Object oldKey, boolean incoming);

    /** An edge that joins a placeholder to the node it belongs to (the node with key oldKey). */
    public abstract Edge createEdge(SubgraphCollector infos, Node src, Node tgt, Object oldKey);

    /** An edge between a cluster node and a node of the page, from src to tgt, that stands for the edge with the given key. */
    public abstract Edge createConnectorEdge(SubgraphCollector infos, Node src, Node tgt, Object key, Object oldKey);
}
