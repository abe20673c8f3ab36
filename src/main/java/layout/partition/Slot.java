package layout.partition;

import app.collections.Edge;
import app.collections.EdgeList;
import app.collections.NodeList2;
import dalrarel.graph.geom.Point2;

/**
 * A run of ports along one side of a node. The offset runs along the side from its start corner
 * (from its end corner for a mirrored slot), the base away from the node; points are relative to
 * the centre of the node. The sides run counterclockwise: 0 the bottom (left to right), 1 the
 * right side (upwards), 2 the top (right to left), 3 the left side (downwards).
 */
public class Slot {
    private final int side;
    private final boolean mirrored;
    private final double width;
    private final double height;
    private final EdgeList edges = new EdgeList();
    private double offset;
    private double length;

    public Slot(int side, boolean mirrored, double width, double height) {
        // The mask maps any int into 0..3: 4 becomes 0 and -1 becomes 3.
        this.side = side & 3;
        this.mirrored = mirrored;
        this.width = width;
        this.height = height;
    }

    public void addEdge(Edge edge) {
        edges.addLast(edge);
    }

    /** Puts the edge in front of the others. */
    public void insertEdge(Edge edge) {
        edges.addFirst(edge);
    }

    /**
     * Same as addEdge: the edge goes last.
     */
    public void add(Edge edge) {
        addEdge(edge);
    }

    public int size() {
        return edges.size();
    }

    /**
     * Returns the slot's own list, so changes made through it change the slot.
     */
    public NodeList2 edges() {
        return edges;
    }

    /** The distance between two neighbouring ports. */
    public double length() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    /** Where the next port goes, along the side. */
    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    /** The length of the side. */
    public double sideLength() {
        // Even sides (bottom and top) run along the width; odd sides run along the height.
        return (side & 1) == 0 ? width : height;
    }

    /** The point of the next port, base away from the node; the offset then moves on by step. */
    public Point2 pointAt(double step, double base) {
        Point2 p = point(offset, base);
        // The point is read before the offset moves, so the first port sits at the offset set
        // beforehand.
        offset += step;
        return p;
    }

    /** The point at the given offset along the side, base away from the node. */
    public Point2 point(double at, double base) {
        // A mirrored slot counts from the end corner. With width 40 on side 0, at 10 gives d 30
        // and x = -20 + 30 = 10.
        double d = mirrored ? sideLength() - at : at;
        double hw = width / 2;
        double hh = height / 2;
        switch (side) {
            case 0:
                // y grows downwards here, with the bottom at +hh. With width 40, height 20, at 0
                // and base 5, the point is (-20, 15).
                return new Point2(-hw + d, hh + base);
            case 1:
                return new Point2(hw + base, hh - d);
            case 2:
                return new Point2(hw - d, -hh - base);
            default:
                return new Point2(-hw - base, -hh + d);
        }
    }
}
