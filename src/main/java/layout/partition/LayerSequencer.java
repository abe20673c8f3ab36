/*
 * Reorders the nodes within each layer of a layered graph to reduce crossings between neighbouring
 * layers, then writes the final order back into the layering. layerNodes copies each layer into a
 * cell list and adds a temporary dummy node for each loop edge found in a node's lookup edge list.
 * It also builds per-edge port state and weight arrays and applies any sequence constraints. It
 * then runs restart rounds: each sweeps outward from a start layer, sorting every other layer by
 * the average or median position of its neighbours in the layer just handled, optionally followed
 * by adjacent-swap passes. A sweep-line counter scores each result, and the best index array is
 * kept and restored at the end. The helpers share working arrays and lists through fields that
 * layerNodes allocates first and mostly clears at the end, so they depend on state that a running
 * layerNodes call sets up.
 */
package layout.partition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import dalrarel.shortestpath.ChannelPolicy;
import dalrarel.app.algorithms.PathWalker;
import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.Converter;
import dalrarel.graph.util.SeededRandom;

/**
 * Settings such as mode, sorting, compaction, round count and time limit persist between calls.
 * The other instance fields are working state for one layerNodes run, and most of them are
 * released when it ends.
 */
public class LayerSequencer implements LayoutStage
{
  /**
   * Round count for the restart loop. layerNodes uses it when setIterations was called or the time
   * limit is at least 10000 ms, and uses 14 otherwise.
   */
  private int iterations;
  /**
   * Equals the literal 14 that layerNodes picks as the round count for a short time limit when no
   * explicit count was given.
   */
  private static final int SMALL_ITERATION_LIMIT = 14;
  /**
   * Marks the round count as explicit, so it applies even when the time limit is under 10000 ms.
   */
  private boolean iterationsSet;
  /**
   * Turns on adjacent-swap passes in two places: after each layer sort in the sweeps, when cycle
   * support is off or compaction is on, and once after the search when crossings remain.
   */
  private boolean sortEnabled;
  /**
   * Read only together with cycle support: when cycle support is enabled, the sweep-time swap
   * passes run only if this is true.
   */
  private boolean compactionEnabled;
  /**
   * Compares nodes by their entry in positions. It wraps that very array, so writing positions and
   * then calling sortLayer applies the new order.
   */
  private Comparator floatComparator;
  private static final int DEFAULT_TIME_LIMIT = 10000;
  /**
   * Budget in milliseconds for the restart rounds, measured from the start of the search.
   * layerNodes sets it to 0 when randomSource reports done, and that value stays on the instance
   * for later calls.
   */
  private long timeLimit;
  /**
   * 0 places a node at the average of its neighbours and 1 at their median; setMode accepts only
   * these two values.
   */
  private byte mode;
  /**
   * Float sort key per node index. The sweeps, the restart strategies and shuffleWithPorts write
   * it, and floatComparator reads it.
   */
  private float[] positions;
  /**
   * Holds the values medianPosition collects for one node. It is sized maxDegree + 2, where
   * maxDegree is the largest in or out degree met while the layers were built.
   */
  private float[] sortBuffer;
  /**
   * Scratch array used by sortLayer and applyIndices to rebuild one layer's order; its length is
   * the node count.
   */
  private Node[] sortedNodes;
  /**
   * Per-node range width from computeRanges, used with layerOffset so constrained keys are mapped
   * into offset to offset plus width. It is allocated only when sequence constraint support is
   * present.
   */
  private int[] layerMinSpacing;
  private int[] layerOffset;
  /**
   * One cell per edge, indexed by edge index, belonging to no list between counts. The crossing
   * counter links a cell into a waiting list and stores the edge as its value while the edge is
   * open, then resets the value to null when the edge closes.
   */
  private EdgeBend[] layerCells;
  /**
   * Waiting lists for countCrossingsPair. Edges opened from a lower-layer node wait in upperLayer
   * until their upper end is reached; edges opened from an upper-layer node wait in lowerLayer.
   */
  private NodeList2 upperLayer;
  private NodeList2 lowerLayer;
  /**
   * Waiting lists for loop partner edges: tmpLayerA holds those opened from the upper layer,
   * tmpLayerB those opened from the lower layer.
   */
  private NodeList2 tmpLayerA;
  private NodeList2 tmpLayerB;
  /**
   * Port state of each edge at its source end, indexed by edge index, with values from -2 to 1.
   * sortByPortSides reads this array for a node's outgoing edges and leftRightState for its
   * incoming ones.
   */
  private byte[] upDownState;
  /**
   * Port state of each edge at its target end, with the same layout as upDownState.
   */
  private byte[] leftRightState;
  /**
   * Order weight at the source end of each edge. A positive value sorts the edge before unweighted
   * ones in PortOrderComparator and makes countNodeCrossingsUp charge it for every waiting edge.
   */
  private int[] upDownWeight;
  /**
   * Order weight at the target end, used the same way for incoming edges.
   */
  private int[] leftRightWeight;
  /**
   * States stored in the per-edge arrays. portCounts and the crossing counters use value + 2 as an
   * index, so -2..1 map to 0..3.
   */
  static final byte SIDE_LEFT = -1;
  static final byte SIDE_CENTER = 0;
  static final byte SIDE_RIGHT = 1;
  static final byte SIDE_FIXED = -2;
  /**
   * Edge comparators from PortComparators.edgeComparator with false and true. sweepUpLayer sets
   * the first as in-edge comparator on its reference layer; sweepDownLayer sets the second as
   * out-edge comparator on its reference layer.
   */
  private Comparator comparatorFalse;
  private Comparator comparatorTrue;
  /**
   * Port comparators set on nodes before swap passes and handed to applyPortOrder after each swap:
   * the true one for outgoing edges, the false one for incoming edges.
   */
  private Comparator portComparatorTrue;
  private Comparator portComparatorFalse;
  /**
   * Comparators that countCrossings installs on the whole graph before counting; layerNodes makes
   * them the same objects as comparatorFalse and comparatorTrue.
   */
  private Comparator activeComparatorFalse;
  private Comparator activeComparatorTrue;
  /**
   * Graph being ordered, assigned once the comparators are built. Swap helpers use it for moveEdge
   * and for sequence constraint queries.
   */
  private LayoutGraph graph;
  /**
   * Working order of each layer. Cells keep their place in the list while sorts and swaps rewrite
   * the nodes they hold.
   */
  private NodeList2[] layers;
  /**
   * Layer of each node. Loop dummies store -(layer + 1), so a negative value marks a dummy and
   * still encodes its layer: -1 for layer 0, -3 for layer 2.
   */
  private int[] layerOfNode;
  /**
   * Position of each node in its layer, kept in step with the layer lists by sortLayer,
   * assignIndices and the swaps; loop dummies hold -1.
   */
  private int[] indexInLayer;
  /**
   * Sequence index per node, or -1. It is set only when initSequenceConstraints found at least one
   * index and a largest index above 0; otherwise it is null.
   */
  int[] sequenceConstraintLayers;
  /**
   * Largest sequence index, stored once per layer; unconstrained nodes are scaled over a band of 2
   * * (value + 1).
   */
  int[] sequenceConstraintMax;
  Comparator sequenceComparator;
  /**
   * Constraint support read from the graph's data provider. It may be null, in which case lookup
   * sequence info is tried instead.
   */
  private SequenceConstraints sequenceConstraintSupport;
  /**
   * Read from the graph's data provider without a null check, so a provider for CYCLE_SUPPORT_KEY
   * has to be present. Its isEnabled flag gates the group checks in swaps and replaces layer
   * sorting in the sweeps with refreshLayer.
   */
  private CycleSupport cycleSupport;
  /**
   * Lookup info per node, kept only when cycle support is enabled. Swaps are refused between nodes
   * that lack info or belong to different groups.
   */
  private LabelPositions[] nodeInfos;
  /**
   * Created at the start of layerNodes. Once isDone reports true, optimizeIterations returns at
   * once and the restart loop stops.
   */
  private ChannelPolicy randomSource;
  /**
   * Start-layer choice for the next optimizeIterations. 4 draws one of four strategies, another
   * non-negative value is used directly, and a negative value draws 0 or 1. A jitter round sets it
   * to 2 so the sweeps start at longestLayer.
   */
  private int initMode = -1;
  /**
   * First layer of greatest size among layers 1 and up; it stays 0 when no such layer has nodes.
   */
  private int longestLayer;
  private int unusedCount;
  /**
   * Value that initMode is reset to before each run; it stays -1 in this class.
   */
  private int defaultInitMode = -1;
  public static final byte DIRECTION_UP = 0;

  public static final byte DIRECTION_DOWN = 1;
  private static final int STATE_NONE = 0;
  private static final int STATE_ONE = 1;
  private static final int MAX_PASSES = 20;
  private static final int STATE_TWO = 2;
  private static final int STATE_THREE = 3;
  private static final int STATE_FOUR = 4;
  private static final int PHASE_ZERO = 0;
  private static final int PHASE_ONE = 1;
  private static final int PHASE_TWO = 2;
  // per-side counters of edges entering the sweep, indexed by side + 2
  final int[] portCounts = new int[4];
  /**
   * Flags returned by the swap passes. CHANGED_OUT is set when a swapped node has outgoing edges,
   * CHANGED_IN when it has incoming ones, and SWAPPED when a swap strictly lowered the count.
   */
  private static final byte CHANGED_BOTH = 3;
  private static final byte CHANGED_OUT = 1;
  private static final byte CHANGED_IN = 2;
  private static final byte SWAPPED = 4;

  /**
   * iterationsSet starts false, so with a time limit below 10000 ms the default of 50 rounds is
   * replaced by 14.
   */
  public LayerSequencer() {
    iterations = 50;
    iterationsSet = false;
    sortEnabled = true;
    compactionEnabled = false;
    timeLimit = 10000L;
    mode = 0;
  }

  public void setSortEnabled(boolean enabled) {
    sortEnabled = enabled;
  }

  public boolean getSortEnabled() {
    return sortEnabled;
  }

  public void setCompactionEnabled(boolean enabled) {
    compactionEnabled = enabled;
  }

  public boolean getCompactionEnabled() {
    return compactionEnabled;
  }

  /**
   * Sweeps dispatch on this value, 0 for average and 1 for median; any other value is rejected
   * before it is stored.
   */
  public void setMode(byte newMode) {
    if ((newMode != 0) && (newMode != 1))
      throw new IllegalArgumentException();
    mode = newMode;
  }

  public byte getMode() {
    return mode;
  }

  public long getTimeLimit() {
    return timeLimit;
  }

  public int getIterations() {
    return iterations;
  }

  /**
   * Also records the count as explicit, so layerNodes uses it regardless of the time limit.
   */
  public void setIterations(int count) {
    iterations = count;
    iterationsSet = true;
  }

  /**
   * The restart rounds stop once this many milliseconds have passed since the search began. The
   * first optimization pass runs even with a limit of 0.
   */
  public void setTimeLimit(long limit) {
    timeLimit = limit;
  }

  /**
   * Allocates the four per-edge arrays at edge-slot size and passes them to
   * PortComparators.create. The comparators it returns and the crossing code here therefore work
   * on the same arrays.
   */
  private PortComparators initPortState(LayoutGraph layoutGraph, Layering layering, LabelLookup lookup, int[] indices, int[] layerIndices)
  {
    upDownState = new byte[layoutGraph.edgeSlots()];
    upDownWeight = new int[layoutGraph.edgeSlots()];
    leftRightState = new byte[layoutGraph.edgeSlots()];
    leftRightWeight = new int[layoutGraph.edgeSlots()];

    return PortComparators.create(layoutGraph, layering, lookup, layerIndices, indices, upDownState, upDownWeight, leftRightState, leftRightWeight, (byte)1, (byte)0);
  }

  /**
   * After creating the arrays, calls propagateSide twice per edge with the two state arrays in
   * swapped roles. A side set in either array for a loop edge is thereby mirrored onto its
   * partner.
   */
  private PortComparators initEdgeStates(LayoutGraph layoutGraph, Layering layering, LabelLookup lookup, int[] indices, int[] layerIndices)
  {
    int guard = LayoutFlags.guard;

    PortComparators portComparators = initPortState(layoutGraph, layering, lookup, indices, layerIndices);

    EdgeCursor cursor = layoutGraph.edges();
    while (cursor.valid()) {
      Edge edge = cursor.edge();
      propagateSide(edge, upDownState, leftRightState, layerIndices);
      propagateSide(edge, leftRightState, upDownState, layerIndices);

      cursor.next();
      if (guard != 0) {
        break;
      }
    }

    return portComparators;
  }

  /**
   * Acts only when the edge's state in sides is -1 or 1 and its target is a loop dummy, shown by a
   * negative entry in indices, which the caller passes as layerOfNode. If the partner in-edge at
   * that dummy has state -2 in otherSides, the edge gets the mirrored value in otherSides, and the
   * partner gets the value in otherSides and its mirror in sides. Example: sides[e] = 1 and
   * otherSides[p] = -2 give otherSides[e] = -1, otherSides[p] = 1 and sides[p] = -1.
   */
  private static void propagateSide(Edge edge, byte[] sides, byte[] otherSides, int[] indices) {
    int index = edge.index();
    if (Math.abs(sides[index]) != 1) return;

    if (indices[edge.target().index()] < 0) {
      int otherIndex = (edge.nextIn() == null ? edge.prevIn() : edge.nextIn()).index();
      if (otherSides[otherIndex] == -2) {
        otherSides[index] = (byte)-sides[index];
        otherSides[otherIndex] = sides[index];
        sides[otherIndex] = (byte)-sides[index];
      }
    }
  }

  /**
   * Gives every node a random integer key in positions. It then installs edge comparators on
   * sortGraph that compare edges by the keys of their sources and of their targets.
   */
  private void shuffleWithPorts(GraphFlags sortGraph, SeededRandom random) {
    int guard = LayoutFlags.guard;

    NodeCursor cursor = sortGraph.nodes();
    while (cursor.valid()) {
      positions[cursor.node().index()] = random.nextInt();
      cursor.next();
      if (guard != 0) return;
      if (guard != 0) break;
    }

    sortGraph.setComparators(new Comparator() {
      public int compare(Object first, Object second) {
        // The key is stored in a float array, so the random int is rounded to float precision and
        // truncated back before the comparison.
        return ArraySorter.compare((int)LayerSequencer.this.positions[((Edge)first).source().index()], (int)LayerSequencer.this.positions[((Edge)second).source().index()]);
      }
    }
    , new Comparator()
    {
      public int compare(Object first, Object second) {
        return ArraySorter.compare((int)LayerSequencer.this.positions[((Edge)first).target().index()], (int)LayerSequencer.this.positions[((Edge)second).target().index()]);
      }
    });
  }

