package dalrarel.multipage.layout;

/**
 * What the multi-page layout records about a node label: the id of the input label.
 */
public interface LabelInfo {
    /**
     * Taken from the layouter's node label id provider when the collector is built.
     */
    Object value();
}
