package dalrarel.layout.hierarchic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import dalrarel.dropsupport.Highlight;

/**
 * The feedback that the table edit modes draw on a view while a row or column is dragged or
 * resized.
 */
public final class Highlights {
    private Highlights() {
    }

    /**
     * A drawable that a view keeps while its content changes: it paints the highlight it holds,
     * or nothing.
     */
    public static final class HighlightPainter implements Highlight {
        /**
         * Null by default, and then nothing is painted and the bounds are empty.
         */
        private Highlight highlight;

        public Highlight getHighlight() {
            return highlight;
        }

        public void setHighlight(Highlight highlight) {
            this.highlight = highlight;
        }

        public void paint(Graphics2D g) {
            if (highlight != null) {
                highlight.paint(g);
            }
        }

        /** The bounds of the held highlight; an empty rectangle when there is none. */
        public Rectangle getBounds() {
            // An empty rectangle at (0, 0) with size 0 x 0.
            return highlight != null ? highlight.getBounds() : new Rectangle();
        }
    }

    /**
     * The mark of a row, column or table box: a translucent rectangle with a darker band along
     * its inset (the header), on the left or on top.
     */
    public static final class HighlightBuilder implements Highlight {
        /**
         * Alpha 40 and 90 keep the fill and the band see-through.
         */
        private static final Color FILL = new Color(0, 100, 255, 40);
        private static final Color BAND = new Color(0, 100, 255, 90);
        private static final Color LINE = new Color(0, 60, 200);

        private final Rectangle2D.Double frame = new Rectangle2D.Double();
        private boolean insetOnLeft = true;
        private double inset;

        public void setFrame(double x, double y, double width, double height) {
            frame.setRect(x, y, width, height);
        }

        /** Whether the band lies on the left (a row) or on top (a column). */
        public void setInsetOnLeft(boolean onLeft) {
            insetOnLeft = onLeft;
        }

        public void setHorizontal(boolean horizontal) {
            // Same as setInsetOnLeft: true puts the band on the left.
            setInsetOnLeft(horizontal);
        }

        /** The width (on the left) or height (on top) of the band. */
        public void setInset(double inset) {
            this.inset = inset;
        }

        public void paint(Graphics2D g) {
            // The caller's colour is saved and put back at the end, so the Graphics keeps it.
            Color color = g.getColor();
            g.setColor(FILL);
            g.fill(frame);
            // The band is clamped to the frame's side: inset 50 on a 30-wide row frame gives 30,
            // and a negative inset gives no band.
            double band = Math.max(0, Math.min(inset, insetOnLeft ? frame.width : frame.height));
            if (band > 0) {
                g.setColor(BAND);
                g.fill(insetOnLeft ? new Rectangle2D.Double(frame.x, frame.y, band, frame.height)
                    : new Rectangle2D.Double(frame.x, frame.y, frame.width, band));
            }
            g.setColor(LINE);
            g.draw(frame);
            g.setColor(color);
        }

        /** The frame, one unit larger on every side for its outline. */
        public Rectangle getBounds() {
            Rectangle r = frame.getBounds();
            // The outline lies on the frame's edge and reaches past it. getBounds already rounds
            // outward to whole units, so a 10, 10, 20 x 20 frame gives 9, 9, 22 x 22.
            r.grow(1, 1);
            return r;
        }
    }
}