  /**
   * Installs the active edge comparators on the graph, then adds countCrossingsPair for each pair
   * of neighbouring layers, from the last pair back to layers 0 and 1. With fewer than two layers
   * the sum is 0.
   */
  private int countCrossings()
  {
    int guard = LayoutFlags.guard;

    setGraphComparators(graph, activeComparatorFalse, activeComparatorTrue);

    int total = 0;
    int layerIdx = layers.length - 1;
    int result;
    while (layerIdx > 0) {
      result = total + countCrossingsPair(layers[(layerIdx - 1)], layers[layerIdx]);
      if (guard != 0) return result;
      total = result;

      layerIdx--;
      if (guard != 0) break;
    }
    result = total;

    return result;
  }

  /**
   * Sweep-line count for one pair of layers. Each edge opens when its first end is visited and
   * closes at its second, and a closing edge is charged for the edges still waiting on the other
   * lists. Upper and lower nodes are visited in lockstep, one of each per step, and the longer
   * layer is then finished alone.
   */
  private int countCrossingsPair(NodeList2 upper, NodeList2 lower) {
    int guard = LayoutFlags.guard;

    EdgeBend upperCell = upper.firstNode();
    EdgeBend lowerCell = lower.firstNode();

    // Cleared first so that no cell left over from an earlier pair is counted again.
    upperLayer.clear();
    lowerLayer.clear();
    tmpLayerA.clear();
    tmpLayerB.clear();

    int total = 0;
    while (true) {
      EdgeBend pending = null;
      int draining;
      // When one layer runs out, the inner loop processes the rest of the upper layer first and
      // then the rest of the lower layer.
      if (upperCell != null) {
        pending = lowerCell;
        if (guard == 0) {
          if (pending != null) {
            total = total + countNodeCrossingsUp((Node)upperCell.value(), upperLayer, tmpLayerA, lowerLayer)
                + countNodeCrossingsDown((Node)lowerCell.value(), lowerLayer, tmpLayerB, upperLayer);
            upperCell = upperCell.next();
            lowerCell = lowerCell.next();
            if (guard == 0) {
              continue;
            }
            draining = 0;
          } else {
            draining = 0;
          }
        } else {
          draining = 1;
        }
      } else {
        draining = 0;
      }
      while (true) {
        if (draining != 0) {
          if (pending != null) {
            total += countNodeCrossingsUp((Node)upperCell.value(), upperLayer, tmpLayerA, lowerLayer);
            upperCell = upperCell.next();
            if (guard != 0) {
              int result = total;
              return result;
            }
            if (guard == 0) {
              draining = 0;
              continue;
            }
          }
          int result;
          while (lowerCell != null) {
            result = total + countNodeCrossingsDown((Node)lowerCell.value(), lowerLayer, tmpLayerB, upperLayer);
            if (guard != 0) {
              return result;
            }
            total = result;
            lowerCell = lowerCell.next();
            if (guard != 0) {
              break;
            }
          }
          result = total;
          return result;
        }
        pending = upperCell;
        draining = 1;
      }
    }
  }

  /**
   * Visits the outgoing edges of one upper-layer node in their current order and returns the
   * crossings charged on the way. It opens edges whose lower end has not been seen and closes
   * those already opened from below; nodeIndex is compared with the upper ends of waiting edges.
   */
  private int countNodeCrossingsUp(Node node, NodeList2 ownList, NodeList2 loopList, NodeList2 otherList)
  {
    int guard = LayoutFlags.guard;

    int nodeIndex = indexInLayer[node.index()];
    // portCounts tallies, by source-side state, the edges this node opens in this call. The switch
    // below takes the same-side tally back out of a closing edge's charge.
    portCounts[3] = 0;
    portCounts[2] = 0;
    portCounts[1] = 0;
    portCounts[0] = 0;
    int total = 0;
    Edge edge = node.firstOut();
    while (edge != null) {
      int edgeIndex;
      EdgeBend cell = layerCells[edgeIndex = edge.index()];
      skip: {
        counted: {
          // A null value means the edge has not yet been reached from its lower end, so this visit
          // opens it.
          if (cell.value() == null) {
            // For a loop dummy target, the partner edge at the dummy is opened in loopList instead
            // of the edge itself.
            if (layerOfNode[edge.target().index()] < 0) {
              Edge other = edge.nextIn() == null ? edge.prevIn() : edge.nextIn();
              EdgeBend otherCell = layerCells[other.index()];
              loopList.linkLast(otherCell);
              otherCell.setValue(other);
              if (guard != 0) {
                total += loopList.size();
                otherList.linkLast(cell);
                cell.setValue(edge);
              }
            } else {
              // A newly opened edge is charged once for every loop partner already waiting.
              total += loopList.size();
              otherList.linkLast(cell);
              cell.setValue(edge);
            }
            // The index is the source-side state plus 2, so states -2..1 land in slots 0..3.
            portCounts[upDownState[edgeIndex] + 2]++;
            if (guard == 0) {
              break counted;
            }
          }
          // Closing a loop partner: every cell after it in loopList counts as one crossing.
          if (layerOfNode[edge.target().index()] < 0) {
            loopList.unlink(cell);
            cell.setValue(null);
            EdgeBend next = cell.next();
            do {
              if (next == null) {
                break counted;
              }
              total++;
              next = next.next();
              if (guard != 0) {
                break skip;
              }
            } while (guard == 0);
          }
          // Closing an edge that was opened from the lower layer. It leaves the waiting list
          // before the cells ahead of it are inspected.
          ownList.unlink(cell);
          cell.setValue(null);
          // A positive source-side weight charges the edge for every cell before it and for every
          // edge waiting on the other list and the loop list.
          if (upDownWeight[edgeIndex] > 0) {
            EdgeBend prev = cell.prev();
            while (true) {
              if (prev != null) {
                total++;
                prev = prev.prev();
                if (guard == 0) {
                  if (guard == 0) {
                    continue;
                  }
                  total = total + otherList.size() + loopList.size();
                }
              } else {
                total = total + otherList.size() + loopList.size();
              }
              if (guard != 0) {
                break;
              }
              break counted;
            }
          }
          // Otherwise a waiting cell before this one counts when its upper end lies right of this
          // node or, unless this edge's state is -2, when its source-side state is greater.
          // Afterwards all edges waiting on the other list and the loop list are added.
          byte side = upDownState[edgeIndex];
          EdgeBend prev = cell.prev();
          sides: while (true) {
            int value1;
            int value2;
            if (prev != null) {
              Edge other;
              value1 = indexInLayer[(other = (Edge)prev.value()).source().index()];
              value2 = nodeIndex;
              if (guard == 0) {
                if (value1 > value2 || side != -2 && upDownState[other.index()] > side) {
                  total++;
                }
                prev = prev.prev();
                if (guard == 0) {
                  continue;
                }
                value1 = total;
                value2 = otherList.size() + loopList.size();
              }
            } else {
              value1 = total;
              value2 = otherList.size() + loopList.size();
            }
            total = value1 + value2;
            right: {
              // Those waiting counts include edges this node opened earlier on the same side, so
              // the matching portCounts slot is subtracted: slot 1 for state -1, slot 2 for 0,
              // slot 3 for 1, and none for -2.
              switch (side) {
                case -1:
                  total -= portCounts[1];
                  if (guard != 0) {
                    break;
                  }
                  break sides;
                case 0:
                  break;
                case 1:
                  break right;
                default:
                  break sides;
              }
              total -= portCounts[2];
              if (guard == 0) {
                break;
              }
            }
            total -= portCounts[3];
            break;
          }
        }
        edge = edge.nextOut();
      }
      if (guard != 0) {
        break;
      }
    }
    return total;
  }

  /**
   * Mirror of countNodeCrossingsUp for the incoming edges of a lower-layer node. It reads
   * target-side states and weights and opens edges into the upper waiting list. For loop dummies
   * at the source end it uses the partner outgoing edge.
   */
  private int countNodeCrossingsDown(Node node, NodeList2 ownList, NodeList2 loopList, NodeList2 otherList)
  {
    int guard = LayoutFlags.guard;

    int nodeIndex = indexInLayer[node.index()];
    portCounts[3] = 0;
    portCounts[2] = 0;
    portCounts[1] = 0;
    portCounts[0] = 0;
    int total = 0;
    Edge edge = node.firstIn();
    while (edge != null) {
      int edgeIndex;
      EdgeBend cell = layerCells[edgeIndex = edge.index()];
      skip: {
        counted: {
          if (cell.value() == null) {
            if (layerOfNode[edge.source().index()] < 0) {
              Edge other = edge.nextOut() == null ? edge.prevOut() : edge.nextOut();
              EdgeBend otherCell = layerCells[other.index()];
              loopList.linkLast(otherCell);
              otherCell.setValue(other);
              if (guard != 0) {
                total += loopList.size();
                otherList.linkLast(cell);
                cell.setValue(edge);
              }
            } else {
              total += loopList.size();
              otherList.linkLast(cell);
              cell.setValue(edge);
            }
            // Tallies by target-side state plus 2, mirroring the upper count.
            portCounts[leftRightState[edgeIndex] + 2]++;
            if (guard == 0) {
              break counted;
            }
          }
          if (layerOfNode[edge.source().index()] < 0) {
            loopList.unlink(cell);
            cell.setValue(null);
            EdgeBend next = cell.next();
            do {
              if (next == null) {
                break counted;
              }
              total++;
              next = next.next();
              if (guard != 0) {
                break skip;
              }
            } while (guard == 0);
          }
          ownList.unlink(cell);
          cell.setValue(null);
          if (leftRightWeight[edgeIndex] > 0) {
            EdgeBend prev = cell.prev();
            while (true) {
              if (prev != null) {
                total++;
                prev = prev.prev();
                if (guard == 0) {
                  if (guard == 0) {
                    continue;
                  }
                  total += otherList.size() + loopList.size();
                }
              } else {
                total += otherList.size() + loopList.size();
              }
              if (guard != 0) {
                break;
              }
              break counted;
            }
          }
          // An earlier waiting cell crosses when its lower end lies right of this node or, unless
          // this edge's state is -2, when its target-side state is greater.
          byte side = leftRightState[edgeIndex];
          EdgeBend prev = cell.prev();
          sides: while (true) {
            int value1;
            int value2;
            if (prev != null) {
              Edge other;
              value1 = indexInLayer[(other = (Edge)prev.value()).target().index()];
              value2 = nodeIndex;
              if (guard == 0) {
                if (value1 > value2 || side != -2 && leftRightState[other.index()] > side) {
                  total++;
                }
                prev = prev.prev();
                if (guard == 0) {
                  continue;
                }
                value1 = total;
                value2 = otherList.size() + loopList.size();
              }
            } else {
              value1 = total;
              value2 = otherList.size() + loopList.size();
            }
            total = value1 + value2;
            right: {
              switch (side) {
                case -1:
                  total -= portCounts[1];
                  if (guard != 0) {
                    break;
                  }
                  break sides;
                case 0:
                  break;
                case 1:
                  break right;
                default:
                  break sides;
              }
              total -= portCounts[2];
              if (guard == 0) {
                break;
              }
            }
            total -= portCounts[3];
            break;
          }
        }
        edge = edge.nextIn();
      }
      if (guard != 0) {
        break;
      }
    }
    return total;
  }

  /**
   * Runs sweepRange over every layer from first to last and returns the combined flags.
   */
  private byte sortAllLayers(int[] indices)
  {
    return sweepRange(0, layers.length - 1, indices);
  }

  /**
   * Repeats swapPass over layers from..to and returns the OR of all flags; it walks upward when
   * from <= to and downward otherwise. passes starts at 20 and is decremented before the test, so
   * at most 19 passes run. changed is overwritten for each layer, so whether another pass starts
   * depends on the SWAPPED bit of the last layer handled.
   */
  private byte sweepRange(int from, int to, int[] indices) {
    int guard = LayoutFlags.guard;

    byte flags = 0;
    int current;
    if (from <= to) {
      int changed = 1;
      int passes = 20;
      forward: while (true) {
        current = changed;
        forwardPass: while (current != 0 && --passes > 0) {
          changed = 0;
          int layerIdx = from;
          do {
            if (layerIdx > to) {
              continue forward;
            }
            NodeList2 layer = layers[layerIdx];
            sortLayerByComparator(layer, portComparatorFalse, portComparatorTrue);
            byte layerFlags = swapPass(layer, true, true, indices);
            current = layerFlags & 4;
            if (guard != 0) {
              continue forwardPass;
            }
            if (guard != 0) {
              return (byte)current;
            }
            changed = current != 0 ? 1 : 0;
            flags |= layerFlags;
            layerIdx++;
          } while (guard == 0);
          break forward;
        }
        int result = flags;
        return (byte)result;
      }
    }
    // Reached when from > to: the same loop runs with the layer index counting down to to.
    int changed = 1;
    int passes = 20;
    backward: while (true) {
      current = changed;
      backwardPass: while (current != 0 && --passes > 0) {
        changed = 0;
        int layerIdx = from;
        do {
          if (layerIdx < to) {
            continue backward;
          }
          NodeList2 layer = layers[layerIdx];
          sortLayerByComparator(layer, portComparatorFalse, portComparatorTrue);
          byte layerFlags = swapPass(layer, true, true, indices);
          current = layerFlags & 4;
          if (guard != 0) {
            return (byte)current;
          }
          if (guard != 0) {
            continue backwardPass;
          }
          changed = current != 0 ? 1 : 0;
          flags |= layerFlags;
          layerIdx--;
        } while (guard == 0);
        break;
      }
      break;
    }
    current = flags;
    return (byte)current;
  }

