/*
 * Turns the right-angle bends of orthogonal edge routes into short diagonal cuts, and sizes those
 * cuts so that nearby cuts keep their separation. route wraps each routed edge in a SegmentPath.
 * Its EdgeSegments (one per bend) or MergedSegments (two neighbouring bends joined) carry a
 * corner, a direction class and allowed cut sizes. Bends are split by whether their cut runs along
 * constant x + y or constant x - y, and each group is sheared so that a cut becomes a single x
 * value. A weighted constraint graph over integer coordinates is then built, ShortestPaths fills
 * it, and the node values become each free segment's spacing. Only edges in the free list get new
 * polylines; layoutContext and scratchPoint are instance state used while route runs.
 */
package dalrarel.A.G.P.partition;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import app.collections.Cursor2;
import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.geom.Point2;
import dalrarel.core.geometry.Segment;
import dalrarel.layout.labeling.LabelLayoutInfo;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.core.shortestpath.ShortestPaths;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.geom.PlacementSolver.PlacementHandler;

class OrthogonalPolyliner {
  /**
   * Tolerance for computeDirection: one value must lead another by more than this to set the up or
   * left flag.
   */
  private static final double EPSILON = 1.0E-6;
  private static final double SQRT2 = Math.sqrt(2.0);

  private static final double MIN_SPACING = 4.0;

  /**
   * About 2.83; shearSegments turns any solved spacing below it into 0, which makes
   * EdgeSegment.createPolyline emit the plain corner instead of a tiny cut.
   */
  private static final double MIN_GAP = MIN_SPACING / SQRT2;

  private static final int DEFAULT_DIRECTION = 1;

  private static final int MAX_BEND_COUNT = 10;

  private static final int SOFT_WEIGHT = 100;

  private static final int HARD_WEIGHT = 100000;

  /**
   * Key under which buildConstraintGraph attaches the per-edge minimum-length map to the
   * constraint graph; sortNodes and shearSegments fetch the same map back through it.
   */
  private static final Object MIN_LENGTH_KEY = "y.layout.router.polyline.Polyliner.MIN_EDGE_LENGTH_DPKEY";

  /**
   * Companion key for the per-edge weight map, stored and read the same way as MIN_LENGTH_KEY.
   */
  private static final Object EDGE_WEIGHT_KEY = "y.layout.router.polyline.Polyliner.EDGE_WEIGHT_DPKEY";

  /**
   * Fraction of a neighbouring leg's width that a bend's side offset may use, kept within 0 to 0.5
   * by setRatio; SegmentPath.adjustSpacing and canMerge multiply leg widths by it.
   */
  private double ratio;

  /**
   * Drives two SegmentPath rules: each free EdgeSegment's weight becomes edgeWeight / 2 * sqrt(2),
   * e.g. 8 gives about 5.66, and a middle leg wider than edgeWeight blocks merging its two bends.
   */
  private double edgeWeight;
  /**
   * Set at the start of route and cleared at its end; SegmentPath construction and
   * computeSeparation read it, so they only work while route is running.
   */
  private LayoutContext layoutContext;
  /**
   * Reused by every transformCoordinate call; it holds only the last transformed point.
   */
  private Point2D scratchPoint = new Point2D.Double();



  public double getRatio() {
    return this.ratio;
  }



  public void setRatio(double ratio) {
    // Both ends are allowed: 0 and 0.5 pass, while 0.51 or -0.1 throws and leaves the old ratio in
    // place.
    if (ratio < 0.0D || ratio > 0.5D) {
      throw new IllegalArgumentException("The ratio must be between 0 and 0.5!");
    }
    this.ratio = ratio;
  }



  public double getEdgeWeight() {
    return this.edgeWeight;
  }



  public void setEdgeWeight(double edgeWeight) {
    this.edgeWeight = edgeWeight;
  }

  /**
   * Reads each edge's route from idx, derives cuts for all of them, and writes polylines only for
   * edges listed in free; edges with a route that are not in free still take part as fixed
   * obstacles.
   */
  public void route(EdgeList free, EdgeIndex idx, LayoutContext ld) {
    // Must be assigned before any SegmentPath is built, because EdgeSegment.create receives it
    // through SegmentPath.
    this.layoutContext = ld;


    LayoutGraph g = ld.getGraph();
    EdgeData edgeRep2EdgeSegment = DataMapFactory.createEdgeData();

    NodeList2 forwardHorizontalSegments = new NodeList2();
    NodeList2 backwardHorizontalSegments = new NodeList2();


    for (EdgeCursor edgeCursor = g.edgeCursor(); edgeCursor.ok(); edgeCursor.next()) {
      Edge cur = edgeCursor.edge();

      // Edges without a route get no SegmentPath and no segments in either list, and they keep
      // their points.
      EdgeRoute route = idx.getRoute(cur);
      if (route != null) {

        // A fixed path reuses stored offsets from the route instead of computing spacings, and
        // shearSegments never changes its spacing.
        boolean fixed = !free.contains(cur);

        SegmentPath path = new SegmentPath(route, fixed);

        edgeRep2EdgeSegment.set(cur, path);


        // Forward segments (directions 1 and 2) cut along a line of constant x + y and the others
        // along constant x - y, so they are gathered into separate lists that are solved one after
        // another.
        for (AbstractSegment seg : (List<AbstractSegment>) path.getSegments()) {
          if (seg.isForward()) {
            forwardHorizontalSegments.add(seg);

            continue;
          }
          backwardHorizontalSegments.add(seg);
        }
      }
    }


    // shear(1, 0) maps (x, y) to (x + y, y) and shear(-1, 0) maps it to (x - y, y); after this a
    // diagonal cut is a single x value, e.g. the cut through (10, 24) and (14, 20) becomes x = 34.
    AffineTransform forwardHorizontalShear = new AffineTransform();
    forwardHorizontalShear.shear(1.0D, 0.0D);
    AffineTransform backwardHorizontalShear = new AffineTransform();
    backwardHorizontalShear.shear(-1.0D, 0.0D);



    // Each group gets its own constraint graph, so a forward cut and a backward cut never receive
    // a separation constraint between them.
    shearSegments(forwardHorizontalSegments, forwardHorizontalShear);
    shearSegments(backwardHorizontalSegments, backwardHorizontalShear);


    // Only free edges are written back; a path with no segments hands g.setPoints an empty list.
    for (EdgeCursor freeCursor = free.edgeCursor(); freeCursor.ok(); freeCursor.next()) {
      Edge current = freeCursor.edge();
      SegmentPath path = (SegmentPath)edgeRep2EdgeSegment.get(current);
      if (path != null) {
        g.setPoints(current, path.toPolyline());
      }
    }
    // Cleared once routing ends; a later computeSeparation call would dereference a null context.
    this.layoutContext = null;
  }



