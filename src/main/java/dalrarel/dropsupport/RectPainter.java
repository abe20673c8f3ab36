package dalrarel.dropsupport;

import java.awt.geom.Rectangle2D;

/**
 * A snap line that draws its guide relative to the box of the moved object.
 */
public interface RectPainter {
    /** A drawable that shows the guide for the given (live) box. */
    Highlight createPainter(Rectangle2D box);
}
