package dalrarel.editor;

import dalrarel.option.editor.EdgeLabel;

/**
 * An option item with a double value, optionally bounded by the attributes
 * {@link #ATTRIBUTE_MIN_VALUE} and {@link #ATTRIBUTE_MAX_VALUE}. A bounded item is edited with a
 * slider whose ticks are 10 to the power of minus {@link #ATTRIBUTE_PRECISION} apart (default 2
 * decimals) and a text field read in the locale {@link #ATTRIBUTE_LOCALE} (default: the JVM's).
 */
public class DoubleOptionItem extends OptionItem implements EdgeLabel {
    public static final String ATTRIBUTE_MIN_VALUE = "DoubleOptionItem.minValue";
    public static final String ATTRIBUTE_MAX_VALUE = "DoubleOptionItem.maxValue";
    public static final String ATTRIBUTE_STRICT_INPUT = "DoubleOptionItem.strictInput";
    public static final String ATTRIBUTE_PRECISION = "DoubleOptionItem.precision";
    public static final String ATTRIBUTE_LOCALE = "DoubleOptionItem.locale";

    public DoubleOptionItem(String name, double value) {
        super(name, Double.valueOf(value));
        // Every item gets precision 2, so slider ticks are 0.01 apart unless the attribute is
        // replaced.
        setAttribute(ATTRIBUTE_PRECISION, Integer.valueOf(2));
    }

    public DoubleOptionItem(String name, double value, double min, double max) {
        this(name, value);
        // Both bounds being numbers makes EditorFactory pick the slider editor.
        setAttribute(ATTRIBUTE_MIN_VALUE, Double.valueOf(min));
        setAttribute(ATTRIBUTE_MAX_VALUE, Double.valueOf(max));
    }

    /** Sets a number as a Double. */
    public void setValue(Object value) {
        // An Integer or other Number becomes a Double so getDouble and comparisons see one type;
        // null and other objects pass unchanged.
        super.setValue(value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : value);
    }

    public double getDouble() {
        // Throws when the value is null or not a Number.
        return ((Number) getValue()).doubleValue();
    }

    /** The value an editor starts from while the item's value is undefined: the minimum, or 0. */
    public Object getNullValue() {
        Object min = getAttribute(ATTRIBUTE_MIN_VALUE);
        return min != null ? min : Double.valueOf(0);
    }
}
