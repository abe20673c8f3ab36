package dalrarel.A.J;

import java.awt.geom.Rectangle2D;

import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Insets2;
import dalrarel.graph.geom.Size;

/**
 * The contracts that a configuration of a {@link GenericNodeRealizer} may implement. The class
 * objects of these interfaces are the keys of a configuration map
 * ({@link GenericNodeRealizer.Factory#addConfiguration}); the values implement them.
 */
public final class HA {
    /**
     * Only a holder of the contract interfaces; it is never instantiated.
     */
    private HA() {
    }

    /** The bounds that the content of a realizer needs (its labels and, for a group, its children). */
    public interface _B {
        Rectangle2D getBounds(NodeRealizer r);
    }

    /** The space that a realizer keeps between its border and its content. */
    public interface _E {
        Insets2 getInsetSpace(NodeRealizer r);
    }

    /** The smallest size a realizer may take. */
    public interface _K {
        Size getMinimumSize(NodeRealizer r);
    }

    /** The largest size a realizer may take. */
    public interface _L {
        Size getMaximumSize(NodeRealizer r);
    }

    /** Adjusts a new size {width, height} of a realizer before it is set. */
    public interface _M {
        /**
         * The array is changed in place: entry 0 is the width, entry 1 the height. There is no
         * return value.
         */
        void constrainSize(NodeRealizer r, double[] size);
    }

    /** Adjusts a new frame {x, y, width, height} of a realizer before it is set, after its size. */
    public interface _N {
        /**
         * The array is changed in place. Entries 2 and 3 already hold the constrained width and
         * height when this runs.
         */
        void constrainLocation(NodeRealizer r, double[] frame);
    }
}