  // assigns each non-fixed segment the spacing obtained from the solved constraint graph
  private void shearSegments(NodeList2 segments, AffineTransform transform) {
    // Runs buildConstraintGraph, has ShortestPaths.computeDistances fill a value per node from the
    // weight and min-length maps, and reads each free segment's cut distance off its node's value;
    // fixed segments keep the spacing they were created with.
    if (segments == null || segments.isEmpty()) {
      return;
    }

    GraphFlags segmentConstraintGraph = new GraphFlags();
    Node source = buildConstraintGraph(segmentConstraintGraph, segments, transform);

    NodeMap nodeRep2Coordinate = DataMapFactory.createNodeMap();
    EdgeData edge2MinLength = (EdgeData)segmentConstraintGraph.getData(MIN_LENGTH_KEY);

    EdgeData edge2Weight = (EdgeData)segmentConstraintGraph.getData(EDGE_WEIGHT_KEY);


    ShortestPaths.computeDistances(segmentConstraintGraph, nodeRep2Coordinate, edge2Weight, edge2MinLength);

    // Values are taken relative to the source node, which sits at coordinate 0 because both shears
    // leave the origin unchanged.
    int zeroCoordinate = nodeRep2Coordinate.getInt(source);


    for (Cursor2 cursor2 = segments.cursor(); cursor2.ok(); cursor2.next()) {
      AbstractSegment segment = (AbstractSegment)cursor2.current();
      if (!segment.isFixed()) {
        // Worked example: a segment node solved to 34, zero 0 and a corner at 30 give 4; a cut on
        // the other side of the corner gives a negative difference, hence the absolute value
        // below.
        double spacing = nodeRep2Coordinate.getInt(segment.node) - zeroCoordinate - segment.transformedPosition;

        if (spacing < 0.0D) {
          spacing = -spacing;
        }
        // With MIN_GAP about 2.83, a spacing of 2 becomes 0 while 4 stays 4.
        segment.setSpacing((spacing >= MIN_GAP) ? spacing : 0.0D);
      }
    }
  }



