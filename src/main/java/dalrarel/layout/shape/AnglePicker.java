package dalrarel.layout.shape;

import java.util.List;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;
import graph.staugment.AngleLabels;

/**
 * Picks the angles between the edges around every node of a shape network from the directions
 * their shapes leave in, and measures each node's girth: the most edges on one of its sides.
 * A node whose edges all leave on one side has its full turn before the first upward edge of the
 * edge index (or before its first edge).
 */
public class AnglePicker {
    private ShapeNetwork network;
    private AngleLabels edgeIndex;

    public void setNetwork(ShapeNetwork network) {
        this.network = network;
    }

    public void setEdgeIndex(AngleLabels edgeIndex) {
        this.edgeIndex = edgeIndex;
    }

    /** Sets the angles in the network and fills the map with the girth of every node. */
    public void setSourceGirth(NodeMap girth) {
        for (NodeCursor nc = network.getGraph().nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            List rot = network.getEmbedding().rotation(n);
            int[] perSide = new int[4];
            boolean oneSide = true;
            for (int i = 0; i < rot.size(); i++) {
                Edge e = (Edge) rot.get(i);
                // The edge before this one in the rotation, wrapping from the first to the last;
                // for a single edge it is the edge itself.
                Edge prev = (Edge) rot.get((i + rot.size() - 1) % rot.size());
                // Quarter turns from the previous edge's side to this one's, modulo 4; & 3 keeps
                // the result in 0..3, so right (0) after down (3) gives 1.
                int angle = (side(e) - side(prev)) & 3;
                network.setAngle(e, angle);
                perSide[side(e)]++;
                // Only when every angle is 0 do all edges leave on one side; the rotation then
                // still needs one full turn of 4.
                oneSide &= angle == 0;
            }
            if (oneSide && !rot.isEmpty()) {
                Edge first = edgeIndex != null ? edgeIndex.firstOutEdge(n) : null;
                // The index's first out edge takes the full turn only if it is in this node's
                // rotation; otherwise the first edge of the rotation does.
                network.setAngle(first != null && rot.contains(first) ? first : (Edge) rot.get(0), 4);
            }
            int most = 0;
            for (int d = 0; d < 4; d++) {
                most = Math.max(most, perSide[d]);
            }
            // A node without edges gets girth 0.
            girth.setInt(n, most);
        }
    }

    /** The direction the shape of the edge leaves in: 0 right, 1 up, 2 left, 3 down. */
    private int side(Edge e) {
        String shape = network.getShape(e);
        for (int i = 0; shape != null && i < shape.length(); i++) {
            int d = ">^<_".indexOf(shape.charAt(i));
            if (d >= 0) {
                return d;
            }
        }
        // No shape, or a shape without a direction character, counts as right.
        return 0;
    }
}
