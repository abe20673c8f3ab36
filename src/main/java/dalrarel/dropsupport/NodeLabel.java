package dalrarel.dropsupport;

import app.collections.Node;
import dalrarel.A.J.RA;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Size;
import dalrarel.layout.labeling.FreeLabelModel;

/**
 * A label of a node: centred in the node's box, at the top inside it, or centred on one of the
 * node's ports. Its place relative to the node is kept until the node's size or the port changes.
 */
public class NodeLabel extends LabelModel {
    /** Positions: centred in the box, or centred at the top inside the box. */
    public static final byte CENTER = 0;
    public static final byte TOP = 1;

    /**
     * Size policy: 0 the content's size; 1 at least the node's width, 2 at least its height, 3
     * both (less the insets and the icon).
     */
    public int placement;

    private byte position = CENTER;
    private RA port;
    private NodeRealizer owner;
    // upper-left corner relative to the node's corner; valid while offsetDirty is false
    private double offsetX;
    private double offsetY;
    private boolean offsetDirty = true;

    public NodeLabel() {
    }

    public NodeLabel(String text) {
        setText(text);
    }

    /** A copy of the text, look, size policy and position, bound to no node and no port. */
    public NodeLabel copy() {
        // The copy has no owner, so getBox places it at (0, 0) until addLabel binds it to a
        // realizer.
        NodeLabel copy = new NodeLabel();
        copy.copyFrom(this);
        return copy;
    }

    private void copyFrom(NodeLabel other) {
        text = other.text;
        font = other.font;
        textColor = other.textColor;
        backgroundColor = other.backgroundColor;
        setInsets(other.getInsets());
        setIcon(other.getIcon());
        setHorizontalTextPosition(other.getHorizontalTextPosition());
        setVisible(other.isVisible());
        setRenderer(other.getRenderer());
        placement = other.placement;
        position = other.position;
        // The placement model object is shared with the original, not copied.
        labelModel = other.labelModel;
        copyPlacement(other);
    }

    /**
     * A null owner unbinds the label. The offset is recomputed against the new owner on the next
     * getBox.
     */
    void bind(NodeRealizer owner) {
        this.owner = owner;
        setOffsetDirty();
    }

    public NodeRealizer getRealizer() {
        return owner;
    }

    public Node getNode() {
        return owner == null ? null : owner.getNode();
    }

    public byte getPosition() {
        return position;
    }

    public void setPosition(byte position) {
        this.position = position;
        setOffsetDirty();
    }

    /** The port the label is centred on; null when it is placed in the node's box. */
    public RA getPort() {
        return port;
    }

    public void setPort(RA port) {
        this.port = port;
        setOffsetDirty();
    }

    /** Makes the label find its place (and, when its size follows the node, its size) again. */
    public void setOffsetDirty() {
        offsetDirty = true;
        // With placement 0, the size depends only on the content, so only the offset is redone.
        // Otherwise the size follows the node and must be recomputed too.
        if (placement != 0) {
            super.sizeChanged();
        }
    }

    protected void sizeChanged() {
        super.sizeChanged();
        // A new size moves a centred label, so the offset is recomputed.
        offsetDirty = true;
    }

    public NodeRectangle getBox() {
        double w = getWidth();
        double h = getHeight();
        if (owner == null) {
            return new NodeRectangle(0, 0, w, h);
        }
        // The offset is relative to the node's corner. Moving the node without resizing it keeps
        // the label in place, because setFrame dirties offsets only on a size change.
        if (offsetDirty) {
            // A port that belongs to another realizer is ignored, and the label falls back to the
            // box placement.
            if (port != null && port.getOwner() == owner) {
                Point2 c = port.getCenter();
                // Example: port centre (50, 40), node corner (20, 10), label 20 x 10 gives offset
                // (20, 25). The label box then spans (40, 35) to (60, 45), centred on the port.
                offsetX = c.x - owner.getX() - w / 2;
                offsetY = c.y - owner.getY() - h / 2;
            } else {
                // Example: a node 30 wide and a label 20 wide give offsetX 5. A label wider than
                // the node gets a negative offset and overhangs both sides.
                offsetX = (owner.getWidth() - w) / 2;
                offsetY = position == TOP ? 0 : (owner.getHeight() - h) / 2;
            }
            offsetDirty = false;
        }
        // A model with a parameter overrides the offset placement. The offset is still cached
        // above.
        if (labelModel != null && getModelParameter() != null) {
            return labelModel.getLabelPlacement(new Size(w, h), owner, getModelParameter()).getBounds();
        }
        return placed(new NodeRectangle(owner.getX() + offsetX, owner.getY() + offsetY, w, h));
    }

    // ---- a placement model

    private dalrarel.layout.labeling.LabelModel labelModel;

    /** The model that places the label by its parameter; null when the label is placed as above. */
    public dalrarel.layout.labeling.LabelModel getLabelModel() {
        return labelModel;
    }

    public void setLabelModel(dalrarel.layout.labeling.LabelModel model) {
        labelModel = model;
        // The old parameter belonged to the previous model, so it is cleared.
        setModelParameter(null);
    }

    /** The distance of the free model of the label to its node; 0 for other models. */
    public double getDistance() {
        return labelModel instanceof FreeLabelModel ? ((FreeLabelModel) labelModel).getDistance() : 0;
    }

    public Object getBestModelParameterForBounds(OrientedRect box) {
        if (labelModel != null && owner != null) {
            return labelModel.createModelParameter(box, owner);
        }
        return super.getBestModelParameterForBounds(box);
    }
}
