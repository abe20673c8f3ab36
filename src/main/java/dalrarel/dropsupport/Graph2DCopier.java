package dalrarel.dropsupport;

import java.util.Map;

import app.collections.Edge;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.graph.util.GraphCopier;

/**
 * Copies drawable graphs: a node or edge copy gets a copy of the original's realizer.
 */
public class Graph2DCopier extends GraphCopier {
    public Graph2DCopier() {
        super(new DefaultCopyHandler());
    }

    /**
     * The copy handler of {@link Graph2D}s: copies are drawn by copies of the originals'
     * realizers (with their bends, ports and labels), and a new graph is a {@link Graph2D}.
     */
    public static class DefaultCopyHandler implements GraphCopier.GraphCopyHandler {
        public Node copyNode(GraphFlags target, Node node) {
            // The node's graph and the target must both be Graph2Ds, or the casts fail.
            NodeRealizer r = ((Graph2D) node.getGraph()).getRealizer(node);
            // The copy is drawn by a new realizer copy, never by the original's realizer.
            return ((Graph2D) target).createNode(r.createCopy());
        }

        public Edge copyEdge(GraphFlags target, Node source, Node targetNode, Edge edge) {
            // source and targetNode are the copies in the target graph; only the edge's realizer
            // comes from the original.
            EdgeRealizer r = ((Graph2D) edge.getGraph()).getRealizer(edge);
            return ((Graph2D) target).createEdge(source, targetNode, r.createCopy());
        }

        public GraphFlags createGraph() {
            return new Graph2D();
        }

        public void preCopyGraphData(GraphFlags source, GraphFlags target) {
        }

        public void postCopyGraphData(GraphFlags source, GraphFlags target, Map nodeCopies, Map edgeCopies) {
        }
    }
}
