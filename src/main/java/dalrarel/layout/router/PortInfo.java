package dalrarel.layout.router;

import app.collections.Node;
import dalrarel.graph.geom.Segment;

/**
 * A backbone candidate of a bus: a line of free space with a helper node (the terminal) on it. The
 * terminal is a bar of the port size along the line, centred at the middle of its stretch; edges of
 * the bus reach it through its long sides, or run on along the line from its two ends. The position
 * is the coordinate across the line (y for a horizontal line). A penalized candidate lies beside
 * farther from its bus nodes than the clearance, and each edge that uses it costs the router's penalty.
 */
class PortInfo {
    private final Node node;
    private final Segment line;
    private final boolean horizontal;
    private final double size;
    private final boolean penalized;

    /**
     * size is the length of the terminal bar, not of the line; getLine gives the usable stretch.
     */
    PortInfo(Node node, Segment line, boolean horizontal, double size, boolean penalized) {
        this.node = node;
        this.line = line;
        this.horizontal = horizontal;
        this.size = size;
        this.penalized = penalized;
    }

    /** The terminal node. */
    Node getNode() {
        return node;
    }

    /** The stretch of the line that the bus may use. */
    Segment getLine() {
        return line;
    }

    boolean isHorizontal() {
        return horizontal;
    }

    /** The coordinate across the line. */
    double getPosition() {
        // Only the first end point is read, so the line must be axis-parallel: a horizontal line
        // from (10, 40) to (90, 40) has position 40.
        return horizontal ? line.getY1() : line.getX1();
    }

    /** The length of the terminal bar. */
    double getSize() {
        return size;
    }

    boolean isPenalized() {
        return penalized;
    }

    public String toString() {
        return "[" + (horizontal ? "horizontal " : "vertical ") + line + " size=" + size + (penalized ? " penalized]" : "]");
    }
}
