package dalrarel.dropsupport;

import java.awt.geom.Rectangle2D;

/**
 * Per-thread scratch objects for painting code that must not allocate on every call. A caller
 * uses a scratch object only until it returns.
 */
public final class Scratch {
    /**
     * Each thread gets its own instance on first use, so threads never share the rectangle.
     */
    private static final ThreadLocal INSTANCE = new ThreadLocal() {
        protected Object initialValue() {
            return new Scratch();
        }
    };

    public final Rectangle2D.Double rectangle = new Rectangle2D.Double();

    private Scratch() {
    }

    /** The scratch objects of the current thread. */
    public static Scratch instance() {
        return (Scratch) INSTANCE.get();
    }
}
