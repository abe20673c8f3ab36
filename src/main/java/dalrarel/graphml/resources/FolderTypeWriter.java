package dalrarel.graphml.resources;

import app.collections.Node;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.dropsupport.Graph2D;

/** Writes the realizer of each node of a Graph2D (key attr.name "node.graphics"). */
public class FolderTypeWriter extends GraphicsData {
    public FolderTypeWriter() {
        super(NODE_GRAPHICS);
    }

    public void writeResources(WriterContext context) throws WriteException {
        Graph2D graph = (Graph2D) context.getGraph();
        // The current object must be a node of a Graph2D, or the casts fail. The context's writers
        // decide the realizer's element.
        context.writeObject(graph.getRealizer((Node) context.getCurrentObject()));
    }
}
