package dalrarel.circular;

/**
 * Obfuscation guard flag of the circular classes; it stays 0.
 */
class Flags {
    /**
     * Not assigned anywhere in this class, so it keeps Java's default 0.
     */
    static int enabled;

    /**
     * Private, so the class is never instantiated.
     */
    private Flags() {
    }
}
