package dalrarel.layout.labeling;

import app.collections.NodeList2;
import dalrarel.graph.geom.Size;
import dalrarel.graph.geom.Geometry;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.Segment;
import dalrarel.layout.geom.Vector2;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.lib.layout.EdgeLabelLayoutImpl;

/**
 * A label placing mode for orthogonal layout styles that can place labels near line-ends and
 * line-bends along all segment sides. Furthermore, this mode can place edge labels rather flexibly
 * by taking edge label alignment and rotation into account while balancing the `perpendicular'
 * distance for labels of arbitrary size.
 */
public class OrthogonalLabelPlacer implements EdgeLabelModel
{
  /**
   * The edge label is centered on the edge line segment.
   * @see #getMode()
   */
  public static final byte POSITION_CENTER = (byte)0x00;

  /**
   * @see #getMode()
   */
  public static final byte POSITION_START = (byte)0x01;

  /**
   * @see #getMode()
   */
  public static final byte POSITION_END = (byte)0x02;


  private static final double NODE_MARGIN = 5;
  private static final double EPSILON = 1e-4;
  private static final double TINY_EPSILON = 1e-6;

  private static final byte SIDE_BOTTOM = 0;
  private static final byte SIDE_TOP = 1;
  private static final byte SIDE_LEFT = 2;
  private static final byte SIDE_RIGHT = 3;

  private double offset = NODE_MARGIN;
  private boolean inverted = true;
  private boolean alignToSegment = true;
  private boolean debugMode = false;
  private double rotationAngle = 0.0d;

  private byte mode;

  private static final Vector2 BASE_DIRECTION = new Vector2(1,0);

  /**
   * Creates a new edge label instance for the given mode. The parameter <code>mode</code>
   * must be one of the <code>POSITION_XXX</code> constants defined in this class.
   */
  public OrthogonalLabelPlacer(byte mode) {
    this.mode = mode;
  }

  /**
   * Returns the mode of this label model, one of {@link #POSITION_CENTER},
   * {@link #POSITION_START} or {@link #POSITION_END}.
   *
   * @return the mode of this label model.
   */
  public byte getMode() {
    return mode;
  }

  /**
   * The inverted mode is used to specify whether or not the
   * label should be put on the inside or on the outside of the bend.
   * @return true if the mode is inverted, false otherwise
   * @see #setInverted(boolean)
   */
  public boolean isInverted() {
    return inverted;
  }

  /**
   * Sets the inverted mode.
   * @param value the new value of the inverted mode
   * @see #isInverted()
   */
  public void setInverted(final boolean value) {
    inverted = value;
  }

  /**
   * Gets the offset used by this label model.
   * @return the offset used by this label model.
   */
  public double getOffset()
  {
    return offset;
  }

  /**
   * Sets the offset used by this label model.
   * @param offset the offset used by this label model.
   */
  public void setOffset(double offset) {
    this.offset = offset;
  }


  /**
   * Gets the alignment state for edge labels
   * @return true, if labels are aligned to edge segment orientation
   * @see #setAlignToSegment(boolean)
   */
  public boolean isAlignToSegment() {
    return alignToSegment;
  }

  /**
   * Sets the alignment state for edge labels
   * @param alignToSegment true, if labels are aligned to edge segment orientation
   * @see #isAlignToSegment()
   */
  public void setAlignToSegment(boolean alignToSegment) {
    this.alignToSegment = alignToSegment;
  }


  /**
   * Gets the debug state
   * @return true, if this model is in debug mode, false otherwise
   */
  public boolean isDebugMode() {
    return debugMode;
  }

  /**
   * Sets the debug state
   * @param debugMode true, if this model is in debug mode, false otherwise
   */
  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * The label angle
   * @return the label angle.
   */
  public double getRotationAngle()
  {
    return rotationAngle;
  }

