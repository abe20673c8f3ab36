package dalrarel.core.layout.orthogonal.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.app.layout.planar.Layouter;
import dalrarel.core.layout.orthogonal.model.OrthogonalModel;
import dalrarel.core.layout.planar.Face;

class OrthogonalRouterTest {
    /** A triangle needs one bend, a square none; K4 (one node inside a triangle) four. */
    @Test
    void flowGivesClosedFacesFullTurnsAndFewestBends() {
        // A null rotation keeps whatever edge order the embedding starts with.
        assertEquals(1, route(3, new int[][] {{0, 1}, {1, 2}, {2, 0}}, null).bendCount());
        assertEquals(0, route(4, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}}, null).bendCount());
        OrthogonalModel k4 = route(4, new int[][] {{0, 1}, {1, 2}, {2, 0}, {0, 3}, {1, 3}, {2, 3}},
                new int[][] {{1, 3, 2}, {2, 3, 0}, {0, 3, 1}, {0, 1, 2}});
        assertEquals(4, k4.bendCount());
    }

    /**
     * Builds the embedding (rotations given as neighbour lists, or any order), routes it and checks
     * flow conservation: the angles at every node make a full turn, and every face closes (inner
     * faces turn once to one side, the outer face once to the other).
     */
    private static OrthogonalModel route(int n, int[][] edges, int[][] rotation) {
        GraphFlags g = new GraphFlags();
        Node[] v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = g.createNode();
        }
        Layouter emb = new Layouter(g);
        for (int i = 0; i < edges.length; i++) {
            emb.addEdge(g.createEdge(v[edges[i][0]], v[edges[i][1]]));
        }
        // With no rotation given, the loop never runs.
        for (int i = 0; rotation != null && i < n; i++) {
            List order = new ArrayList();
            for (int k = 0; k < rotation[i].length; k++) {
                order.add(outEdge(v[i], v[rotation[i][k]]));
            }
            emb.setRotation(v[i], order);
        }
        emb.finishFaces();
        OrthogonalModel model = new OrthogonalModel(emb);
        OrthogonalRouter router = new OrthogonalRouter();
        router.setRepresentation(model);
        router.run();
        for (int i = 0; i < n; i++) {
            int sum = 0;
            for (EdgeCursor ec = v[i].outEdges(); ec.ok(); ec.next()) {
                // The length of an out edge is the angle at its node in quarter turns; four make
                // the full turn.
                sum += model.getLength(ec.edge());
            }
            assertEquals(4, sum, "angles at node " + i);
        }
        for (int f = 0; f < emb.faceList().size(); f++) {
            Face face = (Face) emb.faceList().get(f);
            int turn = 0;
            for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
                // 2 - angle at every corner; a bend turning into the face counts +1, away -1
                turn += 2 - model.getLength(ec.edge());
                String bends = model.getBends(ec.edge());
                for (int k = 0; k < bends.length(); k++) {
                    turn += bends.charAt(k) == '<' ? 1 : -1;
                }
            }
            // Inner faces must close with +4, the outer face with -4; any other sum means the flow
            // does not balance.
            assertEquals(face == emb.getOuterFace() ? -4 : 4, turn, "turns of face " + f);
        }
        return model;
    }

    /**
     * Returns null when no out edge of from reaches to.
     */
    private static Edge outEdge(Node from, Node to) {
        for (EdgeCursor ec = from.outEdges(); ec.ok(); ec.next()) {
            if (ec.edge().target() == to) {
                return ec.edge();
            }
        }
        return null;
    }
}
