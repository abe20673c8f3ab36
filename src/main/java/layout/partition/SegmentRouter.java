package layout.partition;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The edge factory of the port stage: it connects helper nodes like {@link BendInserter} and sets
 * the side of an edge end.
 */
public class SegmentRouter extends BendInserter {
    public SegmentRouter(LayoutGraph graph, LabelLookup lookup) {
        super(graph, lookup);
    }

    public Edge connect(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd) {
        // Both end flags are passed on unchanged to BendInserter.
        return insertEdge(source, target, original, sourceEnd, targetEnd);
    }

    public Edge connectBack(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd) {
        // Same as connect, but the edge is made through insertReversedEdge.
        return insertReversedEdge(source, target, original, sourceEnd, targetEnd);
    }

    /** Gives the target end (atTarget) or the source end of the edge the port constraint. */
    public EdgeLabelInfo assignSide(Edge edge, boolean atTarget, LabelPosition position) {
        // Returns the info it changed, so the caller can set more on the same object.
        EdgeLabelInfo info = lookup.infoOf(edge);
        info.setPosition(atTarget, position);
        return info;
    }
}
