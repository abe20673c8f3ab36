package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * The painting contract of edge realizers.
 */
public final class EdgeRendering {
    private EdgeRendering() {
    }

    /** Paints an edge along its clipped path: line, arrows, labels, ports and bends. */
    public interface EdgeRenderer {
        /**
         * Draws the path as it is given, already clipped; selected says whether the edge is
         * painted as selected.
         */
        void paintEdge(EdgeRealizer er, Snapshot bends, GeneralPath path, Graphics2D g, boolean selected);
    }
}
