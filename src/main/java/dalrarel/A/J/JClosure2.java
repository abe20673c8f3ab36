package dalrarel.A.J;

/**
 * Follows a drag of other data started without a drag image (see {@link JClosure}).
 */
public class JClosure2 extends JClosure {
    public JClosure2(j support) {
        // There is no dragged object, so the end of the drag clears the active listener.
        super(support);
    }
}