  // builds the constraint graph over the transformed segment coordinates and returns its source node
  private Node buildConstraintGraph(GraphFlags graph, NodeList2 segments, AffineTransform transform) {
    // Node kinds: one source at the origin, shared cluster nodes keyed by integer coordinate, one
    // node per segment, and helper nodes. Cluster nodes are chained rigidly by sortNodes, segment
    // nodes hang off them, and addSeparationConstraints adds pairwise edges; min lengths and
    // weights go into the maps registered under the two keys.
    EdgeData edgeRep2MinLength = DataMapFactory.createEdgeData();
    graph.setData(MIN_LENGTH_KEY, edgeRep2MinLength);
    EdgeData edgeRep2Weight = DataMapFactory.createEdgeData();
    graph.setData(EDGE_WEIGHT_KEY, edgeRep2Weight);
    NodeList allNodes = new NodeList();
    NodeMap nodeRep2Coordinate = DataMapFactory.createNodeMap();
    // Maps a rounded coordinate to its one cluster node, so segments whose ends round to the same
    // integer share a node and no two cluster nodes have equal coordinates.
    HashMap coordinate2ClusterRep = new HashMap();
    Node source = graph.createNode();
    allNodes.add(source);
    // The source also serves as the cluster for any segment end that rounds to 0.
    int zeroCoordinate = (int)Math.ceil(transformCoordinate(0.0D, 0.0D, transform));
    nodeRep2Coordinate.setInt(source, zeroCoordinate);
    coordinate2ClusterRep.put(new Integer(zeroCoordinate), source);
    // Remembers each segment node's start coordinate; addSeparationConstraints compares these to
    // order pairs of different direction.
    NodeMap segmentRep2TransformedMaxPointX = DataMapFactory.createNodeMap();

    for (Cursor2 cursor2 = segments.cursor(); cursor2.ok(); cursor2.next()) {
      AbstractSegment segment = (AbstractSegment)cursor2.current();

      double currentX = segment.getX();
      double currentY = segment.getY();
      // Corner projected onto the sheared axis; shearSegments subtracts it from the solved value.
      segment.transformedPosition = transformCoordinate(currentX, currentY, transform);

      double otherX = segment.getEndX();
      double otherY = segment.getEndY();

      Node spacingSource;

      // Projects the midpoint between corner and End point, which lands where a cut of size offset
      // would lie; e.g. corner (10, 20), direction 2 and offset 0 give 30. Rounds up unless the
      // segment is left/up, the opposite of the start coordinate below.
      Integer centerCoordinate = new Integer(roundedCoordinate((currentX + otherX) / 2.0D, (currentY + otherY) / 2.0D, transform, !segment.isLeftOrUp()));



      if (!segment.isFixed()) {

        // Free segments share a spacing-source cluster at their center coordinate; fixed segments
        // get none and are anchored only by their start cluster.
        spacingSource = (Node)coordinate2ClusterRep.get(centerCoordinate);
        if (spacingSource == null) {

          spacingSource = graph.createNode();
          coordinate2ClusterRep.put(centerCoordinate, spacingSource);
          nodeRep2Coordinate.setInt(spacingSource, centerCoordinate.intValue());
          allNodes.add(spacingSource);
        }
      } else {

        spacingSource = null;
      }

      otherX = segment.getSideX();
      otherY = segment.getSideY();
      // Same projection for the Side point, i.e. the cut of size sideOffset: sideOffset 4 in the
      // example gives floor(34) = 34. The two roundings move both ends toward each other whenever
      // sideOffset is at least offset, as for a free unmerged segment whose offset stays 0, so the
      // integer range never exceeds the real one.
      Integer startCoordinate = new Integer(roundedCoordinate((currentX + otherX) / 2.0D, (currentY + otherY) / 2.0D, transform, segment

          .isLeftOrUp()));



      Node centerCluster = (Node)coordinate2ClusterRep.get(startCoordinate);
      if (centerCluster == null) {

        centerCluster = graph.createNode();
        coordinate2ClusterRep.put(startCoordinate, centerCluster);
        nodeRep2Coordinate.setInt(centerCluster, startCoordinate.intValue());
        allNodes.add(centerCluster);
      }


      // Every segment gets its own node, stored on the segment so that shearSegments and the
      // separation handler can find it.
      Node segmentRep = graph.createNode();
      segmentRep2TransformedMaxPointX.setInt(segmentRep, startCoordinate.intValue());

      segment.node = segmentRep;


      // A fixed segment is tied to its start cluster by a single edge of weight 100000.
      if (segment.isFixed()) {
        Edge clusterEdge = graph.createEdge(centerCluster, segmentRep);
        edgeRep2Weight.setInt(clusterEdge, 100000);
        continue;
      }
      // A free segment with no integer room between its two ends is tied to its center cluster by
      // one weight-100000 edge instead.
      if (centerCoordinate.intValue() - startCoordinate.intValue() == 0) {
        Edge clusterEdge = graph.createEdge(spacingSource, segmentRep);
        edgeRep2Weight.setInt(clusterEdge, 100000);
        continue;
      }
      // Otherwise a helper node links the start cluster with the segment node and its center
      // cluster, and the four edges are mirrored between the two branches by the sign of center
      // minus start; in the example 30 - 34 = -4, so the else branch runs.
      Node rep = graph.createNode();

      int currentCoordinate = centerCoordinate.intValue() - startCoordinate.intValue();
      Edge edge1;
      Edge edge2;
      if (currentCoordinate > 0) {

        graph.createEdge(segmentRep, spacingSource);


        graph.createEdge(centerCluster, rep);

        edge1 = graph.createEdge(rep, segmentRep);
        edge2 = graph.createEdge(rep, spacingSource);
      } else {

        graph.createEdge(spacingSource, segmentRep);


        graph.createEdge(rep, centerCluster);

        edge1 = graph.createEdge(segmentRep, rep);
        edge2 = graph.createEdge(spacingSource, rep);
      }



      // Weight 1, against 100000 on the rigid edges.
      edgeRep2Weight.setInt(edge1, 1);



      // With y = 0 the shear leaves x unchanged, so this is ceil(weight - offset); a free segment
      // with weight 5.66 and offset 0 gives 6.
      int minLength = roundedCoordinate(segment.getWeight() - segment.getOffset(), 0.0D, transform, true);


      // Capped by the room between the two ends: min(6, 4) = 4 in the example.
      edgeRep2MinLength.setInt(edge2, Math.min(minLength, Math.abs(currentCoordinate)));
      edgeRep2Weight.setInt(edge2, 1);
    }


    // Must run after the loop, once every cluster node and its coordinate exist.
    sortNodes(graph, allNodes, nodeRep2Coordinate);


    // The pairwise edges need the segment nodes and start coordinates recorded in the loop above.
    addSeparationConstraints(segments, graph, edgeRep2MinLength, edgeRep2Weight, segmentRep2TransformedMaxPointX);

    return source;
  }


  /**
   * Returns only the x of the sheared point; e.g. (10, 20) gives 30 under shear(1, 0) and -10
   * under shear(-1, 0).
   */
  private double transformCoordinate(double x, double y, AffineTransform transform) {
    this.scratchPoint.setLocation(x, y);
    transform.transform(this.scratchPoint, this.scratchPoint);
    return this.scratchPoint.getX();
  }

  /**
   * ceiling picks the rounding direction: 33.2 gives 34 with it and 33 without;
   * buildConstraintGraph chooses it per segment end.
   */
  private int roundedCoordinate(double x, double y, AffineTransform transform, boolean ceiling) {
    double coord = transformCoordinate(x, y, transform);
    return ceiling ? (int)Math.ceil(coord) : (int)Math.floor(coord);
  }

  // chains the nodes in coordinate order with rigid edges
  private void sortNodes(GraphFlags g, NodeList allNodes, final NodeMap coordinateNode2Coordinate) {
    // Sorts ascending by stored coordinate; ties cannot occur because each coordinate maps to one
    // node.
    allNodes.sort(new Comparator() {
          public int compare(Object o1, Object o2) {
            int c1 = coordinateNode2Coordinate.getInt(o1);
            int c2 = coordinateNode2Coordinate.getInt(o2);
            if (c1 < c2) {
              return -1;
            }
            if (c1 > c2) {
              return 1;
            }
            return 0;
          }
        });

    EdgeData edge2MinLength = (EdgeData)g.getData(MIN_LENGTH_KEY);
    EdgeData edge2Weight = (EdgeData)g.getData(EDGE_WEIGHT_KEY);


    Node lastNode = null;
    for (NodeCursor cursor = allNodes.cursor(); cursor.ok(); cursor.next()) {
      Node node = cursor.node();
      if (lastNode != null) {

        // Consecutive nodes get a weight-100000 edge whose min length is their coordinate gap;
        // e.g. coordinates 0, 30 and 34 give gaps 30 and 4, a chain that carries the exact spacing
        // of all clusters.
        Edge edge = g.createEdge(lastNode, node);

        edge2Weight.setInt(edge, 100000);

        edge2MinLength.setInt(edge, coordinateNode2Coordinate.getInt(node) - coordinateNode2Coordinate
            .getInt(lastNode));
      }
      lastNode = node;
    }
  }



