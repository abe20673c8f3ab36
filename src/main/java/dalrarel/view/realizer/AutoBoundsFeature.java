package dalrarel.view.realizer;

import java.awt.geom.Rectangle2D;

import dalrarel.graph.geom.Insets2;

/**
 * The automatic-bounds support of a realizer: it switches automatic bounds on or off and tells
 * the bounds the realizer's content needs.
 */
public interface AutoBoundsFeature {
    /** Switches automatic bounds on or off. */
    void update(boolean automatic);

    /** Whether the user may change the bounds, within the content's needs. */
    boolean isAdjustable();

    /** The bounds that the content needs. */
    Rectangle2D getTargetBounds();

    /** Sets the space kept around the content beyond the insets. */
    void applyFreeSpace(Insets2 insets);

    Insets2 getInsetSpace();

    /** Whether automatic bounds are on; this default tells whether the bounds may follow the content. */
    default boolean isAutoBoundsEnabled() {
        return isAdjustable();
    }

    default void setAutoBoundsEnabled(boolean enabled) {
        update(enabled);
    }

    /**
     * isEnabled and isActive both end in isAutoBoundsEnabled, so overriding that one changes all
     * three.
     */
    default boolean isEnabled() {
        return isAutoBoundsEnabled();
    }

    /**
     * setEnabled, setAutoBoundsEnabled and setActive all reach update, so overriding update covers
     * them all.
     */
    default void setEnabled(boolean enabled) {
        setAutoBoundsEnabled(enabled);
    }

    /** Whether automatic bounds are on and the bounds may be adjusted (see {@link #isAutoBoundsEnabled()}). */
    default boolean isActive() {
        return isAutoBoundsEnabled();
    }

    /** Switches automatic bounds on or off (see {@link #setAutoBoundsEnabled(boolean)}). */
    default void setActive(boolean active) {
        setAutoBoundsEnabled(active);
    }
}