  /**
   * A left-to-right pass followed by a right-to-left pass. inEdges and outEdges choose which
   * side's edges are weighed and which port comparators are reapplied.
   */
  private byte swapPass(NodeList2 list, boolean inEdges, boolean outEdges, int[] indices)
  {
    return (byte)(swapForward(list, inEdges, outEdges, indices) |
      swapBackward(list, inEdges, outEdges, indices));
  }

  /**
   * Tests each adjacent pair from left to right. A strict drop in the merge counts swaps the pair
   * and sets SWAPPED; on a tie the loop balance from countBothSides decides. After a swap the
   * moved node stays in cell, so it is tested again against its new right neighbour and can travel
   * several places in one pass.
   */
  private byte swapForward(NodeList2 list, boolean inEdges, boolean outEdges, int[] indices)
  {
    int guard = LayoutFlags.guard;

    int swapped = 0;
    int outChanged = 0;
    int inChanged = 0;

    EdgeBend cell = list.firstNode();
    int count = 0;
    int swapFlag;
    while (true) {
      scan: {
        if (count < list.size() - 1) {
          EdgeBend leftCell = cell;
          cell = leftCell.next();
          Node left = (Node)leftCell.value();
          Node right = (Node)cell.value();
          if (guard != 0) {
            break scan;
          }
          pair: {
            // Pairs whose order is pinned are skipped. The constraint support decides when
            // present; otherwise a pair is pinned when both nodes have sequence indices and they
            // differ.
            if (sequenceConstraintSupport != null) {
              if (sequenceConstraintSupport.isOrderFixed(graph, left, right)) {
                break pair;
              }
            } else if (sequenceConstraintLayers != null) {
              int leftConstraint = sequenceConstraintLayers[left.index()];
              int rightConstraint = sequenceConstraintLayers[right.index()];
              if (leftConstraint >= 0 && rightConstraint >= 0 && leftConstraint != rightConstraint) {
                break pair;
              }
            }
            // With cycle support, both nodes need info, the same group, and a type other than 12
            // and 13.
            if (cycleSupport.isEnabled()) {
              if (nodeInfos[right.index()] == null || nodeInfos[left.index()] == null || nodeInfos[left.index()].getGroup() != nodeInfos[right.index()].getGroup()) {
                break pair;
              }
              byte leftType = nodeInfos[left.index()].getType();
              byte rightType = nodeInfos[right.index()].getType();
              if (leftType == 12 || leftType == 13 || rightType == 12 || rightType == 13) {
                break pair;
              }
            }
            // before counts crossings between the pair's edges in the current order, after in the
            // swapped order. If only one side is weighed and before is 0, after is never computed
            // and stays 0, so the pair goes to the tie rule.
            int before = 0;
            int after = 0;
            if (inEdges) {
              before = countSwapsOther(left, right, indices);
              if (outEdges || before > 0) {
                after = countSwapsOther(right, left, indices);
              }
            }
            if (outEdges) {
              before += countSwapsSide(left, right, indices);
              if (inEdges || before > 0) {
                after += countSwapsSide(right, left, indices);
              }
            }
            // Example: before 3 and after 1 swap the nodes and set SWAPPED; before 2 and after 2
            // fall through to the tie rule.
            if (before >= after) {
              if (before > after) {
                swapped = 1;
                int tmp = indices[left.index()];
                indices[left.index()] = indices[right.index()];
                indices[right.index()] = tmp;
                cell.setValue(left);
                leftCell.setValue(right);
                // The change bits only note that a swapped node has edges on that side, which
                // tells callers which edge orders may have moved.
                outChanged |= left.outCount() <= 0 && right.outCount() <= 0 ? 0 : 1;
                inChanged |= left.inCount() <= 0 && right.inCount() <= 0 ? 0 : 1;
                // Neighbour positions changed, so both nodes' edge lists are reordered with the
                // port comparators for the weighed sides. The node that moved right is passed with
                // forward true.
                applyPortOrder(left, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, true);
                applyPortOrder(right, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, false);
                if (guard == 0) {
                  break pair;
                }
              }
              // Tie rule: countBothSides gives each node's loop balance, partners to its right
              // minus partners to its left. The swap happens when the right node's balance is
              // lower, or on equality when both sides are weighed. These swaps leave SWAPPED
              // unset, so sweepRange does not repeat a pass for them. Example: a left balance of
              // +1 and a right balance of -1 swap.
              int leftCrossings = countBothSides(left, right, true, true, indices);
              int rightCrossings = countBothSides(right, left, true, true, indices);
              if (rightCrossings < leftCrossings || rightCrossings == leftCrossings && inEdges && outEdges) {
                int tmp = indices[left.index()];
                indices[left.index()] = indices[right.index()];
                indices[right.index()] = tmp;
                cell.setValue(left);
                leftCell.setValue(right);
                outChanged |= left.outCount() <= 0 && right.outCount() <= 0 ? 0 : 1;
                inChanged |= left.inCount() <= 0 && right.inCount() <= 0 ? 0 : 1;
                applyPortOrder(left, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, true);
                applyPortOrder(right, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, false);
              }
            }
          }
          count++;
          if (guard == 0) {
            continue;
          }
        }
        if (swapped != 0) {
          swapFlag = 4;
          break;
        }
      }
      swapFlag = 0;
      break;
    }
    return (byte)(swapFlag | (inChanged != 0 ? 2 : 0) | (outChanged != 0 ? 1 : 0));
  }

  /**
   * Mirror of swapForward that starts at the right end. After a swap the left cell holds the
   * former right node, which is then tested against its new left neighbour.
   */
  private byte swapBackward(NodeList2 list, boolean inEdges, boolean outEdges, int[] indices) {
    int guard = LayoutFlags.guard;

    int swapped = 0;
    int outChanged = 0;
    int inChanged = 0;

    EdgeBend cell = list.lastNode();
    int count = list.size() - 2;
    int swapFlag;
    while (true) {
      scan: {
        if (count >= 0) {
          EdgeBend rightCell = cell;
          cell = cell.prev();
          Node left = (Node)cell.value();
          Node right = (Node)rightCell.value();
          if (guard != 0) {
            break scan;
          }
          pair: {
            if (sequenceConstraintSupport != null) {
              if (sequenceConstraintSupport.isOrderFixed(graph, left, right)) {
                break pair;
              }
            } else if (sequenceConstraintLayers != null) {
              int leftConstraint = sequenceConstraintLayers[left.index()];
              int rightConstraint = sequenceConstraintLayers[right.index()];
              if (leftConstraint >= 0 && rightConstraint >= 0 && leftConstraint != rightConstraint) {
                break pair;
              }
            }
            if (cycleSupport.isEnabled()) {
              if (nodeInfos[right.index()] == null || nodeInfos[left.index()] == null || nodeInfos[right.index()].getGroup() != nodeInfos[left.index()].getGroup()) {
                break pair;
              }
              byte leftType = nodeInfos[left.index()].getType();
              byte rightType = nodeInfos[right.index()].getType();
              if (leftType == 12 || leftType == 13 || rightType == 12 || rightType == 13) {
                break pair;
              }
            }
            int before = 0;
            int after = 0;
            if (inEdges) {
              before = countSwapsOther(left, right, indices);
              if (outEdges || before > 0) {
                after = countSwapsOther(right, left, indices);
              }
            }
            if (outEdges) {
              before += countSwapsSide(left, right, indices);
              if (inEdges || before > 0) {
                after += countSwapsSide(right, left, indices);
              }
            }
            if (before >= after) {
              if (before > after) {
                swapped = 1;
                int tmp = indices[left.index()];
                indices[left.index()] = indices[right.index()];
                indices[right.index()] = tmp;
                rightCell.setValue(left);
                cell.setValue(right);
                outChanged |= left.outCount() <= 0 && right.outCount() <= 0 ? 0 : 1;
                inChanged |= left.inCount() <= 0 && right.inCount() <= 0 ? 0 : 1;
                applyPortOrder(left, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, true);
                applyPortOrder(right, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, false);
                if (guard == 0) {
                  break pair;
                }
              }
              int leftCrossings = countBothSides(left, right, true, true, indices);
              int rightCrossings = countBothSides(right, left, true, true, indices);
              if (rightCrossings < leftCrossings || rightCrossings == leftCrossings && inEdges && outEdges) {
                int tmp = indices[left.index()];
                indices[left.index()] = indices[right.index()];
                indices[right.index()] = tmp;
                rightCell.setValue(left);
                cell.setValue(right);
                outChanged |= left.outCount() <= 0 && right.outCount() <= 0 ? 0 : 1;
                inChanged |= left.inCount() <= 0 && right.inCount() <= 0 ? 0 : 1;
                applyPortOrder(left, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, true);
                applyPortOrder(right, inEdges ? portComparatorFalse : null, outEdges ? portComparatorTrue : null, false);
              }
            }
          }
          count--;
          if (guard == 0) {
            continue;
          }
        }
        if (swapped != 0) {
          swapFlag = 4;
          break;
        }
      }
      swapFlag = 0;
      break;
    }
    return (byte)(swapFlag | (inChanged != 0 ? 2 : 0) | (outChanged != 0 ? 1 : 0));
  }

