/*
 * The checked exception of read runs; ReadContext.deserialize throws it when no reader gives a
 * result.
 */
package dalrarel.A.H.B.B;

/** Reading GraphML failed. */
public class ReadException extends Exception {
    public ReadException(String message) {
        super(message);
    }

    public ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
