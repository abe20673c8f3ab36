package dalrarel.app.layout.planar;

import app.collections.EdgeList;
import dalrarel.core.layout.planar.Face;

/**
 * A face of a {@link Layouter} embedding.
 */
public class RouteSpec extends Face {
    /**
     * Takes the edges that bound the face; Face holds them.
     */
    public RouteSpec(EdgeList edges) {
        super(edges);
    }
}
