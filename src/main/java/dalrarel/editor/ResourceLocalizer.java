package dalrarel.editor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts of option items and editors in a resource bundle. A key the bundle lacks
 * (or any key, without a bundle) gives the key itself back.
 */
public class ResourceLocalizer {
    private static ResourceLocalizer defaultLocalizer;

    private final ResourceBundle bundle;

    public ResourceLocalizer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The localizer of the editors' own texts (the bundle dalrarel.editor.resources.editor). */
    public static synchronized ResourceLocalizer getDefault() {
        // Created once and kept even without a bundle, so a bundle missing at the first call is
        // never looked up again.
        if (defaultLocalizer == null) {
            ResourceBundle b;
            try {
                b = ResourceBundle.getBundle("dalrarel.editor.resources.editor");
            } catch (MissingResourceException e) {
                b = null;
            }
            defaultLocalizer = new ResourceLocalizer(b);
        }
        return defaultLocalizer;
    }

    public String getString(String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }

    public String lookup(String key) {
        return getString(key);
    }
}
