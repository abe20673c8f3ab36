/*
 * Places the label's box by walking its owner's route, from the source border point over the bends
 * to the target border point, and centring the box at the point half the route's length along.
 * copy gives a label bound to no edge, and EdgeRealizer.addLabel binds it.
 */
package dalrarel.dropsupport;

import java.awt.geom.Point2D;

import app.collections.Edge;
import dalrarel.graph.geom.NodeRectangle;

/**
 * A label of an edge, centred on the middle of the edge's drawn path (half its length from the
 * source node's border).
 */
public class EdgeLabel extends LabelModel {
    private EdgeRealizer owner;

    public EdgeLabel() {
    }

    public EdgeLabel(String text) {
        setText(text);
    }

    /** A copy of the text and look, bound to no edge. */
    public EdgeLabel copy() {
        EdgeLabel copy = new EdgeLabel();
        copy.text = text;
        copy.font = font;
        copy.textColor = textColor;
        copy.backgroundColor = backgroundColor;
        copy.setInsets(getInsets());
        copy.setIcon(getIcon());
        copy.setHorizontalTextPosition(getHorizontalTextPosition());
        copy.setVisible(isVisible());
        copy.setRenderer(getRenderer());
        copy.copyPlacement(this);
        return copy;
    }

    /**
     * Called by EdgeRealizer.addLabel, and with null by removeLabel.
     */
    void bind(EdgeRealizer owner) {
        this.owner = owner;
    }

    public EdgeRealizer getOwner() {
        return owner;
    }

    public Edge getEdge() {
        return owner == null ? null : owner.getEdge();
    }

    public NodeRectangle getBox() {
        double w = getWidth();
        double h = getHeight();
        if (owner == null || owner.getEdge() == null) {
            // A label with no owner or edge gets a box at the origin.
            return new NodeRectangle(0, 0, w, h);
        }
        // the points of the route: the border points and the bends between them
        int n = owner.bendCount() + 2;
        double[] px = new double[n];
        double[] py = new double[n];
        // These calls build the path again first if needed, so the points match the current node
        // boxes.
        Point2D s = owner.getSourceIntersection();
        Point2D t = owner.getTargetIntersection();
        px[0] = s.getX();
        py[0] = s.getY();
        int i = 1;
        for (BendCursor bc = owner.bends(); bc.ok(); bc.next(), i++) {
            px[i] = bc.bend().getX();
            py[i] = bc.bend().getY();
        }
        px[n - 1] = t.getX();
        py[n - 1] = t.getY();
        double length = 0;
        for (i = 1; i < n; i++) {
            length += Math.hypot(px[i] - px[i - 1], py[i] - py[i - 1]);
        }
        // Example: segments of lengths 30 and 10 give length 40 and rest 20; the first segment has
        // d = 30 >= 20, so the centre lies 20/30 of the way along it.
        double rest = length / 2;
        double cx = px[0];
        double cy = py[0];
        for (i = 1; i < n; i++) {
            double d = Math.hypot(px[i] - px[i - 1], py[i] - py[i - 1]);
            // The d > 0 test skips zero-length segments and avoids dividing by zero; if every
            // segment is zero, the centre stays at the source point.
            if (d >= rest && d > 0) {
                cx = px[i - 1] + (px[i] - px[i - 1]) * rest / d;
                cy = py[i - 1] + (py[i] - py[i - 1]) * rest / d;
                break;
            }
            rest -= d;
        }
        return placed(new NodeRectangle(cx - w / 2, cy - h / 2, w, h));
    }
}
