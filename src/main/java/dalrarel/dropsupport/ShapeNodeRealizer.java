/*
 * Draws and hit-tests a node as a rectangle, rounded rectangle or ellipse chosen by a type byte,
 * with the shape rebuilt from the realizer's current box on each call; createCopy passes the
 * source through the copy constructor.
 */
package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A node realizer that draws its node as a rectangle, a rounded rectangle or an ellipse filling
 * the box; hit tests and border intersections follow the shape.
 */
public class ShapeNodeRealizer extends NodeRealizer {
    public static final byte RECT = 0;
    public static final byte ROUND_RECT = 1;
    public static final byte ELLIPSE = 2;

    private byte shapeType;

    public ShapeNodeRealizer() {
        this(RECT);
    }

    public ShapeNodeRealizer(byte shapeType) {
        this.shapeType = shapeType;
    }

    public ShapeNodeRealizer(NodeRealizer r) {
        super(r);
        // Any other source leaves the field at 0, so the copy draws a rectangle.
        if (r instanceof ShapeNodeRealizer) {
            shapeType = ((ShapeNodeRealizer) r).shapeType;
        }
    }

    public NodeRealizer createCopy(NodeRealizer r) {
        return new ShapeNodeRealizer(r);
    }

    Shape getShape() {
        switch (shapeType) {
            case ROUND_RECT:
                return new RoundRectangle2D.Double(x, y, width, height, 10, 10);
            case ELLIPSE:
                return new Ellipse2D.Double(x, y, width, height);
            // Any type value other than the two above, which setShapeType does not check, falls
            // back to a rectangle.
            default:
                return new Rectangle2D.Double(x, y, width, height);
        }
    }

    public boolean contains(double px, double py) {
        // Rectangles use the inherited box test; other types test the built shape, so a point in a
        // corner of an ellipse's box misses.
        return shapeType == RECT ? super.contains(px, py) : getShape().contains(px, py);
    }

    protected void paintNode(Graphics2D g) {
        Shape shape = getShape();
        // A null colour skips that step; filling first puts the outline on top of the fill.
        if (getFillColor() != null) {
            g.setColor(getFillColor());
            g.fill(shape);
        }
        if (getLineColor() != null) {
            g.setColor(getLineColor());
            g.setStroke(getLineType());
            g.draw(shape);
        }
    }

    public byte getShapeType() {
        return shapeType;
    }

    public void setShapeType(byte shapeType) {
        this.shapeType = shapeType;
    }
}
