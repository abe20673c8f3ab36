/*
 * Holds the layout settings of one element as mutable fields, each starting at a default that
 * callers overwrite through plain getters and setters. The flag bits live in a nested holder that
 * is made once and handed out itself, so bits set through it show in these settings.
 */
package layout.partition;

/**
 * Layout settings of an element: the size and distance kept for it, an offset, flags, and the
 * spacings between levels and between neighbouring nodes.
 */
public class LayoutSettings {
    /**
     * Defaults are width 15, height 10 and distance 15; offset starts at 0 and enabled at false.
     */
    private double width = 15.0;
    private double height = 10.0;
    private double distance = 15.0;
    private double offset;
    /**
     * Final and never replaced, so every getFlags call returns this same holder.
     */
    private final Flags flags = new Flags();
    private boolean enabled;
    /**
     * Levels default to 20 apart, neighbouring nodes to 10.
     */
    private double levelSpacing = 20.0;
    private double nodeSpacing = 10.0;

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public Flags getFlags() {
        return flags;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getLevelSpacing() {
        return levelSpacing;
    }

    public void setLevelSpacing(double levelSpacing) {
        this.levelSpacing = levelSpacing;
    }

    public double getNodeSpacing() {
        return nodeSpacing;
    }

    public void setNodeSpacing(double nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    /** A set of flag bits; 0 when none is set. */
    public static class Flags {
        private int value;

        public int getValue() {
            return value;
        }

        /**
         * Replaces all bits at once; no setter here changes a single bit.
         */
        public void setValue(int value) {
            this.value = value;
        }
    }
}
