package dalrarel.layout.orthogonal;

import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.lib.layout.LayoutStage;

/**
 * Layout stage that configures the orthogonal layouter it runs around (found along the chain of
 * cores): before the core runs, the layouter gets the spacing of the stage's {@link Config}, all
 * distances multiplied by the scale, and the node sizes are multiplied by the node scale.
 */
public class OrthogonalStage extends AbstractLayouter {
    private final Config config = new Config();

    public Config getConfig() {
        return config;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The spacing has to be set before the core runs, because the core uses it during its
        // layout.
        OrthogonalLayouter2 core = orthogonalCore(getCoreLayouter());
        if (core != null) {
            Spacing spacing = new Spacing();
            // With the defaults (15) and scale 2, the node spacing becomes 30. The horizontal and
            // vertical spacing both come from minDistance.
            spacing.setNodeSpacing(config.nodeDistance * config.scale);
            spacing.setHorizontalSpacing(config.minDistance * config.scale);
            spacing.setVerticalSpacing(config.minDistance * config.scale);
            core.setSpacing(spacing);
        }
        // With a factor of exactly 1 the nodes are left untouched.
        if (config.nodeScale != 1) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                // The centre is read before the resize and set again after it, so each node grows
                // or shrinks about its centre.
                double cx = graph.getCenterX(n);
                double cy = graph.getCenterY(n);
                graph.setSize(n, graph.getWidth(n) * config.nodeScale, graph.getHeight(n) * config.nodeScale);
                graph.setCenter(n, cx, cy);
            }
        }
        // The scaled sizes are kept after the core; nothing restores them.
        doLayoutCore(graph);
    }

    /** The orthogonal layouter at the end of the chain of cores from the given layouter, or null. */
    static OrthogonalLayouter2 orthogonalCore(Layouter layouter) {
        // Steps through any number of nested stages. A null core ends the walk, and the result is
        // then null.
        while (layouter instanceof LayoutStage) {
            layouter = ((LayoutStage) layouter).getCoreLayouter();
        }
        // Only the last layouter in the chain counts; an orthogonal layouter wrapped inside a
        // stage is passed over.
        return layouter instanceof OrthogonalLayouter2 ? (OrthogonalLayouter2) layouter : null;
    }

    /**
     * The distances of the orthogonal layout: the minimum distance between edge segments, the
     * distance between a node and the segments and nodes beside it, and the scales.
     */
    public static class Config {
        private double minDistance = 15;
        private double nodeDistance = 15;
        private double scale = 1;
        private double nodeScale = 1;

        public void setMinDistance(double minDistance) {
            this.minDistance = minDistance;
        }

        public void setNodeDistance(double nodeDistance) {
            this.nodeDistance = nodeDistance;
        }

        /** Distances are multiplied by the first factor, node sizes by the second. */
        public void setScale(double scale, double nodeScale) {
            this.scale = scale;
            this.nodeScale = nodeScale;
        }
    }
}
