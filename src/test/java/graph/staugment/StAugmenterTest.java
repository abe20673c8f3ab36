/*
 * Builds by hand the planar embedding of an upward zigzag path and labels each edge's direction.
 * It also labels each node's large angle, the way an upward drawing would give them, then runs
 * StAugmenter. Node positions in a map give each edge an atan2 angle. Those angles sort every
 * node's rotation and pick the out-edge that opens the sector holding straight down, for a source,
 * or straight up, for a sink. The test adds the edges, sets the rotations and calls finishFaces
 * before it builds the augmenter. It then counts sources and sinks from the labels.
 */
package graph.staugment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.app.layout.planar.Layouter;

class StAugmenterTest {
    /**
     * An upward drawing of the zigzag path s1 t1 s2 t2 (two sources, two sinks): the augmentation
     * of its outer face must leave exactly one source and one sink.
     */
    @Test
    void augmentationLeavesOneSourceAndOneSink() {
        GraphFlags g = new GraphFlags();
        // Maps each node to its {x, y}; the s nodes lie at y 0 and the t nodes at y 1.
        final Map pos = new HashMap();
        Node s1 = node(g, pos, 0, 0);
        Node t1 = node(g, pos, 1, 1);
        Node s2 = node(g, pos, 2, 0);
        Node t2 = node(g, pos, 3, 1);
        Layouter emb = new Layouter(g);
        AngleLabels labels = new AngleLabels(emb);
        // Each pair runs from a lower s node to an upper t node, so each edge is labelled UP and
        // its reverse FLAT.
        Node[][] ups = {{s1, t1}, {s2, t1}, {s2, t2}};
        for (int i = 0; i < ups.length; i++) {
            Edge e = g.createEdge(ups[i][0], ups[i][1]);
            emb.addEdge(e);
            labels.setDirection(e, StAugmenter.DIRECTION_UP);
            labels.setDirection(emb.reverseEdge(e), StAugmenter.DIRECTION_FLAT);
        }
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            final Node v = nc.node();
            List order = new ArrayList();
            for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
                order.add(ec.edge());
            }
            Collections.sort(order, new Comparator() {
                public int compare(Object a, Object b) {
                    return Double.compare(angle(pos, (Edge) a), angle(pos, (Edge) b));
                }
            });
            emb.setRotation(v, order);
            // the large angle of a source holds the downward direction, that of a sink the upward one
            boolean source = labels.getDirection(v.firstOutEdge()) == StAugmenter.DIRECTION_UP;
            double towards = source ? -Math.PI / 2 : Math.PI / 2;
            for (int i = 0; i < order.size(); i++) {
                Edge e = (Edge) order.get(i);
                double a = angle(pos, e);
                // The gap is the counterclockwise angle from e to the next edge in the rotation;
                // with a single edge the next is e itself, the gap is 0, and it stands for the
                // full circle.
                double gap = norm(angle(pos, (Edge) order.get((i + 1) % order.size())) - a);
                // For s2, the edge to t2 has angle π/4 and the edge to t1 has 3π/4. For the edge
                // to t1 the gap is 3π/2, and down at -π/2 lies 3π/4 past it, so that edge is
                // marked.
                if (norm(towards - a) < (gap == 0 ? 2 * Math.PI : gap)) {
                    if (source) {
                        labels.setSourceEdge(v, e);
                    } else {
                        labels.setTargetEdge(v, e);
                    }
                }
            }
        }
        emb.finishFaces();

        StAugmenter augmenter = new StAugmenter(emb, labels);
        augmenter.augment();

        int sources = 0;
        int sinks = 0;
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            int up = 0;
            int down = 0;
            for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
                if (labels.getDirection(ec.edge()) == StAugmenter.DIRECTION_UP) {
                    up++;
                } else {
                    down++;
                }
            }
            // down counts every out-edge not labelled UP, FLAT ones included, so a node without
            // such edges counts as a source and one without UP edges as a sink.
            sources += down == 0 ? 1 : 0;
            sinks += up == 0 ? 1 : 0;
        }
        assertEquals(1, sources);
        assertEquals(1, sinks);
        assertTrue(labels.isStGraph());
        assertTrue(emb.isPlanar());
        assertEquals(s2, augmenter.getGlobalSource());
        assertEquals(t1, augmenter.getGlobalSink());
    }

    private static Node node(GraphFlags g, Map pos, double x, double y) {
        Node n = g.createNode();
        pos.put(n, new double[] {x, y});
        return n;
    }

    private static double angle(Map pos, Edge e) {
        double[] a = (double[]) pos.get(e.source());
        double[] b = (double[]) pos.get(e.target());
        return Math.atan2(b[1] - a[1], b[0] - a[0]);
    }

    /**
     * Adds or subtracts whole turns until the angle lies in [0, 2π); for example -3π/4 becomes
     * 5π/4.
     */
    private static double norm(double a) {
        while (a < 0) {
            a += 2 * Math.PI;
        }
        while (a >= 2 * Math.PI) {
            a -= 2 * Math.PI;
        }
        return a;
    }
}
