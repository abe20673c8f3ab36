package dalrarel.editor;

import dalrarel.option.editor.EdgeLabel;

/**
 * An option item with an int value, optionally bounded by the attributes
 * {@link #ATTRIBUTE_MIN_VALUE} and {@link #ATTRIBUTE_MAX_VALUE}; a bounded item is edited with a
 * slider and a text field.
 */
public class IntOptionItem extends OptionItem implements EdgeLabel {
    public static final String ATTRIBUTE_MIN_VALUE = "IntOptionItem.minValue";
    public static final String ATTRIBUTE_MAX_VALUE = "IntOptionItem.maxValue";
    /** Attribute: Boolean.TRUE makes the text field refuse characters that cannot make a number. */
    public static final String ATTRIBUTE_STRICT_INPUT = "IntOptionItem.strictInput";

    public IntOptionItem(String name, int value) {
        // Unlike DoubleOptionItem no attribute is set here; bounds come only from the
        // four-argument constructor.
        super(name, Integer.valueOf(value));
    }

    public IntOptionItem(String name, int value, int min, int max) {
        this(name, value);
        setAttribute(ATTRIBUTE_MIN_VALUE, Integer.valueOf(min));
        setAttribute(ATTRIBUTE_MAX_VALUE, Integer.valueOf(max));
    }

    /** Sets a number as an Integer. */
    public void setValue(Object value) {
        // A Double is truncated toward zero, e.g. 2.9 becomes 2; null and other objects pass
        // unchanged.
        super.setValue(value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value);
    }

    public int getInt() {
        // Throws when the value is null or not a Number.
        return ((Number) getValue()).intValue();
    }

    /** The value an editor starts from while the item's value is undefined: the minimum, or 0. */
    public Object getNullValue() {
        Object min = getAttribute(ATTRIBUTE_MIN_VALUE);
        return min != null ? min : Integer.valueOf(0);
    }
}
