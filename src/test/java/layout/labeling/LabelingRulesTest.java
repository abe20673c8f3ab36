/*
 * Checks GreedyLabeler's candidate costs and its choice of position, and LabelPlacer's
 * post-processing. Each runs on a small DefaultLayoutGraph whose nodes node() makes 30 by 30 at a
 * given location. The first test costs two candidates directly, with and without a cost provider.
 * The second lets the labeler place one label on a single edge while the provider returns each
 * candidate's ratio. The third places a free node label that overlaps another node and expects it
 * to end off both nodes, near where it started.
 */
package layout.labeling;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.FreeLabelModel;
import dalrarel.layout.labeling.LabelCandidate;
import dalrarel.layout.labeling.PositionModel;
import dalrarel.lib.layout.DefaultLayoutGraph;
import dalrarel.lib.layout.EdgeLabelLayoutImpl;
import dalrarel.lib.layout.NodeLabelLayoutImpl;

class LabelingRulesTest {
    static Node node(DefaultLayoutGraph g, double x, double y) {
        Node n = g.createNode();
        g.setSize(n, 30, 30);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    void aRatioCandidateIsWorthMoreTheNearerItIsToTheMiddle() {
        GreedyLabeler labeler = new GreedyLabeler();
        LabelCandidate quarter = new LabelCandidate(new OrientedRect(0, 0, 1, 1),
                new PositionModel.PositionModelParams(0.25, 1), new EdgeLabelLayoutImpl());
        // This candidate carries an OrientedRect as its parameter instead of PositionModelParams,
        // which is what makes it free.
        LabelCandidate free = new LabelCandidate(new OrientedRect(0, 0, 1, 1), new OrientedRect(0, 0, 1, 1),
                new EdgeLabelLayoutImpl());
        assertEquals(0.5, labeler.computeLabelCost(quarter), 1e-9);
        assertEquals(1, labeler.computeLabelCost(free), 1e-9);
        // without a provider the costs come from the parameters in the same way
        labeler.setLabelCostProvider(null);
        assertEquals(0.5, labeler.computeLabelCost(quarter), 1e-9);
        assertEquals(1, labeler.computeLabelCost(free), 1e-9);
    }

    @Test
    void theLabelerTakesTheFreeCandidateOfHighestCost() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Edge e = g.createEdge(node(g, 0, 0), node(g, 200, 0));
        EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
        label.setLabelModel(new PositionModel());
        label.setOrientedBox(new OrientedRect(0, 10, 20, 10));
        g.addEdgeLabel(e, label);
        GreedyLabeler labeler = new GreedyLabeler();
        // Since the cost is the ratio itself, the highest-cost candidate is the one farthest along
        // the edge, and 0.9 is expected to win.
        labeler.setLabelCostProvider(c -> ((PositionModel.PositionModelParams) c.getParameter()).getRatio());
        labeler.doLayout(g);
        assertEquals(0.9, ((PositionModel.PositionModelParams) label.getModelParameter()).getRatio(), 1e-9);
        // the edge runs at y 15 from x 30 to 200: 90 % of it is x 183, and the label lies 2 below
        NodeRectangle r = label.getOrientedBox().getBounds();
        // 30 + 0.9 × 170 = 183, and the label is 20 wide, so centred there its box starts at 173.
        assertEquals(173, r.x, 1e-9);
        // 15 + 2 = 17.
        assertEquals(17, r.y, 1e-9);
    }

    @Test
    void thePostProcessorMovesALabelOffANodeItOverlaps() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node owner = node(g, 0, 40);
        Node other = node(g, 0, 0);
        NodeLabelLayoutImpl label = new NodeLabelLayoutImpl();
        label.setLabelModel(new FreeLabelModel());
        // between the two nodes, 2 above its owner and 8 into the other node
        label.setOrientedBox(new OrientedRect(0, 38, 30, 10));
        // The model parameter is a copy of the current box, so the FreeLabelModel starts from
        // where the label is.
        label.setModelParameter(new OrientedRect(label.getOrientedBox()));
        g.addNodeLabel(owner, label);
        LabelPlacer placer = new LabelPlacer();
        placer.placeLabels(g);
        OrientedRect box = label.getOrientedBox();
        assertFalse(OrientedRect.intersects(box, g.getRectangle(other), -1e-6), box.toString());
        assertFalse(OrientedRect.intersects(box, g.getRectangle(owner), -1e-6), box.toString());
        // Only the position may change, so the width stays 30.
        assertEquals(30, box.getWidth(), 1e-9);
        // it stays within the search radius of where it was
        assertTrue(Point2.distance(box.getCenter(), new Point2(15, 33)) <= placer.getSearchRadius(), box.toString());
    }
}
