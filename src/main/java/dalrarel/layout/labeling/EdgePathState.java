package dalrarel.layout.labeling;

/**
 * The preferred placement of an edge label along its edge. Most settings are bit sets of the
 * options allowed: placement 1 near the source, 2 near the target, 4 at the centre; side 8 on the
 * path, 16 left of it, 32 right of it; side reference 1 relative to the edge direction, 2
 * absolute, 4 either; angle offset 1 as given, 2 flipped by a half turn; angle reference 1
 * relative to the edge, 2 absolute; angle rotation 1 turning with the edge, 2 fixed. Besides:
 * the angle, whether it is inverted or reversed, the direction a label may move along the edge
 * (1 forward, 2 backward), its alignment across the edge (8 centred, 16 or 32 to one side), its
 * offset from the edge, its margin, and whether it is fixed, sticky (stays with its segment),
 * centred or locked (keeps its place).
 */
public class EdgePathState {
    public static final byte ALIGN_LEFT = 16;
    public static final byte ALIGN_RIGHT = 32;

    /**
     * By default the label is on the path at the centre, relative to the edge direction, centred
     * across it, with the angle as given and turning with the edge.
     */
    private byte placement = 4;
    private byte side = 8;
    private byte sideReference = 1;
    private byte angleOffset = 1;
    private byte angleReference = 1;
    private byte angleRotation = 1;
    private double angle;
    private boolean angleInverted;
    private boolean angleReversed;
    /**
     * 0 sets neither bit, so neither direction is chosen.
     */
    private byte direction;
    private byte alignment = 8;
    private double offset;
    private boolean fixed;
    private boolean sticky;
    private boolean centered = true;
    private double margin;
    private boolean locked;

    public EdgePathState() {
    }

    /**
     * This copies every field, so changing the copy leaves the other state alone.
     */
    public EdgePathState(EdgePathState other) {
        placement = other.placement;
        side = other.side;
        sideReference = other.sideReference;
        angleOffset = other.angleOffset;
        angleReference = other.angleReference;
        angleRotation = other.angleRotation;
        angle = other.angle;
        angleInverted = other.angleInverted;
        angleReversed = other.angleReversed;
        direction = other.direction;
        alignment = other.alignment;
        offset = other.offset;
        fixed = other.fixed;
        sticky = other.sticky;
        centered = other.centered;
        margin = other.margin;
        locked = other.locked;
    }

    public void setPlacement(byte placement) {
        this.placement = placement;
    }

    public byte getPlacement() {
        return placement;
    }

    public boolean isPlacementSource() {
        // Several bits may be set at once, allowing more than one placement.
        return (placement & 1) != 0;
    }

    public boolean isPlacementTarget() {
        return (placement & 2) != 0;
    }

    public boolean isPlacementCenter() {
        return (placement & 4) != 0;
    }

    public void setSide(byte side) {
        this.side = side;
    }

    public boolean isOnPath() {
        // The side checks test single bits, so on-path, left and right can all be allowed
        // together.
        return (side & 8) != 0;
    }

    public boolean isLeftSide() {
        return (side & 16) != 0;
    }

    public boolean isRightSide() {
        return (side & 32) != 0;
    }

    public void setSideReference(byte reference) {
        this.sideReference = reference;
    }

    public boolean isSideRelative() {
        // With the value 4 both this and isSideAbsolute are false.
        return (sideReference & 1) != 0;
    }

    public boolean isSideAbsolute() {
        return (sideReference & 2) != 0;
    }

    public void setAngleOffset(byte offset) {
        this.angleOffset = offset;
    }

    public boolean isAngleOffsetFlipped() {
        // Any value without bit 2, including 0, counts as not flipped.
        return (angleOffset & 2) != 0;
    }

    public void setAngleReference(byte reference) {
        this.angleReference = reference;
    }

    public boolean isAngleRelative() {
        return (angleReference & 1) != 0;
    }

    public void setAngleRotation(byte rotation) {
        this.angleRotation = rotation;
    }

    public boolean isAngleCoRotating() {
        return (angleRotation & 1) != 0;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public boolean isAngleInverted() {
        return angleInverted;
    }

    public void setAngleInverted(boolean inverted) {
        this.angleInverted = inverted;
    }

    public boolean isAngleReversed() {
        return angleReversed;
    }

    public void setAngleReversed(boolean reversed) {
        this.angleReversed = reversed;
    }

    public byte getDirection() {
        return direction;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public byte getAlignment() {
        return alignment;
    }

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isCentered() {
        return centered;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /** Whether the label lies on the edge itself. */
    public boolean isOutside() {
        // Every alignment other than 16 or 32, including 8 and 0, takes this branch.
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
}
