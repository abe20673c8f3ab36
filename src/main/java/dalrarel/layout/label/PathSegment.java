package dalrarel.layout.label;

import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.NodeLayout;

/**
 * A point or a node box turned by a matrix into another frame: where it starts along the x axis
 * of that frame, how far it extends along it, where its centre lies, and its size there.
 */
class PathSegment {
    private final double start;
    private final double extent;
    private final double width;
    private final double height;

    /** The point p turned by the matrix. */
    PathSegment(AbstractLabelPlacer.Matrix matrix, Point2 p) {
        // A point has no extent; start is its x in the turned frame.
        this.start = AbstractLabelPlacer.Direction.of(p).transform(matrix).getCoord(0);
        this.extent = 0;
        this.width = 0;
        this.height = 0;
    }

    /** The box of the node layout turned by the matrix. */
    PathSegment(AbstractLabelPlacer.Matrix matrix, NodeLayout layout) {
        AbstractLabelPlacer.Direction a = AbstractLabelPlacer.Direction.of(layout.getX(), layout.getY()).transform(matrix);
        AbstractLabelPlacer.Direction b = AbstractLabelPlacer.Direction.of(layout.getX() + layout.getWidth(),
                layout.getY() + layout.getHeight()).transform(matrix);
        // The turn can flip or swap the corners, so min and abs keep start the smallest x and the
        // sizes non-negative.
        this.start = Math.min(a.getCoord(0), b.getCoord(0));
        this.width = Math.abs(b.getCoord(0) - a.getCoord(0));
        this.height = Math.abs(b.getCoord(1) - a.getCoord(1));
        // The extent along the x axis of the frame is the box's width there.
        this.extent = width;
    }

    /** The smallest x. */
    double getStart() {
        return start;
    }

    /** The length along the x axis. */
    double getExtent() {
        return extent;
    }

    /** The x of the centre. */
    double getOffset() {
        // Start 10 and extent 20 give a centre at 20.
        return start + extent * 0.5;
    }

    double getWidth() {
        return width;
    }

    double getHeight() {
        return height;
    }
}
