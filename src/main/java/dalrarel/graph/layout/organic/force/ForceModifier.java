package dalrarel.graph.layout.organic.force;

/**
 * A step of a force layout run: an initializer runs once before the first round, a modifier after
 * each round.
 */
public interface ForceModifier {
    /**
     * Works on the state in place and returns nothing.
     */
    void apply(ForceContext context, ForceState state);
}
