package dalrarel.layout.labeling;

/**
 * The preferred placement of an edge label along its edge.
 */
public class EdgePathState {
    public EdgePathState() {
    }

    public EdgePathState(EdgePathState other) {
    }
}
