package dalrarel.multipage.layout;

/**
 * Receives the result of each multi-page layout (see MultiPageLayouter#setLayoutPostProcessor).
 */
public abstract class LayoutPostProcessor {
    /**
     * Given the result of one layout; its pages and node infos are read through MultiPageResult.
     */
    public abstract void process(MultiPageResult result);
}
