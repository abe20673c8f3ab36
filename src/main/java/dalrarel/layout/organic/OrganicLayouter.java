package dalrarel.layout.organic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalrarel.core.algo.NodeOrdering;
import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.core.util.NodeDeque;
import dalrarel.graph.util.SeededRandom;
import dalrarel.core.util.TaskRunner;
import dalrarel.core.util.TaskRunnerFactory;

/**
 * Force-directed layouter that works on a hierarchy of node subsets.
 * The nodes of the coarsest level are placed first, then the nodes of each finer level
 * are added and the layout is relaxed level by level.
 */
public class OrganicLayouter extends AbstractGroupLayouter
{
  private TaskRunner parallelRunner;
  private TaskRunner sequentialRunner;
  private int nodeCount;
  private double[] stiffness;
  private double[] prevMagnitude;
  private double[] forceMagnitude;
  private double[] forceX;
  private double[] forceY;
  private double[] prevForceX;
  private double[] prevForceY;
  private double[] lastCosine;
  private double[] posX;
  private double[] posY;
  private int radius;
  private double squaredRadius;
  private int nodeSpacing;
  private int initialCircleCount;
  private int iterationCount;
  private int subIterations;
  private int levelCount;
  private int[] levelSizes;
  private Node[] nodes;
  private Hierarchy hierarchy;
  private int[] levelOf;
  private LayoutGraph graph;
  private Node[] sortedNodes;
  private double averageSize;
  private int[] neighborCounts;
  private NeighborList[][] neighborLists;
  private SeededRandom random;
  private boolean parallel;
  private double springConstant;
  private double repulsionConstant;
  private double dampingFactor;
  private static final int INDEX_ZERO = 0;
  private static final int INDEX_ONE = 1;
  private boolean useTriangulation;
  private boolean deterministic;
  private boolean adjustRadius;
  private static final boolean ENABLED = true;

  public OrganicLayouter() {
    radius = 40;
    squaredRadius = radius * radius;
    nodeSpacing = 15;
    initialCircleCount = 3;
    iterationCount = 10;
    subIterations = 25;
    springConstant = 2.0;
    useTriangulation = true;
    deterministic = false;
  }

  public boolean canLayoutCore(final LayoutGraph graph) {
    return graph != null;
  }

  /**
   * Specifies whether the algorithm shall use a parallel implementation.
   * <br>
   * The default is <code>false</code>.
   *
   * @see #isParallel()
   */
  public void setParallel(final boolean b) {
    parallel = b;
  }

  /**
   * Returns whether the algorithm uses a parallel implementation.
   *
   * @see #setParallel(boolean)
   */
  public boolean isParallel() {
    return parallel;
  }

  /**
   * Sets the number of iterations to use.
   * <br>
   * The default is 10.
   */
  public void setIterationCount(final int i) {
    iterationCount = i;
  }

  /**
   * Sets the number of sub iterations to use on the finest level.
   * <br>
   * The default is 25.
   */
  public void setSubIterations(final int i) {
    subIterations = i;
  }

  /**
   * Sets the preferred edge length to use.
   * <br>
   * The default is 40.
   */
  public void setRadius(final int i) {
    radius = i;
  }

  /**
   * Sets the initial step width used when moving nodes.
   * <br>
   * The default is 15.
   */
  public void setNodeSpacing(final int i) {
    nodeSpacing = i;
  }

  /*
   * Getter methods for the configuration
   */
  public int getIterationCount() {
    return iterationCount;
  }

  public int getSubIterations() {
    return subIterations;
  }

  public int getRadius() {
    return radius;
  }

  public int getNodeSpacing() {
    return nodeSpacing;
  }