  private void addSeparationConstraints(NodeList2 allSegments, final GraphFlags segmentConstraintGraph, final EdgeData edge2MinLength, final EdgeData edge2Weight, final NodeMap2 segmentRep2TransformedMaxPointX) {
    // PlacementSolver calls handle for pairs of the given segments, and each reported pair gets
    // its edges here.
    PlacementSolver.solve(allSegments, new PlacementHandler()
        {
          public void handle(Object o1, Object o2) {
            AbstractSegment seg1 = (AbstractSegment)o1;
            AbstractSegment seg2 = (AbstractSegment)o2;

            // Two fixed segments get no edges between them.
            if (seg1.isFixed() && seg2.isFixed()) {
              return;
            }
            Node rep1 = seg1.node;
            Node rep2 = seg2.node;

            // Pairs of two free segments weigh 100, and pairs with one fixed segment weigh 10.
            int edgeWeight2 = (!seg1.isFixed() && !seg2.isFixed()) ? 100 : 10;

            // Segments with the same node-group owner are only joined through a shared helper by
            // min-length-0 edges, with no separation.
            if (seg1.getOwner() != null && seg1.getOwner() == seg2.getOwner()) {
              Node tmpRep = segmentConstraintGraph.createNode();
              Edge edge1 = segmentConstraintGraph.createEdge(rep1, tmpRep);
              Edge edge2 = segmentConstraintGraph.createEdge(rep2, tmpRep);

              edge2MinLength.setInt(edge1, 0);
              edge2Weight.setInt(edge1, edgeWeight2);
              edge2MinLength.setInt(edge2, 0);
              edge2Weight.setInt(edge2, edgeWeight2);

              return;
            }

            // Two helper nodes, each reached from both segment nodes; per pair only one edge into
            // ownerRep gets the separation as min length, and the other gets min length 0 and
            // weight 10.
            Node ownerRep = segmentConstraintGraph.createNode();
            Edge edge2a = segmentConstraintGraph.createEdge(rep1, ownerRep);
            Edge edge2b = segmentConstraintGraph.createEdge(rep2, ownerRep);

            Node reorderRep = segmentConstraintGraph.createNode();
            Edge edge1Rev = segmentConstraintGraph.createEdge(rep1, reorderRep);
            Edge edge2Rev = segmentConstraintGraph.createEdge(rep2, reorderRep);

            // The larger of the two edges' separations, rounded up: 3 and 4.5 give 5.
            int sep = (int)Math.ceil(OrthogonalPolyliner.this.computeSeparation(seg1, seg2));

            if (seg1.getDirection() == seg2.getDirection()) {
              double dx = seg2.getX() - seg1.getX();
              double dy = seg2.getY() - seg1.getY();
              // dx + dy for forward segments and dx - dy for backward ones is how far seg2's
              // corner lies beyond seg1's along the sheared axis; e.g. forward corners (10, 20)
              // and (12, 21) give 3 > 0, so sep goes on seg1's edge into ownerRep.
              if (seg1.isForward() && dx + dy > 0.0D || !seg1.isForward() && dx - dy > 0.0D) {

                edge2MinLength.setInt(edge2a, sep);
                edge2MinLength.setInt(edge2b, 0);
                edge2Weight.setInt(edge2b, 10);
                edge2Weight.setInt(edge2Rev, edgeWeight2);

                return;
              }
              edge2MinLength.setInt(edge2b, sep);
              edge2MinLength.setInt(edge2a, 0);
              edge2Weight.setInt(edge2a, 10);
              edge2Weight.setInt(edge1Rev, edgeWeight2);

              return;
            }
            // Segments of different direction that share a node group in their constraint paths
            // get no separation, though the two helper nodes and their edges already exist.
            List paths1 = seg1.getConstraintPaths();
            List paths2 = seg2.getConstraintPaths();
            if (!paths1.isEmpty() && !paths2.isEmpty()) {
              Iterator iter = paths1.iterator();
              while (iter.hasNext()) {
                if (paths2.contains(iter.next()))
                  return;
              }
            }
            // Orders the pair by the start coordinates stored in buildConstraintGraph.
            boolean orderingExists = (segmentRep2TransformedMaxPointX.getInt(rep1) < segmentRep2TransformedMaxPointX.getInt(rep2));


            // Both sides of this test give the same outcome: a smaller start coordinate for seg1
            // puts sep on edge2a with edge2Rev weighted 100, otherwise sep goes on edge2b with
            // edge1Rev weighted 100.
            if (seg1.isLeftOrUp()) {
              if (orderingExists) {
                edge2MinLength.setInt(edge2a, sep);
                edge2MinLength.setInt(edge2b, 0);
                edge2Weight.setInt(edge2b, 10);
                edge2Weight.setInt(edge2Rev, 100);
                return;
              }
              edge2MinLength.setInt(edge2b, sep);
              edge2MinLength.setInt(edge2a, 0);
              edge2Weight.setInt(edge2a, 10);
              edge2Weight.setInt(edge1Rev, 100);

              return;
            }
            if (!orderingExists) {
              edge2MinLength.setInt(edge2b, sep);
              edge2MinLength.setInt(edge2a, 0);
              edge2Weight.setInt(edge2a, 10);
              edge2Weight.setInt(edge1Rev, 100);

              return;
            }
            edge2MinLength.setInt(edge2a, sep);
            edge2MinLength.setInt(edge2b, 0);
            edge2Weight.setInt(edge2b, 10);
            edge2Weight.setInt(edge2Rev, 100);
          }

        });
  }


