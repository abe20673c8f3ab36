package dalrarel.A.J.A;

import java.awt.geom.Rectangle2D;

import app.collections.NodeCursor;
import dalrarel.A.J.HA;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Insets2;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * The bounds provider of {@link T}: the content of a realizer is its first label and, for a group
 * node, the nodes in it. Without nodes in it the content is the label, centred on the node; with
 * them it is their union with room for the label above. Arranging a T sets its frame to the
 * content grown by the inset space and the free space, and to at least its preferred size in
 * auto-size mode.
 */
public class BoundsProviderImpl implements T._B, HA._B, HA._E {
    public Rectangle2D getBounds(NodeRealizer r) {
        double lw = 0;
        double lh = 0;
        // The label counts only when it is visible and has text; otherwise its size is 0 by 0.
        if (r.labelCount() > 0) {
            NodeLabel label = r.getLabel(0);
            if (label.isVisible() && label.getText().length() > 0) {
                lw = label.getWidth();
                lh = label.getHeight();
            }
        }
        Rectangle2D children = childrenBounds(r);
        if (children == null) {
            // For example, a centre of (50,40) and a label of 30x10 give (35,35,30,10).
            return new Rectangle2D.Double(r.getCenterX() - lw / 2, r.getCenterY() - lh / 2, lw, lh);
        }
        // For example, nodes in (0,20,40,60) and a label of 60x10 give w=60 and the box
        // (-10,10,60,70). The label sits above the nodes and is centred on them.
        double w = Math.max(children.getWidth(), lw);
        return new Rectangle2D.Double(children.getCenterX() - w / 2, children.getY() - lh, w,
                children.getHeight() + lh);
    }

    /** The union of the boxes of the nodes directly in the realizer's node; null when there are none. */
    static Rectangle2D childrenBounds(NodeRealizer r) {
        // A realizer that is not in a graph has no nodes in it.
        if (r.getNode() == null || r.getGraph() == null) {
            return null;
        }
        ConstraintSolver solver = ConstraintSolver.forGraph(r.getGraph());
        if (solver == null) {
            return null;
        }
        Rectangle2D union = null;
        for (NodeCursor nc = solver.getChildren(r.getNode()); nc.ok(); nc.next()) {
            Rectangle2D box = r.getGraph().getRealizer(nc.node()).getBoundingBox();
            if (union == null) {
                union = box;
            } else {
                union.add(box);
            }
        }
        return union;
    }

    public Insets2 getInsetSpace(NodeRealizer r) {
        return r instanceof T ? ((T) r).getInsetSpace() : new Insets2(0, 0, 0, 0);
    }

    public void arrange(NodeRealizer r) {
        if (!(r instanceof T)) {
            return;
        }
        T t = (T) r;
        // The pending flag is cleared even when the bounds are not automatic.
        t.setPending(false);
        if (!t.isBoundsAutomatic()) {
            return;
        }
        Rectangle2D target = getBounds(t);
        Insets2 in = getInsetSpace(t);
        Insets2 free = t.getFreeSpace();
        // For example, a target of (0,0,40,20) with inset 5 and free space 2 on every side gives
        // x=-7 and w=54.
        double x = target.getX() - in.left - free.left;
        double y = target.getY() - in.top - free.top;
        double w = target.getWidth() + in.left + in.right + free.left + free.right;
        double h = target.getHeight() + in.top + in.bottom + free.top + free.bottom;
        if (t.isAutoSize() && w < t.getPreferredWidth()) {
            // The frame grows evenly on both sides. For example, a preferred width of 60 against
            // w=54 moves x left by 3.
            x -= (t.getPreferredWidth() - w) / 2;
            w = t.getPreferredWidth();
        }
        if (t.isAutoSize() && h < t.getPreferredHeight()) {
            y -= (t.getPreferredHeight() - h) / 2;
            h = t.getPreferredHeight();
        }
        t.setFrame(x, y, w, h);
    }
}
