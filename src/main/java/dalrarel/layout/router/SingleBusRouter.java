package dalrarel.layout.router;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalrarel.shortestpath.GraphUtils;
import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.EdgePath;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.LayoutStage;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.PortCost;
import dalrarel.layout.labeling.PortCostMap;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.graph.util.ArraySorter;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.util.GroupHider;

/**
 * Auxiliary class to bundle routing functionality for
 * all consolidated edges.
 */
class SingleBusRouter {
  /**
   * Both routing passes select their edges through this key, and the provider is removed after
   * each pass.
   */
  private static final String BACKBONE_KEY =
          "y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";
  /**
   * The orthogonal edge router found in the layouter chain.
   */
  private final Flags orthogonalRouter;
  private final LayoutStage layouter;
  private double bendCost;
  private int minBackboneSize;
  private double penalty;
  /**
   * Maps each port node to its PortInfo and is rebuilt by every route call.
   */
  private Map edgesByNode;

  SingleBusRouter(LayoutStage layouter) {
    this.layouter = layouter;
    orthogonalRouter = findSingleBusRouter(layouter);
    // Routing cannot proceed without the router found in the chain.
    if (orthogonalRouter == null) {
      throw new IllegalArgumentException("No OrthogonalEdgeRouter set as core layouter.");
    }
  }

  static PortCostMap createPortSpec(PortInfo info, int numBusNodes) {
    PortCostMap portSpec = new PortCostMap();

    if (info.isHorizontal()) {
      // Fixed candidates sit half the port size from the centre along the bus: size 40 gives
      // offsets +20 and -20 on x here, and on y for vertical ports.
      portSpec.add(PortCost.createFixed(info.getSize() * 0.5d, 0, 4), numBusNodes);
      portSpec.add(PortCost.createFree(2), numBusNodes);
      portSpec.add(PortCost.createFixed(-info.getSize() * 0.5d, 0, 8), numBusNodes);
      portSpec.add(PortCost.createFree(1), numBusNodes);
    } else {
      portSpec.add(PortCost.createFree(4), numBusNodes);
      portSpec.add(PortCost.createFixed(0, info.getSize() * 0.5d, 2), numBusNodes);
      portSpec.add(PortCost.createFree(8), numBusNodes);
      portSpec.add(PortCost.createFixed(0, -info.getSize() * 0.5d, 1), numBusNodes);
    }

    return portSpec;
  }

  /**
   * Follows the getCoreLayouter chain and returns null when it reaches something that is not a
   * Layouter, null included.
   */
  static Flags findSingleBusRouter(Layouter pl) {
    // Check for all core layouters we just drill down.
    while (pl instanceof LayoutStage) {
      if(pl instanceof Flags) {
        return (Flags)pl;
      }
      // Otherwise, try drilling down.
      Layouter tmp = ((LayoutStage)pl).getCoreLayouter();
      pl = tmp;
    }
    return null;
  }

  double getBendCost() {
    return bendCost;
  }

  void setBendCost(double bendCost) {
    this.bendCost = bendCost;
  }

  int getMinBackboneSize() {
    return minBackboneSize;
  }

  void setMinBackboneSize(int minBackboneSize) {
    this.minBackboneSize = minBackboneSize;
  }

  double getPenalty() {
    return penalty;
  }

  void setPenalty(double penalty) {
    this.penalty = penalty;
  }

