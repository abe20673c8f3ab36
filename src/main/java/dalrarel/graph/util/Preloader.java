package dalrarel.graph.util;

/**
 * The debug log: it writes to standard error.
 */
public class Preloader {
    public Preloader() {
    }

    public static void log(Object message) {
        System.err.println(message);
    }

    /**
     * The level does not filter; every message is written.
     */
    public static void log(int level, String message) {
        System.err.println(message);
    }

    /**
     * The source is printed in its string form, and as "null" when it is null.
     */
    public static void log(Object source, int level, String message) {
        System.err.println(source + ": " + message);
    }

    /** Writes the message without ending the line. */
    public static void logInline(String message) {
        System.err.print(message);
    }
}
