package layout.partition;

import java.util.ArrayList;
import java.util.List;

import app.collections.Node;

/**
 * Order wishes for the nodes of one layer of a layered layout, made by its layouter: a node put
 * before (left of) or after (right of) a reference node. The layouter heeds them while it is not
 * disposed.
 */
public class PortAssigner {
    private final List wishes = new ArrayList();
    private boolean disposed;

    /** Puts node before (left of) reference. */
    public void assignSourcePort(Node reference, Node node) {
        // TRUE marks a before wish and FALSE an after wish.
        wishes.add(new Object[] {reference, node, Boolean.TRUE});
    }

    /** Puts node after (right of) reference. */
    public void assignTargetPort(Node reference, Node node) {
        wishes.add(new Object[] {reference, node, Boolean.FALSE});
    }

    /** Withdraws all wishes. */
    public void dispose() {
        // No method resets the flag, so a disposed assigner stays disposed.
        disposed = true;
        wishes.clear();
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** The wishes in the order made: each is {reference, node, Boolean before}. */
    public List getWishes() {
        // The live list, not a copy.
        return wishes;
    }
}
