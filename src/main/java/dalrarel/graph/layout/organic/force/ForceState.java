package dalrarel.graph.layout.organic.force;

import java.util.HashMap;
import java.util.Map;

import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The positions, weights, sizes and last steps of the nodes during a force layout run, and its
 * temperature.
 */
public class ForceState {
    private final LayoutGraph graph;
    /**
     * Keyed by node and filled only at construction, so a node added to the graph later gets null
     * from getForce and getStep.
     */
    private final Map forces = new HashMap();
    private final Map steps = new HashMap();
    /**
     * Package-private; it stays 0 until code in this package sets it.
     */
    double temperature;

    ForceState(LayoutGraph graph) {
        this.graph = graph;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            NodeForce f = new NodeForce(graph.getCenterX(n), graph.getCenterY(n));
            // The larger side is the kept diameter, so a 30 by 10 node keeps 30 free.
            f.setSize(Math.max(graph.getWidth(n), graph.getHeight(n)));
            forces.put(n, f);
            // Every node starts with a zero step, so getStep never returns null for a node present
            // at construction.
            steps.put(n, new Displacement(0, 0));
        }
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    public NodeForce getForce(Node n) {
        return (NodeForce) forces.get(n);
    }

    /** The step the node took in the last round. */
    public Displacement getStep(Node n) {
        return (Displacement) steps.get(n);
    }

    /** The current temperature: the longest step a node may take in this round. */
    public double getTemperature() {
        return temperature;
    }

    /**
     * A node in the run: its position, its size (the diameter it keeps free) and its weight, from
     * 0 (moves freely) to 1 (moves only when set).
     */
    public static class NodeForce {
        private double x;
        private double y;
        /**
         * Starts at 0, so a new node moves freely until its weight is set.
         */
        private double weight;
        private double size;

        NodeForce(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        /** Moves the node to (x, y); z, the height above the plane, plays no part in a drawing. */
        public void setPosition(double x, double y, double z) {
            this.x = x;
            this.y = y;
        }

        public double getWeight() {
            return weight;
        }

        public void setWeight(double weight) {
            this.weight = weight;
        }

        public double getSize() {
            return size;
        }

        public void setSize(double size) {
            this.size = size;
        }
    }
}
