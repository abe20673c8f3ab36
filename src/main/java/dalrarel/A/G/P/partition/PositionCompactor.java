/*
 * Assigns positions to the ordered edges of a Channel, keeping each edge inside its interval and
 * apart from edges it conflicts with. solve rebuilds a conflict graph and the spacing table, then
 * places the edges one after another in up to four stages of rising strictness. optimize moves
 * single edges in the channel's edge list, following the Moves a Solution records, and keeps a
 * move only when the new Solution ranks higher. adjustPositions computes an earliest and a latest
 * position per edge, then fixes the edges one at a time from a queue keyed on their slack,
 * narrowing the ranges of the others after each step. alignByDirection is separate and static: it
 * pushes directed edges towards one end of their free range. The graph fields are rebuilt on each
 * solve call, and OrderMap, computeTarget and the bound helpers read them.
 */
package dalrarel.A.G.P.partition;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import dalrarel.shortestpath.ChannelPolicy;

class PositionCompactor {

  /**
   * Read by computeTarget: when true, an end of the list that bounds the free run adds half a step
   * to the spread.
   */
  private boolean halfStep = true;
  private final Channel graph;
  private final boolean mirrored;
  private final Adjuster adjuster;

  /**
   * Tolerance for comparing positions: a shortfall this small counts as a match.
   */
  private static final double EPSILON = 1e-6;
  /**
   * Two spans closer than this are in conflict, and the refine stage without strict keeps
   * conflicting edges at least this far apart.
   */
  private static final double MIN_GAP = 2.5;

  /**
   * Set by buildIndex: one node per edge index, with an edge for each conflicting pair.
   */
  private GraphFlags workGraph;
  private NodeMap indexMap;
  private Node[] nodes;
  private LayoutContext context;

  /**
   * Spacing per edge index, refreshed on each solve and used by the strict stage and the bound
   * helpers.
   */
  private double[] spacing;

  /**
   * Identity order, used wherever no trial reordering is being tested.
   */
  private final OrderMap orderMap;
  private final ChannelPolicy channelPolicy;

  PositionCompactor(Channel graph, LayoutContext context) {
    this.graph = graph;
    this.context = context;
    this.mirrored = graph.isMirrored();
    this.adjuster = context.getConfig().getAdjuster();
    this.orderMap = new OrderMap();
    // step() is called once per placement and once per swap test; optimize asks a policy obtained
    // the same way whether to stop early.
    this.channelPolicy = ChannelPolicy.of(context.getGraph());
  }

  public boolean isHalfStep() {
    return this.halfStep;
  }

  public void setHalfStep(boolean halfStep) {
    this.halfStep = halfStep;
  }

  /**
   * Relocations change the list returned by getEdges in place, so an accepted relocation is still
   * there when this returns.
   */
  public Solution optimize() {
    List order = graph.getEdges();

    Solution best = solve(false);
    boolean improved = true;
    ChannelPolicy autoStrategy = ChannelPolicy.of(context.getGraph());

    // Each pass tries the recorded swaps of the current best in order. It keeps the first
    // relocation that gives a better Solution and starts a new pass. A rejected relocation is
    // undone by the reverse remove and add before the next one is tried. The loop stops when no
    // swap improves, none is left, or isDone() returns true.
    while (best.hasMoves() && improved) {
      if (autoStrategy.isDone()) break;
      improved = false;
      ArrayList moves = best.moves;
      // hasMoves returned true, so moves has at least one entry.
      Move move = (Move) moves.get(0);
      int i = 1;
      while (move != null) {
        if (!move.hasSwap()) {
          move = i < moves.size() ? (Move) moves.get(i++) : null;
          continue;
        }
        final int aIdx, tIdx;
        // With no forward shift the origin edge moves down to leftShift; otherwise the edge at
        // anchor moves up to rightShift. For example, Move(6, 3, 2, -1) removes edge 6 and inserts
        // it at 3, so edges 3 to 5 each move up one place.
        if (move.rightShift < 0) {
          aIdx = move.origin;
          tIdx = move.leftShift;
        } else if (move.anchor < move.rightShift) {
          aIdx = move.anchor;
          tIdx = move.rightShift;
        } else {
          aIdx = 0;
          tIdx = 0;
        }
        Node2 ie = (Node2) order.remove(aIdx);
        order.add(tIdx, ie);
        Solution sol = solve(false);
        if (sol.isBetterThan(best)) {
          improved = true;
          best = sol;
          break;
        }
        ie = (Node2) order.remove(tIdx);
        order.add(aIdx, ie);
        move = i < moves.size() ? (Move) moves.get(i++) : null;
      }
    }
    return best;
  }

