package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dalrarel.graph.geom.NodeRectangle;

/**
 * Finds the endpoints of routed edges that lie between two cells: the candidates are the
 * endpoints used by straight steps or by turning steps.
 */
public class BlockerFinder {
    private final Graph graph;

    BlockerFinder(Graph graph) {
        this.graph = graph;
    }

    public List candidates(boolean straight) {
        return graph.uses(straight);
    }

    /** The region spanned by both cells, searched for candidates of the given kind other than the endpoint. */
    public Region between(NodeLayout a, NodeLayout b, Endpoint endpoint, boolean straight) {
        // The box is the bounding box of both cells, so it also covers space that lies in neither
        // cell.
        double minX = Math.min(a.getMinX(), b.getMinX());
        double minY = Math.min(a.getMinY(), b.getMinY());
        double maxX = Math.max(a.getMaxX(), b.getMaxX());
        double maxY = Math.max(a.getMaxY(), b.getMaxY());
        return new Region(new NodeRectangle(minX, minY, maxX - minX, maxY - minY), endpoint, straight);
    }

    public List collect(Region region) {
        List result = new ArrayList();
        for (Iterator it = candidates(region.straight).iterator(); it.hasNext(); ) {
            Endpoint e = (Endpoint) it.next();
            // The region's own endpoint is left out by identity, not by position.
            if (e != region.endpoint && region.box.contains(e.getX(), e.getY())) {
                result.add(e);
            }
        }
        return result;
    }

    /** A search region of {@link #between}. */
    public static class Region {
        final NodeRectangle box;
        final Endpoint endpoint;
        final boolean straight;

        Region(NodeRectangle box, Endpoint endpoint, boolean straight) {
            this.box = box;
            this.endpoint = endpoint;
            this.straight = straight;
        }
    }
}
