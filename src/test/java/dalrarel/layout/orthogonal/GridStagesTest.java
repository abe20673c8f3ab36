package dalrarel.layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.DefaultLayoutGraph;

class GridStagesTest {
    @Test
    void offGridCentresAreRoundedOntoTheGridAndSlantedPiecesMended() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode();
        Node b = g.createNode();
        Edge e = g.createEdge(a, b);
        OrthogonalGridLayouter layouter = new OrthogonalGridLayouter();
        // a core whose drawing is orthogonal but off the grid: a straight edge between two boxes
        layouter.setCoreLayouter(new OrthogonalLayouter2() {
            public void doLayout(LayoutGraph graph) {
                graph.setSize(a, 30, 30);
                graph.setSize(b, 30, 30);
                graph.setCenter(a, 13, 7);
                graph.setCenter(b, 97, 2);
                graph.setPath(e, Arrays.asList(new Point2[] {new Point2(28, 4), new Point2(82, 4)}));
            }
        });
        layouter.setGridSize(20);
        layouter.doLayout(g);
        // forward onto the next line, except 2, which lies less than 20 / 8 past the line 0
        assertEquals(20, g.getCenterX(a), 1e-9);
        assertEquals(20, g.getCenterY(a), 1e-9);
        assertEquals(100, g.getCenterX(b), 1e-9);
        assertEquals(0, g.getCenterY(b), 1e-9);
        // the ends stay on the sides they leave from; a step in the middle joins them
        Point2[] p = g.getPath(e).getPoints();
        // a now spans 5 to 35, and the source end keeps its offset of -3 from the centre, at 17; b
        // spans 85 to 115 and its end keeps +2, at 2; the step lies at 60, halfway between 35 and
        // 85.
        assertEquals(Arrays.asList(new Point2(35, 17), new Point2(60, 17), new Point2(60, 2), new Point2(85, 2)),
                Arrays.asList(p));
    }
}
