package dalrarel.A.J;

/**
 * The policies by which a realizer's size is constrained: whether its frame must hold its content
 * (labels and children, with the inset space), and its largest size.
 */
public class PolicySet {
    /**
     * By default the frame must hold its content.
     */
    private boolean contentKept = true;
    /**
     * Double.MAX_VALUE on both axes means there is no upper limit until setMaximumSize is called.
     */
    private double maximumWidth = Double.MAX_VALUE;
    private double maximumHeight = Double.MAX_VALUE;

    public boolean isContentKept() {
        return contentKept;
    }

    public void setContentKept(boolean kept) {
        contentKept = kept;
    }

    public double getMaximumWidth() {
        return maximumWidth;
    }

    public double getMaximumHeight() {
        return maximumHeight;
    }

    public void setMaximumSize(double width, double height) {
        maximumWidth = width;
        maximumHeight = height;
    }
}
