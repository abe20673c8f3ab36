package layout.partition;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeList;
import app.collections.NodeList2;

/**
 * The self-loops of one node and the port slots they take on each side: a first slot, a middle
 * slot at the start of the side and a last slot at its end.
 */
public class EdgeGroup {
    private final LabelContext context;
    private final EdgeList edges = new EdgeList();

    public EdgeGroup(LabelContext context) {
        this.context = context;
    }

    public void add(Edge edge) {
        edges.addLast(edge);
    }

    public NodeList2 getEdges() {
        return edges;
    }

    public EdgeBend firstCell() {
        return edges.firstNode();
    }

    public Slot first(int side) {
        // first and firstSlot both give the context's first slot.
        return context.firstSlot(side);
    }

    public Slot middle(int side) {
        // middle is the context's third slot, so middle and thirdSlot give the same slot.
        return context.thirdSlot(side);
    }

    public Slot last(int side) {
        // last is the context's second slot, so last and secondSlot give the same slot.
        return context.secondSlot(side);
    }

    public Slot firstSlot(int side) {
        return context.firstSlot(side);
    }

    public Slot secondSlot(int side) {
        return context.secondSlot(side);
    }

    public Slot thirdSlot(int side) {
        return context.thirdSlot(side);
    }
}