  /**
   * Looks up both edges' routing parameters through layoutContext, so it only works while route
   * runs; the pair gets the larger separation.
   */
  private double computeSeparation(AbstractSegment seg1, AbstractSegment seg2) {
    EdgeRoutingParameters routingParams1 = this.layoutContext.getRoutingParameters().get(seg1.getEdge());
    EdgeRoutingParameters routingParams2 = this.layoutContext.getRoutingParameters().get(seg2.getEdge());

    return Math.max(routingParams1.getSeparation(), routingParams2.getSeparation());
  }

  /**
   * Stands for two neighbouring bends joined by a middle leg no wider than edgeWeight, whose
   * direction flags both differ; it takes seg1's edge, corner and direction, so it is projected
   * and solved like seg1.
   */
  public static class MergedSegment extends AbstractSegment {
    private OrthogonalPolyliner.EdgeSegment seg1;
    private OrthogonalPolyliner.EdgeSegment seg2;
    private NodeRectangle bb;

    public MergedSegment(OrthogonalPolyliner.EdgeSegment seg1, OrthogonalPolyliner.EdgeSegment seg2, boolean fixed) {
      super(seg1.getEdge(), seg1.getX(), seg1.getY(), seg1.getDirection());

      this.seg1 = seg1;
      this.seg2 = seg2;
      setFixed(fixed);

      // weight1 is the middle leg's width. Example: width 10, seg2 side offset 3 and seg1 side
      // offset 4 give offset 7, side offset 4, diff -3 and weight max(7, min(4, 5)) = 7.
      double weight1 = seg1.endSegment.getWidth();
      double offset = weight1 - seg2.getSideOffset();

      setOffset(offset);
      double sideOffset = seg1.getSideOffset();
      setSideOffset(sideOffset);

      double diff = sideOffset - offset;

      setWeight(Math.max(offset, Math.min(sideOffset, weight1 / 2.0D)));
      // For a horizontal middle leg the bounds start at the lower of its two interval lows and are
      // weight1 wide and weight1 + diff tall (7 in the example), with their top set from y by
      // sideOffset or by weight1 - offset depending on isRightOrDown.
      if (GridConfigurable.isHorizontal(seg1.endSegment)) {
        double xLower = Math.min(seg1.endSegment.getFirstInterval().getLow(), seg1.endSegment.getSecondInterval().getLow());


        if (isRightOrDown()) {
          this.bb = new NodeRectangle(xLower, getY() - sideOffset, weight1, weight1 + diff);

          return;
        }
        this.bb = new NodeRectangle(xLower, getY() - weight1 + offset, weight1, weight1 + diff);

        return;
      }
      // A vertical middle leg mirrors this, using the lower of the interval highs as y and
      // swapping width and height.
      double yLower = Math.min(seg1.endSegment.getFirstInterval().getHigh(), seg1.endSegment.getSecondInterval().getHigh());

      if (isLeftOrUp()) {
        this.bb = new NodeRectangle(getX() - sideOffset, yLower, weight1 + diff, weight1);

        return;
      }
      this.bb = new NodeRectangle(getX() - weight1 + offset, yLower, weight1 + diff, weight1);
    }


    public NodeRectangle getBounds() {
      return this.bb;
    }


    /**
     * Ownership follows the first bend.
     */
    public Object getOwner() {
      return this.seg1.getOwner();
    }


    /**
     * When one side is empty the other list is returned as is, not copied; only when both have
     * entries is a new combined list built.
     */
    public List getConstraintPaths() {
      List paths1 = this.seg1.getConstraintPaths();
      List paths2 = this.seg2.getConstraintPaths();
      if (paths1.isEmpty()) {
        return paths2;
      }
      if (paths2.isEmpty()) {
        return paths1;
      }

      List result = new ArrayList(paths1.size() + paths2.size());
      result.addAll(paths1);
      result.addAll(paths2);
      return result;
    }



    /**
     * Emits two points: one at spacing from seg1's corner across the middle leg, and one level
     * with seg2's corner at spacing minus the leg width; spacing 12 with width 10 puts the second
     * point 2 from y (or x).
     */
    public NodeList2 createPolyline() {
      NodeList2 points = new NodeList2();
      double spacing = getSpacing();
      double x = getX();
      double y = getY();
      double subSpacing = spacing - this.seg1.endSegment.getWidth();
      if (GridConfigurable.isHorizontal(this.seg1.endSegment)) {
        points.add(new Point2(x, y + (isRightOrDown() ? -spacing : spacing)));

        points.add(new Point2(this.seg2.getX(), y + (
              isRightOrDown() ? -subSpacing : subSpacing)));
      } else {
        points.add(new Point2(x + (isLeftOrUp() ? -spacing : spacing), y));

        points.add(new Point2(x + (isLeftOrUp() ? -subSpacing : subSpacing), this.seg2
              .getY()));
      }
      return points;
    }
  }




