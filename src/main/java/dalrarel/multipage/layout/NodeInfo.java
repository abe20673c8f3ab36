package dalrarel.multipage.layout;

import app.collections.Node;

/**
 * What the multi-page layout records about a node of the input graph or of a page. The kind is 0
 * for (a copy of) an input node, 1 for a group node, 2 for a cluster node (the part of an input
 * node that was split off to another page), 3 for a placeholder (a stand-in on one page for a
 * node on another page, see the partner) and 4 for a connector (one end of the edges between a
 * node and a node on another page). The key is the id of the input node while the layout is
 * done; nodes made by the layout have themselves as key until then.
 */
public interface NodeInfo {
    /**
     * Callers compare against the numbers 0 to 4 listed above.
     */
    byte kind();

    /**
     * A key that is a Node belongs to a node the layout made; SubgraphCollector.mappedKey turns it
     * into its group node's key.
     */
    Object key();

    /**
     * The input node the node is grouped with: for a copy of an input node that node, for a
     * connector the input node at the far end of its edges, for a cluster node the node that was
     * split; null for a placeholder.
     */
    Node groupNode();
}
