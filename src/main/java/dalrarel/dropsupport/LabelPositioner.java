/*
 * Snaps a dragged label to alignment lines on a canvas. placeOnNode or placeOnLabel records the
 * target oriented box, sets the placed flag and applies the margin or distance offset.
 * computePosition then builds candidate lines from the owning realizer's center and borders, from
 * the realizer's other visible labels and from the label's own box center. It scores each line
 * within a zoom-scaled tolerance of the dragged point and passes the scored intersections to the
 * inherited choosePosition. Until a place method has run, findPosition returns the requested point
 * unchanged.
 */
package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import app.collections.NodeList2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.FreeLabelModel;
import dalrarel.layout.labeling.LabelModel;

/**
 * 
 * A LabelStrategy that guides the placement of a new label on a Canvas.
 */
public class LabelPositioner extends LabelStrategy {
  /**
   * Set only by placeOnLabel; supplies the box, the distance and the realizer whose labels become
   * candidates.
   */
  private NodeLabel label;
  private NodeRealizer realizer;
  private LabelModel labelModel;
  /**
   * True only between a place call and the next reset; findPosition returns the raw point while it
   * is false.
   */
  private boolean placed;
  private OrientedRect orientedBox;
  /**
   * Offset that placeOnLabel passes to applyOffset; defaults to 5.
   */
  private double distance;
  /**
   * Offset that placeOnNode passes to applyOffset; defaults to 30.
   */
  private double margin;


  /**
   * Creates an object.
   */
  public LabelPositioner() {
    this(null);
  }


  /**
   * Creates an object.
   */
  public LabelPositioner(Canvas view) {
    super(view);
    setMargin(30); 
    setDistance(5);
    this.placed = false;
  }


  /**
   * Deactivates this strategy and resets it.
   * @see LabelStrategy#deactivate()
   */
  public void deactivate() {
    super.deactivate();
    // Clearing the placement here keeps a later activation from snapping against the label or box
    // of an earlier drag.
    resetPlacement();
  }


  /**
   * Resets this strategy.
   */
  private void resetPlacement() {
    // Clears every per-placement field but keeps margin and distance, so configured offsets
    // survive between drags.
    label = null;
    realizer = null;
    labelModel = null;
    placed = false;
    orientedBox = null;
  }


  /**
   * Initializes this strategy with a node to place on.
   */
  public void placeOnNode(final Point2 start, final dalrarel.dropsupport.LabelModel node) {
    // placeOnNode leaves label, realizer and model null, so computePosition skips both model
    // branches and hands an empty list to choosePosition.
    resetPlacement();
    setAnchor(start);
    applyOffset(getMargin());
    computeBox();
    orientedBox = node.getOrientedBox();
    placed = true;
  }


  /**
   * Initializes this strategy with an existing label.
   */
  public void placeOnLabel(final Point2 start, final NodeLabel label) {
    resetPlacement();
    setAnchor(start);
    // Label placement uses the smaller distance offset, while node placement uses the margin.
    applyOffset(getDistance());
    computeBox();
    this.label = label;
    this.realizer = label.getRealizer();
    this.orientedBox = label.getOrientedBox();
    this.labelModel = label.getLabelModel();
    placed = true;
  }


  /**
   * Computes the position of the label that is attached to this strategy 
   * for the specified point.
   */
  public Point2 computePosition(final Point2 point) {
    // Collects Intersection entries from every candidate group; choosePosition picks among them.
    final List intersections = new NodeList2();
    final LabelModel labelModel = this.labelModel;
    // An inner model grows the test box by its own offset; when NodeRealizer.mode is 0 the result
    // is returned at once, otherwise control falls through to the FreeLabelModel check.
    if (labelModel instanceof InnerLabelModel) {
      final double labelOffset = ((InnerLabelModel) labelModel).getOffset();
      collectCandidates(labelOffset, point, intersections);
      if (NodeRealizer.mode == 0) {
        return findPosition(intersections, point);
      }
    }
    if (labelModel instanceof FreeLabelModel) {
      // A free model grows the test box by the label's own distance instead.
      final double distance = label.getDistance();
      collectCandidates(distance, point, intersections);
    }
    return findPosition(intersections, point);
  }


