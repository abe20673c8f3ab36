/*
 * Scales a drawing about the origin in one pass over the nodes and then one over the edges. Each
 * node centre is multiplied by scaleFactor, and so is each node size unless scaleNodeSize is off;
 * then every stored point of every edge is multiplied the same way. A factor of 0 collapses the
 * whole drawing onto the origin.
 */
package dalrarel.graph.layout.transform;

import app.collections.EdgeCursor;
import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * Scales a drawing around the origin: the node centres and the bends by the scale factor, and the
 * node sizes too unless switched off.
 */
public class CompactLayouter implements Layouter {
    private double scaleFactor = 1;
    private boolean scaleNodeSize = true;

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setScaleNodeSize(boolean scaleNodeSize) {
        this.scaleNodeSize = scaleNodeSize;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
    }

    public void doLayoutCore(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // The centre is read before the size changes, and setCenter afterwards puts the node
            // at the scaled old centre whatever setSize did to its location; for example, centre
            // (10, 4) with factor 2 ends at (20, 8).
            Point2 c = graph.getCenter(nc.node());
            if (scaleNodeSize) {
                graph.setSize(nc.node(), graph.getWidth(nc.node()) * scaleFactor, graph.getHeight(nc.node()) * scaleFactor);
            }
            graph.setCenter(nc.node(), c.x * scaleFactor, c.y * scaleFactor);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            EdgeLayout el = graph.getEdgeLayout(ec.edge());
            for (int i = 0; i < el.pointCount(); i++) {
                Point2 p = el.getPoint(i);
                // Bends scale like centres, so factor 0.5 takes (40, -6) to (20, -3).
                el.setPoint(i, p.x * scaleFactor, p.y * scaleFactor);
            }
        }
    }
}
