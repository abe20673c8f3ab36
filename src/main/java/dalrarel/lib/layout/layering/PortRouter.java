/*
 * Assigns edge ports to the sides of nodes in a layered drawing and routes the edge segments
 * between consecutive layers. The constructor registers working copies in place of the graph's
 * port constraint data and builds the BoxTracker, PortSpacer and, when group ids are present,
 * GroupCoordinator helpers that share those maps. routeGrouped sorts each node's edges, puts them
 * on the twelve PortSides of a NodeBox, computes port offsets and border sizes, and moves edges
 * placed on a first or last run to split nodes beside the node in its layer. finishRoutes then
 * shifts the rows apart, lays segments on tracks with a SegmentPlacer, reconnects split edges to
 * their nodes with bends and writes all bends to the edge layouts. routeGrouped must run before
 * finishRoutes, which reads the rows, boxes, split marks and border maps it creates, and dispose
 * restores the original constraint data.
 */
package dalrarel.lib.layout.layering;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.router.SegmentPlacer;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layering.LayoutStage;

public class PortRouter {
  /**
   * Zero-sized box shared by every node that has no spread or tracked box; its sides hold no
   * edges, so they add nothing to the per-side edge counts in placeNodeSides.
   */
  private static NodeBox EMPTY_BOX = new NodeBox(0.0, 0.0, 0.0, 0.0);

  private LayoutGraph graph;

  /**
   * Layer index of each node, read with getInt in countGroups; split nodes created in
   * placeNodeSides get the layer value of the node they are cut from.
   */
  private NodeMap groupIndex;
  /**
   * Node to Edge map; a node with an entry gets no NodeBox in placeNodeSides, and
   * propagatePortConstraints copies constraints from the entry to edges at that node.
   */
  private NodeMap representativeEdges;
  /**
   * Boolean per edge; when true, countGroups stores the source group id as the target id and the
   * reverse.
   */
  private EdgeData groupedEdges;

  /**
   * The slot maps are only stored here and handed on to the helpers in attachMaps; dispose clears
   * the references.
   */
  private NodeMap nodeSlotMap;
  private NodeMap2 nodeSlotMap2;
  private EdgeData edgeSlotMap;
  private NodeMap2 edgeSlotMap2;

  /**
   * When true, edges converging on or leaving one group node in a group row are registered with a
   * shared fresh bundle object through addGroupSegment instead of as single segments.
   */
  private boolean useDummyBends = true;
  /**
   * Set once in the constructor from whether data is registered under the constraint keys; it
   * gates routeEdges, applyOrder and propagatePortConstraints.
   */
  private boolean hasPortConstraints;
  /**
   * Set when either group id key has data; only then are the group id maps and the
   * GroupCoordinator created.
   */
  private boolean hasGroupIds;

  /**
   * One RouteNode per layer, built in placeNodeSides in layer order; computeLayout removes the
   * group rows it folds into the gap between two other rows.
   */
  private NodeList2 routeNodes;

  /**
   * Chooses the track-based branch in computeLayout and, when true, skips the extra band bends
   * added in its final pass.
   */
  private boolean balanced = false;

  /**
   * Distance between tracks and between ports; setGridSize keeps the helpers at the same value.
   */
  private double gridSize = 20.0;

  /**
   * Margin left at each end of a side, measured in port gaps; see gapFor.
   */
  private double spacingFactor = 0.5;

  private BoxTracker boxTracker;
  private PortSpacer portSpacer;
  private GroupCoordinator groupCoordinator;

  /**
   * Border extents per node written by setBounds; they exist only between createCoordinateMaps and
   * releaseCoordinateMaps, and only the left and right maps are registered on the graph.
   */
  private NodeMap borderLeftMap;
  private NodeMap borderRightMap;
  private NodeMap borderTopMap;
  private NodeMap borderBottomMap;

  /**
   * Maps each split node to the node it was cut from; a non-null entry is how split nodes are
   * recognised, and dispose releases the map.
   */
  private NodeMap splitSource;
  /**
   * The graph's own constraint data found at construction, kept so restorePortConstraints can
   * register it again; applyOrder also reads it.
   */
  private NodeMap2 originalSourcePorts;
  private NodeMap2 originalTargetPorts;
  /**
   * Working constraint maps registered on the graph in place of the originals; they stay null when
   * the graph had neither constraint nor group id data, and the style getters then return the
   * defaults.
   */
  private EdgeData sourcePortMap;
  private EdgeData targetPortMap;
  /**
   * Bend points per edge in path order, built lazily by bendsFor during computeLayout and written
   * to the edge layouts at its end.
   */
  private Map edgeBends;

  private NodeMap2 spareMap1;
  private NodeMap2 spareMap2;

  /**
   * Per-edge group ids filled by countGroups, already swapped for flagged edges, and shared with
   * the GroupCoordinator.
   */
  private EdgeData groupIdsSource;
  private EdgeData groupIdsTarget;
  /**
   * Node kind per node from NodeKinds; split nodes are marked KIND_BEND, and computeLayout derives
   * each row's kind from these values.
   */
  private NodeMap routeKinds;
  /**
   * NodeBox per boxed node, created in placeNodeSides and read in computeLayout, which disposes
   * the map.
   */
  private NodeMap nodeBoxes;

  /**
   * Original source points of edges whose source end was moved to a split node; placeTopEdges and
   * setEdgeSide put them back for fixed ports.
   */
  private EdgeData savedEndpoints;
  /**
   * Original target points of edges whose target end was moved to a split node, put back by
   * placeBottomEdges and placeRightEdges for fixed ports.
   */
  private EdgeData savedBends;

  /**
   * Node list given to the constructor; it is stored, passed to the helpers there and cleared by
   * dispose.
   */
  private NodeList2 routeList;

  /**
   * When true, placeNodeSides picks a side for each edge without a constraint or with an any-side
   * style from the styles of its neighbouring edges.
   */
  private boolean resumed = false;
  private boolean directed = true;

  /**
   * Styles returned by getSourceStyle and getTargetStyle when no working constraint map exists.
   */
  private static final LabelPosition DEFAULT_SOURCE_STYLE = LabelPosition.of((byte) 2);
  private static final LabelPosition DEFAULT_TARGET_STYLE = LabelPosition.of((byte) 1);
  /**
   * Space kept around padded rows and port runs; setPadding passes it on to the helpers.
   */
  private double padding;
  /**
   * Lower bound on the vertical distance between rows in computeLayout.
   */
  private double minimumGap;

  /**
   * The steps run in a fixed order: the constraint maps are set up before the helpers are built,
   * because BoxTracker and GroupCoordinator receive sourcePortMap and targetPortMap, which stay
   * null when the graph has neither constraint nor group id data.
   */
  public PortRouter(LayoutGraph graph, NodeMap groupIndex,
                    NodeMap representativeEdges,
                    EdgeData grouped, NodeList2 graphNodes) {
    this.graph = graph;
    this.routeList = graphNodes;
    this.groupIndex = groupIndex;
    this.representativeEdges = representativeEdges;
    this.groupedEdges = grouped;

    this.routeKinds = NodeKinds.newKindMap(graph);

    // Detection depends only on whether data is registered under the keys, not on any edge having
    // a value.
    hasPortConstraints = graph.dataOf(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY) != null ||
        graph.dataOf(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY) != null;
    hasGroupIds = graph.dataOf(EdgeLayoutKeys.SOURCE_GROUPID_KEY) != null ||
        graph.dataOf(EdgeLayoutKeys.TARGET_GROUPID_KEY) != null;

    // Group ids alone also require the working maps, since GroupCoordinator is given them.
    if (hasPortConstraints || hasGroupIds) {
      initPortConstraints();
    }
    if (hasGroupIds) {
      groupIdsSource = graph.createEdgeData();
      groupIdsTarget = graph.createEdgeData();
      groupCoordinator = new GroupCoordinator(graph,
          groupIndex, graphNodes, representativeEdges,
          groupIdsSource, groupIdsTarget,
          sourcePortMap, targetPortMap);
    }
    boxTracker = new BoxTracker(graph,
        routeKinds,
        groupIndex,
        graphNodes,
        representativeEdges,
        grouped,
        sourcePortMap, targetPortMap);
    boxTracker.setDirected(directed);

    // PortSpacer receives this router; setGridSize and setPadding later keep its spacing and
    // padding in step.
    portSpacer = new PortSpacer(graph, this);
  }

  public void setResumed(boolean flag) {
    this.resumed = flag;
  }

  /**
   * Keeps the BoxTracker flag in step with the router's; calling it after dispose fails because
   * the tracker has been cleared.
   */
  public void setDirected(boolean directed) {
    this.directed = directed;
    boxTracker.setDirected(directed);
  }

  /**
   * Forwards the maps to whichever helpers exist; the coordinator exists only when group ids were
   * found.
   */
  public void attachMaps(NodeMap nodeSlots, NodeMap2 nodeSlotData, EdgeData edgeSlots, NodeMap2 edgeSlotData) {
    this.nodeSlotMap = nodeSlots;
    this.edgeSlotMap = edgeSlots;

    nodeSlotMap2 = nodeSlotData;
    edgeSlotMap2 = edgeSlotData;

    if (groupCoordinator != null) {
      groupCoordinator.attachMaps(nodeSlots, nodeSlotData, edgeSlots, edgeSlotData);
    }

    if (boxTracker != null) {
      boxTracker.attachMaps(nodeSlots, nodeSlotData, edgeSlots, edgeSlotData);
    }
  }

  /**
   * Read by gapFor, so it must be set before routeGrouped to affect port spacing.
   */
  public void setSpacingFactor(double spacingFactor) {
    this.spacingFactor = spacingFactor;
  }

  /**
   * Updates the router's track spacing and both helpers; it must be called before dispose, which
   * clears the helpers.
   */
  public void setGridSize(double size) {
    this.gridSize = size;
    boxTracker.setGridSize(size);
    portSpacer.setSpacing(size);
  }

  public double getGridSize() {
    return gridSize;
  }

  public void setBalanced(boolean flag) {
    this.balanced = flag;
  }

  public boolean isBalanced() {
    return balanced;
  }

  /**
   * Resets the end points of all edges whose ports are not fixed.
   */
  public void routeEdges() {
    // With constraints, an end whose style is null or not fixed is moved to Point2.ORIGIN while
    // fixed ends keep their coordinates; without constraints GroupPlacer clears every end point.
    // Both paths flush the PortSpacer before returning.
    EdgeCursor ec;
    Edge edge;
    LabelPosition style;

    if (hasPortConstraints) {
      for (ec = graph.edges(); ec.ok(); ec.next()) {
        edge = ec.edge();
        style = getSourceStyle(edge);
        // A missing style counts as unconstrained.
        if (style == null || !style.isFixed()) {
          graph.setSourcePoint(edge, Point2.ORIGIN);
        }
        style = getTargetStyle(edge);
        if (style == null || !style.isFixed()) {
          graph.setTargetPoint(edge, Point2.ORIGIN);
        }
      }
      portSpacer.flush();
      return;
    }

    GroupPlacer.clearAllEdgePoints(graph);

    portSpacer.flush();
  }

  /**
   * Swaps the end points and port constraints of the given edges.
   */
  public int applyOrder(int clsid, EdgeList order) {
    // The swapped constraints are read from the original maps, so any value placed in the working
    // maps since initPortConstraints is replaced, and an end becomes unconstrained when the
    // matching original map is absent. The BoxTracker is finished in every case and clsid comes
    // back unchanged.
    Edge edge;
    Point2 h;

    if (hasPortConstraints) {
      for (EdgeBend cursor = order.firstNode(); cursor != null; cursor = cursor.next()) {
        edge = (Edge) cursor.value();
        h = graph.sourcePoint(edge);
        graph.setSourcePoint(edge, graph.targetPoint(edge));
        graph.setTargetPoint(edge, h);

        if (sourcePortMap != null && targetPortMap != null) {
          sourcePortMap.set(edge, originalTargetPorts != null ? originalTargetPorts.get(edge) : null);
          targetPortMap.set(edge, originalSourcePorts != null ? originalSourcePorts.get(edge) : null);
        }
      }
    }

    this.boxTracker.finishBoxes();

    return clsid;
  }

  /**
   * Only recounts layers when a GroupCoordinator exists; otherwise the given layer count is passed
   * through.
   */
  public int adjustGroups(int clsid) {
    if (groupCoordinator != null) {
      clsid = countGroups(clsid);
    }
    return clsid;
  }

  /**
   * Repeats the constraint propagation and returns the layer count unchanged.
   */
  public int refresh(int clsid) {
    propagatePortConstraints();
    return clsid;
  }

  public int layoutEdges(int clsid) {
    return boxTracker.layoutBoxes(clsid);
  }

