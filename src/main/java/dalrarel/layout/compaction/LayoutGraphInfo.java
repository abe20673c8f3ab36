package dalrarel.layout.compaction;

/**
 * What the force models of the organic engine read besides the node: the view of the graph, the
 * least distance kept between nodes (spacing) and the gap at which two nodes push each other with
 * strength 1 (strength).
 */
public class LayoutGraphInfo {
    private final LayoutGraphView view;
    private final double spacing;
    private final double strength;

    /**
     * Stored as given, with no check for sign or zero; LayoutContext passes spacing 20 and
     * strength 30.
     */
    public LayoutGraphInfo(LayoutGraphView view, double spacing, double strength) {
        this.view = view;
        this.spacing = spacing;
        this.strength = strength;
    }

    public LayoutGraphView getGraphView() {
        return view;
    }

    public double getSpacing() {
        return spacing;
    }

    public double getStrength() {
        return strength;
    }
}
