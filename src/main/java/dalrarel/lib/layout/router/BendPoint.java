package dalrarel.lib.layout.router;

/**
 * The room an edge keeps free at its bends: x at its start, y at its end.
 */
public class BendPoint {
    private double x;
    private double y;

    public BendPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * The copy is a separate object, so changing it leaves this one as it is.
     */
    public BendPoint copy() {
        return new BendPoint(x, y);
    }
}
