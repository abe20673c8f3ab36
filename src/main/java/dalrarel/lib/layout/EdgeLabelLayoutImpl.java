package dalrarel.lib.layout;

import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.EdgeLabelModel;
import dalrarel.layout.labeling.EdgePathState;

/**
 * The layout of an edge label held in fields: its box, its label model with the parameter that
 * gives the box, and its preferred placement. A new one has an empty box at the origin.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {
    /**
     * The box object is final and the setters copy into it, so a box obtained from getOrientedBox
     * follows later changes.
     */
    private final OrientedRect box = new OrientedRect(0, 0, 0, 0);
    private EdgeLabelModel model;
    private Object parameter;
    /**
     * Starts as a fresh EdgePathState, so the preferred placement is non-null until it is set.
     */
    private EdgePathState preferred = new EdgePathState();

    public OrientedRect getOrientedBox() {
        return box;
    }

    /** Copies the given box into the box of this label. */
    public void setOrientedBox(OrientedRect box) {
        this.box.set(box);
    }

    /** Same as {@link #setOrientedBox(OrientedRect)}. */
    public void setLabel(OrientedRect box) {
        setOrientedBox(box);
    }

    public EdgeLabelModel getLabelModel() {
        return model;
    }

    public void setLabelModel(EdgeLabelModel model) {
        this.model = model;
    }

    public Object getModelParameter() {
        return parameter;
    }

    public void setModelParameter(Object parameter) {
        this.parameter = parameter;
    }

    public EdgePathState getPreferredPlacementDescriptor() {
        return preferred;
    }

    public void setPreferredPlacementDescriptor(EdgePathState preferred) {
        // Stored by reference, unlike the box, which is copied.
        this.preferred = preferred;
    }
}