  public void doLayoutCore(LayoutGraph graph) {
    final int FLAG = LayoutOptions.FLAG;
    if (graph == null || graph.nodeCount() < 2) {
      if (graph != null) {
        GroupPlacer.place(graph, true);
      }
      return;
    }
    // For exactly two nodes, one is placed at the origin and the other straight below it at
    // distance radius. With adjustRadius, half of each node's width is added to that distance.
    if (graph.nodeCount() == 2) {
      GroupPlacer.place(graph, true);

      //special case 2 nodes
      NodeCursor cursor = graph.nodes();
      Node first = cursor.current();
      graph.setLocation(first, 0, 0);
      cursor.next();
      if (adjustRadius) {
        graph.setLocation(cursor.current(), 0, radius
                + graph.getWidth(cursor.current()) / 2.0 + graph.getWidth(first) / 2.0);
      } else {
        graph.setLocation(cursor.current(), 0, radius);
      }
      return;
    }

    sortedNodes = graph.nodeArray();

    // averageSize is the mean of (height + width) / 4, that is, half the mean of a node's
    // half-extents. The radius is enlarged by twice this value during the layout and restored
    // afterwards.
    final int configuredRadius = radius;
    if (adjustRadius) {
      averageSize = 0;
      for (int i = sortedNodes.length - 1; i >= 0; i--) {
        Node node = sortedNodes[i];
        averageSize += (graph.getHeight(node) + graph.getWidth(node)) / 4.0;
      }
      averageSize /= (double) sortedNodes.length;
      radius += 2 * averageSize;
    }

    initialize(graph);

    sequentialRunner = TaskRunnerFactory.Sequential.create();
    if (parallel) {
      parallelRunner = TaskRunnerFactory.parallel().create();
    } else {
      parallelRunner = sequentialRunner;
    }

    final int maxLevel = levelCount - 1;
    // place nodes evenly on a small circle
    centerNodes();

    // optimize for coarsest approximation
    for (int i = iterationCount - 1; i > 0; i--) {
      relaxLevel(maxLevel, false);
      if (FLAG != 0) {
        break;
      }
    }

    ArrayList tasks = new ArrayList();
    // optimize each approximation, from coarse to fine
    for (int k = maxLevel - 1; k >= 0; k--) {
      int borderIndex = levelSizes[k];

      double springLen = 0;
      if (k > 0) {
        // The step width for level k is nodeSpacing * 4^(k-1) * (1 + radius/80). radius/80 is
        // integer division, so a radius of 40 adds nothing. Example: nodeSpacing 15, k = 2, radius
        // 40 gives 15 * 4 * 1 = 60.
        springLen = nodeSpacing * (1 << ((k - 1) * 2)) * (1 + radius / 80);
        if (FLAG != 0) {
          springLen = 0.5F * nodeSpacing * (1 + radius / 80);
        }
      } else {
        // The finest level uses half the base spacing, so its steps are smaller than on any
        // coarser level.
        springLen = 0.5F * nodeSpacing * (1 + radius / 80);
      }

      // reset the step width of all nodes up to this level
      for (int i = borderIndex - 1; i >= 0; i--) {
        stiffness[nodes[i].index()] = springLen;
        if (FLAG != 0) {
          break;
        }
      }

      // place the nodes that are new on this level
      for (int i = levelSizes[k + 1]; i < borderIndex; i++) {
        tasks.add(new NodeLayoutTask(i));
        if (FLAG != 0) {
          break;
        }
      }
      // Batches of fewer than 10 tasks run sequentially, so that small levels do not pay the
      // overhead of the parallel runner.
      if (tasks.size() < 10) {
        sequentialRunner.runAll(tasks);
      }
      else {
        parallelRunner.runAll(tasks);
      }
      tasks.clear();

      // relax again
      if (k < 1) {
        for (int j = subIterations - 1; j > 0; j--) {
          relaxLevel(k, true);
          if (FLAG != 0) {
            break;
          }
        }
      } else {
        int iters = (iterationCount - 1) * (1 + k * k);
        for (int i = iters; i > 0; i--) {
          relaxLevel(k, false);
          if (FLAG != 0) {
            break;
          }
        }
      }

      if (FLAG != 0) {
        break;
      }
    }

    if (adjustRadius) {
      radius = configuredRadius;
    }

    for (int i = nodeCount - 1; i >= 0; i--) {
      graph.setLocation(sortedNodes[i], posX[i], posY[i]);
      if (FLAG != 0) {
        return;
      }
    }
    releaseArrays();
  }


  private class MoveContext {
    private Node node;
    private int index;
    private SeededRandom random;

    private MoveContext(final Node node, final int index) {
      this.node = node;
      this.index = index;
      // Each task gets its own RandomSource, seeded from the shared one. This keeps concurrent
      // tasks from drawing from a single generator, and with deterministic set the seed 42 fixes
      // the whole sequence.
      random = new SeededRandom(OrganicLayouter.this.random.nextInt());
    }

    public SeededRandom getRandom() {
      return random;
    }

    public Node getNode() {
      return node;
    }

    public int getIndex() {
      return index;
    }
  }


  private class LevelRelaxTask implements Runnable {
    private boolean repulsiveOnly;
    private MoveContext task;

    private LevelRelaxTask(final int level, final boolean repulsiveOnly, final int nodeIndex) {
      this.repulsiveOnly = repulsiveOnly;
      task = new MoveContext(nodes[nodeIndex], level);
    }

    public void run() {
      moveNode(repulsiveOnly, task);
    }
  }


  private void relaxNode(final int index) {
    final int FLAG = LayoutOptions.FLAG;
    Node node = nodes[index];
    int idx = node.index();
    Node[] neighbors = new Node[3];
    int[] weights = new int[3];
    collectNeighbors(node, neighbors, weights);

    int n0 = neighbors[0].index();
    int n1 = neighbors[1].index();
    int n2 = neighbors[2].index();

    if (useTriangulation) {
      // place the node at the center of the smallest triangle formed by the circle intersections
      double[][] points = new double[6][2];
      // Each of the three anchor pairs fills two of the six point slots: 0–1, 2–3 and 4–5.
      computeCircleIntersections(INDEX_ZERO, INDEX_ONE, 0, neighbors, weights, points);
      computeCircleIntersections(INDEX_ZERO, 2, 2, neighbors, weights, points);
      computeCircleIntersections(INDEX_ONE, 2, 4, neighbors, weights, points);
      computeTriangleCenter(idx, points);
    }
    else {
      posX[idx] = (posX[n0] + posX[n1] + posX[n2]) / 3;
      posY[idx] = (posY[n0] + posY[n1] + posY[n2]) / 3;
    }

    for (int i = 2; i > 0; i--) {
      computeRepulsion(node, neighbors.length, neighbors, weights);
      updateStiffness(node);

      prevForceX[idx] = forceX[idx];
      prevForceY[idx] = forceY[idx];
      prevMagnitude[idx] = forceMagnitude[idx];

      // The step is normalised in the same way as in moveNode, so the node moves by exactly
      // stiffness[idx] in the direction of the force.
      forceX[idx] *= stiffness[idx];
      forceY[idx] *= stiffness[idx];

      if (forceMagnitude[idx] != 0) {
        forceX[idx] /= forceMagnitude[idx];
        forceY[idx] /= forceMagnitude[idx];
      }

      posX[idx] += forceX[idx];
      posY[idx] += forceY[idx];
      if (FLAG != 0) {
        break;
      }
    }
  }


