/*
 * Stores a width and a height in public final fields, readable directly or through getters;
 * toString renders them as [width x height].
 */
package dalrarel.graph.geom;

/**
 * An immutable width and height.
 */
public class Size {
    public final double width;
    public final double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public String toString() {
        return "[" + width + " x " + height + "]";
    }
}
