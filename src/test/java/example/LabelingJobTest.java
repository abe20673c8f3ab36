/*
 * Checks the label jobs through their printed boxes. Each test writes a small graph, runs a job
 * through MainTest, and reads boxes as x y width height with box. overlap and gap then test the
 * placed labels against each other and against their owners. The post-processing test counts
 * vertical edges under one label, and the orthogonal test compares the printed edge label with the
 * candidates computed from the graph that Main read.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.NodeList2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.LabelCandidate;
import dalrarel.layout.labeling.OrthogonalLabelPlacer;

class LabelingJobTest {
    /**
     * Three 30 x 30 nodes: a at (0,0), b at (100,0) and c at (0,60). There is one label per node
     * and one on edge a-b, all given as width and height.
     */
    static final String[] GRAPH = {"node a 30 30 0 0", "node b 30 30 100 0", "node c 30 30 0 60", "edge a b",
        "edge a c", "label a 40 12", "label b 40 12", "label c 40 12", "label a-b 30 10"};

    /** x y width height of the output line that starts with the given words. */
    static NodeRectangle box(String out, String start) {
        // Takes the first four numbers of the first line that starts with the given words followed
        // by a space.
        double[] v = MainTest.values(out, start);
        return new NodeRectangle(v[0], v[1], v[2], v[3]);
    }

    static boolean overlap(NodeRectangle p, NodeRectangle q) {
        // The 1e-9 margin lets boxes that only touch along a side pass as not overlapping.
        return p.x < q.x + q.width - 1e-9 && q.x < p.x + p.width - 1e-9
                && p.y < q.y + q.height - 1e-9 && q.y < p.y + p.height - 1e-9;
    }

    /** The gap between two boxes that do not overlap. */
    static double gap(NodeRectangle p, NodeRectangle q) {
        // For boxes that do not overlap, the largest of the four side-to-side distances is the
        // free space between them. For example, a label from x 30 to 70 and a node from x 72 to
        // 102 give 72 - 30 - 40 = 2.
        return Math.max(Math.max(p.x - q.x - q.width, q.x - p.x - p.width), Math.max(p.y - q.y - q.height, q.y - p.y - p.height));
    }

    @Test
    void labelsGoNextToTheirOwnersWithoutOverlaps() throws IOException {
        String out = MainTest.run("labeling", GRAPH);
        String[] owners = {"a", "b", "c", "a-b"};
        // Slots 0 to 3 hold the labels of a, b, c and a-b; slots 4 to 6 hold the nodes a, b and c,
        // so label i belongs to node 4 + i.
        NodeRectangle[] boxes = new NodeRectangle[7];
        for (int i = 0; i < 4; i++) {
            boxes[i] = box(out, "label " + owners[i]);
        }
        for (int i = 0; i < 3; i++) {
            boxes[4 + i] = box(out, owners[i]);
            // a node label 2 away from its node
            assertEquals(2, gap(boxes[i], boxes[4 + i]), 1e-9);
        }
        // Every pair among the four labels and three nodes must be apart, labels against labels as
        // well as labels against nodes.
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 7; j++) {
                assertFalse(overlap(boxes[i], boxes[j]), out);
            }
        }
        // the edge label 2 away from the edge a-b, which runs at y 15 from x 30 to 100
        NodeRectangle ab = boxes[3];
        // The label is 10 high, so ending at y 13 puts it 2 above the edge line at y 15, and
        // starting at y 17 puts it 2 below.
        assertTrue(ab.y + ab.height == 13 || ab.y == 17, out);
        // The label's centre must lie between the facing sides of a (x 30) and b (x 100).
        assertTrue(ab.x + ab.width / 2 > 30 && ab.x + ab.width / 2 < 100, out);
    }

    @Test
    void postProcessingMovesALabelToFewerCrossingsEitherWay() throws IOException {
        // vertical edges dense on one side of X's label (crossed by 3), sparse on the other; and the mirror image
        double[] xs = {172.5, 177.5, 182.5, 187.5, 192.5, 197.5, 202.5, 207.5, 212.5, 222.5, 232.5, 242.5, 252.5, 262.5};
        for (int mirror = 0; mirror < 2; mirror++) {
            List lines = new ArrayList(Arrays.asList("node X 30 30 200 200", "label X 20 10"));
            for (int i = 0; i < xs.length; i++) {
                // 430 - x mirrors each edge about x 215, the centre of X at 200 + 30 / 2, so the
                // dense side switches over.
                double x = mirror == 0 ? xs[i] : 430 - xs[i];
                // The end nodes are 4 wide, so a left side at x - 2 puts the vertical edge between
                // them exactly at x.
                lines.add("node t" + i + " 4 4 " + (x - 2) + " 0");
                lines.add("node b" + i + " 4 4 " + (x - 2) + " 400");
                lines.add("edge t" + i + " b" + i);
            }
            String out = MainTest.runArgs(new String[] {"labeling", "post"}, (String[]) lines.toArray(new String[0]));
            NodeRectangle l = box(out, "label X");
            int crossed = 0;
            for (int i = 0; i < xs.length; i++) {
                double x = mirror == 0 ? xs[i] : 430 - xs[i];
                // An edge counts as crossed when its x lies strictly inside the label's horizontal
                // span.
                crossed += x > l.x && x < l.x + l.width ? 1 : 0;
            }
            // Both the edge layout and its mirror must end with the label over exactly two edges.
            assertEquals(2, crossed, out);
        }
    }

    @Test
    void orthogonalEdgeLabelsTakeACandidateOfTheModel() throws IOException {
        String out = MainTest.run("edge-labels-orthogonal", GRAPH);
        // Reads the same graph straight into Main, so the candidates come from the model the job
        // laid out.
        Main m = new Main();
        m.read(writeGraph());
        // The first edge read is a-b, the only edge in GRAPH with a label.
        Edge e = (Edge) m.edges.get(0);
        EdgeLabelLayout label = m.graph.getEdgeLabels(e)[0];
        // Builds the candidates for the label from the edge's layout and the layouts of its source
        // and target nodes.
        NodeList2 candidates = new OrthogonalLabelPlacer(OrthogonalLabelPlacer.POSITION_START).computeLabelPositions(
                label, m.graph.getEdgeLayout(e), m.graph.getNodeLayout(e.source()), m.graph.getNodeLayout(e.target()));
        NodeRectangle placed = box(out, "label a-b");
        boolean found = false;
        for (Cursor2 c = candidates.cursor(); c.ok(); c.next()) {
            NodeRectangle r = ((LabelCandidate) c.current()).getBox().getBounds();
            // Counts a match when a candidate's corner lies within 0.01 of the printed corner in
            // both x and y.
            found |= Math.abs(r.x - placed.x) < 0.01 && Math.abs(r.y - placed.y) < 0.01;
        }
        assertTrue(found, out);
    }

    /**
     * Writes GRAPH, one entry per line, to a temporary file that is deleted when the JVM exits,
     * and returns its path for Main.read.
     */
    static String writeGraph() throws IOException {
        java.io.File f = java.io.File.createTempFile("graph", ".txt");
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), String.join("\n", GRAPH).getBytes("UTF-8"));
        return f.getPath();
    }
}
