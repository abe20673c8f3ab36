package dalrarel.graph.layout;

import dalrarel.graph.geom.OrientedRect;

/**
 * The layout of a label: its box and the parameter of its label model that places the box.
 */
public interface LabelHost {
    OrientedRect getOrientedBox();

    /**
     * Returns Object so sub-interfaces can narrow the type.
     */
    Object getLabelModel();

    Object getModelParameter();

    void setModelParameter(Object parameter);
}