  /**
   * One bend between a horizontal and a vertical leg of a route; it keeps both legs, its index
   * among the route's segment pairs, and the node groups on either side.
   */
  static class EdgeSegment
    extends AbstractSegment
  {
    private EdgeRoute route;
    final Segment startSegment;
    final Segment endSegment;
    private int index;
    private Object owner;

    /**
     * Free variant: the side offset starts at computeMinSpacing, the offset stays at its default
     * 0, and shearSegments later sets the spacing.
     */
    public static OrthogonalPolyliner.EdgeSegment create(Segment seg1, Segment seg2, EdgeRoute route, int index, int numSegments, LayoutContext layoutContext) {
      OrthogonalPolyliner.EdgeSegment segment = createSegment(seg1, seg2, route, index, false);


      double minSpacing = segment.computeMinSpacing(numSegments, layoutContext);

      segment.setSideOffset(minSpacing);
      return segment;
    }

    /**
     * Fixed variant: spacing, offset and side offset all equal the stored value, so its End and
     * Side points coincide and the existing cut is kept.
     */
    public static OrthogonalPolyliner.EdgeSegment createWithOffset(Segment seg1, Segment seg2, EdgeRoute route, int index, double weight) {
      OrthogonalPolyliner.EdgeSegment segment = createSegment(seg1, seg2, route, index, true);
      segment.setSpacing(weight);
      segment.setOffset(weight);
      segment.setSideOffset(weight);
      return segment;
    }

    /**
     * Works for either order of the two legs; the corner x comes from the vertical leg's first
     * interval low, and y from the horizontal leg's first interval high.
     */
    private static OrthogonalPolyliner.EdgeSegment createSegment(Segment seg1, Segment seg2, EdgeRoute route, int index, boolean fixed) {
      Segment horizontalSegment = GridConfigurable.isHorizontal(seg1) ? seg1 : seg2;

      Segment verticalSegment = GridConfigurable.isVertical(seg1) ? seg1 : seg2;

      double x = verticalSegment.getFirstInterval().low;
      double y = horizontalSegment.getFirstInterval().high;
      byte dir = computeDirection(horizontalSegment, verticalSegment);
      return new OrthogonalPolyliner.EdgeSegment(seg1, seg2, route, index, x, y, dir, fixed);
    }

    EdgeSegment(Segment seg1, Segment seg2, EdgeRoute route, int index, double x, double y, byte direction, boolean fixed) {
      super(route.getEdge(), x, y, direction);
      this.route = route;
      this.startSegment = seg1;
      this.endSegment = seg2;
      this.index = index;

      setFixed(fixed);

      // The owner is the group of the node after the bend; the constraint paths hold the non-null
      // groups of the nodes before and after it.
      NodeGroup group1 = route.getNode(index).getGroup();
      NodeGroup group2 = route.getNode(index + 1).getGroup();
      this.owner = group2;

      // Without groups the shared immutable empty list is used; the adds below happen only when a
      // new list was made.
      if (group1 == null && group2 == null) {
        this.constraintPaths = Collections.EMPTY_LIST;
      } else {
        this.constraintPaths = new ArrayList();
      }

      if (group1 != null) {
        this.constraintPaths.add(group1);
      }
      if (group2 != null) {
        this.constraintPaths.add(group2);
      }
    }
    /**
     * bounds is built lazily by getBounds.
     */
    private List constraintPaths; private NodeRectangle bounds;

    public Object getOwner() {
      return this.owner;
    }


    public List getConstraintPaths() {
      return this.constraintPaths;
    }

    /**
     * A square of side sideOffset at the corner, stretching to smaller x when isLeftOrUp and to
     * smaller y when isRightOrDown; e.g. corner (10, 20), side 4 and direction 1 give (6, 16, 4,
     * 4).
     */
    private NodeRectangle createBounds() {
      double v = getSideOffset();
      return new NodeRectangle(getX() - (isLeftOrUp() ? v : 0.0D), getY() - (

          isRightOrDown() ? v : 0.0D), v, v);
    }



    /**
     * The first call fixes the square, so later changes to the side offset are not reflected;
     * route builds every SegmentPath, with its adjustSpacing calls, before any solving starts.
     */
    public NodeRectangle getBounds() {
      if (this.bounds == null) {
        this.bounds = createBounds();
      }
      return this.bounds;
    }



    /**
     * Starts from the narrower of the two legs, first reduced at the route ends by end offsets and
     * label space, then caps the result by the distances to the node layouts recorded beside this
     * bend.
     */
    private double computeMinSpacing(int numSegments, LayoutContext layoutContext) {
      double sourceSpacing = this.startSegment.getWidth();
      double targetSpacing = this.endSegment.getWidth();

      // First bend: the source side needs room for the larger of the edge's start offset and the
      // default separation, plus label space on the side the first leg leaves; e.g. width 20,
      // separation 5 and label space 3 leave 12, and the result never drops below 0.
      if (this.index == 0) {

        LabelLayoutInfo labelLayoutInfo = LabelLayoutInfo.of(layoutContext.getGraph(), getEdge().getSource());
        double defaultSeparation = Math.max(layoutContext.getRoutingParameters().get(getEdge()).getStartOffset(), layoutContext

            .getRoutingParameters().getDefaultSeparation());



        // The first leg's dx and dy pick the side: positive dx uses right space, negative dx left,
        // positive dy top, and otherwise bottom.
        if (this.startSegment.getDx() > 1.0E-6D) {
          defaultSeparation += labelLayoutInfo.rightSpace;
        } else if (this.startSegment.getDx() < -1.0E-6D) {
          defaultSeparation += labelLayoutInfo.leftSpace;
        } else if (this.startSegment.getDy() > 1.0E-6D) {
          defaultSeparation += labelLayoutInfo.topSpace;
        } else {
          defaultSeparation += labelLayoutInfo.bottomSpace;
        }


        sourceSpacing = Math.max(0.0D, sourceSpacing - defaultSeparation);
      }
      // Last bend: SegmentPath passes segments.length - 1 as numSegments, so this matches the last
      // pair; the target uses the opposite label side for each leg direction.
      if (this.index == numSegments - 1) {

        LabelLayoutInfo labelLayoutInfo = LabelLayoutInfo.of(layoutContext.getGraph(), getEdge().getTarget());
        double defaultSeparation = Math.max(layoutContext.getRoutingParameters().get(getEdge()).getEndOffset(), layoutContext

            .getRoutingParameters().getDefaultSeparation());



        if (this.endSegment.getDx() > 1.0E-6D) {
          defaultSeparation += labelLayoutInfo.leftSpace;
        } else if (this.endSegment.getDx() < -1.0E-6D) {
          defaultSeparation += labelLayoutInfo.rightSpace;
        } else if (this.endSegment.getDy() > 1.0E-6D) {
          defaultSeparation += labelLayoutInfo.bottomSpace;
        } else {
          defaultSeparation += labelLayoutInfo.topSpace;
        }


        targetSpacing = Math.max(0.0D, targetSpacing - defaultSeparation);
      }


      // The bend can use no more than the narrower leg allows.
      double spacing = Math.min(sourceSpacing, targetSpacing);

      // Node layouts the route records beside this bend; either may be null, which skips its cap.
      NodeLayout topNodeLayout = this.route.topLayouts[this.index];
      NodeLayout bottomNodeLayout = this.route.bottomLayouts[this.index];

      // Caps spacing by the vertical gap to one side of the top layout, and by the other gap plus
      // the horizontal distance to the nearer x side, both chosen by the direction flags.
      if (topNodeLayout != null) {
        double dy1 = Math.abs(getY() - topNodeLayout.getMinY());
        double dy2 = Math.abs(getY() - topNodeLayout.getMaxY());
        double dy;
        if (isRightOrDown()) {

          dy = dy2;
          spacing = Math.min(spacing, dy1);
        } else {

          dy = dy1;
          spacing = Math.min(spacing, dy2);
        }

        double v;
        if (isLeftOrUp()) {

          v = Math.abs(getX() - topNodeLayout.getMinX());
        } else {

          v = Math.abs(getX() - topNodeLayout.getMaxX());
        }


        spacing = Math.min(spacing, v + dy);
      }

      // Same capping for the bottom layout, with x and y swapped.
      if (bottomNodeLayout != null) {
        double dx1 = Math.abs(getX() - bottomNodeLayout.getMinX());
        double dx2 = Math.abs(getX() - bottomNodeLayout.getMaxX());
        double dx;
        if (isLeftOrUp()) {

          dx = dx2;
          spacing = Math.min(spacing, dx1);
        } else {

          dx = dx1;
          spacing = Math.min(spacing, dx2);
        }

        double v;
        if (isRightOrDown()) {

          v = Math.abs(getY() - bottomNodeLayout.getMinY());
        } else {

          v = Math.abs(getY() - bottomNodeLayout.getMaxY());
        }


        spacing = Math.min(spacing, v + dx);
      }

      return spacing;
    }



    /**
     * A spacing below 1e-6 keeps the bare corner; otherwise the two cut points lie spacing away on
     * each leg, the incoming leg's point first. E.g. corner (10, 20), direction 2 and spacing 4
     * with a vertical first leg give (10, 24) then (14, 20).
     */
    public NodeList2 createPolyline() {
      NodeList2 points = new NodeList2();
      double x = getX();
      double y = getY();

      double spacing = getSpacing();


      if (spacing < 1.0E-6D) {

        points.add(new Point2(x, y));

        return points;
      }

      double v = isRightOrDown() ? (y - spacing) : (y + spacing);
      double v1 = isLeftOrUp() ? (x - spacing) : (x + spacing);
      if (GridConfigurable.isVertical(this.startSegment)) {
        points.add(new Point2(x, v));

        points.add(new Point2(v1, y));
      } else {
        points.add(new Point2(v1, y));

        points.add(new Point2(x, v));
      }
      return points;
    }
  }

