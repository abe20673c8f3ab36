package dalrarel.A.H.B.D;

import org.w3c.dom.Node;

import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadHandler;

/**
 * The resources of a document being read (shared data such as images, which elements refer to by
 * id). Looked up under this class in the read context.
 */
public interface V {
    /**
     * The resource of the id, read (on first use) with the reader, or by the context when it is
     * null; null for an unknown id.
     */
    Object getResource(String id, ReadHandler reader, Class type, ReadContext context) throws ReadException;

    /** Registers the resource element under its id. */
    void putResource(String id, Node resource);
}
