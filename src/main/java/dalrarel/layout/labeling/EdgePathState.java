package dalrarel.layout.labeling;

/**
 * The preferred placement of an edge label along its edge.
 */
public class EdgePathState {
    private byte placement;

    public EdgePathState() {
    }

    public EdgePathState(EdgePathState other) {
        placement = other.placement;
    }

    /** Where along the edge the label wants to be, as a placement code; 0 for anywhere. */
    public byte getPlacement() {
        return placement;
    }

    public void setPlacement(byte placement) {
        this.placement = placement;
    }
}
