package dalrarel.A.J;

import dalrarel.dropsupport.EdgeRealizer;

/**
 * Follows the drag of an edge realizer started without a drag image (see {@link JClosure}).
 */
public class JClosure6 extends JClosure {
    public JClosure6(j support, EdgeRealizer dragged) {
        // The end of the drag clears the transfer source only if it is still this edge realizer.
        super(support, dragged);
    }
}