  /**
   * Builds the stages in order and stops early: the plain stage is returned as soon as it records
   * moves. With overflow set, a later stage that overflows is dropped in favour of the stage
   * before it; adjustPositions asks for this, optimize does not.
   */
  private Solution solve(boolean overflow) {

    buildIndex();
    initSpacing();

    Solution s1 = buildSolution(null, false, false);

    // Without refine, isAcceptable passes only overflowed placements, so s1 has moves exactly when
    // the plain stage overflows.
    if (s1.moves.size() != 0) {
      return s1;
    }

    Solution s2 = buildSolution(null, false, true);

    if (s2.isOverflowed()) {
      return (overflow) ? s1 : s2;
    }

    Solution s3 = buildSolution(null, true, true);

    if (adjuster != null && !s3.isOverflowed()) {
      Solution s4 = buildSolution(adjuster, true, true);
      return (overflow && s4.isOverflowed()) ? s3 : s4;
    }

    return (overflow && s3.isOverflowed()) ? s2 : s3;
  }

  /**
   * Places every edge in list order, with each placement seeing only the positions already chosen.
   * The total priority and the recorded Moves become the Solution's score and its candidate
   * reorderings.
   */
  private Solution buildSolution(Adjuster aster, boolean strict, boolean refine) {
    Placement[] placements = new Placement[graph.size()];
    boolean overflow = false;
    int priority = 0;
    final ArrayList moves = new ArrayList();
    final double[] positions = new double[graph.size()];
    final boolean[] blocked = new boolean[positions.length];

    for (int i = 0; i < graph.size(); i++) {
      channelPolicy.step();

      final Placement placement = computePlacement(i, positions, aster, strict, refine, orderMap);

      positions[i] = placement.getValue();
      blocked[i] = placement.isBlocked();
      placements[i] = placement;

      priority += placement.getPriority();
      if (placement.isOverflow()) overflow = true;

      // A Move is searched for each overflow and for each placement that stays below the best flag
      // its stage can give.
      if (isAcceptable(placement, aster, strict, refine)) {
        moves.add(findMove(i, positions, blocked, aster, strict, refine, placement.getPriority()));
      }
    }

    // Ranks the stage for isBetterThan: 0 without refine, 1 refined, 2 strict without adjuster, 3
    // strict with adjuster.
    final int signature = refine ? (strict ? (aster != null ? 3 : 2) : 1) : 0;
    return new Solution(placements, signature, priority, overflow, moves);
  }

  /**
   * Returns true for overflows and for placements short of their stage's top flag: LOWER without
   * refine, UPPER when not strict, DEPENDENT when there is no adjuster or the edge is pinned, and
   * REFINE otherwise.
   */
  private boolean isAcceptable(Placement placement, Adjuster aster, boolean strict, boolean refine) {
    if (placement.isOverflow()) return true;
    if (placement.needsRefine() || (placement.isDependent() && (aster == null || placement.isPinned())) || (placement.isUpper() && !strict) || (placement.isLower() && !refine))
      return false;
    return true;
  }

  /**
   * Looks for a reorder that raises the total priority from the edge's window to index. The Move
   * holds index, the target when moving index down (rightIdx), the start of the window (leftIdx)
   * and the target when moving leftIdx up (shift); -1 marks a target that was not found.
   */
  private Move findMove(int index, double[] positions, boolean[] blocked, Adjuster aster, boolean strict, boolean refine, int priority) {
    ChannelPolicy currentPolicy = channelPolicy;

    // Starts at the first earlier position already at or above this edge's interval max; placing
    // the edge there or lower is the only way to fit it.
    int lastGapIdx = index;
    Interval in = graph.getEdge(index).getInterval();
    for (int i = 0; i < index; i++) {
      if (positions[i] >= in.getMax()) {
        lastGapIdx = i;
        break;
      }
    }

    // walk down until swapping with the current edge improves the placement
    int leftIdx = 0;
    int limit = lastGapIdx;
    for (; limit >= 1; limit--) {
      // Trial placement of edge index at position limit, with the edges between shifted up by one.
      Placement placement = computePlacement(limit, positions, aster, strict, refine, new SwappedOrderMap(index, limit));

      if (placement.getPriority() > priority) {
        leftIdx = limit;
        // An unblocked placement could go further down, so the window is widened back to the
        // nearest blocked position, or to 0 if there is none.
        if (!placement.isBlocked()) {
          for (int b = limit - 1; b >= 0; b--) {
            leftIdx = b;
            if (blocked[b]) break;
          }
        }
        break;
      }
    }

    // The first position in the window where moving edge index there raises the window's total
    // priority.
    int rightIdx = leftIdx;
    while (rightIdx <= limit) {
      currentPolicy.step();

      int max = sumPriority(positions, rightIdx, index, aster, strict, refine, new SwappedOrderMap(index, rightIdx));
      int base = sumPriority(positions, rightIdx, index, aster, strict, refine, orderMap);
      if (max > base) break;
      rightIdx++;
    }
    if (rightIdx > limit) rightIdx = -1;

    // The other option keeps index in place and moves the window's first edge up to the first
    // position that raises the total.
    int base = sumPriority(positions, leftIdx, index, aster, strict, refine, orderMap);
    int shift = leftIdx + 1;
    while (shift <= index) {
      int max = sumPriority(positions, leftIdx, index, aster, strict, refine, new SwappedOrderMap(leftIdx, shift));
      if (max > base) break;
      shift++;
    }
    if (shift > index) shift = -1;

    return new Move(index, rightIdx, leftIdx, shift);
  }

