/*
 * Reads an edge's route from the Path child of a data element into that edge's layout in a
 * LayoutGraph. The sx/sy and tx/ty attributes become the source and target points, and each Point
 * child, in document order, becomes one bend. It is registered with LAST precedence for the
 * edge-path key, so the edge already exists in the graph when this runs.
 */
package dalrarel.graphml.resources;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.collections.Edge;
import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadPrecedence;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Reads the route of an edge (key attr.name "edge.path", see {@link BendSerializer}) into the
 * edge's layout; read last, after the edge's realizer.
 */
public class PathQueryReader extends GraphicsReader {
    public PathQueryReader() {
        super(ReadPrecedence.LAST, new String[] {GraphicsData.EDGE_PATH});
    }

    public void parseData(ReadContext context, Node data) {
        Element path = XmlNodes.child(data, "Path");
        // Data without a Path child, or a graph that is not a LayoutGraph, leaves the edge
        // untouched instead of failing.
        if (path == null || !(context.getGraph() instanceof LayoutGraph)) {
            return;
        }
        EdgeLayout layout = ((LayoutGraph) context.getGraph()).getEdgeLayout((Edge) context.getCurrentObject());
        // A missing coordinate attribute reads as 0, so a Path without sx puts the source point at
        // x = 0.
        layout.setSourcePoint(new Point2(XmlNodes.getDouble(path, "sx", 0), XmlNodes.getDouble(path, "sy", 0)));
        layout.setTargetPoint(new Point2(XmlNodes.getDouble(path, "tx", 0), XmlNodes.getDouble(path, "ty", 0)));
        // Clearing first makes the Point children replace the old bends rather than append to
        // them, so reading the same data twice gives the same route.
        layout.clearPoints();
        for (Iterator it = XmlNodes.children(path, "Point").iterator(); it.hasNext();) {
            Element p = (Element) it.next();
            layout.addPoint(XmlNodes.getDouble(p, "x", 0), XmlNodes.getDouble(p, "y", 0));
        }
    }
}
