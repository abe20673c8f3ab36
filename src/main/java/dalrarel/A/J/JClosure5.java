package dalrarel.A.J;

import dalrarel.dropsupport.EdgeRealizer;

/**
 * Follows the drag of an edge realizer started with a drag image (see {@link JClosure}).
 */
public class JClosure5 extends JClosure {
    public JClosure5(j support, EdgeRealizer dragged) {
        // The end of the drag clears the transfer source only if it is still this edge realizer.
        super(support, dragged);
    }
}