  /**
   * Recomputes positions leftIdx to rightIdx under the given order and sums their priorities,
   * keeping earlier positions fixed.
   */
  private int sumPriority(double[] positions, int leftIdx, int rightIdx, Adjuster aster, boolean strict, boolean refine, OrderMap orderMap) {
    // computePlacement reads only positions before its own index, so the zeroed tail of dup is
    // never read.
    double[] dup = new double[positions.length];
    for (int i = 0; i < leftIdx; i++) {
      dup[i] = positions[i];
    }
    int priority = 0;
    for (int i = leftIdx; i <= rightIdx; i++) {
      final Placement placement = computePlacement(i, dup, aster, strict, refine, orderMap);
      dup[i] = placement.getValue();
      priority += placement.getPriority();
    }
    return priority;
  }

  /**
   * Places the edge at position index right after the one before it and sets cumulative flags for
   * how much of the stage's rules it meets. Example, strict with no adjuster: previous position
   * 10, interval [12, 30], one earlier conflict at 8 with spacing 5. maxSucc is 13 and successors
   * is 10.5, so UPPER and DEPENDENT are set; 12 is below 13, so the result is 13, not blocked.
   */
  private Placement computePlacement(int index, double[] current, Adjuster aster, boolean strict, boolean refine, OrderMap orderMap) {
    int k = orderMap.forward(index);
    final Node2 e = graph.getEdge(k);
    final boolean locked = isFixed(e);

    // Least distance kept from earlier conflicting edges: the edge's own spacing when strict,
    // MIN_GAP when only refining, none otherwise.
    final double flow = strict ? spacing[k] : refine ? MIN_GAP : 0;
    double actual, alignment;
    final double min = e.getInterval().getMin();
    final double max = e.getInterval().getMax();

    if (index > 0) {
      actual = current[index - 1];
    } else {
      actual = -Double.MAX_VALUE;
    }
    byte flags;
    // The previous edge already lies above this interval; a fixed edge within EPSILON of max is
    // snapped to max, and any other case overflows at the previous position.
    if (actual > max) {
      if (locked && actual < max + EPSILON) {
        return new Placement(max, (byte) ((locked ? Placement.FLAG_PINNED : 0) | Placement.FLAG_LOWER), false);
      } else {
        return new Placement(actual, (byte) ((locked ? Placement.FLAG_PINNED : 0) | Placement.FLAG_OVERFLOW), false);
      }
    }
    flags = (byte) ((locked ? Placement.FLAG_PINNED : 0) | Placement.FLAG_LOWER);
    // Plain stage: ordering only, lifted to min when needed, which marks the placement blocked.
    if (!refine) {
      if (min > actual) return new Placement(min, flags, true);
      else return new Placement(actual, flags, false);
    }

    alignment = Math.max(actual, min);

    double lastPosition = -Double.MAX_VALUE;
    double maxSucc = -Double.MAX_VALUE;
    double sPos;
    double force;
    double minLimit;
    // Conflicting edges at earlier positions, returned as edge indices, so backward turns each
    // into the position that holds its value.
    List successorIndices = orderMap.predecessors(index);
    if (!successorIndices.isEmpty()) {
      for (Iterator it = successorIndices.iterator(); it.hasNext(); ) {
        int succIndex = ((Integer) it.next()).intValue();
        sPos = current[orderMap.backward(succIndex)];
        if (sPos > lastPosition) lastPosition = sPos;

        minLimit = strict ? spacing[succIndex] : refine ? MIN_GAP : 0;
        force = sPos + Math.max(minLimit, flow);
        if (force > maxSucc) maxSucc = force;
      }
    }
    // With no earlier conflicts lastPosition stays at -MAX_VALUE, so this reduces to actual.
    double successors = Math.max(actual, lastPosition + MIN_GAP);

    // Clearing earlier conflicts by MIN_GAP would leave the interval, so only the ordering rule is
    // met.
    if (successors > max) return new Placement(alignment, flags, false);

    flags = (byte) (flags | Placement.FLAG_UPPER);

    if (strict) {
      final double pref = Math.max(successors, alignment);
      final double preceding = Math.max(actual, maxSucc);
      final boolean blocked = min > preceding;
      if (preceding > max) return new Placement(pref, flags, false);
      else {
        flags = (byte) (flags | Placement.FLAG_DEPENDENT);

        // Without an adjuster, or for a fixed edge, the edge sits at the spacing bound, or at min
        // when min is higher.
        if (aster == null || locked) {
          if (blocked) {
            return new Placement(min, flags, true);
          } else {
            return new Placement(preceding, flags, false);
          }
        }

        double val;
        final double pref1 = Math.max(preceding, pref);
        final Interval range = new Interval(pref1, Double.MAX_VALUE);

        // The adjuster may only move the value upward from pref1; a result past max falls back to
        // pref1 without REFINE.
        val = aster.adjust(pref1, range, mirrored);
        if (val > max) {
          return new Placement(pref1, flags, blocked);
        } else {
          flags = (byte) (flags | Placement.FLAG_REFINE);
          return new Placement(val, flags, blocked);
        }
      }
    } else {
      if (min > successors) return new Placement(min, flags, true);
      else return new Placement(successors, flags, false);
    }
  }