  /**
   * Chooses a position from the specified intersections.
   * @param intersections The list of possible positions.
   * @param toPosition The point for which a position should be chosen.
   * @return <code>toPosition</code> if this strategy has not been placed,
   * otherwise the chosen position.
   */
  public Point2 findPosition(final List intersections, final Point2 toPosition) {
    // prepare runs before the placed check, so it is called even when the point is returned
    // unchanged.
    prepare();
    if (!placed) {
      return toPosition;
    }
    return choosePosition(intersections, toPosition);
  }


  /**
   * Collects all positions at which possible alignments for the label may occur.
   */
  private void collectCandidates(double labelOffset, final Point2 point, final List intersections) {
    final OrientedRect obox = orientedBox;
    // The test box is a copy widened by the offset on every side: a 40x20 box with offset 5
    // becomes 50x30, giving half sizes 25 and 15. Only its size is used, so realizer borders are
    // matched against these enlarged edges.
    final OrientedRect test = new OrientedRect(obox.copy());
    test.setSize(test.getWidth() + 2 * labelOffset, test.getHeight() + 2 * labelOffset);
    test.setCenter(point);

    // alignment with the center and the borders of the realizer
    final List candidates = boxCandidates();
    if (candidates != null && !candidates.isEmpty()) {
      collectIntersections(point,
        new Point2(test.getWidth() * 0.5d, test.getHeight() * 0.5d), candidates, intersections);
    }

    // alignment with the other labels of the realizer
    final List candidates1 = neighborCandidates();
    if (candidates1 != null && !candidates1.isEmpty()) {
      // Neighbor labels are matched against the unenlarged box, so labels align edge to edge
      // without the offset.
      collectIntersections(point,
        new Point2(obox.getWidth() * 0.5d, obox.getHeight() * 0.5d), candidates1, intersections);
    }

    // alignment with the center of the label's box
    final List size = new NodeList2();
    final NodeRectangle box = label.getBox();
    final double midXLabel = box.getX() + box.getWidth() * 0.5d;
    final double midYLabel = box.getY() + box.getHeight() * 0.5d;
    final Point2 midLabel = obox.getCenter();
    // Two ticks through the oriented box center let the label snap back to the center of its
    // axis-aligned box: a vertical one spanning the two centers' y values and a horizontal one
    // spanning their x values.
    size.add(new TickPainter((byte) 1, midLabel,
      Math.min(midLabel.getY(), midYLabel), Math.max(midLabel.getY(), midYLabel)));
    size.add(new TickPainter((byte) 0, midLabel,
      Math.min(midLabel.getX(), midXLabel), Math.max(midLabel.getX(), midXLabel)));
    collectIntersections(point, new Point2(obox.getWidth() * 0.5d, obox
      .getHeight() * 0.5d), size, intersections);
  }


