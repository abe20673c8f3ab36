package dalrarel.A.J;

import java.util.ArrayList;
import java.util.List;

import dalrarel.dropsupport.NodeRealizer;

/**
 * Finds the labels that belong to a node port.
 */
public final class LabelCollector {
    private LabelCollector() {
    }

    /** The labels of the port's node that are placed at the port; empty for a port without a node. */
    public static List collectLabels(RA port) {
        List result = new ArrayList();
        NodeRealizer owner = port.getOwner();
        if (owner != null) {
            for (int i = 0; i < owner.labelCount(); i++) {
                // Labels are compared by identity, so only labels whose port is this very object
                // are taken. They come in the owner's label order.
                if (owner.getLabel(i).getPort() == port) {
                    result.add(owner.getLabel(i));
                }
            }
        }
        return result;
    }
}