  /**
   * Edges of the conflict graph always run from the lower index to the higher one, and
   * computeTarget relies on that through inEdges.
   */
  private void buildIndex() {
    workGraph = new GraphFlags();
    indexMap = workGraph.createNodeMap();
    workGraph.putMap("index", indexMap);

    nodes = new Node[graph.size()];
    for (int i = 0; i < graph.size(); i++) {
      Node n = workGraph.createNode();
      nodes[i] = n;
      indexMap.setInt(n, i);
    }

    // connect every pair of edges whose spans lie closer than the minimum gap
    final Interval[] iss = new Interval[graph.size()];
    for (int j = 0; j < iss.length; j++) {
      Node2 ic = graph.getEdge(j);
      Interval is = ic.getSpan();
      iss[j] = is;

      Node n = nodes[j];
      for (int i = 0; i < j; i++) {
        double d = is.gap(iss[i]);
        if (d < MIN_GAP) {
          if (!ic.isLocked() || !graph.getEdge(i).isLocked()) {
            // Pairs where both edges are locked are left unlinked.
            workGraph.createEdge(nodes[i], n);
          }
        }
      }
    }
  }

  /**
   * Uses the Solution that solve(true) prefers. from holds its placed values as earliest
   * positions, to holds the latest positions, and sd holds the slack between them. Each queued
   * edge gets a target spread over its free run, is fixed with setPosition, and then tightens the
   * ranges of the edges on both sides.
   */
  public void adjustPositions() {
    final Solution best = solve(true);
    channelPolicy.step();

    final double[] from = extractValues(best);
    final double[] to = latestPositions(best);
    final double[] sd = new double[graph.size()];

    for (int idx = 0; idx < graph.size(); idx++) {
      double distance = to[idx] - from[idx];
      // A shortfall below EPSILON is closed; a larger one drops the bounds and opens the whole
      // interval instead.
      if (distance < 0) {

        if (-distance < EPSILON) {
          to[idx] = from[idx];
          distance = 0;
        } else {
          Interval in = graph.getEdge(idx).getInterval();
          from[idx] = in.getMin();
          to[idx] = in.getMax();
          distance = to[idx] - from[idx];
        }
      }
      sd[idx] = Math.max(0, distance);
    }

    channelPolicy.step();

    final PriorityQueue.QueueEntry[] pqes = new PriorityQueue.QueueEntry[sd.length];
    // The comparator reads sd directly, so each change to sd for a still-queued edge is followed
    // by update.
    final PriorityQueue pq = createQueue(sd, pqes);

    while (!pq.isEmpty()) {
      final PriorityQueue.QueueEntry pqe = pq.poll();
      pq.remove(pqe);
      final int idx = ((Integer) pqe.getValue()).intValue();
      // Marks the edge as fixed so the propagation below no longer updates its queue entry.
      pqes[idx] = null;
      double targetpos = computeTarget(idx, from, to, sd);

      Node2 e = graph.getEdge(idx);

      targetpos = refinePosition(idx, targetpos, from, to, best);

      final Interval stride = e.getInterval();
      // Clamped only when outside the interval by more than EPSILON, so a value just past an end
      // is kept.
      if (stride.getMin() > targetpos + EPSILON || stride.getMax() + EPSILON < targetpos) {
        targetpos = stride.clamp(targetpos);
      }

      graph.setPosition(e, targetpos);

      to[idx] = targetpos;
      from[idx] = targetpos;
      sd[idx] = 0;

      double[] ovs = new double[graph.size()];
      for (int i = 0; i < graph.size(); i++) {
        ovs[i] = to[i];
      }
      // Recomputes latest positions below idx from its new position, and keeps only values that
      // lower them.
      if (idx > 0) {

        propagateMin(ovs, idx - 1, best);

        for (int i = 0; i < idx; i++) {
          if (ovs[i] < to[i]) {
            to[i] = ovs[i];
            sd[i] = to[i] - from[i];
            if (pqes[i] != null) {
              pq.update(pqes[i], new Integer(i));
            }
          }
        }
      }
      ovs = new double[graph.size()];
      for (int i = 0; i < graph.size(); i++) {
        ovs[i] = from[i];
      }
      // Mirror step: raises earliest positions above idx, starting from the fixed value in from.
      if (idx < graph.size() - 1) {

        propagateMax(ovs, idx + 1, best);

        for (int i = idx + 1; i < graph.size(); i++) {
          if (ovs[i] > from[i]) {
            from[i] = ovs[i];
            sd[i] = to[i] - from[i];
            if (pqes[i] != null) {
              pq.update(pqes[i], new Integer(i));
            }
          }
        }
      }
    }
  }

