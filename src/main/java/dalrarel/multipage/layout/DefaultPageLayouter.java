/*
 * Creates the nodes and edges of a page graph inside infos.graph(). Group nodes are fixed 20 by 20
 * squares, and cluster nodes and placeholders copy the size of a model node looked up through
 * infos. An edge copy also gets the labels of the edge found for its old key.
 */
package dalrarel.multipage.layout;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeList2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The page layouter the multi-page layout uses unless another is set: connectors are small
 * squares, cluster nodes and placeholders take the size of the node they stand for, and an edge
 * copy takes the labels of its input edge.
 */
public class DefaultPageLayouter extends PageLayouter {
    private static final double CONNECTOR_SIZE = 20;
    private static final double DEFAULT_SIZE = 30;

    public Node createGroupNode(SubgraphCollector infos, NodeList2 edgeKeys, Object oldKey) {
        return createNode(infos, CONNECTOR_SIZE, CONNECTOR_SIZE);
    }

    public Node createClusterNode(SubgraphCollector infos, Object group) {
        return createLike(infos, infos.originalNodeFor(group));
    }

    public Node createPlaceholder(SubgraphCollector infos, Object oldKey) {
        return createLike(infos, infos.nodeFor(oldKey));
    }

    /**
     * When incoming is true the copy runs from src to tgt; otherwise it is created reversed, from
     * tgt to src. Labels are copied only when infos knows an edge for oldKey.
     */
    public Edge createEdgeCopy(SubgraphCollector infos, Node src, Node tgt, Object oldKey, boolean incoming) {
        LayoutGraph g = infos.graph();
        Edge e = incoming ? g.createEdge(src, tgt) : g.createEdge(tgt, src);
        Edge original = infos.edgeFor(oldKey);
        if (original != null) {
            MultiPageLayouter.copyEdgeLabels(original, e, infos);
        }
        return e;
    }

    public Edge createEdge(SubgraphCollector infos, Node src, Node tgt, Object oldKey) {
        return infos.graph().createEdge(src, tgt);
    }

    public Edge createConnectorEdge(SubgraphCollector infos, Node src, Node tgt, Object key, Object oldKey) {
        return infos.graph().createEdge(src, tgt);
    }

    /**
     * A missing model, or one that is in no graph, gives a 30 by 30 node; otherwise the model's
     * graph must be a LayoutGraph so its size can be read.
     */
    private static Node createLike(SubgraphCollector infos, Node model) {
        if (model == null || model.graph() == null) {
            return createNode(infos, DEFAULT_SIZE, DEFAULT_SIZE);
        }
        LayoutGraph g = (LayoutGraph) model.graph();
        return createNode(infos, g.getWidth(model), g.getHeight(model));
    }

    private static Node createNode(SubgraphCollector infos, double width, double height) {
        Node n = infos.graph().createNode();
        infos.graph().setSize(n, width, height);
        return n;
    }
}
