package dalrarel.dropsupport;

import java.awt.Graphics2D;

/**
 * Paints a graph on a context in world coordinates.
 */
public interface Graph2DRenderer {
    /** Paints the graph with all details. */
    void paint(Graphics2D g, Graph2D graph);

    /** Paints the graph with few details, for small zoom levels. */
    void paintSloppy(Graphics2D g, Graph2D graph);
}
