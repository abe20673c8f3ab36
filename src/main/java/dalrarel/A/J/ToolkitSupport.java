package dalrarel.A.J;

import java.awt.GraphicsEnvironment;

/**
 * What the toolkit offers to drag and drop.
 */
public final class ToolkitSupport {
    private ToolkitSupport() {
    }

    /** Whether a drag may show an image: only where there is a screen. */
    public static boolean isImageDragAllowed() {
        // A headless environment, such as one without a display, never allows drag images.
        return !GraphicsEnvironment.isHeadless();
    }
}
