package dalrarel.dropsupport;

/**
 * Something that shows a graph and repaints on request.
 */
public interface View {
    /** Repaints the whole view. */
    void updateView();
}
