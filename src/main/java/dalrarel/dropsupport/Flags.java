package dalrarel.dropsupport;

/**
 * A flag of the obfuscated callers; it stays 0.
 */
public final class Flags {
    /**
     * Nothing in this class writes it; it starts at 0, and any code may change it.
     */
    public static int value;

    private Flags() {
    }
}
