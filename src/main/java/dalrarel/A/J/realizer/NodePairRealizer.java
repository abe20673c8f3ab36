package dalrarel.A.J.realizer;

import dalrarel.dropsupport.NodeRealizer;

/**
 * A pair of node realizers: the looks of a node as a folder (first) and as a group (second).
 */
public class NodePairRealizer {
    private NodeRealizer first;
    private NodeRealizer second;

    /**
     * Both realizers stay null until they are set.
     */
    public NodePairRealizer() {
    }

    /**
     * Either one may be null. The pair keeps the given objects, not copies.
     */
    public NodePairRealizer(NodeRealizer first, NodeRealizer second) {
        this.first = first;
        this.second = second;
    }

    public NodeRealizer getFirst() {
        return first;
    }

    public void setFirst(NodeRealizer first) {
        this.first = first;
    }

    public NodeRealizer getSecond() {
        return second;
    }

    public void setSecond(NodeRealizer second) {
        this.second = second;
    }
}
