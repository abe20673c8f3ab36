package dalrarel.layout.compaction;

/**
 * The guard flag of the organic engine's obfuscated callers; it stays 0.
 */
public class Flags {
    /**
     * Static, so one value is shared by every user in the JVM.
     */
    public static int state;

    private Flags() {
    }
}
