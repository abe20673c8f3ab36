package dalrarel.app.layout.planar;

import java.util.List;

import dalrarel.core.layout.planar.FaceCursor;

/**
 * A cursor over the faces of a {@link Layouter} embedding.
 */
public class BridgeCalculatorFactory extends FaceCursor {
    public BridgeCalculatorFactory(List faces) {
        super(faces);
    }

    public RouteSpec current() {
        // Every element of the list must be a RouteSpec, or the cast fails.
        return (RouteSpec) face();
    }
}