  private void initSpacing() {
    spacing = new double[graph.size()];
    for (int i = 0; i < graph.size(); i++) {
      Node2 cic = graph.getEdge(i);
      spacing[i] = cic.getSpacing();
    }
  }

  private static boolean isFixed(Node2 e) {
    return e.isLocked() || e.isRigid();
  }

  private double[] extractValues(Solution s) {
    final double[] pos = new double[graph.size()];
    for (int i = 0; i < graph.size(); i++) {
      pos[i] = s.placements[i].getValue();
    }
    return pos;
  }

  /**
   * Starting from the last edge, each latest position is capped by the one after it.
   */
  private double[] latestPositions(Solution s) {
    final double[] pos = new double[graph.size()];

    propagateMin(pos, pos.length - 1, s);

    return pos;
  }

  /**
   * Walks down from anchor and sets each position to the highest value allowed by its interval,
   * the next position and later dependent conflicts. Pinned edges take their interval max.
   */
  private void propagateMin(double[] pos, int anchor, final Solution s) {
    for (int i = anchor; i >= 0; i--) {
      final Placement plc = s.placements[i];

      if (plc.isPinned()) {
        Node2 cc = graph.getEdge(i);
        Interval is = cc.getInterval();
        pos[i] = is.getMax();
      } else {
        double max = Double.MAX_VALUE;
        if (i < graph.size() - 1) {

          max = minUpperBound(i, pos[i + 1], pos, s);
        }

        Node2 cc = graph.getEdge(i);
        Interval is = cc.getInterval();

        max = Math.min(max, is.getMax());

        // REFINE is set only on placements built with the adjuster, so adjuster is non-null here.
        if (plc.needsRefine()) {

          final Interval ci = new Interval(-Double.MAX_VALUE, max);
          max = adjuster.adjust(max, ci, mirrored);
        }
        pos[i] = max;
      }
    }
  }

  /**
   * Walks up from anchor and sets each position to the lowest value allowed by its interval, the
   * previous position and, for a dependent edge, its earlier conflicts. Pinned edges take their
   * interval min.
   */
  private void propagateMax(double[] pos, int anchor, final Solution best) {
    for (int i = anchor; i < graph.size(); i++) {
      final Placement plc = best.placements[i];

      if (plc.isPinned()) {
        Node2 cc = graph.getEdge(i);
        Interval in = cc.getInterval();
        pos[i] = in.getMin();
      } else {
        double min = -Double.MAX_VALUE;
        if (i > 0) {

          min = maxLowerBound(i, pos[i - 1], pos, best);
        }

        Node2 cc = graph.getEdge(i);
        Interval is = cc.getInterval();
        min = Math.max(min, is.getMin());

        if (plc.needsRefine()) {
          final Interval ci = new Interval(min, Double.MAX_VALUE);
          min = adjuster.adjust(min, ci, mirrored);
        }

        pos[i] = min;
      }
    }
  }

  /**
   * Only a DEPENDENT edge was placed by spacing from earlier conflicts, so only then do they raise
   * its bound. Each adds its position plus the larger of the two spacings.
   */
  private double maxLowerBound(int index, double initialMax, double[] pos, Solution s) {
    if (!s.placements[index].isDependent()) return initialMax;

    double spacing1 = spacing[index];
    double max = initialMax;
    List successorIndices = orderMap.predecessors(index);
    for (Iterator it = successorIndices.iterator(); it.hasNext(); ) {
      int succIdx = ((Integer) it.next()).intValue();
      final double smax = pos[succIdx] + Math.max(spacing1, spacing[succIdx]);
      max = Math.max(max, smax);
    }
    return max;
  }

  /**
   * Lowers the bound to each later conflicting edge's position minus the larger spacing, but only
   * for later edges that are DEPENDENT on this one.
   */
  private double minUpperBound(int index, double min, double[] pos, Solution s) {
    double spacing1 = spacing[index];
    double max = min;
    List successorIndices = orderMap.successors(index);
    for (Iterator it = successorIndices.iterator(); it.hasNext(); ) {
      int succIdx = ((Integer) it.next()).intValue();
      if (!s.placements[succIdx].isDependent()) continue;
      double smin = pos[succIdx] - Math.max(spacing1, spacing[succIdx]);
      max = Math.min(max, smin);
    }
    return max;
  }

