package layout.partition;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Creates the edges that stand for parts of an edge of the layered graph (the parts of an edge
 * split at bend or helper nodes) and gives them their edge data.
 */
public class BendInserter {
    protected final LayoutGraph graph;
    protected final LabelLookup lookup;

    public BendInserter(LayoutGraph graph, LabelLookup lookup) {
        this.graph = graph;
        this.lookup = lookup;
    }

    /**
     * Creates an edge from source to target that runs in the direction of the original edge.
     * sourceEnd and targetEnd tell whether the new edge's source and target are ends of the
     * original edge; such an end takes over the original's port constraint and candidates.
     */
    public Edge insertEdge(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd) {
        return insert(source, target, original, sourceEnd, targetEnd, false);
    }

    /**
     * Like {@link #insertEdge}, for an edge that runs against the original: its source is the
     * original's target end and its target the original's source end.
     */
    public Edge insertReversedEdge(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd) {
        return insert(source, target, original, sourceEnd, targetEnd, true);
    }

    private Edge insert(Node source, Node target, Edge original, boolean sourceEnd, boolean targetEnd, boolean reversed) {
        // The edge exists before its info is looked up, so the lookup can give the info of the new
        // edge.
        Edge edge = graph.createEdge(source, target);
        EdgeLabelInfo from = lookup.infoOf(original);
        EdgeLabelInfo info = lookup.infoOf(edge);
        // Points at the input edge, not at the part split from, so parts of parts still lead to
        // the input edge.
        info.setOriginal(from.getOriginal());
        // the new edge runs against the input edge when exactly one of the two is reversed
        info.setReversed(reversed != from.isReversed());
        info.setSettings(from.getSettings());
        // Ends that are not ends of the original edge get no constraint or candidates here.
        if (sourceEnd) {
            // When reversed, the new source end is the original's target end, so it takes the
            // target constraint and candidates.
            info.setPosition(false, reversed ? from.secondPosition() : from.position());
            info.setCandidates(false, reversed ? from.getSecondaryCandidates() : from.getPrimaryCandidates());
        }
        if (targetEnd) {
            info.setPosition(true, reversed ? from.position() : from.secondPosition());
            info.setCandidates(true, reversed ? from.getPrimaryCandidates() : from.getSecondaryCandidates());
        }
        return edge;
    }
}