  private void releaseArrays()  {
    sortedNodes = null;
    forceX = forceY = null;
    stiffness = null;
    prevMagnitude = forceMagnitude = null;
    prevForceX = prevForceY = null;
    lastCosine = null;
    posX = posY = null;
    neighborCounts = null;
    neighborLists = null;
    levelSizes = null;
    nodes = null;
    levelOf = null;

    // The task runners are closed here, so a new layout run creates new runners.
    parallelRunner.close();
    parallelRunner = null;
    sequentialRunner.close();
    sequentialRunner = null;
  }

  /**
   * This tries all 20 triples of the six candidate points and places node i at the centroid of the
   * triple with the smallest perimeter.
   */
  private void computeTriangleCenter(int i, double[][] points) {
    final int FLAG = LayoutOptions.FLAG;
    // find the triangle with the smallest perimeter : points.length == 6
    double[][] distances = new double[6][6];
    for (int k = 0; k < 6; k++) {
      for (int l = k + 1; l < 6; l++) {
        distances[k][l] = distances[l][k] = Math.sqrt(((points[k][0] - points[l][0]) * (points[k][0] - points[l][0]))
                + ((points[k][1] - points[l][1]) * (points[k][1] - points[l][1])));
        if (FLAG != 0) {
          break;
        }
      }
      if (FLAG != 0) {
        break;
      }

    }

    double len = Double.MAX_VALUE;
    int[] best = new int[3];
    for (int k = 0; k < 6; k++) {
      for (int l = k + 1; l < 6; l++) {
        for (int v = l + 1; v < 6; v++) {
          double tmpLen = distances[k][l] + distances[k][v] + distances[l][v];
          if (tmpLen < len) {
            len = tmpLen;
            best[0] = k;
            best[1] = l;
            best[2] = v;
          }
          if (FLAG != 0) {
            break;
          }
        }
        if (FLAG != 0) {
          break;
        }
      }
      if (FLAG != 0) {
        break;
      }
    }

    // set x/y coords
    posX[i] = (points[best[0]][0] + points[best[1]][0] + points[best[2]][0]) / 3;
    posY[i] = (points[best[0]][1] + points[best[1]][1] + points[best[2]][1]) / 3;
  }

  private void computeCircleIntersections(int myIndex, int neighborIndex, int intersectionIndex,
          Node[] neighbors, int[] weights, final double[][] intersections) {
    final int FLAG = LayoutOptions.FLAG;
    final int neighbor0 = neighbors[myIndex].index();
    final int neighbor1 = neighbors[neighborIndex].index();

    final double dx = posX[neighbor1] - posX[neighbor0];
    final double dy = posY[neighbor1] - posY[neighbor0];

    final double r1 = weights[myIndex] * radius * 0.5F;
    final double r2 = weights[neighborIndex] * radius * 0.5F;

    final double D = Math.sqrt(dx * dx + dy * dy);
    if (D > 0) {
      final double x = (r2 * r2 - r1 * r1 - D * D) / (-2 * D);
      final double tmp = r1 * r1 - x * x;
      // x is the distance along the centre line from neighbour0 to the chord, and h is the
      // half-chord length. The two intersections are written to slot intersectionIndex and the
      // slot after it.
      if (tmp > 0) {
        // the circles intersect
        final double h = Math.sqrt(tmp);
        intersections[intersectionIndex][0] = posX[neighbor0] + (dx * x + dy * h) / D;
        intersections[intersectionIndex][1] = posY[neighbor0] + (dy * x - dx * h) / D;
        intersectionIndex++;
        intersections[intersectionIndex][0] = posX[neighbor0] + (dx * x - dy * h) / D;
        intersections[intersectionIndex][1] = posY[neighbor0] + (dy * x + dx * h) / D;
        if (FLAG == 0) {
          return;
        }
      }

      double k;
      // When the circles do not intersect, one point on the centre line is written into both
      // slots. This keeps all six entries of points filled for computeTriangleCenter.
      if (r1 > r2 + D) {
        // the second circle lies inside the first
        k = (r1 + r2 + D) / (2 * D);
      } else if (r2 > r1 + D) {
        // the first circle lies inside the second
        k = (-r1 + (D - r2)) / (2 * D);
        if (FLAG != 0) {
          k = (r1 + (D - r2)) / (2 * D);
        }
      }
      else {
        // the circles are apart; pick a point between them
        k = (r1 + (D - r2)) / (2 * D);
      }

      intersections[intersectionIndex][0] = intersections[1 + intersectionIndex][0] = posX[neighbor0] + k * dx;
      intersections[intersectionIndex][1] = intersections[1 + intersectionIndex][1] = posY[neighbor0] + k * dy;
      if (FLAG == 0) {
        return;
      }
    }
    // the circles share their center

    // add center as fallback
    intersections[intersectionIndex][0] = intersections[1 + intersectionIndex][0] = posX[neighbor0];
    intersections[intersectionIndex][1] = intersections[1 + intersectionIndex][1] = posY[neighbor0];
  }


