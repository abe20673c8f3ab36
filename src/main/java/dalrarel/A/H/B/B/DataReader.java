package dalrarel.A.H.B.B;

import org.w3c.dom.Node;

/** Reads the data of one key into the elements of the key's scope. */
public interface DataReader {
    /**
     * Orders this key's data among the data of one element: FIRST before DEFAULT before LAST.
     */
    ReadPrecedence getPrecedence();

    /** Gives the context's current object the key's default, for an element without data of the key. */
    void applyDefault(ReadContext context);

    /** Reads a data element of the key into the context's current object. */
    void parseData(ReadContext context, Node data) throws ReadException;
}
