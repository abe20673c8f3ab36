package dalrarel.editor;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The value of an image option: an icon, and the URL it was loaded from when there is one. */
public class ImageEntry {
    private final Icon icon;
    private final URL url;

    public ImageEntry(Icon icon) {
        this.icon = icon;
        this.url = null;
    }

    public ImageEntry(URL url) {
        // The icon is loaded from the URL here; a null URL gives an empty entry.
        this.icon = url == null ? null : new ImageIcon(url);
        this.url = url;
    }

    /** The icon; null for an empty entry. */
    public Icon getIcon() {
        return icon;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isEmpty() {
        return icon == null;
    }

    public String toString() {
        // An entry made from an icon has no URL and shows as an empty string.
        return url != null ? url.toString() : "";
    }
}
