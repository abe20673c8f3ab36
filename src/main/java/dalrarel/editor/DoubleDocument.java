package dalrarel.editor;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The document of a double text field. In strict mode it refuses an edit after which the text
 * could not be the beginning of a number of the locale (an optional minus, digits and one decimal
 * separator).
 */
public class DoubleDocument extends IntegerDocument {
    private final char separator;

    public DoubleDocument(Locale locale) {
        // A null locale falls back to the JVM's default.
        separator = DecimalFormatSymbols.getInstance(locale != null ? locale : Locale.getDefault()).getDecimalSeparator();
    }

    protected boolean accepts(String text) {
        // The separator is quoted since it may be a regex character such as '.'; an empty text or
        // a lone '-' passes as a beginning.
        return text.matches("-?[0-9]*(" + Pattern.quote(String.valueOf(separator)) + "[0-9]*)?");
    }
}
