package dalrarel.core.layout.orthogonal.model;

/**
 * The direction given to the first edge when the bends of an orthogonal representation are turned
 * into directions: 0 east, 1 north, 2 west, 3 south (counter-clockwise quarter turns).
 */
public class Orientation {
    public static final Orientation DEFAULT = new Orientation(0);

    private final int direction;

    public Orientation(int direction) {
        // "& 3" wraps any int into 0..3. For example, 5 gives 1 and -1 gives 3.
        this.direction = direction & 3;
    }

    public int getDirection() {
        return direction;
    }
}
