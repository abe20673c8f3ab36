package dalrarel.A.J.A;

import java.awt.geom.Rectangle2D;

import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.A.J.HA;
import dalrarel.A.J.PolicySet;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Insets2;
import dalrarel.graph.geom.Size;

/**
 * Keeps a generic realizer's frame within the limits of its policies: when the content is kept,
 * the frame is at least as large as the content with the inset space, and holds the nodes in it;
 * it is never larger than the policies' largest size.
 */
public class ConstraintHandler implements HA._K, HA._L, HA._M, HA._N {
    private final PolicySet policies;

    public ConstraintHandler(PolicySet policies) {
        this.policies = policies;
    }

    public Size getMinimumSize(NodeRealizer r) {
        // A minimum exists only when the content is kept and the realizer is generic; otherwise
        // the minimum is 0 by 0.
        Rectangle2D content = policies.isContentKept() && r instanceof GenericNodeRealizer
                ? ((GenericNodeRealizer) r).getContentBounds() : null;
        if (content == null) {
            return new Size(0, 0);
        }
        Insets2 in = ((GenericNodeRealizer) r).getContentInsets();
        // For example, content of 40x30 with insets of 5 on every side gives 50x40.
        return new Size(content.getWidth() + in.left + in.right, content.getHeight() + in.top + in.bottom);
    }

    public Size getMaximumSize(NodeRealizer r) {
        return new Size(policies.getMaximumWidth(), policies.getMaximumHeight());
    }

    public void constrainSize(NodeRealizer r, double[] size) {
        Size min = getMinimumSize(r);
        Size max = getMaximumSize(r);
        // The maximum is applied last, so it wins when it is below the minimum. For example, min
        // 50 and max 40 give 40.
        size[0] = Math.min(max.getWidth(), Math.max(min.getWidth(), size[0]));
        size[1] = Math.min(max.getHeight(), Math.max(min.getHeight(), size[1]));
    }

    /** Shifts the frame so that it holds the nodes in the realizer's node with the inset space. */
    public void constrainLocation(NodeRealizer r, double[] frame) {
        // The frame is shifted only when there are nodes in the realizer's node.
        if (!policies.isContentKept() || !(r instanceof GenericNodeRealizer)
                || BoundsProviderImpl.childrenBounds(r) == null) {
            return;
        }
        Rectangle2D content = ((GenericNodeRealizer) r).getContentBounds();
        if (content == null) {
            return;
        }
        Insets2 in = ((GenericNodeRealizer) r).getContentInsets();
        double minX = content.getX() - in.left;
        double minY = content.getY() - in.top;
        double maxX = content.getMaxX() + in.right;
        double maxY = content.getMaxY() + in.bottom;
        // For example, content from 10 to 50 with insets of 5 gives minX=5 and maxX=55. A frame at
        // 20 of width 60 moves to 5. A frame narrower than the content keeps its right or bottom
        // edge at maxX or maxY: width 30 gives x=25.
        frame[0] = Math.max(Math.min(frame[0], minX), maxX - frame[2]);
        frame[1] = Math.max(Math.min(frame[1], minY), maxY - frame[3]);
    }
}
