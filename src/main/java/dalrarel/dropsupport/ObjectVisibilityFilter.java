package dalrarel.dropsupport;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.util.VisibilityFilter;
import dalrarel.A.J.RA;

/**
 * Filter that accepts graph objects depending on their visibility and
 * the mask configured for their kind.
 *
 */
public class ObjectVisibilityFilter implements VisibilityFilter {

  /**
   * Mask value with all bits set.
   *
   */
  public static final int DEFAULT = -1;

  /**
   * Mask bit that accepts visible objects.
   *
   */
  public static final int VISIBLE = 1;

  /**
   * Mask bit that accepts hidden objects.
   *
   */
  public static final int HIDDEN  = 1<<1;

  /**
   * Each mask combines the VISIBLE and HIDDEN bits. A mask of 0 rejects every object of its kinds,
   * and DEFAULT (-1) accepts both visible and hidden ones.
   */
  final Graph2D view;
  int edgeMask;
  int groupMask;
  int nodeMask;
  int labelMask;

  /**
   * Creates a new instance for the provided Graph2D with all masks set to
   * <code>VISIBLE</code>.
   */
  public ObjectVisibilityFilter(Graph2D graph) {
    // With every mask set to VISIBLE only, hidden objects are rejected by default.
    this(graph, VISIBLE, VISIBLE, VISIBLE, VISIBLE);
  }

  /**
   * Creates a new configured instance for the provided Graph2D.
   * @param graph The graph whose realizers are queried.
   * @param edgeMask The mask applied to nodes and node ports.
   * @param groupMask The mask applied to node labels.
   * @param nodeMask The mask applied to edges, bends and ports.
   * @param labelMask The mask applied to edge labels.
   */
  public ObjectVisibilityFilter(Graph2D graph, int edgeMask, int groupMask,
      int nodeMask, int labelMask) {
    view = graph;
    this.edgeMask = edgeMask;
    this.groupMask = groupMask;
    this.nodeMask = nodeMask;
    this.labelMask = labelMask;
  }

  /**
   * Gets the mask applied to nodes and node ports.
   * @return the mask applied to nodes and node ports
   */
  public int getEdgeMask() {
    return edgeMask;
  }

  /**
   * Sets the mask applied to nodes and node ports.
   * @param mask The mask applied to nodes and node ports.
   */
  public void setEdgeMask(int mask) {
    edgeMask = mask;
  }

  /**
   * Gets the mask applied to node labels.
   * @return the mask applied to node labels
  */
  public int getGroupMask() {
    return groupMask;
  }

  /**
   * Sets the mask applied to node labels.
   * @param mask The mask applied to node labels.
   */
  public void setGroupMask(int mask) {
    groupMask = mask;
  }

  /**
   * Gets the mask applied to edges, bends and ports.
   * @return the mask applied to edges, bends and ports
  */
  public int getNodeMask() {
    return nodeMask;
  }

  /**
   * Sets the mask applied to edges, bends and ports.
   * @param mask The mask applied to edges, bends and ports.
   */
  public void setNodeMask(int mask) {
    nodeMask = mask;
  }

  /**
   * Gets the mask applied to edge labels.
   * @return the mask applied to edge labels
  */
  public int getLabelMask() {
    return labelMask;
  }

  /**
   * Sets the mask applied to edge labels.
   * @param mask The mask applied to edge labels.
   */
  public void setLabelMask(int mask) {
    labelMask = mask;
  }

  /**
   * Returns whether the object passes the mask for its kind, using the
   * <code>VISIBLE</code> bit for visible and the <code>HIDDEN</code> bit
   * for hidden objects.
   * @param o The object to check the visibility for
   * @return <code>true</code> if the object passes; <code>false</code> otherwise
   * and for objects of other kinds.
   */
  public boolean isObjectVisible(Object o) {
    // Edges, bends and ports are checked against nodeMask. Nodes and node ports are checked
    // against edgeMask, as the constructor documents.
    if (o instanceof Edge) {
      if (view.getRealizer((Edge) o).isVisible()) {
        return (nodeMask & VISIBLE) != 0;
      } else {
        return (nodeMask & HIDDEN) != 0;
      }
    }

    if (o instanceof Node) {
      if (view.getRealizer((Node) o).isVisible()) {
        return (edgeMask & VISIBLE) != 0;
      } else {
        return (edgeMask & HIDDEN) != 0;
      }
    }

    if (o instanceof EdgeLabel) {
      EdgeLabel label = (EdgeLabel) o;
      // A label without an owner is judged by its own flag alone. An owned label also needs its
      // owner to have a visible path.
      if (label.isVisible()
          && (label.getOwner() == null || label.getOwner().hasVisiblePath())) {
        return (labelMask & VISIBLE) != 0;
      } else {
        return (labelMask & HIDDEN) != 0;
      }
    }

    if (o instanceof Bend) {
      // A bend takes its visibility from the realizer of its edge, not from the bend itself.
      if (view.getRealizer(((Bend) o).getEdge()).isVisible()) {
        return (nodeMask & VISIBLE) != 0;
      } else {
        return (nodeMask & HIDDEN) != 0;
      }
    }

    // Checks run in order and the first matching instanceof decides. An object that is both a Port
    // and a NodePort is therefore judged here with nodeMask.
    if (o instanceof Port) {
      if (((Port) o).getOwner().isVisible()) {
        return (nodeMask & VISIBLE) != 0;
      } else {
        return (nodeMask & HIDDEN) != 0;
      }

    }

    if (o instanceof NodeLabel) {
      if (((NodeLabel) o).isVisible()) {
        return (groupMask & VISIBLE) != 0;
      } else {
        return (groupMask & HIDDEN) != 0;
      }
    }

    if (o instanceof RA) {
      if (((RA) o).getOwner().isVisible()) {
        return (edgeMask & VISIBLE) != 0;
      } else {
        return (edgeMask & HIDDEN) != 0;
      }
    }
    // Objects of any other kind are always rejected, whatever the masks hold.
    return false;
  }
}
