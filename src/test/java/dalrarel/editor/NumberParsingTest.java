/*
 * IntFormatModel and DoubleFormatModel turn text into Integer and Double values and clamp
 * out-of-range input to the nearest bound. The editor EditorFactory builds for a DoubleOptionItem
 * has a slider that counts in integer steps of the precision. That editor keeps its old value when
 * a vetoable change listener rejects a new one.
 */
package dalrarel.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.Locale;

import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

class NumberParsingTest {
    @Test
    void intTextIsParsedWholeAndHeldInsideTheBounds() {
        IntFormatModel model = new IntFormatModel(0, 100);
        // Surrounding blanks are accepted.
        assertEquals(Integer.valueOf(42), model.parse(" 42 ", Integer.class));
        assertEquals(Integer.valueOf(100), model.parse("250", Integer.class));
        assertEquals(Integer.valueOf(0), model.parse("-5", Integer.class));
        // Empty text yields null, not a number or an exception.
        assertNull(model.parse("", Integer.class));
        assertThrows(NumberFormatException.class, () -> model.parse("4x", Integer.class));
        // Twenty digits overflow int; this is reported as NumberFormatException instead of being
        // clamped to 100.
        assertThrows(NumberFormatException.class, () -> model.parse("99999999999999999999", Integer.class));
    }

    @Test
    void doubleTextIsReadInTheLocaleAndHeldInsideTheBounds() {
        // In the German locale the comma is the decimal separator; the bounds are 0.5 and 10.
        DoubleFormatModel german = new DoubleFormatModel(Locale.GERMANY, 0.5, 10);
        assertEquals(Double.valueOf(2.5), german.parse("2,5", Double.class));
        assertEquals(Double.valueOf(10), german.parse("12", Double.class));
        assertEquals(Double.valueOf(0.5), german.parse("0", Double.class));
        // Characters after a valid number make the whole text fail, so a leading number alone is
        // not accepted.
        assertThrows(NumberFormatException.class, () -> german.parse("2,5x", Double.class));
        assertEquals("2,5", german.format(Double.valueOf(2.5), Double.class));
        // NaN is rejected instead of being clamped into 0 to 1.
        assertThrows(NumberFormatException.class, () -> new DoubleFormatModel(Locale.ENGLISH, 0, 1).parse("NaN", Double.class));
    }

    @Test
    void aDoubleSliderCountsInStepsOfThePrecisionAndAVetoKeepsTheValue() {
        DoubleOptionItem item = new DoubleOptionItem("D", 2.5, 0.5, 10);
        // Precision 1 means one decimal, so each slider step is 0.1: the bounds 0.5 and 10 become
        // 5 and 100, and 2.5 becomes 25.
        item.setAttribute(DoubleOptionItem.ATTRIBUTE_PRECISION, Integer.valueOf(1));
        ItemEditor editor = EditorFactory.createEditor(item, null, null);
        JSlider slider = (JSlider) find(editor.getPanel());
        assertEquals(5, slider.getMinimum());
        assertEquals(100, slider.getMaximum());
        assertEquals(25, slider.getValue());
        // The listener vetoes any new value above 5.
        editor.addVetoableChangeListener(e -> {
            if (((Number) e.getNewValue()).doubleValue() > 5) {
                throw new java.beans.PropertyVetoException("too large", e);
            }
        });
        editor.setValue(Double.valueOf(7));
        // The veto for 7 leaves both the value and the slider at 2.5.
        assertEquals(Double.valueOf(2.5), editor.getValue());
        assertEquals(25, slider.getValue());
        editor.setValue(Double.valueOf(4));
        // 4 passes the veto, and the slider moves to 4 * 10 = 40.
        assertEquals(40, slider.getValue());
    }

    /**
     * Depth-first search for the first JSlider below c; every non-slider is cast to Container,
     * which holds for Swing components.
     */
    static Component find(Component c) {
        if (c instanceof JSlider) {
            return c;
        }
        for (Component child : ((Container) c).getComponents()) {
            Component found = find(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
