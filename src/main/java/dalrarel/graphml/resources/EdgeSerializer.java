package dalrarel.graphml.resources;

import app.collections.Edge;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.dropsupport.Graph2D;

/** Writes the realizer of each edge of a Graph2D (key attr.name "edge.graphics"). */
public class EdgeSerializer extends GraphicsData {
    public EdgeSerializer() {
        super(EDGE_GRAPHICS);
    }

    public void writeResources(WriterContext context) throws WriteException {
        Graph2D graph = (Graph2D) context.getGraph();
        // The current object is cast to Edge and the graph to Graph2D; anything else fails the
        // cast. The context's writers decide how the realizer is written.
        context.writeObject(graph.getRealizer((Edge) context.getCurrentObject()));
    }
}
