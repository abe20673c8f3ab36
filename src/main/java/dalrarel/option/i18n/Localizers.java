package dalrarel.option.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The shared {@link Localizer} of the option panels. */
public final class Localizers {
    private static Localizer instance;

    private Localizers() {
    }

    /** The localizer of the bundle dalrarel.editor.resources.editor (keys alone without it). */
    public static synchronized Localizer getInstance() {
        // Synchronized, so concurrent first calls still make only one instance.
        if (instance == null) {
            ResourceBundle b;
            try {
                b = ResourceBundle.getBundle("dalrarel.editor.resources.editor");
            } catch (MissingResourceException e) {
                // A missing bundle is not an error; the localizer is made with null.
                b = null;
            }
            // Kept even without a bundle, so a missing bundle is looked up only once.
            instance = new Localizer(b);
        }
        return instance;
    }
}
