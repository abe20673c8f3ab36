package dalrarel.dropsupport;

import app.collections.NodeList2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Size;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LabelCandidate;
import dalrarel.layout.labeling.LabelModel;
import dalrarel.layout.labeling.NodeLayout;

/**
 * A label model that keeps a node label inside its node, at least the offset away from the
 * node's border: the parameter is the label's box moved into that inner area.
 */
public class InnerLabelModel implements LabelModel {
    private double offset;

    public InnerLabelModel() {
        this(2);
    }

    public InnerLabelModel(double offset) {
        this.offset = offset;
    }

    /** The least distance between the label and the node's border. */
    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public Object createModelParameter(OrientedRect box, NodeLayout node) {
        NodeRectangle b = box.getBounds();
        // The label's left edge may range from offset past the node's left side to offset short of
        // its right side, less the label's width. Node x 0, width 50, offset 2 and label width 20
        // give [2, 28], so a label at x 40 moves to 28.
        double x = clamp(b.getX(), node.getX() + offset, node.getX() + node.getWidth() - offset - b.getWidth());
        double y = clamp(b.getY(), node.getY() + offset, node.getY() + node.getHeight() - offset - b.getHeight());
        OrientedRect r = new OrientedRect(box);
        r.translate(x - b.getX(), y - b.getY());
        return r;
    }

    // a value within [min, max]; the middle of the two when the area is too small
    private static double clamp(double v, double min, double max) {
        // Here the label is wider or taller than the inner area, and centring it on that axis
        // makes it overhang both sides evenly. Node width 20, offset 2 and label 30 give min 2,
        // max -12 and a result of -5, so the label spans -5 to 25 around the node's 0 to 20.
        if (min > max) {
            return (min + max) / 2;
        }
        return Math.max(min, Math.min(max, v));
    }

    public OrientedRect getLabelPlacement(Size size, NodeLayout node, Object parameter) {
        OrientedRect box = new OrientedRect((OrientedRect) parameter);
        // The new size is clamped again, so a label that grew still stays inside the node.
        box.setSize(size.width, size.height);
        return (OrientedRect) createModelParameter(box, node);
    }

    public NodeList2 getLabelCandidates(Label label, NodeLayout node) {
        NodeList2 result = new NodeList2();
        OrientedRect box = (OrientedRect) createModelParameter(label.getOrientedBox(), node);
        result.add(new LabelCandidate(box, new OrientedRect(box), label));
        return result;
    }
}
