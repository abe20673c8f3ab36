package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A node realizer that holds several realizers and draws its node with the active one, its
 * delegate. The delegate gets the proxy's box before it paints or answers a hit test.
 */
public class ProxyNodeRealizer extends NodeRealizer {
    private final List realizers = new ArrayList();
    private NodeRealizer delegate;

    public ProxyNodeRealizer() {
    }

    /** A copy holding copies of the given proxy's realizers, the copy of its delegate active. */
    public ProxyNodeRealizer(NodeRealizer r) {
        // The superclass constructor copies r's box, labels and ports. Held realizers are copied
        // only when r is a proxy; otherwise the copy holds none, has no delegate, and r itself is
        // not added.
        super(r);
        if (r instanceof ProxyNodeRealizer) {
            ProxyNodeRealizer p = (ProxyNodeRealizer) r;
            for (int i = 0; i < p.realizers.size(); i++) {
                // The delegate is matched by identity, so the copy's delegate is the copy of the
                // original delegate.
                NodeRealizer copy = ((NodeRealizer) p.realizers.get(i)).createCopy();
                realizers.add(copy);
                if (p.realizers.get(i) == p.delegate) {
                    delegate = copy;
                }
            }
        }
    }

    public NodeRealizer createCopy(NodeRealizer r) {
        return new ProxyNodeRealizer(r);
    }

    /** Adds a realizer; the first one added becomes the delegate. */
    public void addRealizer(NodeRealizer r) {
        realizers.add(r);
        // Later additions never change the delegate.
        if (delegate == null) {
            delegate = r;
        }
    }

    /** Makes one of the held realizers the delegate. */
    public void setActiveRealizer(NodeRealizer r) {
        // A realizer that is not held is ignored.
        if (realizers.contains(r)) {
            delegate = r;
        }
    }

    public NodeRealizer getDelegate() {
        return delegate;
    }

    private NodeRealizer syncedDelegate() {
        if (delegate != null) {
            // The delegate's box and selection are overwritten before every paint and hit test, so
            // edits made directly to the delegate's box do not last.
            delegate.setFrame(x, y, width, height);
            delegate.setSelected(isSelected());
        }
        return delegate;
    }

    public boolean contains(double px, double py) {
        NodeRealizer d = syncedDelegate();
        // Without a delegate, the hit test uses the box. findIntersection goes through contains,
        // so it follows the delegate's shape.
        return d != null ? d.contains(px, py) : super.contains(px, py);
    }

    protected void paintNode(Graphics2D g) {
        NodeRealizer d = syncedDelegate();
        if (d != null) {
            // Only the delegate's shape is painted. The proxy's own labels and ports are painted
            // by paint; the delegate's labels are not.
            d.paintNode(g);
        }
    }

    public int realizerCount() {
        return realizers.size();
    }

    public NodeRealizer getRealizer(int i) {
        return (NodeRealizer) realizers.get(i);
    }

    public NodeRealizer get(int i) {
        return getRealizer(i);
    }

    public int size() {
        return realizerCount();
    }

    public NodeRealizer getPrimary() {
        return getDelegate();
    }
}
