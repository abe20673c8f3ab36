package dalrarel.lib.layout.common;

/**
 * A stage that routes the working graph of a {@link Layouter}.
 */
public interface LayoutStage {
    /**
     * The layouter whose working graph route changes and finishLayout hands back.
     */
    void setLayouter(Layouter layouter);

    void route();

    /** Lets the layouter write the result back. */
    void finishLayout();
}