  NodeList route(BusRouter.Bus bus, List ports) {
    orthogonalRouter.setReroutingEnabled(false);

    final LayoutGraph graph = bus.getRouter();
    edgesByNode = new HashMap();
    // nodes without an id are identified by themselves
    final NodeMap2 oldNodeID = graph.getDataProvider(GroupKeys.NODE_ID);
    if (oldNodeID != null) {
      // Nodes without an id stand for themselves, so every node has a non-null id while routing.
      final ElementFilter i = new ElementFilter() {
        public Object get(Object key) {
          final Object o = oldNodeID.get(key);
          return o != null ? o : key;
        }
      };
      graph.addDataProvider(GroupKeys.NODE_ID, i);
    }

    // temporarily install bus node costs
    final NodeMap2 oldCosts = graph.getDataProvider(PortCostMap.NODE_DPKEY);
    final NodeMap costs = bus.getCosts();
    graph.addDataProvider(PortCostMap.NODE_DPKEY, costs);
    // The count covers movable bus nodes plus ports and is passed to every port cost entry.
    final int numBusNodes = bus.getMovableNodes().size() + ports.size();

    for (Iterator i = ports.iterator(); i.hasNext();) {
      PortInfo t = (PortInfo) i.next();
      edgesByNode.put(t.getNode(), t);
      costs.set(t.getNode(), createPortSpec(t, numBusNodes));
    }

    // routeBackbone may drop entries from ports. It must therefore run before rerouteEdges, the
    // cost reset and createPortNodes, which use the reduced list.
    final app.collections.EdgeData edgeData = graph.createEdgeMap();

    // build the backbone tree
    routeBackbone(bus, ports, edgeData);

    // route the edges
    rerouteEdges(graph, ports);

    // clear graph
    if (oldNodeID != null) {
      graph.addDataProvider(GroupKeys.NODE_ID, oldNodeID);
    }
    for (Iterator i = ports.iterator(); i.hasNext();) {
      PortInfo t = (PortInfo) i.next();
      costs.set(t.getNode(), null);
    }
    // The bus costs are removed first, so none remain if no earlier costs existed.
    graph.removeDataProvider(PortCostMap.NODE_DPKEY);
    if (oldCosts != null) {
      graph.addDataProvider(PortCostMap.NODE_DPKEY, oldCosts);
    }

    // adjust the end segments of the port edges to the bus positions
    adjustBendPositions(graph, ports, edgeData);

    // done
    graph.disposeEdgeMap(edgeData);
    // edgeData is read by adjustBendPositions and only disposed after it.
    return createPortNodes(graph, ports);
  }

