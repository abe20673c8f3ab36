package layout.labeling;

import app.collections.Cursor2;
import app.collections.Node;
import app.collections.NodeList2;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LabelCandidate;
import dalrarel.layout.labeling.LabelModel;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLabelCandidate;

/**
 * Makes the candidates of a node label.
 */
final class NodeLabelFactory {
    private NodeLabelFactory() {
    }

    /**
     * The {@link NodeLabelCandidate}s of the label: those of the model (the label's own model when
     * model is null), or only the label's current place when the label is ignored.
     */
    static NodeList2 createCandidates(LayoutGraph graph, Node node, Label label, LabelModel model, boolean ignore) {
        NodeList2 result = new NodeList2();
        // An ignored label gets one candidate: a copy of its current box with its current
        // parameter, never internal.
        if (ignore) {
            result.add(new NodeLabelCandidate(label.getOrientedBox().copy(), label.getModelParameter(), label, false));
            return result;
        }
        LabelModel m = model != null ? model : label.getLabelModel();
        for (Cursor2 c = m.getLabelCandidates(label, graph.getNodeLayout(node)).cursor(); c.ok(); c.next()) {
            LabelCandidate lc = (LabelCandidate) c.current();
            // Each model candidate is rewrapped as a node label candidate owned by this label,
            // keeping its box, parameter and internal flag.
            NodeLabelCandidate nc = new NodeLabelCandidate(lc.getBox(), lc.getParameter(), label, lc.isInternal());
            // The penalties are not constructor arguments, so they are copied one by one.
            nc.setNodeOverlapPenalty(lc.getNodeOverlapPenalty());
            nc.setEdgeOverlapPenalty(lc.getEdgeOverlapPenalty());
            result.add(nc);
        }
        return result;
    }
}
