package dalrarel.option.format;

/**
 * Turns option values into text and back, for the text fields of item editors.
 */
public abstract class FormatModel {
    /** The text of the value; null for a null value. */
    public abstract String format(Object value, Class type);

    /**
     * The value of the text as the given type; null for empty text. Text that is not a value of
     * the model throws NumberFormatException.
     */
    public abstract Object parse(String text, Class type);
}
