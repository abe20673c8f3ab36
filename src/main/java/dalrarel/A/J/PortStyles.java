package dalrarel.A.J;

/**
 * Shared values for node ports.
 */
public final class PortStyles {
    /** A new port lies at the centre of its node. */
    public static final Locator DEFAULT_LOCATION = new Locator(0, 0);

    /**
     * Holds constants only; it is never instantiated.
     */
    private PortStyles() {
    }
}