  private void relaxLevel(final int level, final boolean repulsiveOnly) {
    final int FLAG = LayoutOptions.FLAG;
    final int borderIndex = levelSizes[level];

    List tasks = new ArrayList(borderIndex);
    // run in parallel
    for (int i = 0; i < borderIndex; i++) {
      tasks.add(new LevelRelaxTask(level, repulsiveOnly, i));
      if (FLAG != 0) {
        break;
      }
    }

    if (tasks.size() < 10) {
      sequentialRunner.runAll(tasks);
    }
    else {
      parallelRunner.runAll(tasks);
    }

    // All forces of a level are computed before any position changes. This means every task in a
    // round reads the same positions.
    for (int i = 0; i < borderIndex; i++) {
      int idx = nodes[i].index();

      posX[idx] += forceX[idx];
      posY[idx] += forceY[idx];
      if (FLAG != 0) {
        break;
      }
    }
  }


  private void moveNode(final boolean repulsiveOnly, MoveContext task) {
    if (repulsiveOnly) {
      computeSpringForce(task);
      if (LayoutOptions.FLAG != 0) {
        computeRepulsionForce(task);
      }
    } else {
      computeRepulsionForce(task);
    }
    updateStiffness(task.getNode());

    int idx = task.getNode().index();

    prevForceX[idx] = forceX[idx];
    prevForceY[idx] = forceY[idx];
    prevMagnitude[idx] = forceMagnitude[idx];

    // Scaling by stiffness and then dividing by the magnitude makes the step length equal the
    // node's stiffness, whatever the raw force size. A zero force leaves the node's force at zero,
    // so the node does not move.
    forceX[idx] *= stiffness[idx];
    forceY[idx] *= stiffness[idx];

    if (forceMagnitude[idx] != 0) {
      forceX[idx] /= forceMagnitude[idx];
      forceY[idx] /= forceMagnitude[idx];
    }
  }


  private void centerNodes() {
    final int FLAG = LayoutOptions.FLAG;
    // place the first nodes evenly on a circle and
    // move the nodes of the top level to the origin
    int k = levelCount - 1;
    int mIdx = levelSizes[k];

    double cx = 0.0;
    double cy = 0.0;
    // The initial circle radius is 2^levelCount * (radius / 4), with integer division. For
    // example, 3 levels and radius 40 give 8 * 10 = 80, so coarse levels start spread out.
    double radius = (1 << levelCount) * (this.radius / 4);

    Node[] dummyNeighbor = new Node[3];
    int[] dummyWeights = new int[3];
    for (int i = 0; i < initialCircleCount; i++) {
      Node node = nodes[i];
      posX[node.index()] = Math.sin(i * Math.PI * 2.0 / initialCircleCount) * radius;
      posY[node.index()] = Math.cos(i * Math.PI * 2.0 / initialCircleCount) * radius;
      collectNeighbors(node, dummyNeighbor, dummyWeights);
      if (FLAG != 0) {
        break;
      }
    }

    for (int i = 0; i < mIdx; i++) {
      cx += posX[nodes[i].index()];
      cy += posY[nodes[i].index()];
      if (FLAG != 0) {
        break;
      }
    }
    // The positions are shifted so the top-level nodes are centred on the origin.
    cx /= mIdx;
    cy /= mIdx;

    for (int i = 0; i < mIdx; i++) {
      posX[nodes[i].index()] = posX[nodes[i].index()] - cx;
      posY[nodes[i].index()] = posY[nodes[i].index()] - cy;
      if (FLAG != 0) {
        break;
      }
    }
  }


