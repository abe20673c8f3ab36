package dalrarel.option.i18n;

import java.util.ResourceBundle;

import dalrarel.editor.ResourceLocalizer;

/** The localizer of the option panels' own texts. */
public class Localizer extends ResourceLocalizer {
    /**
     * Localizers passes a null bundle when the bundle is missing.
     */
    public Localizer(ResourceBundle bundle) {
        super(bundle);
    }
}
