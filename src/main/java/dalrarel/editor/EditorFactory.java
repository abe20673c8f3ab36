package dalrarel.editor;

import java.util.Map;

/** Creates the item editor of an option item. */
public final class EditorFactory {
    private EditorFactory() {
    }

    /**
     * A slider and text field editor ({@link NumberEditor}) for an int or double item with both
     * bounds; null for any other item.
     */
    public static ItemEditor createEditor(OptionItem item, Map options, ResourceLocalizer localizer) {
        // Both bounds must be numbers; a missing bound, or one of another type, gives no editor,
        // since instanceof is false for null.
        if (item instanceof IntOptionItem && hasBounds(item, IntOptionItem.ATTRIBUTE_MIN_VALUE, IntOptionItem.ATTRIBUTE_MAX_VALUE)) {
            return NumberEditor.create((IntOptionItem) item, options, localizer);
        }
        if (item instanceof DoubleOptionItem && hasBounds(item, DoubleOptionItem.ATTRIBUTE_MIN_VALUE, DoubleOptionItem.ATTRIBUTE_MAX_VALUE)) {
            return NumberEditor.create((DoubleOptionItem) item, options, localizer);
        }
        return null;
    }

    private static boolean hasBounds(OptionItem item, String min, String max) {
        return item.getAttribute(min) instanceof Number && item.getAttribute(max) instanceof Number;
    }
}