  /**
   * Sets the label angle
   * @param rotationAngle the label angle.
   */
  public void setRotationAngle(double rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  /**
   * Creates a default position for a label. The default
   * implementation creates a new {@link LabelPosition} instance.
   */
  public Object createDefaultPosition() {
    // Segment 0, at its start, on the regular side.
    return new LabelPosition (0, 0.0d, false);
  }

  /**
   * Places an edge label for the given edge layout.
   *
   * @param labelBox the label bounds
   * @param layout   the edge layout
   * @param source   the source node layout
   * @param target   the target node layout
   */
  public OrientedRect placeEdgeLabel(final Size labelBox, final EdgeLayout layout, final NodeLayout source, final NodeLayout target, Object position) {
    boolean guard = LayoutGraph.GUARD;
    final LabelPosition placement = position != null ? (LabelPosition)position : (LabelPosition) createDefaultPosition();
    final int index = placement.getIndex ();
    final double position1 = placement.getPosition ();
    final boolean reversed = placement.isReversed();

    final OrientedRect result = new OrientedRect(new Point2(0.0,0.0), labelBox);
    // Without segment alignment, the label keeps only the fixed rotation. 2π - angle turns the
    // rotation the other way.
    result.setAngle(2*Math.PI - rotationAngle);
    final EdgePath route = GroupPlacer.computeRoute (layout, source, target, 0);

    int routeIndex;
    // Only a route with two or more distinct points has a usable segment. Shorter or collapsed
    // routes go to the fallback branch below.
    if(route.getPointCount() >= 2 && !(route.getPointCount() == 2 && (Point2.distance(route.getFirstPoint(), route.getLastPoint()) < EPSILON))) {
      if(index < 0) {
        // A negative index counts segments back from the route end: with 4 points, -1 gives 4-1-1
        // = 2, the last segment. Values reaching past the start are clamped to segment 0.
        routeIndex = Math.max(0, route.getPointCount() - 1 + index);
        if(guard) {
          routeIndex = Math.min(route.getPointCount() - 2, index);
        }
      } else {
        // Non-negative indices above the last segment are clamped to it, so a stored index still
        // resolves after the route has lost points.
        routeIndex = Math.min(route.getPointCount() - 2, index);
      }

      Segment segment = route.getSegment(routeIndex);
      if(segment == null) {
        NodeRectangle bounds = result.getBounds();
        // place at upper left corner of the source node
        result.setCenter(source.getX() + bounds.width * 0.5d, source.getY() + bounds.height * 0.5d);

        if(isDebugMode()) {
          GroupPlacer.logLabel(result);
        }
        return result;
      }

      Point2 src = segment.getStart();
      Point2 dest = segment.getEnd();

      final double currentDistance = segment.getLength();
      // A zero-length segment has no direction. A tiny step is faked toward the line between the
      // two end points, so angle and side computations stay defined.
      if(currentDistance == 0.0d) {
        // zero length segment - create pseudo direction vector
        double dx = (source.getX() + source.getWidth() * 0.5d + layout.getSourcePoint().x) - (target.getX() + target.getWidth() * 0.5d + layout.getTargetPoint().x);
        double dy = (source.getY() + source.getHeight() * 0.5d + layout.getSourcePoint().y) - (target.getY() + target.getHeight() * 0.5d + layout.getTargetPoint().y);
        // If both end points coincide as well, the x axis is used as the direction, because the
        // norm below would otherwise divide by zero.
        if(dx == 0.0d && dy == 0.0d && !guard) {
          dest = new Point2(src.x + TINY_EPSILON, src.y);
        } else {
          double norm = Math.sqrt(dx * dx + dy * dy);
          dest = new Point2(src.x + TINY_EPSILON * dx / norm, src.y + TINY_EPSILON * dy / norm);
        }
        segment = new Segment(src, dest);
      }

      if(alignToSegment) {
        // Aligned labels follow the segment direction, minus the user rotation, kept in [0, 2π].
        result.setAngle(normalizeAngle(Vector2.angleBetween(segment.getDirection(), BASE_DIRECTION)  - rotationAngle));
      }

      // calculate the relative offset for the edge label used for the currently considered segment
      double currentOffset = 0;
      if(mode != POSITION_CENTER) {
        // The reversed flag picks the side of the segment by sign. Center mode ignores the offset
        // entirely.
        currentOffset = reversed ? -offset : offset;
      }

      // interpolate the start position on the source segment
      final OrientedRect sourceRect = new OrientedRect(result);
      // Only the first segment can touch the source node, so only there is a start point near the
      // node placed beside the node instead of on the segment.
      if(routeIndex == 0 && isNearBounds(source, src, NODE_MARGIN))
      {
        placeLabelAtSource(sourceRect, segment, source, currentOffset);
        if (guard) {
          positionLabelOnSegment(sourceRect, segment, src, currentOffset);
        }
      } else
        positionLabelOnSegment(sourceRect, segment, src, currentOffset);

      // interpolate the end position on the target segment
      final OrientedRect targetRect = new OrientedRect(result);
      // Likewise, only the last segment can end at the target node.
      if(routeIndex < route.getPointCount() - 2 || !isNearBounds(target, dest, NODE_MARGIN)) {
        positionLabelOnSegment(targetRect, segment, dest, currentOffset);
      } else {
        placeLabelAtTarget(targetRect, segment, target, currentOffset);
        if (guard) {
          positionLabelOnSegment(targetRect, segment, dest, currentOffset);
        }
      }

      // Linear interpolation between the start and end candidates on the segment: 0 gives the
      // start candidate, 1 the end, 0.5 the midpoint of both centers.
      double x = sourceRect.getCenterX() * (1.0d - position1) + targetRect.getCenterX() * position1;
      double y = sourceRect.getCenterY() * (1.0d - position1) + targetRect.getCenterY() * position1;
      result.setCenter(new Point2(x, y));
    } else {
      Point2 src;
      if(route.getPointCount() < 2) {
        // place near the upper left corner of the source node
        NodeRectangle bounds = result.getBounds();
        result.setCenter(source.getX() + bounds.width * 0.5d, source.getY() + bounds.height * 0.5d);
        if (guard) {
          src = route.getFirstPoint();
          result.setCenter(src.x, src.y);
        }
      }
      // position label at the first route point
      else {
        src = route.getFirstPoint();
        result.setCenter(src.x, src.y);
      }
    }

    if(isDebugMode()) {
      GroupPlacer.logLabel(result);
    }
    return result;
  }

  /**
   * Computes a list of label placements for an edge label in for the given edge layout of
   * this label model.
   *
   * @param labelModel the label model
   * @param layout     the edge layout
   * @param source     the source node layout
   * @param target     the target node layout
   * @return a NodeList2 of LabelCandidate instances.
   */
  public NodeList2 computeLabelPositions(final EdgeLabelLayout labelModel, final EdgeLayout layout, final NodeLayout source, final NodeLayout target) {
    boolean guard = LayoutGraph.GUARD;
    final NodeList2 result = new NodeList2();
    
    // Center labels are flagged reversed on their candidates, and all other modes are not.
    final boolean reverse = (mode == POSITION_CENTER);
    
    // determine the points of the edge route
    final EdgePath route = GroupPlacer.computeRoute(layout, source, target, 0);
    final Point2[] r = route.getPoints();
    // Degenerate routes produce exactly one candidate, stored with the default position, so
    // placeEdgeLabel falls back the same way.
    if(r.length < 2 || (r.length == 2 && (Point2.distance(r[0], r[1]) < EPSILON))) {
      // degenerate route: less than two points or both points (almost) coincide
      final OrientedRect defaultLabelBox = new OrientedRect(labelModel.getOrientedBox());
      if(r.length < 2) {
        defaultLabelBox.setCenter(source.getX() + defaultLabelBox.getWidth() * 0.5d, source.getY() - defaultLabelBox.getHeight() * 0.5d);
        if (guard) {
          defaultLabelBox.setCenter(r[0].x, r[0].y);
        }
      } else {
        defaultLabelBox.setCenter(r[0].x, r[0].y);
      }
      result.add(new LabelCandidate(defaultLabelBox, createDefaultPosition(), labelModel, reverse));
      return result;
    }

    for(int sourceIdx = 0; sourceIdx < r.length - 1; sourceIdx++) {
      Point2 src = r[sourceIdx];
      Point2 dest = r[sourceIdx + 1];

      // zero length segment - create pseudo direction vector
      if(src.equals(dest)) {
        final double dx = (source.getX() + source.getWidth() * 0.5d + layout.getSourcePoint().x) - (target.getX() + target.getWidth() * 0.5d + layout.getTargetPoint().x);
        final double dy = (source.getY() + source.getHeight() * 0.5d + layout.getSourcePoint().y) - (target.getY() + target.getHeight() * 0.5d + layout.getTargetPoint().y);
        if(dx == 0.0d && dy == 0.0d && !guard) {
          dest = new Point2(src.x + EPSILON, src.y);
        } else {
          final double norm = Math.sqrt(dx * dx + dy * dy);
          dest = new Point2(src.x + EPSILON * dx / norm, src.y + EPSILON * dy / norm);
        }
      }

      // determine candidate positions on current segment
      Segment segment = new Segment(src, dest);
      
      double angle = 2*Math.PI - rotationAngle;;
      if(alignToSegment) {
        angle = normalizeAngle(Vector2.angleBetween(segment.getDirection(), BASE_DIRECTION) - rotationAngle);
      }

      // Segment indices in the first half stay non-negative; later ones are counted back from the
      // route end as negatives. With 5 points (4 segments), (5-2)/2 = 1, so segments 0..1 keep 0
      // and 1 while segments 2..3 become -2 and -1.
      int i = sourceIdx > (r.length - 2)/2 ? sourceIdx + 1 - r.length : sourceIdx;

      // calculate the relative offset for the edge label used for the currently considered segment
      double currentOffset = mode == POSITION_CENTER ? 0.0d : offset;

      // interpolate the start position on the source segment
      final OrientedRect sourceRect = new OrientedRect(labelModel.getOrientedBox());
      sourceRect.setAngle(angle);
      if(sourceIdx == 0 && isNearBounds(source, src, NODE_MARGIN)) {
        placeLabelAtSource(sourceRect, segment, source, currentOffset);        
        if (guard) {
          positionLabelOnSegment(sourceRect, segment, src, currentOffset);
        }
      } else
        positionLabelOnSegment(sourceRect, segment, src, currentOffset);
      LabelPosition placement = new LabelPosition(i, 0.0d, false);
      result.add(new LabelCandidate(sourceRect, placement, labelModel, reverse));

      // interpolate the end position on the target segment
      final OrientedRect targetRect = new OrientedRect(labelModel.getOrientedBox());
      targetRect.setAngle(angle);
      if(sourceIdx < r.length - 2 || !isNearBounds(target, dest, NODE_MARGIN)) {
        positionLabelOnSegment(targetRect, segment, dest, currentOffset);        
      } else {
        placeLabelAtTarget(targetRect, segment, target, currentOffset);          
        if (guard) {
          positionLabelOnSegment(targetRect, segment, dest, currentOffset);
        }
      }
      placement = new LabelPosition(i, 1.0d, false);
      result.add(new LabelCandidate(targetRect, placement, labelModel, reverse));

      // we "pretend" to use center positions along the line segments connecting the two label
      // candidate positions computed above...
      addLabelPositions(result, labelModel, sourceRect, targetRect, segment, sourceIdx, false);

      // Only start mode also offers mirrored candidates on the opposite side of each segment.
      // These are stored with reversed=true so placeEdgeLabel negates the offset.
      if(mode == POSITION_START) {
        // we can also place edge labels on the "other side" of the edges
        final OrientedRect sourceRect2 = new OrientedRect(labelModel.getOrientedBox());
        sourceRect2.setAngle(angle);
        if(sourceIdx == 0 && isNearBounds(source, src, NODE_MARGIN)) {
          placeLabelAtSource(sourceRect2, segment, source, -offset);
          if (guard) {
            positionLabelOnSegment(sourceRect2, segment, src, -offset);
          }
        } else
          positionLabelOnSegment(sourceRect2, segment, src, -offset);
        LabelPosition placement2 = new LabelPosition(i, 0.0d, true);
        result.add(new LabelCandidate(sourceRect2, placement2, labelModel));

        final OrientedRect targetRect2 = new OrientedRect(labelModel.getOrientedBox());
        targetRect2.setAngle(angle);
        if(sourceIdx < r.length - 2 || !isNearBounds(target, dest, NODE_MARGIN)) {
          positionLabelOnSegment(targetRect2, segment, dest, -offset);
        } else {
          placeLabelAtTarget(targetRect2, segment, target, -offset);
          if (guard) {
            positionLabelOnSegment(targetRect2, segment, dest, -offset);
          }
        }
        LabelPosition placement3 = new LabelPosition(i, 1.0d, true);
        result.add(new LabelCandidate(targetRect2, placement3, labelModel));

        addLabelPositions(result, labelModel, sourceRect2, targetRect2, segment, i, true);
      }
      if (guard) {
        break;
      }
    }

    return result;
  }

  private void addLabelPositions(final NodeList2 result, final EdgeLabelLayout labelModel, final OrientedRect sourceRect1, final OrientedRect targetRect1, final Segment segment, final int i, final boolean reversed) {
    boolean guard = LayoutGraph.GUARD;
    final Size size = labelModel.getOrientedBox().getSize();
    if(size.getWidth() != 0 && size.getHeight() != 0) {
      final double dist1;
      final double dist2;
      final double dist;
      int count;
      int index;
      final Segment sourceSegment;
      final Segment targetSegment;

      Point2[] sq = OrientedRect.getCorners(sourceRect1);
      index = closestPointIndex(sq, segment);
      Point2 pnx = index > 0 ? sq[index - 1] : sq[3];
      Segment sourceSegment1 = new Segment(sq[index], pnx);
      pnx = index < 3 ? sq[index + 1] : sq[0];
      Segment sourceSegment2 = new Segment(sq[index], pnx);

      Point2[] tq = OrientedRect.getCorners(targetRect1);
      pnx = mapPointToSegment(tq[index], sourceSegment1, sq[index]);
      dist1 = Point2.distance(sq[index], pnx);
      // How many whole extra labels fit between source and target candidates along this corner
      // edge, after reserving room for one label. A span of 50 with a label extent of 10 yields
      // floor(40/10) = 4.
      int count1 = (int)Math.floor((dist1 - sourceSegment2.getLength()) / sourceSegment2.getLength());

      pnx = mapPointToSegment(tq[index], sourceSegment2, sq[index]);
      dist2 = Point2.distance(sq[index], pnx);
      int count2 = (int)Math.floor((dist2 - sourceSegment1.getLength()) / sourceSegment1.getLength());

      if(count1 >= count2) {
        count = count1;
        dist = dist1;
        sourceSegment = sourceSegment1;
        targetSegment = sourceSegment2;
        }
        else {
        count = count2;
        dist = dist2;
        sourceSegment = sourceSegment2;
        targetSegment = sourceSegment1;
      }

      // An even count would leave no candidate exactly in the middle, so it is raised to the next
      // odd number.
      if(count > 0 && count % 2 == 0) {
        // avoid overlapping center label
        ++count;
      }

      // The gap between neighboring labels: the span minus the room of count+1 labels, divided
      // over count+1 gaps. With dist 100, label extent 10 and count 3, that is (100-40)/4 = 15.
      final double length = (dist - (count + 1) * targetSegment.getLength()) / (count + 1);
      final Vector2 v1 = segment.getDirection();
      v1.normalize();
      final Vector2 v2 = targetSegment.getDirection();
      v2.normalize();
      v2.scale(length + targetSegment.getLength());

      final Point2 l2 = Vector2.offsetPoint(sourceRect1.getCenter(), v2);
      // Projects the step back onto the edge direction. If the lines are parallel and no
      // intersection exists, the unprojected point is used instead.
      Point2 l1 = mapPointBetweenSegments(l2, sourceSegment, sourceRect1.getCenter(), segment);
      if(l1 == null) {
        l1 = l2;
      }
      v1.scale(Point2.distance(sourceRect1.getCenter(), l1));

      Point2 lastCenter = sourceRect1.getCenter();
      double total = Point2.distance(sourceRect1.getCenter(), targetRect1.getCenter());
      boolean reversed2 = mode == POSITION_CENTER;

      Point2 pos;
      for(int pi = 0; pi < count; ++pi) {
        OrientedRect recPos = new OrientedRect(sourceRect1);
        pos = Vector2.offsetPoint(lastCenter, v1);
        double percent = Point2.distance(sourceRect1.getCenter(), pos);
        recPos.setCenter(pos);
        LabelPosition locator = new LabelPosition(i, percent / total, reversed);
        result.add(new LabelCandidate(recPos, locator, labelModel, reversed2));
        lastCenter = pos;
        if (guard) {
          break;
        }
      }

      // With an odd positive count, the loop above already produced a middle candidate, so the
      // explicit 0.5 candidate would duplicate it.
      if (count > 0 && !guard) {
        // an odd count already yields a candidate in the middle
        return;
      }

      OrientedRect recPos = new OrientedRect(sourceRect1);
      recPos.setAnchor(Point2.midpoint(targetRect1.getAnchor(), sourceRect1.getAnchor()));
      LabelPosition locator = new LabelPosition(i, 0.5d, reversed);
      result.add(new LabelCandidate(recPos, locator, labelModel, reversed2));
    }
  }


  /**
   * True when p lies strictly inside the node bounds grown by d on every side.
   */
  private static boolean isNearBounds(NodeLayout nl, Point2 p, double d) {
    return nl.getX() - d < p.x && nl.getX() + nl.getWidth() + d > p.x && nl.getY() - d < p.y && nl.getY() + nl.getHeight() + d > p.y;
  }


  public Object findLabelPlacement(final OrientedRect labelBounds, final EdgeLayout layout, final NodeLayout source, final NodeLayout target) {
    // Rejects unusable bounds before building candidates from them.
    if(GroupPlacer.isInvalidBounds(labelBounds)) {
      throw new IllegalArgumentException("Invalid label bounds: " + labelBounds);
    }

    EdgeLabelLayoutImpl model = new EdgeLabelLayoutImpl();
    model.setLabel(labelBounds);
    final NodeList2 candidates = computeLabelPositions(model, layout, source, target);
    if(candidates.isEmpty()) {
      return createDefaultPosition();
    } else {
      // choose the "best" position
      final LabelCandidate best = LabelInfo.selectBest(candidates, labelBounds.getAnchor());
      // The stored position of the candidate best suited to the given anchor, or the default if
      // none qualifies.
      return best != null ? best.getValue() : createDefaultPosition();
    }
  }

  /** The edge label model's name for {@link #findLabelPlacement}. */
  public Object createModelParameter(OrientedRect box, EdgeLayout layout, NodeLayout source, NodeLayout target) {
    return findLabelPlacement(box, layout, source, target);
  }

  /** The edge label model's name for {@link #placeEdgeLabel}. */
  public OrientedRect getLabelPlacement(Size size, EdgeLayout layout, NodeLayout source, NodeLayout target, Object position) {
    return placeEdgeLabel(size, layout, source, target, position);
  }

  /** The edge label model's name for {@link #computeLabelPositions}. */
  public NodeList2 getLabelCandidates(EdgeLabelLayout label, EdgeLayout layout, NodeLayout source, NodeLayout target) {
    return computeLabelPositions(label, layout, source, target);
  }



  /**
   * Brings an angle into [0, 2π]. Only one negative turn is undone, so inputs below -2π stay
   * negative.
   */
  private static double normalizeAngle(double a) {
    boolean guard = LayoutGraph.GUARD;
    if(a < 0) {
      a += Math.PI*2d;
    }
    while(a > Math.PI*2d) {
      a -= Math.PI*2d;
      if (guard) {
        return a;
      }
    }
    return a;
  }

  private static byte classifySegmentSide(Segment segment) {
    double angle = Vector2.angleBetween(segment.getDirection(), BASE_DIRECTION);
    // Angles come from angleBetween against the x axis, in [0, 2π). Each quarter-circle sector
    // centered on an axis maps to one node side.
    if(angle >= Math.PI*0.25d && angle < (Math.PI*0.75d)) {
      return SIDE_BOTTOM;
    }
    if(angle >= (Math.PI*0.75d) && angle < (Math.PI*1.25d)) {
      return SIDE_LEFT;
    }
    if(angle >= (Math.PI*1.25d) && angle < (Math.PI*1.75d)) {
      return SIDE_TOP;
    }
    return SIDE_RIGHT;
  }

  private static byte classifyPerpendicularSide(Segment segment) {
    double angle = Vector2.angleBetween(segment.getDirection(), BASE_DIRECTION);
    if(angle >= Math.PI*0.25d && angle < (Math.PI*0.75d)) {
      // bottom
      if(angle <= Math.PI*0.5d) {
        return SIDE_RIGHT;
      }
      return SIDE_LEFT;
    }
    if(angle >= (Math.PI*0.75d) && angle < (Math.PI*1.25d)) {
      // left
      if(angle <= Math.PI) {
        return SIDE_BOTTOM;
      }
      return SIDE_TOP;
    }
    if(angle >= (Math.PI*1.25d) && angle < (Math.PI*1.75d)) {
      // top
      if(angle <= Math.PI*1.5d) {
        return SIDE_LEFT;
      }
      return SIDE_RIGHT;
    }
    // right
    if(angle <= Math.PI) {
      return SIDE_BOTTOM;
    } else {
      return SIDE_TOP;
    }
  }


   private void positionLabelOnSegment(OrientedRect labelBox, Segment seg, Point2 pos, double offset) {
    boolean guard = LayoutGraph.GUARD;
    if(POSITION_CENTER == getMode()) {
      labelBox.setCenter(pos.x, pos.y);
      if (!guard) {
        return;
      }
    }

     Vector2 dp = Vector2.perpendicular(seg.getDirection());
     if (inverted) {
       // Signed zero counts too: -0.0 is negative here, so a reversed zero offset still flips
       // sides.
       if (isNegativeAngle(offset)) {
         // rotate around for 180°
         dp = new Vector2(-dp.getX(), -dp.getY());
       }
     }

     if (!inverted || guard && isNegativeAngle(offset)) {
       double angle = Vector2.angleBetween(BASE_DIRECTION, dp);
       if(angle == 2*Math.PI) {
         angle = 0;
       }
       // differentiate angles also by sign, i.e. sides, and rotate for 180° when on the "wrong" side
       if((angle >= Math.PI && isNegativeAngle(offset)) ||
          (angle < Math.PI && isPositiveAngle(offset))) {
         dp = new Vector2(-dp.getX(), -dp.getY());
       }
     }
     // this works for offsets == 0 as well and makes sure everything is inside the label bounds.
     dp.scale(Math.abs(offset) + labelBox.getWidth () + labelBox.getHeight ());
     Point2 tp = Vector2.offsetPoint(pos, dp);

     labelBox.setCenter(tp.x, tp.y);

     // fix position to be on the correct side of this segment, but outside of the label rect.
     Point2[] corners = OrientedRect.getCorners(labelBox);
     double dist = Double.MAX_VALUE;
     for(int i = 0; i < corners.length; ++i) {
         dist = Math.min(dist, distanceToSegment(seg, corners[i]));
         if (guard) {
           break;
         }
     }

     // Moves back toward the segment by the nearest corner's distance minus |offset|. This leaves
     // a gap of exactly |offset| between the segment line and the closest corner.
     dp = new Vector2(-dp.getX(), -dp.getY());
     dp.normalize();
     dp.scale(dist - ((Math.abs(offset))));
     tp = Vector2.offsetPoint(tp, dp);

     labelBox.setCenter(tp.x, tp.y);
  }

  private void placeLabelAtTarget(final OrientedRect targetRect, final Segment segment, final NodeLayout target, double offset) {
    placeLabelNearNode(targetRect, segment.getEnd(), segment.getStart(), target, false, offset);
   }

   private void placeLabelAtSource(final OrientedRect sourceRect, final Segment segment, final NodeLayout source, double offset) {
    placeLabelNearNode(sourceRect, segment.getStart(), segment.getEnd(), source, true, offset);
 }


   private void placeLabelNearNode(final OrientedRect targetRect, final Point2 start, final Point2 end, final NodeLayout target, final boolean source, double offset) {
     final NodeRectangle bounds = new NodeRectangle(target.getX(), target.getY(), target.getWidth(), target.getHeight());
     final Segment segment = new Segment(start, end);
     byte side = classifySegmentSide(segment);
     Point2 anchor = computeAnchorPoint(side, segment, targetRect, target, source, offset);
     targetRect.setCenter(anchor);

     double measure = OverlapMeasure.measureOverlap(bounds, targetRect);
     NodeRectangle labelRect = targetRect.getBounds();
     // A second try is allowed only for a diagonal segment whose label overlaps the node too
     // little or too much. The segment's far end must also lie beyond the node plus margin and
     // half the label size along the classified side.
     boolean changed2 = Math.abs(start.x - end.x) > EPSILON && Math.abs(start.y - end.y) > EPSILON &&
                           (measure < 2.5d || measure > 6.0d) &&
                           (((side == SIDE_BOTTOM || side == SIDE_TOP) &&
                           (end.x < bounds.getX() - NODE_MARGIN - labelRect.width * 0.5d ||
                            end.x > bounds.getX() + bounds.getWidth() + NODE_MARGIN + labelRect.width * 0.5d)) ||
                          ((side == SIDE_LEFT || side == SIDE_RIGHT) &&
                           (end.y < bounds.getY() - NODE_MARGIN - labelRect.height * 0.5d ||
                            end.y > bounds.getY() + bounds.getHeight() + NODE_MARGIN + labelRect.height * 0.5d)));

     if(changed2) {
       // possibly recalculate anchor and correct it when necessary
       side = classifyPerpendicularSide(segment);
       targetRect.setCenter(computeAnchorPoint(side, segment, targetRect, target, source, offset));
       double newMeasure = OverlapMeasure.measureOverlap(bounds, targetRect);
       // The first anchor is restored if the new one overlaps too little, or if it is worse while
       // the old one was acceptable.
       if(newMeasure < 2.5d || (newMeasure > measure) && (measure > 2.5d)) {
         // reset
         targetRect.setCenter(anchor);
       }
     }
   }


   private Point2 computeAnchorPoint(byte anchorSide, final Segment segment, final OrientedRect targetRect,
                                    final NodeLayout target, final boolean source, double offset) {
    boolean guard = LayoutGraph.GUARD;
     final boolean center = POSITION_CENTER == getMode();
     OrientedRect orientedBox = new OrientedRect(targetRect);
     final Point2 start = segment.getStart();
     final Point2 end = segment.getEnd();
     final double segAngle = Vector2.angleBetween(segment.getDirection(), BASE_DIRECTION);
     NodeRectangle labelRect = orientedBox.getBounds();

     boolean reset2 = false;
     if(anchorSide == SIDE_BOTTOM) {
       if(inverted) {
         reset2 = source && isNegativeAngle(offset) || !source && isPositiveAngle(offset);
         if (guard) {
           reset2 = isPositiveAngle(offset) && segAngle <= 0.5d * Math.PI || isNegativeAngle(offset) && segAngle > 0.5d * Math.PI;
         }
       } else {
         reset2 = isPositiveAngle(offset) && segAngle <= 0.5d * Math.PI || isNegativeAngle(offset) && segAngle > 0.5d * Math.PI;
       }
       double y = target.getY() - NODE_MARGIN - labelRect.getHeight() * 0.5d;
       // The label must not lie beyond the segment end, so the node-side coordinate is clamped to
       // the end point. The same rule applies on the other sides below.
       if(y < end.y) {
         y = end.y;
       }
       // The label starts a full label width off to one side. It is then slid along x until its
       // nearest corner or anchor meets the segment line.
       orientedBox.setCenter(reset2 ? Math.min(start.x, end.x) - labelRect.width : Math.max(start.x, end.x) + labelRect.width, y);

       Point2 sp = center ? orientedBox.getAnchor() : closestPoint(OrientedRect.getCorners(orientedBox), segment);
       Point2 sp2 = getOffsetAlongSegment(segment, sp, 1.0d, 0.0d);
       orientedBox.translate(sp2.x - sp.x, 0.0d);
       if(!center) {
         // Converts the perpendicular offset into an x shift along the segment. A steeper angle
         // needs a longer shift: offset / sin(angle).
         double dist = distanceAlongSegment(segment, new Vector2(1, 0), Math.abs(offset));
         orientedBox.translate(reset2 ? -dist : dist, 0.0d);
       }
     }
     if(anchorSide == SIDE_TOP) {
       if(inverted) {
         reset2 = source && isPositiveAngle(offset) || !source && isNegativeAngle(offset);
         if (guard) {
           reset2 = isPositiveAngle(offset) && segAngle <= 1.5d * Math.PI || isNegativeAngle(offset) && segAngle > 1.5d * Math.PI;
         }
       } else {
         reset2 = isPositiveAngle(offset) && segAngle <= 1.5d * Math.PI || isNegativeAngle(offset) && segAngle > 1.5d * Math.PI;
       }
       double y = target.getY() + target.getHeight() + NODE_MARGIN + labelRect.getHeight() * 0.5d;
       if(y > end.y) {
         y = end.y;
       }
       orientedBox.setCenter(reset2 ? Math.min(start.x, end.x) - labelRect.width : Math.max(start.x, end.x) + labelRect.width, y);

       Point2 sp = center ? orientedBox.getAnchor() : closestPoint(OrientedRect.getCorners(orientedBox), segment);
       Point2 sp2 = getOffsetAlongSegment(segment, sp, 1.0d, 0.0d);
       orientedBox.translate(sp2.x - sp.x, 0.0d);
       if(!center) {
         double dist = distanceAlongSegment(segment, new Vector2(1, 0), Math.abs(offset));
         orientedBox.translate(reset2 ? dist : -dist, 0.0d);
       }
     }
     if(anchorSide == SIDE_LEFT) {
       if(inverted) {
         reset2 = source && isNegativeAngle(offset) || !source && isPositiveAngle(offset);
         if (guard) {
           reset2 = isNegativeAngle(offset);
         }
       } else {
         reset2 = isNegativeAngle(offset);
       }
       double x = target.getX() - NODE_MARGIN - labelRect.getWidth() * 0.5d;
       if(x < end.x) {
         x = end.x;
       }
       orientedBox.setCenter(x, reset2 ? Math.max(start.y, end.y) + labelRect.height : Math.min(start.y, end.y) - labelRect.height);

       Point2 sp = center ? orientedBox.getAnchor() : closestPoint(OrientedRect.getCorners(orientedBox), segment);
       Point2 sp2 = getOffsetAlongSegment(segment, sp, 0.0d, 1.0d);
       orientedBox.translate(0.0d, sp2.y - sp.y);
       if(!center) {
         double dist = distanceAlongSegment(segment, new Vector2(0, 1), Math.abs(offset));
         orientedBox.translate(0.0d, reset2 ? -dist : dist);
       }
     }
     if(anchorSide == SIDE_RIGHT) {
       if(inverted) {
         reset2 = source && isPositiveAngle(offset) || !source && isNegativeAngle(offset);
         if (guard) {
           reset2 = isNegativeAngle(offset);
         }
       } else {
         reset2 = isNegativeAngle(offset);
       }
       double x = target.getX() + target.getWidth() + NODE_MARGIN + labelRect.getWidth() * 0.5d;
       if(x > end.x) {
         x = end.x;
       }
       orientedBox.setCenter(x, reset2 ? Math.max(start.y, end.y) + labelRect.height : Math.min(start.y, end.y) - labelRect.height);

       Point2 sp = center ? orientedBox.getAnchor() : closestPoint(OrientedRect.getCorners(orientedBox), segment);
       Point2 sp2 = getOffsetAlongSegment(segment, sp, 0.0d, 1.0d);
       orientedBox.translate(0.0d, sp2.y - sp.y);
       if(!center) {
         double dist = distanceAlongSegment(segment, new Vector2(0, 1), Math.abs(offset));
         orientedBox.translate(0.0d, reset2 ? dist : -dist);
       }
     }

     // anchor is closer to the segment end: reposition the label at the middle of the segment
     if (Point2.distance(orientedBox.getAnchor(), start) > Point2.distance(orientedBox.getAnchor(), end)) {
       Point2 sp = new Point2((start.x + end.x) / 2d, (start.y + end.y) / 2d);
       if (source) {
         positionLabelOnSegment(orientedBox, segment, sp, offset);
         if (!guard) {
           return orientedBox.getCenter();
         }
       }
       positionLabelOnSegment(orientedBox, new Segment(segment.getEnd(), segment.getStart()), sp, offset);
     }

     return orientedBox.getCenter();
   }

  private static boolean isPositiveAngle(final double a)
  {
    // 0.0 counts as positive and -0.0 as negative, by their bit pattern, so a zero offset still
    // selects a side.
    return a > 0.0d || (a == 0.0d && Double.doubleToLongBits(a) == 0);
  }

  private static boolean isNegativeAngle(final double a)
  {
    return a < 0.0d || (a == 0.0d && Double.doubleToLongBits(a) < 0);
  }

  private static double distanceAlongSegment(Segment segment, Vector2 v, double offset) {
    double angle = Vector2.angleBetween(segment.getDirection(), v);
    // At a right angle, sin is 1 and the offset is used unchanged. Angles above π/2 are mirrored,
    // since only the magnitude matters.
    if(angle == 0.5d * Math.PI) {
      return offset;
    }
    if(angle > Math.PI * 0.5d) {
      angle = Math.PI - angle;
    }
    return offset / Math.sin(angle);
  }


  private static Point2 closestPoint(final Point2[] points, final Segment segment) {
     return points[closestPointIndex(points, segment)];
   }
   private static int closestPointIndex(final Point2[] points, final Segment segment) {
     boolean guard = LayoutGraph.GUARD;
     double minDist = Double.MAX_VALUE;;
     int ret = -1;

     int i;
     double d;
     for(i = 0; i < points.length; ++i) {
         d = distanceToSegment(segment, points[i]);
         if (guard) {
           return d < minDist ? -1 : d == minDist ? 0 : 1;
         }
         if(d < minDist) {
             minDist = d;
             ret = i;
         }
     }

     return ret;
   }

  private static double distanceToSegment(Segment segment, Point2 p) {
    final Point2 src = segment.getStart();
    final Point2 dest = segment.getEnd();
    double x1 = p.x - src.x;
    double y1 = p.y - src.y;
    double x2 = dest.x - src.x;
    double y2 = dest.y - src.y;
    double dot = x1 * x2 + y1 * y2;
    // Squared perpendicular distance: |p-src|² minus the squared projection onto the segment.
    // Rounding can make it slightly negative, so it is clamped before sqrt. This measures to the
    // infinite line, not to the clipped segment.
    double len = x1 * x1 + y1 * y1 - dot * dot / (x2 * x2 + y2 * y2);
    if(len < 0.0d) {
        len = 0.0d;
    }
    return Math.sqrt(len);
  }



  private static Point2 mapPointToSegment(final Point2 pm, final Segment s, final Point2 offset) {
    final double x = pm.getX();
    final double y = pm.getY();
    final Point2 src = s.getStart();
    final Point2 dest = s.getEnd();
    final double dx = dest.getX() - src.getX();
    final double dy = dest.getY() - src.getY();
    final double offx = offset.getX();
    final double offy = offset.getY();
    // Intersects the line through pm, parallel to s, with the perpendicular to s through offset.
    // This gives pm's projection onto that perpendicular.
    return Geometry.intersect(x, y, x + dx, y + dy, offx, offy, offx - dy, offy + dx);
  }

  private static Point2 mapPointBetweenSegments(final Point2 pm, final Segment s, final Point2 source, final Segment target) {
    final double x = pm.getX();
    final double y = pm.getY();
    final Point2 src = s.getStart();
    final Point2 dest = s.getEnd();
    final double dx = dest.getX() - src.getX();
    final double dy = dest.getY() - src.getY();
    final double offx = source.getX();
    final double offy = source.getY();
    final Point2 src2 = target.getStart();
    final Point2 dest2 = target.getEnd();
    return Geometry.intersect(x, y, x + dx, y + dy, offx, offy, offx + (dest2.getX() - src2.getX()), offy + (dest2.getY() - src2.getY()));
  }


   private static Point2 getOffsetAlongSegment(Segment segment, Point2 p, double offx, double offy) {
       Point2 end = segment.getEnd();
       Point2 start = segment.getStart();
       double px = p.getX();
       double py = p.getY();
      // Intersects the segment line with the line through p in direction (offx, offy). Callers
      // pass an axis to slide p horizontally or vertically onto the segment.
      return Geometry.intersect(end.getX(), end.getY(), start.getX(), start.getY(), px, py, px + offx, py + offy);
   }


  /**
   * Identifies a label location: a segment index (negative values count from the route end), a
   * fraction 0..1 along that segment, and whether it sits on the mirrored side.
   */
  public static class LabelPosition {
    private final int index;
    private final double position;
    private final boolean reversed;

    public LabelPosition(final int index, final double position, final boolean reversed) {
      this.index = index;
      this.position = position;
      this.reversed = reversed;
    }

    public int getIndex() {
      return index;
    }

    public double getPosition() {
      return position;
    }

    public boolean isReversed() {
      return reversed;
    }

  }
}
