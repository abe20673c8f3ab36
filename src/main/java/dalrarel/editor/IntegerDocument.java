package dalrarel.editor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The document of an int text field. In strict mode it refuses an edit after which the text
 * could not be the beginning of an int (an optional minus and digits).
 */
public class IntegerDocument extends PlainDocument {
    /**
     * Off by default: then any text is accepted.
     */
    private boolean strict;

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isStrict() {
        return strict;
    }

    /** Whether the text can begin an int. */
    protected boolean accepts(String text) {
        return text.matches("-?[0-9]*");
    }

    public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
        // A null insert changes nothing.
        if (s == null) {
            return;
        }
        if (strict) {
            // The edit is tested on the text as it would be after the insert, so a '-' is refused
            // anywhere but at the start.
            String text = getText(0, getLength());
            if (!accepts(text.substring(0, offset) + s + text.substring(offset))) {
                return;
            }
        }
        super.insertString(offset, s, a);
    }
}
