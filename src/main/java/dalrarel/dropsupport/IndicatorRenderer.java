package dalrarel.dropsupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Paints the marks that show where an edit would end: a frame around a target node or port.
 */
public final class IndicatorRenderer {
    private static final Color COLOR = new Color(255, 153, 0);
    private static final Stroke STROKE = new BasicStroke(2.0f);

    private IndicatorRenderer() {
    }

    /** Frames the node, 5 units outside its box. */
    public static void paintNodeIndicator(Graphics2D g, NodeRealizer nr) {
        // The frame lies 5 units outside on every side, so 10 is added to each size. A box at 0,0
        // sized 40 by 30 gets a frame at -5,-5 sized 50 by 40.
        paint(g, new Rectangle2D.Double(nr.getX() - 5, nr.getY() - 5, nr.getWidth() + 10, nr.getHeight() + 10));
    }

    /** Frames the rectangle. */
    public static void paintRect(Graphics2D g, int x, int y, int width, int height) {
        paint(g, new Rectangle2D.Double(x, y, width, height));
    }

    private static void paint(Graphics2D g, Rectangle2D r) {
        // Color and stroke are restored afterwards, so the caller's later painting is unaffected.
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setColor(COLOR);
        g.setStroke(STROKE);
        g.draw(r);
        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }
}