  private PriorityQueue createQueue(final double[] minMaxLocations, PriorityQueue.QueueEntry[] activities) {
    final PriorityQueue pq = new PriorityQueue(graph.size(), new Comparator() {
      public int compare(Object o1, Object o2) {
        int i0 = ((Integer) o1).intValue();
        int i1 = ((Integer) o2).intValue();
        double d1 = minMaxLocations[i0];
        double d2 = minMaxLocations[i1];
        if (d1 < d2) return -1;
        else {
          if (d1 > d2) return 1;
          else return 0;
        }
      }
    });
    for (int i = 0; i < graph.size(); i++) {
      activities[i] = pq.insert(new Integer(i), graph.getEdge(i));
    }
    return pq;
  }

  /**
   * Spreads the edge over the run of neighbours that still have slack. For example, a run from 0
   * to 30 with occupy[maxIdx] 2, occupy[idx] 1 and both ends open under halfStep gives offset 3
   * and chainLength 1.5, so the target is 0 + 30 / 3 * 1.5 = 15.
   */
  private double computeTarget(int idx, double[] pos, double[] latestPositions, double[] spaceDemands) {
    double min, max, space = 0;

    double currentPos = pos[idx];

    int minIdx = idx;
    double tmp = currentPos;
    int i = idx - 1;
    // Stops at the first earlier edge with no slack left; that edge's earliest position bounds the
    // run.
    for (; i >= 0; i--) {
      tmp = pos[i];
      minIdx = i;
      double demand0 = spaceDemands[i];
      if (demand0 <= EPSILON) {
        break;
      }
    }

    min = tmp;
    // True when the walk ran past index 0 without finding such an edge; maxBlocked does the same
    // at the top end.
    boolean minBlocked = i == -1;
    int maxIdx = idx;
    tmp = latestPositions[idx];
    int j = idx + 1;
    for (; j < graph.size(); j++) {
      tmp = latestPositions[j];
      maxIdx = j;
      double demand0 = spaceDemands[j];
      if (demand0 <= EPSILON) break;
    }
    max = tmp;
    boolean maxBlocked = j == graph.size();

    // longest chain of conflicting edges up to each index within [minIdx, maxIdx]
    final int[] occupy = new int[graph.size()];
    // occupy never decreases across the run, because each entry also takes the value before it.
    for (int k = minIdx; k <= maxIdx; k++) {
      Node n = nodes[k];
      for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
        Edge oc = (Edge) ec.current();

        int idx0 = indexMap.getInt(oc.source());
        if (idx0 < minIdx) continue;
        occupy[k] = Math.max(occupy[k], occupy[idx0] + 1);
      }
      if (k > 0) {
        occupy[k] = Math.max(occupy[k], occupy[k - 1]);
      }
    }

    double offset = occupy[maxIdx];
    double chainLength = occupy[idx];
    if (halfStep) {
      offset += (minBlocked ? 0.5 : 0) + (maxBlocked ? 0.5 : 0);
      chainLength += (minBlocked ? 0.5 : 0);
    }

    // With no conflicting chain in the run, the edge goes to the midpoint.
    if (offset == 0) {
      return min + (max - min) / 2.0d;
    }

    space = (max - min) / offset * chainLength;

