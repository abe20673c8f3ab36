/*
 * Keeps a node box as four mutable fields behind the NodeLayout getters; setLocation and setSize
 * each replace one pair of values and leave the other pair as it was.
 */
package dalrarel.graph.layout;

import dalrarel.layout.labeling.NodeLayout;

/**
 * A node box held in four fields.
 */
public class DefaultNodeLayout implements NodeLayout {
    private double x;
    private double y;
    private double width;
    private double height;

    /**
     * Leaves all four fields at 0, so the box sits at the origin with zero size until setLocation
     * and setSize are called.
     */
    public DefaultNodeLayout() {
    }

    public DefaultNodeLayout(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
