package layout.labeling;

import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * The slot of an edge label.
 */
class EdgeLabelSlot extends LabelSlot {
    EdgeLabelSlot(int id, EdgeLabelLayout label) {
        // Adds no state of its own; id and label go to the slot unchanged.
        super(id, label);
    }
}
