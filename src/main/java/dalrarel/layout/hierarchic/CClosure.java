package dalrarel.layout.hierarchic;

import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.dropsupport.NodeRealizer;

/**
 * The realizer that carries the painting state of a {@link TableNodePainter} while it paints one
 * table: a copy of the painter's template whose box and style properties the painter sets for
 * the table, each column and each row in turn.
 */
class CClosure extends GenericNodeRealizer {
    private final TableNodePainter painter;

    CClosure(TableNodePainter painter, NodeRealizer template) {
        super(template);
        this.painter = painter;
    }

    public NodeRealizer createCopy(NodeRealizer r) {
        // Copies keep this painter instead of being left without one.
        return new CClosure(painter, r);
    }
}
