package dalrarel.layout.compaction;

/**
 * A point in space, read through getX, getY and getZ. The subclass {@link Vector3} can change it.
 */
public class Point3 {
    /**
     * Protected so that Vector3 can write them; Point3 has no setter of its own.
     */
    protected double x;
    protected double y;
    protected double z;

    public Point3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
