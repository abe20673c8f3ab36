package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something a view paints on top of its graph, in world coordinates: feedback of a mode, a
 * preview or a marker.
 */
public interface Highlight {
    /**
     * The bounds below must cover everything this draws, in the same world coordinates.
     */
    void paint(Graphics2D g);

    /** The world rectangle that the painting covers. */
    Rectangle getBounds();
}
