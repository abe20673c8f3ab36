package dalrarel.editor;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/** Colours and font sizes of the current look and feel, for item editors. */
public final class LookAndFeelHelper {
    /**
     * A fixed light grey, the same under every look and feel.
     */
    private static final Color UNDEFINED_BACKGROUND = new Color(232, 232, 232);

    private LookAndFeelHelper() {
    }

    /** The size of the look and feel's font of the key (e.g. "Label.font"); 12 when it has none. */
    public static int getFontSize(String key) {
        Font font = UIManager.getFont(key);
        return font == null ? 12 : font.getSize();
    }

    /** The look and feel's colour of the key; null when it has none. */
    public static Color getColor(String key) {
        return UIManager.getColor(key);
    }

    /** The background of a text field whose item has no defined value. */
    public static Color getUndefinedValueBackground() {
        return UNDEFINED_BACKGROUND;
    }
}