  /**
   * Checks all candidate lines and collects their actual intersections.
   */
  private void collectIntersections(
    final Point2 position,
    final Point2 half,
    final List candidates,
    final List intersections) {
    final int mode = NodeRealizer.mode;
    // Dividing the tolerance by the zoom keeps the snap distance constant on screen. With
    // tolerance 6 and zoom 2, lines within 3 world units count.
    final double alignment = getTolerance() / getView().getZoom();
    for (final Iterator iter = candidates.iterator(); iter.hasNext();) {
      final LabelCandidate candi = (LabelCandidate) iter.next();
      // Orientation 1 marks lines of fixed x. Sides 16 matches the dragged center, 4 the center
      // plus half width, and 8 the center minus half width.
      if (candi.getOrientation() == 1) {
        final double x2 = candi.getPoint().getX();
        final double x = position.getX();
        if (candi.getSides() == 16) {
          final double delta = x2 - x;
          if (Math.abs(delta) < alignment) {
            // The score is tolerance minus distance, so closer lines score higher. The coordinate
            // x + delta is the line's own x: with x2 = 100 and x = 98.5, the score is 1.5 and the
            // snap value is 100.
            intersections.add(Intersection.create(
              alignment - Math.abs(delta), candi, true, x + delta));
          } else {
            continue;
          }
          if (mode == 0) {
            // In mode 0 each candidate yields at most one intersection and the scan moves on.
            continue;
          }
        }
        final double halfX = half.getX();
        if (candi.getSides() == 4) {
          // Aligning the right edge: with halfX 20, x 79 and x2 100, delta is 1, the score is 2
          // and the snapped center is 80, putting that edge at 100.
          final double delta = x2 - (x + halfX);
          if (Math.abs(delta) < alignment) {
            intersections.add(Intersection.create(
              alignment - Math.abs(delta), candi, true, x + delta));
          } else {
            continue;
          }
          if (mode == 0) {
            continue;
          }
        }
        // Vertical lines with any other sides code contribute nothing.
        if (candi.getSides() != 8) {
          continue;
        }
        final double delta = x2 - (x - halfX);
        if (Math.abs(delta) < alignment) {
          intersections.add(Intersection.create(
            alignment - Math.abs(delta), candi, true, x + delta));
        } else {
          continue;
        }
        if (mode == 0) {
          continue;
        }
      }
      // Reached for orientation 0 lines of fixed y, using codes 16, 1 (center plus half height)
      // and 2 (center minus half height); the false flag marks a y snap.
      final double y2 = candi.getPoint().getY();
      final double y = position.getY();
      if (candi.getSides() == 16) {
        final double delta = y2 - y;
        if (Math.abs(delta) < alignment) {
          intersections.add(Intersection.create(
            alignment - Math.abs(delta), candi, false, y + delta));
        } else {
          continue;
        }
        if (mode == 0) {
          continue;
        }
      }
      final double halfY = half.getY();
      if (candi.getSides() == 1) {
        final double delta = y2 - (y + halfY);
        if (Math.abs(delta) < alignment) {
          intersections.add(Intersection.create(
            alignment - Math.abs(delta), candi, false, y + delta));
        } else {
          continue;
        }
        if (mode == 0) {
          continue;
        }
      }
      if (candi.getSides() != 2) {
        continue;
      }
      final double delta = y2 - (y - halfY);
      if (Math.abs(delta) < alignment) {
        intersections.add(Intersection.create(
          alignment - Math.abs(delta), candi, false, y + delta));
      } else {
        continue;
      }
      // When mode is nonzero, a match on sides 2 ends the scan of the remaining candidates.
      if (mode != 0) {
        break;
      }
    }
  }


