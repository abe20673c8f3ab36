/*
 * Routes self-loops as rectangular detours around one corner of their node, and can wrap a core
 * layouter that lays out the rest of the graph with the self-loops hidden. doLayout records node
 * centers when some loops must keep their shape, hides self-loops, runs the core layouter,
 * restores them, and then calls layoutSelfLoops. That method first shifts kept loops by the
 * distance their node moved, then picks a corner with findBestSide and gives every other loop a
 * path around it: straight corners in compact mode, corners rounded by createCornerArc in spread
 * mode. findBestSide uses intersectWithBounds and clipSegmentToRect to find where each other edge
 * leaves the node, and loops at one node are nested, each further out than the previous.
 */
package dalrarel.layout.labeling;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap2;
import app.collections.Node;

public class SelfLoopLayouter extends AbstractLayouter
{

  /**
   * Self-loops hidden from the core layouter by removeSelfLoops, kept in removal order until
   * restoreSelfLoops puts them back; doLayout and canLayout pair each removal with a restore, so
   * the list is empty between calls.
   */
  private EdgeList pendingEdges = null;

  /**
   * Data provider key that marks self-loops whose existing layout should be kept.
   *
   * <p>If the associated value is true for a self-loop, this layouter won't compute
   * a new path for it; its bends are only moved along with its node.</p>
   */
  public static final Object keepLayoutKey = "y.layout.SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY";

  /**
   * Constant used to specify that the self-loops at a node should be placed in a compact
   * fashion.
   */
  public static final byte MODE_COMPACT = 0;
  /**
   * Constant used to specify that the self-loops at a node should be spread out and
   * drawn with rounded corners.
   */
  public static final byte MODE_SPREAD = 1;

  private static final double DEFAULT_SPACING = 5;
  /**
   * Added to each label extent, so loops keep this distance from the node even when the node has
   * no labels.
   */
  private static final double MARGIN = 15;

  private byte mode = MODE_COMPACT;
  private boolean sameSideAllowed = true;
  private double spacing = DEFAULT_SPACING;
  /**
   * Points per rounded corner in spread mode; a value below 2 leaves the corner as one sharp
   * point.
   */
  private int arcSegments = 2;
  /**
   * Node centers before layout, keyed by node; set only during doLayout when the keep key is
   * present or ignoreOtherEdges is true, and cleared afterwards.
   */
  private Map originalPoints;

  /**
   * The corner values 0 to 3 index the direction counters in findBestSide and select the quarter
   * circle in createArcPoints, so they must stay distinct and within 0..3.
   */
  private int CORNER_TOP_RIGHT = 0;
  private int CORNER_TOP_LEFT = 1;
  private int CORNER_BOTTOM_LEFT = 2;
  private int CORNER_BOTTOM_RIGHT = 3;

  /**
   * When true, shouldLayoutEdge rejects every self-loop, so loops are only shifted with their
   * nodes.
   */
  private boolean ignoreOtherEdges;

  /**
   * Creates a new instance of SelfLoopLayouter.
   */
  public SelfLoopLayouter()
  {
    this.pendingEdges = new EdgeList();
  }

  /**
   * Instantiates a layouter with a given core layouter.
   */
  public SelfLoopLayouter(Layouter coreLayouter)
  {
    this();
    setCoreLayouter(coreLayouter);
  }

  /**
   * Returns the number of segments that are used to approximate arcs, see {@link
   * #setArcSegments(int) setArcSegments}.
   */
  public int getArcSegments()
  {
    return arcSegments;
  }

  /**
   * Specifies the number of segments that are used to approximate arcs.
   * <p>Arcs are approximated by chains of straight lines. This setting thus allows
   * to control the degree of approximation. The default value is 2.</p>
   */
  public void setArcSegments(int segments)
  {
    arcSegments = segments;
  }

  /**
   * The minimal distance between the self-loops.
   * @param spacing The desired distance.
   */
  public void setSpacing(double spacing)
  {
    this.spacing = spacing;
  }

  /**
   * The minimal distance between the self-loops.
   */
  public double getSpacing()
  {
    return spacing;
  }

