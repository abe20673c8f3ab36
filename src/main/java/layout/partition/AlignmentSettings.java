package layout.partition;

/**
 * Alignment settings of a node: for each of its four sides the ratio of the margin before the
 * first port to the gap between two ports, the width kept free beside it and the alignment of a
 * root over its children (0 left, 0.5 centred, 1 right).
 */
public class AlignmentSettings {
    /**
     * All four sides start at 0.5.
     */
    private final double[] ratios = {0.5, 0.5, 0.5, 0.5};
    private double width = 15.0;
    private double rootAlignment = 0.5;

    /** The margin-to-gap ratio of the side (0 top, 1 right, 2 bottom, 3 left). */
    public double valueAt(int side) {
        // The mask wraps any side into 0 to 3, e.g. 4 gives top and -1 gives left.
        return ratios[side & 3];
    }

    public double getWidth() {
        return width;
    }

    public double getRootAlignment() {
        return rootAlignment;
    }

    public void setRootAlignment(double rootAlignment) {
        this.rootAlignment = rootAlignment;
    }
}