    return min + space;
  }

  /**
   * Keeps the target inside the edge's earliest and latest positions and its spacing bounds, then
   * lets the adjuster pick a slot for an edge that is not pinned.
   */
  private double refinePosition(int curIdx, double curPos, double[] pos, double[] latestPositions, Solution s) {
    Placement plc = s.placements[curIdx];
    Interval iii = new Interval(pos[curIdx], latestPositions[curIdx]);
    // A REFINE placement is handed to the adjuster over its whole range, without the spacing
    // bounds.
    if (plc.needsRefine()) {
      return adjuster.adjust(curPos, iii, mirrored);
    }
    curPos = iii.clamp(curPos);

    double min = maxLowerBound(curIdx, curPos, pos, s);
    double max = minUpperBound(curIdx, curPos, latestPositions, s);

    if (max >= min) {
      iii = new Interval(min, max);
      curPos = iii.clamp(curPos);
    }

    if (adjuster != null && !plc.isPinned()) {
      int imp = adjuster.findSlot(iii, mirrored, 2);
      if (imp >= 0) {
        return adjuster.adjustAt(curPos, iii, mirrored, imp);
      }
    }
    return curPos;
  }

  // Moves edges of direction 1 towards their upper bound and edges of direction -1 towards their lower bound.
  public static void alignByDirection(Channel graph, LayoutContext context) {
    boolean mirrored = graph.isMirrored();
    Adjuster adjuster = context.getConfig().getAdjuster();
    int size = graph.size();

    // Runs from the last edge down, so later edges are already in their final place when an
    // earlier edge computes its limit.
    for (int i = size - 1; i >= 0; i--) {
      Node2 e = graph.getEdge(i);
      if (e.getDirection() == 1) {
        double limit = e.getInterval().getMax();
        double ownSpacing = nodeSpacing(e, context);
        for (int j = i + 1; j < size; j++) {
          Node2 other = graph.getEdge(j);
          double gap = Math.max(ownSpacing, nodeSpacing(other, context));
          if (e.getSpan().gap(other.getSpan()) < gap) {
            limit = Math.min(limit, graph.getPosition(other) - gap);
          }
        }
        double current = graph.getPosition(e);
        // A free edge with an adjuster moves only when there is a slot between its current
        // position and the limit; otherwise it stays put. A fixed edge, or one with no adjuster,
        // goes straight to the limit.
        double target = adjuster != null && !isFixed(e)
            ? adjuster.hasSlot(new Interval(current, limit), mirrored) ? adjuster.adjust(limit, new Interval(current, limit), mirrored) : current
            : limit;
        if (target > current) {
          graph.setPosition(e, target);
        }
      }
    }

    // Mirror pass from the first edge up, so earlier edges are settled before a later edge
    // computes its limit.
    for (int i = 0; i < size; i++) {
      Node2 e = graph.getEdge(i);
      if (e.getDirection() == -1) {
        double limit = e.getInterval().getMin();
        double ownSpacing = nodeSpacing(e, context);
        for (int j = i - 1; j >= 0; j--) {
          Node2 other = graph.getEdge(j);
          double gap = Math.max(ownSpacing, nodeSpacing(other, context));
          if (e.getSpan().gap(other.getSpan()) < gap) {
            limit = Math.max(limit, graph.getPosition(other) + gap);
          }
        }
        double current = graph.getPosition(e);
        double target = adjuster != null && !isFixed(e)
            ? adjuster.hasSlot(new Interval(current, limit), mirrored) ? adjuster.adjust(limit, new Interval(current, limit), mirrored) : current
            : limit;
        if (target < current) {
          graph.setPosition(e, target);
        }
      }
    }
  }

  /**
   * Size of the edge's node layout, or for an edge without a node, the largest size inside its
   * group.
   */
  private static double nodeSpacing(Node2 e, LayoutContext context) {
    GridConfigurable config = context.getConfig();
    return e.getNode() != null ? config.getLayoutOf(e.getNode()).getSize() : groupSpacing(e.getGroup(), context);
  }

  /**
   * Walks nested groups with an explicit stack and returns the largest layout size among members
   * that have a node; a null group gives 0.
   */
  private static double groupSpacing(NodeGroup ngr, LayoutContext context) {
    if (ngr == null) return 0;
    double result = 0;

    GridConfigurable config = context.getConfig();

    List stack = new ArrayList();
    stack.add(ngr);
    while (!stack.isEmpty()) {
      NodeGroup next = (NodeGroup) stack.remove(stack.size() - 1);
      NodeGroup current = next;
      for (Iterator it = current.getMembers().iterator(); it.hasNext(); ) {
        Node2 e = (Node2) it.next();
        if (e.getNode() != null) {
          result = Math.max(result, config.getLayoutOf(e.getNode()).getSize());
          continue;
        }
        current = e.getGroup();
        // A member that points back to the group being walked is not pushed again.
        if (current == next) current = null;
        if (current != null) {
          stack.add(e.getGroup());
        }
      }
    }
    return result;
  }

  /**
   * Indices into the edge list; a target of -1 means that direction found no better order.
   */
  static class Move {
    int origin, leftShift, anchor, rightShift;

    Move(int origin, int leftShift, int anchor, int rightShift) {
      this.origin = origin;
      this.leftShift = leftShift;
      this.anchor = anchor;
      this.rightShift = rightShift;
    }

    boolean hasSwap() {
      return leftShift != -1 || rightShift != -1;
    }
  }

  /**
   * Placements indexed by position. mode is the stage signature and total is the sum of
   * priorities.
   */
  static class Solution {
    final Placement[] placements;
    final ArrayList moves;

    boolean overflowed;
    int total;
    int mode;

    Solution(Placement[] placements, int mode, int total, boolean overflowed, ArrayList moves) {
      this.placements = placements;
      this.total = total;
      this.overflowed = overflowed;
      this.moves = moves;
      this.mode = mode;
    }

    /**
     * Compares by stage first, then by total priority, then by fewer recorded moves. For example,
     * mode 2 with total 40 beats mode 1 with any total.
     */
    public boolean isBetterThan(Solution sol1) {
      if (mode > sol1.mode) {
        return true;
      } else if (mode < sol1.mode) {
        return false;
      }
      if (total > sol1.total) {
        return true;
      } else if (total < sol1.total) {
        return false;
      }
      return moves.size() < sol1.moves.size();
    }

    public boolean hasMoves() {
      for (int i = 0; i < moves.size(); i++) {
        final boolean t = ((Move) moves.get(i)).hasSwap();
        if (t) return true;
      }
      return false;
    }

    public boolean isOverflowed() {
      return overflowed;
    }
  }

  /**
   * Flags add up as a placement meets more rules, so DEPENDENT implies UPPER and LOWER.
   */
  static class Placement {
    static final byte FLAG_OVERFLOW = 1 << 5;
    static final byte FLAG_PINNED = 1 << 0;
    static final byte FLAG_LOWER = 1 << 1;
    static final byte FLAG_UPPER = 1 << 2;
    static final byte FLAG_DEPENDENT = 1 << 3;
    static final byte FLAG_REFINE = 1 << 4;

    private final double value;
    private final byte flags;
    private final int priority;
    private final boolean blocked;

    Placement(double value, byte flags, boolean blocked) {
      this.value = value;
      this.flags = flags;
      // Priority comes from the highest flag set, and an overflow outweighs any sum of the others.
      this.priority =
              isOverflow() ? -1000 :
                      needsRefine() ? 16 :
                              isDependent() ? 15 :
                                      isUpper() ? 10 : 0;
      this.blocked = blocked;
    }

    public boolean isOverflow() {
      return (flags & FLAG_OVERFLOW) != 0;
    }

    public boolean isPinned() {
      return (flags & FLAG_PINNED) != 0;
    }

    public boolean isLower() {
      return (flags & FLAG_LOWER) != 0;
    }

    public boolean isUpper() {
      return (flags & FLAG_UPPER) != 0;
    }

    public boolean isDependent() {
      return (flags & FLAG_DEPENDENT) != 0;
    }

    public boolean needsRefine() {
      return (flags & FLAG_REFINE) != 0;
    }

    public int getPriority() {
      return priority;
    }

    public boolean isBlocked() {
      return blocked;
    }

    public double getValue() {
      return value;
    }
  }

  /**
   * Identity mapping between positions and edge indices; the conflict-graph lookups need
   * buildIndex to have run.
   */
  class OrderMap {

    public int forward(int index) {
      return index;
    }

    public int backward(int index) {
      return index;
    }

    public List predecessors(int index) {
      return collectNeighbors(index, true);
    }

    public List successors(int index) {
      return collectNeighbors(index, false);
    }

    /**
     * Lists conflict neighbours as edge indices, keeping those whose mapped position is below
     * index (true) or above it (false); the list is empty and unmodifiable when none match.
     */
    private List collectNeighbors(int index, boolean minOrMax) {
      List successorIndices = null;
      int k = forward(index);
      Node currentNode = nodes[k];
      for (EdgeCursor it = currentNode.allEdges(); it.ok(); ) {
        Edge edge = (Edge) it.current();
        Node oppNode = edge.target() != currentNode ? edge.target() : edge.source();
        int oppIndex = indexMap.getInt(oppNode);
        int oppActualIndex = backward(oppIndex);
        if ((minOrMax && oppActualIndex < index) || (!minOrMax && oppActualIndex > index)) {
          if (successorIndices == null) successorIndices = new ArrayList(5);
          successorIndices.add(new Integer(oppIndex));
        }
        it.next();
      }
      successorIndices = successorIndices == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(successorIndices);
      return successorIndices;
    }
  }

  // Order in which the edge at anchorIndex is moved to reorderedIndex and the edges between shift by one.
  class SwappedOrderMap extends OrderMap {
    private final int[] next;
    private final int[] prev;

    /**
     * For example, (5, 2) places edge 5 at position 2 and edges 2 to 4 at positions 3 to 5. (2, 5)
     * moves edge 2 to position 5 and shifts edges 3 to 5 down by one.
     */
    SwappedOrderMap(int anchorIndex, int reorderedIndex) {
      boolean ascending = anchorIndex > reorderedIndex;

      this.next = new int[graph.size()];
      this.prev = new int[graph.size()];
      for (int i = 0; i < graph.size(); i++) {
        if (!(i < anchorIndex && i < reorderedIndex || i > anchorIndex && i > reorderedIndex)) {
          if (i == anchorIndex || i == reorderedIndex) continue;
          next[i] = ascending ? i - 1 : i + 1;
          prev[i] = ascending ? i + 1 : i - 1;
        } else {
          next[i] = i;
          prev[i] = i;
        }
      }
      next[anchorIndex] = ascending ? anchorIndex - 1 : anchorIndex + 1;
      prev[anchorIndex] = reorderedIndex;

      next[reorderedIndex] = anchorIndex;
      prev[reorderedIndex] = ascending ? reorderedIndex + 1 : reorderedIndex - 1;
    }

    public int forward(int index) {
      return next[index];
    }

    public int backward(int index) {
      return prev[index];
    }
  }
}
