package dalrarel.editor;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import dalrarel.option.format.FormatModel;

/**
 * Formats and parses doubles in the number format of a locale (the JVM's default when null), up
 * to 6 decimals and without grouping. A parsed number outside the bounds is moved to the nearer
 * bound.
 */
public class DoubleFormatModel extends FormatModel {
    private final Locale locale;
    private final double minimum;
    private final double maximum;

    public DoubleFormatModel(Locale locale, double minimum, double maximum) {
        this.locale = locale != null ? locale : Locale.getDefault();
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * A new format on every call, since NumberFormat is not thread-safe.
     */
    private NumberFormat createFormat() {
        NumberFormat f = NumberFormat.getNumberInstance(locale);
        f.setGroupingUsed(false);
        f.setMaximumFractionDigits(6);
        return f;
    }

    public String format(Object value, Class type) {
        return value == null ? null : createFormat().format(((Number) value).doubleValue());
    }

    /** The whole text must be one number of the locale, e.g. "2.5" in English, "2,5" in German. */
    public Object parse(String text, Class type) {
        String t = text == null ? "" : text.trim();
        if (t.length() == 0) {
            // Blank text means no value rather than an error.
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        Number n = createFormat().parse(t, pos);
        // Parsing that stops before the end means trailing text, e.g. "2.5x" stops at index 3 and
        // throws.
        if (n == null || pos.getIndex() != t.length()) {
            throw new NumberFormatException("not a number: " + t);
        }
        double v = n.doubleValue();
        // A NaN would pass the clamp unchanged, since Math.min and Math.max return NaN.
        if (Double.isNaN(v)) {
            throw new NumberFormatException("not a number: " + t);
        }
        // Infinity is moved to a bound like any other number.
        return Double.valueOf(Math.max(minimum, Math.min(maximum, v)));
    }
}