  /**
   * The result is rebuilt from the list after routeBoxes, so it reflects whatever that list holds
   * then; the PortSpacer runs prepare, propagate and flush in that order.
   */
  public NodeList[] routeAll(NodeList[] classes) {
    NodeList2 order = new NodeList2(classes);
    boxTracker.routeBoxes(order);

    portSpacer.prepare();
    portSpacer.propagate();
    portSpacer.flush();

    return (NodeList[]) order.toArray(new NodeList[order.size()]);
  }

  /**
   * Assigns the edges to the node sides and places the ports of the given layers.
   */
  public NodeList[] routeGrouped(NodeList[] classes) {
    NodeList2 list = new NodeList2(classes);
    // Propagation runs first so the comparators and the side assignment in placeNodeSides see
    // constraints taken over from representative edges.
    propagatePortConstraints();

    boxTracker.assignBoxes(list);

    if (groupCoordinator != null) {
      groupCoordinator.arrangeGroups(list);
    }

    // The border maps must exist before placeNodeSides, because setBounds skips a null map and
    // computeLayout later reads the top and bottom maps.
    createCoordinateMaps();

    placeNodeSides(list);

    return (NodeList[]) list.toArray(new NodeList[list.size()]);
  }

  public NodeList[] identity(NodeList[] v) {
    return v;
  }

  /**
   * Computes the final layout and releases the border coordinate data.
   */
  public void finishRoutes(NodeList[] vs) {
    // The argument is not read; this depends on routeGrouped having built the rows, boxes, split
    // marks and border maps, and the border maps are released afterwards.
    computeLayout();
    releaseCoordinateMaps();
  }

  public void reset() {
  }

  /**
   * Refreshes the coordinator only when it exists and reports groups.
   */
  public void flushGroups() {
    if (groupCoordinator != null && groupCoordinator.hasGroups()) {
      groupCoordinator.refresh();
    }
  }

  /**
   * Releases the helpers and every map this router created, then restores the original constraint
   * data; graph is cleared last because restorePortConstraints still needs it. No other method may
   * be called afterwards.
   */
  public void dispose() {

    if (boxTracker != null) {
      boxTracker.dispose();
      boxTracker = null;
    }

    if (portSpacer != null) {
      portSpacer.dispose();
      portSpacer = null;
    }

    if (groupCoordinator != null) {
      groupCoordinator.release();

      graph.disposeEdgeMap(groupIdsSource);
      graph.disposeEdgeMap(groupIdsTarget);

      groupIdsTarget = null;
      groupIdsSource = null;
      groupCoordinator = null;
    }
    if (splitSource != null) {
      graph.disposeNodeMap(splitSource);
      splitSource = null;
    }

    // Must come after the helpers are disposed and before graph is cleared.
    restorePortConstraints();

    groupIndex = null;
    routeList = null;
    nodeBoxes = null;
    splitSource = null;
    savedEndpoints = null;
    savedBends = null;
    routeNodes = null;
    graph = null;
    routeKinds = null;

    edgeSlotMap = null;
    edgeSlotMap2 = null;
    nodeSlotMap = null;
    nodeSlotMap2 = null;
  }

