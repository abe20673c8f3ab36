/*
 * The zoom controls of a NavigationComponent act on a canvas. Its buttons, found by tool tip, step
 * the zoom but keep it inside the limits. The last child is a slider whose value is 100 times
 * log10 of the zoom, cut to an int.
 */
package dalrarel.dropsupport;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

class NavigationComponentTest {
    /**
     * Returns the child button with the given tool tip, failing the test with the tip as message
     * when none matches.
     */
    static AbstractButton button(NavigationComponent nav, String tip) {
        for (Component c : nav.getComponents()) {
            if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError(tip);
    }

    @Test
    void theZoomStaysWithinTheLimitsAndTheSliderFollowsItOnALogScale() {
        Canvas view = new Canvas();
        view.setSize(400, 300);
        NavigationComponent nav = new NavigationComponent(view);
        JSlider slider = (JSlider) nav.getComponent(nav.getComponentCount() - 1);
        assertEquals(-100, slider.getMinimum());
        // 118 lies just above 117.6, the value 100 * log10(15) takes at the top zoom.
        assertEquals(118, slider.getMaximum());
        view.setZoom(14);
        button(nav, "Zoom In").doClick();
        // Zoom In from 14 stops at the upper limit 15; the slider then shows 117, from 117.6 cut
        // to an int.
        assertEquals(15, view.getZoom(), 1e-9);
        assertEquals(117, slider.getValue());
        view.setZoom(0.105);
        button(nav, "Zoom Out").doClick();
        // From 0.105 Zoom Out stops at the lower limit 0.1.
        assertEquals(0.1, view.getZoom(), 1e-9);
        // log10(0.1) * 100 is a little above -100 in doubles, and the cast cuts it to -99
        assertEquals(-99, slider.getValue());
        // a zoom beyond the slider's range pins it to the end
        view.setZoom(100);
        assertEquals(118, slider.getValue());
        nav.setMaxZoomLevel(4);
        // Lowering the maximum zoom to 4 brings the slider's top down to 61, just above 100 *
        // log10(4), about 60.2.
        assertEquals(61, slider.getMaximum());
    }
}