  /**
   * Computes alignment lines at the center and the borders of the realizer.
   */
  private List boxCandidates() {
    // An invisible realizer yields an empty list, and the caller then skips the realizer group.
    final List candidates = new NodeList2();
    final NodeRealizer realizer = this.realizer;
    if (isRealizerVisible(realizer)) {
      final double realizerX = realizer.getX();
      final double realizerY = realizer.getY();
      final double realizerWidth = realizer.getWidth();
      final double realizerHeight = realizer.getHeight();
      final double realizerMidX = realizerX + realizerWidth * 0.5d;
      final double realizerMidY = realizerY + realizerHeight * 0.5d;

      final OrientedRect obox = label.getOrientedBox();
      final Point2 midLabel = obox.getCenter();
      final double midLabelY = midLabel.getY();
      // lines through the center and the left and right borders
      double minX = Math.min(realizerMidY, midLabelY);
      double maxX = Math.max(realizerMidY, midLabelY);
      candidates.add(makeSideCandidate(
        (byte) 16, realizerMidX, realizerMidY, minX, maxX));
      // Each border gets codes 4, 16 and 8, so the dragged box's right edge, center or left edge
      // can land on it; the realizer's center line only takes 16.
      candidates.add(makeSideCandidate(
        (byte) 4, realizerX, realizerMidY, minX, maxX));
      candidates.add(makeSideCandidate(
        (byte) 16, realizerX, realizerMidY, minX, maxX));
      candidates.add(makeSideCandidate(
        (byte) 8, realizerX, realizerMidY, minX, maxX));
      candidates.add(makeSideCandidate(
        (byte) 4, realizerX + realizerWidth, realizerMidY, minX, maxX));
      candidates.add(makeSideCandidate(
        (byte) 16, realizerX + realizerWidth, realizerMidY, minX, maxX));
      candidates.add(makeSideCandidate(
        (byte) 8, realizerX + realizerWidth, realizerMidY, minX, maxX));

      // lines through the center and the top and bottom borders
      double midLabelX = midLabel.getX();
      minX = Math.min(realizerMidX, midLabelX);
      maxX = Math.max(realizerMidX, midLabelX);
      // The horizontal lines span from the realizer center x to the label center x, and the top
      // and bottom borders each get codes 1, 16 and 2.
      candidates.add(makeCandidate(
        (byte) 16, realizerMidX, realizerMidY, minX, maxX));
      candidates.add(makeCandidate(
        (byte) 1, realizerMidX, realizerY, minX, maxX));
      candidates.add(makeCandidate(
        (byte) 16, realizerMidX, realizerY, minX, maxX));
      candidates.add(makeCandidate(
        (byte) 2, realizerMidX, realizerY, minX, maxX));
      candidates.add(makeCandidate(
        (byte) 1, realizerMidX, realizerY + realizerHeight,
        minX, maxX));
      candidates.add(makeCandidate(
        (byte) 16, realizerMidX, realizerY + realizerHeight,
        minX, maxX));
      candidates.add(makeCandidate(
        (byte) 2, realizerMidX, realizerY + realizerHeight,
        minX, maxX));
    }
    return candidates;
  }


  /**
   * Computes alignment lines for existing labels attached to a node.
   */
  private List neighborCandidates() {
    final int mode = NodeRealizer.mode;
    final List candidates = new NodeList2();
    final NodeRealizer realizer = this.realizer;

    // detect neighboring labels and possible alignments with those
    final OrientedRect obox = label.getOrientedBox();
    final NodeRectangle rect = label.getBox();
    final double midLabelX = rect.getX() + rect.getWidth() * 0.5d;
    final double midLabelY = rect.getY() + rect.getHeight() * 0.5d;
    for (int k = 0; k < realizer.labelCount(); ++k) {
      final NodeLabel lab = realizer.getLabel(k);
      final OrientedRect lbox = lab.getOrientedBox();
      // The dragged label is excluded by comparing oriented boxes, and only labels intersecting
      // the visible area add lines.
      if (!obox.equals(lbox) && isVisible(lbox)) {
        final NodeRectangle labelBox = lab.getBox();
        final double labelX = labelBox.getX();
        final double labelY = labelBox.getY();
        final double labelWidth = labelBox.getWidth();
        final double labelHeight = labelBox.getHeight();
        final double labelMidX = labelX + labelWidth * 0.5d;
        final double labelMidY = labelY + labelHeight * 0.5d;

        // lines through the left border, the center and the right border
        double minX = Math.min(labelMidY, midLabelY);
        double maxX = Math.max(labelMidY, midLabelY);
        // A neighbor's left border matches the dragged box's left edge (8), its center the center
        // (16), and its right border the right edge (4). The horizontal lines below pair top with
        // 2 and bottom with 1 in the same way.
        candidates.add(makeSideCandidate(
          (byte) 8, labelX, labelMidY, minX, maxX));
        candidates.add(makeSideCandidate(
          (byte) 16, labelMidX, labelMidY, minX, maxX));
        candidates.add(makeSideCandidate(
          (byte) 4, labelX + labelWidth, labelMidY, minX, maxX));

        // lines through the top border, the center and the bottom border
        minX = Math.min(labelMidX, midLabelX);
        maxX = Math.max(labelMidX, midLabelX);
        candidates.add(makeCandidate(
          (byte) 2, labelMidX, labelY, minX, maxX));
        candidates.add(makeCandidate(
          (byte) 16, labelMidX, labelMidY, minX, maxX));
        candidates.add(makeCandidate(
          (byte) 1, labelMidX, labelY + labelHeight,
          minX, maxX));
      }
      // When mode is nonzero, only the label at index 0 is examined.
      if (mode != 0) {
        break;
      }
    }
    return candidates;
  }


