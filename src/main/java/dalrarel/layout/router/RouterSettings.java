package dalrarel.layout.router;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the routers.
 */
public class RouterSettings {
    // Flags of the obfuscated callers; they stay 0.
    public static int FLAG;
    public static int flag;

    // The settings below: the distances the orthogonal router keeps, its grid, which edges it
    // routes, and named options. The bus router keeps one of these and hands it to its router.

    /** Routing style: route every edge in the router's own scope. */
    public static final byte STYLE_SCOPE = 0;
    /** Routing style: route only the edges marked true by the provider of the routing key. */
    public static final byte STYLE_MARKED = 2;

    private final Map options = new HashMap();
    /**
     * Stored and returned as given, with no check of its value.
     */
    private byte mode;
    private boolean alignPorts;
    private boolean allowCrossings;
    private boolean debugInfo;
    private boolean fixedGrid;
    /**
     * These defaults hold until set: clearance 10, port spacing 5, and bus spacing and grid step
     * 10.
     */
    private int busClearance = 10;
    private int portSpacing = 5;
    private int busSpacing = 10;
    private double distanceFactor = 1.0;
    private Offsets offsets = new Offsets(0, 0);
    private byte routingStyle = STYLE_SCOPE;
    private String routingKey;

    /** Sets a named option; the value stays until it is set again. */
    public void setOption(String name, Object value) {
        // Replaces any earlier value of the name. A null value reads back like an unset name.
        options.put(name, value);
    }

    public Object getOption(String name) {
        return options.get(name);
    }

    /** Whether the boolean option is set to true. */
    public boolean isOptionSet(String name) {
        // Only a Boolean true counts: an unset name, null, false or the string "true" all give
        // false.
        return Boolean.TRUE.equals(options.get(name));
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }

    public void setAlignPorts(boolean alignPorts) {
        this.alignPorts = alignPorts;
    }

    public boolean isAlignPorts() {
        return alignPorts;
    }

    public void setAllowCrossings(boolean allowCrossings) {
        this.allowCrossings = allowCrossings;
    }

    public boolean isAllowCrossings() {
        return allowCrossings;
    }

    public void setDebugInfo(boolean debugInfo) {
        this.debugInfo = debugInfo;
    }

    public boolean isDebugInfo() {
        return debugInfo;
    }

    /** The least distance between an edge and a node box it passes. */
    public void setBusClearance(int busClearance) {
        this.busClearance = busClearance;
    }

    public int getBusClearance() {
        return busClearance;
    }

    /** The least distance between two ports on one node side. */
    public void setPortSpacing(int portSpacing) {
        this.portSpacing = portSpacing;
    }

    public int getPortSpacing() {
        return portSpacing;
    }

    /** The least distance between two edges that run side by side; also the grid step. */
    public void setBusSpacing(int busSpacing) {
        this.busSpacing = busSpacing;
    }

    public int getBusSpacing() {
        return busSpacing;
    }

    /** The step of the grid that fixed-grid ports lie on: the bus spacing. */
    public int getGridSpacing() {
        // Has no setter of its own, so setting the bus spacing moves the grid step too.
        return busSpacing;
    }

    /** The weight of a unit of path length against the cost of a bend. */
    public void setDistanceFactor(double distanceFactor) {
        this.distanceFactor = distanceFactor;
    }

    public double getDistanceFactor() {
        return distanceFactor;
    }

    /** Whether ports and tracks lie on the grid. */
    public void setFixedGrid(boolean fixedGrid) {
        this.fixedGrid = fixedGrid;
    }

    public boolean isFixedGrid() {
        return fixedGrid;
    }

    /** The origin of the grid: its offset along x and along y. */
    public void setOffset(int horizontal, int vertical) {
        // Makes a new Offsets rather than changing the old one, so an Offsets read earlier keeps
        // the old origin.
        offsets = new Offsets(horizontal, vertical);
    }

    public Offsets getBusOffsets() {
        return offsets;
    }

    /** {@link #STYLE_SCOPE} or {@link #STYLE_MARKED}. */
    public void setRoutingStyle(byte routingStyle) {
        // Any byte is stored as given; nothing here checks it.
        this.routingStyle = routingStyle;
    }

    public byte getRoutingStyle() {
        return routingStyle;
    }

    /** The key of the edge provider that marks the edges to route in style {@link #STYLE_MARKED}. */
    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    /** The offsets of the grid origin along x (horizontal) and y (vertical). */
    public static class Offsets {
        /**
         * Final fields: an Offsets never changes once made.
         */
        private final int horizontal;
        private final int vertical;

        public Offsets(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }

        public int getHorizontal() {
            return horizontal;
        }

        public int getVertical() {
            return vertical;
        }
    }
}
