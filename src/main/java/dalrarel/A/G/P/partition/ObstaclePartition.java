package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import app.collections.EdgeBend;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.geom.PlacementSolver.PlacementHandler;

/**
 * This class defines a partition of an area into rectangular cells with respect to a set of obstacles. The set L of
 * leaf cells of the partition is defined as follows: 1) The leaf cells in L cover the whole area 2) Two cells in
 * L cannot contain each other (the cells are pairwise disjoint) 3) Every cell in L is a rectangle. 4) Every obstacle
 * is fully covered by cells of L.
 *
 * <li>Two cells c1 and c2 are adjacent if: \d(x1,x2) = 0 and |y1|&cap;|y2| &gt;
 * 0, or |x1|&cap;|x2| &gt; 0 and \d(y1,y2) = 0, where [xi,yi] is the cartesian
 * product of the projection of cell i to the axis.</li>
 */
public class ObstaclePartition implements Partition, PartitionEvents {

  /**
   * Tolerance for all coordinate comparisons, so edges closer than this are treated as equal.
   */
  private final static double EPSILON = 1e-6;

	private final static XFirstProjection xProjection = new XFirstProjection();
  private final static YFirstProjection yProjection = new YFirstProjection();

  /**
   * The root cell of the partition.
   */
  private GridConfigurable rootCell;

  /**
   * The graph for the partition. Its nodes represent the cells of the partition.
   */
  private GraphFlags graph;

  /**
   * A map representing the user objects of the graph nodes.
   */
  private NodeMap cellByNode;

  /**
   * A map for mapping partition cells onto graph nodes, which correspond to
   * them.
   */
  private Map nodeByCell;

  /**
   * A map for mapping obstacles onto the leaf cells, which are covered by this obstacle.
   */
  private Map leafCellsByObstacle;

  /**
   * A map for mapping obstacles onto cells, which are crossed by this obstacle.
   */
  private Map obstacleCells;

  /**
   * A map for storing some info (xPartition and yPartition) for every cell.
   */
  private Map cellInfo;

  /**
   * The current splitting cost count weight.
   */
  private double countWeight = 8;

  /**
   * The current splitting cost balance weight.
   */
  private double balanceWeight = 2;

  /**
   * The current splitting cost alignment weight.
   */
  private double alignmentWeight = 2;

  /**
   * A collection of listeners.
   */
  private List listeners = new ArrayList();

  /**
   * Returns the current splitting cost count weight.
   * @return count weight
   */
  public double getCountWeight() {
    return countWeight;
  }

  /**
   * Sets the current splitting cost count weight.
   * @param countWeight the count weight
   */
  public void setCountWeight(double countWeight) {
    this.countWeight = countWeight;
  }

  /**
   * Returns the current splitting cost balance weight.
   * @return balance weight
   */
  public double getBalanceWeight() {
    return balanceWeight;
  }

  /**
   * Sets the current splitting cost balance weight.
   * @param balanceWeight the balance weight
   */
  public void setBalanceWeight(double balanceWeight) {
    this.balanceWeight = balanceWeight;
  }

  /**
   * Returns the current splitting cost alignment weight.
   * @return alignment weight
   */
  public double getAlignmentWeight() {
    return alignmentWeight;
  }

  /**
   * Sets the current splitting cost alignment weight.
   * @param alignmentWeight the alignment weight
   */
  public void setAlignmentWeight(double alignmentWeight) {
    this.alignmentWeight = alignmentWeight;
  }


