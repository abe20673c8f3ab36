package dalrarel.lib.layout;

import dalrarel.graph.geom.OrientedRect;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LabelModel;

/**
 * The layout of a node label held in fields: its box and its label model with the parameter that
 * gives the box. A new one has an empty box at the origin.
 */
public class NodeLabelLayoutImpl implements Label {
    /**
     * Final and only copied into, so the object returned by getOrientedBox stays this label's live
     * box.
     */
    private final OrientedRect box = new OrientedRect(0, 0, 0, 0);
    private LabelModel model;
    /**
     * Model and parameter are null until they are set.
     */
    private Object parameter;

    public OrientedRect getOrientedBox() {
        return box;
    }

    /** Copies the given box into the box of this label. */
    public void setOrientedBox(OrientedRect box) {
        this.box.set(box);
    }

    public LabelModel getLabelModel() {
        return model;
    }

    public void setLabelModel(LabelModel model) {
        this.model = model;
    }

    public Object getModelParameter() {
        return parameter;
    }

    public void setModelParameter(Object parameter) {
        this.parameter = parameter;
    }
}
