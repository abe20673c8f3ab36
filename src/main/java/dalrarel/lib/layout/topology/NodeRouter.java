package dalrarel.lib.layout.topology;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.NodeMap;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The topology stage for an incremental layout: the marked nodes and edges are new, the others
 * already have their place. Edges among unmarked nodes (and, unless relaxed, unmarked themselves)
 * come first into the planar subgraph and cost three times as much to bend, so the old part keeps
 * its shape and the new part takes the crossings and bends.
 */
public class NodeRouter extends LayoutStage {
    /**
     * Null means no edge is marked, so every edge counts as unmarked.
     */
    private EdgeData incrementalEdges;
    private NodeMap incrementalNodes;
    private boolean relaxed;

    public void setEdgeData(EdgeData edges) {
        this.incrementalEdges = edges;
    }

    public void setNodeMap(NodeMap nodes) {
        this.incrementalNodes = nodes;
    }

    /** Relaxed: only the node marks decide which edges are old. */
    public void setRelaxed(boolean relaxed) {
        this.relaxed = relaxed;
    }

    /**
     * Old means both ends are unmarked and, unless relaxed, the edge itself is unmarked too; a
     * missing map counts as all unmarked.
     */
    private boolean isOld(Edge e) {
        boolean nodesOld = incrementalNodes == null
                || !incrementalNodes.getBool(e.source()) && !incrementalNodes.getBool(e.target());
        boolean edgeOld = relaxed || incrementalEdges == null || !incrementalEdges.getBool(e);
        return nodesOld && edgeOld;
    }

    protected Edge[] edgeOrder(LayoutGraph graph, Edge[] edges) {
        List old = new ArrayList();
        List fresh = new ArrayList();
        for (int i = 0; i < edges.length; i++) {
            (isOld(edges[i]) ? old : fresh).add(edges[i]);
        }
        // Old edges come first and fresh ones after, each group in input order, so the greedy
        // planar subgraph keeps old edges before fresh ones.
        old.addAll(fresh);
        return (Edge[]) old.toArray(new Edge[old.size()]);
    }

    protected int weight(LayoutGraph graph, Edge edge, boolean planar) {
        // Bending an old edge costs three times as much, so bends go to new edges first.
        return isOld(edge) ? 3 : 1;
    }
}
