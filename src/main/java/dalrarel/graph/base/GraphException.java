package dalrarel.graph.base;

/**
 * Thrown when a graph does not have the structure an algorithm needs.
 */
public class GraphException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public GraphException(String message) {
        super(message);
    }
}