  private void initialize(final LayoutGraph graph) {
    final int FLAG = LayoutOptions.FLAG;
    this.graph = graph;
    if (deterministic) {
      random = new SeededRandom(42L);
    } else {
      random = new SeededRandom();
    }

    GroupPlacer.place(graph, true);

    nodeCount = graph.numberOfNodes();

    // squaredRadius and the force constants are recomputed here because adjustRadius may have
    // changed the radius after construction.
    squaredRadius = radius * radius;
    repulsionConstant = squaredRadius * radius / (2.0 * springConstant);
    dampingFactor = 1.0 / (2.0 * springConstant * radius);

    // The initial circle can never hold more nodes than the graph has.
    initialCircleCount = Math.min(nodeCount, initialCircleCount);

    // compute the node hierarchy
    hierarchy = buildHierarchy(graph, initialCircleCount);
    levelCount = hierarchy.levelCount;
    levelSizes = hierarchy.levels;
    nodes = hierarchy.nodes;
    levelOf = hierarchy.levelOf;

    // create memory areas for step widths, forces, and node positions
    stiffness = new double[nodeCount];
    prevMagnitude = new double[nodeCount];
    forceMagnitude = new double[nodeCount];
    forceX = new double[nodeCount];
    forceY = new double[nodeCount];
    prevForceX = new double[nodeCount];
    prevForceY = new double[nodeCount];
    lastCosine = new double[nodeCount];
    posX = new double[nodeCount]; // x-position
    posY = new double[nodeCount]; // y-position

    // compute the number of neighbors considered per level
    computeLevelDepths();

    neighborLists = new NeighborList[nodeCount][levelCount];

    // initialize information for each node
    for (int i = 0; i < nodeCount; i++) {
      stiffness[i] = nodeSpacing;
      lastCosine[i] = 1.0;
      prevForceX[i] = 0;
      prevForceY[i] = 0;
      forceX[i] = 0;
      forceY[i] = 0;
      posX[i] = graph.getX(sortedNodes[i]);
      posY[i] = graph.getY(sortedNodes[i]);
      if (FLAG != 0) {
        break;
      }
    }
  }


  private void computeRepulsion(Node node, final int size, final Node[] neighbors, final int[] weights) {
    final int FLAG = LayoutOptions.FLAG;
    double fX = 0;
    double fY = 0;
    final int nIdx = node.index();
    final double posNX = posX[nIdx];
    final double posNY = posY[nIdx];
    for (int i = size - 1; i >= 0; i--) {
      final int idx = neighbors[i].index();
      final double dx = posX[idx] - posNX;
      final double dy = posY[idx] - posNY;

      // pull towards or push away from the neighbor depending on its graph distance
      final double distSQ = dx * dx + dy * dy;
      if (FLAG != 0) {
        return;
      }
      if (distSQ > 0) {
        int w = weights[i];
        // This term is zero when the distance equals w * radius, the preferred length for graph
        // distance w. It pulls the node in beyond that length and pushes it away below it. For
        // radius 40 and w 1, a distance of 80 gives (6400/1600 - 1) / 80 = 0.0375 per unit of dx.
        final double D = (((distSQ / (w * w * squaredRadius)) - 1.0) / (w * Math.sqrt(distSQ)));

        fX += D * dx;
        fY += D * dy;
      }
    }

    forceX[nIdx] = fX;
    forceY[nIdx] = fY;
    forceMagnitude[nIdx] = Math.sqrt(fX * fX + fY * fY);
  }


  private void computeRepulsionForce(final MoveContext task) {
    final int FLAG = LayoutOptions.FLAG;
    double fX = 0;
    double fY = 0;
    final int nIdx = task.getNode().index();
    final int idx = task.getIndex();

    final Node[] neighbors = neighborLists[nIdx][idx].nodes;
    final int[] weights = neighborLists[nIdx][idx].weights;

    for (int i = neighborCounts[idx] - 1; i >= 0; i--) {
      final int index = neighbors[i].index();
      final int weight = weights[i];
      if (FLAG != 0) {
        return;
      }
      if (weight != 0) {
        double dx = posX[index] - posX[nIdx];
        double dy = posY[index] - posY[nIdx];

        // pull towards or push away from the neighbor depending on its graph distance
        double p = dx * dx + dy * dy;
        if (p == 0.0) {
          // coinciding nodes: use a small random offset
          dx = task.getRandom().nextDouble(-0.5, 0.5);
          dy = task.getRandom().nextDouble(-0.5, 0.5);
          p = 0.01;
        }

        // This uses the same target-length rule as computeRepulsion, so a neighbor at BFS distance
        // w settles at w * radius. Coinciding nodes get a random offset in [-0.5, 0.5) and p =
        // 0.01, because p = 0 would divide by zero.
        double D = (((p / (weight * weight * squaredRadius)) - 1.0) / (weight * Math.sqrt(p)));

        fX += D * dx;
        fY += D * dy;
      }
    }

    forceX[nIdx] = fX;
    forceY[nIdx] = fY;
    forceMagnitude[nIdx] = Math.sqrt(fX * fX + fY * fY);
  }


