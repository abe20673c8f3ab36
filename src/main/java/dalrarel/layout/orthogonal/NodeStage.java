package dalrarel.layout.orthogonal;

import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Layout stage that puts the node centres on the grid of the orthogonal layouter it runs around
 * (found along the chain of cores). After the core, each centre coordinate moves forward onto the
 * next grid line, or back onto the line it lies less than ratio grid steps past; this rounding
 * keeps the order of the centres. The edge ends move with their nodes, the bends stay, so the end
 * pieces of a moved node may become slanted (an {@link EdgeStage} around this stage mends them).
 */
public class NodeStage extends AbstractLayouter {
    private double ratio = 0.5;

    /** The share of a grid step below which a coordinate moves back onto the passed grid line. */
    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The core runs first, so the snapping acts on its result, not on the input drawing.
        doLayoutCore(graph);
        OrthogonalLayouter2 core = OrthogonalStage.orthogonalCore(getCoreLayouter());
        if (core == null) {
            // Without an orthogonal layouter at the end of the chain there is no grid, and the
            // core's result stays as it is.
            return;
        }
        int grid = core.getGridSize();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            graph.setCenter(n, snap(graph.getCenterX(n), grid), snap(graph.getCenterY(n), grid));
        }
    }

    private double snap(double v, int grid) {
        // Rounds to the grid line at or above v - ratio steps. With grid 10 and ratio 0.5: 14
        // gives 10, 15 gives 10, 16 gives 20. The rounding is monotone, so centres never swap
        // order, though two may land on the same line.
        return Math.ceil(v / grid - ratio) * grid;
    }
}
