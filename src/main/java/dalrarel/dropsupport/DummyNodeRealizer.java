package dalrarel.dropsupport;

/**
 * A stand-in node realizer for the loose end of an edge that is being drawn.
 */
public class DummyNodeRealizer extends ShapeNodeRealizer {
    public DummyNodeRealizer() {
    }

    public DummyNodeRealizer(NodeRealizer r) {
        super(r);
    }

    /**
     * Copies keep the dummy type, so a copy of a loose end is again a DummyNodeRealizer.
     */
    public NodeRealizer createCopy(NodeRealizer r) {
        return new DummyNodeRealizer(r);
    }
}
