package dalrarel.graphml.resources;

import dalrarel.A.H.B.A.ElementWriter;

/** An entry of the resources of a document being written: the resource, its id, type and writer. */
public interface ResourceEntry {
    /**
     * The id other elements use to refer to the resource, as in a refid attribute.
     */
    String getId();

    /** The type written with the resource; null for none. */
    String getType();

    /** The writer of the resource; null when the context's writers write it. */
    ElementWriter getWriter();

    Object getResource();
}