  private void routeBackbone(BusRouter.Bus bus, List backboneTerminals, app.collections.EdgeData edgeData) {
    if (backboneTerminals.size() == 0) {
      // no way to route the backbone
      return;
    }

    final LayoutGraph graph = bus.getRouter();
    // temporarily install the overlap data of the bus nodes

    final NodeMap2 oldOverlaps = graph.getDataProvider(PortCost.OVERLAP_DPKEY);
    final app.collections.EdgeData overlaps = graph.createEdgeMap();
    graph.addDataProvider(PortCost.OVERLAP_DPKEY, overlaps);

    final NodeMap backboneRank = graph.createNodeMap();
    final app.collections.EdgeData isBackbone = graph.createEdgeMap();
    final EdgeList backboneEdges = new EdgeList();
    final NodeList backboneNodes = new NodeList();
    int rank = 0;
    for (Iterator i = backboneTerminals.iterator(); i.hasNext();) {
      PortInfo t = (PortInfo) i.next();
      final Node node = t.getNode();
      // Earlier terminals get higher ranks: with three terminals the ranks are 3, 2 and 1.
      backboneRank.setInt(node, backboneTerminals.size() - rank);
      backboneNodes.add(node);
      ++rank;
    }
    for (Iterator i = bus.getMovableNodes().iterator(); i.hasNext();) {
      BusRouter.BusNode busNode = (BusRouter.BusNode) i.next();

      for (NodeCursor nc = backboneNodes.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        final Edge edge = graph.createEdge(node, busNode.getNode());
        backboneEdges.add(edge);
        edgeData.set(edge, new EdgeData(edge, busNode, backboneRank.getInt(node)));
        isBackbone.setBool(edge, true);
        overlaps.set(edge, busNode.getOverlaps());
      }
    }

    // restrict routing to the backbone edges and
    // route them for one backbone node at a time
    orthogonalRouter.setScope((byte) 2);
    orthogonalRouter.setSelectionKey(BACKBONE_KEY);
    graph.addDataProvider(BACKBONE_KEY, isBackbone);

    final GroupHider hider = new GroupHider(graph);
    hider.hideNodes(backboneNodes);
    // All terminals are hidden first, and only one is unhidden per layout run. Each run therefore
    // routes only the backbone edges of a single terminal.
    for (NodeCursor nc = backboneNodes.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      hider.unhideNode(n, true);
      layouter.doLayout(graph);
      hider.hideNode(n);
    }

    // Hidden edges must be back before lengths are read and before the later removeEdge calls.
    hider.unhideAll();
    // clear graph after routing
    graph.disposeEdgeMap(isBackbone);
    graph.disposeEdgeMap(overlaps);
    graph.removeDataProvider(BACKBONE_KEY);
    graph.removeDataProvider(PortCost.OVERLAP_DPKEY);

    if (oldOverlaps != null)
      graph.addDataProvider(PortCost.OVERLAP_DPKEY, oldOverlaps);

    // record lengths
    for (EdgeCursor ec = backboneEdges.edges(); ec.ok(); ec.next()) {
      // Costs include the port penalty. edgeLength looks up the edge source in edgesByNode, which
      // holds here because every backbone edge runs from a port node to a bus node.
      final Edge e = ec.edge();
      ((EdgeData) edgeData.get(e)).cost = edgeLength(graph, e, false);
    }
    // sort edges according to length and backbone rank
    Comparator sorter = new Comparator() {
      public int compare(Object o, Object o1) {
        final EdgeData a = (EdgeData) edgeData.get(o);
        final EdgeData b = (EdgeData) edgeData.get(o1);
        int cmp = BusRouter.compareDouble(a.cost, b.cost);
        if (cmp != 0) {
          return cmp;
        }
        // When two costs are equal, the edge with the higher backbone rank comes first, so the
        // earlier terminal in the list wins the tie.
        return ArraySorter.compare(b.rank, a.rank);
      }
    };
    // initialize bus nodes and order edges according to length and backbone rank
    for (Iterator i = bus.getMovableNodes().iterator(); i.hasNext();) {
      BusRouter.BusNode busNode = (BusRouter.BusNode) i.next();
      // restore() removes an edge by its stored cell, so each cell is read again from the sorted
      // list.
      busNode.sortEdges(sorter);
      // update path cells
      for (EdgeBend cell = busNode.getEdges().firstCell(); cell != null; cell = cell.succ()) {
        ((EdgeData) edgeData.get(cell.getInfo())).cell = cell;
      }
    }

    // save the best neighbours first
    final NodeMap backboneBestNode = graph.createNodeMap();
    for (Iterator i = bus.getMovableNodes().iterator(); i.hasNext();) {
      BusRouter.BusNode busNode = (BusRouter.BusNode) i.next();
      // After sorting, the first edge is the cheapest, so its source is the terminal that serves
      // this bus node best.
      Node n = busNode.getFirstEdge().source();
      Set s = (Set) backboneBestNode.get(n);
      if (s == null) {
        s = new HashSet();
        backboneBestNode.set(n, s);
      }
      s.add(busNode.getNode());
    }

    final Comparator bestNodeOrder = new Comparator() {
      // Terminals that serve no bus node sort first, then those serving fewer bus nodes, then
      // those with the lower rank. The first node is therefore always the next candidate for
      // removal.
      public int compare(Object o, Object o1) {
        final Set a = (Set) backboneBestNode.get(o);
        final Set b = (Set) backboneBestNode.get(o1);
        int dif = 0;
        if (a != null || b != null) {
          if (a == null || b == null)
            return a == null ? -1 : 1;

          dif = ArraySorter.compare(a.size(), b.size());
        }
        return dif != 0 ? dif : ArraySorter.compare(backboneRank.getInt(o), backboneRank.getInt(o1));
      }
    };

    // sort nodes according to the number of bus nodes they serve and backbone rank
    backboneNodes.sort(bestNodeOrder);
    // remove nodes that serve fewer than minBackboneSize bus nodes
    for (int N = backboneNodes.size(); N > 1; ) {
      // start with the node that serves the fewest bus nodes
      final Node n = backboneNodes.peekFirst();
      // The loop stops once a single terminal is left, so at least one always survives. Only a
      // non-null set can trigger the break, so a terminal that is no bus node's best is removed
      // even when minBackboneSize is zero or less.
      Set s = (Set) backboneBestNode.get(n);
      if (s != null && s.size() >= minBackboneSize)
        break;
      // remove node
      backboneNodes.popNode();
      if (s != null)
        s.clear();

      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        final Edge e = ec.edge();
        final EdgeData bi = (EdgeData) edgeData.get(e);
        // test if this is the first edge of the path
        boolean isBestEdge = e.equals(bi.path.getFirstEdge());
        // remove the edge and its cell from the path
        graph.removeEdge(e);
        // Removes the cell from the bus node's path list, so that bus node's first edge becomes
        // its next cheapest remaining edge.
        bi.restore();
        if (isBestEdge) {
          // register the bus node with its new best node
          final Node best = bi.path.getFirstEdge().source();
          s = (Set) backboneBestNode.get(best);
          if (s == null) {
            s = new HashSet();
            backboneBestNode.set(best, s);
          }
          s.add(bi.path.getNode());
        }
      }
      // re-sort the remaining nodes
      backboneNodes.sort(bestNodeOrder);
      // popNode shrinks the list by one on each pass, so the loop always ends.
      N = backboneNodes.size();
    }

