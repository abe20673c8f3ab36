package dalrarel.layout.compaction;

import app.collections.Node;

/**
 * A node as an organic layout engine sees it: the centre of its box, its size, the radius of the
 * circle that it keeps free around its centre (half the diagonal of its box unless set) and its
 * weight, which scales how strongly it pushes other nodes away.
 */
public class LayoutNode {
    private final Node node;
    private double x;
    private double y;
    private double width;
    private double height;
    private double radius = -1;
    private double weight = 1;

    public LayoutNode(Node node, double centerX, double centerY, double width, double height) {
        this.node = node;
        this.x = centerX;
        this.y = centerY;
        this.width = width;
        this.height = height;
    }

    public Node getNode() {
        return node;
    }

    /** The x coordinate of the centre. */
    public double getX() {
        return x;
    }

    /** The y coordinate of the centre. */
    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getRadius() {
        return radius >= 0 ? radius : 0.5 * Math.sqrt(width * width + height * height);
    }

    public double getWeight() {
        return weight;
    }

    public void setPosition(double centerX, double centerY) {
        this.x = centerX;
        this.y = centerY;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /** Sets the radius; a negative value goes back to half the diagonal of the box. */
    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
