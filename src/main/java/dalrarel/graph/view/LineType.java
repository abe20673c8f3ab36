package dalrarel.graph.view;

import java.awt.BasicStroke;

/**
 * The stroke of a line in the view: a BasicStroke with a width and an optional dash pattern.
 */
public class LineType extends BasicStroke {
    /** A plain solid line of width 1. */
    public static final LineType DEFAULT = new LineType(1.0f);

    public LineType(float width) {
        super(width);
    }

    public LineType(float width, float[] dash) {
        // Flat ends, mitred joins with limit 10, and a dash starting at phase 0; a null dash gives
        // a solid line.
        super(width, CAP_BUTT, JOIN_MITER, 10.0f, dash, 0.0f);
    }

    /** A line of the width with the dash pattern (null for a solid line). */
    public static LineType createStroke(int width, float[] dash) {
        return new LineType(width, dash);
    }

    public static final LineType DEFAULT_STROKE = DEFAULT;
    /** A thin dashed line for snap guides. */
    public static final LineType GUIDE_STROKE = new LineType(1.0f, new float[] {4.0f, 4.0f});
}
