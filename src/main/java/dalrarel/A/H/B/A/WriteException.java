/*
 * The checked exception of write runs, with or without the underlying cause.
 */
package dalrarel.A.H.B.A;

/** Writing GraphML failed. */
public class WriteException extends Exception {
    public WriteException(String message) {
        super(message);
    }

    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