  /**
   * Shared state of a bend or merged bend: corner, direction class, owning edge, fixed flag, the
   * offset, side offset and spacing distances, the weight used for min lengths, and the solver's
   * working fields.
   */
  abstract static class AbstractSegment implements Placeable {
    public static final byte DIRECTION_0 = 0;
    public static final byte DIRECTION_1 = 1;

    /**
     * up is set when the lower of the vertical leg's two high ends is more than EPSILON below the
     * horizontal leg's first high; left is set when the lower of the horizontal leg's two lows is
     * more than EPSILON below the vertical leg's first low.
     */
    public static byte computeDirection(Segment horizontalSegment, Segment verticalSegment) {
      boolean up = (Math.min(verticalSegment.getFirstInterval().high, verticalSegment.getSecondInterval().high) + OrthogonalPolyliner.EPSILON < horizontalSegment.getFirstInterval().high);

      boolean left = (Math.min(horizontalSegment.getFirstInterval().low, horizontalSegment.getSecondInterval().low) + OrthogonalPolyliner.EPSILON < verticalSegment.getFirstInterval().low);

      // Classes: up only 0, up and left 1, neither 2, left only 3.
      if (up && !left) return 0;
      if (up) return 1;
      if (!left) return 2;
      return 3;
    } public static final byte DIRECTION_2 = 2; public static final byte DIRECTION_3 = 3; private final byte direction; private final Edge edge; private final double x; private final double y; private boolean fixed;
    /**
     * Projected corner, written by buildConstraintGraph and read by shearSegments.
     */
    double transformedPosition;
    /**
     * Constraint-graph node of this segment, replaced each time a constraint graph is built.
     */
    Node node;
    private double offset;
    private double sideOffset;
    private double spacing;
    private double weight;

    protected AbstractSegment(Edge edge, double x, double y, byte direction) {
      this.edge = edge;
      this.x = x;
      this.y = y;
      this.direction = direction;
    }

    public byte getDirection() {
      return this.direction;
    }


    /**
     * True for directions 1 and 3, i.e. when computeDirection set left.
     */
    public boolean isLeftOrUp() {
      return (this.direction == 1 || this.direction == 3);
    }


    /**
     * True for directions 0 and 1, i.e. when computeDirection set up.
     */
    public boolean isRightOrDown() {
      return (this.direction == 0 || this.direction == 1);
    }


    /**
     * True for directions 1 and 2, where both flags agree; these cuts run along constant x + y.
     */
    public boolean isForward() {
      return (this.direction == 1 || this.direction == 2);
    }


    public Edge getEdge() {
      return this.edge;
    }


    public double getX() {
      return this.x;
    }


    public double getY() {
      return this.y;
    }


    /**
     * The End and Side points move the corner diagonally by offset or side offset, toward smaller
     * x when isLeftOrUp and toward smaller y when isRightOrDown.
     */
    public double getEndX() {
      if (isLeftOrUp()) {
        return this.x - this.offset;
      }
      return this.x + this.offset;
    }


    public double getEndY() {
      if (isRightOrDown()) {
        return this.y - this.offset;
      }
      return this.y + this.offset;
    }


    public double getSideX() {
      if (isLeftOrUp()) {
        return this.x - this.sideOffset;
      }
      return this.x + this.sideOffset;
    }


