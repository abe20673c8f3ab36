package dalrarel.graph.layout.organic.force;

/**
 * The rule of a {@link ForceConstraint}: changes the step a node is about to take.
 */
public interface ForceLimit {
    /** Changes displacement (the step of the node of item) as the rule demands and returns it. */
    Displacement applyLimit(LayoutItem item, ForceContext context, ForceValue displacement);
}
