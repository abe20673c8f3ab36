/*
 * Holds one possible box for an edge label, with its model parameter, owning label and internal
 * flag.
 */
package dalrarel.layout.labeling;

import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * A candidate place of an edge label.
 */
public class EdgeLabelCandidate extends LabelCandidate {
    public EdgeLabelCandidate(OrientedRect box, Object parameter, EdgeLabelLayout owner, boolean internal) {
        super(box, parameter, owner, internal);
    }
}