    public double getSideY() {
      if (isRightOrDown()) {
        return this.y - this.sideOffset;
      }
      return this.y + this.sideOffset;
    }


    protected double getOffset() {
      return this.offset;
    }


    protected void setOffset(double offset) {
      this.offset = offset;
    }


    protected double getSideOffset() {
      return this.sideOffset;
    }


    protected void setSideOffset(double sideOffset) {
      this.sideOffset = sideOffset;
    }



    public double getSpacing() {
      return this.spacing;
    }



    public void setSpacing(double amount) {
      this.spacing = amount;
    }


    public double getWeight() {
      return this.weight;
    }



    public void setWeight(double weight) {
      this.weight = weight;
    }


    public Object getOwner() {
      return null;
    }


    public List getConstraintPaths() {
      return Collections.EMPTY_LIST;
    }


    public boolean isFixed() {
      return this.fixed;
    }



    protected void setFixed(boolean fixed) {
      this.fixed = fixed;
    }



    public abstract NodeList2 createPolyline(); }

  /**
   * Splits one route into bends, merges suitable neighbouring pairs, and turns the result back
   * into a point list.
   */
  class SegmentPath { private final List segments;

    SegmentPath(EdgeRoute route, boolean fixed) {
      OrthogonalPolyliner.EdgeSegment previous = null;

      Segment[] segments = route.getSegments();
      List pathSegments = new ArrayList();

      // Weight given to every free bend; edgeWeight 8 gives about 5.66.
      double newGapSize = OrthogonalPolyliner.this.getEdgeWeight() / 2.0D * OrthogonalPolyliner.SQRT2;

      // Fixed routes take their stored offsets in order, one per bend; a missing list or too few
      // entries leave offset 0.
      Iterator offsets = (fixed && route.offsets != null) ? route.offsets.iterator() : Collections.EMPTY_LIST.iterator();

      for (int i = 0; i < segments.length - 1; i++) {
        Segment seg1 = segments[i];
        Segment seg2 = segments[i + 1];

        // Two legs of the same orientation form no bend and are skipped.
        if (GridConfigurable.isHorizontal(seg1) == GridConfigurable.isHorizontal(seg2))
          continue;
        OrthogonalPolyliner.EdgeSegment current;
        if (fixed) {
          double offset = offsets.hasNext() ? ((Double)offsets.next()).doubleValue() : 0.0D;

          current = OrthogonalPolyliner.EdgeSegment.createWithOffset(seg1, seg2, route, i, offset);

        }
        else {

          current = OrthogonalPolyliner.EdgeSegment.create(seg1, seg2, route, i, segments.length - 1, OrthogonalPolyliner.this.layoutContext);


          current.setWeight(newGapSize);
        }

        // Merged bends have their outer side offsets capped by ratio times the outer leg widths,
        // not by the shared middle leg.
        if (canMerge(previous, current)) {
          if (!fixed) {
            adjustSpacing(previous, true, false);
            adjustSpacing(current, false, true);
          }
          pathSegments.add(new OrthogonalPolyliner.MergedSegment(previous, current, fixed));
          // Clearing previous means a merged bend cannot merge again with the next one, so at most
          // two bends join.
          previous = null;

          continue;
        }
        // An unmerged bend is capped by ratio times the narrower of its two legs before it is
        // added.
        if (previous != null) {
          if (!fixed) {
            adjustSpacing(previous, true, true);
          }
          pathSegments.add(previous);
          previous = current; continue;
        }
        previous = current;
      }

      // The last pending bend is capped and added the same way.
      if (previous != null) {
        if (!fixed) {
          adjustSpacing(previous, true, true);
        }
        pathSegments.add(previous);
      }

      this.segments = pathSegments;
    }

    /**
     * Bends merge only when they share the middle leg, that leg is no wider than edgeWeight, and
     * the two side allowances cover it; e.g. ratio 0.5, middle width 6, edgeWeight 8, side offsets
     * 4 and outer widths 10 give 4 + 4 >= 6.
     */
    private boolean canMerge(OrthogonalPolyliner.EdgeSegment previous, OrthogonalPolyliner.EdgeSegment current) {
      if (previous == null || previous.endSegment != current.startSegment) {
        return false;
      }
      double weight = previous.endSegment.getWidth();
      double prevSideW = Math.min(previous.getSideOffset(), previous.startSegment.getWidth() * OrthogonalPolyliner.this

          .getRatio());

      double currSideW = Math.min(current.getSideOffset(), current.endSegment.getWidth() * OrthogonalPolyliner.this

          .getRatio());


      if (weight > OrthogonalPolyliner.this.getEdgeWeight() || prevSideW + currSideW < weight) {

        return false;
      }
      // Both direction flags must differ between the two bends.
      return (previous.isRightOrDown() != current.isRightOrDown() && previous.isLeftOrUp() != current.isLeftOrUp());
    }


    /**
     * atStart and atEnd choose which legs limit the side offset; with both, widths 10 and 6 at
     * ratio 0.4 cap it at 2.4, and the side offset only ever shrinks here.
     */
    private void adjustSpacing(OrthogonalPolyliner.EdgeSegment seg, boolean atStart, boolean atEnd) {
      double width = Double.MAX_VALUE;
      if (atStart) {
        width = seg.startSegment.getWidth();
      }
      if (atEnd) {
        width = Math.min(width, seg.endSegment.getWidth());
      }
      seg.setSideOffset(Math.min(OrthogonalPolyliner.this.getRatio() * width, seg.getSideOffset()));
    }

    public List getSegments() {
      return this.segments;
    }

    /**
     * Concatenates each segment's points in path order; an empty path yields an empty list.
     */
    public NodeList2 toPolyline() {
      NodeList2 points = new NodeList2();
      if (this.segments == null || this.segments.isEmpty()) {
        return points;
      }
      for (Iterator iter = this.segments.iterator(); iter.hasNext(); ) {
        AbstractSegment seg = (AbstractSegment)iter.next();
        points.appendList(seg.createPolyline());
      }

      return points;
    }
  }
}
