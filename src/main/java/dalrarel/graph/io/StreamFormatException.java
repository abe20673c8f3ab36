package dalrarel.graph.io;

import java.io.IOException;

/**
 * Thrown by the read methods of serializable view objects when the stream does not hold a format
 * they know.
 */
public class StreamFormatException extends IOException {
    /**
     * As an IOException it is also caught by handlers for IOException.
     */
    public StreamFormatException() {
        super("unknown stream format");
    }

    public StreamFormatException(String message) {
        super(message);
    }
}
