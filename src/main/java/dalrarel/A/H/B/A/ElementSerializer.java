package dalrarel.A.H.B.A;

import java.util.Collection;

/**
 * The writer of one kind of data of GraphML elements: it declares its key (a "key" element with
 * its attributes, which name the scope with "for") and writes the content of the "data" element
 * of each element of its scope. A data element left empty is dropped.
 */
public interface ElementSerializer {
    /** The attributes of the key element ({@link XmlAttribute}s); "for" names the scope. */
    Collection getDataAttributes();

    /**
     * Whether the data of the current element is written as soon as the element starts (true),
     * or after its content, when what writing the content collected is known (false).
     */
    boolean shouldSerialize(WriterContext context);

    /** Writes the content of the data element of the context's current object. */
    void writeResources(WriterContext context) throws WriteException;
}
