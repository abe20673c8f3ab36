package dalrarel.layout.router;

import java.util.Comparator;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeMap;

/**
 * Orders the links of an edge node in the matching graph by the track of the slot at their other
 * end, low to high.
 */
class ChainNodeComparator implements Comparator {
    private final Node node;
    private final NodeMap chainNodes;

    ChainNodeComparator(Node node, NodeMap chainNodes) {
        this.node = node;
        this.chainNodes = chainNodes;
    }

    public int compare(Object a, Object b) {
        // Links with equal tracks compare as 0.
        return Double.compare(position((Edge) a), position((Edge) b));
    }

    private double position(Edge link) {
        // chainNodes must hold a ChainNode for the other end of every link, and the slot's owner
        // must be a SightLink, or the casts fail.
        OrthogonalEdgeRouter.ChainNode slot = (OrthogonalEdgeRouter.ChainNode) chainNodes.get(link.opposite(node));
        return ((OrthogonalEdgeRouter.SightLink) slot.getOwner()).position;
    }
}
