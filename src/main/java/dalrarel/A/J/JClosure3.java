package dalrarel.A.J;

import dalrarel.dropsupport.NodeRealizer;

/**
 * Follows the drag of a node realizer started with a drag image (see {@link JClosure}).
 */
public class JClosure3 extends JClosure {
    public JClosure3(j support, NodeRealizer dragged) {
        // The end of the drag clears the transfer source only if it is still this realizer.
        super(support, dragged);
    }
}
