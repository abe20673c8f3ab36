package dalrarel.layout.labeling;

import dalrarel.graph.geom.OrientedRect;

/**
 * A candidate place of a node label.
 */
public class NodeLabelCandidate extends LabelCandidate {
    /**
     * All arguments pass through unchanged; only the type sets a node label candidate apart.
     */
    public NodeLabelCandidate(OrientedRect box, Object parameter, Label owner, boolean internal) {
        super(box, parameter, owner, internal);
    }
}
