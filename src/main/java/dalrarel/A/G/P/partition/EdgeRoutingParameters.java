package dalrarel.A.G.P.partition;

/**
 * The distances and cost weights the partition router keeps for an edge.
 * <ul>
 * <li>The minimal edge-to-edge distance is the spacing of the edge's segments in a channel (also
 * given as {@link #value()}, {@link #getSize()} and {@link #getSeparation()}).</li>
 * <li>The minimal first and last segment lengths keep the first and the last bend away from the
 * end nodes ({@link #getStartOffset()}, {@link #getEndOffset()}).</li>
 * <li>The monotonic restriction forbids moves away from the target: bit 2 horizontally, bit 1
 * vertically.</li>
 * <li>A positive blocker distance lets the search mark steps that pass a cell corner closer than
 * it (see {@link MinEdgeDistPenalty}).</li>
 * </ul>
 */
public class EdgeRoutingParameters {
    /**
     * Defaults: segments keep 5 from each other and from node corners, and the first and last
     * segments are at least 10 long.
     */
    private double minimalEdgeToEdgeDistance = 5.0;
    private double minimalNodeCornerDistance = 5.0;
    private double minimalFirstSegmentLength = 10.0;
    private double minimalLastSegmentLength = 10.0;
    /**
     * The default 0 clears both bits, so moves away from the target are allowed in both
     * directions.
     */
    private byte monotonicRestriction;
    /**
     * Defaults to 0. The class rule counts only positive values, so at 0 no step is marked as
     * passing a blocker.
     */
    private double blockerDistance;
    /**
     * Final, so one weights object lives with these parameters for good; callers change weights
     * through the returned instance.
     */
    private final SegmentCostWeights segmentCostWeights = new SegmentCostWeights();

    public double getMinimalEdgeToEdgeDistance() {
        return minimalEdgeToEdgeDistance;
    }

    public void setMinimalEdgeToEdgeDistance(double d) {
        this.minimalEdgeToEdgeDistance = d;
    }

    public double getMinimalNodeCornerDistance() {
        return minimalNodeCornerDistance;
    }

    public void setMinimalNodeCornerDistance(double d) {
        this.minimalNodeCornerDistance = d;
    }

    public double getMinimalFirstSegmentLength() {
        return minimalFirstSegmentLength;
    }

    public void setMinimalFirstSegmentLength(double d) {
        this.minimalFirstSegmentLength = d;
    }

    public double getMinimalLastSegmentLength() {
        return minimalLastSegmentLength;
    }

    public void setMinimalLastSegmentLength(double d) {
        this.minimalLastSegmentLength = d;
    }

    /**
     * This is the same field as the minimal first segment length, so setting one changes the
     * other.
     */
    public double getStartOffset() {
        return minimalFirstSegmentLength;
    }

    public double getEndOffset() {
        return minimalLastSegmentLength;
    }

    public byte getMonotonicRestriction() {
        return monotonicRestriction;
    }

    public void setMonotonicRestriction(byte restriction) {
        this.monotonicRestriction = restriction;
    }

    public double getBlockerDistance() {
        return blockerDistance;
    }

    public SegmentCostWeights getSegmentCostWeights() {
        return segmentCostWeights;
    }

    /** The distance the edge keeps to other edges. */
    public double getSeparation() {
        // These three methods are aliases of the edge-to-edge distance and always return the same
        // value.
        return minimalEdgeToEdgeDistance;
    }

    public double getSize() {
        return minimalEdgeToEdgeDistance;
    }

    public double value() {
        return minimalEdgeToEdgeDistance;
    }
}
