package dalrarel.A.J;

import java.awt.Graphics2D;

import dalrarel.dropsupport.IndicatorRenderer;
import dalrarel.dropsupport.NodeRealizer;

/**
 * Paints the preview of a node for drag and drop: the node and a frame around it.
 */
public final class NodePainter {
    private NodePainter() {
    }

    public static void paint(Graphics2D g, NodeRealizer node) {
        // The node is painted first, so the indicator frame is drawn on top of it.
        node.paint(g);
        IndicatorRenderer.paintNodeIndicator(g, node);
    }
}
