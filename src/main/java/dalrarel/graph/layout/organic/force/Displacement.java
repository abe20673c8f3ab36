package dalrarel.graph.layout.organic.force;

/**
 * A step of a node in the force layout: how far it moves along x and y.
 */
public class Displacement {
    protected double x;
    protected double y;

    public Displacement(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * For (3, 4) the length is 5.
     */
    public double getLength() {
        return Math.sqrt(x * x + y * y);
    }
}
