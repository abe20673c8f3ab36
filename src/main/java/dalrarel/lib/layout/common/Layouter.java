package dalrarel.lib.layout.common;

import app.collections.GraphFlags;

/**
 * The owner of a working graph that layout stages change; {@link #finish()} writes their result
 * back.
 */
public interface Layouter {
    /**
     * The working graph the stages change before finish writes it back.
     */
    GraphFlags graph();

    void finish();
}
