package dalrarel.A.G.grouping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.collections.Edge;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.PortCost;

/**
 * Port candidates of edge ends for the recursive group layout: the candidates the graph gives an
 * end ({@link PortCost#SOURCE_DP_KEY}, {@link PortCost#TARGET_DP_KEY}), merged with the end's port
 * constraint.
 */
class GroupEdgeHelper {
    /** All four sides. */
    private static final int ALL_SIDES = LabelPosition.NORTH | LabelPosition.SOUTH | LabelPosition.EAST
            | LabelPosition.WEST;

    private GroupEdgeHelper() {
    }

    /** The candidates of the source or target end of the edge, or null when it has none. */
    static Collection getCandidates(LayoutGraph graph, Edge edge, boolean source) {
        NodeMap2 dp = graph.getDataProvider(source ? PortCost.SOURCE_DP_KEY : PortCost.TARGET_DP_KEY);
        Collection c = dp == null ? null : (Collection) dp.get(edge);
        return c == null ? null : new ArrayList(c);
    }

    /**
     * Merges the end's port constraint into its candidates. Without an active constraint the
     * candidates stay. Otherwise only the candidates on the constraint's side are kept; if none
     * is left, the constraint itself becomes the one candidate: a fixed one at the end's current
     * place for a strong constraint, a free one on its side for a weak one.
     */
    static Collection applyPortConstraints(LayoutGraph graph, Edge edge, Collection candidates, boolean source) {
        LabelPosition pc = source ? LabelPosition.getSPC(graph, edge) : LabelPosition.getTPC(graph, edge);
        if (pc == null || !pc.isActive()) {
            return candidates;
        }
        int sides = pc.isAtAnySide() ? ALL_SIDES : pc.getSide();
        List result = new ArrayList();
        if (candidates != null) {
            for (Iterator it = candidates.iterator(); it.hasNext(); ) {
                PortCost c = (PortCost) it.next();
                if ((c.getSides() & sides) != 0 && (!pc.isStrong() || c.isFixed())) {
                    result.add(c);
                }
            }
        }
        if (result.isEmpty()) {
            if (pc.isStrong()) {
                Point2 p = source ? graph.getSourcePointRel(edge) : graph.getTargetPointRel(edge);
                result.add(PortCost.create(p.x, p.y, sides));
            } else {
                result.add(PortCost.createFree(sides));
            }
        }
        return result;
    }

    /**
     * Both ends of a self-loop lie at the same node: an end without candidates takes those of
     * the other end, so that the loop leaves and enters on the same sides. Both lists must be
     * modifiable.
     */
    static void adjustSelfLoop(LayoutGraph graph, Edge edge, Collection sourceCandidates, Collection targetCandidates) {
        if (sourceCandidates.isEmpty()) {
            sourceCandidates.addAll(targetCandidates);
        } else if (targetCandidates.isEmpty()) {
            targetCandidates.addAll(sourceCandidates);
        }
    }
}
