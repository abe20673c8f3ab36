package layout.labeling;

import dalrarel.layout.labeling.Label;

/**
 * The slot of a node label.
 */
class NodeLabelSlot extends LabelSlot {
    NodeLabelSlot(int id, Label label) {
        // Adds no state of its own; id and label go to the slot unchanged.
        super(id, label);
    }
}
