package dalrarel.dropsupport;

import java.awt.Graphics2D;

/**
 * A drawable that can also paint itself with few details, for small zoom levels.
 */
public interface SloppyHighlight extends Highlight {
    /**
     * Drawn in place of the full painting, with fewer details.
     */
    void paintSloppy(Graphics2D g);
}