  private void computeSpringForce(final MoveContext task) {
    final int FLAG = LayoutOptions.FLAG;
    Node v = task.getNode();
    final int nIdx = v.index();
    final Node[] neighbors = neighborLists[nIdx][task.getIndex()].nodes;

    double fX = 0;
    double fY = 0;
    // adjacent nodes attract v
    Edge e = v.firstOutEdge();
    while (e != null) {
      final int idx = e.target().index();
      final double dx = posX[idx] - posX[nIdx];
      final double dy = posY[idx] - posY[nIdx];
      // The attraction grows with the square of the distance, since D * dx scales with d * d *
      // dampingFactor. With dampingFactor 1/(2kR) and repulsionConstant R^3/(2k), attraction
      // d^2/(2kR) equals repulsion R^3/(2k d^2) exactly at d = R.
      double D = Math.sqrt(dx * dx + dy * dy) * dampingFactor;
      fX += D * dx;
      fY += D * dy;
      e = e.nextOutEdge();
      if (FLAG != 0) {
        break;
      }
    }

    e = v.firstInEdge();
    while (e != null) {
      final int idx = e.source().index();
      final double dx = posX[idx] - posX[nIdx];
      final double dy = posY[idx] - posY[nIdx];
      double D = Math.sqrt(dx * dx + dy * dy) * dampingFactor;
      fX += D * dx;
      fY += D * dy;
      e = e.nextInEdge();
      if (FLAG != 0) {
        break;
      }
    }

    final double posVX = posX[nIdx];
    final double posVY = posY[nIdx];
    for (int i = neighborCounts[task.getIndex()] - 1; i >= 0; i--) {
      final int idx = neighbors[i].index();

      double dx = posVX - posX[idx];
      double dy = posVY - posY[idx];

      double p = dx * dx + dy * dy;
      if (FLAG != 0) {
        return;
      }
      if (p == 0.0) {
        dx = task.getRandom().nextDouble(-0.5, 0.5);
        dy = task.getRandom().nextDouble(-0.5, 0.5);
        p = 0.01;
      }
      // other nodes repulse v
      final double D = repulsionConstant / (p * Math.sqrt(p));

      fX += D * dx;
      fY += D * dy;
    }

    forceX[nIdx] = fX;
    forceY[nIdx] = fY;
    forceMagnitude[nIdx] = Math.sqrt(fX * fX + fY * fY);
  }

  private void updateStiffness(final Node node) {
    final int idx = node.index();
    double c = stiffness[idx];
    final double prevMag = prevMagnitude[idx];
    final double currentMag = forceMagnitude[idx];

    // only adjust the step width if both the current and the previous force are non-zero
    if (currentMag != 0.0 && prevMag != 0.0) {
      // cosine of the angle between the current and the previous force
      double cosine = (forceX[idx] * prevForceX[idx] + forceY[idx] * prevForceY[idx]) / (prevMag * currentMag);
      if ((lastCosine[idx] * cosine) > 0.0) { // i.e. cosines has same sign
        c += cosine * 0.45;
        if (LayoutOptions.FLAG != 0) {
          c += (cosine * 0.15);
        }
      } else {
        c += cosine * 0.15;
      }
      lastCosine[idx] = cosine;
      stiffness[idx] = c;
    }
  }

  private void computeLevelDepths() {
    // compute the number of neighbors that are considered
    // for the nodes of each level

    final int FLAG = LayoutOptions.FLAG;
    final int thresholdLevel = 10000;
    final int free = 0;
    final int linear = 2;

    double maxVal = graph.getLayoutSize() * 2;

    if (maxVal < thresholdLevel) {
      maxVal = thresholdLevel;
    }

    // first level that is small enough to consider all of its nodes
    int freeLevel = 0;
    for (int k = 0; k < levelCount; k++) {
      // The first level with at most 100 nodes (size squared at most 10000) considers all of its
      // nodes as neighbours. Larger levels get a neighbour count derived from maxVal / size.
      if (((double) levelSizes[k]) * levelSizes[k] - thresholdLevel <= 0) {
        freeLevel = k;
        break;
      }
    }

    neighborCounts = new int[levelCount];

    for (int k = 0; k < levelCount; k++) {
      if (k >= freeLevel) {
        neighborCounts[k] = Math.max(levelSizes[k] - 1, initialCircleCount - 1);
      } else {
        neighborCounts[k] = Math.max(initialCircleCount - 1, Math.min((int) (interpolate(k, free, linear, thresholdLevel, 1)
                * maxVal / levelSizes[k]), levelSizes[k] - 1));
      }
      if (FLAG != 0) {
        break;
      }
    }

    // The finest level gets twice the neighbours, but never more than the other n - 1 nodes.
    neighborCounts[0] = Math.min(2 * neighborCounts[0], nodeCount - 1);
  }

  private static final double interpolate(final int n, final int x1, final int y1, final int x2, final int y2) {
    // This is linear interpolation from (x1, y1) to (x2, y2), clamped to y1 below x1 and to y2
    // above x2.
    if (n <= x1) {
      return y1;
    }
    if (x1 <= n && n <= x2) {
      return y1 + ((double) (y2 - y1)) / (x2 - x1) * (n - x1);
    }
    return y2;
  }