  /**
   * Adds a listener for partition changes.
   * @param listener the listener
   */
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  /**
   * Removes a partition listener.
   * @param listener the listener to be removed
   */
  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Notifies all listeners that a cell was split.
   * @param originalCell the original cell
   * @param newCells a list of new cells
   */
  protected void notifySplit(GridConfigurable originalCell, List newCells) {
    // Iterates the live listener list, so adding or removing a listener from inside a callback
    // makes the iterator throw ConcurrentModificationException.
    if (!listeners.isEmpty()) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        Listener listener = (Listener) it.next();
        listener.onSplit(originalCell, newCells);
      }
    }
  }

  /**
   * Notifies all listeners that a cell was removed.
   * @param originalCell the original cell
   */
  protected void notifyCellRemoved(GridConfigurable originalCell) {
    if (!listeners.isEmpty()) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        Listener listener = (Listener) it.next();
        listener.onCellRemoved(originalCell);
      }
    }
  }

  /**
   * Notifies all listeners that a cell was added.
   * @param cell the added cell
   */
  protected void notifyCellAdded(GridConfigurable cell) {
    if (!listeners.isEmpty()) {
      for (Iterator it = listeners.iterator(); it.hasNext();) {
        Listener listener = (Listener) it.next();
        listener.onCellAdded(cell);
      }
    }
  }

  /**
   * Clears the partition and initializes it with the given obstacle list and
   * the root cell.
   * @param obstacles a list of all obstacles
   * @param rootCell the boundaries of the partition
   */
  public void initialize(List obstacles, NodeRectangle rootCell) {
    // The maps are created once and reused; initialize does not empty them, only clear() does.
    if (this.graph == null) {
      this.graph = new GraphFlags();
      nodeByCell = new HashMap();
      this.cellInfo = new HashMap();
      leafCellsByObstacle = new HashMap();
      obstacleCells = new HashMap();
    }

    this.cellByNode = DataMapFactory.createNodeMap();
    Node node = graph.createNode();


    this.rootCell = new GridConfigurable(rootCell, this);
    cellByNode.set(node, this.rootCell);
    nodeByCell.put(this.rootCell, node);


    // sort the obstacles in both dimensions
    ArrayList xObstacles = new ArrayList(obstacles);
    java.util.Collections.sort(xObstacles, new Comparator() {

      public int compare(Object o1, Object o2) {
        return ArraySorter.compare(((Obstacle) o1).getRectangle().getX(),
            ((Obstacle) o2).getRectangle().getX());
      }
    });
    ArrayList yObstacles = new ArrayList(obstacles);
    Collections.sort(yObstacles, new Comparator() {

      public int compare(Object o1, Object o2) {
        return ArraySorter.compare(((Obstacle) o1).getRectangle().getY(),
            ((Obstacle) o2).getRectangle().getY());
      }
    });

    // The root is always created as a non-leaf, so the first query splits it even when there are
    // no obstacles.
    final CellNode cellInfo = new CellNode(this.rootCell, false, xObstacles, yObstacles);
    this.cellInfo.put(this.rootCell, cellInfo);

    // assign all obstacles to the root cell
    for (Iterator it = obstacles.iterator(); it.hasNext();) {
      Object obstacle = it.next();

      ArrayList cells = new ArrayList();
      cells.add(this.rootCell);
      obstacleCells.put(obstacle, cells);
    }
    notifyCellAdded(this.rootCell);
  }

  private boolean crossesObstacles(GridConfigurable cell, ArrayList obstacles) {
    for (int i = 0; i < obstacles.size(); ++i) {
      boolean inside = cellInsideObstacle((Obstacle) obstacles.get(i), cell);
      if (!inside) {
        return true;
      }
    }
    return false;
  }

  private boolean cellInsideObstacle(Obstacle obs, GridConfigurable cell) {
    NodeRectangle r = obs.getRectangle();
    NodeRectangle cR = cell.getRectangle();
    return (cR.getX() > r.getX() - EPSILON
        && cR.getX() + cR.getWidth() < r.getX() + r.getWidth() + EPSILON
        && cR.getY() > r.getY() - EPSILON
        && cR.getY() + cR.getHeight() < r.getY() + r.getHeight() + EPSILON);
  }

  public void clear() {
    if (rootCell != null) {
      // Disposes the current leaves and unsplit cells without forcing any split.
      for (Iterator it = getLeaves(false).iterator(); it.hasNext();) {
        GridConfigurable cell = (GridConfigurable) it.next();
        cell.dispose();
      }
      rootCell = null;
      graph.clear();
      nodeByCell.clear();
      cellInfo.clear();
      leafCellsByObstacle.clear();
      obstacleCells.clear();
      cellByNode = null;
    }
  }

  private void splitCell(GridConfigurable cell) {

    CellNode cellInfo = (CellNode) this.cellInfo.get(cell);
    if (cellInfo.processed) {
      return; // not split for splitted cells
    }

    ArrayList xCells = cellInfo.horizontalObstacles;
    ArrayList yCells = cellInfo.verticalObstacles;

    NodeRectangle cellRect = cell.getRectangle();
    SplitResult xResult = findBestSplit(xCells, cellRect, xProjection);
    SplitResult yResult = findBestSplit(yCells, cellRect, yProjection);

    // splitting in y direction leads to better results
    GridConfigurable child1, child2;
    // Ties, including both costs being Double.MAX_VALUE, choose the y split. Both obstacle lists
    // are filtered with the projection of the chosen split, so they keep their sort order and hold
    // the same obstacles, as createCell requires.
    if (yResult.cost <= xResult.cost) {
      double ySplit = yResult.position;
      ArrayList xCells1 = new ArrayList(xCells.size());
      ArrayList xCells2 = new ArrayList(xCells.size());
      partitionObstacles(xCells, yProjection, ySplit, xCells1, xCells2);

      ArrayList yCells1 = new ArrayList(yCells.size());
      ArrayList yCells2 = new ArrayList(yCells.size());
      partitionObstacles(yCells, yProjection, ySplit, yCells1, yCells2);

      // child1 is the lower part, child2 the upper part, meeting at ySplit.
      child1 = createCell(cell, xCells1, yCells1, new
          NodeRectangle(cell.getMinX(), cell.getMinY(),
                        cell.getWidth(), ySplit - cell.getMinY()));
      child2 = createCell(cell, xCells2, yCells2, new
          NodeRectangle(cell.getMinX(), ySplit,
                        cell.getWidth(), cell.getMaxY() - ySplit));


      // splitting in x direction leads to better results
    } else {
      double xSplit = xResult.position;
      ArrayList xCells1 = new ArrayList(xCells.size());
      ArrayList xCells2 = new ArrayList(xCells.size());
      partitionObstacles(xCells, xProjection, xSplit, xCells1, xCells2);

      ArrayList yCells1 = new ArrayList(yCells.size());
      ArrayList yCells2 = new ArrayList(yCells.size());
      partitionObstacles(yCells, xProjection, xSplit, yCells1, yCells2);
      // child1 is the left part, child2 the right part, meeting at xSplit.
      child1 = createCell(cell, xCells1, yCells1, new
          NodeRectangle(cell.getMinX(), cell.getMinY(),
                        xSplit - cell.getMinX(), cell.getHeight()));
      child2 = createCell(cell, xCells2, yCells2, new
          NodeRectangle(xSplit, cell.getMinY(),
                        cell.getMaxX() - xSplit, cell.getHeight()));
    }

    // The siblings are linked here because child2 did not exist when child1 was created. Leaves go
    // into neighbors, non-leaves into neighborCandidates, the same rule as linkNeighbors.
    CellNode child1Info = (CellNode) this.cellInfo.get(child1);
    CellNode child2Info = (CellNode) this.cellInfo.get(child2);
    if (child1Info.leaf) {
      child2Info.neighbors.add(child1);
    } else {
      child2Info.neighborCandidates.add(child1);
    }

    if (child2Info.leaf) {
      child1Info.neighbors.add(child2);
    } else {
      child1Info.neighborCandidates.add(child2);
    }

    // The parent is a non-leaf, so other cells hold it only in neighborCandidates; its children
    // were already linked to these cells by createCell.
    List removeFrom;
    for (int i = 0; i < cellInfo.neighbors.size(); ++i) {
      removeFrom = ((CellNode) this.cellInfo.get(cellInfo.neighbors.get(i))).neighborCandidates;
      removeFrom.remove(cell);
    }
    for (int i = 0; i < cellInfo.neighborCandidates.size(); ++i) {
      removeFrom = ((CellNode) this.cellInfo.get(cellInfo.neighborCandidates.get(i))).neighborCandidates;
      removeFrom.remove(cell);
    }
    // obstacleCells holds only unsplit non-leaf cells, so the parent leaves every obstacle's list.
    // This must run before clearLinks nulls the list fields.
    for (int i = 0; i < xCells.size(); ++i) {
      Obstacle obs = (Obstacle) xCells.get(i);
      List cellList = (List) obstacleCells.get(obs);
      cellList.remove(cell);
    }

    // Must follow both createCell calls, which read the parent's neighbor lists. processed then
    // makes every later splitCell on this cell return at the guard above.
    cellInfo.clearLinks();
    cellInfo.processed = true;

    final List newCells = new ArrayList(2);
    newCells.add(child1);
    newCells.add(child2);
    notifySplit(cell, newCells);

    notifyCellRemoved(cell);
  }

  /**
   * Cells1 receives the obstacles starting before the split coordinate, cells2 the obstacles ending after it.
   * One obstacle appears in both lists, if it is crossed by the split.
   */
  private void partitionObstacles(ArrayList sortedCells, RectProjection partitioner,
      double coord, ArrayList cells1, ArrayList cells2) {
    for (int i = 0; i < sortedCells.size(); ++i) {
      Obstacle cell = (Obstacle) sortedCells.get(i);
      final NodeRectangle rect = cell.getRectangle();
      // Example with split 5: an obstacle spanning 3..7 goes to both lists, 3..5 only to cells1,
      // 5..7 only to cells2.
      if (partitioner.lowerX(rect) < coord - EPSILON) {
        cells1.add(cell);
      }
      if (partitioner.upperX(rect) > coord + EPSILON) {
        cells2.add(cell);
      }
    }
  }

  /**
   * Finds a best split of cell, sorted cells contains boundaries of all obstacles
   * between xFrom and xTo.
   * @return a SplitResult object, which contains the optimized data object for
   *         splitting cost (count cost*count weight + balance cost*balance weight)
   */
  private SplitResult findBestSplit(ArrayList sortedCells,
      NodeRectangle cellRect, RectProjection partitioner) {

    // Sweeps along the first axis of the projection; sortedCells must be sorted by lowerX of that
    // same projection. Each obstacle starts in nr, moves to nc when its start is passed and to nl
    // when its end leaves the queue, so nl + nr + nc always equals sortedCells.size(). Split
    // candidates are obstacle starts inside the cell and obstacle ends before xTo.
    final double xFrom = partitioner.lowerX(cellRect);
    final double xTo = partitioner.upperX(cellRect);
    final double yFrom = partitioner.lowerY(cellRect);
    final double yTo = partitioner.upperY(cellRect);

    double optimizedPosition = 0;
    double optimizedCost = Double.MAX_VALUE;

    // number of notCut cells to right, number of notCut cells to left,
    // number of cut cells
    int nr = sortedCells.size(), nl = 0, nc = 0;

    // queue containing x coordinates of cells, which are cut, sorted by
    // distance increasing. Note: These coordinates do not correspond to
    // the ends of the cells.
    final NodeList2 queue = new NodeList2();

    // index of first cell with xFrom > x
    int index = 0;
    while (true) {
      if (index < sortedCells.size()) {
        Obstacle obs = (Obstacle) sortedCells.get(index);
        double cellXFrom = partitioner.lowerX(obs.getRectangle());

        double curXCoord = cellXFrom; // the current x coordinate

        // check the closing cells
        while (true) {
          // Ends at or before the next start (within EPSILON) are closed first, so an obstacle
          // ending exactly where another begins counts as left of that split.
          if (queue.size() > 0 && (Double) queue.get(0) <= curXCoord + EPSILON) {
            double splitCoord = (Double) queue.remove(0);
            nl++;
            nc--;

            // new tentative split coord
            double newCost = countCost(nl, nr, nc) + distanceCost(splitCoord, xFrom, xTo,
                yFrom, yTo);
            if (newCost < optimizedCost) {
              optimizedCost = newCost;
              optimizedPosition = splitCoord;
            }
          } else {
            break;
          }
        }

        // check the current split coord
        if (curXCoord > xFrom + EPSILON) {
          // check if the coord is at the very left or very right
          double newCost = countCost(nl, nr, nc) + distanceCost(curXCoord, xFrom, xTo,
              yFrom, yTo);
          // Reached only for starts beyond xFrom + EPSILON, since a split at the lower border
          // would leave a child of zero extent. The cost is taken before this obstacle moves from
          // nr to nc, so an obstacle starting at the split counts as right of it.
          if (newCost < optimizedCost) {
            optimizedCost = newCost;
            optimizedPosition = curXCoord;
          }
        }

        nc++;
        nr--;
        // Obstacles reaching xTo (within EPSILON) are never queued, so they stay in nc for every
        // later candidate and their end is never offered as a split at the border.
        curXCoord = partitioner.upperX(obs.getRectangle());
        // if cell crosses the border, nl will be incremented somewhere in the future
        if (curXCoord + EPSILON < xTo) { // searching for correct place
          // now we have to find a correct place for this object
          EdgeBend vertex = queue.firstNode();
          // Inserts before the first entry not smaller, keeping the queue ascending so that
          // remove(0) always yields the nearest open end.
          while (vertex != null && (Double) vertex.getValue() < curXCoord) {
            vertex = vertex.getNext();
          }
          queue.addBefore(new Double(curXCoord), vertex);
        }
      } else {
        break;
      }

      ++index;
    }

    // check if there is any cell, which end before next obstacles begin,
    // or after the last cell ends
    while (queue.size() > 0) {
      // Ends left over after the last start; each lies before xTo and is still a valid candidate.
      final double splitCoord = (Double) (queue.remove(0));
      ++nl;
      --nc;
      // new tentative split coord
      double newCost = countCost(nl, nr, nc) + distanceCost(splitCoord, xFrom, xTo, yFrom,
          yTo);
      if (newCost < optimizedCost) {
        optimizedCost = newCost;
        optimizedPosition = splitCoord;
      }
    }

    if (optimizedCost < Double.MAX_VALUE) { // split is possible
      return new SplitResult(optimizedPosition, optimizedCost);
    } else { // can't split cell
      // A cost of Double.MAX_VALUE marks that no candidate was found, e.g. no obstacles, or every
      // obstacle starts at or below xFrom and reaches xTo. splitCell still splits at this midpoint
      // when both directions fail.
      return new SplitResult((xTo + xFrom) / 2., Double.MAX_VALUE);
    }
  }

  /**
   * Returns the cell count cost of the split. This cost indicates, how much
   * cells will be cut by obstacles due to a split.
   * @param nl number of non-cut cells to the left of the split
   * @param nr number of non-cut cells to the right of the split
   * @param nc number of cut cells by the split
   * @return the cost
   */
  protected double countCost(int nl, int nr, int nc) {
    int sum = nl + nr + nc;
    // Example with weights 8 and 2: nl=2, nr=1, nc=1 gives sum 4 and 8*1/4 + 2*|2-1|/4 = 2.5. sum
    // is the obstacle count, positive at every call from findBestSplit.
    return countWeight * ((double) nc / sum)
        + balanceWeight * Math.abs(nl - nr) / sum;
  }

  /**
   * Returns the cost, which will be caused by a misalignment of the split. For
   * example, cells created by this split will be long and narrow.
   * @param splitCoord the coord of the split
   * @param xFrom the lower border of the split cell
   * @param xTo the upper border of the split cell
   * @return the cost
   */
  protected double distanceCost(double splitCoord, double xFrom, double xTo, double yFrom, double yTo) {
    // l1 and l2 are the child lengths along the split axis, l3 the shared cross length; each child
    // scores min/max of its sides. Example: cell 10 by 4 split at 4 gives ratios 4/4 = 1 and 4/6 =
    // 0.667, so the cost is (1 - 0.667) * 2 = 0.667 with alignment weight 2.
    double l1 = splitCoord - xFrom;
    double l2 = xTo - splitCoord;
    double l3 = yTo - yFrom;

    return (1 - Math.min(l1 > l3 ? l3 / l1 : l1 / l3,
        l2 > l3 ? l3 / l2 : l2 / l3)) * alignmentWeight;
  }

  private GridConfigurable createCell(GridConfigurable parent, ArrayList sortedByXCells,
      ArrayList sortedByYCells, NodeRectangle rect) {
    // Both lists come from filtering the same obstacles with the same predicate, so their sizes
    // always match when called from splitCell.
    if (sortedByXCells.size() != sortedByYCells.size()) {
      throw new IllegalArgumentException(
          "Number of obstacles in horizontal and vertical list have to be identical");
    }

    final Node parentNode = (Node) nodeByCell.get(parent);
    final Node childNode = graph.createNode();

    // Tree edge from parent to child; getLeafCells and collectLeaves descend through successors.
    graph.createEdge(parentNode, childNode);

    final GridConfigurable childCell = new GridConfigurable(rect, this);

    this.cellByNode.set(childNode, childCell);
    nodeByCell.put(childCell, childNode);


    final CellNode newCellInfo;

    // A cell is a leaf exactly when it lies inside every obstacle of its list, so a cell with an
    // empty list is a leaf. Non-leaves are recorded in obstacleCells for later splitting, leaves
    // in leafCellsByObstacle.
    if (this.crossesObstacles(childCell, sortedByXCells)) { // cell cuts at least 1 obstacle
      newCellInfo = new CellNode(childCell, false, sortedByXCells, sortedByYCells);
      for (int i = 0; i < sortedByXCells.size(); ++i) {
        Obstacle cell = (Obstacle) sortedByXCells.get(i);
        List childCells = (List) this.obstacleCells.get(cell);
        childCells.add(childCell);
      }
    } else { // cell doesn't cut obstacles
      newCellInfo = new CellNode(childCell, true, sortedByXCells, sortedByYCells);
      // addCell
      for (int i = 0; i < sortedByXCells.size(); ++i) {
        Obstacle cell = (Obstacle) sortedByXCells.get(i);
        List childCells = (List) leafCellsByObstacle.get(cell);
        if (childCells == null) {
          childCells = new ArrayList(5);
          leafCellsByObstacle.put(cell, childCells);
        }
        childCells.add(childCell);
      }
    }
    this.cellInfo.put(childCell, newCellInfo);

    // find its neighbors
    final CellNode parentInfo = (CellNode) this.cellInfo.get(parent);
    // The child lies inside the parent, so its neighbors can only be among the parent's neighbors
    // and candidates.
    for (int i = 0; i < parentInfo.neighbors.size(); ++i) {
      final GridConfigurable candidate = (GridConfigurable) parentInfo.neighbors.get(i);
      this.linkNeighbors(childCell, candidate, newCellInfo);
    }
    for (int i = 0; i < parentInfo.neighborCandidates.size(); ++i) {
      final GridConfigurable candidate = (GridConfigurable) parentInfo.
          neighborCandidates.get(i);
      this.linkNeighbors(childCell, candidate, newCellInfo);
    }
    notifyCellAdded(childCell);
    return childCell;
  }

  private void linkNeighbors(GridConfigurable child, GridConfigurable candidate, CellNode childInfo) {
    if (areAdjacent(candidate, child)) {
      CellNode neighInfo = (CellNode) this.cellInfo.get(candidate);
      if (childInfo.leaf) {
        neighInfo.neighbors.add(child);
      } else {
        neighInfo.neighborCandidates.add(child);
      }

      if (neighInfo.leaf) {
        childInfo.neighbors.add(candidate);
      } else {
        childInfo.neighborCandidates.add(candidate);
      }
    }
  }

  /**
   * Returns adjacent cells for the given cell. Neighbor candidates of the cell
   * are split until only leaf neighbors remain.
   * @param cell cell
   * @return adjacent cells
   */
  public List getNeighbors(GridConfigurable cell) {
    final CellNode cellInfo = (CellNode) this.cellInfo.get(cell);

    // Splitting a candidate removes it from this list and may add its children during the pass, so
    // one indexed pass can leave entries; the loop repeats until only leaf neighbors remain. The
    // returned list is the internal one.
    while (cellInfo.neighborCandidates.size() > 0) {
      for (int i = 0; i < cellInfo.neighborCandidates.size(); ++i) {
        this.splitCell((GridConfigurable) cellInfo.neighborCandidates.get(i));
      }
    }
    return cellInfo.neighbors;

  }

  /**
   * Returns all obstacles, which belong to the given cell.
   * @param cell the cell
   * @return a list of obstacles
   */
  public List getObstacles(GridConfigurable cell) {
    final CellNode ci = (CellNode) this.cellInfo.get(cell);
    // Null once the cell has been split.
    if (ci.horizontalObstacles == null) {
      return Collections.EMPTY_LIST;
    }
    return Collections.unmodifiableList(ci.horizontalObstacles);
  }

  /**
   * Returns the leaf cells, which are covered by the given obstacle.
   * @param obs the obstacle
   * @return a list of cells
   */
  public List getCellsForObstacle(Obstacle obs) {
    // obs must be one of the obstacles given to initialize; otherwise cells is null and isEmpty
    // throws a NullPointerException.
    List cells = (List) this.obstacleCells.get(obs);

    // split all cells crossed by the obstacle
    while (!cells.isEmpty()) {
      // Copied because splitCell removes cells from this list and createCell adds non-leaf
      // children to it.
      Object[] tmp = cells.toArray();
      for (int i = 0; i < tmp.length; ++i) {
        this.splitCell((GridConfigurable) tmp[i]);
      }
    }

    // Filled only when a leaf covering obs was created, so it may still be null.
    cells = (List) this.leafCellsByObstacle.get(obs);

    if (cells == null) {
      return Collections.EMPTY_LIST;
    }

    return Collections.unmodifiableList(cells);
  }

	public List getLeafCells(NodeRectangle rect) {
		List leafCells = new ArrayList();
		List toBeProcessed = new NodeList2();

		toBeProcessed.add(rootCell);

		while (!toBeProcessed.isEmpty()) {
			final GridConfigurable cell = (GridConfigurable) toBeProcessed.remove(0);
			final CellNode cellInfo = (CellNode) this.cellInfo.get(cell);
			// Only cells intersecting rect are descended into, and they are split on demand.
			if (NodeRectangle.intersects(cell.getRectangle(), rect)) {
				if (cellInfo.leaf) {
					leafCells.add(cell);
				} else {
					if (!cellInfo.processed) {
						splitCell(cell);
					}
          for (NodeCursor succ = ((Node)nodeByCell.get(cell)).successors(); succ.ok(); succ.next()) {
						Node nodeSucc = succ.current();
						toBeProcessed.add((GridConfigurable) cellByNode.get(nodeSucc));
					}

				}
			}

		}
		return leafCells;
	}

  /**
   * Returns the bounds of the partition.
   * @return the bounds
   */
  public NodeRectangle getBounds() {
    return rootCell != null ? rootCell.getRectangle() : null;
  }

  /**
   * This method returns all cells in the partition, which are leafs in the
   * underlying tree (and therefore have no further successors in the graph).
   */
  List getLeaves(boolean withNonLeaves) {
    List collection = new ArrayList();
    collectLeaves(rootCell, collection, withNonLeaves);
    return collection;
  }

  private void collectLeaves(GridConfigurable cell, List collection, boolean withNonLeaves) {
    CellNode info = (CellNode) cellInfo.get(cell);
    // With withNonLeaves false, unsplit non-leaf cells are collected as they are, without forcing
    // a split; with true, every cell is split down to its leaves.
    if (info.leaf || (!withNonLeaves && !info.processed)) {
      collection.add(cell);
    } else {
      if (!info.processed) {
        splitCell(cell);
      }
      for (NodeCursor succ = ((Node)this.nodeByCell.get(cell)).successors(); succ.ok(); succ.next()) {
			  Node node = succ.current();
			  collectLeaves((GridConfigurable)cellByNode.get(node), collection, withNonLeaves);
		  }

    }
  }

  // decides whether two cells are immediately adjacent to each other
  private static boolean areAdjacent(GridConfigurable cell1, GridConfigurable cell2) {
    // two cells are adjacent there regions overlap exactly in one projections
    double xFrom1 = cell1.getMinX();
    double xTo1 = cell1.getMaxX();
    double xFrom2 = cell2.getMinX();
    // Per axis: 0 when an edge of one touches an edge of the other within EPSILON, 2 when the
    // intervals are disjoint, 1 when they overlap. Touching is tested first and wins.
    double xTo2 = cell2.getMaxX();

    // 0 = rel., 1 = intersect, 2 = not rel
    int xIntersect =
        Math.abs(xTo1 - xFrom2) < EPSILON || Math.abs(xFrom1 - xTo2) < EPSILON
            ? 0
            : (xFrom2 > xTo1 || xFrom1 > xFrom2) && (xFrom1 > xTo2 || xFrom2 > xFrom1)
                ? 2
                : 1;
    // 0 = rel., 1 = intersect, 2 = not rel
    double yFrom1 = cell1.getMinY();
    double yTo1 = cell1.getMaxY();
    double yFrom2 = cell2.getMinY();
    double yTo2 = cell2.getMaxY();
    int yIntersect =
        Math.abs(yTo1 - yFrom2) < EPSILON || Math.abs(yFrom1 - yTo2) < EPSILON
            ? 0
            : ((yFrom2 > yTo1) || (yFrom1 > yFrom2)) &&
            ((yFrom1 > yTo2) || (yFrom2 > yFrom1))
                ? 2
                : 1;
    // Adjacent means overlapping on one axis and touching on the other. Example: 0..4 by 0..2 and
    // 4..6 by 1..3 are adjacent; 0..4 by 0..2 and 4..6 by 2..3 touch only at a corner and are not.
    return (xIntersect == 1 && yIntersect == 0) || (xIntersect == 0 && yIntersect == 1);
  }

  boolean isValid() {
    // first check if all is inside the borders
    NodeRectangle rootRect = rootCell.getRectangle();
    NodeRectangle extendedBorders = new NodeRectangle(rootRect.x - EPSILON,
        rootRect.y - EPSILON, rootRect.width + 2 * EPSILON,
        rootRect.height + 2 * EPSILON);

    // Checks the current state without forcing splits: cells inside the root plus EPSILON, no
    // pairwise overlap, symmetric neighbor links, no remaining candidates, and total area equal to
    // the root area.
    List childCells = getLeaves(false);
    boolean intersection = false;
    boolean insideBorders = true;

    // intersections
    NodeList2 sortedList = new NodeList2();
    double area = 0;
    for (Iterator cellIt = childCells.iterator(); cellIt.hasNext();) {
      GridConfigurable cell = (GridConfigurable) cellIt.next();
      area += cell.getHeight() * cell.getWidth();
      sortedList.add(new CellBox(cell));


      if (!extendedBorders.contains(cell.getRectangle())) {
        System.out.println("Cell " + cell.getId() + " leaves the border!");
        insideBorders = false;
      }

      CellNode cNode = (CellNode) this.cellInfo.get(cell);
      // Any collected cell that still holds neighbor candidates fails the check.
      if (!cNode.neighborCandidates.isEmpty()) {
        intersection = true;
      }

      // sanity check for neighbors
      List ownNeighs = new ArrayList(cNode.neighbors.size()
          + cNode.neighborCandidates.size());
      ownNeighs.addAll(cNode.neighbors);
      ownNeighs.addAll(cNode.neighborCandidates);
      // Each link must be mirrored: a leaf must appear in its neighbor's neighbors, a non-leaf in
      // its neighbor's neighborCandidates.
      for (Iterator neighIt = ownNeighs.iterator(); neighIt.hasNext();) {
        GridConfigurable neighbor = (GridConfigurable) neighIt.next();
        CellNode current = (CellNode) cellInfo.get(neighbor);
        if (cNode.leaf && !current.neighbors.contains(cell)) {
          intersection = true;
        } else if (!cNode.leaf && !current.neighborCandidates.contains(cell)) {
          intersection = true;
        }
      }

    }

    IntersectionChecker handler = new IntersectionChecker();
    PlacementSolver.sweep(sortedList, handler);


    double rootArea = rootRect.width * rootRect.height;
    boolean areaOk = true;
    // The leaves must tile the root, so their areas must sum to the root area.
    if (Math.abs(rootArea - area) > EPSILON) {
      System.out.println("Grid area is inconsistent!");
      areaOk = false;
    }

    return areaOk && insideBorders && !handler.hasIntersection() && !intersection;
  }

  class IntersectionChecker implements PlacementHandler {

    private boolean intersectionFound = false;

    public boolean hasIntersection() {
      return this.intersectionFound;
    }

    public void handle(Object o1, Object o2) {
      CellBox box1 = (CellBox) o1;
      CellBox box2 = (CellBox) o2;
      if (overlaps(box1, box2)) {
        System.out.println("Found intersection partition cells (cell " + o1 + " and " + o2 + ")");
        intersectionFound = true;
      }
    }
  }

  private static boolean overlaps(CellBox box1, CellBox box2) {
    final NodeRectangle r1 = box1.getBounds();
    // Shrunk by EPSILON on every side so that cells sharing only an edge do not count as
    // overlapping; a 10 by 4 cell is tested as 10 - 2e-6 by 4 - 2e-6.
    final NodeRectangle smallRect = new NodeRectangle(r1.getX() + EPSILON, r1.getY() + EPSILON,
        r1.getWidth() - 2 * EPSILON, r1.getHeight() - 2 * EPSILON);
    return NodeRectangle.intersects(smallRect, box2.getBounds());
  }


  interface RectProjection {
    double lowerX(NodeRectangle rect);

    double upperX(NodeRectangle rect);

    double lowerY(NodeRectangle rect);

    double upperY(NodeRectangle rect);
  }

  static class XFirstProjection implements RectProjection {
    public double lowerX(NodeRectangle rect) {
      return rect.getX();
    }

    public double upperX(NodeRectangle rect) {
      return rect.getX() + rect.getWidth();
    }

    public double lowerY(NodeRectangle rect) {
      return rect.getY();
    }

    public double upperY(NodeRectangle rect) {
      return rect.getY() + rect.getHeight();
    }
  }

  /**
   * Swaps the axes so that the same sweep in findBestSplit finds horizontal splits.
   */
  static class YFirstProjection implements RectProjection {
    public double lowerX(NodeRectangle rect) {
      return rect.getY();
    }

    public double upperX(NodeRectangle rect) {
      return rect.getY() + rect.getHeight();
    }

    public double lowerY(NodeRectangle rect) {
      return rect.getX();
    }

    public double upperY(NodeRectangle rect) {
      return rect.getX() + rect.getWidth();
    }
  }

  static class CellBox implements Placeable {

    private final GridConfigurable cell;

    CellBox(GridConfigurable cell) {
      this.cell = cell;
    }

    public NodeRectangle getBounds() {
      return this.cell.getRectangle();
    }


    public String toString() {
      return cell.getId() + " (" + cell.getRectangle() + ")";
    }

  }

  static class CellNode {

    GridConfigurable cell;

    /**
     * Indicates, if the cell is a leaf of a partition tree
     */
    boolean leaf;

    /**
     * Indicates, if the cell is already processed by partition
     */
    boolean processed;

    /**
     * The list of potential neighbors of the cell
     */
    ArrayList neighborCandidates;

    /**
     * The list of neighbors of the cell
     */
    ArrayList neighbors;

    /**
     * A list of obstacles of the cell, sorted by y-From value
     */
    ArrayList verticalObstacles;

    /**
     * A list of obstacles of the cell, sorted by x-From value
     */
    ArrayList horizontalObstacles;

    CellNode(GridConfigurable cell, boolean isLeaf, ArrayList xCells, ArrayList yCells) {
      // Keeps the passed lists themselves, not copies.
      horizontalObstacles = xCells;
      verticalObstacles = yCells;
      this.cell = cell;
      neighbors = new ArrayList();
      neighborCandidates = new ArrayList();
      leaf = isLeaf;
      processed = false;
    }

    /**
     * Called once a cell is split; getObstacles then returns an empty list for it.
     */
    void clearLinks() {
      horizontalObstacles = null;
      verticalObstacles = null;
      neighbors = null;
      neighborCandidates = null;

    }

    void printInfo() {
      StringBuffer buffer = new StringBuffer();
      if (cell != null) {
        buffer.append("Id: ");
        buffer.append(cell.getId());
        buffer.append(", ");
      }
      buffer.append("Leaf: ");
      buffer.append(this.leaf);
      if (this.neighbors != null) {
        buffer.append(", Neighbors(");
        buffer.append(this.neighbors.size());
        buffer.append("): ");
        for (int i = 0; i < this.neighbors.size(); ++i) {
          buffer.append(((GridConfigurable)this.neighbors.get(i)).getId());
          if (i < this.neighbors.size()-1) {
            buffer.append(", ");
          }
        }
      }
      if (this.neighborCandidates == null) {
        System.out.println(buffer.toString());
        return;
      }
      buffer.append(", Neighbor candidates(");
      buffer.append(this.neighborCandidates.size());
      buffer.append("): ");
      for (int i = 0; i < this.neighborCandidates.size(); ++i) {
        buffer.append(((GridConfigurable)this.neighborCandidates.get(i)).getId());
        if (i < this.neighborCandidates.size()-1) {
          buffer.append(", ");
        }
      }
      System.out.println(buffer.toString());

    }
  }

  static class SplitResult {

    final double position;
    final double cost;

    SplitResult(double xPos, double cost) {
      this.position = xPos;
      this.cost = cost;
    }
  }
}