    // build a helper structure to see if bus-node have the same pin coordinates
    Map roundPos2BusNodes = new HashMap();
    // determine for every bus node if it is consistent
    for (Iterator i = bus.getMovableNodes().iterator(); i.hasNext();) {
      BusRouter.BusNode busNode = (BusRouter.BusNode) i.next();
      // Bus nodes whose rounded first pins coincide would share a bus position, so the later one
      // triggers a conflict with the node already stored.
      Point2 roundPos = BusRouter.roundPoint(graph.getTargetPointAbs(busNode.getFirstEdge()));
      if (roundPos2BusNodes.containsKey(roundPos)) {
        resolveConflict(graph, new BusRouter.BusNode[]{
          (BusRouter.BusNode) roundPos2BusNodes.get(roundPos),
          busNode
        }, roundPos2BusNodes, edgeData);
      } else {
        roundPos2BusNodes.put(roundPos, busNode);
      }
    }
    graph.disposeNodeMap(backboneRank);
    graph.disposeNodeMap(backboneBestNode);

    // fix the bus node positions and remove the candidate edges that are off their paths
    for (Iterator i = bus.getMovableNodes().iterator(); i.hasNext();) {
      BusRouter.BusNode busNode = (BusRouter.BusNode) i.next();
      // Each bus node is fixed at the rounded end of the first edge in its path list.
      Point2 roundPos = BusRouter.roundPoint(graph.getTargetPointAbs(busNode.getFirstEdge()));
      busNode.setBounds(roundPos);
      for (EdgeCursor ec = busNode.getEdgeCursor(); ec.ok(); ec.next()) {
        if (graph.contains(ec.edge()) && !busNode.getEdges().contains(ec.edge()))
          graph.removeEdge(ec.edge());
      }
    }

