package dalrarel.A.H.B.D;

import java.util.Collection;

import dalrarel.A.H.B.A.ElementWriter;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.graphml.resources.ResourceEntry;

/**
 * The resources of a document being written: shared data that elements refer to by the id of its
 * entry, written once in the document's resources section. Looked up under this class in the
 * write context.
 */
public interface a {
    /** The entry of the resource, made (with a new id) when the resource has none yet. */
    ResourceEntry addEntry(Object resource, ElementWriter writer);

    /**
     * The same as addEntry without a type, with the type given for the entry as well.
     */
    ResourceEntry addEntry(Object resource, ElementWriter writer, String type);

    /**
     * The entries made so far; writeEntries writes one resource element for each.
     */
    Collection getEntries();

    boolean containsEntry(Object resource);

    /** Writes a resource element for every entry. */
    void writeEntries(WriterContext context, XmlWriter writer) throws WriteException;
}
