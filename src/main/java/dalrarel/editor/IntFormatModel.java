package dalrarel.editor;

import dalrarel.option.format.FormatModel;

/**
 * Formats and parses ints in decimal. A parsed number outside the bounds is moved to the nearer
 * bound, e.g. 250 with bounds 0 and 100 gives 100.
 */
public class IntFormatModel extends FormatModel {
    private final int minimum;
    private final int maximum;

    public IntFormatModel(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public String format(Object value, Class type) {
        return value == null ? null : Integer.toString(((Number) value).intValue());
    }

    public Object parse(String text, Class type) {
        String t = text == null ? "" : text.trim();
        if (t.length() == 0) {
            return null;
        }
        // Parsed as a long so numbers beyond the int range are clamped, not rejected; non-numeric
        // text throws NumberFormatException.
        long v = Long.parseLong(t);
        return Integer.valueOf((int) Math.max(minimum, Math.min(maximum, v)));
    }
}
