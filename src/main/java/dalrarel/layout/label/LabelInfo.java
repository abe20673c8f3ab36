package dalrarel.layout.label;

/**
 * A subtree shape seen in the frame of a node placer: a copy of the shape turned by the inverse of
 * the placer's orientation, in which the placer moves it; {@link #arrange()} writes the moved copy
 * back, turned by the orientation, into the shape it came from.
 */
class LabelInfo {
    private final AbstractLabelPlacer.Matrix orientation;
    private final LabelModel.LabelBox box;
    private final TreeLayouter.SubtreeShape local;
    /**
     * Total shift applied so far, starting at 0. The setters take absolute values: setX(10) then
     * setX(25) moves by 10, then by 15.
     */
    private double x;
    private double y;

    LabelInfo(AbstractLabelPlacer.Matrix orientation, LabelModel.LabelBox box) {
        this.orientation = orientation;
        this.box = box;
        // Moves act on this copy only; box changes only when arrange() runs.
        this.local = ((TreeLayouter.SubtreeShape) box).createTransformed(orientation.getInverse());
    }

    AbstractLabelPlacer.Matrix getOrientation() {
        return orientation;
    }

    /** The shape in graph coordinates. */
    LabelModel.LabelBox getLabelBox() {
        return box;
    }

    /** The shape in the placer's frame. */
    TreeLayouter.SubtreeShape getShape() {
        return local;
    }

    /** The bounding box of the shape in the placer's frame. */
    LabelModel.LabelBox.LabelBoxGeometry getBoxGeometry() {
        return local.getBoundingBox();
    }

    double getMinX() {
        return local.getMinX();
    }

    double getMaxX() {
        return local.getMaxX();
    }

    double getMinY() {
        return local.getMinY();
    }

    double getMaxY() {
        return local.getMaxY();
    }

    /** The x of the point where the shape's incoming edge ends, in the placer's frame. */
    double getPosition() {
        return local.getConnectorX();
    }

    /** Moves the shape so that it lies x to the right of where it was made. */
    void setX(double x) {
        local.move(x - this.x, 0);
        this.x = x;
    }

    /** Moves the shape so that it lies y below where it was made. */
    void setY(double y) {
        local.move(0, y - this.y);
        this.y = y;
    }

    /** Writes the shape, as moved in the placer's frame, back into graph coordinates. */
    void arrange() {
        // Call after all moves; it overwrites the shape this info was made from.
        local.transformInto((TreeLayouter.SubtreeShape) box, orientation);
    }
}