  /**
   * Reorders one node's edge lists with moveEdge after a swap. With forward true, while the last
   * edge compares before the first, the last edge is moved with the first as reference. With
   * forward false, while the first edge compares after the last, the first is moved with the last
   * as reference. A null comparator or a list of fewer than two edges is left as it is.
   */
  private void applyPortOrder(Node node, Comparator comparator, Comparator comparator1, boolean forward) {
    int guard = LayoutFlags.guard;

    if (forward) {
      Edge pivot;
      Edge mark;
      inSorted: {
        if (comparator != null && node.inCount() > 1) {
          pivot = node.firstIn();
          Edge moving = node.lastIn();
          do {
            if (comparator.compare(pivot, moving) <= 0) {
              break;
            }
            mark = moving.nextOut();
            if (guard != 0) {
              break inSorted;
            }
            if (mark != null) {
              graph.moveEdge(moving, moving.nextOut(), pivot, 1, 1);
              if (guard != 0) {
                graph.moveEdge(moving, moving.prevOut(), pivot, 0, 1);
              }
            } else {
              graph.moveEdge(moving, moving.prevOut(), pivot, 0, 1);
            }
            moving = node.lastIn();
          } while (guard == 0);
        }
        if (comparator1 == null || node.outCount() <= 1) {
          return;
        }
        pivot = node.firstOut();
        mark = node.lastOut();
      }
      Edge moving = mark;
      do {
        if (comparator1.compare(pivot, moving) <= 0) {
          return;
        }
        if (moving.nextIn() != null) {
          graph.moveEdge(moving, pivot, moving.nextIn(), 1, 1);
          if (guard != 0) {
            graph.moveEdge(moving, pivot, moving.prevIn(), 1, 0);
          }
        } else {
          graph.moveEdge(moving, pivot, moving.prevIn(), 1, 0);
        }
        moving = node.lastOut();
      } while (guard == 0);
    }
    Edge pivot;
    Edge mark;
    inSorted: {
      if (comparator != null && node.inCount() > 1) {
        pivot = node.lastIn();
        Edge moving = node.firstIn();
        do {
          if (comparator.compare(moving, pivot) <= 0) {
            break;
          }
          mark = moving.nextOut();
          if (guard != 0) {
            break inSorted;
          }
          if (mark != null) {
            graph.moveEdge(moving, moving.nextOut(), pivot, 1, 0);
            if (guard != 0) {
              graph.moveEdge(moving, moving.prevOut(), pivot, 0, 0);
            }
          } else {
            graph.moveEdge(moving, moving.prevOut(), pivot, 0, 0);
          }
          moving = node.firstIn();
        } while (guard == 0);
      }
      if (comparator1 == null || node.outCount() <= 1) {
        return;
      }
      pivot = node.lastOut();
      mark = node.firstOut();
    }
    Edge moving = mark;
    while (comparator1.compare(moving, pivot) > 0) {
      if (moving.nextIn() != null) {
        graph.moveEdge(moving, pivot, moving.nextIn(), 0, 1);
        if (guard != 0) {
          graph.moveEdge(moving, pivot, moving.prevIn(), 0, 0);
        }
      } else {
        graph.moveEdge(moving, pivot, moving.prevIn(), 0, 0);
      }
      moving = node.firstOut();
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Sum of node1's loop balances over its incoming and outgoing edges, each skipping partners
   * equal to node2.
   */
  private int countBothSides(Node node1, Node node2, boolean inEdges, boolean outEdges, int[] indices)
  {
    int total = 0;
    if (inEdges) {
      total = countPortCrossingsDown(node1, node2, indices);
    }
    if (outEdges) {
      total += countPortCrossingsUp(node1, node2, indices);
    }
    return total;
  }

  /**
   * For each incoming edge of node1 from a loop dummy, finds the node at the far end of the
   * dummy's other edge. It adds +1 when that node lies right of node1, -1 when left, and 0 at the
   * same index. node2 is skipped, since its side relative to node1 flips with the swap being
   * weighed. Example: node1 at index 3 with partners at 5 and 1 gives 0.
   */
  private int countPortCrossingsDown(Node node1, Node node2, int[] indices) {
    int guard = LayoutFlags.guard;

    int total = 0;
    int idx1 = indices[node1.index()];
    Edge edge = node1.firstIn();
    int result;
    while (edge != null) {
      result = layerOfNode[edge.source().index()];
      if (guard != 0) {
        return result;
      }
      if (result < 0) {
        Node other = edge.nextOut() == null ? edge.prevOut().target() : edge.nextOut().target();
        if (other != node2) {
          int diff = indices[other.index()] - idx1;
          total += diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
      }
      edge = edge.nextIn();
      if (guard != 0) {
        break;
      }
    }
    result = total;
    return result;
  }

  /**
   * Same balance over node1's outgoing edges into loop dummies.
   */
  private int countPortCrossingsUp(Node node1, Node node2, int[] indices) {
    int guard = LayoutFlags.guard;

    int total = 0;
    int idx1 = indices[node1.index()];
    Edge edge = node1.firstOut();
    int result;
    while (edge != null) {
      result = layerOfNode[edge.target().index()];
      if (guard != 0) {
        return result;
      }
      if (result < 0) {
        Node other = edge.nextIn() == null ? edge.prevIn().source() : edge.nextIn().source();
        if (other != node2) {
          int diff = indices[other.index()] - idx1;
          total += diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
      }
      edge = edge.nextOut();
      if (guard != 0) {
        break;
      }
    }
    result = total;
    return result;
  }

  /**
   * Counts crossings between the out-edges of node1 and node2 with node1 placed left of node2, by
   * merging their out-edge lists in list order. passed counts the node2 edges merged so far, and
   * each node1 edge taken afterwards adds passed. Example: node1 targets at 2 and 5 and a node2
   * target at 3 merge as A(2) +0, B(3) passed 1, A(5) +1, for a total of 1.
   */
  private int countSwapsSide(Node node1, Node node2, int[] indices)
  {
    int guard = LayoutFlags.guard;

    Edge edgeA = node1.firstOut();
    Edge edgeB = node2.firstOut();
    int passed = 0;
    int total = 0;
    int result;
    while (true) {
      Edge pending = null;
      int draining;
      merge: {
        if (edgeA != null) {
          pending = edgeB;
          if (guard != 0) {
            draining = 1;
            break merge;
          }
          if (pending != null) {
            int decide = 1;
            decided: {
              // An edge into a loop dummy whose far end is node2 is skipped without affecting the
              // count.
              if (layerOfNode[edgeA.target().index()] < 0) {
                Edge edgeD = edgeA.nextIn() == null ? edgeA.prevIn() : edgeA.nextIn();
                Node nodeD = edgeD.source();
                if (nodeD == node2) {
                  edgeA = edgeA.nextOut();
                  if (guard == 0) {
                    continue;
                  }
                }
                // ordA is 1 when this loop's far end lies left of node1. Against a loop of node2
                // on the same side, the far ends' positions decide, and equal far ends fall back
                // to source-side states and weights. Loops on different sides decide by ordA
                // alone.
                int ordA = indices[nodeD.index()] < indices[node1.index()] ? 1 : 0;
                if (layerOfNode[edgeB.target().index()] < 0) {
                  Edge edgeE = edgeB.nextIn() == null ? edgeB.prevIn() : edgeB.nextIn();
                  Node nodeE = edgeE.source();
                  if (nodeE == node1) {
                    edgeB = edgeB.nextOut();
                    if (guard == 0) {
                      continue;
                    }
                  }
                  if ((indices[nodeE.index()] < indices[node2.index()] ? 1 : 0) == ordA) {
                    int diff = indices[nodeD.index()] - indices[nodeE.index()];
                    if (diff == 0) {
                      int sideIdx1;
                      byte side1 = upDownState[sideIdx1 = edgeD.index()];
                      int sideIdx2;
                      byte side2 = upDownState[sideIdx2 = edgeE.index()];
                      if (side1 == -2 || side2 == -2) {
                        break decided;
                      }
                      if (side1 < side2) {
                        decide = 0;
                        if (guard == 0) {
                          break decided;
                        }
                      }
                      if (side1 != side2) {
                        break decided;
                      }
                      int w1 = upDownWeight[sideIdx1];
                      int w2 = upDownWeight[sideIdx2];
                      if (w1 == 0 || w2 == 0 || w1 >= w2) {
                        break decided;
                      }
                      decide = 0;
                      if (guard == 0) {
                        break decided;
                      }
                    }
                    // Far ends at different positions: node1's edge goes first when its far end
                    // lies right of node2's far end, that is, when diff > 0.
                    decide = diff > 0 ? 1 : 0;
                    if (guard == 0) {
                      break decided;
                    }
                  }
                  decide = ordA;
                  if (guard == 0) {
                    break decided;
                  }
                }
                decide = ordA;
                if (guard == 0) {
                  break decided;
                }
              }
              // A plain edge of node1 against a loop of node2: node1's edge goes first unless the
              // loop's far end lies left of node1.
              if (layerOfNode[edgeB.target().index()] < 0) {
                Node nodeE = edgeB.nextIn() == null ? edgeB.prevIn().source() : edgeB.nextIn().source();
                if (nodeE == node1) {
                  edgeB = edgeB.nextOut();
                  if (guard == 0) {
                    continue;
                  }
                }
                decide = indices[nodeE.index()] >= indices[node1.index()] ? 1 : 0;
                if (guard == 0) {
                  break decided;
                }
              }
              // Two plain edges: the smaller target position goes first. At the same target,
              // node2's edge goes first when node1's edge has a greater target-side state or, at
              // equal states, a larger positive weight; otherwise decide stays 1.
              int posA = indices[edgeA.target().index()];
              int posB = indices[edgeB.target().index()];
              if (posA == posB) {
                int sideIdx1;
                byte side1 = leftRightState[sideIdx1 = edgeA.index()];
                int sideIdx2;
                byte side2 = leftRightState[sideIdx2 = edgeB.index()];
                if (side1 != -2 && side2 != -2) {
                  if (side1 > side2) {
                    decide = 0;
                    if (guard == 0) {
                      break decided;
                    }
                  }
                  if (side1 == side2) {
                    int w1 = leftRightWeight[sideIdx1];
                    int w2 = leftRightWeight[sideIdx2];
                    if (w1 != 0 && w2 != 0 && w1 > w2) {
                      decide = 0;
                      if (guard != 0) {
                        decide = posA < posB ? 1 : 0;
                      }
                    }
                  }
                }
              } else {
                decide = posA < posB ? 1 : 0;
              }
            }
            // Taking a node1 edge charges it for every node2 edge already passed.
            if (decide != 0) {
              total += passed;
              edgeA = edgeA.nextOut();
              if (guard == 0) {
                continue;
              }
            }
            passed++;
            edgeB = edgeB.nextOut();
            if (guard == 0) {
              continue;
            }
          }
        }
        // node2's list is exhausted. If nothing was passed, the remaining node1 edges cross
        // nothing; otherwise each adds passed, except loops whose far end is node2.
        if (passed <= 0) {
          break;
        }
        draining = 0;
      }
      while (true) {
        if (draining != 0) {
          if (pending == null) {
            break;
          }
          result = layerOfNode[edgeA.target().index()];
          if (guard != 0) {
            return result;
          }
          if (result < 0) {
            if ((edgeA.nextIn() == null ? edgeA.prevIn().source() : edgeA.nextIn().source()) != node2) {
              total += passed;
              if (guard != 0) {
                total += passed;
              }
            }
          } else {
            total += passed;
          }
          edgeA = edgeA.nextOut();
          if (guard != 0) {
            break;
          }
          draining = 0;
        } else {
          pending = edgeA;
          draining = 1;
        }
      }
      break;
    }
    result = total;
    return result;
  }

  /**
   * Counterpart of countSwapsSide for incoming edges. It merges source positions, detects loop
   * dummies at the source end, and swaps the roles of the state and weight arrays.
   */
  private int countSwapsOther(Node node1, Node node2, int[] indices) {
    int guard = LayoutFlags.guard;

    Edge edgeA = node1.firstIn();
    Edge edgeB = node2.firstIn();
    int passed = 0;
    int total = 0;
    int result;
    while (true) {
      Edge pending = null;
      int draining;
      merge: {
        if (edgeA != null) {
          pending = edgeB;
          if (guard != 0) {
            draining = 1;
            break merge;
          }
          if (pending != null) {
            int decide = 1;
            decided: {
              if (layerOfNode[edgeA.source().index()] < 0) {
                Edge edgeD = edgeA.nextOut() == null ? edgeA.prevOut() : edgeA.nextOut();
                Node nodeD = edgeD.target();
                if (nodeD == node2) {
                  edgeA = edgeA.nextIn();
                  if (guard == 0) {
                    continue;
                  }
                }
                int ordA = indices[nodeD.index()] < indices[node1.index()] ? 1 : 0;
                if (layerOfNode[edgeB.source().index()] < 0) {
                  Edge edgeE = edgeB.nextOut() == null ? edgeB.prevOut() : edgeB.nextOut();
                  Node nodeE = edgeE.target();
                  if (nodeE == node1) {
                    edgeB = edgeB.nextIn();
                    if (guard == 0) {
                      continue;
                    }
                  }
                  if ((indices[nodeE.index()] < indices[node2.index()] ? 1 : 0) == ordA) {
                    int diff = indices[nodeD.index()] - indices[nodeE.index()];
                    if (diff == 0) {
                      int sideIdx1;
                      byte side1 = leftRightState[sideIdx1 = edgeD.index()];
                      int sideIdx2;
                      byte side2 = leftRightState[sideIdx2 = edgeE.index()];
                      if (side1 == -2 || side2 == -2) {
                        break decided;
                      }
                      if (side1 < side2) {
                        decide = 0;
                        if (guard == 0) {
                          break decided;
                        }
                      }
                      if (side1 != side2) {
                        break decided;
                      }
                      int w1 = leftRightWeight[sideIdx1];
                      int w2 = leftRightWeight[sideIdx2];
                      if (w1 == 0 || w2 == 0 || w1 >= w2) {
                        break decided;
                      }
                      decide = 0;
                      if (guard == 0) {
                        break decided;
                      }
                    }
                    decide = diff > 0 ? 1 : 0;
                    if (guard == 0) {
                      break decided;
                    }
                  }
                  decide = ordA;
                  if (guard == 0) {
                    break decided;
                  }
                }
                decide = ordA;
                if (guard == 0) {
                  break decided;
                }
              }
              if (layerOfNode[edgeB.source().index()] < 0) {
                Node nodeE = edgeB.nextOut() == null ? edgeB.prevOut().target() : edgeB.nextOut().target();
                if (nodeE == node1) {
                  edgeB = edgeB.nextIn();
                  if (guard == 0) {
                    continue;
                  }
                }
                decide = indices[nodeE.index()] >= indices[node1.index()] ? 1 : 0;
                if (guard == 0) {
                  break decided;
                }
              }
              int posA = indices[edgeA.source().index()];
              int posB = indices[edgeB.source().index()];
              if (posA == posB) {
                int sideIdx1;
                byte side1 = upDownState[sideIdx1 = edgeA.index()];
                int sideIdx2;
                byte side2 = upDownState[sideIdx2 = edgeB.index()];
                if (side1 != -2 && side2 != -2) {
                  if (side1 > side2) {
                    decide = 0;
                    if (guard == 0) {
                      break decided;
                    }
                  }
                  if (side1 == side2) {
                    int w1 = upDownWeight[sideIdx1];
                    int w2 = upDownWeight[sideIdx2];
                    if (w1 != 0 && w2 != 0 && w1 > w2) {
                      decide = 0;
                      if (guard != 0) {
                        decide = posA < posB ? 1 : 0;
                      }
                    }
                  }
                }
              } else {
                decide = posA < posB ? 1 : 0;
              }
            }
            if (decide != 0) {
              total += passed;
              edgeA = edgeA.nextIn();
              if (guard == 0) {
                continue;
              }
            }
            passed++;
            edgeB = edgeB.nextIn();
            if (guard == 0) {
              continue;
            }
          }
        }
        if (passed <= 0) {
          break;
        }
        draining = 0;
      }
      while (true) {
        if (draining != 0) {
          if (pending == null) {
            break;
          }
          result = layerOfNode[edgeA.source().index()];
          if (guard != 0) {
            return result;
          }
          if (result < 0) {
            if ((edgeA.nextOut() == null ? edgeA.prevOut().target() : edgeA.nextOut().target()) != node2) {
              total += passed;
              if (guard != 0) {
                total += passed;
              }
            }
          } else {
            total += passed;
          }
          edgeA = edgeA.nextIn();
          if (guard != 0) {
            break;
          }
          draining = 0;
        } else {
          pending = edgeA;
          draining = 1;
        }
      }
      break;
    }
    result = total;
    return result;
  }

  /**
   * Orders every layer of layering and writes the result back. The graph must supply cycle support
   * data, and lookup must have info for every node. A failure while building comparators or during
   * the search takes the rollback path, which clears the working fields and rethrows.
   */
  public void layerNodes(LayoutGraph layoutGraph, Layering layering, LabelLookup lookup, BendInserter inserter) {
    try {
      int guard = LayoutFlags.guard;
      // Cycle support is used below without a null check; sequence constraint support may be null.
      cycleSupport = (CycleSupport) layoutGraph.getDataProvider(LayoutFlags.CYCLE_SUPPORT_KEY).get(layoutGraph);
      sequenceConstraintSupport = (SequenceConstraints) layoutGraph.getDataProvider(LayoutFlags.SEQUENCE_CONSTRAINTS_KEY).get(layoutGraph);
      layers = new NodeList2[layering.size()];
      int maxDegree = 0;
      List dummyNodes = new ArrayList<>();
      randomSource = ChannelPolicy.create(layoutGraph);
      // Sums the sizes of every node's lookup edge list. Half of that total is reserved as extra
      // slots in the per-node arrays below, for the dummy nodes created while the layers are
      // built.
      int selfLoopCount = 0;
      NodeCursor cursor = layoutGraph.nodes();
      while (true) {
        if (cursor.valid()) {
          selfLoopCount += lookup.forNode(cursor.node()).edgeCount();
          cursor.next();
          if (guard != 0) {
            break;
          }
          if (guard == 0) {
            continue;
          }
        }
        layerOfNode = new int[layoutGraph.nodeSlots() + selfLoopCount / 2];
        indexInLayer = new int[layoutGraph.nodeSlots() + selfLoopCount / 2];
        break;
      }
      // Node info is stored only for cycle support, which the swap tests consult for groups and
      // types.
      if (cycleSupport.isEnabled()) {
        nodeInfos = new LabelPositions[layoutGraph.nodeSlots() + selfLoopCount / 2];
        NodeCursor infoCursor = layoutGraph.nodes();
        do {
          if (!infoCursor.valid()) {
            break;
          }
          LabelPositions info = lookup.forNode(infoCursor.node());
          nodeInfos[infoCursor.node().index()] = info;
          infoCursor.next();
        } while (guard == 0);
      }
      // largestSize starts at 0, so an empty later layer never replaces layer 0 as longestLayer.
      int largestSize = 0;
      longestLayer = 0;
      int layerIdx = 0;
      NodeList2 nodeList;
      while (true) {
        if (layerIdx < layering.size()) {
          layers[layerIdx] = new NodeList2();
          int position = 0;
          nodeList = layering.getLayer(layerIdx).getNodes();
          if (guard != 0) {
            break;
          }
          EdgeBend cell = ((NodeList) nodeList).firstNode();
          int loops;
          // Copies the layer's nodes into a new list and numbers them from 0. Before a node is
          // added, each loop edge in its lookup edge list that starts at that node gets a dummy.
          cells: while (true) {
            if (cell != null) {
              Node next = (Node) cell.value();
              Node current;
              loopsOfNode: while (true) {
                current = next;
                LabelPositions info = lookup.forNode(current);
                loops = info.edgeCount();
                if (guard != 0) {
                  break cells;
                }
                if (loops <= 0) {
                  break;
                }
                EdgeBend loopCell = info.edgeList();
                do {
                  if (loopCell == null) {
                    break;
                  }
                  Edge loop = (Edge) loopCell.value();
                  EdgeLayoutInfo edgeInfo = lookup.forEdge(loop);
                  next = loop.source();
                  if (guard != 0) {
                    continue loopsOfNode;
                  }
                  if (next == current) {
                    // each self-loop is routed through a temporary dummy node
                    Node dummy = layoutGraph.createNode();
                    dummyNodes.add(dummy);
                    // Which end of each new edge the dummy takes depends on whether the loop is
                    // reversed. The crossing code reaches the dummy's other edge through
                    // nextIn/prevIn or nextOut/prevOut.
                    if (edgeInfo.isReversed()) {
                      inserter.insertReversedEdge(dummy, current, loop, false, true);
                      inserter.insertEdge(dummy, loop.target(), loop, false, true);
                      maxDegree = Math.max(maxDegree, loop.target().inCount());
                      if (guard != 0) {
                        inserter.insertEdge(current, dummy, loop, true, false);
                        inserter.insertReversedEdge(loop.target(), dummy, loop, true, false);
                        maxDegree = Math.max(maxDegree, loop.target().outCount());
                      }
                    } else {
                      inserter.insertEdge(current, dummy, loop, true, false);
                      inserter.insertReversedEdge(loop.target(), dummy, loop, true, false);
                      maxDegree = Math.max(maxDegree, loop.target().outCount());
                    }
                    // maxDegree bounds how many values medianPosition collects; a loop raises it
                    // to at least 2.
                    maxDegree = Math.max(2, maxDegree);
                    // Dummies stay out of every layer list; for layer 2 these lines store index -1
                    // and layer -3.
                    indexInLayer[dummy.index()] = -1;
                    layerOfNode[dummy.index()] = -(layerIdx + 1);
                  }
                  loopCell = loopCell.next();
                } while (guard == 0);
                break;
              }
              maxDegree = Math.max(maxDegree, Math.max(current.inCount(), current.outCount()));
              layers[layerIdx].addLast(current);
              indexInLayer[current.index()] = position;
              layerOfNode[current.index()] = layerIdx;
              position++;
              cell = cell.next();
              if (guard == 0) {
                continue;
              }
            }
            loops = layers[layerIdx].size();
            break;
          }
          int layerSize = loops;
          // Layer 0 is not compared, and strict > keeps the first of equally large layers.
          if (layerSize > largestSize && layerIdx != 0) {
            largestSize = layerSize;
            longestLayer = layerIdx;
          }
          layerIdx++;
          if (guard == 0) {
            continue;
          }
        }
        upperLayer = new NodeList2();
        lowerLayer = new NodeList2();
        tmpLayerA = new NodeList2();
        tmpLayerB = new NodeList2();
        // These scratch arrays are sized after the dummies were added, so dummy nodes and their
        // edges are counted.
        sortedNodes = new Node[layoutGraph.nodeCount()];
        positions = new float[layoutGraph.nodeCount()];
        layerCells = new EdgeBend[layoutGraph.edgeCount()];
        nodeList = new NodeList2();
        break;
      }
      NodeList2 cellPool = nodeList;
      // One cell per edge is appended to a scratch list and popped off again, so every cell starts
      // outside any list.
      int edgeIdx = layoutGraph.edgeCount() - 1;
      while (true) {
        if (edgeIdx >= 0) {
          layerCells[edgeIdx] = cellPool.appendCell(null);
          cellPool.pop();
          edgeIdx--;
          if (guard != 0) {
            break;
          }
          if (guard == 0) {
            continue;
          }
        }
        // Room for up to maxDegree + 2 values per median computation.
        sortBuffer = new float[maxDegree + 2];
        floatComparator = new FloatNodeComparator(positions);
        break;
      }
      // Port states must exist before sortByPortSides reads them and before the comparators are
      // built from the same arrays.
      PortComparators portComparators = initEdgeStates(layoutGraph, layering, lookup, indexInLayer, layerOfNode);
      sortByPortSides(layoutGraph, layers, indexInLayer);
      Throwable failure;
      failed: {
        ordered: {
          constrained: {
            // The layer-id provider is registered under a fixed key only while prepare runs.
            // computeRanges then fills per-node offsets and widths, and every layer is sorted once
            // by the support's comparator before the search.
            if (sequenceConstraintSupport != null) {
              layerMinSpacing = new int[layoutGraph.nodeCount()];
              layerOffset = new int[layoutGraph.nodeCount()];
              layoutGraph.addDataProvider("com.yworks.layout.hierarchic.incremental.GraphBasedSequenceConstraintSupport.Layers",
                  Converter.layerIdProvider(layering));
              sequenceConstraintSupport.prepare(layoutGraph, lookup, false);
              layoutGraph.removeDataProvider("com.yworks.layout.hierarchic.incremental.GraphBasedSequenceConstraintSupport.Layers");
              sequenceConstraintSupport.computeRanges(layoutGraph, layerOffset, layerMinSpacing);
              Comparator comparator = sequenceConstraintSupport.createComparator(layoutGraph, layers, indexInLayer);
              int i = 0;
              do {
                if (i >= layers.length) {
                  break constrained;
                }
                sortLayer(layers[i], indexInLayer, comparator);
                i++;
                if (guard != 0) {
                  break ordered;
                }
              } while (guard == 0);
            }
            // Without constraint support, lookup sequence indices, when present, become a
            // ConstraintComparator order applied to every layer.
            if (initSequenceConstraints(layoutGraph, layers, lookup)) {
              sequenceComparator = new PortComparators.ConstraintComparator(sequenceConstraintLayers);
              int i = 0;
              do {
                if (i >= layers.length) {
                  break;
                }
                sortLayer(layers[i], indexInLayer, sequenceComparator);
                i++;
                if (guard != 0) {
                  break ordered;
                }
              } while (guard == 0);
            }
          }
          // A failure while building these comparators takes the rollback path below.
          graph = layoutGraph;
          try {
            comparatorFalse = portComparators.edgeComparator(false, lookup);
            comparatorTrue = portComparators.edgeComparator(true, lookup);
            portComparatorTrue = portComparators.portComparator(true);
            portComparatorFalse = portComparators.portComparator(false);
            activeComparatorFalse = comparatorFalse;
            activeComparatorTrue = comparatorTrue;
          } catch (Throwable thrown) {
            failure = thrown;
            break failed;
          }
        }
        try {
          // The fixed seed makes every random choice repeat for the same input and settings.
          long startTime = System.currentTimeMillis();
          initMode = defaultInitMode;
          SeededRandom random = new SeededRandom(666L);
          // The first ordering uses the walk without randomness, and its optimized count is the
          // baseline that later rounds must beat.
          initialOrdering(layoutGraph, layers, indexInLayer, null);
          cycleSupport.updateIndices(layers, indexInLayer, true);
          int[] bestIndices = new int[indexInLayer.length];
          int bestCrossings = optimizeIterations(random);
          copyIndices(indexInLayer, bestIndices);
          int finishFlag;
          search: {
            // Restart rounds run only while time remains and crossings are left; zero crossings
            // skip them.
            if (System.currentTimeMillis() - startTime < timeLimit && bestCrossings > 0) {
              int round = 0;
              int roundCount = 4;
              // Example: the defaults of 50 rounds and 10000 ms run 50 rounds, while a limit of
              // 5000 ms without setIterations runs 14.
              int maxRounds = !iterationsSet && timeLimit < 10000L ? 14 : iterations;
              int iteration = 0;
              while (iteration < maxRounds) {
                finishFlag = bestCrossings;
                if (guard != 0) {
                  break search;
                }
                if (finishFlag <= 0 || System.currentTimeMillis() - startTime >= timeLimit) {
                  break;
                }
                // Once randomSource is done, the time limit drops to 0 and the next check ends the
                // loop; the current round still finishes.
                if (randomSource.isDone()) {
                  timeLimit = 0L;
                }
                // round cycles modulo roundCount, which grows by one with each strategy 0 round,
                // and strategy = round / 2. From round 0 and roundCount 4: rounds 0 and 1 restart
                // from a random walk (roundCount becomes 6), rounds 2 and 3 use random keys, and
                // rounds 4 and 5 jitter the best order. Then round returns to 0, and each later
                // cycle adds two more jitter rounds.
                int strategy = round / 2;
                strategyDone: {
                  if (strategy == 0) {
                    initialOrdering(layoutGraph, layers, indexInLayer, random);
                    initMode = defaultInitMode;
                    roundCount++;
                    if (guard == 0) {
                      break strategyDone;
                    }
                  }
                  int fillIdx = 0;
                  int layerCursor = 0;
                  int state;
                  setup: {
                    if (strategy == 1) {
                      // Strategy 1 without constraints: every node gets a random key in [0, 1),
                      // and each layer is then sorted by it.
                      if (sequenceConstraintLayers == null && sequenceConstraintSupport == null) {
                        fillIdx = 0;
                        do {
                          if (fillIdx >= positions.length) {
                            state = 2;
                            break setup;
                          }
                          positions[fillIdx] = random.nextFloat();
                          fillIdx++;
                          if (guard != 0) {
                            state = 3;
                            break setup;
                          }
                        } while (guard == 0);
                      }
                      // With sequence indices, keys are drawn layer by layer. A node with index c
                      // lands in [2(c+1), 2(c+1)+1), and an unconstrained node anywhere in [0,
                      // 2(max+1)). With only constraint support, state 1 draws keys inside each
                      // node's range.
                      if (sequenceConstraintLayers != null) {
                        layerCursor = 0;
                        state = 0;
                      } else {
                        state = 1;
                      }
                    } else {
                      state = 4;
                    }
                  }
                  states: while (true) {
                    int probe = 0;
                    int started;
                    switch (state) {
                      case 0:
                        probe = layerCursor;
                        started = 0;
                        break;
                      case 1:
                        fillIdx = 0;
                        while (fillIdx < positions.length) {
                          // Example: offset 3 and width 2 give a key between 3 and 5.
                          positions[fillIdx] = random.nextFloat() * layerMinSpacing[fillIdx] + layerOffset[fillIdx];
                          fillIdx++;
                          if (guard != 0) {
                            state = 3;
                            continue states;
                          }
                          if (guard != 0) {
                            state = 2;
                            continue states;
                          }
                        }
                        state = 2;
                        continue;
                      case 2:
                        fillIdx = 0;
                        state = 3;
                        continue;
                      case 3:
                        if (fillIdx < layers.length) {
                          sortLayer(layers[fillIdx], indexInLayer, floatComparator);
                          fillIdx++;
                          if (guard == 0) {
                            if (guard == 0) {
                              state = 3;
                              continue;
                            }
                            initMode = defaultInitMode;
                          }
                        } else {
                          initMode = defaultInitMode;
                        }
                        if (guard != 0) {
                          state = 4;
                          continue;
                        }
                        break states;
                      default:
                        // Strategies 2 and above start from the best order found so far and
                        // perturb only longestLayer. The other layers get their current indices as
                        // keys, so sorting keeps them unchanged.
                        restoreIndices(bestIndices);
                        layerCursor = 0;
                        started = 1;
                        break;
                    }
                    layerLoop: while (true) {
                      EdgeBend firstCell = null;
                      prepared: {
                        NodeList2 layer = null;
                        int visited = 0;
                        int limit = 0;
                        int walking;
                        if (started != 0) {
                          visited = layerCursor;
                          limit = layers.length;
                          walking = 0;
                        } else {
                          if (probe >= layers.length) {
                            state = 2;
                            break;
                          }
                          layer = layers[layerCursor];
                          firstCell = layer.firstNode();
                          if (guard == 0) {
                            break prepared;
                          }
                          walking = 1;
                        }
                        walker: while (true) {
                          if (walking != 0) {
                            if (guard != 0) {
                              break;
                            }
                            EdgeBend walk = firstCell;
                            while (walk != null) {
                              int nodeIdx = ((Node) walk.value()).index();
                              visited = layerCursor;
                              limit = longestLayer;
                              if (guard != 0) {
                                walking = 0;
                                continue walker;
                              }
                              placed: {
                                if (visited != limit) {
                                  positions[nodeIdx] = indexInLayer[nodeIdx];
                                  if (guard == 0) {
                                    break placed;
                                  }
                                }
                                // The jitter lies in [index - 4, index + 5): index 3 with a draw
                                // of 0.5 gives 3.5, and with 0.9 gives 7.1. Without constraints
                                // these are floored to 3 and 7.
                                float jitter = indexInLayer[nodeIdx] - 4 + 9.0F * random.nextFloat();
                                if (sequenceConstraintLayers != null) {
                                  int constraint = sequenceConstraintLayers[nodeIdx];
                                  // With sequence indices, the jitter is divided by the layer size
                                  // and placed in the same bands that strategy 1 uses.
                                  float scaled = jitter / layer.size();
                                  if (constraint < 0) {
                                    positions[nodeIdx] = scaled * (sequenceConstraintMax[layerCursor] + 1) * 2.0F;
                                    if (guard == 0) {
                                      break placed;
                                    }
                                  }
                                  positions[nodeIdx] = scaled + (constraint + 1) * 2;
                                  if (guard == 0) {
                                    break placed;
                                  }
                                }
                                if (sequenceConstraintSupport != null) {
                                  // With constraint support, the floored jitter is clamped into
                                  // the node's range.
                                  positions[nodeIdx] = Math.max(layerOffset[nodeIdx],
                                      Math.min(layerOffset[nodeIdx] + layerMinSpacing[nodeIdx],
                                      (int) Math.floor(jitter)));
                                  if (guard != 0) {
                                    positions[nodeIdx] = (int) Math.floor(jitter);
                                  }
                                } else {
                                  positions[nodeIdx] = (int) Math.floor(jitter);
                                }
                              }
                              walk = walk.next();
                              if (guard != 0) {
                                break;
                              }
                            }
                            sortLayer(layer, indexInLayer, floatComparator);
                            layerCursor++;
                            if (guard == 0) {
                              started = 1;
                              continue layerLoop;
                            }
                          } else if (visited < limit) {
                            layer = layers[layerCursor];
                            firstCell = layer.firstNode();
                            walking = 1;
                            continue;
                          }
                          // Makes the following optimizeIterations start its first sweep at
                          // longestLayer.
                          initMode = 2;
                          break states;
                        }
                      }
                      EdgeBend walk = firstCell;
                      while (true) {
                        if (walk != null) {
                          int nodeIdx = ((Node) walk.value()).index();
                          int constraint = sequenceConstraintLayers[nodeIdx];
                          probe = constraint;
                          if (guard != 0) {
                            started = 0;
                            break;
                          }
                          if (probe < 0) {
                            positions[nodeIdx] = random.nextFloat() * (sequenceConstraintMax[layerCursor] + 1) * 2.0F;
                            if (guard != 0) {
                              positions[nodeIdx] = random.nextFloat() + (constraint + 1) * 2;
                            }
                          } else {
                            positions[nodeIdx] = random.nextFloat() + (constraint + 1) * 2;
                          }
                          walk = walk.next();
                          if (guard == 0) {
                            continue;
                          }
                        }
                        layerCursor++;
                        if (guard != 0) {
                          state = 1;
                          continue states;
                        }
                        state = 0;
                        continue states;
                      }
                    }
                  }
                }
                // Each round is scored by a full optimizeIterations run; only a strict improvement
                // replaces the saved best.
                cycleSupport.updateIndices(layers, indexInLayer, true);
                int crossings = optimizeIterations(random);
                if (crossings < bestCrossings) {
                  copyIndices(indexInLayer, bestIndices);
                  bestCrossings = crossings;
                }
                round = (round + 1) % roundCount;
                iteration++;
                if (guard != 0) {
                  break;
                }
              }
              // Puts the best order back into the layer lists before the final pass.
              restoreIndices(bestIndices);
            }
            finishFlag = sortEnabled ? 1 : 0;
          }
          // A last swap pass over all layers, run when sorting is enabled and crossings remain.
          if (finishFlag != 0 && bestCrossings > 0) {
            sortAllLayers(indexInLayer);
          }
        } catch (Throwable thrown) {
          failure = thrown;
          break failed;
        }
        cleanup: {
          restored: {
            // Constraint orders are applied once more, so the returned order follows the
            // constraint comparator. The support is disposed after its final sort.
            if (sequenceConstraintSupport != null) {
              Comparator comparator = sequenceConstraintSupport.createComparator(layoutGraph, layers, indexInLayer);
              int i = 0;
              while (true) {
                if (i >= layers.length) {
                  sequenceConstraintSupport.dispose(layoutGraph, lookup, false);
                  break;
                }
                sortLayer(layers[i], indexInLayer, comparator);
                i++;
                if (guard != 0) {
                  break;
                }
                if (guard != 0) {
                  sequenceConstraintSupport.dispose(layoutGraph, lookup, false);
                  break;
                }
              }
              if (guard == 0) {
                break restored;
              }
            }
            if (sequenceComparator != null) {
              int i = 0;
              do {
                if (i >= layers.length) {
                  break;
                }
                sortLayer(layers[i], indexInLayer, sequenceComparator);
                i++;
                if (guard != 0) {
                  break cleanup;
                }
              } while (guard == 0);
            }
          }
          // Releases working state; sequenceConstraintMax, layerMinSpacing, layerOffset and
          // sequenceConstraintSupport are not cleared here.
          graph = null;
          indexInLayer = null;
          layerOfNode = null;
          tmpLayerA = null;
          tmpLayerB = null;
          upperLayer = null;
          lowerLayer = null;
          positions = null;
          layerCells = null;
          sortBuffer = null;
          sortedNodes = null;
          upDownState = null;
          leftRightState = null;
          floatComparator = null;
          upDownWeight = null;
          leftRightWeight = null;
          comparatorFalse = null;
          comparatorTrue = null;
          portComparatorTrue = null;
          portComparatorFalse = null;
          activeComparatorFalse = null;
          activeComparatorTrue = null;
          sequenceComparator = null;
          sequenceConstraintLayers = null;
          nodeInfos = null;
        }
        // Dummy nodes were never in the layer lists, so removing them leaves those lists intact.
        // Each list is then handed to its layer, and cycle support commits the layering.
        int dummyIdx = 0;
        removal: while (true) {
          if (dummyIdx < dummyNodes.size()) {
            layoutGraph.removeNode((Node) dummyNodes.get(dummyIdx));
            dummyIdx++;
            if (guard != 0) {
              break;
            }
            if (guard == 0) {
              continue;
            }
          }
          if (layers != null) {
            int layerIndex = 0;
            while (layerIndex < layering.size()) {
              layering.getLayer(layerIndex).setNodes(layers[layerIndex]);
              layerIndex++;
              if (guard != 0) {
                break removal;
              }
              if (guard != 0) {
                break;
              }
            }
            cycleSupport.commit(layering);
          }
          layers = null;
          cycleSupport = null;
          break;
        }
        if (GraphFlags.guardFlag != 0) {
          guard++;
          LayoutFlags.guard = guard;
        }
        return;
      }
      // Failure path: applies the same constraint re-sort and field release as the normal exit,
      // then rethrows. It neither removes dummy nodes nor writes the layers back.
      rollback: {
        if (sequenceConstraintSupport != null) {
          Comparator comparator = sequenceConstraintSupport.createComparator(layoutGraph, layers, indexInLayer);
          int i = 0;
          while (true) {
            if (i >= layers.length) {
              sequenceConstraintSupport.dispose(layoutGraph, lookup, false);
              break;
            }
            sortLayer(layers[i], indexInLayer, comparator);
            i++;
            if (guard != 0) {
              break;
            }
            if (guard != 0) {
              sequenceConstraintSupport.dispose(layoutGraph, lookup, false);
              break;
            }
          }
          if (guard == 0) {
            break rollback;
          }
        }
        if (sequenceComparator != null) {
          int i = 0;
          do {
            if (i >= layers.length) {
              break;
            }
            sortLayer(layers[i], indexInLayer, sequenceComparator);
            i++;
            if (guard != 0) {
              throw failure;
            }
          } while (guard == 0);
        }
      }
      graph = null;
      indexInLayer = null;
      layerOfNode = null;
      tmpLayerA = null;
      tmpLayerB = null;
      upperLayer = null;
      lowerLayer = null;
      positions = null;
      layerCells = null;
      sortBuffer = null;
      sortedNodes = null;
      upDownState = null;
      leftRightState = null;
      floatComparator = null;
      upDownWeight = null;
      leftRightWeight = null;
      comparatorFalse = null;
      comparatorTrue = null;
      portComparatorTrue = null;
      portComparatorFalse = null;
      activeComparatorFalse = null;
      activeComparatorTrue = null;
      sequenceComparator = null;
      sequenceConstraintLayers = null;
      nodeInfos = null;
      throw failure;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  /**
   * Ranks each node by the port states at its own end of its edges: source-side states for
   * outgoing edges, target-side states for incoming ones. The rank is 1 if state 1 appears without
   * -1, -1 if -1 appears without 1, and 0 otherwise; every layer is then sorted by rank. Example:
   * states -1 and 0 rank -1, while -1 and 1 rank 0.
   */
  private void sortByPortSides(LayoutGraph layoutGraph, NodeList2[] layerArray, int[] indices) {
    int guard = LayoutFlags.guard;

    int[] nodePorts = new int[indices.length];
    NodeCursor cursor = layoutGraph.nodes();
    nodes: while (true) {
      int valid = cursor.valid() ? 1 : 0;
      scan: while (valid != 0) {
        Node node = cursor.node();
        int side = 0;
        EdgeCursor edges = node.edges();
        while (edges.valid()) {
          valid = side;
          if (guard != 0) {
            continue scan;
          }
          // -3 means both sides were seen, and no later edge can change the rank.
          if (valid <= -3) {
            break;
          }
          Edge edge = edges.edge();
          byte edgeSide = edge.source() == node ? upDownState[edge.index()] : leftRightState[edge.index()];
          sided: {
            if (edgeSide == -1) {
              side = side == 1 ? -3 : -1;
              if (guard == 0) {
                break sided;
              }
            }
            if (edgeSide == 1) {
              side = side == -1 ? -3 : 1;
            }
          }
          edges.next();
          if (guard != 0) {
            break;
          }
        }
        // nodes with ports on both sides count as neutral
        nodePorts[node.index()] = side < -1 ? 0 : side;
        cursor.next();
        if (guard == 0) {
          continue nodes;
        }
        break;
      }
      Comparator portOrder = new Comparator() {
        public int compare(Object first, Object second) {
          Node node1 = (Node) first;
          Node node2 = (Node) second;
          // Arguments are read in reverse, node2 first, unlike the other comparators in this
          // class.
          return ArraySorter.compare(nodePorts[node2.index()], nodePorts[node1.index()]);
        }
      };
      int i = 0;
      while (i < layerArray.length) {
        sortLayer(layerArray[i], indices, portOrder);
        i++;
        if (guard != 0) {
          break;
        }
      }
      return;
    }
  }

  /**
   * Collects sequence indices from lookup for every node in the layers, with -1 for nodes without
   * info. Constraints are switched on only if some node has info and the largest index is above 0:
   * indices 0 and 0 return false, 0 and 2 return true. On success, each layer's maximum is set to
   * the global maximum, and cycle support, when enabled, is initialised with them.
   */
  boolean initSequenceConstraints(GraphFlags graphFlags, NodeList2[] layerArray, LabelLookup lookup)
  {
    int guard = LayoutFlags.guard;

    int[] constraints = new int[graphFlags.nodeSlots()];
    int count = 0;
    while (true) {
      if (count < constraints.length) {
        constraints[count] = -1;
        count++;
        if (guard != 0) {
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      count = 0;
      break;
    }
    int maxValue = -1;
    int layerIdx = 0;
    while (layerIdx < layerArray.length) {
      NodeList2 layer = layerArray[layerIdx];
      if (guard != 0) {
        return false;
      }
      EdgeBend cell = layer.firstNode();
      while (true) {
        if (cell != null) {
          Node node = (Node) cell.value();
          SequenceInfo info = lookup.forNode(node).getSequenceInfo();
          if (guard != 0) {
            break;
          }
          if (info != null) {
            count++;
            int value = info.sequenceIndex();
            constraints[node.index()] = value;
            maxValue = Math.max(maxValue, value);
          }
          cell = cell.next();
          if (guard == 0) {
            continue;
          }
        }
        layerIdx++;
        break;
      }
      if (guard != 0) {
        break;
      }
    }
    if ((count > 0) && (maxValue > 0)) {
      sequenceConstraintLayers = constraints;
      sequenceConstraintMax = new int[layerArray.length];
      int idx = 0;
      while (idx < sequenceConstraintMax.length) {
        sequenceConstraintMax[idx] = maxValue;
        idx++;
        if (guard != 0) {
          return true;
        }
        if (guard != 0) {
          break;
        }
      }
      if ((cycleSupport != null) && (cycleSupport.isEnabled())) {
        cycleSupport.initSupport(layerArray, constraints, sequenceConstraintMax);
      }
      return true;
    }
    sequenceConstraintLayers = null;
    sequenceConstraintMax = null;
    return false;
  }

  /**
   * Builds a starting order by walking the graph from one node and appending each visited node's
   * cell to the end of its layer. Without random, the start is the peekFirst value of the first
   * layer where it is not null; with random, a random node is picked and edge comparators are
   * randomised first. Constraint comparators re-sort the result when present; otherwise indices
   * are renumbered from the new list order.
   */
  void initialOrdering(GraphFlags graphFlags, NodeList2[] layerArray, int[] indices, SeededRandom random)
  {
    int guard = LayoutFlags.guard;

    Node start = null;
    EdgeBend[] cells = new EdgeBend[graphFlags.nodeSlots()];
    int[] layerIndex = new int[graphFlags.nodeSlots()];
    int idx = 0;
    while (true) {
      if (idx < layerArray.length) {
        NodeList2 layer = layerArray[idx];
        if (guard != 0) {
          break;
        }
        if (start == null) {
          start = (Node) layer.peekFirst();
        }
        EdgeBend cell = layer.firstNode();
        while (true) {
          if (cell != null) {
            Node node = (Node) cell.value();
            cells[node.index()] = cell;
            // Stores layer + 1, so that 0 marks nodes outside every layer.
            layerIndex[node.index()] = idx + 1;
            cell = cell.next();
            if (guard != 0) {
              break;
            }
            if (guard == 0) {
              continue;
            }
          }
          idx++;
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      if (random != null) {
        // Draws a skip count over node slots and takes the node reached after that many steps. If
        // the count runs past the last node, the default start remains.
        int skip = random.nextInt(graphFlags.nodeSlots());
        NodeCursor cursor = graphFlags.nodes();
        while (true) {
          picked: {
            if (cursor.valid()) {
              Node candidate = cursor.node();
              if (guard != 0) {
                break;
              }
              if (skip == 0) {
                start = candidate;
                if (guard == 0) {
                  break picked;
                }
              }
              cursor.next();
              skip--;
              if (guard == 0) {
                continue;
              }
            }
          }
          shuffleWithPorts(graphFlags, random);
          break;
        }
        // Indices are cleared in random restarts; sortLayer or assignIndices sets them again at
        // the end.
        Arrays.fill(indices, 0);
      }
      // Edge comparators keyed on the target-side and source-side state arrays are installed on
      // the graph before the walk.
      graphFlags.setComparators(new PortComparators.StateComparator(leftRightState), new PortComparators.StateComparator(upDownState));
      break;
    }

    // visiting order of the walk becomes the order within each layer
    PathWalker walker = new PathWalker() {
      protected void visit(Node visited, int number) {
        EdgeBend cell = cells[visited.index()];
        int layerNum = layerIndex[visited.index()] - 1;
        // Nodes with a stored value of 0, such as loop dummies, are visited but not moved.
        if (layerNum >= 0) {
          NodeList2 layer = layerArray[layerNum];
          layer.unlink(cell);
          layer.linkLast(cell);
        }
      }
    };
    // Edge direction is ignored, so the walk follows edges both upward and downward.
    walker.setDirected(false);
    walker.setReverse(true);
    walker.run(graphFlags, start);
    // Constraint comparators both sort and renumber, so those branches return without
    // assignIndices.
    if (sequenceConstraintSupport != null) {
      Comparator comparator = sequenceConstraintSupport.createComparator(graphFlags, layerArray, indices);
      int layerIdx = 0;
      do {
        if (layerIdx >= layerArray.length) {
          return;
        }
        sortLayer(layerArray[layerIdx], indices, comparator);
        layerIdx++;
      } while (guard == 0);
    }
    if (sequenceComparator != null) {
      int layerIdx = 0;
      do {
        if (layerIdx >= layerArray.length) {
          return;
        }
        sortLayer(layerArray[layerIdx], indices, sequenceComparator);
        layerIdx++;
      } while (guard == 0);
    }
    int layerIdx = 0;
    while (layerIdx < layerArray.length) {
      assignIndices(layerArray[layerIdx], indices);
      layerIdx++;
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Runs randomizeLayers repeatedly and returns the lowest count seen. It stops after six results
   * equal to the best, two worse results, or a count of 0, and it copies the indices of each new
   * best aside. If isDone is already true, or no run beat Integer.MAX_VALUE, that value is
   * returned. Example: counts 10, 8, 8, 9, 12 give best 8, one stall, then two worse results, and
   * the saved order is restored.
   */
  private int optimizeIterations(SeededRandom random) {
    int guard = LayoutFlags.guard;

    int improved = 0;
    int best = Integer.MAX_VALUE;
    int crossings = Integer.MAX_VALUE;
    int[] saved = new int[indexInLayer.length];

    // initMode 4 draws 0..3, a value of 0 or above is used directly, and a negative value draws 0
    // or 1. A draw of 3 matches no case in randomizeLayers, which then starts at layer 0.
    int direction = initMode == 4 ? random.nextInt(4) :
      initMode >= 0 ? initMode :
      random.nextInt(2);

    if (randomSource.isDone()) {
      return best;
    }
    int stalls = 0;
    int worse = 0;
    int left;
    int right;
    while (true) {
      if (worse < 2) {
        left = stalls;
        right = 6;
        if (guard != 0) {
          break;
        }
        if (left < right && best > 0) {
          crossings = randomizeLayers(direction, random);
          counted: {
            if (crossings < best) {
              best = crossings;
              improved = 1;
              copyIndices(indexInLayer, saved);
              if (guard == 0) {
                break counted;
              }
            }
            if (crossings > best) {
              worse++;
              if (guard != 0) {
                stalls++;
              }
            } else {
              stalls++;
            }
          }
          // 0 and 1 alternate; a start of 2 or 3 switches to a random 0 or 1 after the first run.
          direction = direction > 1 ? random.nextInt(2) : (direction + 1) % 2;
          if (guard == 0) {
            continue;
          }
        }
      }
      if (improved == 0) {
        return best;
      }
      left = crossings;
      right = best;
      break;
    }
    // Restores the saved best when the final run ended worse; an equal final result keeps the
    // current order.
    if (left > right) {
      restoreIndices(saved);
    }
    return best;
  }

  /**
   * Sets the given comparators as in- and out-edge comparators on every node of the list. A null
   * argument leaves that side untouched, and two nulls do nothing.
   */
  private void sortLayerByComparator(NodeList2 list, Comparator comparator, Comparator comparator1)
  {
    int guard = LayoutFlags.guard;

    if ((comparator != null) || (comparator1 != null)) {
      EdgeBend cell = list.firstNode();
      do {
        if (cell == null) {
          return;
        }
        Node node = (Node) cell.value();
        if (comparator != null) {
          node.setInComparator(comparator);
        }
        if (comparator1 != null) {
          node.setOutComparator(comparator1);
        }
        cell = cell.next();
      } while (guard == 0);
    }
  }

  /**
   * Two nulls leave the graph's comparators as they are.
   */
  private void setGraphComparators(GraphFlags graphFlags, Comparator comparator, Comparator comparator1)
  {
    if ((comparator != null) || (comparator1 != null))
      graphFlags.setComparators(comparator, comparator1);
  }

  /**
   * Picks a start layer and runs sweepUpLayer from start - 1 down to 0, then sweepDownLayer from
   * start + 1 to the last layer. It optionally runs swap passes over all layers and returns the
   * resulting crossing count; the start layer itself is not re-sorted. Strategy 0 picks from the
   * first half, 1 from the second half, 2 takes longestLayer, 20 any layer, and other values layer
   * 0. Example: 10 layers, strategy 1 and a draw of 4 give start 7.
   */
  private int randomizeLayers(int strategy, Random random)
  {
    int guard = LayoutFlags.guard;

    int start = 0;
    chosen: {
      if (strategy == 0) {
        start = random.nextInt(layers.length) / 2;
        if (guard == 0) {
          break chosen;
        }
      }
      if (strategy == 1) {
        start = (layers.length + random.nextInt(layers.length)) / 2;
        if (guard == 0) {
          break chosen;
        }
      }
      if (strategy == 20) {
        start = random.nextInt(layers.length);
        if (guard == 0) {
          break chosen;
        }
      }
      if (strategy == 2) {
        start = longestLayer;
      }
    }
    // Cycle support is told the start layer before the sweeps.
    cycleSupport.selectStart(start);
    int idx = start - 1;
    while (true) {
      if (idx >= 0) {
        sweepUpLayer(layers, idx, indexInLayer);
        idx--;
        if (guard != 0) {
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      idx = start + 1;
      break;
    }
    while (true) {
      if (idx < layers.length) {
        sweepDownLayer(layers, idx, indexInLayer);
        idx++;
        if (guard != 0) {
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      // Same condition as the per-layer swap passes in the sweeps.
      if ((sortEnabled) && ((!cycleSupport.isEnabled()) || (compactionEnabled))) {
        sortAllLayers(indexInLayer);
      }
      break;
    }

    return countCrossings();
  }

  /**
   * Re-sorts one layer against the preceding layer (layerIdx - 1), whose order is taken as fixed.
   * Each node's key is the average or median of its neighbour positions there, plus a small
   * tie-breaker from its old index. Sequence indices shift keys into bands, constraint support
   * maps them into each node's range, and with cycle support refreshLayer takes the place of the
   * sort.
   */
  void sweepDownLayer(NodeList2[] layerArray, int layerIdx, int[] indices)
  {
    int guard = LayoutFlags.guard;

    NodeList2 reference = layerArray[layerIdx - 1];
    NodeList2 layer = layerArray[layerIdx];
    int referenceSize = reference.size();
    int layerSize = layer.size();
    float maxPos = 1.0F;
    EdgeBend cell = layer.firstNode();
    while (true) {
      sorted: {
        int useCycle;
        computed: {
          if (cell != null) {
            Node node = (Node) cell.value();
            int nodeIdx = node.index();
            useCycle = mode;
            if (guard != 0) {
              break computed;
            }
            switch (useCycle) {
              case 0:
                positions[nodeIdx] = averagePosition(node, layerSize, false, referenceSize, indices);
                if (guard != 0) {
                  positions[nodeIdx] = medianPosition(node, layerSize, false, referenceSize, indices);
                }
                break;
              case 1:
                positions[nodeIdx] = medianPosition(node, layerSize, false, referenceSize, indices);
                break;
              default:
                break;
            }
            // keep the previous order as a tie breaker
            positions[nodeIdx] += (float) indices[nodeIdx] / (referenceSize * 200);
            // Constrained nodes move up by (constraint + 1) * (referenceSize + 1) * 2; constraint
            // 1 with a reference size of 4 adds 20. Unconstrained keys are scaled by 2 * (max +
            // 1).
            if (sequenceConstraintLayers != null) {
              int constraint = sequenceConstraintLayers[nodeIdx];
              if (constraint < 0) {
                positions[nodeIdx] = 2.0F * positions[nodeIdx] * (sequenceConstraintMax[layerIdx] + 1);
                if (guard != 0) {
                  positions[nodeIdx] += (float) ((constraint + 1) * ((referenceSize + 1) * 2));
                }
              } else {
                positions[nodeIdx] += (float) ((constraint + 1) * ((referenceSize + 1) * 2));
              }
            }
            if (maxPos < positions[nodeIdx]) {
              maxPos = positions[nodeIdx];
            }
            cell = cell.next();
            if (guard == 0) {
              continue;
            }
          }
          // Keys are divided by the largest key, which is at least 1, and mapped into each node's
          // range: key 2 with maximum 4, width 6 and offset 10 gives 13.
          if (sequenceConstraintSupport != null) {
            EdgeBend rangeCell = layer.firstNode();
            do {
              if (rangeCell == null) {
                break;
              }
              int nodeIdx = ((Node) rangeCell.value()).index();
              positions[nodeIdx] = positions[nodeIdx] / maxPos * layerMinSpacing[nodeIdx] + layerOffset[nodeIdx];
              rangeCell = rangeCell.next();
              if (guard != 0) {
                break sorted;
              }
            } while (guard == 0);
          }
          // With cycle support, refreshLayer receives the keys and the plain sort is skipped.
          useCycle = cycleSupport.isEnabled() ? 1 : 0;
        }
        if (useCycle != 0) {
          cycleSupport.refreshLayer(layer, layerIdx, positions, indices, true);
          if (guard == 0) {
            break;
          }
        }
      }
      sortLayer(layer, indices, floatComparator);
      break;
    }

    // After sorting, incoming edges are put in port order and a swap pass weighs only them; the
    // reference layer's outgoing edges then get comparatorTrue.
    if ((sortEnabled) && ((!cycleSupport.isEnabled()) || (compactionEnabled))) {
      sortLayerByComparator(layer, portComparatorFalse, null);
      swapPass(layer, true, false, indices);
      sortLayerByComparator(reference, (Comparator) null, comparatorTrue);
    }
  }

  /**
   * Mirror of sweepDownLayer against the following layer (layerIdx + 1). It uses outgoing edges,
   * sets comparatorFalse on the reference layer's incoming edges, and calls refreshLayer with
   * false.
   */
  void sweepUpLayer(NodeList2[] layerArray, int layerIdx, int[] indices)
  {
    int guard = LayoutFlags.guard;

    NodeList2 reference = layerArray[layerIdx + 1];
    NodeList2 layer = layerArray[layerIdx];
    int referenceSize = reference.size();
    int layerSize = layer.size();
    float maxPos = 1.0F;
    EdgeBend cell = layer.firstNode();
    while (true) {
      sorted: {
        int useCycle;
        computed: {
          if (cell != null) {
            Node node = (Node) cell.value();
            int nodeIdx = node.index();
            useCycle = mode;
            if (guard != 0) {
              break computed;
            }
            switch (useCycle) {
              case 0:
                positions[nodeIdx] = averagePosition(node, layerSize, true, referenceSize, indices);
                if (guard != 0) {
                  positions[nodeIdx] = medianPosition(node, layerSize, true, referenceSize, indices);
                }
                break;
              case 1:
                positions[nodeIdx] = medianPosition(node, layerSize, true, referenceSize, indices);
                break;
              default:
                break;
            }
            // keep the previous order as a tie breaker
            positions[nodeIdx] += (float) indices[nodeIdx] / (referenceSize * 200);
            if (sequenceConstraintLayers != null) {
              int constraint = sequenceConstraintLayers[nodeIdx];
              if (constraint < 0) {
                positions[nodeIdx] = 2.0F * positions[nodeIdx] * (sequenceConstraintMax[layerIdx] + 1);
                if (guard != 0) {
                  positions[nodeIdx] += (float) ((constraint + 1) * ((referenceSize + 1) * 2));
                }
              } else {
                positions[nodeIdx] += (float) ((constraint + 1) * ((referenceSize + 1) * 2));
              }
            }
            if (maxPos < positions[nodeIdx]) {
              maxPos = positions[nodeIdx];
            }
            cell = cell.next();
            if (guard == 0) {
              continue;
            }
          }
          if (sequenceConstraintSupport != null) {
            EdgeBend rangeCell = layer.firstNode();
            do {
              if (rangeCell == null) {
                break;
              }
              int nodeIdx = ((Node) rangeCell.value()).index();
              positions[nodeIdx] = positions[nodeIdx] / maxPos * layerMinSpacing[nodeIdx] + layerOffset[nodeIdx];
              rangeCell = rangeCell.next();
              if (guard != 0) {
                break sorted;
              }
            } while (guard == 0);
          }
          useCycle = cycleSupport.isEnabled() ? 1 : 0;
        }
        if (useCycle != 0) {
          cycleSupport.refreshLayer(layer, layerIdx, positions, indices, false);
          if (guard == 0) {
            break;
          }
        }
      }
      sortLayer(layer, indices, floatComparator);
      break;
    }

    if ((sortEnabled) && ((!cycleSupport.isEnabled()) || (compactionEnabled))) {
      sortLayerByComparator(layer, (Comparator) null, portComparatorTrue);
      swapPass(layer, false, true, indices);
      sortLayerByComparator(reference, comparatorFalse, null);
    }
  }

  /**
   * Median of the neighbour positions of node on one side: outgoing targets when forward, else
   * incoming sources. Each value is shifted by -0.3 for state -1, +0.3 for state 1, and 0.01 per
   * weight unit; an incoming edge from a loop dummy uses the position of the dummy's other
   * endpoint. Odd counts take the middle value, two values their mean, more values a weighted
   * middle pair. Example: 1, 2, 6, 10 give gaps 1 and 4, so (2*4 + 6*1) / 5 = 2.8.
   */
  private float medianPosition(Node node, int size, boolean forward, int layerSize, int[] indices)
  {
    int guard = LayoutFlags.guard;

    int count = 0;
    LayerSequencer self;
    evaluated: {
      int collectedCount;
      collected: {
        gathered: {
          if (forward) {
            Edge edge = node.firstOut();
            do {
              if (edge == null) {
                break gathered;
              }
              float value = indices[edge.target().index()];
              self = this;
              if (guard != 0) {
                break evaluated;
              }
              if (self.leftRightState != null) {
                int sideIdx;
                switch (leftRightState[sideIdx = edge.index()]) {
                  case -1:
                    value -= 0.3F;
                    break;
                  case 1:
                    value += 0.3F;
                    if (guard != 0) {
                      value -= 0.3F;
                    }
                    break;
                  default:
                    break;
                }
                value += leftRightWeight[sideIdx] * 0.01F;
              }
              sortBuffer[count] = value;
              edge = edge.nextOut();
              count++;
            } while (guard == 0);
          }
          Edge edge = node.firstIn();
          while (edge != null) {
            int sourceIdx = edge.source().index();
            collectedCount = layerOfNode[sourceIdx];
            if (guard != 0) {
              break collected;
            }
            stored: {
              if (collectedCount < 0) {
                float value = indices[(edge.nextOut() == null ? edge.prevOut().target() : edge.nextOut().target()).index()];
                if (upDownState != null) {
                  int sideIdx;
                  switch (upDownState[sideIdx = edge.index()]) {
                    case -1:
                      value -= 0.3F;
                      break;
                    case 1:
                      value += 0.3F;
                      if (guard != 0) {
                        value -= 0.3F;
                      }
                      break;
                    default:
                      break;
                  }
                  value += upDownWeight[sideIdx] * 0.01F;
                }
                sortBuffer[count] = value;
                if (guard == 0) {
                  break stored;
                }
              }
              float value = indices[sourceIdx];
              if (upDownState != null) {
                int sideIdx;
                switch (upDownState[sideIdx = edge.index()]) {
                  case -1:
                    value -= 0.3F;
                    break;
                  case 1:
                    value += 0.3F;
                    if (guard != 0) {
                      value -= 0.3F;
                    }
                    break;
                  default:
                    break;
                }
                value += upDownWeight[sideIdx] * 0.01F;
              }
              sortBuffer[count] = value;
            }
            edge = edge.nextIn();
            count++;
            if (guard != 0) {
              break;
            }
          }
        }
        collectedCount = count;
      }
      if (collectedCount == 0) {
        // No neighbours: the node's own index is scaled to the reference layer's range; index 2 in
        // a layer of 5 against a reference of 9 gives 8 * 2 / 4 = 4.
        return (float) ((layerSize - 1) * indices[node.index()]) / (size - 1);
      }
      self = this;
    }
    Arrays.sort(self.sortBuffer, 0, count);
    int mid = count >> 1;
    if (count % 2 == 1) {
      return sortBuffer[mid];
    }
    if (count == 2) {
      return (sortBuffer[0] + sortBuffer[1]) * 0.5F;
    }
    // When both halves are flat, both gaps are 0 and the plain mean of the middle pair is used.
    float gapLow = sortBuffer[mid - 1] - sortBuffer[0];
    float gapHigh = sortBuffer[count - 1] - sortBuffer[mid];
    if (gapLow == 0.0F && gapHigh == 0.0F) {
      return (sortBuffer[mid - 1] + sortBuffer[mid]) * 0.5F;
    }
    // weighted median leaning towards the denser half
    return (sortBuffer[mid - 1] * gapHigh + sortBuffer[mid] * gapLow) / (gapLow + gapHigh);
  }

  /**
   * Average counterpart of medianPosition: sums neighbour positions with the same state and weight
   * shifts and divides by the degree on that side. A node without such edges gets its own index
   * scaled to the reference layer. Example: sources at 1 and 4 with no states give 2.5.
   */
  private float averagePosition(Node node, int size, boolean forward, int layerSize, int[] indices)
  {
    int guard = LayoutFlags.guard;

    float sum = 0.0F;
    int degree = forward ? node.outCount() : node.inCount();
    if (degree == 0) {
      sum = (float) ((layerSize - 1) * indices[node.index()]) / (size - 1);
      if (guard == 0) {
        return sum;
      }
    }
    if (forward) {
      Edge edge = node.firstOut();
      do {
        if (edge == null) {
          sum /= (float) degree;
          return sum;
        }
        int targetIdx = edge.target().index();
        if (guard != 0) {
          return sum;
        }
        counted: {
          // An edge into a loop dummy contributes the scaled index of the partner edge's far end,
          // with the partner's state and weight shifts applied in the opposite direction.
          if (layerOfNode[targetIdx] < 0) {
            Edge other = edge.nextIn() == null ? edge.prevIn() : edge.nextIn();
            sum += (float) ((layerSize - 1) * indices[other.source().index()]) / (size - 1);
            if (upDownState == null) {
              break counted;
            }
            int sideIdx;
            switch (upDownState[sideIdx = other.index()]) {
              case -1:
                sum += 0.3F;
                break;
              case 1:
                sum -= 0.3F;
                if (guard != 0) {
                  sum += 0.3F;
                }
                break;
              default:
                break;
            }
            sum -= upDownWeight[sideIdx] * 0.01F;
            if (guard == 0) {
              break counted;
            }
          }
          sum += (float) indices[targetIdx];
          if (leftRightState != null) {
            int sideIdx;
            switch (leftRightState[sideIdx = edge.index()]) {
              case -1:
                sum -= 0.3F;
                break;
              case 1:
                sum += 0.3F;
                if (guard != 0) {
                  sum -= 0.3F;
                }
                break;
              default:
                break;
            }
            sum += leftRightWeight[sideIdx] * 0.01F;
          }
        }
        edge = edge.nextOut();
      } while (guard == 0);
    }
    Edge edge = node.firstIn();
    while (edge != null) {
      int sourceIdx = edge.source().index();
      if (guard != 0) {
        return sum;
      }
      counted: {
        if (layerOfNode[sourceIdx] < 0) {
          Edge other = edge.nextOut() == null ? edge.prevOut() : edge.nextOut();
          sum += (float) ((layerSize - 1) * indices[other.target().index()]) / (size - 1);
          if (leftRightState == null) {
            break counted;
          }
          int sideIdx;
          switch (leftRightState[sideIdx = other.index()]) {
            case -1:
              sum += 0.3F;
              break;
            case 1:
              sum -= 0.3F;
              if (guard != 0) {
                sum += 0.3F;
              }
              break;
            default:
              break;
          }
          sum -= leftRightWeight[sideIdx] * 0.01F;
          if (guard == 0) {
            break counted;
          }
        }
        sum += (float) indices[sourceIdx];
        if (upDownState != null) {
          int sideIdx;
          switch (upDownState[sideIdx = edge.index()]) {
            case -1:
              sum -= 0.3F;
              break;
            case 1:
              sum += 0.3F;
              if (guard != 0) {
                sum -= 0.3F;
              }
              break;
            default:
              break;
          }
          sum += upDownWeight[sideIdx] * 0.01F;
        }
      }
      edge = edge.nextIn();
      if (guard != 0) {
        break;
      }
    }
    sum /= (float) degree;
    return sum;
  }

  /**
   * Numbers the list's nodes 0, 1, 2, ... in list order.
   */
  private final void assignIndices(NodeList2 list, int[] indices) {
    int guard = LayoutFlags.guard;

    int pos = 0;
    EdgeBend cell = list.firstNode();
    while (cell != null) {
      indices[((Node) cell.value()).index()] = pos++;
      cell = cell.next();
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Copies the whole source array; dest must be at least as long.
   */
  private final void copyIndices(int[] source, int[] dest) {
    System.arraycopy(source, 0, dest, 0, source.length);
  }

  /**
   * Copies the saved indices back and rearranges every layer list to match them.
   */
  private final void restoreIndices(int[] saved) {
    int guard = LayoutFlags.guard;

    copyIndices(saved, indexInLayer);
    int idx = 0;
    while (idx < layers.length) {
      applyIndices(layers[idx], indexInLayer);
      idx++;
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Rebuilds the list order from indices by placing each node at sortedNodes[index] and writing
   * the nodes back in that order. The list's indices must form exactly 0..size - 1.
   */
  private final void applyIndices(NodeList2 list, int[] indices) {
    int guard = LayoutFlags.guard;

    EdgeBend cell = list.firstNode();
    while (cell != null) {
      Node node = (Node) cell.value();
      sortedNodes[indices[node.index()]] = node;
      cell = cell.next();
      if (guard != 0) {
        break;
      }
    }

    int idx = 0;
    EdgeBend target = list.firstNode();
    while (target != null) {
      target.setValue(sortedNodes[idx]);
      target = target.next();
      idx++;
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * Copies the list's nodes into sortedNodes and sorts that prefix with the comparator. It then
   * writes the nodes back into the same cells and renumbers their indices from 0.
   */
  private final void sortLayer(NodeList2 list, int[] indices, Comparator comparator)
  {
    int guard = LayoutFlags.guard;

    int idx = 0;
    EdgeBend cell = list.firstNode();
    while (true) {
      if (cell != null) {
        sortedNodes[idx] = (Node) cell.value();
        cell = cell.next();
        idx++;
        if (guard != 0) {
          break;
        }
        if (guard == 0) {
          continue;
        }
      }
      ArraySorter.sort(sortedNodes, 0, list.size(), comparator);
      idx = 0;
      break;
    }

    EdgeBend target = list.firstNode();
    while (target != null) {
      Node node = sortedNodes[idx];
      target.setValue(node);
      indices[node.index()] = idx;
      target = target.next();
      idx++;
      if (guard != 0) {
        break;
      }
    }
  }

  /**
   * The unchecked cast to T lets a checked Throwable be thrown without a throws clause. The
   * RuntimeException return type lets callers write throw sneakyThrow(x), although the method
   * never returns.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Orders edges by primary state, then by primary weight, with positive weights before zero ones
   * and compared with each other. Next come source position, then secondary state and secondary
   * weight. Example: equal primary states with weights 3 and 0 give -1.
   */
  static class PortOrderComparator implements Comparator {
    final byte[] secondarySides;
    final byte[] primarySides;
    final int[] secondaryWeights;
    final int[] primaryWeights;
    final int[] nodeIndices;

    PortOrderComparator(int[] indices, byte[] secondary, int[] secondaryWeight, byte[] primary, int[] primaryWeight) {
      this.nodeIndices = indices;
      this.secondarySides = secondary;
      this.primarySides = primary;
      this.secondaryWeights = secondaryWeight;
      this.primaryWeights = primaryWeight;
    }

    public int compare(Object o1, Object o2)
    {
      Edge edge1 = (Edge)o1;
      Edge edge2 = (Edge)o2;
      int index1;
      int index2;
      int sideOrder = ArraySorter.compare(this.primarySides[(index1 = edge1.index())], this.primarySides[(index2 = edge2.index())]);
      if (sideOrder != 0) {
        return sideOrder;
      }
      int weight1 = this.primaryWeights[index1];
      int weight2 = this.primaryWeights[index2];
      if (weight1 > 0) {
        if (weight2 > 0) {
          return ArraySorter.compare(weight1, weight2);
        }
        return -1;
      }
      if (weight2 > 0) {
        return 1;
      }
      int positionOrder = ArraySorter.compare(this.nodeIndices[edge1.source().index()], this.nodeIndices[edge2.source().index()]);
      if (positionOrder != 0) {
        return positionOrder;
      }
      int otherSideOrder = ArraySorter.compare(this.secondarySides[index1], this.secondarySides[index2]);
      if (otherSideOrder != 0) {
        return otherSideOrder;
      }

      int otherWeight1 = this.secondaryWeights[index1];
      int otherWeight2 = this.secondaryWeights[index2];
      if (otherWeight1 > 0) {
        if (otherWeight2 > 0) {
          return ArraySorter.compare(otherWeight1, otherWeight2);
        }
        return -1;
      }
      if (otherWeight2 > 0) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Same chain with the secondary arrays first and target position in place of source position.
   */
  static final class MirrorPortOrderComparator implements Comparator {
    final byte[] secondarySides;
    final byte[] primarySides;
    final int[] secondaryWeights;
    final int[] primaryWeights;
    final int[] nodeIndices;

    MirrorPortOrderComparator(int[] indices, byte[] secondary, int[] secondaryWeight, byte[] primary, int[] primaryWeight) {
      this.nodeIndices = indices;
      this.secondarySides = secondary;
      this.primarySides = primary;
      this.secondaryWeights = secondaryWeight;
      this.primaryWeights = primaryWeight;
    }

    public int compare(Object o1, Object o2)
    {
      Edge edge1 = (Edge)o1;
      Edge edge2 = (Edge)o2;
      int index1;
      int index2;
      int sideOrder = ArraySorter.compare(this.secondarySides[(index1 = edge1.index())], this.secondarySides[(index2 = edge2.index())]);
      if (sideOrder != 0) {
        return sideOrder;
      }
      int weight1 = this.secondaryWeights[index1];
      int weight2 = this.secondaryWeights[index2];
      if (weight1 > 0) {
        if (weight2 > 0) {
          return ArraySorter.compare(weight1, weight2);
        }
        return -1;
      }
      if (weight2 > 0) {
        return 1;
      }
      int positionOrder = ArraySorter.compare(this.nodeIndices[edge1.target().index()], this.nodeIndices[edge2.target().index()]);
      if (positionOrder != 0) {
        return positionOrder;
      }
      int otherSideOrder = ArraySorter.compare(this.primarySides[index1], this.primarySides[index2]);
      if (otherSideOrder != 0) {
        return otherSideOrder;
      }
      int otherWeight1 = this.primaryWeights[index1];
      int otherWeight2 = this.primaryWeights[index2];
      if (otherWeight1 > 0) {
        if (otherWeight2 > 0) {
          return ArraySorter.compare(otherWeight1, otherWeight2);
        }
        return -1;
      }
      if (otherWeight2 > 0) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Compares nodes by their value in the wrapped array; layerNodes wraps positions, so updates to
   * that array change the order at once.
   */
  static final class FloatNodeComparator
    implements Comparator
  {
    final float[] values;

    FloatNodeComparator(float[] values)
    {
      this.values = values;
    }

    public int compare(Object o1, Object o2)
    {
      return ArraySorter.compare(this.values[((Node)o1).index()], this.values[((Node)o2).index()]);
    }
  }
}
