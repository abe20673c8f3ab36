package dalrarel.dropsupport;

import java.awt.geom.Point2D;

import app.collections.Edge;
import app.collections.EdgeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.Layouter;

/**
 * Runs a layouter on a drawn graph (which is a layout graph: the layouter moves the realizers)
 * as one edit, and repaints the graph's views afterwards. With the port intersection calculator
 * on, the ends of every edge are then put where its path meets the borders of its end nodes.
 */
public class LayoutEngine {
    private boolean portIntersectionCalculator;

    public boolean isPortIntersectionCalculatorEnabled() {
        return portIntersectionCalculator;
    }

    public void setPortIntersectionCalculatorEnabled(boolean enabled) {
        portIntersectionCalculator = enabled;
    }

    public void doLayout(Graph2D graph, Layouter layouter) {
        // The layout and the port moves form one edit. The finally block ends the update even when
        // the layouter throws.
        graph.beginUpdate();
        try {
            layouter.doLayout(graph);
            if (portIntersectionCalculator) {
                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    placePortsOnBorders(graph, ec.edge());
                }
            }
        } finally {
            graph.endUpdate();
        }
        // Views are repainted only after the edit has ended. When the layouter throws, the
        // exception passes the finally block and this line is not reached.
        graph.updateViews();
    }

    // moves each end onto the border where the segment towards the next point leaves the node
    private static void placePortsOnBorders(Graph2D graph, Edge e) {
        EdgeRealizer er = graph.getRealizer(e);
        Point2 s = graph.getSourcePointAbs(e);
        Point2 t = graph.getTargetPointAbs(e);
        // Without bends, each end aims straight at the other end point, so both crossings lie on
        // the same straight segment.
        Point2 afterSource = er.bendCount() > 0 ? er.getBend(0).getLocation() : t;
        Point2 beforeTarget = er.bendCount() > 0 ? er.lastBend().getLocation() : s;
        Point2D.Double p = new Point2D.Double();
        // When findIntersection returns false (both points inside the node, or both outside), that
        // end is left where it was.
        if (er.getSourceRealizer().findIntersection(s.x, s.y, afterSource.x, afterSource.y, p)) {
            graph.setSourcePointAbs(e, new Point2(p.x, p.y));
        }
        if (er.getTargetRealizer().findIntersection(t.x, t.y, beforeTarget.x, beforeTarget.y, p)) {
            graph.setTargetPointAbs(e, new Point2(p.x, p.y));
        }
    }
}
