package dalrarel.A.H.B.B;

/**
 * Reads the XML nodes of the kinds it knows (the node of the event) into an object, the event's
 * result; a node of another kind is left alone.
 */
public interface ReadHandler {
    /**
     * Sets a result only for nodes it reads; if it sets none, deserialize asks the next reader.
     */
    void read(ReadEvent event) throws ReadException;
}
