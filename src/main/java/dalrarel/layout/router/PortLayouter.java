package dalrarel.layout.router;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.NodeLayout;

/**
 * Routes the edges flagged true under the flag key (all edges without a flag key) after the nodes
 * are placed: when one end lies wholly below the other, from the middle of the upper node's bottom
 * side down to halfway, across, and into the middle of the lower node's top side; else straight
 * between the centres.
 */
public class PortLayouter implements Layouter {
    private Object flagKey;

    public void setFlagKey(Object flagKey) {
        this.flagKey = flagKey;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        // With a flag key but no provider for it, flags is null and no edge is routed.
        NodeMap2 flags = flagKey == null ? null : graph.getDataProvider(flagKey);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (flagKey == null || flags != null && flags.getBool(e)) {
                route(graph, e);
            }
        }
    }

    private static void route(LayoutGraph graph, Edge e) {
        NodeLayout s = graph.getNodeLayout(e.source());
        NodeLayout t = graph.getNodeLayout(e.target());
        EdgeLayout el = graph.getEdgeLayout(e);
        el.clearPoints();
        double sign = 0;
        // Boxes that touch count as one wholly below the other. Boxes that overlap in y keep sign
        // 0, so both end points go to the node centres.
        if (s.getY() + s.getHeight() <= t.getY()) {
            sign = 1;
        } else if (t.getY() + t.getHeight() <= s.getY()) {
            sign = -1;
        }
        el.setSourcePoint(new Point2(0, sign * s.getHeight() * 0.5));
        el.setTargetPoint(new Point2(0, -sign * t.getHeight() * 0.5));
        if (sign != 0) {
            Point2 a = graph.getSourcePointAbs(e);
            Point2 b = graph.getTargetPointAbs(e);
            // With equal x the vertical line already joins both side middles. E.g. a at (50, 100)
            // and b at (80, 200) get bends at (50, 150) and (80, 150).
            if (a.x != b.x) {
                double mid = (a.y + b.y) * 0.5;
                el.addPoint(a.x, mid);
                el.addPoint(b.x, mid);
            }
        }
    }
}
