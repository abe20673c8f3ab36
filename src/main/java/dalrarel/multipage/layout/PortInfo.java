package dalrarel.multipage.layout;

/**
 * What the multi-page layout records about an edge label: the id of the input label.
 */
public interface PortInfo {
    /**
     * Taken from the layouter's edge label id provider when the collector is built.
     */
    Object value();
}
