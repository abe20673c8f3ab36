package layout.partition;

/**
 * The sequence constraint of a node: nodes of one layer with a smaller index come first.
 */
public class SequenceInfo {
    private final int index;

    /**
     * The index is fixed at construction, so a changed constraint needs a new SequenceInfo.
     */
    public SequenceInfo(int index) {
        this.index = index;
    }

    public int sequenceIndex() {
        return index;
    }
}