  /**
   * Fills the per-edge group id maps, buckets every node into its layer and lets the
   * GroupCoordinator rework the layer list; the returned count is the list size afterwards, which
   * may differ from clsid. Every groupIndex value must lie in 0 to clsid-1 or the array access
   * fails.
   */
  private int countGroups(int clsid) {
    NodeList[] nodes;
    Node node;
    NodeCursor nc;
    EdgeCursor ec;
    Edge edge;
    NodeMap2 sourceGrp;
    NodeMap2 targetGrp;

    // A missing key leaves that end of every edge without a group id.
    sourceGrp = graph.dataOf(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
    targetGrp = graph.dataOf(EdgeLayoutKeys.TARGET_GROUPID_KEY);

    for (ec = graph.edges(); ec.ok(); ec.next()) {
      edge = ec.edge();
      if (groupedEdges.getBool(edge)) { // reversed edges swap their group ids
        if (sourceGrp != null) {
          this.groupIdsTarget.set(edge, sourceGrp.get(edge));
        }
        if (targetGrp != null) {
          this.groupIdsSource.set(edge, targetGrp.get(edge));
        }
      } else {
        if (sourceGrp != null) {
          this.groupIdsSource.set(edge, sourceGrp.get(edge));
        }
        if (targetGrp != null) {
          this.groupIdsTarget.set(edge, targetGrp.get(edge));
        }
      }
    }

    // one list per layer
    nodes = new NodeList[clsid];
    for (int i = nodes.length - 1; i >= 0; i--) {
      nodes[i] = new NodeList();
    }

    // place nodes in their layer
    for (nc = graph.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      // Nodes are added in graph iteration order, which becomes their initial order within the
      // layer.
      nodes[groupIndex.getInt(node)].add(node);
    }

    if (groupCoordinator != null) {
      NodeList2 order = new NodeList2(nodes);
      groupCoordinator.assignGroups(order);
      return order.size();
    }

    return nodes.length;
  }

  /**
   * Replaces the port constraint data of the graph by temporary copies.
   */
  private void initPortConstraints() {
    // Working maps are created only if missing, registered under the constraint keys so later
    // stages read and write the copies, and filled edge by edge from whichever original map
    // exists; the originals stay untouched for restorePortConstraints.
    EdgeCursor ec;

    if (sourcePortMap == null) {
      sourcePortMap = graph.createEdgeData();
    }
    if (targetPortMap == null) {
      targetPortMap = graph.createEdgeData();
    }
    originalSourcePorts = graph.dataOf(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
    originalTargetPorts = graph.dataOf(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);

    graph.setData(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortMap);
    graph.setData(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortMap);

    // With no original data the working maps stay empty, so every style lookup yields null.
    if (originalSourcePorts != null || originalTargetPorts != null) {
      for (ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (originalSourcePorts != null) {
          sourcePortMap.set(edge, originalSourcePorts.get(edge));
        }
        if (originalTargetPorts != null) {
          targetPortMap.set(edge, originalTargetPorts.get(edge));
        }
      }
    }
  }

  /**
   * Package-level access to the working maps, null when neither constraint nor group id data was
   * found.
   */
  EdgeData getSourcePortConstraints() {
    return sourcePortMap;
  }

  EdgeData getTargetPortConstraints() {
    return targetPortMap;
  }

  /**
   * Restores the port constraints registered for a graph.
   */
  private void restorePortConstraints() {
    // Both keys are always removed; an original map is registered again only if one existed, and
    // the working maps are disposed. A second call only removes the keys.
    graph.removeData(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
    if (originalSourcePorts != null) {
      graph.setData(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY,
          originalSourcePorts);
      originalSourcePorts = null;
    }

    graph.removeData(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
    if (originalTargetPorts != null) {
      graph.setData(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY,
          originalTargetPorts);
      originalTargetPorts = null;
    }
    if (sourcePortMap != null) {
      graph.disposeEdgeMap(sourcePortMap);
      sourcePortMap = null;
    }
    if (targetPortMap != null) {
      graph.disposeEdgeMap(targetPortMap);
      targetPortMap = null;
    }
  }

  /**
   * Propagates the port constraints.
   */
  private void propagatePortConstraints() {
    // For an edge where exactly one end node has a representative edge, the edge's constraint at
    // the other end is copied from the representative's constraint at that same end, and only when
    // the edge has none of its own; edges with both or neither end represented are left alone.
    boolean hasSource;
    boolean hasTarget;
    EdgeCursor ec;
    Edge edge;

    // Without constraint data the working maps may be null, so nothing is done.
    if (!hasPortConstraints) {
      return;
    }

    for (ec = graph.edges(); ec.ok(); ec.next()) {
      edge = ec.edge();

      // take over the constraint of the representative edge
      hasSource = representativeEdges.get(edge.source()) != null;
      hasTarget = representativeEdges.get(edge.target()) != null;

      if (hasSource && !hasTarget) {
        Edge representation = (Edge) representativeEdges.get(edge.source());

        if (targetPortMap.get(edge) == null) {
          targetPortMap.set(edge, targetPortMap.get(representation));
        }
      } else {
        if (!hasSource && hasTarget) {
          Edge representation = (Edge) representativeEdges.get(edge.target());

          if (sourcePortMap.get(edge) == null) {
            sourcePortMap.set(edge, sourcePortMap.get(representation));
          }
        }
      }
    }
  }

  /**
   * Assigns the edges of each node to the sides of its box, places the ports
   * and splits the edges that leave a node at its top, left or right side.
   */
  private void placeNodeSides(NodeList2 list) {
    // These maps outlive this method: computeLayout reads and disposes nodeBoxes and the saved
    // point maps, and dispose releases splitSource.
    splitSource = graph.createNodeMap();
    nodeBoxes = graph.createNodeMap();
    savedEndpoints = graph.createEdgeData();
    savedBends = graph.createEdgeData();

    EdgeList targets = new EdgeList();
    EdgeList sources = new EdgeList();

    // Replaced on each call; computeLayout walks and trims it.
    this.routeNodes = new NodeList2();

    // index of each node within its layer
    NodeMap positions = graph.createNodeMap();
    // positions holds each node's index within its layer as a double, so split nodes can later be
    // given fractional positions between their neighbours; the comparators below read it.
    for (EdgeBend c = list.firstNode(); c != null; c = c.next()) {
      NodeList v = (NodeList) c.value();
      int i = 0;
      for (EdgeBend nc = v.firstNode(); nc != null; nc = nc.next()) {
        positions.setDouble(nc.value(), i);
        i++;
      }
    }
    // Edges are ordered by these positions; the bend and port comparators put edges with a fixed
    // port first, ordered by a second EdgeOrder, and order the rest by srcCmp or tgtCmp.
    Comparator srcCmp = new EdgeOrder(positions, (byte) 0);
    Comparator tgtCmp = new EdgeOrder(positions, (byte) 1);
    BendComparator bendCmp = new BendComparator(srcCmp, new EdgeOrder(positions, (byte) 3));
    PortComparator portCmp = new PortComparator(tgtCmp, new EdgeOrder(positions, (byte) 4));

    for (EdgeBend c = list.firstNode(); c != null; c = c.next()) {
      NodeList v = (NodeList) c.value();
      // One RouteNode per layer in list order, so rows line up with layers.
      RouteNode rn = new RouteNode(v);
      this.routeNodes.add(rn);
      for (EdgeBend nc = v.firstNode(); nc != null; nc = nc.next()) {
        Node node = (Node) nc.value();
        // Split nodes carry a splitSource entry and get no box or port handling of their own.
        if (splitSource.get(node) != null) { // inserted split node
          continue;
        }
        NodeLayout layout = graph.nodeLayout((Object) node);
        // Row height is the tallest node, counting nodes that are skipped below.
        rn.height = Math.max(rn.height, layout.getHeight());

        // Represented nodes count toward row height but get no box, no sorting and no port
        // placement.
        if (representativeEdges.get(node) != null) {
          continue;
        }
        NodeBox box = new NodeBox(layout);
        nodeBoxes.set(node, box);

        // After sorting, fixed-port edges form a block at the start of each edge list, which the
        // reordering below relies on.
        node.sortOutEdges(bendCmp);
        node.sortInEdges(portCmp);

        // incoming: move the unconstrained edges so that the fixed ports keep their order
        if (node.targetCount() > 1) {
          Edge edge = node.lastInEdge();
          LabelPosition lastStyle = getTargetStyle(edge);
          Edge first = node.firstInEdge();
          LabelPosition firstStyle = getTargetStyle(first);
          // Runs only when the fixed block is followed by unconstrained edges; the loop walks back
          // from the last edge to the first unconstrained one after the block.
          if ((lastStyle == null || !lastStyle.isFixed()) && firstStyle != null && firstStyle.isFixed()) {
            for (Edge prev = edge.prevInEdge(); prev != null; prev = prev.prevInEdge()) {
              LabelPosition style = getTargetStyle(prev);
              if (style != null && style.isFixed()) {
                break;
              }
              edge = prev;
            }
            // Each unconstrained edge scans from the first edge up to itself, counting minus one
            // for each edge that tgtCmp puts before it and plus one for each it puts after it, and
            // is relinked at the edge following the one where the total first reaches its lowest
            // value. With others ordered before, after, before, the totals are -1, 0, -1, so it
            // lands after the first; if that slot is its own, it stays.
            while (edge != null) {
              int balance = 0;
              Edge best = first;
              int minBalance = 0;
              for (Edge other = first; other != edge; other = other.nextInEdge()) {
                int compare = tgtCmp.compare(other, edge);
                if (compare < 0) {
                  balance--;
                  if (balance < minBalance) {
                    minBalance = balance;
                    best = other.nextInEdge();
                  }
                } else if (compare > 0) {
                  balance++;
                }
              }
              Edge moved = edge;
              // The next edge is taken before relinking, because moving an edge changes its
              // successor.
              edge = edge.nextInEdge();
              if (best != moved) {
                graph.relinkEdge(moved, moved.source(), moved.prevOutEdge(), 0, node, best, 1);
              }
            }
          }
        }

        // outgoing: move the unconstrained edges so that the fixed ports keep their order
        if (node.sourceCount() > 1) {
          Edge edge = node.lastOutEdge();
          LabelPosition lastStyle = getSourceStyle(edge);
          Edge first = node.firstOutEdge();
          LabelPosition firstStyle = getSourceStyle(first);
          // Same reordering for out-edges, judged by source styles and srcCmp.
          if ((lastStyle == null || !lastStyle.isFixed()) && firstStyle != null && firstStyle.isFixed()) {
            for (Edge prev = edge.prevOutEdge(); prev != null; prev = prev.prevOutEdge()) {
              LabelPosition style = getSourceStyle(prev);
              if (style != null && style.isFixed()) {
                break;
              }
              edge = prev;
            }
            while (edge != null) {
              int balance = 0;
              Edge best = first;
              int minBalance = 0;
              for (Edge other = first; other != edge; other = other.nextOutEdge()) {
                int compare = srcCmp.compare(other, edge);
                if (compare < 0) {
                  balance--;
                  if (balance < minBalance) {
                    minBalance = balance;
                    best = other.nextOutEdge();
                  }
                } else if (compare > 0) {
                  balance++;
                }
              }
              Edge moved = edge;
              edge = edge.nextOutEdge();
              if (best != moved) {
                graph.relinkEdge(moved, node, best, 1, moved.target(), moved.prevInEdge(), 0);
              }
            }
          }
        }

        // targets collects edges whose split nodes go before this node in the layer, sources those
        // whose split nodes go after it.
        targets.clear();
        sources.clear();

        double ordinate = positions.getDouble(node);

        // process outgoing edges
        LabelPosition previous = null;
        for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
          LabelPosition style = getSourceStyle(edge);
          // before comes from the previous edge's style (index fallback 2) and after from the
          // first later edge with a non-null style (fallback 1), both rotated by adding 3 modulo
          // 4. With no neighbours, before is (2+3)%4 = 1 and after is (1+3)%4 = 0, so side 1 is
          // picked and mapped to style byte 2.
          if (resumed && (style == null || style.isAnySide())) {
            // pick a side compatible with the neighboring edges
            int before = ((previous != null ? styleToIndex(previous.getStyle(), 2) : 2) + 3) % 4;
            LabelPosition following = null;
            for (Edge next = edge.nextOutEdge(); next != null && following == null; next = next.nextOutEdge()) {
              following = getSourceStyle(next);
            }
            int after = ((following != null ? styleToIndex(following.getStyle(), 1) : 1) + 3) % 4;

            int side;
            if (before >= 1 && after <= 1) {
              side = 1;
            } else if (before > 1 && after > 1) {
              side = Math.min(before, after);
            } else {
              side = Math.max(before, after);
            }

            switch (side) {
              case 0:
                style = LabelPosition.of((byte) 4);
                break;
              case 1:
                style = LabelPosition.of((byte) 2);
                break;
              case 3:
                style = LabelPosition.of((byte) 1);
                break;
              default:
                style = LabelPosition.of((byte) 8);
                break;
            }
          }
          // The possibly chosen style becomes the neighbour seen by the next edge.
          previous = style;
          // A null, any-side or bottom style keeps the edge in the middle run of side 2, which is
          // not split; right edges go to the last run of side 1 and split after the node, left and
          // top ones to the first runs of sides 3 and 0 and split before it. A style passing none
          // of these tests puts the edge on no side.
          if (style == null || style.isAnySide() || style.isBottom()) {
            box.sideBefore(2).edges.addFirst(edge);
          } else if (style.isRight()) {
            box.sideLast(1).edges.add(edge);
            sources.addFirst(edge);
          } else if (style.isLeft()) {
            box.sideFirst(3).edges.addFirst(edge);
            targets.add(edge);
          } else if (style.isTop()) {
            box.sideFirst(0).edges.addFirst(edge);
            targets.add(edge);
          }
        }

        // process incoming edges
        previous = null;
        for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
          LabelPosition style = getTargetStyle(edge);
          // Same choice for in-edges, rotated by adding 2: with no neighbours before is 0 and
          // after is 3, so side 2 is picked and style byte 1 is used.
          if (resumed && (style == null || style.isAnySide())) {
            // pick a side compatible with the neighboring edges
            int before = ((previous != null ? styleToIndex(previous.getStyle(), 2) : 2) + 2) % 4;
            LabelPosition following = null;
            for (Edge next = edge.nextInEdge(); next != null && following == null; next = next.nextInEdge()) {
              following = getTargetStyle(next);
            }
            int after = ((following != null ? styleToIndex(following.getStyle(), 1) : 1) + 2) % 4;

            int side;
            if (before <= 2 && after >= 2) {
              side = 2;
            } else if (before > 2 && after > 2) {
              side = Math.min(before, after);
            } else {
              side = Math.max(before, after);
            }

            switch (side) {
              case 0:
                style = LabelPosition.of((byte) 2);
                break;
              case 1:
                style = LabelPosition.of((byte) 8);
                break;
              case 3:
                style = LabelPosition.of((byte) 4);
                break;
              default:
                style = LabelPosition.of((byte) 1);
                break;
            }
          }
          previous = style;
          // In-edges without a usable side stay in the middle run of side 0; right ones go to the
          // first run of side 1 and split after the node, left and bottom ones to the last runs of
          // sides 3 and 2 and split before it.
          if (style == null || style.isTop() || style.isAnySide()) {
            box.sideBefore(0).edges.add(edge);
          } else if (style.isRight()) {
            box.sideFirst(1).edges.add(edge);
            sources.addFirst(edge);
          } else if (style.isLeft()) {
            box.sideLast(3).edges.addFirst(edge);
            targets.add(edge);
          } else if (style.isBottom()) {
            box.sideLast(2).edges.addFirst(edge);
            targets.add(edge);
          }
        }

        // Nodes without a spread or tracked box use EMPTY_BOX, so the side loop below can treat
        // all three boxes alike.
        NodeBox trackedBox = EMPTY_BOX;
        NodeBox spreadBox = EMPTY_BOX;
        boolean spread;
        if (portSpacer.isSpread(node)) {
          spreadBox = portSpacer.boxOf(node);
          spread = true;
        } else {
          spread = false;
        }
        boolean tracked;
        if (boxTracker.hasBox(node)) {
          trackedBox = boxTracker.boxOf(node);
          // The tracker prepares the box before its sides are read.
          boxTracker.prepareBox(node, (BoxTracker.TrackedBox) trackedBox);
          tracked = true;
        } else {
          tracked = false;
        }

        double spacing = getGridSize();
        // Sides are handled from 3 down to 0; odd sides take the box height as their length and
        // even sides its width.
        for (int side = 3; side >= 0; side--) {
          PortSide spreadFirst = spreadBox.sideFirst(side);
          PortSide spreadMiddle = spreadBox.sideBefore(side);
          PortSide trackedFirst = trackedBox.sideFirst(side);
          PortSide first = box.sideFirst(side);
          PortSide middle = box.sideBefore(side);
          PortSide trackedMiddle = trackedBox.sideBefore(side);
          PortSide trackedLast = trackedBox.sideLast(side);
          PortSide last = box.sideLast(side);
          PortSide spreadLast = spreadBox.sideLast(side);

          // count edges
          int count = spreadFirst.edges.size() + spreadMiddle.edges.size() + first.edges.size()
              + trackedFirst.edges.size() + middle.edges.size()
              + trackedMiddle.edges.size() + trackedLast.edges.size() + last.edges.size() + spreadLast.edges.size();

          // All nine runs of a side share one gap. With length 60, three edges and spacing factor
          // 0.5, gap is 60/(2+1) = 20 and start is (60-2*20)/2 = 10, giving ports at 10, 30 and
          // 50; a single edge gets gap 0 and sits at 30.
          double length = box.height(side);
          double gap = gapFor(length, count);
          double start = spacingWith(length, count, gap);

          // Spacing is set before setRange because setOrigin derives the first position from it.
          last.spacing = gap;
          middle.spacing = gap;
          first.spacing = gap;
          if (spread) {
            spreadLast.spacing = gap;
            spreadMiddle.spacing = gap;
            spreadFirst.spacing = gap;
          }
          if (tracked) {
            trackedLast.spacing = gap;
            trackedMiddle.spacing = gap;
            trackedFirst.spacing = gap;
          }

          // setGapAndStart takes the end first and the gap second; on sides 1 and 3 the first and
          // last runs start one grid step less far out, never below zero.
          if ((side & 1) == 1) { // right or left
            first.setGapAndStart(Math.max(padding - spacing, 0.0), spacing);
            middle.setGapAndStart(0.0, 0.0);
            last.setGapAndStart(Math.max(padding - spacing, 0.0), spacing);
          } else {
            first.setGapAndStart(padding, spacing);
            middle.setGapAndStart(0.0, 0.0);
            last.setGapAndStart(padding, spacing);
          }
          spreadFirst.setGapAndStart(padding, spacing);
          spreadMiddle.setGapAndStart(padding, 0.0);
          spreadLast.setGapAndStart(padding, spacing);
          trackedFirst.setGapAndStart(padding, spacing);

          if ((side & 1) == 1) {
            trackedMiddle.setGapAndStart(Math.max(padding - spacing, 0.0), 0.0);
          } else {
            trackedMiddle.setGapAndStart(padding, 0.0);
          }
          trackedLast.setGapAndStart(padding, spacing);

          // spread the ports along the side
          double position = start;
          // Runs are laid end to end from start: spread first, then on odd sides tracked before
          // the box's own first run and on even sides after it, then the middle runs. The last
          // runs restart at start because they are mirrored PortSides counted from the opposite
          // corner.
          if (spread) {
            spreadFirst.setRange(position, 0.0);
            position = spreadFirst.endPosition();
          }
          if ((side & 1) == 1) {
            if (tracked) {
              trackedFirst.setRange(position, 0.0);
              position = trackedFirst.endPosition();
            }
            // With gap zero, fullSpan of this run reduces to the larger of its base and end.
            first.setGapAndStart(Math.max(padding - spacing, 0.0), 0.0);
            first.setRange(position, 0.0);
            position = first.endPosition();
          } else {
            first.setRange(position, 0.0);
            position = first.endPosition();
            if (tracked) {
              trackedFirst.setRange(position, 0.0);
              position = trackedFirst.endPosition();
            }
          }

          if (spread) {
            spreadMiddle.setRange(position, 0.0);
            position = spreadMiddle.endPosition();
          }
          middle.setRange(position, 0.0);
          double middleEnd = middle.endPosition();
          if (tracked) {
            // The tracked middle run continues where the box's middle run ends.
            trackedMiddle.setRange(middleEnd, 0.0);
          }

          double lastPosition = start;
          if (spread) {
            spreadLast.setRange(lastPosition, 0.0);
            lastPosition = spreadLast.endPosition();
          }
          if ((side & 1) == 1) {
            if (tracked) {
              trackedLast.setRange(lastPosition, 0.0);
              lastPosition = trackedLast.endPosition();
            }
            last.setGapAndStart(Math.max(padding - spacing, 0.0), 0.0);
            last.setRange(lastPosition, 0.0);
            lastPosition = last.endPosition();
          } else {
            last.setRange(lastPosition, 0.0);
            double lastEnd = last.endPosition();
            if (tracked) {
              trackedLast.setRange(lastEnd, 0.0);
              trackedLast.endPosition();
            }
          }

          // Tracked runs get their anchors now and the middle run is spread between its fixed
          // ports; the box's first and last runs are anchored later in computeLayout, once the
          // split edges return.
          if (tracked) {
            setBoxSides(trackedFirst, node);
            setBoxSides(trackedMiddle, node);
            setBoxSides(trackedLast, node);
          }
          spreadPorts(middle, node);
        }

        // bounds holds one outward extent per side. The pass below chains bases outward, each run
        // starting where the run inside it ends, and the middle runs start at the side's final
        // bound; when neither extra box exists the middle bases stay at zero.
        double[] bounds = new double[4];
        if (spread || tracked) {
          if (spread) {
            portSpacer.markNode(node);
          }
          for (int side = 3; side >= 0; side--) {
            PortSide spreadFirst = spreadBox.sideFirst(side);
            PortSide first = box.sideFirst(side);
            PortSide trackedFirst = trackedBox.sideFirst(side);
            PortSide middle = box.sideBefore(side);
            PortSide spreadMiddle = spreadBox.sideBefore(side);
            PortSide trackedMiddle = trackedBox.sideBefore(side);
            PortSide trackedLast = trackedBox.sideLast(side);
            PortSide last = box.sideLast(side);
            PortSide spreadLast = spreadBox.sideLast(side);

            if ((side & 1) == 1) { // right or left
              if (tracked) {
                trackedFirst.setBase(spreadFirst.cursor);
                trackedLast.setBase(spreadLast.cursor);
                first.setBase(trackedFirst.fullSpan());
                last.setBase(trackedLast.fullSpan());
              } else {
                first.setBase(spreadFirst.cursor);
                last.setBase(spreadLast.cursor);
              }
              bounds[side] = Math.max(first.fullSpan(), last.fullSpan());
            } else {
              first.setBase(spreadFirst.cursor);
              last.setBase(spreadLast.cursor);
              if (tracked) {
                trackedFirst.setBase(first.fullSpan());
                trackedLast.setBase(last.fullSpan());
                BoxTracker.TrackedBox trackedSides = (BoxTracker.TrackedBox) trackedBox;
                // Side 0 measures the tracked runs with the tracker's first two offset widths,
                // side 2 with the last two; when tracked edges exist the bound is at least padding
                // less one grid step.
                if (side == 0) {
                  bounds[side] = Math.max(trackedFirst.spanOf(trackedSides.offsets[0]),
                      trackedLast.spanOf(trackedSides.offsets[1]));
                  if (trackedFirst.edges.size() > 0 || trackedLast.edges.size() > 0) {
                    bounds[side] = Math.max(padding - getGridSize(), bounds[side]);
                  }
                } else {
                  bounds[side] = Math.max(trackedFirst.spanOf(trackedSides.offsets[2]),
                      trackedLast.spanOf(trackedSides.offsets[3]));
                  if (trackedFirst.edges.size() > 0 || trackedLast.edges.size() > 0) {
                    bounds[side] = Math.max(padding - getGridSize(), bounds[side]);
                  }
                }
              } else {
                bounds[side] = Math.max(first.fullSpan(), last.fullSpan());
                if (spread) {
                  bounds[side] = Math.max(bounds[side], spreadMiddle.cursor);
                }
              }
            }

            // Spread middle edges push the bound one grid step past their own span.
            if (spreadMiddle.edges.size() > 0) {
              bounds[side] = Math.max(bounds[side], spreadMiddle.fullSpan() + getGridSize());
            }
            middle.setBase(bounds[side]);
            if (tracked) {
              trackedMiddle.setBase(bounds[side]);
            }
          }
        }

        // With a tracked box, top and bottom come from bounds and the left and right borders add
        // the tracker's factors times the grid size to the widest run; otherwise all four come
        // from the box's own spans.
        if (tracked) {
          BoxTracker.TrackedBox trackedSides = (BoxTracker.TrackedBox) trackedBox;
          double leftExtra = trackedSides.factors[1] * getGridSize();
          double rightExtra = trackedSides.factors[0] * getGridSize();
          setBounds(node, bounds[0], bounds[2], trackedBox.maxOffset(3) + leftExtra,
              trackedBox.maxOffset(1) + rightExtra);
        } else {
          setBounds(node, box.maxSpan(0), box.maxSpan(2), box.maxOffset(3), box.maxOffset(1));
        }

        rn.height = Math.max(rn.height, layout.getHeight());

        // split the edges that leave at the top, left or right side
        Object layer = groupIndex.get(node);
        // Split nodes join the node's layer, are marked as bends and are inserted into the layer
        // list beside the node.
        if (!targets.isEmpty()) {
          // Splits before the node get positions from ordinate-0.4 in steps of 0.1/n, keeping them
          // between the previous node and this one; with ordinate 3 and two edges they get 2.6 and
          // 2.65.
          double step = 0.1 / targets.size();
          double splitPosition = ordinate - 0.4;
          for (EdgeBend tc = targets.firstNode(); tc != null; tc = tc.next()) {
            Edge edge = (Edge) tc.value();
            Node split = graph.createNode();
            routeKinds.set(split, NodeKinds.KIND_BEND);
            graph.setNodeRatio(split, 1.0, 0.5);
            groupIndex.set(split, layer);

            // Whichever end lies at this node is moved to the split, after its current point is
            // saved so a fixed port can be put back later.
            if (edge.source() == node) {
              splitSource.set(split, edge.source());
              savedEndpoints.set(edge, graph.sourcePoint(edge));
              graph.setSourcePoint(edge, Point2.ORIGIN);
              graph.changeEdge(edge, split, edge.target());
            } else {
              splitSource.set(split, edge.target());
              savedBends.set(edge, graph.targetPoint(edge));
              graph.setTargetPoint(edge, Point2.ORIGIN);
              graph.changeEdge(edge, edge.source(), split);
            }
            positions.setDouble(split, splitPosition);
            v.insertBefore(split, nc);
            splitPosition += step;
          }
        }
        if (!sources.isEmpty()) {
          // Splits after the node start at ordinate+0.1. sources was filled with addFirst, so
          // walking it from the end restores encounter order.
          double step = 0.1 / sources.size();
          double splitPosition = ordinate + 0.1;
          for (EdgeBend sc = sources.lastNode(); sc != null; sc = sc.prev()) {
            Edge edge = (Edge) sc.value();
            Node split = graph.createNode();
            routeKinds.set(split, NodeKinds.KIND_BEND);
            graph.setNodeRatio(split, 1.0, 0.5);
            groupIndex.set(split, layer);

            if (edge.source() == node) {
              splitSource.set(split, edge.source());
              savedEndpoints.set(edge, graph.sourcePoint(edge));
              graph.setSourcePoint(edge, Point2.ORIGIN);
              graph.changeEdge(edge, split, edge.target());
            } else {
              splitSource.set(split, edge.target());
              savedBends.set(edge, graph.targetPoint(edge));
              graph.setTargetPoint(edge, Point2.ORIGIN);
              graph.changeEdge(edge, edge.source(), split);
            }
            positions.setDouble(split, splitPosition);
            // nc follows each inserted split so the next one goes after it, and the outer loop
            // carries on past the splits.
            nc = v.insertAfter(split, nc);
            splitPosition += step;
          }
        }
      }
    }

    graph.disposeNodeMap(positions);
  }

  /**
   * Each border value is written only if its map exists, so calls before createCoordinateMaps
   * record nothing.
   */
  private void setBounds(Node node, double top, double bottom, double left, double right) {
    if (borderTopMap != null) {
      borderTopMap.setDouble(node, top);
    }
    if (borderBottomMap != null) {
      borderBottomMap.setDouble(node, bottom);
    }
    if (borderLeftMap != null) {
      borderLeftMap.setDouble(node, left);
    }

    if (borderLeftMap != null) {
      borderLeftMap.setDouble(node, left);
    }

    if (borderRightMap != null) {
      borderRightMap.setDouble(node, right);
    }
  }

  /**
   * Initializes the border coordinate data in the graph to provide them
   * in the layout context.
   */
  private void createCoordinateMaps() {
    // Left and right borders are published on the graph under the LayoutStage keys; top and bottom
    // stay private and are read by computeLayout.
    borderLeftMap = graph.createNodeMap();
    borderRightMap = graph.createNodeMap();

    graph.setData(LayoutStage.borderLeftKey, borderLeftMap);
    graph.setData(LayoutStage.borderRightKey, borderRightMap);

    borderTopMap = graph.createNodeMap();
    borderBottomMap = graph.createNodeMap();
  }

  /**
   * Removes the border coordinate data from the graph.
   */
  private void releaseCoordinateMaps() {
    // Each map is unregistered where it was registered and then disposed; the null checks let this
    // run more than once.
    if (borderLeftMap != null) {
      graph.removeData(LayoutStage.borderLeftKey);
      graph.disposeNodeMap(borderLeftMap);
      borderLeftMap = null;
    }

    if (borderRightMap != null) {
      graph.removeData(LayoutStage.borderRightKey);
      graph.disposeNodeMap(borderRightMap);
      borderRightMap = null;
    }

    if (borderTopMap != null) {
      graph.disposeNodeMap(borderTopMap);
      borderTopMap = null;
    }
    if (borderBottomMap != null) {
      graph.disposeNodeMap(borderBottomMap);
      borderBottomMap = null;
    }
  }

  /**
   * Return the incremental gap between ports.
   */
  public double gapFor(double range, int size) {
    // Fits size ports into range with spacingFactor gaps of margin at each end, so range =
    // (size-1)*gap + 2*spacingFactor*gap. With range 100, five ports and factor 0.5, gap is 100/5
    // = 20; zero or one port gives 0.
    if (size <= 1) {
      return 0.0;
    }
    return range / (size - 1 + 2.0 * this.spacingFactor);
  }

  /**
   * Offset of the first port when members ports spaced base apart are centred in range; with
   * gapFor's result this equals spacingFactor*base, e.g. (100-4*20)/2 = 10. One port or none sits
   * at the middle.
   */
  public double spacingWith(double range, int members, double base) {
    if (members <= 1) {
      return range * 0.5;
    }
    return (range - base * (members - 1)) * 0.5;
  }

  /**
   * Moves the layers apart, routes the edges between consecutive layers on
   * separate tracks and writes the collected bends to the edge layouts.
   */
  private void computeLayout() {
    // Bends are collected per edge and written only at the end, so later steps can still prepend
    // or append points in path order; offset is the downward shift applied to the current row and
    // every row after it.
    this.edgeBends = new HashMap();
    // The tracker sees the rows before any shifting.
    boxTracker.startRows(this.routeNodes);
    double offset = 0.0;
    // One placer is reused for every pair of rows and reset before each.
    SegmentPlacer placer = new SegmentPlacer(-1000.0, 1000.0);
    // row follows the original row numbering used by the coordinator's index sets, so it also
    // advances past folded group rows.
    int row = 0;
    double lowerMargin = 0.0;
    double spacing = getGridSize();

    for (EdgeBend c = this.routeNodes.firstNode(); c != null; c = c.next()) {
      RouteNode rn = (RouteNode) c.value();
      NodeList nodes = rn.list;
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      double bottom = -Double.MAX_VALUE;

      // bottom is measured before the row is shifted; minY and maxY use the shifted layouts
      // widened by the top and bottom borders.
      for (EdgeBend nc = nodes.firstNode(); nc != null; nc = nc.next()) {
        Node node = (Node) nc.value();
        NodeLayout layout = graph.nodeLayout((Object) node);
        bottom = Math.max(bottom, layout.getY() + layout.getHeight());
        layout.setLocation(layout.getX(), layout.getY() + offset);
        minY = Math.min(minY, layout.getY() - borderTopMap.getDouble(node));
        maxY = Math.max(maxY, layout.getY() + layout.getHeight() + borderBottomMap.getDouble(node));
      }

      Object kind = NodeKinds.kindOf(nodes, routeKinds);
      // upper is how far the bottom borders reach below the row's lowest node bottom, plus the
      // row's upper margin; the gap height starts from it.
      double upper = maxY - (bottom + offset) + rn.upperMargin;
      double height = upper;
      rn.minY = minY;
      rn.maxY = maxY;

      // Only a row followed by another routes edges; the last row just gains padding below.
      if (c.next() != null) {
        RouteNode nextRow = (RouteNode) c.next().value();
        RouteNode afterNextRow;
        if (c.next().next() != null) {
          afterNextRow = (RouteNode) c.next().next().value();
        } else {
          afterNextRow = null;
        }

        // Group rows are recognised by their index in the coordinator's leading and trailing sets;
        // a leading row directly followed by a trailing one gives two rows to fold.
        Integer index = new Integer(row + 1);
        boolean leading = false;
        boolean trailing = false;
        if (groupCoordinator != null && groupCoordinator.leadingIndexes().contains(index)) {
          leading = true;
          trailing = afterNextRow != null && groupCoordinator.trailingIndexes().contains(new Integer(row + 2));
        } else if (groupCoordinator != null && groupCoordinator.trailingIndexes().contains(index)) {
          trailing = true;
        }

        // the row the edges lead to, skipping group rows
        RouteNode targetRow;
        // The target row is the first row after the group rows, and row advances by the number
        // skipped.
        if (leading && trailing) {
          targetRow = (RouteNode) c.next().next().next().value();
          row += 2;
        } else if (leading || trailing) {
          targetRow = (RouteNode) c.next().next().value();
          row++;
        } else {
          targetRow = nextRow;
        }

        Object targetKind = NodeKinds.kindOf(targetRow.list, routeKinds);
        double distance = 0.0;
        double lowerPadding = 0.0;
        double upperPadding = 0.0;
        boolean separate = true;
        // Rows of a single kind add a padding share for each padded row: with padding 10 and
        // minimum gap 30, one padded row gives max(10, 15) = 15 and two padded rows give max(10,
        // 30) = 30 and turn off separate handling.
        if (kind != NodeKinds.KIND_MIXED && targetKind != NodeKinds.KIND_MIXED) {
          if (kind == NodeKinds.KIND_PADDED) {
            distance = Math.max(this.padding, 0.5 * minimumGap);
          }
          if (targetKind == NodeKinds.KIND_PADDED) {
            distance += Math.max(this.padding, 0.5 * minimumGap);
            if (kind == targetKind) {
              distance = Math.max(this.padding, minimumGap);
              separate = false;
            }
          }
        }
        boolean paddedAbove;
        if (kind == NodeKinds.KIND_PADDED) {
          upperPadding = this.padding;
          paddedAbove = true;
        } else {
          paddedAbove = false;
        }
        boolean paddedBelow;
        if (targetKind == NodeKinds.KIND_PADDED) {
          lowerPadding = this.padding;
          paddedBelow = true;
        } else {
          paddedBelow = false;
        }

        // The target row has not been shifted yet, so targetTop is unshifted and offset is added
        // wherever it is used.
        double targetTop = Double.MAX_VALUE;
        double targetMinY = Double.MAX_VALUE;
        for (EdgeBend nc = targetRow.list.firstNode(); nc != null; nc = nc.next()) {
          Node node = (Node) nc.value();
          NodeLayout layout = graph.nodeLayout(nc.value());
          targetTop = Math.min(targetTop, layout.getY());
          targetMinY = Math.min(targetMinY, layout.getY() - borderTopMap.getDouble(node));
        }
        // lowerMargin is how far the target row's top borders reach above its top, plus its lower
        // margin.
        lowerMargin = targetTop - targetMinY + targetRow.lowerMargin;
        height += lowerMargin;

        // Extra space needed so the tracks clear padded rows.
        double upperGap = upper < upperPadding ? upperPadding - upper : 0.0;
        double lowerGap = lowerMargin < lowerPadding ? lowerPadding - lowerMargin : 0.0;
        placer.reset(-1000.0, 1000.0, (byte) 1);

        if (!leading && !trailing) {
          // Every out-edge whose ends differ in x becomes a segment, and the placer gives each a
          // track.
          if (balanced) {
            // route the edges between the rows on separate tracks
            for (EdgeBend nc = nodes.firstNode(); nc != null; nc = nc.next()) {
              for (Edge edge = ((Node) nc.value()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Point2 s = graph.sourceAnchor(edge);
                Point2 t = graph.targetAnchor(edge);
                if (s.x != t.x) {
                  placer.addSegment(edge, new Point2(s.x, -2000.0), new Point2(t.x, 2000.0));
                }
              }
            }
            placer.layout();
            int tracks = placer.trackCount();
            if (tracks > 0) {
              // Three tracks with spacing 20 and both gaps 20 add 2*20+20+20 = 80 to the height;
              // with no tracks, one grid step is added only if lowerMargin or upper is positive.
              upperGap = Math.max(upperGap, paddedAbove ? Math.max(this.padding, spacing) : spacing);
              lowerGap = Math.max(lowerGap, paddedBelow ? Math.max(this.padding, spacing) : spacing);
              height += (tracks - 1) * spacing + upperGap + lowerGap;
            } else {
              upperGap = 0.0;
              lowerGap = 0.0;
              if (lowerMargin > 0.0 || upper > 0.0) {
                height += spacing;
              }
            }
            double trackY;
            // When the gap falls short of the required distance, the tracks are centred in the
            // missing space and every later row moves down by it.
            if (height < distance) {
              trackY = targetTop + offset + upper + upperGap + (distance - height) * 0.5;
              offset += distance - height;
            } else {
              trackY = targetTop + offset + upper + upperGap;
            }
            for (Iterator it = placer.segments(); it.hasNext();) {
              Edge edge = (Edge) it.next();
              Point2 s = graph.sourceAnchor(edge);
              Point2 t = graph.targetAnchor(edge);
              // Each routed edge gets two bends on its track, below its source anchor and above
              // its target anchor.
              double y = trackY + placer.trackOf(edge) * spacing;
              NodeList2 bends = bendsFor(edge);
              bends.add(new Point2(s.x, y));
              bends.add(new Point2(t.x, y));
            }
          } else {
            // Without balancing no tracks are used; the distance becomes the minimum gap once any
            // edge shifts more than 2 horizontally, and two padded rows use the larger of padding
            // and minimum gap.
            if (separate) {
              boolean straight = true;
              for (EdgeBend nc = nodes.firstNode(); nc != null && straight; nc = nc.next()) {
                for (Edge edge = ((Node) nc.value()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                  Point2 s = graph.sourceAnchor(edge);
                  Point2 t = graph.targetAnchor(edge);
                  if (Math.abs(s.x - t.x) > 2.0) {
                    straight = false;
                    break;
                  }
                }
              }
              if (!straight) {
                distance = minimumGap;
              }
            } else {
              distance = Math.max(this.padding, minimumGap);
            }
            height += distance;
          }
        } else if (leading && trailing) {
          // Both group rows are removed from the row list; afterwards c.next() is the target row,
          // so the outer loop continues there.
          routeNodes.removeCell(c.next().next());
          routeNodes.removeCell(c.next());

          // Degree-2 nodes count as plain chain nodes without asking the coordinator. A chain of
          // two plain nodes gets one segment on its first in-edge; a group node collects its
          // in-edges as group segments ending at its x and sends its out-edges to plain successors
          // as bundled or single segments, and to nodes of another group as plain segments.
          for (EdgeBend nc = nextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group == null) {
              Node opposite = node.firstOutEdge().target();
              if ((opposite.degree() == 2 ? null : groupCoordinator.kindOfNode(opposite)) == null) {
                Point2 s = graph.sourceAnchor(node.firstInEdge());
                Point2 t = graph.targetAnchor(opposite.firstOutEdge());
                if (s.x != t.x) {
                  placer.addSegment(node.firstInEdge(), new Point2(s.x, -2000.0), new Point2(t.x, 2000.0));
                }
              }
            } else {
              double x = graph.centerX(node);
              Point2 top = new Point2(x, -2000.0);
              for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                Point2 s = graph.sourceAnchor(edge);
                if (s.x != top.x) {
                  placer.addGroupSegment(edge, group, new Point2(s.x, -2000.0), top);
                }
              }
              Object bundle = null;
              if (useDummyBends) {
                bundle = new Object();
              }
              for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node opposite = edge.target();
                Point2 from = new Point2(x, -2000.0);
                Object otherGroup = opposite.degree() == 2 ? null : groupCoordinator.kindOfNode(opposite);
                if (otherGroup == null) {
                  Point2 t = graph.targetAnchor(opposite.firstOutEdge());
                  if (t.x != from.x) {
                    Point2 to = new Point2(t.x, 2000.0);
                    if (useDummyBends) {
                      placer.addGroupSegment(edge, bundle, from, to);
                    } else {
                      placer.addSegment(edge, from, to);
                    }
                  }
                } else if (!otherGroup.equals(group)) {
                  Point2 to = new Point2(graph.centerX(opposite), 2000.0);
                  if (from.x != to.x) {
                    placer.addSegment(edge, from, to);
                  }
                }
              }
            }
          }
          // Group nodes of the second group row collect their out-edges as group segments, and the
          // incoming edges of plain predecessors are routed toward the node's x.
          for (EdgeBend nc = afterNextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group != null) {
              double x = graph.centerX(node);
              Point2 from = new Point2(x, 2000.0);
              for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Point2 t = graph.targetAnchor(edge);
                if (from.x != t.x) {
                  placer.addGroupSegment(edge, group, from, new Point2(t.x, 2000.0));
                }
              }
              Point2 to = new Point2(x, 2000.0);
              Object bundle = null;
              if (useDummyBends) {
                bundle = new Object();
              }
              for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                Node opposite = edge.source();
                if ((opposite.degree() == 2 ? null : groupCoordinator.kindOfNode(opposite)) == null) {
                  Edge incoming = opposite.firstInEdge();
                  Point2 s = graph.sourceAnchor(incoming);
                  if (s.x != to.x) {
                    Point2 start = new Point2(s.x, -2000.0);
                    if (useDummyBends) {
                      placer.addGroupSegment(incoming, bundle, start, to);
                    } else {
                      placer.addSegment(incoming, start, to);
                    }
                  }
                }
              }
            }
          }
          placer.layout();
          int tracks = placer.trackCount();
          if (tracks > 0) {
            upperGap = Math.max(upperGap, spacing);
            lowerGap = Math.max(lowerGap, spacing);
            height += (tracks - 1) * spacing + upperGap + lowerGap;
          } else {
            upperGap = 0.0;
            lowerGap = 0.0;
            if (lowerMargin > 0.0 || upper > 0.0) {
              height += spacing;
            }
          }
          double trackY;
          if (height < distance) {
            trackY = targetTop + offset + upper + upperGap + (distance - height) * 0.5;
            offset += distance - height;
          } else {
            trackY = targetTop + offset + upper + upperGap;
          }

          // Nodes of the folded rows move onto the track band: plain nodes onto trackY, group
          // nodes onto their group's track when the placer has one, and edge anchors take the y of
          // their track.
          for (EdgeBend nc = nextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            double x = graph.centerX(node);
            graph.setCenter(node, x, trackY);
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group == null) {
              Node opposite = node.firstOutEdge().target();
              if ((opposite.degree() == 2 ? null : groupCoordinator.kindOfNode(opposite)) == null) {
                Edge incoming = node.firstInEdge();
                Point2 s = graph.sourceAnchor(incoming);
                Point2 t = graph.targetAnchor(opposite.firstOutEdge());
                graph.setCenter(node, s.x, trackY);
                graph.setCenter(opposite, t.x, trackY);
                if (s.x != t.x) {
                  double y = trackY + placer.trackOf(incoming) * spacing;
                  graph.setTargetAnchor(incoming, new Point2(s.x, y));
                  graph.setSourceAnchor(opposite.firstOutEdge(), new Point2(t.x, y));
                }
                // The middle edge of a plain chain runs between the two anchors just set, so it
                // lies on the track.
                graph.setSourceAnchor(node.firstOutEdge(), graph.targetAnchor(incoming));
                graph.setTargetAnchor(node.firstOutEdge(), graph.sourceAnchor(opposite.firstOutEdge()));
              }
            } else {
              if (placer.hasGroup(group)) {
                double groupY = trackY + placer.groupTrack(group) * spacing;
                graph.setCenter(node, x, groupY);
                for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                  Point2 s = graph.sourceAnchor(edge);
                  if (s.x != x) {
                    double y = trackY + placer.trackOf(edge) * spacing;
                    graph.setTargetAnchor(edge, new Point2(s.x, y));
                  } else {
                    graph.setTargetAnchor(edge, new Point2(s.x, groupY));
                  }
                }
              }
              for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node opposite = edge.target();
                Object otherGroup = opposite.degree() == 2 ? null : groupCoordinator.kindOfNode(opposite);
                if (otherGroup == null) {
                  Point2 t = graph.targetAnchor(opposite.firstOutEdge());
                  graph.setCenter(opposite, x, trackY);
                  if (t.x != x) {
                    double y = trackY + placer.trackOf(edge) * spacing;
                    graph.setTargetAnchor(edge, new Point2(x, y));
                    graph.setSourceAnchor(opposite.firstOutEdge(), new Point2(t.x, y));
                  }
                } else {
                  double otherX = graph.centerX(opposite);
                  graph.setCenter(opposite, otherX, trackY);
                  // Edges between different groups that change x get two bends on their track.
                  if (!otherGroup.equals(group) && x != otherX) {
                    double y = trackY + placer.trackOf(edge) * spacing;
                    NodeList2 bends = bendsFor(edge);
                    bends.add(new Point2(x, y));
                    bends.add(new Point2(otherX, y));
                  }
                }
              }
            }
          }
          for (EdgeBend nc = afterNextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group != null) {
              double x = graph.centerX(node);
              if (placer.hasGroup(group)) {
                double groupY = trackY + placer.groupTrack(group) * spacing;
                graph.setCenter(node, x, groupY);
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                  Point2 t = graph.targetAnchor(edge);
                  if (t.x != x) {
                    double y = trackY + placer.trackOf(edge) * spacing;
                    graph.setSourceAnchor(edge, new Point2(t.x, y));
                  } else {
                    graph.setSourceAnchor(edge, new Point2(t.x, groupY));
                  }
                }
              } else {
                graph.setCenter(node, x, trackY);
              }
              new Point2(x, 2000.0);
              for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                Node opposite = edge.source();
                if ((opposite.degree() == 2 ? null : groupCoordinator.kindOfNode(opposite)) == null) {
                  Edge incoming = opposite.firstInEdge();
                  Point2 s = graph.sourceAnchor(incoming);
                  if (s.x != x) {
                    double y = trackY + placer.trackOf(incoming) * spacing;
                    graph.setTargetAnchor(incoming, new Point2(s.x, y));
                    graph.setSourceAnchor(edge, new Point2(x, y));
                  }
                }
              }
            }
          }
        } else if (leading) {
          // A single leading group row is removed and routed like the first folded row above,
          // except that out-edges of group nodes go straight to their target anchors with two
          // bends on their track.
          routeNodes.removeCell(c.next());

          for (EdgeBend nc = nextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group == null) {
              Point2 s = graph.sourceAnchor(node.firstInEdge());
              Point2 t = graph.targetAnchor(node.firstOutEdge());
              if (s.x != t.x) {
                placer.addSegment(node.firstInEdge(), new Point2(s.x, -2000.0), new Point2(t.x, 2000.0));
              }
            } else {
              double x = graph.centerX(node);
              Point2 top = new Point2(x, -2000.0);
              for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                Point2 s = graph.sourceAnchor(edge);
                if (s.x != top.x) {
                  placer.addGroupSegment(edge, group, new Point2(s.x, -2000.0), top);
                }
              }
              Object bundle = null;
              if (useDummyBends) {
                bundle = new Object();
              }
              for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                edge.target();
                Point2 from = new Point2(x, -2000.0);
                Point2 t = graph.targetAnchor(edge);
                if (t.x != from.x) {
                  Point2 to = new Point2(t.x, 2000.0);
                  if (useDummyBends) {
                    placer.addGroupSegment(edge, bundle, from, to);
                  } else {
                    placer.addSegment(edge, from, to);
                  }
                }
              }
            }
          }
          placer.layout();
          int tracks = placer.trackCount();
          if (tracks > 0) {
            upperGap = Math.max(upperGap, spacing);
            lowerGap = Math.max(lowerGap, spacing);
            height += (tracks - 1) * spacing + upperGap + lowerGap;
          } else {
            upperGap = 0.0;
            lowerGap = 0.0;
            if (lowerMargin > 0.0 || upper > 0.0) {
              height += spacing;
            }
          }
          double trackY;
          if (height < distance) {
            trackY = targetTop + offset + upper + upperGap + (distance - height) * 0.5;
            offset += distance - height;
          } else {
            trackY = targetTop + offset + upper + upperGap;
          }

          for (EdgeBend nc = nextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group == null) {
              Edge incoming = node.firstInEdge();
              Point2 s = graph.sourceAnchor(incoming);
              Point2 t = graph.targetAnchor(node.firstOutEdge());
              graph.setCenter(node, s.x, trackY);
              if (s.x != t.x) {
                double y = trackY + placer.trackOf(incoming) * spacing;
                graph.setTargetAnchor(incoming, new Point2(s.x, y));
                graph.setSourceAnchor(node.firstOutEdge(), new Point2(t.x, y));
              }
            } else {
              double x = graph.centerX(node);
              if (placer.hasGroup(group)) {
                double groupY = trackY + placer.groupTrack(group) * spacing;
                graph.setCenter(node, x, groupY);
                for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                  Point2 s = graph.sourceAnchor(edge);
                  if (s.x != x) {
                    double y = trackY + placer.trackOf(edge) * spacing;
                    graph.setTargetAnchor(edge, new Point2(s.x, y));
                  } else {
                    graph.setTargetAnchor(edge, new Point2(s.x, groupY));
                  }
                }
              } else {
                graph.setCenter(node, x, trackY);
              }
              for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                edge.target();
                Point2 t = graph.targetAnchor(edge);
                if (t.x != x) {
                  double y = trackY + placer.trackOf(edge) * spacing;
                  NodeList2 bends = bendsFor(edge);
                  bends.add(new Point2(x, y));
                  bends.add(new Point2(t.x, y));
                }
              }
            }
          }
        } else {
          // A single trailing group row is removed; segments are keyed by the out-edge of plain
          // nodes, and in-edges of group nodes get two bends on their track before reaching the
          // node's x.
          routeNodes.removeCell(c.next());

          for (EdgeBend nc = nextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group == null) {
              Point2 s = graph.sourceAnchor(node.firstInEdge());
              Point2 t = graph.targetAnchor(node.firstOutEdge());
              if (s.x != t.x) {
                placer.addSegment(node.firstOutEdge(), new Point2(s.x, -2000.0), new Point2(t.x, 2000.0));
              }
            } else {
              double x = graph.centerX(node);
              Point2 from = new Point2(x, 2000.0);
              for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Point2 t = graph.targetAnchor(edge);
                if (from.x != t.x) {
                  placer.addGroupSegment(edge, group, from, new Point2(t.x, 2000.0));
                }
              }
              Object bundle = null;
              if (useDummyBends) {
                bundle = new Object();
              }
              for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                edge.source();
                Point2 to = new Point2(x, 2000.0);
                Point2 s = graph.sourceAnchor(edge);
                if (s.x != to.x) {
                  Point2 start = new Point2(s.x, -2000.0);
                  if (useDummyBends) {
                    placer.addGroupSegment(edge, bundle, start, to);
                  } else {
                    placer.addSegment(edge, start, to);
                  }
                }
              }
            }
          }
          placer.layout();
          int tracks = placer.trackCount();
          if (tracks > 0) {
            upperGap = Math.max(upperGap, spacing);
            lowerGap = Math.max(lowerGap, spacing);
            height += (tracks - 1) * spacing + upperGap + lowerGap;
          } else {
            upperGap = 0.0;
            lowerGap = 0.0;
            if (lowerMargin > 0.0 || upper > 0.0) {
              height += spacing;
            }
          }
          double trackY;
          if (height < distance) {
            trackY = targetTop + offset + upper + upperGap + (distance - height) * 0.5;
            offset += distance - height;
          } else {
            trackY = targetTop + offset + upper + upperGap;
          }

          for (EdgeBend nc = nextRow.list.firstNode(); nc != null; nc = nc.next()) {
            Node node = (Node) nc.value();
            Object group = node.degree() == 2 ? null : groupCoordinator.kindOfNode(node);
            if (group == null) {
              Edge outgoing = node.firstOutEdge();
              Point2 t = graph.targetAnchor(outgoing);
              Point2 s = graph.sourceAnchor(node.firstInEdge());
              graph.setCenter(node, s.x, trackY);
              if (s.x != t.x) {
                double y = trackY + placer.trackOf(outgoing) * spacing;
                graph.setTargetAnchor(node.firstInEdge(), new Point2(s.x, y));
                graph.setSourceAnchor(outgoing, new Point2(t.x, y));
              }
            } else {
              double x = graph.centerX(node);
              if (placer.hasGroup(group)) {
                double groupY = trackY + placer.groupTrack(group) * spacing;
                graph.setCenter(node, x, groupY);
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                  Point2 t = graph.targetAnchor(edge);
                  if (t.x != x) {
                    double y = trackY + placer.trackOf(edge) * spacing;
                    graph.setSourceAnchor(edge, new Point2(t.x, y));
                  } else {
                    graph.setSourceAnchor(edge, new Point2(t.x, groupY));
                  }
                }
              } else {
                graph.setCenter(node, x, trackY);
              }
              for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                edge.source();
                Point2 s = graph.sourceAnchor(edge);
                if (s.x != x) {
                  double y = trackY + placer.trackOf(edge) * spacing;
                  NodeList2 bends = bendsFor(edge);
                  bends.add(new Point2(s.x, y));
                  bends.add(new Point2(x, y));
                }
              }
            }
          }
        }
        // Later rows move down by the routed height plus the gap that separated this row's bottom
        // from the target row's top before shifting.
        offset += height + (targetTop - bottom);
      } else {
        // keep the padding below the last row
        double extra = upper < this.padding ? this.padding - upper : 0.0;
        // The last row's maxY grows so that at least padding lies below it.
        rn.maxY += extra;
      }
      row++;
    }

    // Port spacing is applied only after every row has its final position.
    portSpacer.prepare();
    portSpacer.apply();

    // attach the edges to the node sides
    for (EdgeBend c = routeNodes.firstNode(); c != null; c = c.next()) {
      RouteNode rn = (RouteNode) c.value();
      // lower and upper bound the row's band and are the y values where edges leave and enter the
      // row.
      double lower = rn.maxY + rn.upperMargin;
      double upper = rn.minY - rn.lowerMargin;

      for (EdgeBend nc = rn.list.firstNode(); nc != null; nc = nc.next()) {
        Node node = (Node) nc.value();
        if (splitSource.get(node) != null) {
          continue;
        }
        // Box bases move to the shifted layout while earlier offsets still apply; represented
        // nodes have no box and, without balancing, only get band bends on all their edges.
        NodeBox box = (NodeBox) nodeBoxes.get(node);
        if (box != null) {
          box.setFrom(graph.nodeLayout((Object) node));
          // Without balancing, in-edges in the middle of side 0 and out-edges in the middle of
          // side 2 whose end lies more than 12 from the band line get a bend on that line,
          // appended for in-edges and prepended for out-edges.
          if (!balanced) {
            for (EdgeBend bc = box.sideBefore(0).edges.firstNode(); bc != null; bc = bc.next()) {
              Edge edge = (Edge) bc.value();
              Point2 t = graph.targetAnchor(edge);
              if (upper + 12.0 < t.y) {
                bendsFor(edge).addLast(new Point2(t.x, upper));
              }
            }
            for (EdgeBend bc = box.sideBefore(2).edges.firstNode(); bc != null; bc = bc.next()) {
              Edge edge = (Edge) bc.value();
              Point2 s = graph.sourceAnchor(edge);
              if (lower - 12.0 > s.y) {
                bendsFor(edge).addFirst(new Point2(s.x, lower));
              }
            }
          }
          // Split edges return to their node: outgoing runs of side 0 through setEdgeSide,
          // incoming runs of side 2 through placeRightEdges, outgoing runs of sides 1 and 3
          // through placeTopEdges and incoming ones through placeBottomEdges.
          setEdgeSide(node, box.sideFirst(0), lower);
          setEdgeSide(node, box.sideLast(0), lower);
          placeRightEdges(node, box.sideFirst(2), upper);
          placeRightEdges(node, box.sideLast(2), upper);
          placeTopEdges(node, box.sideLast(1), lower);
          placeBottomEdges(node, box.sideFirst(1), upper);
          placeTopEdges(node, box.sideFirst(3), lower);
          placeBottomEdges(node, box.sideLast(3), upper);
        } else if (!balanced) {
          // bend the incoming edges
          for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            Point2 t = graph.targetAnchor(edge);
            if (upper + 12.0 < t.y) {
              bendsFor(edge).addLast(new Point2(t.x, upper));
            }
          }
          // bend the outgoing edges
          for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            Point2 s = graph.sourceAnchor(edge);
            if (lower - 12.0 > s.y) {
              bendsFor(edge).addFirst(new Point2(s.x, lower));
            }
          }
        }
      }
    }

    // The tracker finishes its boxes and rows before the bends are written.
    boxTracker.flushBoxes();
    boxTracker.finishRows(routeNodes);

    // Collected bends are appended to each edge layout in list order; the map is dropped
    // afterwards, so bendsFor must not be called outside this method.
    for (Iterator it = edgeBends.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      Edge edge = (Edge) entry.getKey();
      NodeList2 bends = (NodeList2) entry.getValue();
      EdgeLayout edgeLayout = graph.edgeLayout(edge);
      for (EdgeBend bc = bends.firstNode(); bc != null; bc = bc.next()) {
        Point2 point = (Point2) bc.value();
        edgeLayout.addPoint(point.x, point.y);
      }
    }
    edgeBends = null;

    // splitSource is kept until dispose.
    graph.disposeNodeMap(nodeBoxes);
    graph.disposeEdgeMap(savedEndpoints);
    graph.disposeEdgeMap(savedBends);
  }

  /**
   * Reconnects each edge of an outgoing run on side 1 or 3 from its split node to node. The
   * split's anchor x is read before changeEdge, the port is the saved point for a fixed source or
   * the run's next position, and two bends are prepended, level with the port at the split's x and
   * then at yTrk, so the edge leaves sideways and turns vertical. The split node is then passed to
   * removeIfEmpty.
   */
  private void placeTopEdges(Node node, PortSide d, double yTrk) {
    for (EdgeBend n = d.edges.firstNode(); n != null; n = n.next()) {
      Edge edge = (Edge) n.value();
      NodeList2 bendList = bendsFor(edge);
      Node otherNode = edge.source();
      double xAnchor = graph.sourceAnchor(edge).x;
      graph.changeEdge(edge, node, edge.target());

      double ya;
      Point2 anchor;
      if (isSourceStretched(edge)) {
        graph.setSourcePoint(edge, (Point2) savedEndpoints.get(edge));
        ya = graph.sourceAnchor(edge).y;
      } else {
        anchor = d.pointAt(d.nextPosition(), 0.0);
        graph.setSourceAnchor(edge, anchor);
        ya = anchor.y;
      }

      bendList.addFirst(new Point2(xAnchor, yTrk));
      bendList.addFirst(new Point2(xAnchor, ya));
      graph.removeIfEmpty(otherNode);
    }
  }

  /**
   * Mirror of placeTopEdges for incoming runs: the split is the edge's target, the port is the
   * saved target point or the next position, and the bends at yTrk and then at the port's y are
   * appended at the end of the path.
   */
  private void placeBottomEdges(Node node, PortSide d, double yTrk) {
    for (EdgeBend n = d.edges.firstNode(); n != null; n = n.next()) {
      Edge edge = (Edge) n.value();
      NodeList2 bendList = bendsFor(edge);
      Node otherNode = edge.target();
      double xAnchor = graph.targetAnchor(edge).x;
      graph.changeEdge(edge, edge.source(), node);

      double ya;
      Point2 anchor;
      if (isTargetStretched(edge)) {
        graph.setTargetPoint(edge, (Point2) savedBends.get(edge));
        ya = graph.targetAnchor(edge).y;
      } else {
        anchor = d.pointAt(d.nextPosition(), 0.0);
        graph.setTargetAnchor(edge, anchor);
        ya = anchor.y;
      }

      bendList.addLast(new Point2(xAnchor, yTrk));
      bendList.addLast(new Point2(xAnchor, ya));
      graph.removeIfEmpty(otherNode);
    }
  }

  /**
   * Handles outgoing runs of side 0. Each edge first takes the next outward lane ya from
   * nextOffset, then its port, and gets three prepended bends: out from the port to the lane,
   * along the lane to the split's x, and on to yTrk, so stacked edges use separate lanes.
   */
  private void setEdgeSide(Node node, PortSide d, double yTrk) {
    for (EdgeBend n = d.edges.firstNode(); n != null; n = n.next()) {
      Edge edge = (Edge) n.value();
      NodeList2 bendList = bendsFor(edge);
      double ya = d.lineAt(0.0, d.nextOffset());
      Node otherNode = edge.source();
      double xAnchor = graph.sourceAnchor(edge).x;
      graph.changeEdge(edge, node, edge.target());

      double xa;
      Point2 anchor;
      if (isSourceStretched(edge)) {
        graph.setSourcePoint(edge, (Point2) savedEndpoints.get(edge));
        xa = graph.sourceAnchor(edge).x;
      } else {
        anchor = d.pointAt(d.nextPosition(), 0.0);
        graph.setSourceAnchor(edge, anchor);
        xa = anchor.x;
      }

      bendList.addFirst(new Point2(xAnchor, yTrk));
      bendList.addFirst(new Point2(xAnchor, ya));
      bendList.addFirst(new Point2(xa, ya));
      graph.removeIfEmpty(otherNode);
    }
  }

  /**
   * Mirror of setEdgeSide for incoming runs of side 2, appending the same three bends in reverse
   * order.
   */
  private void placeRightEdges(Node node, PortSide d, double yTrk) {
    for (EdgeBend n = d.edges.firstNode(); n != null; n = n.next()) {
      Edge edge = (Edge) n.value();
      NodeList2 bendList = bendsFor(edge);
      double ya = d.lineAt(0.0, d.nextOffset());
      Node otherNode = edge.target();
      double xAnchor = graph.targetAnchor(edge).x;
      graph.changeEdge(edge, edge.source(), node);

      double xa;
      Point2 anchor;
      if (isTargetStretched(edge)) {
        graph.setTargetPoint(edge, (Point2) savedBends.get(edge));
        xa = graph.targetAnchor(edge).x;
      } else {
        anchor = d.pointAt(d.nextPosition(), 0.0);
        graph.setTargetAnchor(edge, anchor);
        xa = anchor.x;
      }

      bendList.addLast(new Point2(xAnchor, yTrk));
      bendList.addLast(new Point2(xAnchor, ya));
      bendList.addLast(new Point2(xa, ya));
      graph.removeIfEmpty(otherNode);
    }
  }

  /**
   * Creates the list on first use; only valid while computeLayout holds edgeBends.
   */
  private NodeList2 bendsFor(Edge edge) {
    NodeList2 bendList = (NodeList2) edgeBends.get(edge);
    if (bendList == null) {
      bendList = new NodeList2();
      edgeBends.put(edge, bendList);
    }
    return bendList;
  }

  /**
   * Places the ports of the edges of the given side that are not fixed.
   */
  private void setBoxSides(PortSide d, Node node) {
    // Positions come from nextPosition in run order and only non-fixed ends take one, so a fixed
    // edge does not consume a slot; edges without bends are cleared before and simplified after
    // their anchor moves.
    boolean bendAllocated = false;

    for (EdgeBend n = d.edges.firstNode(); n != null; n = n.next()) {
      Edge edge = (Edge) n.value();
      if (!graph.hasBends(edge)) {
        graph.clearBends(edge);
        bendAllocated = true;
      }

      if (edge.source() == node) {
        if (!isSourceStretched(edge)) {
          graph.setSourceAnchor(edge, d.pointAt(d.nextPosition(), 0.0));
        }
      } else {
        if (!isTargetStretched(edge)) {
          graph.setTargetAnchor(edge, d.pointAt(d.nextPosition(), 0.0));
        }
      }
      if (bendAllocated) {
        bendAllocated = false;
        graph.simplifyEdge(edge);
      }
    }
  }

  /**
   * Distributes the ports of a side between the fixed ports.
   */
  private void spreadPorts(PortSide d, Node node) {
    // Ports ahead of the first fixed one are spaced from origin up to it: two free ports at origin
    // 10 before a fixed port at 40 give spacing (40-10)/2 = 15, so ports at 10 and 25. At each
    // fixed port the next span runs to the next fixed port or the run's last position, and the
    // free ports fill it starting one step past the fixed one.
    if (d.edges.size() < 1) {
      return;
    }
    EdgeBend n2;
    EdgeBend n;
    Edge edge;
    boolean bendAllocated = false;

    int[] adjacent = new int[1];
    double[] range = new double[2];
    double start = d.origin;
    // end is taken once, before the origin moves.
    double end = d.lastPosition();

    n2 = null;
    n = findSpanStart(d.edges.firstNode(), node, adjacent);
    // With no fixed port the count drops by one, so the free ports span origin to last position
    // with the same spacing as before.
    int posCount = adjacent[0] - (n != null ? 0 : 1);

    range[0] = start;
    range[1] = end;
    computeSpan(n2, n, d, node, range);
    if (posCount > 0) {
      d.spacing = (range[1] - range[0]) / posCount;
    }
    d.setOrigin(range[0]);

    for (n2 = d.edges.firstNode(); n2 != null; n2 = n2.next()) {
      edge = (Edge) n2.value();

      if (!graph.hasBends(edge)) {
        graph.clearBends(edge);
        bendAllocated = true;
      }
      if (edge.source() == node) {
        if (isSourceStretched(edge)) {
          n = findSpanStart(n2.next(), node, adjacent);
          // From a fixed port at 40 with two free ports and a next fixed one at 100, the count is
          // 3 and spacing 20, giving 60 and 80; with no later fixed port and last position 50 the
          // count is 2, giving 45 and 50. A count of 0 leaves spacing untouched.
          posCount = adjacent[0] + (n2 != null ? 1 : 0) + (n != null ? 1 : 0) - 1;
          range[0] = start;
          range[1] = end;
          computeSpan(n2, n, d, node, range);
          if (posCount > 0) {
            d.spacing = (range[1] - range[0]) / posCount;
            d.setOrigin(range[0] + d.spacing);
          }
        } else {
          graph.setSourceAnchor(edge, d.pointAt(d.nextPosition(), 0.0));
        }
      } else if (isTargetStretched(edge)) {
        n = findSpanStart(n2.next(), node, adjacent);
        posCount = adjacent[0] + (n2 != null ? 1 : 0) + (n != null ? 1 : 0) - 1;
        range[0] = start;
        range[1] = end;
        computeSpan(n2, n, d, node, range);
        if (posCount > 0) {
          d.spacing = (range[1] - range[0]) / posCount;
          d.setOrigin(range[0] + d.spacing);
        }
      } else {
        graph.setTargetAnchor(edge, d.pointAt(d.nextPosition(), 0.0));
      }
      if (bendAllocated) {
        bendAllocated = false;
        graph.simplifyEdge(edge);
      }
    }
  }

  /**
   * Narrows range to the span between two fixed ports, measured along the run with distanceFrom; a
   * null bound leaves that end of range unchanged.
   */
  private void computeSpan(EdgeBend n1, EdgeBend n2, PortSide d, Node node, double[] range) {
    Edge edge;
    Point2 fpImg;

    // the following fixed port ends the span
    if (n2 != null) {
      edge = (Edge) n2.value();
      fpImg = node == edge.source() ? graph.sourceAnchor(edge) : graph.targetAnchor(edge);
      range[1] = d.distanceFrom(fpImg.x, fpImg.y);
    }

    // the previous fixed port starts the span
    if (n1 != null) {
      edge = (Edge) n1.value();
      fpImg = node == edge.source() ? graph.sourceAnchor(edge) : graph.targetAnchor(edge);
      range[0] = d.distanceFrom(fpImg.x, fpImg.y);
    }
  }

  /**
   * Finds the first edge with a fixed port, storing the number of skipped edges.
   */
  private EdgeBend findSpanStart(EdgeBend n, Node node, int[] adjacent) {
    // A fixed start cell returns itself with 0; when no fixed port follows, null is returned with
    // the count of every cell walked, and a null start stores 0.
    Edge edge;
    boolean stretch;

    if (n == null) {
      adjacent[0] = 0;
      return null;
    }

    edge = (Edge) n.value();
    stretch = edge.source() == node ? isSourceStretched(edge) : isTargetStretched(edge);

    if (stretch) {
      adjacent[0] = 0;
      return n;
    }

    int idx = 0;
    while (!stretch) {
      n = n.next();
      ++idx;

      if (n == null) {
        adjacent[0] = idx;
        return null;
      }

      edge = (Edge) n.value();
      stretch = edge.source() == node ? isSourceStretched(edge) : isTargetStretched(edge);

      if (stretch) {
        adjacent[0] = idx;
        return n;
      }
    }
    return null;
  }

  /**
   * Collected by the BoxTracker, so it must be called before dispose.
   */
  public EdgeList getResult() {
    return boxTracker.collectResult();
  }

  private LabelPosition getPortStyle(Node node) {
    if (isSourceFixed(node)) {
      return getSourceStyle(node.firstOutEdge());
    }
    return getTargetStyle(node.firstInEdge());
  }

  /**
   * Returns the default only when no working map exists; with a map, an edge without an entry
   * gives null, which callers treat as unconstrained.
   */
  LabelPosition getSourceStyle(Edge edge) {
    if (sourcePortMap == null) {
      return DEFAULT_SOURCE_STYLE;
    }
    return (LabelPosition) sourcePortMap.get(edge);
  }

  LabelPosition getTargetStyle(Edge edge) {
    if (targetPortMap == null) {
      return DEFAULT_TARGET_STYLE;
    }
    return (LabelPosition) targetPortMap.get(edge);
  }

  /**
   * A null edge counts as not fixed, as does a null style.
   */
  private boolean isSourceStretched(Edge edge) {
    if (edge == null) {
      return false;
    }
    LabelPosition am = getSourceStyle(edge);
    return am != null && am.isFixed();
  }

  private boolean isTargetStretched(Edge edge) {
    if (edge == null) {
      return false;
    }
    LabelPosition am = getTargetStyle(edge);
    return am != null && am.isFixed();
  }

  private boolean isSourceFixed(Node node) {
    return node.sourceCount() == 1;
  }

  private boolean isTargetFixed(Node node) {
    return node.targetCount() == 1;
  }

  private int countSelected(NodeList nodes) {
    int count = 0;
    for (EdgeBend c = nodes.firstNode(); c != null; c = c.next()) {
      boolean fl = isTargetFixed((Node) c.value());
      if (fl) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Turns a style byte into a side index for the neighbour rule in placeNodeSides, where the
   * result is rotated before use; any byte other than 1, 2, 4 or 8 gives the caller's fallback.
   */
  static int styleToIndex(byte style, int fallback) {
    switch (style) {
      case 1:
        return 0;
      case 2:
        return 2;
      case 4:
        return 1;
      case 8:
        return 3;
      default:
        return fallback;
    }
  }

  public double getPadding() {
    return padding;
  }

  /**
   * Forwards to both helpers, so it must be called before dispose.
   */
  public void setPadding(double value) {
    this.padding = value;
    boxTracker.setPadding(value);
    portSpacer.setPadding(value);
  }

  /**
   * Used by computeLayout as the lower bound between rows and as the base for padded row
   * distances.
   */
  public void setMinimumGap(double value) {
    this.minimumGap = value;
  }

  public boolean isUseDummyBends() {
    return useDummyBends;
  }

  public void setUseDummyBends(boolean useDummyBends) {
    this.useDummyBends = useDummyBends;
  }

  /**
   * Orders a node's in-edges for placeNodeSides: edges with a fixed target style come first,
   * ordered by fixedOrder, and the rest follow in fallback order, so the reordering there finds
   * the fixed ones as one leading block.
   */
  class PortComparator implements Comparator, ArraySorter.Ordering {

    Comparator fallback;
    Comparator fixedOrder;

    PortComparator(Comparator fallback, Comparator fixed) {
      this.fallback = fallback;
      this.fixedOrder = fixed;
    }

    public int compare(Object fp1, Object fp2) {
      LabelPosition a1 = getTargetStyle((Edge) fp1);
      LabelPosition a2 = getTargetStyle((Edge) fp2);
      if (a1 != null && a1.isFixed()) {
        if (a2 != null && a2.isFixed()) {
          return fixedOrder.compare(fp1, fp2);
        }
        return -1;
      }
      if (a2 != null && a2.isFixed()) {
        return 1;
      }
      return fallback.compare(fp1, fp2);
    }
  }

  /**
   * Same ordering for out-edges, judged by the source style.
   */
  class BendComparator implements Comparator, ArraySorter.Ordering {

    Comparator fallback;
    Comparator fixedOrder;

    BendComparator(Comparator fallback, Comparator fixed) {
      this.fallback = fallback;
      this.fixedOrder = fixed;
    }

    public int compare(Object fp1, Object fp2) {
      LabelPosition a1 = getSourceStyle((Edge) fp1);
      LabelPosition a2 = getSourceStyle((Edge) fp2);
      if (a1 != null && a1.isFixed()) {
        if (a2 != null && a2.isFixed()) {
          return fixedOrder.compare(fp1, fp2);
        }
        return -1;
      }
      if (a2 != null && a2.isFixed()) {
        return 1;
      }
      return fallback.compare(fp1, fp2);
    }
  }

  /**
   * One layer's row during routing; minY and maxY are set in computeLayout from the shifted nodes
   * widened by their top and bottom borders, and the margins are read there but not written in
   * this class.
   */
  static final class RouteNode {
    public NodeList list;

    public double minY;
    public double maxY;
    public double lowerMargin;
    public double upperMargin;
    /**
     * Tallest node of the row, kept by placeNodeSides.
     */
    public double height;

    public RouteNode(NodeList nodes) {
      this.list = nodes;
    }
  }

  /**
   * A run of ports along one side of a box, measured from a corner at (baseX, baseY). Positions
   * along the side come from origin, start and spacing; offsets away from the side come from base,
   * cursor, end and gap. mirrored reverses the direction along the side, and side selects which of
   * the four sides is meant.
   */
  public static class PortSide {
    int side;

    boolean mirrored;

    double baseY;
    double baseX;

    /**
     * start is the last position handed out, cursor the last outward offset.
     */
    public double start;
    public double cursor;

    double origin = 0.0;
    double end = 20.0;
    double base = 0.0;
    double spacing = 20.0;
    double gap = 20.0;

    public EdgeList edges = new EdgeList();

    PortSide(double ox, double oy, int side, boolean mirrored) {
      this.side = side;
      this.mirrored = mirrored;
      this.baseX = ox;
      this.baseY = oy;
    }

    public void setStart(double offset) {
      this.start = offset;
    }

    public void setEnd(double offset) {
      this.end = offset;
    }

    public void setSpacing(double spacing) {
      this.spacing = spacing;
    }

    public void setGap(double gap) {
      setGapAndStart(gap, gap);
    }

    /**
     * The first argument sets end and the second sets gap.
     */
    public void setGapAndStart(double end, double gap) {
      this.gap = gap;
      setEnd(end);
    }

    /**
     * Advances before returning: after setOrigin(10) with spacing 20, calls return 10, 30, 50.
     */
    public double nextPosition() {
      this.start += this.spacing;
      return this.start;
    }

    /**
     * Outward lanes start at end or beyond: with cursor 0, end 10 and gap 20, calls return 20 and
     * then 40; with end 30 they return 30 and then 50.
     */
    public double nextOffset() {
      if (cursor < end) {
        cursor = Math.max(cursor + gap, end);
      } else {
        cursor += gap;
      }

      return cursor;
    }

    public void setCursor(double offset) {
      this.cursor = offset;
    }

    /**
     * The first argument is the origin along the side, the second the outward base; the cursor
     * restarts at the base.
     */
    public void setRange(double start, double base) {
      setOrigin(start);
      setBase(base);
    }

    public void setBase(double base) {
      this.base = base;
      this.cursor = base;
    }

    /**
     * Depends on the current spacing, so spacing must be set first.
     */
    public void setOrigin(double start) {
      this.origin = start;
      this.start = start - spacing;
    }

    /**
     * Returns to the first position and the base offset.
     */
    public void reset() {
      setBase(base);
      setOrigin(origin);
    }

    /**
     * Outward extent once every port takes a lane: with base 0, end 10, gap 20 and three edges it
     * is max(60, 10+40) = 60; an empty run returns its base.
     */
    public double minimumSpan() {
      if (edges.size() < 1) {
        return base;
      }
      return Math.max(base + gap * edges.size(), end + gap * (edges.size() - 1));
    }

    /**
     * Same formula for a given number of lanes instead of the edge count.
     */
    public double spanOf(int width) {
      if (width == 0) {
        return base;
      }
      return Math.max(base + gap * width, end + gap * (width - 1));
    }

    /**
     * Same result as minimumSpan.
     */
    public double fullSpan() {
      if (edges.size() == 0) {
        return base;
      }
      return Math.max(base + gap * edges.size(), end + gap * (edges.size() - 1));
    }

    /**
     * Position of the last port; endPosition is one step further, where the next run on the side
     * begins.
     */
    public double lastPosition() {
      if (edges.size() < 1) {
        return origin;
      }
      return origin + spacing * (edges.size() - 1);
    }

    public double endPosition() {
      if (edges.size() < 1) {
        return origin;
      }
      return origin + spacing * edges.size();
    }

    /**
     * offset moves along the side and base away from it. Along the side, side 0 increases x, 1
     * increases y, 2 decreases x and 3 decreases y, and mirrored reverses each; away from the side
     * means minus y, plus x, plus y and minus x for sides 0 to 3. Any other side throws.
     */
    public Point2 pointAt(double offset, double base) {
      if (mirrored) {
        switch (this.side) {
          case 0:
            return new Point2(baseX - offset, baseY - base);
          case 1:
            return new Point2(baseX + base, baseY - offset);
          case 2:
            return new Point2(baseX + offset, baseY + base);
          case 3:
            return new Point2(baseX - base, baseY + offset);
          default:
            throw new RuntimeException("Cannot be!");
        }
      }
      switch (this.side) {
        case 0:
          return new Point2(baseX + offset, baseY - base);
        case 1:
          return new Point2(baseX + base, baseY + offset);
        case 2:
          return new Point2(baseX - offset, baseY + base);
        case 3:
          return new Point2(baseX - base, baseY - offset);
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Inverse of the along-side part of pointAt: the distance of a point from the corner in the
     * run's direction, ignoring the outward coordinate.
     */
    public double distanceFrom(double x, double y) {
      if (mirrored) {
        switch (this.side) {
          case 0:
            return baseX - x;
          case 1:
            return baseY - y;
          case 2:
            return x - baseX;
          case 3:
            return y - baseY;
          default:
            throw new RuntimeException("Cannot be!");
        }
      }
      switch (this.side) {
        case 0:
          return x - baseX;
        case 1:
          return y - baseY;
        case 2:
          return baseX - x;
        case 3:
          return baseY - y;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Outward distance of a point from the corner; unlike the other conversions it ignores
     * mirrored.
     */
    public double offsetOf(double x, double y) {
      switch (this.side) {
        case 0:
          return baseY - y;
        case 1:
          return x - baseX;
        case 2:
          return y - baseY;
        case 3:
          return baseX - x;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Returns a y value: for sides 0 and 2 the line at outward offset base, for sides 1 and 3 the
     * point at along-side offset x.
     */
    public double lineAt(double x, double base) {
      if (mirrored) {
        switch (this.side) {
          case 0:
            return baseY - base;
          case 1:
            return baseY - x;
          case 2:
            return baseY + base;
          case 3:
            return baseY + x;
          default:
            throw new RuntimeException("Cannot be!");
        }
      }
      switch (this.side) {
        case 0:
          return baseY - base;
        case 1:
          return baseY + x;
        case 2:
          return baseY + base;
        case 3:
          return baseY - x;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    public double axisAt(double base, double height) {
      if (mirrored) {
        switch (this.side) {
          case 0:
            return baseX - base;
          case 1:
            return baseX + height;
          case 2:
            return baseX + base;
          case 3:
            return baseX - height;
          default:
            throw new RuntimeException("Cannot be!");
        }
      }
      switch (this.side) {
        case 0:
          return baseX + base;
        case 1:
          return baseX + height;
        case 2:
          return baseX - base;
        case 3:
          return baseX - height;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }
  }

  /**
   * Twelve PortSides, three per side: index side*3 is the first run counted from one corner,
   * side*3+1 the middle run from the same corner, and side*3+2 the mirrored last run counted from
   * the far corner. Side 0 starts at (x, y), side 1 at (x+width, y), side 2 at (x+width, y+height)
   * and side 3 at (x, y+height), so the first runs go round the box in turn.
   */
  public static class NodeBox {
    public PortSide[] sides = new PortSide[12];
    public NodeList2 pending = new NodeList2();

    private double height;
    private double width;

    public NodeBox(NodeLayout layout) {
      this(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
    }

    public NodeBox(double sx, double sy, double width, double height) {
      sides[0] = new PortSide(sx, sy, 0, false);
      sides[1] = new PortSide(sx, sy, 0, false);
      sides[2] = new PortSide(sx + width, sy, 0, true);

      sides[3] = new PortSide(sx + width, sy, 1, false);
      sides[4] = new PortSide(sx + width, sy, 1, false);
      sides[5] = new PortSide(sx + width, sy + height, 1, true);

      sides[6] = new PortSide(sx + width, sy + height, 2, false);
      sides[7] = new PortSide(sx + width, sy + height, 2, false);
      sides[8] = new PortSide(sx, sy + height, 2, true);

      sides[9] = new PortSide(sx, sy + height, 3, false);
      sides[10] = new PortSide(sx, sy + height, 3, false);
      sides[11] = new PortSide(sx, sy, 3, true);

      this.width = width;
      this.height = height;
    }

    public void resetSides() {
      for (int i = 11; i >= 0; --i) {
        sides[i].reset();
      }
    }

    /**
     * Moves every corner to the layout's current position while keeping offsets, so positions
     * computed before the rows shifted apply at the new place.
     */
    public void setFrom(NodeLayout layout) {
      double sx = layout.getX();
      double sy = layout.getY();
      double nx = sx + layout.getWidth();
      double ny = sy + layout.getHeight();

      sides[0].baseX = sx;
      sides[0].baseY = sy;
      sides[1].baseX = sx;
      sides[1].baseY = sy;
      sides[2].baseX = nx;
      sides[2].baseY = sy;

      sides[3].baseX = nx;
      sides[3].baseY = sy;
      sides[4].baseX = nx;
      sides[4].baseY = sy;
      sides[5].baseX = nx;
      sides[5].baseY = ny;

      sides[6].baseX = nx;
      sides[6].baseY = ny;
      sides[7].baseX = nx;
      sides[7].baseY = ny;
      sides[8].baseX = sx;
      sides[8].baseY = ny;

      sides[9].baseX = sx;
      sides[9].baseY = ny;
      sides[10].baseX = sx;
      sides[10].baseY = ny;
      sides[11].baseX = sx;
      sides[11].baseY = sy;
    }

    /**
     * (4 + index & 3) is (4 + index) & 3, so indexes wrap: -1 becomes 3 and 4 becomes 0.
     */
    public PortSide sideFirst(int index) {
      return sides[(4 + index & 3) * 3];
    }

    public PortSide sideLast(int index) {
      return sides[2 + (4 + index & 3) * 3];
    }

    public PortSide sideBefore(int index) {
      return sides[1 + (4 + index & 3) * 3];
    }

    /**
     * Length of the side: height for sides 1 and 3, width for sides 0 and 2.
     */
    public double height(int index) {
      return (4 + index & 3 & 1) == 1 ? height : width;
    }

    public double maxCursor(int index) {
      int base = (4 + index & 3) * 3;
      return Math.max(sides[base++].cursor, Math.max(sides[base++].cursor, sides[base++].cursor));
    }

    /**
     * Largest minimumSpan of the side's three runs, used for the top and bottom borders of
     * untracked nodes.
     */
    public double maxSpan(int index) {
      int base = (4 + index & 3) * 3;
      return Math.max(sides[base++].minimumSpan(), Math.max(sides[base++].minimumSpan(),
          sides[base++].minimumSpan()));
    }

    /**
     * Largest fullSpan of the side's three runs, used for the left and right borders of untracked
     * nodes and the tracked left and right borders.
     */
    public double maxOffset(int index) {
      int base = (4 + index & 3) * 3;
      return Math.max(sides[base++].fullSpan(), Math.max(sides[base++].fullSpan(),
          sides[base++].fullSpan()));
    }

    public double alignSides(int index) {
      int base = (4 + index & 3) * 3;
      double gap = Math.max(sides[base].gap, Math.max(sides[base + 1].gap, sides[base + 2].gap));
      double end = Math.max(sides[base].cursor + gap,
          Math.max(sides[base + 1].cursor + gap, sides[base + 2].cursor + gap));

      sides[base++].setCursor(end);
      sides[base++].setCursor(end);
      sides[base++].setCursor(end);

      return end;
    }

    public int countSideEdges(int index) {
      int base = (4 + index & 3) * 3;
      return sides[base++].edges.size()
          + sides[base++].edges.size() + sides[base++].edges.size();
    }
  }
}