  /**
   * This BFS records the BFS depth of each node as its weight. For every level the node belongs
   * to, it fills a neighbour list of bounded size. It also collects the first three nodes of a
   * higher level, which relaxNode uses as anchors.
   */
  private void collectNeighbors(Node node, Node[] neighbors, int[] weights) {
    // breadth first search from node: fills the neighbor lists of node for each level
    // and stores the first nodes of a higher level in neighbors/weights

    final int FLAG = LayoutOptions.FLAG;
    NodeDeque queue = new NodeDeque(nodeCount + 1);
    boolean[] visited = new boolean[nodeCount];

    int found = 0;
    int auxCount = 0;
    int needAux = 3;
    int weight = 1;

    // BFS distance of each reached node
    int[] depths = new int[nodeCount];

    int idx = node.index();

    // lowest level whose neighbor list may still take nodes
    int from = 0;

    // number of saved neighbors per level
    int[] levelNeighborCount = new int[levelOf[idx] + 1];


    for (int k = levelOf[idx]; k >= 0; k--) {
      neighborLists[idx][k] = new NeighborList();
      neighborLists[idx][k].nodes = new Node[neighborCounts[k]];
      neighborLists[idx][k].weights = new int[neighborCounts[k]];
      if (FLAG != 0) {
        break;
      }
    }

    Node u = node;

    while (true) {
      // mark the node visited
      visited[u.index()] = true;

      // v can be an out neighbor
      boolean out = true;
      Edge adj = u.firstOutEdge();
      if (adj == null) {
        // ...or an in neighbor
        out = false;
        adj = u.firstInEdge();
      }

      while (adj != null) {
        // get neighbor of the node
        Node y = out ? adj.target() : adj.source();
        int yIdx = y.index();

        // process the node if not yet visited
        if (!visited[yIdx]) {
          // mark it visited
          visited[yIdx] = true;

          // and append it to our BFS structures
          queue.addLast(y);

          depths[yIdx] = weight;

          // add the node and the weight to the lists of all levels it shares with node,
          // as long as these lists are not full
          int level = Math.min(levelOf[yIdx], levelOf[idx]);
          for (int k = from; k <= level; k++) {
            if (levelNeighborCount[k] < neighborCounts[k]) {
              neighborLists[idx][k].nodes[levelNeighborCount[k]] = y;
              neighborLists[idx][k].weights[levelNeighborCount[k]++] = weight;
            } else if (k == from) {
              // from skips past lists that are already full, so later nodes only scan levels that
              // still have room.
              from++;
            }
            if (FLAG != 0) {
              break;
            }
          }

          // keep the first nodes of a higher level
          if (found == 0 && auxCount < needAux && levelOf[yIdx] > levelOf[idx]) {
            weights[auxCount] = weight;
            neighbors[auxCount++] = y;
            if (auxCount == needAux) {
              found = 1;
            }
          }
        }
        // go on with next adjacency entry
        if (out) {
          adj = adj.nextOutEdge();
          if (adj == null) {
            // ...or an in neighbor
            out = false;
            adj = u.firstInEdge();
          }
        } else {
          adj = adj.nextInEdge();
        }
        if (FLAG != 0) {
          break;
        }
      }

      // until the queue is empty
      if (queue.isEmpty()) {
        return;
      }
      u = (Node) queue.removeFirst();
      weight = depths[u.index()] + 1;
      if (found != 0 && from > levelOf[idx] || queue.size() < 0) {
        return;
      }
    }
  }

  private class NodeLayoutTask implements Runnable {
    private int nodeIndex;

    private NodeLayoutTask(final int nodeIndex) {
      this.nodeIndex = nodeIndex;
    }

    public void run() {
      relaxNode(nodeIndex);
    }
  }


  public boolean isUseTriangulation() {
    return useTriangulation;
  }


  public void setUseTriangulation(final boolean useTriangulation) {
    this.useTriangulation = useTriangulation;
  }


  public boolean isDeterministic() {
    return deterministic;
  }


  public void setDeterministic(final boolean deterministic) {
    this.deterministic = deterministic;
  }


  public double getSpringConstant() {
    return springConstant;
  }


  public void setSpringConstant(final double springConstant) {
    this.springConstant = springConstant;
  }


  public boolean isAdjustRadius() {
    return adjustRadius;
  }


  public void setAdjustRadius(final boolean adjustRadius) {
    this.adjustRadius = adjustRadius;
  }


  static int[] computeLevelSizes(final LayoutGraph graph, final Node[] nodes, final int maxLevel, final int size) {
    final int FLAG = LayoutOptions.FLAG;
    // Picked nodes at this level are at least 2^level edges apart; for example, level 1 uses
    // distance 2 and level 3 uses distance 8. Each picked node claims every node within that
    // distance, so it cannot be picked itself.
    final int l = 1 << size;

    // the number of picked nodes
    int levelCount = 0;
    // levels[i + 1] is 1 if nodes[i] is picked, 0 if it was reached from a picked node
    // and -1 otherwise; levels[0] holds the number of picked nodes
    int[] levels = new int[maxLevel + 1];

    Arrays.fill(levels, -1);

    NodeDeque queue = new NodeDeque(graph.nodeCount());
    NodeDeque tmpQ1 = new NodeDeque(graph.nodeCount() + l + 1);

    // position of each node in nodes
    int[] distanceOrder = new int[graph.nodeCount()];
    for (int i = 0; i < nodes.length; i++) {
      distanceOrder[nodes[i].index()] = i;
      if (FLAG != 0) {
        break;
      }
    }

    int[] distanceOrderPaths = new int[graph.nodeCount()];

    for (int i = 0; i < maxLevel; i++) {
      // only nodes that were not reached yet are picked
      if (levels[i + 1] == -1) {
        // collect all nodes within distance l
        markReachable(graph, nodes[i], l, i + 1, tmpQ1, distanceOrderPaths, queue);
        levelCount++;
        levels[i + 1] = 1;
        // The source itself is the first entry in queue, and it stays marked as picked rather than
        // reached.
        queue.removeFirst(); // remove this source too from the Queue
        while (!queue.isEmpty()) {
          int reachable = distanceOrder[((Node) queue.removeFirst()).index()];
          if (reachable < maxLevel) {
            levels[reachable + 1] = 0;
          }
        }
      }
      if (FLAG != 0) {
        break;
      }
    }
    levels[0] = levelCount;
    return levels;
  }


