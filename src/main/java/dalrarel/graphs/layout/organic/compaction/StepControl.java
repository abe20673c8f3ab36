package dalrarel.graphs.layout.organic.compaction;


import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Drives a {@link GraphView} by hand: a {@link Stepper} runs single cycles, an {@link Interpolator}
 * shows the drawing between the last two cycles.
 */
public class StepControl {
    private StepControl() {
    }

    /** Runs one cycle of the view at a time and writes the drawing into its graph. */
    public static class Stepper {
        private final GraphView view;
        private final LayoutGraph graph;

        public Stepper(GraphView view, LayoutGraph graph) {
            this.view = view;
            this.graph = graph;
        }

        /**
         * The step has no effect once the run has ended; the write still happens.
         */
        public void step() {
            view.step();
            // Only nodes of this stepper's graph are written.
            view.writePositionsTo(graph);
        }
    }

    /**
     * Puts the nodes of its graph between where they were before the view's last cycle and where
     * they are now.
     */
    public static class Interpolator {
        private final GraphView view;
        private final LayoutGraph graph;

        public Interpolator(GraphView view, LayoutGraph graph) {
            this.view = view;
            this.graph = graph;
        }

        /**
         * Times are counted in cycles: time c - 1 is the drawing before the last cycle c, time c
         * the drawing after it, times between them lie on the straight way from one to the other.
         * Puts every node at its place at currentCycle and returns the longest way a node made
         * from its place at previousCycle.
         */
        public double interpolate(double previousCycle, double currentCycle) {
            double max = 0;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                // Nodes outside the run are skipped; their position would be null.
                if (view.getLayoutNode(n) == null) {
                    continue;
                }
                Point2 from = at(n, previousCycle);
                Point2 to = at(n, currentCycle);
                graph.setCenter(n, to.x, to.y);
                max = Math.max(max, Point2.distance(from, to));
            }
            return max;
        }

        private Point2 at(Node n, double time) {
            // Clamped to [0, 1]. With 5 cycles run, time 4 gives the old place, 4.5 halfway, and 5
            // or later the current place. Only the last cycle can be replayed.
            double f = Math.max(0, Math.min(1, time - (view.getCycleCount() - 1)));
            Point2 a = view.getPreviousPosition(n);
            Point2 b = view.getPosition(n);
            return new Point2(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y));
        }
    }
}
