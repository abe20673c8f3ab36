package dalrarel.graph.layout.organic.force;

import app.collections.Node;
import app.collections.NodeCursor;

/**
 * Keeps the nodes apart: a step that would end closer to another node than the spacing plus half
 * of both sizes is lengthened away from that node.
 */
public class ScaleForce implements ForceLimit {
    private double spacing;

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public Displacement applyLimit(LayoutItem item, ForceContext context, ForceValue displacement) {
        ForceState state = item.getState();
        ForceState.NodeForce f = state.getForce(item.getNode());
        double t = state.getTemperature();
        double x = f.getX() + displacement.getX() * t;
        double y = f.getY() + displacement.getY() * t;
        // Pushes apply in graph order, so a later push can move the end back towards a node passed
        // earlier.
        for (NodeCursor nc = state.getGraph().nodes(); nc.ok(); nc.next()) {
            Node m = nc.node();
            if (m == item.getNode()) {
                continue;
            }
            ForceState.NodeForce g = state.getForce(m);
            double dx = x - g.getX();
            double dy = y - g.getY();
            double d = Math.sqrt(dx * dx + dy * dy);
            // Spacing 10 and sizes 20 and 40 give a least distance of 10 + 30 = 40.
            double min = spacing + (f.getSize() + g.getSize()) * 0.5;
            // An end lying exactly on the other node has no direction and is left alone.
            if (d < min && d > 0) {
                x = g.getX() + dx * min / d;
                y = g.getY() + dy * min / d;
            }
        }
        // Always rewritten back into units of the temperature, even when no node was near.
        displacement.set((x - f.getX()) / t, (y - f.getY()) / t);
        return displacement;
    }
}
