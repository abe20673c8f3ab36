package dalrarel.layout.compaction;

/**
 * A mutable 3-D vector, used to sum up forces.
 */
public class Vector3 extends Point3 {
    public Vector3(double x, double y, double z) {
        super(x, y, z);
    }

    /**
     * A force model may write into the vector it was handed and return that same object.
     */
    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Adds (dx, dy, dz) to this vector. */
    public void add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    /** Sets this vector to zero. */
    public void reset() {
        set(0.0, 0.0, 0.0);
    }
}
