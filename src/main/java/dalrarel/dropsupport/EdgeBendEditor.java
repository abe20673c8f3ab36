/*
 * Splits an edge where something is dropped on it and joins both halves to a drop node, and also
 * paints a preview of the edge under the pointer. reshapeEdge finds the segment nearest the drop
 * point and reconnects the edge through the node, which creates a second edge with a copied
 * realizer. It then divides the bends between the two realizers, sets their shared end point and
 * gives each label to the half that kept it nearer its old place. Finally it optionally trims
 * bends that lie inside the node. EdgeDragPreview keeps the graph and the picked edge only through
 * weak references, and paints a selected copy of that edge in a throwaway graph.
 */
package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;

import app.collections.Edge;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.graph.geom.Geometry;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.A.J.GenericEdgeRealizer;
import dalrarel.A.J.RA;

/**
 * Splits an edge at the segment nearest to a given point, reconnects it to a
 * node and paints a preview of the dragged edge.
 */

class EdgeBendEditor 
{ 

  /**
   * Set and read through its accessors only; no other method shown here reads it.
   */
  private boolean keepBends = true;
  /**
   * Defaults to false, so normalizeEdgeIfNeeded trims nothing until setAutoNormalize(true) is
   * called.
   */
  private boolean autoNormalize;
 
  public Highlight createPreview()
  {
    // Each call returns a fresh preview, and updateDragPreview casts its argument to this type, so
    // only previews made here may be passed there.
    return new EdgeDragPreview();
  }

  void updateDragPreview(Canvas view, double x, double y, Highlight preview)
  {
    Point2 p = new Point2(x, y);
    // May be null when the pointer is over no edge or over one of its ends, which leaves the
    // preview empty.
    Edge edge = pickEdgeAt(view, p);
    ((EdgeDragPreview)preview).setPreview(view.getGraph2D(), edge, p);
  }

  protected void paintEdgeCopy(Graphics2D gfx, EdgeRealizer er, Point2 p)
  {
    // A separate graph holds copies of the end nodes, so painting the preview never touches the
    // real graph; for a self-loop one node copy serves as both ends.
    Graph2D g = new Graph2D();
    g.createNode(er.getSourceRealizer().createCopy());
    if (!er.getEdge().isSelfLoop())
    {
      g.createNode(er.getTargetRealizer().createCopy());
    }
    EdgeRealizer copy = er.createCopy();

    // ports of the copy do not paint themselves
    copy.setSourcePort(new PortProxy(copy.getSourcePort()));
    copy.setTargetPort(new PortProxy(copy.getTargetPort()));

    // connect the copy to the copied end nodes
    g.createEdge(g.firstNode(), g.lastNode(), copy);

    // Selected so the preview is drawn with the selection look.
    copy.setSelected(true);
    copy.paint(gfx);
  }

