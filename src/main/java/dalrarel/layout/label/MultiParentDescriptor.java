package dalrarel.layout.label;

/**
 * How the tree layouter places the parents of a multi-parent structure (see {@link PartitionHelper}),
 * registered per node under {@link TreeLayouter#MULTI_PARENT_DESCRIPTOR_KEY}.
 */
public class MultiParentDescriptor {
    /** Alignment: the parents' centres on one line. */
    public static final byte ALIGN_CENTER = 0;
    /** Alignment: the parents' tops on one line. */
    public static final byte ALIGN_TOP = 1;

    /**
     * Defaults: centres aligned, ratio 0.5, 20 between parents and 20 down to the bus.
     */
    private byte alignment = ALIGN_CENTER;
    private double labelRatio = 0.5;
    private double minNodeDistance = 20;
    private double verticalSpacing = 20;

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    public byte getAlignment() {
        return alignment;
    }

    /** The bus lies at most this fraction of the way from the parents down to the children. */
    public void setLabelRatio(double labelRatio) {
        // Stored unchecked. Example: parents 100 above their children with ratio 0.5 put the bus
        // at most 50 below the parents.
        this.labelRatio = labelRatio;
    }

    public double getLabelRatio() {
        return labelRatio;
    }

    /** The space between two parents of the row. */
    public void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    public double getMinNodeDistance() {
        return minNodeDistance;
    }

    /** The distance from the bottom of the parents to the bus. */
    public void setVerticalSpacing(double verticalSpacing) {
        // Stored unchecked; the label ratio caps how far down the bus may lie.
        this.verticalSpacing = verticalSpacing;
    }

    public double getVerticalSpacing() {
        return verticalSpacing;
    }
}
