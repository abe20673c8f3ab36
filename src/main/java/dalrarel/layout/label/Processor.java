package dalrarel.layout.label;

import app.collections.NodeMap2;

/**
 * A step that a node placer leaves for the time after the whole tree is placed.
 */
public interface Processor {
    /** Called before the layout with the placers, port initializers and child comparators in use. */
    void initialize(NodeMap2 placers, NodeMap2 initializers, NodeMap2 comparators);

    /** Called after all subtrees are placed and the labels are translated. */
    void postProcess();
}
