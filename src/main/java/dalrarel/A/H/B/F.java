package dalrarel.A.H.B;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.B.ReadContext;

/**
 * Codes names given by the application (such as the ids of nodes and edges) for GraphML and back.
 * Looked up under this interface in the read and the write context.
 */
public interface F {
    String encodeName(String name, WriterContext context);

    /**
     * On reading, each node id passes through this before it is put on the graph; the raw ids
     * still resolve the endpoints of edges.
     */
    String decodeName(String name, ReadContext context);
}
