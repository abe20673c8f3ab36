package dalrarel.layout.labeling;

import app.collections.NodeList2;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Size;
import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * A label model that puts a label anywhere: the parameter is the box of the label itself. For a
 * node label it offers the current box and eight boxes around the node (the four sides and the
 * four corners, {@link #getDistance()} away from it); for an edge label only the current box.
 */
public class FreeLabelModel implements LabelModel, EdgeLabelModel {
    /**
     * Gap between the node border and each of the eight boxes around it; default 2.0.
     */
    private double distance = 2.0;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Object createModelParameter(OrientedRect box, NodeLayout node) {
        return new OrientedRect(box);
    }

    public Object createModelParameter(OrientedRect box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
        return new OrientedRect(box);
    }

    /** The box of the parameter with the given size; the anchor and the angle stay. */
    public OrientedRect getLabelPlacement(Size size, NodeLayout node, Object parameter) {
        // setSize acts on a new box built from the parameter, never on the stored parameter.
        OrientedRect box = new OrientedRect((OrientedRect) parameter);
        box.setSize(size.width, size.height);
        return box;
    }

    public OrientedRect getLabelPlacement(Size size, EdgeLayout edge, NodeLayout source, NodeLayout target,
            Object parameter) {
        // The result depends only on the parameter; the node method never reads its node, so
        // passing the source node is harmless.
        return getLabelPlacement(size, source, parameter);
    }

    public NodeList2 getLabelCandidates(Label label, NodeLayout node) {
        NodeList2 result = new NodeList2();
        OrientedRect current = label.getOrientedBox();
        // The first candidate is always the label's current box; a free model's parameter is the
        // box itself.
        result.add(new LabelCandidate(new OrientedRect(current), new OrientedRect(current), label));
        double w = current.getWidth();
        double h = current.getHeight();
        // Example: node x 10, width 40, label width 20, distance 2 gives left -12, right 52, midX
        // 20.
        double left = node.getX() - distance - w;
        double right = node.getX() + node.getWidth() + distance;
        double top = node.getY() - distance - h;
        double bottom = node.getY() + node.getHeight() + distance;
        double midX = node.getX() + (node.getWidth() - w) * 0.5;
        double midY = node.getY() + (node.getHeight() - h) * 0.5;
        // upper-left corners: above, below, right, left, then the four corners
        double[] xs = {midX, midX, right, left, left, right, left, right};
        double[] ys = {top, bottom, midY, midY, top, top, bottom, bottom};
        for (int i = 0; i < xs.length; i++) {
            // The constructor takes the lower edge of an upright box, so the height is added to
            // the upper-left y; top -12 with h 10 gives y -2.
            OrientedRect box = new OrientedRect(xs[i], ys[i] + h, w, h);
            result.add(new LabelCandidate(box, new OrientedRect(box), label));
        }
        return result;
    }

    public NodeList2 getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
        NodeList2 result = new NodeList2();
        OrientedRect current = label.getOrientedBox();
        result.add(new LabelCandidate(new OrientedRect(current), new OrientedRect(current), label));
        return result;
    }
}
