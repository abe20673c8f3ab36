package dalrarel.layout.labeling;

/**
 * The preferred placement of an edge label along its edge: where along the edge (placement: 0
 * the middle, 1 near the source, 2 near the target, 4 between the source and the middle, 7
 * anywhere), on which side of it (alignment: 16 left, 32 right, anything else on the edge), its
 * distance from the edge, and whether it may move (locked labels keep their place, fixed labels
 * keep their segment).
 */
public class EdgePathState {
    public static final byte ALIGN_LEFT = 16;
    public static final byte ALIGN_RIGHT = 32;

    private byte placement;
    private byte alignment;
    private double margin;
    private boolean locked;
    private boolean fixed;

    public EdgePathState() {
    }

    public EdgePathState(EdgePathState other) {
        this.placement = other.placement;
        this.alignment = other.alignment;
        this.margin = other.margin;
        this.locked = other.locked;
        this.fixed = other.fixed;
    }

    public byte getPlacement() {
        return placement;
    }

    public void setPlacement(byte placement) {
        this.placement = placement;
    }

    public byte getAlignment() {
        return alignment;
    }

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    /** Whether the label lies on the edge itself. */
    public boolean isOutside() {
        return alignment != ALIGN_LEFT && alignment != ALIGN_RIGHT;
    }

    /** Whether the label lies left of the edge (in the edge's direction). */
    public boolean isInside() {
        return alignment == ALIGN_LEFT;
    }

    /** Whether the label lies right of the edge. */
    public boolean isWide() {
        return alignment == ALIGN_RIGHT;
    }

    public double getMargin() {
        return margin;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