  /**
   * Specifies whether or not self-loops may be placed at the corner of their node that
   * has the fewest other edges.
   *
   * <p>If this property is set to
   * <code>false</code>, self-loops are always placed at the top left corner.</p>
   *
   * <p>Default is <code>
   * true</code>.</p>
   */
  public boolean isSameSideAllowed()
  {
    return this.sameSideAllowed;
  }

  /**
   * Specifies whether or not self-loops may be placed at the corner of their node that
   * has the fewest other edges.
   *
   * @param allowed the new value.
   * @see #isSameSideAllowed()
   */
  public void setSameSideAllowed(boolean allowed)
  {
    this.sameSideAllowed = allowed;
  }

  /**
   * Returns the mode with which self-loops are placed.
   */
  public byte getMode()
  {
    return mode;
  }

  /**
   * Specifies the mode with which self-loops are placed, see the {@link #MODE_COMPACT
   * MODE_COMPACT} and {@link #MODE_SPREAD MODE_SPREAD} constants.
   */
  public void setMode(byte mode)
  {
    this.mode = mode;
  }

  /**
   * Overrides {@link AbstractLayouter#doLayout}.
   */
  public void doLayout(LayoutGraph graph)
  {
    // Positions are taken before the core layouter runs, so layoutSelfLoops can measure how far
    // each node moved and shift kept loops by that amount.
    if(graph.getDataProvider(keepLayoutKey) != null || ignoreOtherEdges) {
      originalPoints = new HashMap();
      for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
        originalPoints.put(nc.node(), graph.getPoint(nc.node()));
      }
    }
    if (getCoreLayouter() != null) {
      // Self-loops are hidden so the core layouter never sees them, and restored before
      // layoutSelfLoops because the new paths are written onto the restored edges.
      removeSelfLoops(graph);
      doLayoutCore(graph);
      restoreSelfLoops(graph);
      layoutSelfLoops(graph);
    } else {
      layoutSelfLoops(graph);
    }
    // Clearing the positions makes shouldLayoutEdge route every self-loop on later calls, unless
    // ignoreOtherEdges is set.
    originalPoints = null;
  }


  private NodeRectangle boundsOf(NodeList2 path) {
    double xMin = ((Point2)path.peekFirst()).getX();
    double xMax = ((Point2)path.peekFirst()).getX();
    double yMin = ((Point2)path.peekFirst()).getY();
    double yMax = ((Point2)path.peekFirst()).getY();
    for(Cursor2 c = path.cursor(); c.ok(); c.next()) {
      Point2 p = (Point2)c.current();
      xMin = Math.min(xMin, p.getX());
      xMax = Math.max(xMax, p.getX());
      yMin = Math.min(yMin, p.getY());
      yMax = Math.max(yMax, p.getY());
    }
    return new NodeRectangle(xMin, yMin, xMax - xMin, yMax - yMin);
  }

  /**
   * Overrides {@link AbstractLayouter#canLayout}.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    if (getCoreLayouter() == null) {
      return true;
    } else {
      // The same hiding as in doLayout, so the core layouter is asked about the graph it would
      // actually receive.
      removeSelfLoops(graph);
      boolean can = canLayoutCore(graph);
      restoreSelfLoops(graph);
      return can;
    }
  }

  private NodeList2 createArcPoints(int corner, Point2 center, double radius, boolean reverse, int segs) {
    NodeList2 arc = new NodeList2();
    // Index k maps to the angle k*step, and each quarter spans segs-1 steps. Because y grows
    // downward, quarter 0 runs from right to bottom, 1 from bottom to left, 2 from left to top and
    // 3 from top to right.
    int start = 0; // index 0 lies to the right of the center
    if(corner == CORNER_TOP_RIGHT) {
      start = 3 * (segs-1);
    } else if(corner == CORNER_TOP_LEFT) {
      start = 2 * (segs-1);
    } else if(corner == CORNER_BOTTOM_LEFT) {
      start = 1 * (segs-1);
    }
    // With segs = 3, step is π/4 and TOP_LEFT starts at index 4, giving the angles π, 5π/4 and
    // 3π/2: the left, diagonal and top points. With segs = 2 only the two end points remain, which
    // gives a chamfer; segs below 2 would divide by zero, which is why createCornerArc guards
    // against it.
    double step = Math.PI/(2 * (segs - 1));
    // reverse lists the points by increasing angle, otherwise by decreasing angle; callers choose
    // whichever matches the direction the loop travels.
    if(reverse) {
      for(int i = start; i < start + segs; i++) {
        double x = Math.cos(i * step)*radius + center.getX();
        double y = Math.sin(i * step) * radius + center.getY();
        arc.add(new Point2(x, y));
      }
    } else {
      for(int i = start + segs-1; i >= start; i--) {
        double x = Math.cos(i * step)*radius + center.getX();
        double y = Math.sin(i * step) * radius + center.getY();
        arc.add(new Point2(x, y));
      }
    }
      return arc;
  }

  private NodeList2 createArc(int corner, Point2 center, double radius, boolean reverse) {
    return createArcPoints(corner, center, radius, reverse, Math.max(3, (int)Math.ceil(Math.PI*radius*0.5/DEFAULT_SPACING)));
  }


  private NodeList2 createArcsForCorners(int [] corners, NodeRectangle labelBounds, double radius, boolean swapEndPoints) {
    NodeList2 arc = new NodeList2();

    for(int i = 0; i < corners.length; i++) {
      if(corners[i] == CORNER_TOP_RIGHT) {
        Point2 topRightArcCenter = new Point2(labelBounds.getX() + labelBounds.getWidth() - radius, labelBounds.getY() + radius);
        arc.appendList(createArc(CORNER_TOP_RIGHT, topRightArcCenter, radius, swapEndPoints));
      }
      if(corners[i] == CORNER_TOP_LEFT) {
        Point2 topLeftArcCenter = new Point2(labelBounds.getX() + radius, labelBounds.getY() + radius);
        arc.appendList(createArc(CORNER_TOP_LEFT, topLeftArcCenter, radius, swapEndPoints));
      }
      if(corners[i] == CORNER_BOTTOM_LEFT) {
        Point2 bottomLeftArcCenter = new Point2(labelBounds.getX() + radius, labelBounds.getY() + labelBounds.getHeight() - radius);
        arc.appendList(createArc(CORNER_BOTTOM_LEFT, bottomLeftArcCenter, radius, swapEndPoints));
      }
      if(corners[i] == CORNER_BOTTOM_RIGHT) {
        Point2 bottomRightArcCenter = new Point2(labelBounds.getX() + labelBounds.getWidth() - radius,
                                    labelBounds.getY() + labelBounds.getHeight() - radius);
        arc.appendList(createArc(CORNER_BOTTOM_RIGHT, bottomRightArcCenter, radius, swapEndPoints));
      }
    }
    return arc;
  }

  /**
   * Creates simple paths for selfloops. Cares about
   * space needed for labels.
   * @param graph the graph to work on
   */
  protected void layoutSelfLoops(LayoutGraph graph)
  {
    NodeCursor nc = null;
    // Within doLayout, originalPoints is always set when ignoreOtherEdges is true, so the lookup
    // below finds a recorded center for each node.
    if(originalPoints != null || ignoreOtherEdges) {
      nc = graph.nodeCursor();
      while(nc.ok()) {
        Point2 currentPoint = graph.getPoint(nc.node());
        Point2 oldPoint = (Point2)originalPoints.get(nc.node());
        boolean unmoved = currentPoint.equals(oldPoint);
        // Only loops that keep their path are translated here; loops to be routed get fresh paths
        // in the loop below, so moving them would be wasted work.
        if(!unmoved && oldPoint != null) {
          // the node has moved, so its kept self-loops are shifted along
          double xOffset = currentPoint.x - oldPoint.x;
          double yOffset = currentPoint.y - oldPoint.y;
          for(EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
            if(ec.edge().isSelfLoop() && !shouldLayoutEdge(graph, ec.edge())) {
              //move edge
              NodeList2 path = graph.getBends(ec.edge());
              if(path.size() > 0) {
                // Each bend is replaced by a copy shifted by the node's offset, and the list is
                // written back with setBends so the graph takes the new positions.
                for(EdgeBend bend = path.firstNode(); bend != null; bend = bend.next()) {
                  Point2 p = (Point2) bend.getValue();
                  bend.setValue(new Point2(p.x + xOffset, p.y + yOffset));
                }

                graph.setBends(ec.edge(), path);
              }
            }
          }
        }
        nc.next();
      }
    }
    // Loops at each node are collected first so the spacing can be computed from how many there
    // are.
    for(nc = graph.nodeCursor(); nc.ok(); nc.next()) {
      Node n = nc.node();
      EdgeList edgesToMove = new EdgeList();
      for(EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if(e.isSelfLoop() && shouldLayoutEdge(graph,e)) {
          edgesToMove.add(e);
        }
      }
      if(!edgesToMove.isEmpty()) {
        int edgesCounter = edgesToMove.size();
        Edge [] edgeArr = edgesToMove.toEdgeArray();
        NodeLayout l = graph.getNodeLayout(n);
        double xMin = l.getX();
        double yMin = l.getY();
        double xMax = l.getX() + l.getWidth();
        double yMax = l.getY() + l.getHeight();
        double nodeWidth = l.getWidth()*0.5;
        double nodeHeight = l.getHeight()*0.5;
        // Example: a 40 by 20 node with two loops and spacing 5 has half sizes 20 and 10, distX =
        // min(20/3, 5) = 5, distY = min(10/3, 5) ≈ 3.33, and gap ≈ 3.33.
        double distX = Math.min(nodeWidth/(edgesCounter + 1), spacing);
        double distY = Math.min(nodeHeight/(edgesCounter + 1), spacing);
        double gap = Math.min(Math.min(distX, distY), spacing);
        // The offsets center the loops' attach points within the half of each side nearest the
        // corner: in the example xOffset = (20 - 3.33)/2 ≈ 8.33 and yOffset = (10 - 3.33)/2 ≈
        // 3.33.
        double xOffset = (nodeWidth - (edgesCounter - 1)*gap)/2;
        double yOffset = (nodeHeight - (edgesCounter - 1)*gap)/2;
        if (mode == MODE_SPREAD) {
          // Spread mode steps the two sides separately, so in the example xOffset = (20 - 5)/2 =
          // 7.5.
          xOffset = (nodeWidth - (edgesCounter - 1)*distX)/2;
          yOffset = (nodeHeight - (edgesCounter - 1)*distY)/2;
        }
        // dist is the extra clearance beyond the label room, and minLength is the shortest leg a
        // spread loop may have.
        double dist = 6;
        double minLength = 12;

        LabelLayoutInfo layoutInfo = LabelLayoutInfo.of(graph, n);
        // Each label extent at the node widens the detour on that side; with no labels each value
        // is just MARGIN.
        double leftLabel = MARGIN + layoutInfo.left;
        double topLabel = MARGIN + layoutInfo.top;
        double rightLabel =  MARGIN + layoutInfo.right;
        double bottomLabel = MARGIN + layoutInfo.bottom;

        // Spread-mode distance of the outer segment from the node side. The label room is raised
        // when needed so that the leg is at least dist + minLength - xOffset, and dist is added on
        // top. With no labels and xOffset 7.5: max(15, 10.5) + 6 = 21.
        double xDist = dist + Math.max(leftLabel, dist + minLength - xOffset);
        double xDist2 = dist + Math.max(rightLabel, dist + minLength - xOffset);
        double yDist = dist + Math.max(topLabel, dist + minLength - yOffset);
        double yDist2 = dist + Math.max(bottomLabel, dist + minLength - yOffset);


        // The chosen corner decides which two node sides the loops attach to; with sameSideAllowed
        // false, top left is used whatever this returns.
        int bestCorner = findBestSide(graph, n);

        if(!sameSideAllowed || bestCorner == CORNER_TOP_LEFT) {
          for(int i = 0; i < edgeArr.length; i++) {
            if(mode == MODE_SPREAD) {
              Point2[] sPoints = new Point2[5];
              // The loop leaves the top side, climbs to sPoints[1], runs left to sPoints[2], down
              // to sPoints[3], and ends on the left side at sPoints[4]. Loop i starts further from
              // the corner by i*distX and i*distY and reaches i*spacing further out, so the loops
              // nest.
              sPoints[0] = new Point2(xMin + xOffset + i*distX, yMin);
              sPoints[1] = new Point2(sPoints[0].getX(), yMin - yDist - i*spacing);
              sPoints[4] = new Point2(xMin, yMin + yOffset + i*distY);
              sPoints[3] = new Point2(xMin - xDist - i*spacing, sPoints[4].getY());
              sPoints[2] = new Point2(sPoints[3].getX(), sPoints[1].getY());
              // The radius grows with the loop's index so that nested arcs don't touch: 6 for the
              // first loop, and in the example 6 + 0.25*(5 + 3.33) ≈ 8.08 for the second.
              double radius = 6 + 0.25*i*(distX+distY);
              NodeList2 path = new NodeList2();
              path.add(sPoints[0]);
              // With reverse false each arc runs by decreasing angle; at the top-right turn it
              // goes from r below sPoints[1], where the upward leg arrives, to r left of it, where
              // the top leg leaves.
              path.appendList(createCornerArc(sPoints[1], radius, CORNER_TOP_RIGHT, false, arcSegments));
              path.appendList(createCornerArc(sPoints[2], radius, CORNER_TOP_LEFT, false, arcSegments));
              path.appendList(createCornerArc(sPoints[3], radius, CORNER_BOTTOM_LEFT, false, arcSegments));
              path.add(sPoints[4]);
              graph.setPath(edgeArr[i], path);
            } else {
              // Compact loops are plain five-point rectangles whose legs move out by i*gap; they
              // use the label room directly instead of xDist or yDist.
              double offset = i*gap;
              NodeList2 path = new NodeList2();
              path.add(new Point2 (xMin + xOffset + offset, yMin));
              path.add(new Point2 (xMin + xOffset + offset, yMin - topLabel - offset));
              path.add(new Point2 (xMin - leftLabel - offset, yMin - topLabel - offset));
              path.add(new Point2 (xMin - leftLabel - offset, yMin + yOffset + offset));
              path.add(new Point2 (xMin, yMin + yOffset + offset));
              graph.setPath(edgeArr[i], path);
            }
          }
        } else if(bestCorner == CORNER_BOTTOM_LEFT) {
          // Mirror of the top-left case below the node, with y measured downward from yMax.
          for(int i = 0; i < edgeArr.length; i++) {
            if(mode == MODE_SPREAD) {
              Point2[] sPoints = new Point2[5];
              sPoints[0] = new Point2(xMin + xOffset + i*distX, yMax);
              sPoints[1] = new Point2(sPoints[0].getX(), yMax + yDist2 + i*spacing);
              sPoints[4] = new Point2(xMin, yMax - yOffset - i*distY);
              sPoints[3] = new Point2(xMin - xDist - i*spacing, sPoints[4].getY());
              sPoints[2] = new Point2(sPoints[3].getX(), sPoints[1].getY());
              double radius = 6 + 0.25*i*(distX+distY);
              NodeList2 path = new NodeList2();
              path.add(sPoints[0]);
              // The loop turns the other way here (down, left, up), so reverse true walks each arc
              // by increasing angle, starting where the downward leg arrives at sPoints[1].
              path.appendList(createCornerArc(sPoints[1], radius, CORNER_BOTTOM_RIGHT, true, arcSegments));
              path.appendList(createCornerArc(sPoints[2], radius, CORNER_BOTTOM_LEFT, true, arcSegments));
              path.appendList(createCornerArc(sPoints[3], radius, CORNER_TOP_LEFT, true, arcSegments));
              path.add(sPoints[4]);
              graph.setPath(edgeArr[i], path);
            } else {
              double offset = i*gap;
              NodeList2 path = new NodeList2();
              path.add(new Point2 (xMin + xOffset + offset, yMax));
              path.add(new Point2 (xMin + xOffset + offset, yMax + bottomLabel + offset));
              path.add(new Point2 (xMin - leftLabel - offset, yMax + bottomLabel + offset));
              path.add(new Point2 (xMin - leftLabel - offset, yMax - yOffset - offset));
              path.add(new Point2 (xMin, yMax - yOffset - offset));
              graph.setPath(edgeArr[i], path);
            }
          }
        } else if(bestCorner == CORNER_TOP_RIGHT) {
          // Mirror of the top-left case to the right of the node, with x measured leftward from
          // xMax and reverse true for the same reason as at the bottom left.
          for(int i = 0; i < edgeArr.length; i++) {
            if(mode == MODE_SPREAD) {
              Point2[] sPoints = new Point2[5];
              sPoints[0] = new Point2(xMax - xOffset - i*distX, yMin);
              sPoints[1] = new Point2(sPoints[0].getX(), yMin - yDist - i*spacing);
              sPoints[4] = new Point2(xMax, yMin + yOffset + i*distY);
              sPoints[3] = new Point2(xMax + xDist2 + i*spacing, sPoints[4].getY());
              sPoints[2] = new Point2(sPoints[3].getX(), sPoints[1].getY());
              double radius = 6 + 0.25*i*(distX+distY);
              NodeList2 path = new NodeList2();
              path.add(sPoints[0]);
              path.appendList(createCornerArc(sPoints[1], radius, CORNER_TOP_LEFT, true, arcSegments));
              path.appendList(createCornerArc(sPoints[2], radius, CORNER_TOP_RIGHT, true, arcSegments));
              path.appendList(createCornerArc(sPoints[3], radius, CORNER_BOTTOM_RIGHT, true, arcSegments));
              path.add(sPoints[4]);
              graph.setPath(edgeArr[i], path);
            } else {
              double offset = i*gap;
              NodeList2 path = new NodeList2();
              path.add(new Point2 (xMax - xOffset - offset, yMin));
              path.add(new Point2 (xMax - xOffset - offset, yMin - topLabel - offset));
              path.add(new Point2 (xMax + rightLabel + offset, yMin - topLabel - offset));
              path.add(new Point2 (xMax + rightLabel + offset, yMin + yOffset + offset));
              path.add(new Point2 (xMax, yMin + yOffset + offset));
              graph.setPath(edgeArr[i], path);
            }
          }
        } else if(bestCorner == CORNER_BOTTOM_RIGHT) {
          // Mirror of the top-left case at the opposite corner; the loop turns the same way as at
          // the top left, so reverse is false.
          for(int i = 0; i < edgeArr.length; i++) {
            if(mode == MODE_SPREAD) {
              Point2[] sPoints = new Point2[5];
              sPoints[0] = new Point2(xMax - xOffset - i*distX, yMax);
              sPoints[1] = new Point2(sPoints[0].getX(), yMax + yDist2 + i*spacing);
              sPoints[4] = new Point2(xMax, yMax - yOffset - i*distY);
              sPoints[3] = new Point2(xMax + xDist2 + i*spacing, sPoints[4].getY());
              sPoints[2] = new Point2(sPoints[3].getX(), sPoints[1].getY());
              double radius = 6 + 0.25*i*(distX+distY);
              NodeList2 path = new NodeList2();
              path.add(sPoints[0]);
              path.appendList(createCornerArc(sPoints[1], radius, CORNER_BOTTOM_LEFT, false, arcSegments));
              path.appendList(createCornerArc(sPoints[2], radius, CORNER_BOTTOM_RIGHT, false, arcSegments));
              path.appendList(createCornerArc(sPoints[3], radius, CORNER_TOP_RIGHT, false, arcSegments));
              path.add(sPoints[4]);
              graph.setPath(edgeArr[i], path);
            } else {
              double offset = i*gap;
              NodeList2 path = new NodeList2();
              path.add(new Point2 (xMax - xOffset - offset, yMax));
              path.add(new Point2 (xMax - xOffset - offset, yMax + bottomLabel + offset));
              path.add(new Point2 (xMax + rightLabel + offset, yMax + bottomLabel + offset));
              path.add(new Point2 (xMax + rightLabel + offset,  yMax - yOffset - offset));
              path.add(new Point2 (xMax, yMax - yOffset - offset));
              graph.setPath(edgeArr[i], path);
            }
          }
        }
      }
    }
  }

  private NodeList2 createCornerArc(Point2 cornerPoint, double radius, int corner, boolean swapEndPoints, int arcSegments) {
    NodeList2 result = new NodeList2();
    // A sharp corner keeps the original corner point, so arcSegments of 0 or 1 turns spread loops
    // into plain rectangles.
    if(arcSegments < 2) {
      result.add(cornerPoint);
    } else {
      if(corner == CORNER_TOP_RIGHT) {
        // The circle's center lies r inside the turn on both axes, so the arc's end points touch
        // the two segments that meet at cornerPoint.
        return createArcPoints(CORNER_TOP_RIGHT, cornerPoint.offset(-radius, radius), radius,  swapEndPoints, arcSegments);
      } else if(corner == CORNER_TOP_LEFT) {
        return createArcPoints(CORNER_TOP_LEFT, cornerPoint.offset(radius, radius), radius,  swapEndPoints, arcSegments);
      } else if(corner == CORNER_BOTTOM_LEFT) {
        return createArcPoints(CORNER_BOTTOM_LEFT, cornerPoint.offset(radius, -radius), radius,  swapEndPoints, arcSegments);
      } else if(corner == CORNER_BOTTOM_RIGHT) {
        return createArcPoints(CORNER_BOTTOM_RIGHT, cornerPoint.offset(-radius, -radius), radius,  swapEndPoints, arcSegments);
      }
      if(swapEndPoints) result.reverse();
    }
    return result;
  }

  /**
   * Returns one of the corner constants (CORNER_TOP_RIGHT, CORNER_TOP_LEFT, CORNER_BOTTOM_LEFT, CORNER_BOTTOM_RIGHT).
   * The corner is the one toward which the fewest of the other edges are directed.
   * @param graph the graph to use
   * @param node the node the self-loop belongs to
   * @return the corner that is most convenient to start
   */
  private int findBestSide(LayoutGraph graph, Node node) {
    // Counts, per quadrant around the node's center, how many other edges leave the node there.
    Point2 nodeCenter = graph.getPoint(node);
    NodeRectangle layout = graph.getBox(node);
    int [] directions = new int [4]; // one counter for each corner
    for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      // Loops that are about to be routed are skipped because their paths are about to be
      // replaced; kept loops still count.
      if(ec.edge().isSelfLoop() && shouldLayoutEdge(graph,  ec.edge())) continue;
      boolean isSource = (ec.edge().getSource() == node);

      // At the source end the edge's first point and its successor give the direction in which it
      // leaves; at the target end the last point and its predecessor are used.
      NodeList2 path = new NodeList2(graph.getPath(ec.edge()).getPoints());
      Point2 insidePoint = (Point2) (isSource ? path.peekFirst() : path.peekLast());
      Point2 outsidePoint = (Point2) (isSource ? path.get(1) : path.get(path.size()-2));
      Point2 intersectPoint = intersectWithBounds(layout,insidePoint, outsidePoint);
      // If the segment doesn't cross the node's box, for example because both points lie inside or
      // outside, the end point itself stands in for the crossing.
      if(intersectPoint == null) {
        intersectPoint = insidePoint;
      }
      double xGr = intersectPoint.getX() - nodeCenter.getX();
      double yGr = intersectPoint.getY() - nodeCenter.getY();
      // Since y grows downward, positive y means below the center; a crossing exactly on the
      // horizontal or vertical center line falls into bottom left.
      if(xGr > 0 && yGr > 0) {
        ++directions[CORNER_BOTTOM_RIGHT];
      } else if(xGr > 0 && yGr < 0) {
        ++directions[CORNER_TOP_RIGHT];
      } else if (xGr < 0 && yGr < 0) {
        ++directions[CORNER_TOP_LEFT];
      } else {
        ++directions[CORNER_BOTTOM_LEFT];
      }
    }

    // Strict comparisons keep the earlier corner on ties, in the order top right, top left, bottom
    // left, bottom right, so a node with no other edges gets top right.
    int temp = CORNER_TOP_RIGHT;
    if(directions[CORNER_TOP_LEFT] < directions[temp])
      temp = CORNER_TOP_LEFT;
    if(directions[CORNER_BOTTOM_LEFT] < directions[temp])
      temp = CORNER_BOTTOM_LEFT;
    if(directions[CORNER_BOTTOM_RIGHT] < directions[temp])
      temp = CORNER_BOTTOM_RIGHT;

    return temp;
  }



  // returns where the segment from p1 (inside) to p2 (outside) leaves the bounds, or null
  private static Point2 intersectWithBounds(NodeRectangle bounds, Point2 p1, Point2 p2) {
    // Clipping needs p1 inside and p2 outside; otherwise null tells findBestSide to fall back to
    // the end point.
    if(bounds.contains(p1) && !bounds.contains(p2)) {
      Point2D.Double p = clipSegmentToRect(bounds.x, bounds.y, bounds.getWidth(), bounds.getHeight(), p1.x, p1.y, p2.x, p2.y, null);
      return new Point2(p.x, p.y);
    }
    return null;
  }

  private static Point2D.Double clipSegmentToRect(double x, double y, double width, double height,
                                                  double x1, double y1, double x2, double y2,
                                                  Point2D.Double clip)
  {
    if (clip == null) {
      clip = new Point2D.Double();
    }
    // the start point lies inside of the rectangle
    if (x1 >= x && y1 >= y && x1 <= x+width && y1 <= y+height) {
      // The result is where the ray from (x1, y1) toward (x2, y2) meets the border; vertical and
      // horizontal rays are handled apart to avoid dividing by zero.
      double dx = x2 - x1;
      double dy = y2 - y1;
      if (dx == 0) { // vertical line
        if (dy < 0) { //it points upwards
          clip.x = x1;
          clip.y = y;
        } else { // it points downwards
          clip.x = x1;
          clip.y = y + height;
        }
      } else if (dy == 0) { // horizontal line
        if (dx < 0) { //it points leftwards
          clip.x = x;
          clip.y = y1;
        } else { // it points rightwards
          clip.x = x + width;
          clip.y = y1;
        }
      } else {
        // For a rightward ray, y at the right edge decides the side: in box (0, 0, 10, 10) from
        // (5, 5) to (20, 8), m = 0.2 and yy = 6, which lies within 0..10, so the exit is (10, 6).
        // If yy is above the top, the ray leaves through the top edge, and if below, through the
        // bottom edge.
        double m = dy/dx;
        if (dx > 0) {
          double yy = y1 + m * (x + width - x1);
          if (yy < y) { // top
            clip.x = x1 + (y-y1)/m;
            clip.y = y;
          } else if (yy <= y + height) { // right
            clip.x = x + width;
            clip.y = yy;
          } else { // bottom
            clip.x = x1 + (y+height-y1)/m;
            clip.y =  y+height;
          }
        } else {
          // A leftward ray is tested the same way at the left edge.
          double yy = y1 + m * (x - x1);
          if (yy < y) { // top
            clip.x = x1 + (y-y1)/m;
            clip.y = y;
          } else if (yy <= y + height) { // left
            clip.x = x;
            clip.y = yy;
          } else { //bottom
            clip.x = x1 + (y+height-y1)/m;
            clip.y = y+height;
          }
        }
      }
    } else {
      // A start point outside the box is returned unchanged.
      clip.x = x1; //the start point is outside
      clip.y = y1;
    }
    return clip;
  }

  private boolean shouldLayoutEdge(LayoutGraph graph, Edge e) {
    // ignoreOtherEdges keeps every loop. Without recorded positions every loop is routed;
    // otherwise the keep provider's boolean decides per edge.
    if(ignoreOtherEdges) return false;
    if(originalPoints == null) return true;
    NodeMap2 keepLayout = graph.getDataProvider(keepLayoutKey);
    return keepLayout == null || !keepLayout.getBool(e);
  }

  private void removeSelfLoops(LayoutGraph graph) {
    // Each self-loop is queued before it is removed so that restoreSelfLoops can bring it back.
    for(EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
      if(ec.edge().isSelfLoop()) {
        pendingEdges.appendEdge(ec.edge());
        graph.removeEdge(ec.edge());
      }
    }
  }

  private void restoreSelfLoops(LayoutGraph graph) {
    // Edges come back in the order they were removed, which leaves the list empty for the next
    // call.
    while(!pendingEdges.isEmpty()) {
      graph.restoreEdge(pendingEdges.removeFirst());
    }
  }

  /**
   * If true, no self-loop gets a new path; self-loops are only moved along with their nodes.
   */
  public boolean isIgnoreOtherEdges()
  {
    return ignoreOtherEdges;
  }

  /**
   * If true, no self-loop gets a new path; self-loops are only moved along with their nodes.
   */
  public void setIgnoreOtherEdges(boolean ignoreOtherEdges)
  {
    this.ignoreOtherEdges = ignoreOtherEdges;
  }
}
