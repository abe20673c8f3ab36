package dalrarel.option.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

/** Colours and icons of option panels. */
public final class Theme {
    /**
     * A fixed light grey that does not follow the look and feel.
     */
    private static final Color NULL_BACKGROUND = new Color(232, 232, 232);

    private Theme() {
    }

    /** The look and feel's colour of the key, or the fallback when it has none. */
    public static Color getColor(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? c : fallback;
    }

    /** The background of a value cell whose item has no defined value. */
    public static Color getNullBackground() {
        return NULL_BACKGROUND;
    }

    /** The icon of a folded section: a triangle pointing right. */
    public static Icon getOffIcon() {
        // Each call makes a new icon; the icon holds no state but its direction.
        return new TriangleIcon(false);
    }

    /** The icon of an unfolded section: a triangle pointing down. */
    public static Icon getOnIcon() {
        return new TriangleIcon(true);
    }

    private static final class TriangleIcon implements Icon {
        private final boolean down;

        TriangleIcon(boolean down) {
            this.down = down;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // A copy is drawn on, so the antialiasing hint and colour do not stay on the caller's
            // Graphics; dispose frees it.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Without a component the triangle is black.
            g2.setColor(c != null ? c.getForeground() : Color.black);
            // Down points (1,3),(9,3),(5,8); right points (3,1),(8,5),(3,9); both stay inside the
            // 10 by 10 box.
            Polygon p = down ? new Polygon(new int[] {x + 1, x + 9, x + 5}, new int[] {y + 3, y + 3, y + 8}, 3)
                    : new Polygon(new int[] {x + 3, x + 8, x + 3}, new int[] {y + 1, y + 5, y + 9}, 3);
            g2.fill(p);
            g2.dispose();
        }

        public int getIconWidth() {
            return 10;
        }

        public int getIconHeight() {
            return 10;
        }
    }
}
