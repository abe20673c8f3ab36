package dalrarel.layout.labeling;

/**
 * A label as the layouters see it: its size, the position a layouter gives it (the upper-left
 * corner of its box; NaN until one is given), the label layout it stands for and, for edge labels,
 * the preferred placement.
 */
public class LabelStyle {
    private final Object owner;
    private final double width;
    private final double height;
    /**
     * NaN marks an unplaced label. Positions can be given only through setPosition, which sets
     * both coordinates.
     */
    private double x = Double.NaN;
    private double y = Double.NaN;
    private EdgePathState pathState;

    public LabelStyle(Object owner, double width, double height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    public Object owner() {
        return owner;
    }

    public double getWidth() {
        return width;
    }

    public double width() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double height() {
        return height;
    }

    public double getX() {
        return x;
    }

    public double x() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double y() {
        return y;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Whether a layouter gave the label a position. */
    public boolean isPlaced() {
        // NaN never equals itself, so only isNaN can test for it.
        return !Double.isNaN(x) && !Double.isNaN(y);
    }

    public EdgePathState getPathState() {
        return pathState;
    }

    public EdgePathState pathState() {
        return pathState;
    }

    public void setPathState(EdgePathState pathState) {
        this.pathState = pathState;
    }

    /** Same as {@link #setPosition(double, double)}. */
    public void setLocation(double x, double y) {
        setPosition(x, y);
    }

    /** The label as its layout data: a layouter gives it a position through it. */
    public LabelStyle getLayoutInfo() {
        // This returns the label itself, so a position given through it moves this label.
        return this;
    }

    /** Places the label with the centre of its box at the point. */
    public void setPosition(dalrarel.graph.geom.Point2 centre) {
        // Centre to corner: a 40 by 20 label centred at (100, 50) gets its corner at (80, 40).
        setPosition(centre.x - width / 2, centre.y - height / 2);
    }
}
