package dalrarel.dropsupport;

import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;

import app.collections.Edge;

/**
 * Hit testing for edges: locates the segment of an edge path at a given
 * point. Loops with a single bend are tested against the loop's circle.
 * @see EdgeRealizer
 */

public class EdgeHitTester implements HitTester.Edge {
  public boolean isHit(final EdgeRealizer realizer, 
                       final Snapshot bends, final GeneralPath geometry,
                       final double x, final double y) {
        
    if (!realizer.hasVisiblePath()) {
      return false;
    }

    // Segment numbers start at 1; 0 means no hit.
    final boolean hit = (locateSegment(realizer, bends, geometry, x, y) > 0);
    
    // don't allow clicks starting at the source/target node to pass for a valid 
    // click at the edge
    if (hit) {
      final Point2D sp = realizer.getSourceIntersection();
      final Point2D tp = realizer.getTargetIntersection();
      // Points within 5 units (squared distance 25) of either end intersection are rejected even
      // if they lie on the path.
      if (sp.distanceSq(x, y) < 25) {
        return false;
      }
      if (tp.distanceSq(x, y) < 25) {
        return false;
      }
      
    }
    return hit;
  }

  public int locateSegment(final EdgeRealizer realizer, 
                           final Snapshot bends, final GeneralPath geometry,
                           final double x, final double y) {
    int returnValue = 0;
    final Edge ownerEdge = realizer.getEdge();

    if ((ownerEdge == null) ||
        (!ownerEdge.isLoop()) ||
        (bends.size() != 1)) {
      // if this is not a single-bend loop, use the regular algorithm
      final Point2D sip = realizer.getSourceIntersection();
      double x1 = sip.getX();
      double y1 = sip.getY();

      final ArrayList tmp = new ArrayList();
      // Bends inside the source node are skipped, so numbering continues after them; the segment
      // index still counts the removed bends.
      int segment = countLeadingHits(realizer, bends, tmp) + 1;
      final Point2D tip = realizer.getTargetIntersection();
      for (int i = 0; i < tmp.size(); ++i) {
        Bend b = (Bend) tmp.get(i);
        final double x2 = b.getX();
        final double y2 = b.getY();
        final double distance = Line2D.ptSegDistSq(x1, y1, x2, y2, x, y);
        // A segment counts as hit only when the squared distance is strictly below 25, i.e. within
        // 5 units.
        final int cmp = distance < 25 ? -1 : (distance == 25 ? 0 : 1);
        if (cmp < 0) {
          return segment;
        } else {
          x1 = x2;
          y1 = y2;
          ++segment;
        }
      }
      // Last segment runs from the final remaining bend, or from the source intersection if none
      // remain, to the target intersection.
      if (Line2D.ptSegDistSq(x1, y1, tip.getX(), tip.getY(), x, y) < 25) {
        return segment;
      }
    } else {
      // Do loop-specific hit testing
      final Graph2D graph = (Graph2D)ownerEdge.getGraph();
      final NodeRealizer node = graph.getRealizer(ownerEdge.getTargetNode());
      
      // Source and target of a loop are the same node, so the target realizer is that node.
      if (node.contains(x, y)) {
        /* A point inside the loop's owner node does not count as a hit
           on the edge */
        return 0;
      }

      final Bend bend = (Bend)bends.getLast();
      final double bx = bend.getX();
      final double by = bend.getY();
      final Point2D.Double sourcePort = new Point2D.Double(
        realizer.getSourcePort().getX(node), 
        realizer.getSourcePort().getY(node));
      final Point2D.Double bendPos = new Point2D.Double(bx, by);
      
      // Determine the diameter of the loop's circle
      final double ellipseRadius = sourcePort.distance(bendPos);

      // Hit band is 10 units wide in diameter, 5 either side of the circle.
      final double delta = 10.0d;
      final double outerEllipseSize = ellipseRadius + delta;
      
      final Ellipse2D outerEllipse = new Ellipse2D.Double(
        // x-coordinate of the ellipse's bounding box
        (bx + sourcePort.x)/2 - outerEllipseSize/2,
        // y-coordinate of the ellipse's bounding box
        (by + sourcePort.y)/2 - outerEllipseSize/2,
        // Width and height of the ellipse's bounding box
        outerEllipseSize, outerEllipseSize); 
      if (!outerEllipse.contains(x, y)) {
        // Click is too far away from the geometry
        return 0; 
      }
      
      // With a diameter of 10 or less there is no inner hole and the whole outer disc counts.
      final double innerEllipseSize = ellipseRadius > delta? ellipseRadius - delta: 0.0d;

      if (innerEllipseSize > 0.0d) {
        final Ellipse2D innerEllipse = new Ellipse2D.Double(
          // x-coordinate of the ellipse's bounding box
          (bx + sourcePort.x)/2 - innerEllipseSize/2,
          // y-coordinate of the ellipse's bounding box
          (by + sourcePort.y)/2 - innerEllipseSize/2,
          // Width and height of the ellipse's bounding box
          innerEllipseSize, innerEllipseSize);
        if (innerEllipse.contains(x, y)) {
          // Fully inside the inner ellipse
          return 0; 
        }
      }
      // Sign of the cross product chooses which half of the loop, split by the port-bend line, was
      // hit: segment 1 or 2.
      if ((x - sourcePort.x) * (by - sourcePort.y) + (y - sourcePort.y) * (sourcePort.x - bx) < 0.0d) {
        // on one side of the line through port and bend
        return 1;
      } else {
        // on the other side of that line
        return 2;
      }
    }
 
    return returnValue;
  }
  
  /**
   * Copies the bends of the given <code>EdgeRealizer</code> into the given
   * list and removes those lying inside the source or target node bounds.
   * @param er the realizer that provides the source and target nodes.
   * @param bends the bends of the given realizer.
   * @param result the list that receives the remaining bends.
   * @return the number of bends removed at the source node.
   */
  private static int countLeadingHits(final EdgeRealizer er, final Snapshot bends, final ArrayList result) {
    result.clear();
    result.addAll(bends);
    
    int r = 0;
    // remove bends located on source realizer first
    for (NodeRealizer nr = er.getSourceRealizer(); !result.isEmpty();) {
      final Bend b = (Bend) result.get(0);
      if (nr.contains(b.getX(), b.getY())) {
        result.remove(b);
        ++r;
      } else {
        Collections.reverse(result);
        nr = er.getTargetRealizer();
        break;
      }
    }
    // remove bends located on target realizer from the opposite side.
    for (NodeRealizer nr = er.getTargetRealizer(); !result.isEmpty();) {
      final Bend b = (Bend) result.get(0);
      if (nr.contains(b.getX(), b.getY())) {
        result.remove(b);
      } else {
        break;
      }
    }
    // Restores source-to-target order; when the first loop empties the list it was never reversed,
    // and reversing an empty list has no effect.
    Collections.reverse(result);
    return r;
  }
  
}