  /**
   * Orientation 0 yields a horizontal line of fixed y.
   */
  private static LabelCandidate makeCandidate(final byte sides, final double x, final double y,
    final double min, final double max) {
    return createCandidate((byte) 0, sides, x, y, min, max);
  }


  /**
   * Orientation 1 yields a vertical line of fixed x, checked against the x coordinate in
   * collectIntersections.
   */
  private static LabelCandidate makeSideCandidate(final byte sides, final double x,
    final double y, final double min, final double max) {
    return createCandidate((byte) 1, sides, x, y, min, max);
  }


  private static LabelCandidate createCandidate(final byte orientation, final byte sides,
    final double x, final double y, final double min, final double max) {
    // Every box and neighbor candidate passes 1 as the last argument, whereas TickPainter passes
    // 0.5.
    return new LabelCandidate(orientation, sides, new Point2(x, y), min, max, null, 1);
  }


  /**
   * Converts the view's visible rectangle into a NodeRectangle and tests the oriented box against
   * it with a final argument of 0.
   */
  private boolean isVisible(final OrientedRect rect) {
    final Rectangle2D visible = getView().getVisibleRect2D();
    return OrientedRect.intersects(rect, new NodeRectangle(visible.getX(), visible.getY(),
      visible.getWidth(), visible.getHeight()), 0d);
  }


  /**
   * A drawable that paints a tick line through its point.
   */
  private static class TickPainter extends LabelCandidate {
    /**
     * The drawn line overshoots its min..max span by this amount at both ends.
     */
    private static final double TICK_SIZE = 10d;


    TickPainter(final byte orientation, final Point2 point,
      final double min, final double max) {
      // Ticks always use sides 16, so only the dragged center can snap to them.
      super(orientation, (byte) 16, point, min, max, null, 0.5d);
    }


    public void paint(final Graphics2D g2d) {
      final Point2 pos = getPoint();
      final double x0 = pos.x;
      final double y0 = pos.y;
      final double min = getMin();
      final double max = getMax();
      Line2D.Double line;

      // A vertical tick draws a line of fixed x and, in mode 0, stops there. Otherwise the
      // horizontal line at the point's y is also drawn, and for orientation 0 that is the only
      // line.
      if (getOrientation() == 1) {
        line = new Line2D.Double(x0, min - TICK_SIZE, x0, max + TICK_SIZE);
        if (NodeRealizer.mode == 0) {
          g2d.draw(line);
          paintPoint(g2d, x0, y0);
          return;
        }
      }
      line = new Line2D.Double(min - TICK_SIZE, y0, max + TICK_SIZE, y0);
      g2d.draw(line);
      paintPoint(g2d, x0, y0);
    }
  }


  /**
   * Returns the unit distance.
   */
  public double getDistance() {
    return distance;
  }


  /**
   * Sets the unit distance.
   */
  public void setDistance(final double distance) {
    // Takes effect at the next placeOnLabel call.
    this.distance = distance;
  }


  /**
   * Returns the margin of this strategy.
   */
  public double getMargin() {
    return margin;
  }


  /**
   * Sets the margin of this strategy.
   */
  public void setMargin(final double margin) {
    // Takes effect at the next placeOnNode call.
    this.margin = margin;
  }
}