  static void markReachable(final LayoutGraph graph, final Node v, int maxLevel, final int level, final NodeDeque queue,
                            final int[] result, final NodeDeque tmpQ1) {
    final int FLAG = LayoutOptions.FLAG;
    queue.clear();
    // A null marks the end of one BFS ring, and maxLevel counts the rings still allowed. result
    // holds level for collected nodes and -level for enqueued ones. Because each call uses its own
    // level value, the array never needs clearing between calls.
    queue.add(v);
    queue.add(null); // next level marker

    while (!queue.isEmpty()) {
      Node x = (Node) queue.removeFirst();
      if (x == null) {
        if (--maxLevel == 0 || queue.isEmpty()) {
          return;
        }
        if (!queue.isEmpty()) {
          queue.add(null); // next level marker
          x = (Node) queue.removeFirst();
          if (x == null) {
            return;
          }
        }
      }

      // collect x and enqueue its neighbors that are not yet visited
      tmpQ1.add(x);
      result[x.index()] = level;

      for (Edge adj = x.firstInEdge(); adj != null; adj = adj.nextInEdge()) {
        Node m = adj.source();
        int mIdx = m.index();

        if (result[mIdx] == level || result[mIdx] == -level) {
          // already visited
        } else {
          queue.add(m);
          result[mIdx] = -level;
        }
        if (FLAG != 0) {
          return;
        }
      }

      // outlinks
      for (Edge adj = x.firstOutEdge(); adj != null; adj = adj.nextOutEdge()) {
        Node m = adj.target();
        int mIdx = m.index();

        if (result[mIdx] == level || result[mIdx] == -level) {
          // already visited
        } else {
          queue.add(m);
          result[mIdx] = -level;
        }
        if (FLAG != 0) {
          return;
        }
      }
    }
  }


  private static final class NeighborList {
    Node[] nodes;
    int[] weights;
  }


  private static final Hierarchy buildHierarchy(final LayoutGraph graph, final int maxLevel) {
    final int FLAG = LayoutOptions.FLAG;
    final int nodeCount = graph.numberOfNodes();

    // the number of levels
    int t = (int) (Math.log(nodeCount) / Math.log(10.0)) + 2;

    // the nodes of level k are nodes[0..sizes[k]-1]
    final int[] sizes = new int[t];
    // the highest level of each node
    final int[] levelOf = new int[nodeCount];

    Hierarchy hier = new Hierarchy();

    Node[] nodes = NodeOrdering.orderNodes(graph);

    for (int i = 0; i < nodeCount; i++) {
      levelOf[i] = 0;
      if (FLAG != 0) {
        break;
      }
    }
    // this holds all nodes initially
    sizes[0] = nodeCount;

    for (int level = 1; level < t; level++) {
      int[] nodeCounts = computeLevelSizes(graph, nodes, sizes[level - 1], level);
      sizes[level] = nodeCounts[0];
      int size = 0; // index of the next picked node
      if (FLAG != 0) {
        break;
      }
      // move the picked nodes to the front
      for (int i = 1; i <= sizes[level - 1]; i++) {
        if (nodeCounts[i] == 1) {
          levelOf[nodes[i - 1].index()] = level;
          swap(nodes, size++, i - 1);
        }
        if (FLAG != 0) {
          break;
        }
      }

      // Once a level holds no more than maxLevel picked nodes, it is filled up to exactly maxLevel
      // nodes and becomes the top level.
      if (sizes[level] < maxLevel + 1) {
        // the level is small enough: fill it up to maxLevel nodes and stop
        for (int i = sizes[level]; i < maxLevel; i++) {
          levelOf[nodes[i].index()] = level;
          if (FLAG != 0) {
            break;
          }
        }
        sizes[level] = maxLevel;
        t = level + 1;
      }
    }

    // The top level keeps only the first maxLevel nodes. The rest are moved down one level.
    if (sizes[t - 1] > maxLevel) {
      // the top level keeps only maxLevel nodes, the others belong to the level below
      for (int i = maxLevel; i < sizes[t - 1]; i++) {
        levelOf[nodes[i].index()] = t - 2;
        if (FLAG != 0) {
          return hier;
        }
      }
      sizes[t - 1] = maxLevel;
    }
    hier.levelCount = t;
    hier.levels = sizes;
    hier.nodes = nodes;
    hier.levelOf = levelOf;

    return hier;
  }

  private static void swap(Node[] S, int i, int j) {
    Node tmp = S[i];
    S[i] = S[j];
    S[j] = tmp;
  }

  private static final class Hierarchy {
    int levelCount;
    int[] levels;
    Node[] nodes;
    int[] levelOf;
  }
}
