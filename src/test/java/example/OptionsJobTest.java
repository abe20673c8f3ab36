/*
 * Drives the view job's option panel as a user would. It reads a graph with one image line, builds
 * the window's view and option table, and finds the JTable inside the panel the option editors
 * create. It types into the first item's cell editor and presses Enter through the field's key
 * listeners. It then checks that invalid text is refused, that a valid number updates the option
 * and the layouter and moves the nodes, and that the image row shows the picture scaled.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import dalrarel.dropsupport.Canvas;
import dalrarel.editor.OptionTable;
import dalrarel.editor.ResourceLocalizer;
import dalrarel.option.editor.OptionDisplay;
import dalrarel.option.editor.OptionEditors;

/** The option panel of the view job's window, edited through its table as a user would. */
class OptionsJobTest {
    /**
     * Searches depth first, starting with c itself, and returns the first component of the given
     * type, or null if there is none.
     */
    static Component find(Component c, Class type) {
        if (type.isInstance(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void enter(JTextField field, String text) {
        // Only the text is set and the key listeners are called directly; no key event is posted
        // to the event queue.
        field.setText(text);
        KeyEvent e = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER, '\n');
        for (KeyListener l : field.getKeyListeners()) {
            l.keyPressed(e);
        }
    }

    @Test
    void anEditedNumberLaysTheGraphOutAgainTextThatIsNoNumberIsRefusedAndImagesAreDrawn() throws IOException {
        File png = File.createTempFile("image", ".png");
        png.deleteOnExit();
        // Writes a blank 32 x 16 PNG so the image line below names a file that can be read.
        ImageIO.write(new java.awt.image.BufferedImage(32, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        Main m = ViewJobTest.read("node a 30 30 0 0", "node b 30 30 40 0", "node c 30 30 0 40", "edge a b", "edge a c",
                "image b " + png.getPath());
        GraphWindow window = new GraphWindow(m);
        Canvas view = window.createView();
        OptionTable options = window.createOptions(view);
        JComponent panel = OptionEditors.createPanel(options, new OptionDisplay(ResourceLocalizer.getDefault()));
        JTable table = (JTable) find(panel, JTable.class);
        // rows: the section, its three items, the image section and its item
        assertEquals(6, table.getRowCount());

        // Row 1 is the first item under the section. Column 2 is its value cell, which must open
        // an editor.
        assertTrue(table.editCellAt(1, 2));
        JTextField field = (JTextField) find(table.getEditorComponent(), JTextField.class);
        // Keeps a's x so the test can tell whether the graph was laid out again.
        double ax = m.graph.getX(m.node("a"));
        enter(field, "abc");
        // Text that is not a number leaves the option at 40, puts "40" back into the field and
        // leaves a where it was.
        assertEquals(40, options.getInt("PREFERRED_EDGE_LENGTH"));
        assertEquals("40", field.getText());
        assertEquals(ax, m.graph.getX(m.node("a")), 1e-9);
        enter(field, "120");
        // A valid number is stored in the option, passed on as the layouter's radius and triggers
        // a new layout that moves a.
        assertEquals(120, options.getInt("PREFERRED_EDGE_LENGTH"));
        assertEquals(120, window.layouter.getRadius());
        assertNotEquals(ax, m.graph.getX(m.node("a")), 1e-6);

        // the image (32 x 16) is drawn 48 wide in the value cell of its row
        Component image = table.prepareRenderer(table.getCellRenderer(5, 2), 5, 2);
        // 48 / 32 = 1.5, and the height scales the same way: 16 x 1.5 = 24.
        assertEquals(48, ((JLabel) image).getIcon().getIconWidth());
        assertEquals(24, ((JLabel) image).getIcon().getIconHeight());
    }
}