    // remove port nodes that have no edges left
    for (Iterator i = backboneTerminals.iterator(); i.hasNext();) {
      PortInfo portInfo = (PortInfo) i.next();
      if (portInfo.getNode().degree() != 0) {
        continue;
      }
      edgesByNode.remove(portInfo.getNode());
      graph.removeNode(portInfo.getNode());
      // Removes the port from the caller's list. route then passes this same list to rerouteEdges
      // and createPortNodes, so they see only ports that kept edges.
      i.remove();
    }
  }

  private static void resolveConflict(LayoutGraph graph, BusRouter.BusNode[] conflict, Map roundPos2BusNodes, app.collections.EdgeData edgeData) {
    // A bus node counts as consistent if it says so itself, or if none of its path edges ends at a
    // new position.
    final boolean[] isConsistent = new boolean[]{
      conflict[0].isConsistent() || isBackboneCompatible(graph, roundPos2BusNodes, conflict[0]),
      conflict[1].isConsistent() || isBackboneCompatible(graph, roundPos2BusNodes, conflict[1])
    };
    // nothing to trim if both are consistent
    if (!isConsistent[0] || !isConsistent[1]) {
      // none are consistent. regarding the edge costs, resolve one of them
      // by trimming it.
      if (!isConsistent[0] && !isConsistent[1]) {
        final double diffA = backboneCostDiff(conflict[0], edgeData);
        final double diffB = backboneCostDiff(conflict[1], edgeData);
        // The node whose second-best edge costs least over its best edge gives the least up, so it
        // is the one trimmed. On equal differences the second node is trimmed.
        if (diffA < diffB)
          trimPath(graph, roundPos2BusNodes, conflict[0]);
        else
          trimPath(graph, roundPos2BusNodes, conflict[1]);
      } else if (!isConsistent[0])
        trimPath(graph, roundPos2BusNodes, conflict[0]);
      else
        trimPath(graph, roundPos2BusNodes, conflict[1]);
    }

    // remember the first pin of each path
    for (int i = 0; i < conflict.length; i++) {
      // Both nodes are registered at their current first pins. If they still share a pin, the
      // second one takes the key.
      BusRouter.BusNode busNode = conflict[i];
      roundPos2BusNodes.put(BusRouter.roundPoint(graph.getTargetPointAbs(busNode.getFirstEdge())), busNode);
    }
  }

  private static double backboneCostDiff(BusRouter.BusNode busNode, app.collections.EdgeData edgeData) {
    // Needs at least two path edges, because get(1) reads the second one.
    final Edge first = busNode.getFirstEdge();
    final Edge second = (Edge) busNode.getEdges().get(1);
    return ((EdgeData) edgeData.get(second)).cost - ((EdgeData) edgeData.get(first)).cost;
  }

  private static void trimPath(LayoutGraph graph, Map roundPos2BusNodes, BusRouter.BusNode busNode) {
    // Leading edges that end at the current first pin or at a taken position are dropped, stopping
    // at the first free one. The last edge always stays. For example, with targets P (the first
    // pin), Q (taken) and R (free), the first two are removed and R becomes the first pin.
    final Point2 fixedPin = BusRouter.roundPoint(graph.getTargetPointAbs(busNode.getFirstEdge()));
    for (Iterator j = busNode.getEdges().iterator(); j.hasNext();) {
      final Point2 roundPos = BusRouter.roundPoint(graph.getTargetPointAbs((Edge) j.next()));
      // the last edge of the path is never removed
      if ((fixedPin.equals(roundPos) || roundPos2BusNodes.containsKey(roundPos)) && j.hasNext())
        j.remove();
      else
        break;
    }
  }

  private static boolean extendPath(LayoutGraph graph, Map roundPos2BusNodes, BusRouter.BusNode busNode) {
    final Point2 fixedPin = BusRouter.roundPoint(graph.getTargetPointAbs(busNode.getFirstEdge()));
    Edge edge = null;
    for (EdgeCursor ec = busNode.getEdgeCursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      final Point2 roundPos = BusRouter.roundPoint(graph.getTargetPointAbs(e));
      if (fixedPin.equals(roundPos) || roundPos2BusNodes.containsKey(roundPos))
        continue;

      edge = e;
      break;
    }
    if (edge != null) {
      busNode.getEdges().addFirst(edge);
      roundPos2BusNodes.put(BusRouter.roundPoint(graph.getTargetPointAbs(edge)), busNode);
      return true;
    }
    return false;
  }

  /**
   * Returns whether every path edge of a bus node ends at the first pin of the bus node
   * or at a position that is already taken by another bus node.
   * @param graph The layout graph
   * @param roundPos2BusNodes Map of round points to bus nodes
   * @param busNode The given bus node
   * @return <code>true</code> if and only if no path edge of the given bus node ends
   * at a new position
   */
  private static boolean isBackboneCompatible(LayoutGraph graph, Map roundPos2BusNodes, BusRouter.BusNode busNode) {
    final Point2 fixedPin = BusRouter.roundPoint(graph.getTargetPointAbs(busNode.getFirstEdge()));
    for (EdgeCursor ec = busNode.getEdgeCursorEnd(); ec.ok(); ec.next()) {
      final Point2 roundPos = BusRouter.roundPoint(graph.getTargetPointAbs(ec.edge()));
      boolean res = roundPos.equals(fixedPin);
      // both points are identical - or the second one equals a point already existing
      if (res || roundPos2BusNodes.containsKey(roundPos))
        continue;

      return false;
    }
    return true;
  }

  private void rerouteEdges(LayoutGraph graph, Collection ports) {
    // With fewer than two ports there is no pair to connect.
    if (ports.size() < 2)
      return;

    final app.collections.EdgeData isOrthogonalEdge = graph.createEdgeMap();

    final GraphFlags router = new GraphFlags();
    final Map backbone2EdgeMap = new HashMap();
    final PortInfo[] portInfo = new PortInfo[ports.size()];
    ports.toArray(portInfo);
    final Node[] busNodes = new Node[portInfo.length];

    for (int i = 0; i < portInfo.length; i++) {
      // build bus node in router
      busNodes[i] = router.createNode();

      // Every pair of ports gets a candidate edge, and the same edge is mirrored in the helper
      // graph. Four ports give six candidates.
      for (int j = 0; j < i; ++j) {
        // connect the two port nodes with a temporary edge
        final Edge edge = graph.createEdge(portInfo[j].getNode(),
                portInfo[i].getNode());
        // compute real line intersection
        final Point2D inter = BusRouter.lineIntersection(portInfo[i].getLine(), portInfo[j].getLine(), true);
        // When the port lines cross, both ends are pinned to the crossing. Only edges without a
        // crossing are marked, so the router's selection reroutes only those.
        if (inter != null) {
          final Point2 layoutInter = new Point2(inter.getX(), inter.getY());
          graph.setSourcePointAbs(edge, layoutInter);
          graph.setTargetPointAbs(edge, layoutInter);
        } else
          isOrthogonalEdge.setBool(edge, true);

        // remember mapping between backbone edge and router edge
        backbone2EdgeMap.put(router.createEdge(busNodes[j],
                busNodes[i]), edge);
      }
    }

    orthogonalRouter.setScope((byte) 2);
    orthogonalRouter.setSelectionKey(BACKBONE_KEY);
    graph.addDataProvider(BACKBONE_KEY, isOrthogonalEdge);

    layouter.doLayout(graph);

    graph.removeDataProvider(BACKBONE_KEY);
    graph.disposeEdgeMap(isOrthogonalEdge);

    final app.collections.EdgeData edgeCostsX = router.createEdgeMap();
    // use the routed edge length as edge cost
    for (EdgeCursor ec = router.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      edgeCostsX.setDouble(e, edgeLength(graph, (Edge) backbone2EdgeMap.get(e), true));
    }

    // Candidate costs are the routed lengths without penalty. Of the helper edges, only those
    // marked from the spanning tree keep their layout edge; a tree over four ports has three
    // edges.
    final EdgeList minTree = GraphUtils.minimumSpanningTree(router, edgeCostsX);
    final app.collections.EdgeData isRequiredEdge = router.createEdgeMap();
    BusRouter.markBackbones(isRequiredEdge, minTree);
    for (EdgeCursor ec = router.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!isRequiredEdge.getBool(e))
        graph.removeEdge((Edge) backbone2EdgeMap.get(e));
    }

    router.disposeEdgeMap(edgeCostsX);
    router.disposeEdgeMap(isRequiredEdge);
  }

  private static void setEdgeCoordinate(EdgeData edgeData, boolean isHorizontal, double value) {
    final BusRouter.BusNode busNode = edgeData == null ? null : edgeData.path;
    if (busNode == null) return;
    Point2 oldBounds = busNode.getBounds();
    busNode.setBounds(isHorizontal ? new Point2(oldBounds.x, value) :
            new Point2(value, oldBounds.y));
  }

  /**
   * Moves the end segments of the port edges that run along the bus onto the bus
   * position of their port; for all other edges the port offset across the bus is cleared.
   */
  private void adjustBendPositions(LayoutGraph router, Collection ports, NodeMap2 edgeData) {
    for (Iterator i = ports.iterator(); i.hasNext();) {
      PortInfo portInfo = (PortInfo) i.next();

      double value = portInfo.getPosition();

      int d = 0;
      EdgeCursor ec = portInfo.getNode().outEdges();
      while (ec.ok()) {
        Edge e = ec.edge();
        final EdgeData bi = (EdgeData) edgeData.get(e);
        Point2[] path = router.getPath(e).toPointArray();
        final double drawnDist = Math.abs(path[0].y - path[1].y);
        final double searchDist = Math.abs(path[0].x - path[1].x);
        // Compares the vertical and horizontal extent of the end segment: -1 means it runs mostly
        // horizontally, 1 mostly vertically. Equal extents count as vertical.
        d = drawnDist < searchDist ? -1 : (drawnDist == searchDist ? 0 : 1);
        if (portInfo.isHorizontal() && d < 0) {
          // horizontal segment on a horizontal bus
          path[0] = new Point2(path[0].x, value);
          path[1] = new Point2(path[1].x, value);
          router.setPath(e, new EdgePath(path));
          // The bus node position is only moved when the edge is one straight segment.
          if (bi != null && path.length == 2) {
            setEdgeCoordinate(bi, true, value);
          }
        } else if (!portInfo.isHorizontal() && d >= 0) {
          // vertical segment on a vertical bus
          path[0] = new Point2(value, path[0].y);
          path[1] = new Point2(value, path[1].y);
          router.setPath(e, new EdgePath(path));
          if (bi != null && path.length == 2) {
            setEdgeCoordinate(bi, false, value);
          }
        } else if (portInfo.isHorizontal()) {
          // keep only the horizontal offset
          Point2 sbp = router.getSourcePointRel(e);
          // The end does not run along the bus, so only the offset across the bus is reset to
          // zero.
          router.setSourcePointRel(e, new Point2(sbp.x, 0));
        } else {
          // keep only the vertical offset
          Point2 sbp = router.getSourcePointRel(e);
          router.setSourcePointRel(e, new Point2(0, sbp.y));
        }
        ec.next();
      }
      ec = portInfo.getNode().inEdges();
      while (ec.ok()) {
        Edge e2 = ec.edge();
        Point2[] path = router.getPath(e2).toPointArray();
        final int idx = path.length - 1;
        // For incoming edges the last segment is checked instead of the first.
        final double drawnDist = Math.abs(path[idx - 1].y - path[idx].y);
        final double searchDist = Math.abs(path[idx - 1].x - path[idx].x);
        d = drawnDist < searchDist ? -1 : (drawnDist == searchDist ? 0 : 1);
        if (portInfo.isHorizontal() && d < 0) {
          // horizontal segment on a horizontal bus
          path[idx] = new Point2(path[idx].x, value);
          path[idx - 1] = new Point2(path[idx - 1].x, value);
          router.setPath(e2, new EdgePath(path));
        } else if (!portInfo.isHorizontal() && d >= 0) {
          // vertical segment on a vertical bus
          path[idx] = new Point2(value, path[idx].y);
          path[idx - 1] = new Point2(value, path[idx - 1].y);
          router.setPath(e2, new EdgePath(path));
        } else if (portInfo.isHorizontal()) {
          // keep only the horizontal offset
          Point2 sbp = router.getTargetPointRel(e2);
          router.setTargetPointRel(e2, new Point2(sbp.x, 0));
        } else {
          // keep only the vertical offset
          Point2 sbp = router.getTargetPointRel(e2);
          router.setTargetPointRel(e2, new Point2(0, sbp.y));
        }
        ec.next();
      }
    }
  }

  /**
   * Splits every port node into one new node per incident edge, placed at the
   * edge's end point, and connects the outermost of these nodes along the bus.
   *
   * @return the new port nodes
   */
  private NodeList createPortNodes(LayoutGraph router, Collection ports) {
    NodeList portNodes = new NodeList();
    for (Iterator i = ports.iterator(); i.hasNext();) {
      PortInfo
              portInfo = (PortInfo) i.next();

      // source node in original layouter graph (may be the real source or a backbone-port)
      final Node source = portInfo.getNode();
      // skip port nodes without edges
      if (source.degree() == 0) {
        continue;
      }

      // Extreme start values make the first edge set both ends. For a horizontal port with end
      // points at 10, 30 and 20, the first node is at 10 and the last at 30.
      Point2 minPoint = new Point2(Double.MAX_VALUE, Double.MAX_VALUE);
      Point2 maxPoint = new Point2(-Double.MAX_VALUE, -Double.MAX_VALUE);
      Node firstNode = null;
      Node lastNode = null;
      // Iterates over a copy, because changeEdge moves each edge off source during the loop.
      for (EdgeCursor ec = new EdgeList(source.edges()).edges();
              ec.ok(); ec.next()) {
        Edge candEdge = ec.edge();
        Node target = candEdge.opposite(source);
        final boolean isSrc = candEdge.source().equals(source);
        Point2 pt = isSrc ? BusRouter.roundPoint(router.getSourcePointAbs(candEdge)) :
                BusRouter.roundPoint(router.getTargetPointAbs(candEdge));
        // setup new edge in route layouter graph
        Node portNode = router.createNode();
        portNodes.add(portNode);
        router.setCenter(portNode, pt);
        // The port node is centred on the end point, so the edge's relative port offset becomes
        // zero.
        if (candEdge.source().equals(source)) {
          router.changeEdge(candEdge, portNode, target);
          router.setSourcePointRel(candEdge, new Point2(0, 0));
        } else {
          router.changeEdge(candEdge, target, portNode);
          router.setTargetPointRel(candEdge, new Point2(0, 0));
        }
        double pos = BusRouter.pointCoordinateOf(pt, portInfo.isHorizontal());
        if (pos < BusRouter.pointCoordinateOf(minPoint, portInfo.isHorizontal())) {
          minPoint = pt;
          firstNode = portNode;
        }
        if (pos > BusRouter.pointCoordinateOf(maxPoint, portInfo.isHorizontal())) {
          maxPoint = pt;
          lastNode = portNode;
        }
      }
      // A single edge leaves the first and last node identical, so no connecting edge is created.
      if (firstNode != null && !firstNode.equals(lastNode)) {
        router.createEdge(firstNode, lastNode);
      }
    }
    return portNodes;
  }

  /**
   * Returns the length of a path in the layouter graph plus the bend costs,
   * optionally including the penalty costs.
   *
   * @param graph          The layout graph
   * @param edge           The edge whose length should be determined
   * @param ignorePenalty  Determines whether the penalty of penalized ports is left out
   * @return The length of the path connecting the source node of the edge
   *         with the target node of the edge, plus the costs
   */
  private double edgeLength(LayoutGraph graph, Edge edge, boolean ignorePenalty) {
    // For example, length 100 with 2 bends at bendCost 5 and a penalised port with penalty 10
    // gives 120. The penalty lookup requires the edge source to be a key of edgesByNode.
    final double addPenalty = ignorePenalty ? 0d :
            (((PortInfo)edgesByNode.get(edge.source())).isPenalized() ? penalty : 0d);
    return graph.getPath(edge).length()
            + bendCost * graph.getPoints(edge).pointCount()
            + addPenalty;
  }

  /**
   * Data of a backbone edge: its bus node, backbone rank, path cell and cost.
   */
  private static class EdgeData {
    private final BusRouter.BusNode path;
    private final int rank;
    private EdgeBend cell;
    private double cost;

    /**
     * Appends the edge to the bus node's path list and keeps the cell so restore() can remove
     * exactly that entry.
     */
    private EdgeData(Edge edge, BusRouter.BusNode busNode, int rank) {
      this.path = busNode;
      this.rank = rank;
      this.cell = busNode.addEdge(edge);
    }

    private void restore() {
      path.removeEdge(cell);
    }
  }

  /** The extra cost of each backbone edge at a penalized terminal. */
  void setClearance(double clearance) {
    setPenalty(clearance);
  }

  /** The least count of bus nodes a terminal must serve best to stay: {@link #setMinBackboneSize(int)}. */
  void setBusPorts(int busPorts) {
    setMinBackboneSize(busPorts);
  }

  int getBusPorts() {
    return getMinBackboneSize();
  }

  /** A bend of a backbone edge costs as much length as the bus width. */
  void syncBusWidth(double busWidth) {
    setBendCost(busWidth);
  }
}
