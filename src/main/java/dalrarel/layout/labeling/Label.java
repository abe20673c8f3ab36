package dalrarel.layout.labeling;

import dalrarel.graph.layout.LabelHost;

/**
 * The layout of a node label.
 */
public interface Label extends LabelHost {
    /**
     * Turns a placed box into the label's parameter during write-back.
     */
    LabelModel getLabelModel();
}
