package dalrarel.layout.router;

/**
 * Data keys of the port routing.
 */
public class PortKeys {
    /** Edge key: true for the edges that {@link PortLayouter} routes. */
    public static final Object PORT_FLAG_KEY = "dalrarel.layout.router.PortKeys.PORT_FLAG_KEY";

    /**
     * Holds only constants; the private constructor keeps instances from being made.
     */
    private PortKeys() {
    }
}
