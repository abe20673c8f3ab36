package dalrarel.graph.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.dropsupport.NodeRealizer;

/**
 * A base of node painters: it saves and restores the colour, paint and stroke of a graphics
 * context around painting, and paints sloppily as it paints in full.
 */
public abstract class NodePainterBase implements GenericNodeRealizer.Painter {
    // saved states, the latest last, so that painting may nest
    private final List saved = new ArrayList();

    protected NodePainterBase() {
    }

    /** Saves the colour, paint and stroke of the context. */
    protected void backupGraphics(Graphics2D g) {
        saved.add(new Object[] {g.getColor(), g.getPaint(), g.getStroke()});
    }

    /** Restores what the latest {@link #backupGraphics} saved. */
    protected void restoreGraphics(Graphics2D g) {
        // Without a matching backup, the empty list throws IndexOutOfBoundsException.
        Object[] state = (Object[]) saved.remove(saved.size() - 1);
        g.setColor((Color) state[0]);
        g.setPaint((Paint) state[1]);
        g.setStroke((Stroke) state[2]);
    }

    /**
     * Sloppy painting is full painting here; subclasses may override it.
     */
    public void paintSloppy(NodeRealizer r, Graphics2D g) {
        paint(r, g);
    }
}
