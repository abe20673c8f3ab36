package layout.labeling;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.NodeList2;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.EdgeLabelCandidate;
import dalrarel.layout.labeling.EdgeLabelModel;
import dalrarel.layout.labeling.LabelCandidate;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Makes the candidates of an edge label.
 */
final class EdgeLabelFactory {
    private EdgeLabelFactory() {
    }

    /**
     * The {@link EdgeLabelCandidate}s of the label: those of the model (the label's own model when
     * model is null), or only the label's current place when the label is ignored or the label
     * positions are fixed. The labeler weighs the costs of the candidates, so respectCosts does
     * not change them.
     */
    static NodeList2 createCandidates(LayoutGraph graph, Edge edge, EdgeLabelLayout label, EdgeLabelModel model,
            boolean ignore, boolean fixed, boolean respectCosts) {
        NodeList2 result = new NodeList2();
        // An ignored label or a label with fixed positions gets one candidate: a copy of its
        // current box with its current parameter, never internal.
        if (ignore || fixed) {
            result.add(new EdgeLabelCandidate(label.getOrientedBox().copy(), label.getModelParameter(), label, false));
            return result;
        }
        EdgeLabelModel m = model != null ? model : label.getLabelModel();
        // The model gets the edge layout and the layouts of both end nodes.
        NodeList2 candidates = m.getLabelCandidates(label, graph.getEdgeLayout(edge),
                graph.getNodeLayout(edge.source()), graph.getNodeLayout(edge.target()));
        for (Cursor2 c = candidates.cursor(); c.ok(); c.next()) {
            LabelCandidate lc = (LabelCandidate) c.current();
            // Each model candidate is rewrapped as an edge label candidate owned by this label,
            // keeping its box, parameter and internal flag.
            EdgeLabelCandidate ec = new EdgeLabelCandidate(lc.getBox(), lc.getParameter(), label, lc.isInternal());
            // The penalties are not constructor arguments, so they are copied one by one.
            ec.setNodeOverlapPenalty(lc.getNodeOverlapPenalty());
            ec.setEdgeOverlapPenalty(lc.getEdgeOverlapPenalty());
            result.add(ec);
        }
        return result;
    }
}