  /**
   * Calculates the union of the bounding rectangles of the edge and its end
   * nodes. The rectangle is returned with integer coordinates.
   */
  protected Rectangle edgeBoundsAt(EdgeRealizer er, Point2 p)
  {
    //calculate union of edge bounds
    Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, -1, -1);
    // The rectangle starts with negative width, meaning empty, so the first union takes on the
    // edge's own bounds.
    er.calcUnionRect(rect);
    er.getSourceRealizer().calcUnionRect(rect);
    er.getTargetRealizer().calcUnionRect(rect);
    // Rounds outward so the integer rectangle covers the whole area; e.g. x 1.5 and width 2.2 give
    // minX 1, maxX ceil(3.7) = 4, width 3.
    int minX = (int)Math.floor(rect.getX());
    int minY = (int)Math.floor(rect.getY());
    int maxX = (int)Math.ceil(rect.getX() + rect.getWidth());
    int maxY = (int)Math.ceil(rect.getY() + rect.getHeight());
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }

  public boolean getKeepBends()
  {
    return keepBends;
  }

  public void setKeepBends(boolean keepBends)
  {
    this.keepBends = keepBends;
  }
  
  protected Edge pickEdgeAt(Canvas view, Point2 p)
  {
    double x = p.getX();
    double y = p.getY();
    Edge edge = pickEdge(view, x, y);
    Graph2D g = view.getGraph2D();

    // Edges of any other graph are ignored.
    if (edge != null && edge.getGraph() == g)
    {
      EdgeRealizer er = g.getEdgeRealizer(edge);

      // With no RA port at this end, the end node's own shape is tested; a press on either end
      // yields null, so only the edge's body can be picked.
      RA port = RA.sourceOf(er);
      if (port == null) {
        NodeRealizer nr = g.getNodeRealizer(edge.source());
        if (nr.contains(x, y))
          return null; // on source
      } else if (port.contains(x, y)) {
        return null; // on source
      }

      port = RA.targetOf(er);
      if (port == null) {
        NodeRealizer nr = g.getNodeRealizer(edge.target());
        if (nr.contains(x, y))
          return null; // on target
      } else if (port.contains(x, y)) {
        return null; // on target
      }
      return edge;
    }

    return null;
  }

  private Edge pickEdge(Canvas view, double x, double y)
  {
    HitSelection selection = hitTestAt(view, x, y);
    // A direct edge hit wins; label, bend and port hits count only if the visible realizer also
    // contains the point. They are checked in that order, and only the first kind found is tried.
    if (selection.hasEdge()) {
      return selection.getEdge();
    }
    if (selection.hasEdgeLabel()) {
      Edge e = selection.getEdgeLabel().getEdge();
      EdgeRealizer er = view.getGraph2D().getEdgeRealizer(e);
      if (er.isVisible()  && er.contains(x, y))
        return e;
    } else if (selection.hasBend()) {
      Edge e = selection.getBend().getEdge();
      EdgeRealizer er = view.getGraph2D().getEdgeRealizer(e);
      if (er.isVisible() && er.contains(x, y))
        return e;
    } else if (selection.hasPortRef()) {
      EdgeRealizer er = selection.getPortRef().getOwner();
      if (er.isVisible() && er.contains(x, y))
        return er.getEdge();
    }
    return null;
  }

  private static HitSelection hitTestAt(Canvas view, double x,
      double y) {
    return view.hitTest(x, y, -1, true);
  }

  protected void moveEdgeBend(Graph2D g, Edge e, Point2 p, Node target)
  {
    // The finally block makes sure the post event is fired even if reshaping throws, so pre and
    // post events always pair up.
    g.firePreEvent();
    try 
    {
      reshapeEdge(g, e, p, target);
    } finally 
    {
      g.firePostEvent();
    }
  }

  private void reshapeEdge(Graph2D g, Edge edge, Point2 targetPoint, Node target)
  {
    // Records the edge's state before any change is made.
    g.backupEdges(new EdgeList(edge).edges());
    
    EdgeRealizer oldRealizer = g.getEdgeRealizer(edge);
    // The label boxes are captured before the split, because the label positions change with the
    // edge's geometry.
    OrientedRect[] labelBounds = new OrientedRect[oldRealizer.labelCount()];
    for (int i = 0; i < labelBounds.length; i++)
    {
      labelBounds[i] = oldRealizer.getLabel(i).getOrientedBox();                  
    }

    EdgeRealizer newRealizer = oldRealizer.createCopy();

    // Gives the segment nearest the drop point, where index i ends at bend i and index bendCount
    // ends at the target port.
    int idx = nearestBendIndex(oldRealizer, targetPoint);
    Point2 targetLoc = targetPoint;
    if (idx > -1) 
    {
      targetLoc = adjustedBendPoint(g, edge, oldRealizer, idx, targetPoint);

      // reconnect edge
      reconnectEdge(g, edge, target, newRealizer);

      // After reconnecting, a is whichever realizer now ends at the drop node and b the one that
      // starts there.
      boolean flip = edge.target() == target;
      EdgeRealizer a = flip ? oldRealizer : newRealizer;
      EdgeRealizer b = flip ? newRealizer : oldRealizer;
      // Splitting on the first segment leaves a no bends, and splitting on the last leaves b none.
      // Otherwise a keeps bends 0..idx-1 and b keeps idx onward: with 3 bends and idx 1, a keeps
      // bend 0 and b keeps bends 1 and 2.
      if (idx < 1) a.clearBends();
      else if (idx > oldRealizer.bendCount() - 1) b.clearBends();
      else
      {
        // Removes from the highest index down so the indices still to be removed don't shift.
        for (int i = a.bendCount(); i-- > idx;)
        {
          a.removeBend(a.getBend(i));
        }
        for (int i = idx; i-- > 0;)
        {
          b.removeBend(b.getBend(i));
        }
      }
    } else {
      // reconnect edge
      reconnectEdge(g, edge, target, newRealizer);
    } 

    boolean flipped = edge.target() == target;
    EdgeRealizer a = flipped ? oldRealizer : newRealizer;
    EdgeRealizer b = flipped ? newRealizer : oldRealizer;

    NodeRealizer node = g.getNodeRealizer(target);
    // The joint sits at the projected drop point when that lies inside the node, and otherwise at
    // the node's center.
    Point2 targetMiddle = node.contains(targetLoc.getX(), targetLoc.getY()) ? targetLoc : new Point2(node.getCenterX(), node.getCenterY());
    
    g.setSourcePointAbs(b.getEdge(), targetMiddle);
    g.setTargetPointAbs(a.getEdge(), targetMiddle);

    // disconnect ports
    RA.applySource(null, b);
    RA.applyTarget(null, a);

    // distribute labels
    int length = labelBounds.length;
    // Both realizers hold copies of every label, and each label is kept by the one where it ended
    // nearer its old center; a tie keeps it in the old realizer. Counting down lets removeLabel
    // run without shifting the indices still to be visited.
    while (length-- > 0)
    {
      LabelModel oldLabel = oldRealizer.getLabel(length);
      LabelModel newLabel = newRealizer.getLabel(length);
      double d0 = squaredLabelDistance(labelBounds[length], oldLabel.getOrientedBox());
      double d1 = squaredLabelDistance(labelBounds[length], newLabel.getOrientedBox());
      if (d0 > d1)
      {
        // Re-fits the kept label to its old box so it stays where it was.
        newLabel.setModelParameter(newLabel.getBestModelParameterForBounds(labelBounds[length]));
        oldRealizer.removeLabel(length);

      } else
      {
        oldLabel.setModelParameter(oldLabel.getBestModelParameterForBounds(labelBounds[length]));
        newRealizer.removeLabel(length);
      }
    }

    // the edge created for the new realizer
    Edge er = newRealizer.getEdge();

    // normalize the edge by deleting bends too close to an attached node
    
    normalizeEdge(g, edge, target);
    normalizeEdgeEnd(g, er, target);
  }

  private static void reconnectEdge(Graph2D g, Edge edge, Node target, EdgeRealizer newRealizer) 
  {
    ConstraintSolver cs = g.getConstraintSolver();
    // For inter-edges, the solver's real endpoints are updated along with the new edge. If the
    // edge's target is its real target, the target moves to the drop node; else if its source is
    // its real source, the source moves. Otherwise the real target goes to the new edge.
    if (cs != null && cs.isInterEdge(edge))
    {
      if (edge.target() == cs.getRealTarget(edge))
      {
        Node old = edge.target();
        cs.changeRealEndpoints(edge, cs.getRealSource(edge), target);
        g.createEdge(target, old, newRealizer);
        return;
      }

      if (edge.source() == cs.getRealSource(edge))
      {
        Node old = edge.source();
        cs.changeRealEndpoints(edge, target, cs.getRealTarget(edge));
        g.createEdge(old, target, newRealizer);
        return;
      }

      // Read before the endpoints change so any stored port data can be moved to the new edge,
      // which now leads to the former real target.
      Object targetPort = cs.getEdgeData(edge).get(TARGET_PORT_KEY);

      final Node source = cs.getRealTarget(edge);
      final Node old = edge.target();
      cs.changeRealEndpoints(edge, cs.getRealSource(edge), target);

      Edge e = g.createEdge(target, old, newRealizer);
      cs.setRealEndpoints(e, target, source);

      if (targetPort == null)
      {
        return;
      }

      cs.getEdgeData(edge).remove(TARGET_PORT_KEY);
      cs.getEdgeData(e).put(TARGET_PORT_KEY, targetPort);
      return;
    }

    Node old = edge.target();
    // Plain case: the edge now runs from its source to the drop node, and a new edge runs from the
    // drop node to the old target.
    g.changeEdge(edge, edge.source(), target);
    g.createEdge(target, old, newRealizer);
  }
  
  /**
   * Key of the solver's edge data entry that moves with the real target.
   */
  private static final String TARGET_PORT_KEY = "HierarchyManager.InterEdgeData.TARGET_PORT";

  /**
   * Normalizes the original edge at the given node if normalization is enabled.
   */
  protected void normalizeEdge(Graph2D g, Edge e, Node target)
  {
      // Kept apart from normalizeEdgeEnd so subclasses can treat the original and the new edge
      // differently.
      normalizeEdgeIfNeeded(g, e, target);
  }

  /**
   * Normalizes the newly created edge at the given node if normalization is enabled.
   */
  protected void normalizeEdgeEnd(Graph2D g, Edge e, Node target)
  {
      normalizeEdgeIfNeeded(g, e, target);
  }

  /**
      * Returns whether normalization is enabled.
      */
  public boolean getAutoNormalize()
  {
      return autoNormalize;
  }

  /**
   *  Set whether the edge should be normalized when editing is finished.
   */
  public void setAutoNormalize(boolean autoNormalize)
  {
      this.autoNormalize = autoNormalize;
  }

  private void normalizeEdgeIfNeeded(Graph2D g, Edge e,
      Node target)
  {
      // Trims only when normalization is enabled and the realizer type supports it.
      if(getAutoNormalize() && canNormalize(g, e, target)) {
        trimBendsFromEnds(g, e, target);
      }
  }

  /**
   * Loaded on first use by canNormalize and reused afterwards.
   */
  static Class cachedCurvedKeyClass;
  
  /**
   * Tests whether the edge realizer is normalizeable.
   */
  protected boolean canNormalize(Graph2D g, Edge e,
      Node target)
  {
      EdgeRealizer er = g.getEdgeRealizer(e);
      // Polyline realizers can always be trimmed. Generic ones qualify only when their registry
      // entry for the looked-up class is an ArrowStyle or ArrowMarker; any other realizer type
      // can't.
      if (er instanceof PolyLineRealizer)
      {
          return true;
      } else if (er instanceof GenericEdgeRealizer)
      {
          Object path =
              GenericEdgeRealizer.getRegistry().lookup(((GenericEdgeRealizer)er).getDescriptor(),
                      cachedCurvedKeyClass == null ?  cachedCurvedKeyClass = classForName("dalrarel.A.J.r$_E") : cachedCurvedKeyClass);
          return path instanceof ArrowStyle || (path instanceof ArrowMarker);
      } else
      {
          return false;
      }
  }
  
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    } catch (ClassNotFoundException ex)
    {
      // Turns the checked exception into an error, so callers need no handler.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  protected void trimBendsFromEnds(Graph2D g, Edge e, Node target) 
  {
    // normalize at source
    EdgeRealizer er = g.getEdgeRealizer(e);
    NodeRealizer nr = g.getNodeRealizer(target);

    // Trims from the source end when the drop node is the source, and from the target end
    // otherwise; an end attached to an RA port is left alone.
    if (e.source() == target) {
      // find source connection point
      RA sourcePort = RA.sourceOf(er);
      if (sourcePort != null) {
        // polyline connected at port
        return;
      }

      BendCursor bends = er.bends();
      //delete all nearby bends
      while (bends.ok() && er.bendCount() > er.getMinBendCount())
      {
        Bend bend = bends.bend();
        if (!nr.contains(bend.getX(), bend.getY())) {
          break;
        }
        g.setSourcePointAbs(e, bend.getLocation());
        if (er.removeBend(bend) == null) {
          break;
        }
        bends.next();
      } 
      return;
    }

    if (RA.targetOf(er) == null) {
      // target is a node and not a port -> normalize
      BendCursor bends = er.bends();
      // Walks backwards from the last bend, mirroring the source case.
      bends.toLast();
      //delete all nearby bends
      while (bends.ok() && er.bendCount() > er.getMinBendCount())
      {
        Bend bend = bends.bend();
        if (!nr.contains(bend.getX(), bend.getY())) {
          break;
        }
        g.setTargetPointAbs(e, bend.getLocation());
        if (er.removeBend(bend) == null) {
          break;
        } 
        bends.prev();
      }
    }
  }

  private static final class PortProxy extends Port {
    PortProxy(Port port)
    {
      super(port);
    }

    /**
     * Left empty so the preview copy paints no ports.
     */
    public void paint(Graphics2D gfx, NodeRealizer nr)
    {
    }
  }

  private static double squaredLabelDistance(final OrientedRect o0, final OrientedRect o1)
  {
    final Point2 c0 = o0.getCenter();
    final Point2 c1 = o1.getCenter();
    
    final double dx = c1.getX() - c0.getX(); 
    final double dy = c1.getY() - c0.getY();
    
    // Squared distance is enough for comparing, e.g. centers (0,0) and (3,4) give 25.
    return dx * dx + dy * dy;
  }
  
  private final class EdgeDragPreview implements Highlight
  {
    /**
     * Weak references keep the preview from holding a graph or edge alive; once either is
     * collected or unset, the preview paints nothing.
     */
    private WeakReference graphRef;
    private WeakReference edgeRef;
    private Point2 point;

    public void paint(Graphics2D gfx)
    {
      paintEdge(gfx, getView(), getEdge2());
     }

    public Rectangle getBounds()
    {
      return boundsOf(getView(), getEdge2());
    }

    private Graph2D getView()
    {
      WeakReference GenericEdgeRealizer = graphRef;
      return GenericEdgeRealizer == null ? null : (Graph2D)GenericEdgeRealizer.get();
    }

    private Edge getEdge2()
    {
      WeakReference GenericEdgeRealizer = edgeRef;
      return GenericEdgeRealizer == null ? null : (Edge)GenericEdgeRealizer.get();
    }

    void setPreview(Graph2D g, Edge e, Point2 p)
    {
      graphRef = g == null ? null : new WeakReference(g);
      edgeRef = e == null ? null : new WeakReference(e);
      point = p;
    }

    private void paintEdge(Graphics2D gfx, Graph2D g, Edge e)
    {
      if (g != null && e != null) {
        paintEdgeCopy(gfx, g.getEdgeRealizer(e), point);
      }
   }

    private Rectangle boundsOf(Graph2D g, Edge e)
    {
      if (g != null && e != null)
      {
          EdgeRealizer er = g.getEdgeRealizer(e);
          return edgeBoundsAt(er, point);
      } else
      {
          // Negative width marks an empty area when there is nothing to show.
          return new Rectangle(0, 0, -1, -1);
      }
    }
  }
  
  protected int nearestBendIndex(EdgeRealizer er, Point2 point)
  {
    int result = -1;
    
    final double x = point.getX();
    final double y = point.getY();
    // The strict comparison keeps the earlier segment on a tie, and with no bends the single
    // source-to-target segment gives index 0.
    double d = Double.POSITIVE_INFINITY;
    
    int index = 0;
    Port port = er.getSourcePort();
    NodeRealizer nr = er.getSourceRealizer();
    // Starts from the source port's location on the source node, then walks each segment in order.
    double x0 = port.getX(nr);
    double y0 = port.getY(nr);
        
    BendCursor bends = er.bends();    
    while (bends.ok())
    {
      Bend bend = bends.bend();
      double x1 = bend.getX();
      double y1 = bend.getY();
      double t = Line2D.ptSegDistSq(x0, y0, x1, y1, x, y);
      if (d > t)
      {
        d = t;
        result = index;
      }
      x0 = x1;
      y0 = y1;
      bends.next();
      index++;
    }

    port = er.getTargetPort();
    nr = er.getTargetRealizer();
    double x1 = port.getX(nr);
    double y1 = port.getY(nr);
    if (d > Line2D.ptSegDistSq(x0, y0, x1, y1, x, y))
    {
      result = index;
    }
    return result;
  }

  /**
   * Moves the point onto the edge segment with the given index, for
   * polyline edges that are no self-loops.
   */
  private static Point2 adjustedBendPoint(Graph2D g, Edge e, EdgeRealizer er, int idx, Point2 p)
  {
    double x = p.getX();
    double y = p.getY();
    // Self-loops and non-polyline edges keep the raw point.
    if (e.isSelfLoop() || !(er instanceof PolyLineRealizer))
    {
      return p;
    }

    Point2 ps0 = g.getSourcePointAbs(e);
    Point2 ps1;

    BendCursor bends = er.bends();
    int i = 0;
    while (bends.ok()) 
    {
      final Bend bend = bends.bend();
      ps1 = new Point2(bend.getX(), bend.getY());

      if (idx == i)
      {
        // Projects the point onto segment idx, which ends at bend idx and starts at the previous
        // bend or at the absolute source point.
        return Geometry.closestPointOnSegment(x, y, ps0.getX(), ps0.getY(), ps1.getX(), ps1.getY());
      }
      ps0 = ps1;

      bends.next();
      i++;
    }
   
    // Reached only when idx is the last segment, which runs from the last bend to the absolute
    // target point.
    ps1 = g.getTargetPointAbs(e);
    return Geometry.closestPointOnSegment(x, y, ps0.getX(), ps0.getY(), ps1.getX(), ps1.getY());
  }  
}
