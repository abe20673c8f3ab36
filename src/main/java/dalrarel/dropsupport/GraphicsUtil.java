package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering-hint constants and the tests that painting code makes on a graphics context.
 */
public final class GraphicsUtil {
    public static final RenderingHints.Key KEY_ANTIALIASING = RenderingHints.KEY_ANTIALIASING;
    public static final Object ANTIALIAS_ON = RenderingHints.VALUE_ANTIALIAS_ON;
    public static final Object ANTIALIAS_OFF = RenderingHints.VALUE_ANTIALIAS_OFF;

    /**
     * Hint that switches the selection marks (hot spots, port and bend marks) off, e.g. for a
     * picture of the graph; they are painted unless the hint is {@link #SELECTION_MARKS_OFF}.
     */
    public static final RenderingHints.Key KEY_SELECTION_MARKS = new MarkKey();
    public static final Object SELECTION_MARKS_OFF = Boolean.FALSE;

    private GraphicsUtil() {
    }

    /** Whether antialiasing is switched on for the context. */
    public static boolean isAntialiased(Graphics2D g) {
        return ANTIALIAS_ON.equals(g.getRenderingHint(KEY_ANTIALIASING));
    }

    /** Whether selection marks are painted on the context. */
    public static boolean isVisible(Graphics2D g) {
        return !SELECTION_MARKS_OFF.equals(g.getRenderingHint(KEY_SELECTION_MARKS));
    }

    private static final class MarkKey extends RenderingHints.Key {
        MarkKey() {
            super(1);
        }

        public boolean isCompatibleValue(Object value) {
            return value instanceof Boolean;
        }
    }
}
