package dalrarel.lib.layout.router;

/**
 * Data provider keys of the routing stages.
 */
public class LayoutKeys {
    /** Edge data: edge to its {@link BendPoint}. */
    public static final Object EDGE_BEND_DATA = "dalrarel.lib.layout.router.LayoutKeys.EDGE_BEND_DATA";

    /**
     * The class only holds constants and is never instantiated.
     */
    private LayoutKeys() {
    }
}
