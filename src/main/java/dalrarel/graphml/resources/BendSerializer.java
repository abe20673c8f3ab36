package dalrarel.graphml.resources;

import app.collections.Edge;
import dalrarel.A.H.B.ElementNames;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Writes the route of each edge (key attr.name "edge.path"): a {@code Path} element with the ends
 * relative to the centres of the end nodes (sx, sy, tx, ty) and a {@code Point} for each bend.
 */
public class BendSerializer extends GraphicsData {
    public BendSerializer() {
        super(EDGE_PATH);
    }

    public void writeResources(WriterContext context) {
        EdgeLayout layout = ((LayoutGraph) context.getGraph()).getEdgeLayout((Edge) context.getCurrentObject());
        XmlWriter writer = context.getWriter();
        writer.writeStartElement(ElementNames.GRAPHICS_PREFIX, "Path", ElementNames.GRAPHICS_NS);
        Point2 s = layout.getSourcePoint();
        Point2 t = layout.getTargetPoint();
        // The ends go on as attributes before any Point child, since attributes belong to the
        // start tag.
        writer.writeAttribute("sx", s.x).writeAttribute("sy", s.y).writeAttribute("tx", t.x).writeAttribute("ty", t.y);
        // Bends are written in route order; an edge without bends gets a Path with only the end
        // attributes.
        for (int i = 0; i < layout.pointCount(); i++) {
            Point2 p = layout.getPoint(i);
            writer.writeStartElement(ElementNames.GRAPHICS_PREFIX, "Point", ElementNames.GRAPHICS_NS);
            writer.writeAttribute("x", p.x).writeAttribute("y", p.y);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
}
