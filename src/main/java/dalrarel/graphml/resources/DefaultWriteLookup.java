package dalrarel.graphml.resources;

import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.A.H.B.F;
import dalrarel.A.H.B.A.L;
import dalrarel.A.H.B.A.WriterContext;

/**
 * The ids of written elements: a node gets the id the graph's data provider under
 * {@link L#NODE_ID_DPKEY} gives it (coded by the context's name codec), or "n" and its index;
 * an edge gets "e" and its index.
 */
public class DefaultWriteLookup implements L {
    /**
     * Only Node elements are looked up; every other element, edges included, gets "e" and its
     * index.
     */
    public String getId(Object element, int index, WriterContext context) {
        if (element instanceof Node) {
            GraphFlags graph = context.getGraph();
            NodeMap2 ids = graph.getDataProvider(NODE_ID_DPKEY);
            // With no id provider, or no id for this node, the node gets "n" and its index, e.g.
            // "n3" for index 3.
            Object id = ids == null ? null : ids.get(element);
            if (id != null) {
                F codec = (F) context.lookup(F.class);
                // Without a codec in the context, the id's toString is written as it is.
                return codec != null ? codec.encodeName(id.toString(), context) : id.toString();
            }
            return "n" + index;
        }
        return "e" + index;
    }
}
