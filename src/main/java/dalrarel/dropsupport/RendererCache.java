package dalrarel.dropsupport;

import javax.swing.JEditorPane;
import javax.swing.JLabel;

/**
 * Swing components shared by the label renderers, which configure them anew for every label they
 * measure or paint. Labels are painted on one thread (the event thread) at a time.
 */
public final class RendererCache {
    private static RendererCache instance;

    public final JLabel sharedLabel = new JLabel();
    public final JEditorPane sharedPane = new JEditorPane("text/html", "");
    public final JEditorPane measurePane = new JEditorPane("text/html", "");

    private RendererCache() {
    }

    /**
     * Synchronized so that two first callers on different threads still share one instance.
     */
    public static synchronized RendererCache getInstance() {
        if (instance == null) {
            instance = new RendererCache();
        }
        return instance;
    }
}
