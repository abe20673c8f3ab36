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
    /**
     * Any negative value means unset. A 30 x 40 box then has radius 25.
     */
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
        // Recomputed on every call, so a setSize also changes an unset radius.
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

    // the state an organic engine keeps (see NodeMapping.Entry, which sets it)
    LayoutNode parent;
    boolean groupNode;
    boolean ignored;
    boolean horizontal;
    boolean vertical;
    /**
     * Defaults to 0, which is a fully free node; the engine skips a node once its scale reaches 1.
     */
    double scale;
    /**
     * Negative means unset, and getDiameter then falls back to twice the radius.
     */
    double diameter = -1;

    /** The centre, with z 0. */
    public Point3 getPosition() {
        return new Point3(x, y, 0);
    }

    public double getZ() {
        return 0;
    }

    public double getMinX() {
        // Example: width 30 at centre x 100 gives 85 here and 115 for getMaxX.
        return x - width / 2;
    }

    public double getMaxX() {
        return x + width / 2;
    }

    public double getMinY() {
        return y - height / 2;
    }

    public double getMaxY() {
        return y + height / 2;
    }

    /** The extent the node wants to have: set for a group, twice the radius otherwise. */
    public double getDiameter() {
        return diameter >= 0 ? diameter : 2 * getRadius();
    }

    /** How firmly the node keeps its place: 1 for a node the engine must not move, 0 for a free one. */
    public double getScale() {
        return scale;
    }

    /** Whether the node stands for a column border, which moves along x only. */
    public boolean isHorizontal() {
        return horizontal;
    }

    /** Whether the node stands for a row border, which moves along y only. */
    public boolean isVertical() {
        return vertical;
    }

    /** Whether the node is a group node that holds others (see {@link #getParent()}). */
    public boolean isFixed() {
        // This reads the group flag, not the scale; whether a node may move is told by getScale.
        return groupNode;
    }

    /** The layout node of the group that holds the node, null at the top. */
    public LayoutNode getParent() {
        return parent;
    }

    /** Whether the engine leaves the node out: it neither moves nor pushes others. */
    public boolean isIgnored() {
        return ignored;
    }
}
