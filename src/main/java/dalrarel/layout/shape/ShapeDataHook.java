package dalrarel.layout.shape;

import app.collections.Edge;
import app.collections.EdgeData;
import dalrarel.graph.layout.labeling.Layouter;
import dalrarel.graph.layout.routing.LayoutListener;
import dalrarel.graph.layout.routing.RouteSpec;

/**
 * Keeps per-edge data right while a shape network splits its edges: every piece of a split edge,
 * and the reverse of every piece, gets the marks, shape flag and weight of the edge it came from.
 */
public class ShapeDataHook implements LayoutListener {
    private final Layouter owner;
    private final EdgeData[] maps;

    public ShapeDataHook(Layouter owner, EdgeData sourceMarks, EdgeData straightMarks, EdgeData shapes,
                         EdgeData weights) {
        this.owner = owner;
        // Any of the maps may be null; that map is then left alone.
        this.maps = new EdgeData[] {sourceMarks, straightMarks, shapes, weights};
    }

    public void onSplit(Edge edge, Edge[] split) {
        dalrarel.app.layout.planar.Layouter embedding = owner.getEmbedding();
        // the old reverse of the edge is now the reverse of its last piece
        Edge reverse = embedding.reverseEdge(split[split.length - 1]);
        for (int m = 0; m < maps.length; m++) {
            if (maps[m] == null) {
                continue;
            }
            // The first piece and the reverse of the last piece are never written, so they keep
            // the values they already hold.
            Object value = maps[m].get(edge);
            Object back = maps[m].get(reverse);
            // Pieces after the first take the edge's value; the reverses of all pieces but the
            // last take the old reverse's value. With three pieces, two pieces and two reverses
            // are set.
            for (int i = 0; i < split.length; i++) {
                if (i > 0) {
                    maps[m].set(split[i], value);
                }
                if (i < split.length - 1) {
                    maps[m].set(embedding.reverseEdge(split[i]), back);
                }
            }
        }
    }

    /** Routes do not change the data the hook keeps. */
    public void onBeforeMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords) {
    }

    public void onAfterMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords) {
    }
}
