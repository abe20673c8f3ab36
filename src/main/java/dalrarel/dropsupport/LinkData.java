package dalrarel.dropsupport;

import java.net.URL;

import javax.swing.event.HyperlinkEvent;

/**
 * The link that a hyperlink event of a label is about: its URL, its description (the href as
 * written) and the label.
 */
public class LinkData {
    private final URL url;
    private final String description;
    private final LabelModel label;

    /**
     * Any value may be null. The label is null for a plain Swing hyperlink event.
     */
    public LinkData(URL url, String description, LabelModel label) {
        this.url = url;
        this.description = description;
        this.label = label;
    }

    /** The link data of a hyperlink event (with its label for a label's link event); null for other objects. */
    public static LinkData from(Object o) {
        // The label's own event is tested first, because only it carries a label. A plain
        // HyperlinkEvent yields link data with a null label.
        if (o instanceof HtmlLabelRenderer.LinkEvent) {
            HtmlLabelRenderer.LinkEvent e = (HtmlLabelRenderer.LinkEvent) o;
            return new LinkData(e.getURL(), e.getDescription(), e.getLabel());
        }
        if (o instanceof HyperlinkEvent) {
            HyperlinkEvent e = (HyperlinkEvent) o;
            return new LinkData(e.getURL(), e.getDescription(), null);
        }
        return null;
    }

    public URL getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public LabelModel getLabel() {
        return label;
    }
}
