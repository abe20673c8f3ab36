package dalrarel.view.realizer;

/**
 * A realizer that can determine its bounds itself.
 */
public interface AutoBoundsAware {
    boolean isBoundsAutomatic();

    void setBoundsAutomatic(boolean automatic);

    /**
     * These defaults forward to the abstract pair, so implementing that pair covers both names.
     */
    default boolean isAutoBounds() {
        return isBoundsAutomatic();
    }

    default void setAutoBoundsEnabled(boolean automatic) {
        setBoundsAutomatic(automatic);
    }
}
