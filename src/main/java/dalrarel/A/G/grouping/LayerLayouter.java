/*
 * Lays out a grouped graph from the inside out. Each group with its own layouter is laid out
 * alone, innermost first, and is then sized around its content by a NodeSizer; the core layouter
 * then lays out the top level. Before a pass, edges crossing into the group are redirected to the
 * group node and get port candidates taken from their inner end. After the pass they are
 * reconnected, and the side where each leaves its node is recorded. At the end, moveContents
 * shifts each group's content by how far the group moved since its own pass, and edges joining
 * different passes are straightened or rerouted.
 */
package dalrarel.A.G.grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import dalrarel.shortestpath.ChannelPolicy;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.PointCursor;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.Size;
import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.labeling.PortCost;
import dalrarel.layout.labeling.PortCostMap;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.util.GroupHider;

/**
 * Extends AbstractLayouter. Its core layouter serves the top level, and also every group when no
 * per-group layouter provider is given.
 */
public class LayerLayouter extends AbstractLayouter {
	/**
	 * Key of the node data provider that gives each group its layouter. doLayout takes it off the
	 * graph while the passes run, so no layouter called from here reads it, and re-adds it near
	 * the end.
	 */
	public static final Object GROUP_NODE_LAYOUTER_DPKEY = "y.layout.grouping.RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY";

	/**
	 * Layouter that accepts any graph and changes nothing; RESIZE_MODE refers to it as well.
	 */
	public static final Layouter defaultLayouter = new NullLayouter();

	private static class NullLayouter implements Layouter {
		public boolean canLayout(LayoutGraph graph) {
			return true;
		}

		public void doLayout(LayoutGraph graph) {
		}
	}

	/**
	 * Cost added to each side candidate except the middle one, so the centre of a side is the
	 * cheapest slot.
	 */
	private static final double unitWeight = 1.0D;

	/**
	 * Cost added to a side candidate lying within proximityRange of a place where an already
	 * routed edge leaves the node.
	 */
	private static final double bendPenalty = 10.0D;

	/**
	 * Margin by which containsPoint widens a node box before testing an edge end against it.
	 */
	private static final double tolerance = 0.1D;

	/**
	 * Distance below which isClose treats two coordinates as the same slot. topCandidates also
	 * uses it as the step past which the reserved-slot cursor advances.
	 */
	private static final double proximityRange = 2.0D;

	private LayoutGraph graph;

	/**
	 * Top-left corner of each group taken right after its own pass. getGroupOffset and
	 * moveContents measure later movement against it, and moveContents clears an entry once it has
	 * been used.
	 */
	private NodeMap groupLocations;

	/**
	 * Marks edges whose points moveContents has already shifted, so an edge reached from both ends
	 * is moved once.
	 */
	private EdgeData edgeDone;

	/**
	 * Per node SideSlots: where routed edges leave the node. reassignEndpoints fills it and the
	 * side candidate builders read it.
	 */
	private NodeMap sideSlotMap;

	private boolean routeUnboundEdges = false;

	private boolean portConstraintsEnabled = true;

	/**
	 * Layouter per group, read from GROUP_NODE_LAYOUTER_DPKEY. When it is null, every relevant
	 * group counts as having a layouter, namely the core one.
	 */
	private NodeMap2 groupLayouters;

	private boolean preserveEdgeLayout = false;

	private boolean layoutEmptyGroups = true;

	private Layouter contentLayouter;

	/**
	 * Key under which routeInterEdges publishes the edges joining different passes as a selection
	 * for the content layouter.
	 */
	private Object facadeNode = Layouter.SELECTED_EDGES;

	/**
	 * Computes a group's box from its children after the group's pass. When it is null, the group
	 * node is only reinserted.
	 */
	private NodeSizer innerLayouter;

	/**
	 * This field and the next two hold the group, node id and parent id providers found before the
	 * run. saveGroupKeys takes them off the graph and restoreGroupKeys puts them back.
	 */
	private NodeMap2 oldNodeIdDp;

	private NodeMap2 oldParentIdDp;

	private NodeMap2 oldGroupDp;

	/**
	 * Node centers taken before any pass when preserveEdgeLayout is on. restoreNodeCenters sets
	 * them again before a level is laid out.
	 */
	private NodeMap layoutExtents;

	/**
	 * Edges that assignPortSlots redirected to a group node, mapped to the end node they had
	 * before, one map per end. reassignEndpoints reconnects them.
	 */
	private Map originalSources;

	private Map originalTargets;

	/**
	 * Relative port points of edges with an active port constraint, one map per end. They are
	 * saved before layout and set again by restorePortOffsets.
	 */
	private Map sourcePortOffsets;

	private Map targetPortOffsets;

	/**
	 * Port constraint providers found at the start. They are removed while the candidates derived
	 * from them are in use, then re-added.
	 */
	private NodeMap2 sourcePortConstraints;

	private NodeMap2 targetPortConstraints;

	/**
	 * PortCost providers present before the run; restoreCandidates reinstalls them.
	 */
	private NodeMap2 oldSourceCandidates;

	private NodeMap2 oldTargetCandidates;

	/**
	 * Per edge, NodeList2 copies of the candidates built by prepareCandidates. createCandidates
	 * translates them when the end lies inside a group.
	 */
	private EdgeData sourceCandidateLists;

	private EdgeData targetCandidateLists;

	/**
	 * Per edge candidate collections, published as the PortCost source and target providers.
	 * assignPortSlots overwrites the entries of redirected edges.
	 */
	private EdgeData sourceCandidates;

	private EdgeData targetCandidates;

	/**
	 * Degree of each node at the start. It is the number of slots per side before rounding up to
	 * an odd count.
	 */
	private NodeMap portCounts;

	/**
	 * Per node SegmentSet holding the side candidates last built for that node.
	 */
	private NodeMap segmentSets;

	/**
	 * Per group PortCostMap built by assignPortSlots. It is published under PortCostMap.DP_KEY
	 * only when no provider existed under that key.
	 */
	private NodeMap nodeSides;

	/**
	 * With no core layouter, the top level gets no pass and moveContents is skipped. Groups
	 * without a per-group layouter are then only resized.
	 */
	public LayerLayouter() {
		this(null, new DefaultNodeSizer());
	}

	public LayerLayouter(Layouter coreLayouter) {
		this(coreLayouter, new DefaultNodeSizer());
	}

	/**
	 * A null NodeSizer makes doLayout skip fitting groups around their content.
	 */
	public LayerLayouter(Layouter coreLayouter,
			NodeSizer innerLayouter) {
		setCoreLayouter(coreLayouter);
		this.innerLayouter = innerLayouter;
	}

	public boolean isPreserveEdgeLayout() {
		return this.preserveEdgeLayout;
	}

	public void setPreserveEdgeLayout(boolean preserve) {
		this.preserveEdgeLayout = preserve;
	}

	public boolean isRouteUnboundEdges() {
		return this.routeUnboundEdges;
	}

	public void setRouteUnboundEdges(boolean routeUnboundEdges) {
		this.routeUnboundEdges = routeUnboundEdges;
	}

	public boolean isPortConstraintsEnabled() {
		return this.portConstraintsEnabled;
	}

	public void setPortConstraintsEnabled(boolean usePortConstraints) {
		this.portConstraintsEnabled = usePortConstraints;
	}

	public boolean isLayoutEmptyGroups() {
		return this.layoutEmptyGroups;
	}

	public void setLayoutEmptyGroups(boolean layoutEmptyGroups) {
		this.layoutEmptyGroups = layoutEmptyGroups;
	}

	public Layouter getContentLayouter() {
		return this.contentLayouter;
	}

	public void setContentLayouter(Layouter contentLayouter) {
		this.contentLayouter = contentLayouter;
	}

	public Object getEdgeSelectionKey() {
		return this.facadeNode;
	}

	/**
	 * The key is used as a data provider key in routeInterEdges, so null is rejected.
	 */
	public void setEdgeSelectionKey(Object edgeSelectionKey) {
		if (edgeSelectionKey == null)
			throw new IllegalArgumentException("null");
		this.facadeNode = edgeSelectionKey;
	}

	/**
	 * Accepts any non-null graph; doLayout checks whether the graph is grouped.
	 */
	public boolean canLayout(LayoutGraph graph) {
		return (graph != null);
	}

	/**
	 * Without the per-group provider, every group counts as having a layouter, so each relevant
	 * group gets a pass of its own with the core layouter. With the provider, only groups mapped
	 * to a non-null value get one.
	 */
	private boolean hasGroupLayouter(Node node) {
		if (this.groupLayouters != null)
			return (this.groupLayouters.get(node) != null);
		return true;
	}

	/**
	 * Sets the centers taken by storeCenters for the content of group. It descends into relevant
	 * groups without a layouter of their own, since their content is laid out in the same pass.
	 * Nodes with no stored center are skipped.
	 */
	private void restoreNodeCenters(Node group, GroupMembership recorder) {
		boolean bool = GroupMembership.flowFlag;
		NodeList pending = new NodeList(recorder.getChildren(group));
		while (!pending.isEmpty()) {
			Node node = pending.popNode();
			if (isRelevantGroup(node, recorder) && !hasGroupLayouter(node))
				pending.addAll(recorder.getChildren(node));
			Point2 location = (Point2) this.layoutExtents.get(node);
			if (location == null)
				continue;
			this.graph.setCenter(node, location);
			if (bool)
				break;
		}
	}

	/**
	 * A group node counts only when it has children, unless layoutEmptyGroups is set.
	 */
	private boolean isRelevantGroup(Node n, GroupMembership groupData) {
		return (groupData.isGroupNode(n) && (isLayoutEmptyGroups() || groupData.hasChildren(n)));
	}

	// Maps every node to the nearest enclosing group that has its own layouter.
	private void markOwners(Node group, Object owner, NodeMap ownerMap, GroupMembership rec) {
		boolean bool = GroupMembership.flowFlag;
		NodeCursor cursor = rec.getChildren(group).nodes();
		while (cursor.ok()) {
			Node node = cursor.node();
			ownerMap.set(node, owner);
			// A group with its own layouter becomes the owner of its content; any other group
			// passes its owner down. For example, if G has its own layouter and contains H, which
			// has none and contains n, then both H and n are mapped to G.
			if (isRelevantGroup(node, rec))
				if (hasGroupLayouter(node)) {
					markOwners(node, node, ownerMap, rec);
					if (bool)
						markOwners(node, owner, ownerMap, rec);
				} else {
					markOwners(node, owner, ownerMap, rec);
				}
			cursor.next();
			if (bool)
				break;
		}
	}

	/**
	 * A null node stands for the top level and gets the core layouter, and so does any group when
	 * no per-group provider exists. Otherwise the provider's value is returned, which may be null.
	 */
	private Layouter getLayouter(Node node) {
		if (this.groupLayouters == null || node == null)
			return getCoreLayouter();
		return (Layouter) this.groupLayouters.get(node);
	}

	/**
	 * Builds source and target candidates for every edge through GroupEdgeHelper, narrowed by the
	 * port constraints when they are enabled, and publishes them under the PortCost keys. The
	 * constraint providers are then removed, since their effect is now held in the candidates.
	 * restoreCandidates undoes all of this.
	 */
	private void prepareCandidates() {
		boolean bool = GroupMembership.flowFlag;
		this.sourceCandidateLists = this.graph.createEdgeMap();
		this.targetCandidateLists = this.graph.createEdgeMap();
		this.sourceCandidates = this.graph.createEdgeMap();
		this.targetCandidates = this.graph.createEdgeMap();
		EdgeCursor ec = this.graph.edges();
		boolean bool1 = false;
		while (true) {
			if (ec.ok()) {
				Edge edge = ec.edge();
				Collection collection = GroupEdgeHelper.getCandidates(this.graph, edge, true);
				bool1 = (this.portConstraintsEnabled);
				if (bool)
					break;
				if (bool1)
					collection = GroupEdgeHelper.applyPortConstraints(this.graph, edge, collection, true);
				Collection collection2 = GroupEdgeHelper.getCandidates(this.graph, edge, false);
				if (this.portConstraintsEnabled)
					collection2 = GroupEdgeHelper.applyPortConstraints(this.graph, edge, collection2, false);
				// A self-loop needs candidate lists at both ends, so a missing or empty list is
				// replaced by a fresh one before adjustSelfLoop fills them.
				if (edge.isSelfLoop()) {
					if (collection == null || collection.isEmpty())
						collection = new ArrayList(1);
					if (collection2 == null || collection2.isEmpty())
						collection2 = new ArrayList(1);
					GroupEdgeHelper.adjustSelfLoop(this.graph, edge, collection, collection2);
				}
				this.sourceCandidates.set(edge, collection);
				this.targetCandidates.set(edge, collection2);
				// A NodeList2 copy is kept only for ends that have candidates. createCandidates
				// treats a missing copy as an unbound end.
				if (collection != null)
					this.sourceCandidateLists.set(edge, new NodeList2(collection));
				if (collection2 != null)
					this.targetCandidateLists.set(edge, new NodeList2(collection2));
				ec.next();
				if (!bool)
					continue;
			}
			this.graph.addDataProvider(PortCost.SOURCE_DP_KEY, this.sourceCandidates);
			this.graph.addDataProvider(PortCost.TARGET_DP_KEY, this.targetCandidates);
			if (this.sourcePortConstraints != null && this.portConstraintsEnabled)
				this.graph.removeDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
			if (this.targetPortConstraints == null)
				return;
			bool1 = this.portConstraintsEnabled;
			break;
		}
		if (bool1)
			this.graph.removeDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
	}

	/**
	 * Undoes prepareCandidates. The earlier PortCost providers come back, or the keys are removed
	 * if there were none. The temporary edge maps are disposed, and the port constraint providers
	 * are re-added when they had been taken off.
	 */
	private void restoreCandidates() {
		boolean bool = GroupMembership.flowFlag;
		if (this.oldSourceCandidates != null) {
			this.graph.addDataProvider(PortCost.SOURCE_DP_KEY, this.oldSourceCandidates);
			if (bool)
				this.graph.removeDataProvider(PortCost.SOURCE_DP_KEY);
		} else {
			this.graph.removeDataProvider(PortCost.SOURCE_DP_KEY);
		}
		this.graph.disposeEdgeMap(this.sourceCandidates);
		if (this.oldTargetCandidates != null) {
			this.graph.addDataProvider(PortCost.TARGET_DP_KEY, this.oldTargetCandidates);
			if (bool)
				this.graph.removeDataProvider(PortCost.TARGET_DP_KEY);
		} else {
			this.graph.removeDataProvider(PortCost.TARGET_DP_KEY);
		}
		this.graph.disposeEdgeMap(this.targetCandidates);
		if (this.sourcePortConstraints != null && this.portConstraintsEnabled)
			this.graph.addDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY, this.sourcePortConstraints);
		if (this.targetPortConstraints != null && this.portConstraintsEnabled)
			this.graph.addDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY, this.targetPortConstraints);
		this.graph.disposeEdgeMap(this.sourceCandidateLists);
		this.graph.disposeEdgeMap(this.targetCandidateLists);
	}

	/**
	 * A graph without groups goes straight to the core layouter. For a grouped graph, per-run maps
	 * are set up and every data provider touched is saved. Each group then gets its pass, the top
	 * level follows, and everything is restored before the edges between passes are handled.
	 */
	public void doLayout(LayoutGraph graph) {
		boolean bool = GroupMembership.flowFlag;
		this.graph = graph;
		if (GroupMembership.isGrouped(graph)) {
			this.groupLayouters = graph.getDataProvider(GROUP_NODE_LAYOUTER_DPKEY);
			if (this.groupLayouters != null)
				graph.removeDataProvider(GROUP_NODE_LAYOUTER_DPKEY);
			this.sideSlotMap = graph.createNodeMap();
			NodeCursor cursor = graph.nodes();
			while (cursor.ok()) {
				this.sideSlotMap.set(cursor.node(),
						new SideSlots());
				cursor.next();
				if (bool)
					return;
				if (bool)
					break;
			}
			GroupMembership recorder = new GroupMembership(graph);
			initMaps();
			this.groupLocations = graph.createNodeMap();
			NodeMap ownerMap = graph.createNodeMap();
			// A fresh Object stands for ownership by the top level. collectInterEdges compares
			// owners by identity.
			markOwners(recorder.getRoot(), new Object(), ownerMap, recorder);
			ClusterCollector collector = this.new ClusterCollector(graph,
					recorder);
			this.layoutExtents = graph.createNodeMap();
			// Centers must be taken before any pass moves nodes.
			if (this.preserveEdgeLayout)
				storeCenters();
			// These three steps need initMaps first, which reads the providers they use and
			// creates the maps they fill. savePortOffsets must also come before prepareCandidates,
			// while the port constraint providers are still present.
			saveGroupKeys();
			savePortOffsets();
			prepareCandidates();
			this.portCounts = graph.createNodeMap();
			this.segmentSets = graph.createNodeMap();
			NodeCursor cursor2 = graph.nodes();
			while (true) {
				if (cursor2.ok()) {
					Node groupNode = cursor2.node();
					// Each node starts with its degree as slot count; the candidate builders round
					// it up to an odd number.
					this.portCounts.setInt(groupNode, groupNode.degree());
					this.segmentSets.set(groupNode, new SegmentSet());
					cursor2.next();
					if (bool)
						break;
					continue;
				}
				this.nodeSides = graph.createNodeMap();
				break;
			}
			// An existing PortCostMap provider is left in place; the per-group candidate sets in
			// nodeSides are then not published.
			NodeMap2 oldCandidateSets = graph.getDataProvider(PortCostMap.DP_KEY);
			if (oldCandidateSets == null)
				graph.addDataProvider(PortCostMap.DP_KEY, this.nodeSides);
			this.edgeDone = graph.createEdgeMap();
			NodeList outerGroup = recorder.getDescendants(recorder.getRoot());
			// the descendant list puts each group before its content; reversed, inner groups come first
			outerGroup.reverse();
			ChannelPolicy channelPolicy = ChannelPolicy.get(graph);
			EdgeBend eb2 = outerGroup.firstCell();
			Layouter rootLayouter;
			while (true) {
				if (eb2 != null) {
					Node node = (Node) eb2.getInfo();
					rootLayouter = this;
					if (bool)
						break;
					// Only relevant groups with a layouter get a pass of their own. Other groups
					// are laid out as part of the level that owns them.
					if (isRelevantGroup(node, recorder) && hasGroupLayouter(node)) {
						channelPolicy.check();
						Layouter prevLayouter = getLayouter(node);
						// Restricts the graph, through the collector, to this group's content.
						collector.collectGroupNodes(node);
						if (prevLayouter != null) {
							// Order matters here. Crossing edges are redirected before the
							// layouter runs, and the temporary group keys are cleared right after,
							// so the next pass starts without them.
							assignPortSlots(recorder);
							if (this.preserveEdgeLayout)
								restoreNodeCenters(node, recorder);
							installEdgeMapping(recorder);
							prevLayouter.doLayout(graph);
							clearSideKeys();
						}
						if (this.innerLayouter != null) {
							// The group node is reinserted and given the box its sizer computes
							// around the children.
							Rectangle2D border = groupBounds(node, recorder.getChildren(node));
							graph.reInsertNode(node);
							graph.setSize(node, border.getWidth(),
									border.getHeight());
							graph.setLocation(node, border.getX(),
									border.getY());
							if (bool)
								graph.reInsertNode(node);
						} else {
							graph.reInsertNode(node);
						}
						// The corner is taken after resizing, so later movement of the group by
						// outer passes can be measured and passed on to its content.
						if (prevLayouter != null) {
							NodeLayout nodeLayout = graph.getNodeLayout(node);
							this.groupLocations.set(node,
									new Point2D.Double(nodeLayout.getX(),
											nodeLayout.getY()));
							reassignEndpoints(recorder);
						}
					}
					eb2 = eb2.succ();
					if (!bool)
						continue;
				}
				rootLayouter = getLayouter(null);
				break;
			}
			// Top-level pass, with the same steps as a group pass but using the core layouter.
			collector.collectGroupNodes(recorder.getRoot());
			if (rootLayouter != null) {
				channelPolicy.check();
				assignPortSlots(recorder);
				if (this.preserveEdgeLayout)
					restoreNodeCenters(recorder.getRoot(), recorder);
				installEdgeMapping(recorder);
				rootLayouter.doLayout(graph);
				clearSideKeys();
				reassignEndpoints(recorder);
			}
			collector.finish();
			if (rootLayouter != null)
				moveContents(recorder, recorder.getRoot(), 0.0D, 0.0D);
			graph.disposeEdgeMap(this.edgeDone);
			this.edgeDone = null;
			restoreCandidates();
			restorePortOffsets();
			restoreGroupKeys();
			if (oldCandidateSets == null)
				graph.removeDataProvider(PortCostMap.DP_KEY);
			// The edges joining different passes are found by the owners marked at the start.
			EdgeList edgeList = collectInterEdges(ownerMap);
			straightenInterEdges(edgeList);
			routeInterEdges(graph, edgeList);
			if (this.groupLayouters != null)
				graph.addDataProvider(GROUP_NODE_LAYOUTER_DPKEY, this.groupLayouters);
			graph.disposeNodeMap(this.layoutExtents);
			graph.disposeNodeMap(this.portCounts);
			graph.disposeNodeMap(this.segmentSets);
			graph.disposeNodeMap(this.nodeSides);
			graph.disposeNodeMap(ownerMap);
			graph.disposeNodeMap(this.sideSlotMap);
			graph.disposeNodeMap(this.groupLocations);
			this.groupLocations = null;
			recorder.dispose();
			if (!bool)
				return;
		}
		Layouter coreLayouter = getCoreLayouter();
		if (coreLayouter != null)
			coreLayouter.doLayout(graph);
	}

	/**
	 * Returns the edges whose end nodes have different owners in parentMap, that is, edges laid
	 * out by different passes.
	 */
	private EdgeList collectInterEdges(NodeMap parentMap) {
		boolean bool = GroupMembership.flowFlag;
		EdgeList edgeList = new EdgeList();
		EdgeCursor edgeCursor = this.graph.edges();
		while (edgeCursor.ok()) {
			Edge edge = edgeCursor.edge();
			if (parentMap.get(edge.source()) != parentMap.get(edge.target()))
				edgeList.add(edge);
			edgeCursor.next();
			if (bool)
				break;
		}
		return edgeList;
	}

	/**
	 * Without a content layouter, an edge keeps its route only when both end points lie inside
	 * their node boxes, within tolerance; otherwise its bends are cleared. With a content
	 * layouter, the edges are flagged in a selection under the edge selection key. Any earlier
	 * provider under that key is restored afterwards.
	 */
	protected void routeInterEdges(LayoutGraph graph, EdgeList edgeList) {
		boolean bool = GroupMembership.flowFlag;
		Layouter prevContentLayouter = getContentLayouter();
		if (prevContentLayouter == null) {
			EdgeCursor edgeCursor = edgeList.edges();
			do {
				if (!edgeCursor.ok())
					return;
				Edge edge = edgeCursor.edge();
				NodeLayout sLayout = graph.getNodeLayout(edge.source());
				NodeLayout tLayout = graph.getNodeLayout(edge.target());
				if (!containsPoint(sLayout, graph.getSourcePointAbs(edge))
						|| !containsPoint(tLayout, graph.getTargetPointAbs(edge)))
					GroupPlacer.clearEdgeBends(graph, edge);
				edgeCursor.next();
			} while (!bool);
		}
		NodeMap2 selection = graph.getDataProvider(this.facadeNode);
		EdgeData selectedEdges = DataMapFactory.createEdgeMap();
		EdgeCursor edgeCursor = edgeList.edges();
		while (true) {
			if (edgeCursor.ok()) {
				selectedEdges.setBool(edgeCursor.edge(), true);
				edgeCursor.next();
				if (bool)
					break;
				continue;
			}
			graph.addDataProvider(this.facadeNode, selectedEdges);
			prevContentLayouter.doLayout(graph);
			graph.removeDataProvider(this.facadeNode);
			break;
		}
		if (selection != null)
			graph.addDataProvider(this.facadeNode, selection);
	}

	/**
	 * The test is strict, on the box widened by tolerance on each side. A node at x 10 with width
	 * 20 accepts x values between 9.9 and 30.1, both exclusive.
	 */
	private static boolean containsPoint(NodeLayout nodeEnvelope, Point2 point) {
		return (nodeEnvelope.getX() - tolerance < point.x && nodeEnvelope
				.getX() + nodeEnvelope.getWidth() + tolerance > point
				.x && nodeEnvelope.getY() - tolerance < point.y && nodeEnvelope
				.getY() + nodeEnvelope.getHeight() + tolerance > point.y);
	}

	// Moves the content of a group and the bends of the edges belonging to it by the given offset.
	private void moveContents(GroupMembership rec2, Node group, double dx,
			double dy) {
		boolean bool = GroupMembership.flowFlag;
		EdgeBend eb = rec2.getChildren(group).lastCell();
		while (eb != null) {
			Node node = (Node) eb.getInfo();
			NodeLayout nodeLayout = this.graph.getNodeLayout(node);
			nodeLayout.setLocation(nodeLayout.getX() + dx,
					nodeLayout.getY() + dy);
			EdgeCursor edgeCursor;
			for (edgeCursor = node.edges(); edgeCursor
					.ok(); edgeCursor.next()) {
				Edge edge0 = edgeCursor.edge();
				if (this.edgeDone.getBool(edge0))
					continue;
				Node target = edge0.opposite(node);
				// An edge moves with the child when both ends have this group as parent, or when
				// the other end is represented under the child's parent. edgeDone stops it from
				// being shifted again from its other end.
				if (rec2.getParent(target) == group || rec2
						.getRepresentative(target, rec2.getParent(node)) != null) {
					moveBends(edge0, dx, dy);
					this.edgeDone.setBool(edge0, true);
				}
				if (bool)
					break;
			}
			// For a child group, the edges crossing its border are shifted here too, when neither
			// end is represented in the other end's parent.
			if (isRelevantGroup(node, rec2)) {
				edgeCursor = rec2.getEdgesGoingIn(node).edges();
				while (edgeCursor.ok()) {
					Edge edge1 = edgeCursor.edge();
					if (!this.edgeDone.getBool(edge1)) {
						Node nSource = edge1.source();
						Node nTarget = edge1.target();
						if (rec2.getRepresentative(nSource, rec2.getParent(nTarget)) == null
								&& rec2.getRepresentative(nTarget, rec2.getParent(nSource)) == null) {
							moveBends(edge1, dx, dy);
							this.edgeDone.setBool(edge1, true);
						}
					}
					edgeCursor.next();
					if (bool)
						break;
				}
				edgeCursor = rec2.getEdgesGoingOut(node).edges();
				while (edgeCursor.ok()) {
					Edge edge2 = edgeCursor.edge();
					if (!this.edgeDone.getBool(edge2)) {
						Node nSource = edge2.source();
						Node nTarget = edge2.target();
						if (rec2.getRepresentative(nSource, rec2.getParent(nTarget)) == null
								&& rec2.getRepresentative(nTarget, rec2.getParent(nSource)) == null) {
							moveBends(edge2, dx, dy);
							this.edgeDone.setBool(edge2, true);
						}
					}
					edgeCursor.next();
					if (bool)
						break;
				}
				Point2D.Double point = (Point2D.Double) this.groupLocations
						.get(node);
				// A group with no stored corner was laid out within this level, so its content
				// moves by the same offset. Otherwise the content was laid out where the group
				// stood then, and it moves by the group's current corner minus the stored one,
				// which already includes dx and dy. A group stored at 100,50 and now at 300,80
				// moves its content by 200,30.
				if (point == null) {
					moveContents(rec2, node, dx, dy);
					if (bool) {
						double dx1 = nodeLayout.getX()
								- point.x;
						double dy1 = nodeLayout.getY()
								- point.y;
						moveContents(rec2, node, dx1, dy1);
					}
				} else {
					double dx1 = nodeLayout.getX()
							- point.x;
					double dy1 = nodeLayout.getY()
							- point.y;
					moveContents(rec2, node, dx1, dy1);
				}
				// The entry is cleared so that getGroupOffset reads no stale shift later.
				this.groupLocations.set(node, null);
			}
			eb = eb.pred();
			if (bool)
				break;
		}
	}

	/**
	 * Shifts each point of the edge layout by dx and dy.
	 */
	private void moveBends(Edge edge, double dx, double dy) {
		boolean bool = GroupMembership.flowFlag;
		EdgeLayout edgeLayout = this.graph.getEdgeLayout(edge);
		for (int i = 0; i < edgeLayout.pointCount(); i++) {
			Point2 point = edgeLayout.getPoint(i);
			edgeLayout.setPoint(i, point.x + dx, point.y + dy);
			if (bool)
				break;
		}
	}

	public NodeSizer getNodeSizer() {
		return this.innerLayouter;
	}

	public void setNodeSizer(NodeSizer innerLayouter) {
		this.innerLayouter = innerLayouter;
	}

	/**
	 * Stores every node's center in layoutExtents.
	 */
	private void storeCenters() {
		boolean bool = GroupMembership.flowFlag;
		NodeCursor cursor = this.graph.nodes();
		while (cursor.ok()) {
			Node node = cursor.node();
			this.layoutExtents.set(node, this.graph.getCenter(node));
			cursor.next();
			if (bool)
				break;
		}
	}

	/**
	 * The grouping providers are taken off for the whole run. installEdgeMapping supplies a
	 * reduced grouping for each pass.
	 */
	private void saveGroupKeys() {
		this.oldGroupDp = this.graph.getDataProvider(GroupKeys.GROUP_KEY);
		this.oldNodeIdDp = this.graph.getDataProvider(GroupKeys.NODE_ID_KEY);
		this.oldParentIdDp = this.graph.getDataProvider(GroupKeys.PARENT_ID_KEY);
		this.graph.removeDataProvider(GroupKeys.GROUP_KEY);
		this.graph.removeDataProvider(GroupKeys.NODE_ID_KEY);
		this.graph.removeDataProvider(GroupKeys.PARENT_ID_KEY);
	}

	/**
	 * installEdgeMapping adds the three keys together, so a present group key is taken to mean
	 * that all three are set.
	 */
	private void clearSideKeys() {
		if (this.graph.getDataProvider(GroupKeys.GROUP_KEY) != null) {
			this.graph.removeDataProvider(GroupKeys.GROUP_KEY);
			this.graph.removeDataProvider(GroupKeys.NODE_ID_KEY);
			this.graph.removeDataProvider(GroupKeys.PARENT_ID_KEY);
		}
	}

	/**
	 * Gives a pass the grouping it must handle itself. Relevant groups without their own layouter
	 * are flagged as groups, and their children get that group's id as parent id, read from the
	 * saved node id provider. The keys are installed only when such a group is found, and node ids
	 * are served by delegating to the saved provider.
	 */
	private void installEdgeMapping(GroupMembership rec0) {
		boolean bool = GroupMembership.flowFlag;
		NodeMap groupFlags = DataMapFactory.createNodeMap();
		NodeMap parentIds = DataMapFactory.createNodeMap();
		boolean found = false;
		NodeCursor nodeCursor = this.graph.nodes();
		boolean install;
		while (true) {
			if (nodeCursor.ok()) {
				Node node = nodeCursor.node();
				install = isRelevantGroup(node, rec0);
				if (bool)
					break;
				if (install && !hasGroupLayouter(node)) {
					found = true;
					groupFlags.setBool(node, true);
					NodeCursor nc = rec0.getChildren(node).nodes();
					while (nc.ok()) {
						parentIds.set(nc.node(), this.oldNodeIdDp
								.get(node));
						nc.next();
						if (bool)
							break;
					}
				}
				nodeCursor.next();
				if (!bool)
					continue;
			}
			install = found;
			break;
		}
		if (install) {
			this.graph.addDataProvider(GroupKeys.GROUP_KEY, groupFlags);
			this.graph.addDataProvider(GroupKeys.PARENT_ID_KEY, parentIds);
			this.graph.addDataProvider(GroupKeys.NODE_ID_KEY, new ElementFilter() {
				public Object get(Object origKey) {
					return LayerLayouter.this.oldNodeIdDp
							.get(origKey);
				}
			});
		}
	}

	/**
	 * Puts back the providers that saveGroupKeys read.
	 */
	private void restoreGroupKeys() {
		this.graph.addDataProvider(GroupKeys.GROUP_KEY, this.oldGroupDp);
		this.graph.addDataProvider(GroupKeys.NODE_ID_KEY, this.oldNodeIdDp);
		this.graph.addDataProvider(GroupKeys.PARENT_ID_KEY, this.oldParentIdDp);
	}

	/**
	 * Relative points are saved only for ends whose constraint hasPortConstraint reports as
	 * active.
	 */
	private void savePortOffsets() {
		boolean bool = GroupMembership.flowFlag;
		EdgeCursor edgeCursor = this.graph.edges();
		while (edgeCursor.ok()) {
			Edge edge = edgeCursor.edge();
			if (this.sourcePortConstraints != null && hasPortConstraint(edge,
					this.sourcePortConstraints))
				this.sourcePortOffsets.put(edge,
						this.graph.getSourcePointRel(edge));
			if (this.targetPortConstraints != null && hasPortConstraint(edge, this.targetPortConstraints))
				this.targetPortOffsets.put(edge,
						this.graph.getTargetPointRel(edge));
			edgeCursor.next();
			if (bool)
				break;
		}
	}

	/**
	 * An end point is set back only when compareTo shows that the layout changed it.
	 */
	private void restorePortOffsets() {
		boolean bool = GroupMembership.flowFlag;
		EdgeCursor edgeCursor = this.graph.edges();
		while (edgeCursor.ok()) {
			Edge edge = edgeCursor.edge();
			Point2 portOffset = (Point2) this.sourcePortOffsets.get(edge);
			if (portOffset != null && this.graph.getSourcePointRel(edge)
					.compareTo(portOffset) != 0)
				this.graph.setSourcePointRel(edge, portOffset);
			portOffset = (Point2) this.targetPortOffsets.get(edge);
			if (portOffset != null && this.graph.getTargetPointRel(edge)
					.compareTo(portOffset) != 0)
				this.graph.setTargetPointRel(edge, portOffset);
			edgeCursor.next();
			if (bool)
				break;
		}
	}

	/**
	 * Creates the endpoint and offset maps and reads the port constraint and PortCost providers as
	 * found before the run. prepareCandidates later replaces the PortCost providers on the graph.
	 */
	private void initMaps() {
		this.originalSources = new HashMap();
		this.originalTargets = new HashMap();
		this.sourcePortOffsets = new HashMap();
		this.targetPortOffsets = new HashMap();
		this.sourcePortConstraints = this.graph
				.getDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
		this.targetPortConstraints = this.graph
				.getDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
		this.oldSourceCandidates = this.graph.getDataProvider(PortCost.SOURCE_DP_KEY);
		this.oldTargetCandidates = this.graph.getDataProvider(PortCost.TARGET_DP_KEY);
	}

	/**
	 * A fixed constraint gives one candidate at its own offset, moved by location, which is the
	 * inner end's place relative to the group center. Otherwise each allowed direction adds the
	 * evenly spaced candidates of the side builder that creates candidates with that direction
	 * value, using the constraint's cost as the base.
	 */
	private NodeList2 translateCandidate(PortCost constraint, Point2 location, Edge edge, boolean isSource) {
		NodeList2 nodeList = new NodeList2();
		if (constraint.isFixed()) {
			nodeList
					.add(PortCost.create(constraint.getXOffset() + location.x,
							constraint.getYOffset() + location.y,
							constraint.getDirection(), constraint.getCost()));
			if (!GroupMembership.flowFlag)
				return nodeList;
		}
		Node node = isSource ? edge.source() : edge.target();
		SideSlots sSlots = (SideSlots) this.sideSlotMap.get(node);
		if (constraint.isInDirection(1))
			nodeList.addAll(topCandidates(edge, isSource, location, constraint.getCost(), sSlots.topSlots));
		if (constraint.isInDirection(2))
			nodeList.addAll(bottomCandidates(edge, isSource, location, constraint.getCost(), sSlots.bottomSlots));
		if (constraint.isInDirection(8))
			nodeList.addAll(leftCandidates(edge, isSource, location, constraint.getCost(), sSlots.leftSlots));
		if (constraint.isInDirection(4))
			nodeList.addAll(rightCandidates(edge, isSource, location, constraint.getCost(), sSlots.rightSlots));
		return nodeList;
	}

	/**
	 * Builds candidates on the group for the end of e at n, placed at location relative to the
	 * group center. An end with its own candidates gets them translated. An unbound end gets
	 * candidates on all sides at base cost 1 when routeUnboundEdges is set, and null otherwise,
	 * which assignPortSlots counts as one extra slot.
	 */
	private NodeList2 createCandidates(Node n, Edge e, Point2 location) {
		boolean b = GroupMembership.flowFlag;
		NodeList2 result;
		if (e.target() == n) {
			NodeList2 anchorList = (NodeList2) this.targetCandidateLists
					.get(e);
			if (anchorList != null && !anchorList.isEmpty()) {
				result = new NodeList2();
				Cursor2 cursor = anchorList.cursor();
				while (cursor.ok()) {
					PortCost cost = (PortCost) cursor.current();
					if (b)
						return result;
					result.appendList(translateCandidate(cost, location, e, false));
					cursor.next();
					if (b)
						break;
				}
			} else if (this.routeUnboundEdges) {
				result = allCandidates(e, false, location, 1.0D);
			} else {
				result = null;
			}
		} else if (e.source() == n) {
			NodeList2 anchorList = (NodeList2) this.sourceCandidateLists
					.get(e);
			if (anchorList != null && !anchorList.isEmpty()) {
				result = new NodeList2();
				Cursor2 cursor = anchorList.cursor();
				while (cursor.ok()) {
					PortCost cost = (PortCost) cursor.current();
					if (b)
						return result;
					result.appendList(translateCandidate(cost, location, e, true));
					cursor.next();
					if (b)
						break;
				}
			} else if (this.routeUnboundEdges) {
				result = allCandidates(e, true, location, 1.0D);
			} else {
				result = null;
			}
		} else {
			result = null;
		}
		return result;
	}

	private static Point2 subtract(Point2 a, Point2 b) {
		return new Point2(a.getX() - b.getX(), a.getY()
				- b.getY());
	}

	// Records on which side of the node the edge path leaves its bounds.
	private void registerSlot(NodeRectangle bounds, EdgePath bends,
			SideSlots sideSlots) {
		boolean bool = GroupMembership.flowFlag;
		int i = 0;
		Segment lineSegment = bends.getSegment(i);
		// Segments lying wholly inside the node are skipped. The walk stops at the first segment
		// with an end outside the node, or at the last segment.
		while (i < bends.length() - 1 && bounds
				.contains(lineSegment.getFirstEndPoint())
				&& bounds.contains(lineSegment.getSecondEndPoint())) {
			i++;
			lineSegment = bends.getSegment(i);
			if (bool)
				break;
		}
		if (lineSegment == null)
			return;
		Point2 bendPoint = lineSegment.getFirstEndPoint();
		Point2 topLeft = bounds.getLocation();
		Point2 center = new Point2(
				topLeft.getX() + bounds.getWidth() * 0.5D,
				topLeft.getY() + bounds.getHeight()
						* 0.5D);
		// If the leaving segment starts inside, the slot is where it crosses a side, trying top,
		// bottom, left and right in that order, stored relative to the center. For a 40 by 20 box
		// at 0,0 crossed at 25,0 on top, the slot is 5,-10.
		if (bounds.contains(bendPoint)) {
			Point2 top = new Point2(topLeft.x
					+ bounds.getWidth(), topLeft.y);
			Segment lineSegment1 = new Segment(topLeft, top);
			Point2 intersection = Segment.intersection(lineSegment, lineSegment1);
			if (intersection != null) {
				Point2 localPoint = subtract(intersection, center);
				sideSlots.topSlots.add(localPoint);
				return;
			}

			Point2 bottomLeft = new Point2(topLeft.x,
					topLeft.y + bounds.getHeight());
			Point2 bottomRight = new Point2(
					topLeft.x + bounds.getWidth(),
					topLeft.y + bounds.getHeight());
			Segment lineSegment2 = new Segment(bottomLeft, bottomRight);
			intersection = Segment.intersection(lineSegment, lineSegment2);
			if (intersection != null) {
				Point2 localPoint = subtract(intersection, center);
				sideSlots.bottomSlots.add(localPoint);
				return;
			}

			bottomLeft = new Point2(topLeft.x, topLeft.y);
			bottomRight = new Point2(topLeft.x, topLeft.y
					+ bounds.getHeight());
			Segment lineSegment3 = new Segment(bottomLeft, bottomRight);
			intersection = Segment.intersection(lineSegment, lineSegment3);
			if (intersection != null) {
				Point2 localPoint = subtract(intersection, center);
				sideSlots.leftSlots.add(localPoint);
				return;
			}

			top = new Point2(topLeft.x + bounds.getWidth(),
					topLeft.y);
			bottomRight = new Point2(topLeft.x
					+ bounds.getWidth(),
					topLeft.y + bounds.getHeight());
			Segment lineSegment4 = new Segment(top, bottomRight);
			intersection = Segment.intersection(lineSegment, lineSegment4);
			if (intersection != null) {
				Point2 localPoint = subtract(intersection, center);
				sideSlots.rightSlots.add(localPoint);
				return;
			}

		}
		// A start point outside the box is sorted by the side it lies beyond, top first, and
		// stored relative to the center as it is.
		if (bendPoint.getY() <= topLeft.getY()) {
			Point2 localPoint = subtract(bendPoint, center);
			sideSlots.topSlots.add(localPoint);
			if (!bool)
				return;
		}
		if (bendPoint.getY() >= topLeft.getY() + bounds.getHeight()) {
			Point2 localPoint = subtract(bendPoint, center);
			sideSlots.bottomSlots.add(localPoint);
			if (!bool)
				return;
		}
		if (bendPoint.getX() <= topLeft.getX()) {
			Point2 localPoint = subtract(bendPoint, center);
			sideSlots.leftSlots.add(localPoint);
			if (!bool)
				return;
		}
		if (bendPoint.getX() >= topLeft.getX() + bounds.getWidth()) {
			Point2 localPoint = subtract(bendPoint, center);
			sideSlots.rightSlots.add(localPoint);
		}
	}

	/**
	 * The target end's path is reversed so that registerSlot walks away from the node whose slot
	 * it records.
	 */
	private void registerEdgeSlot(Edge edge, boolean isSource, EdgePath bends) {
		Node node = isSource ? edge.source() : edge.target();
		SideSlots sSlots = (SideSlots) this.sideSlotMap.get(node);
		NodeRectangle bounds = this.graph.getRectangle(node);
		if (!isSource)
			bends = bends.reverse();
		registerSlot(bounds, bends, sSlots);
	}

	/**
	 * True when x and y differ by less than proximityRange: 1 and 2.9 are close, 1 and 3 are not.
	 */
	private boolean isClose(double x, double y) {
		return (x + proximityRange > y && x - proximityRange < y);
	}

	/**
	 * Builds candidates along the top side of e's end node, moved by offset, and stores them as
	 * that node's top segments. The slot count is the degree rounded up to odd, so one slot sits
	 * at the center. Width 60 and degree 2 give 3 slots at x -15, 0 and 15, costing addCost+1,
	 * addCost and addCost+1. A slot near a reserved exit costs bendPenalty more.
	 */
	private NodeList2 topCandidates(Edge e, boolean isSource, Point2 offset, double addCost, NodeList2 reserved) {
		boolean b = GroupMembership.flowFlag;
		NodeList2 result = new NodeList2();
		SegmentSet nodeSegments = (SegmentSet) (isSource
				? this.segmentSets.get(e.source())
				: this.segmentSets.get(e.target()));
		int len = -1;
		if (isSource) {
			len = this.portCounts.getInt(e.source());
			len += len % 2 == 0 ? 1 : 0;
			if (b) {
				len = this.portCounts.getInt(e.target());
				len += len % 2 == 0 ? 1 : 0;
			}
		} else {
			len = this.portCounts.getInt(e.target());
			len += len % 2 == 0 ? 1 : 0;
		}
		Size size = isSource ? this.graph.getSize(e.source()) : this.graph.getSize(e.target());
		Cursor2 reservedCur = reserved.cursor();
		double nextReserved = Double.MAX_VALUE;
		if (reservedCur.ok())
			nextReserved = ((Point2) reservedCur.current()).getX();
		double ys = -size.getHeight() / 2.0D;
		double xs = -size.getWidth() / 2.0D;
		double delta = size.getWidth() / (len + 1);
		int ax = (len - 1) / 2;
		int i = 0;
		do {
			if (i >= len)
				break;
			double x = xs + delta * (i + 1);
			// The reserved cursor only moves forward, to the first reserved x that is no more than
			// proximityRange behind the candidate.
			while (x > nextReserved + proximityRange) {
				reservedCur.next();
				if (reservedCur.ok()) {
					nextReserved = ((Point2) reservedCur.current()).getX();
				} else
					nextReserved = Double.MAX_VALUE;
				if (b)
					break;
			}
			double finalCost = addCost;
			if (i != ax)
				finalCost += unitWeight;
			if (isClose(x, nextReserved))
				finalCost += bendPenalty;
			PortCost portCost = PortCost.create(x + offset.x,
					ys + offset.y, 1, finalCost);
			result.add(portCost);
			i++;
		} while (!b);
		if (nodeSegments != null)
			nodeSegments.topSegments = result;
		return result;
	}

	/**
	 * Bottom-side counterpart of topCandidates: slots lie at y plus half the height, with
	 * direction value 2.
	 */
	private NodeList2 bottomCandidates(Edge e, boolean isSource, Point2 offset, double addCost, NodeList2 reserved) {
		boolean bool = GroupMembership.flowFlag;
		NodeList2 result = new NodeList2();
		SegmentSet nodeSegments = (SegmentSet) (isSource
				? this.segmentSets.get(e.source())
				: this.segmentSets.get(e.target()));
		int len = -1;
		if (isSource) {
			len = this.portCounts.getInt(e.source());
			len += len % 2 == 0 ? 1 : 0;
			if (bool) {
				len = this.portCounts.getInt(e.target());
				len += len % 2 == 0 ? 1 : 0;
			}
		} else {
			len = this.portCounts.getInt(e.target());
			len += len % 2 == 0 ? 1 : 0;
		}
		Size size = isSource ? this.graph.getSize(e.source()) : this.graph.getSize(e.target());
		Cursor2 reservedCur = reserved.cursor();
		double nextReserved = Double.MAX_VALUE;
		if (reservedCur.ok())
			nextReserved = ((Point2) reservedCur.current()).getX();
		double ys = size.getHeight() / 2.0D;
		double xs = -size.getWidth() / 2.0D;
		double delta = size.getWidth() / (len + 1);
		int ax = (len - 1) / 2;
		int i = 0;
		do {
			if (i >= len)
				break;
			double x = xs + delta * (i + 1);
			while (x > nextReserved + 2.0D) {
				reservedCur.next();
				if (reservedCur.ok()) {
					nextReserved = ((Point2) reservedCur.current()).getX();
				} else
					nextReserved = Double.MAX_VALUE;
				if (bool)
					break;
			}
			double finalCost = addCost;
			if (i != ax)
				finalCost += 1.0D;
			if (isClose(x, nextReserved))
				finalCost += 10.0D;
			PortCost portCost = PortCost.create(x + offset.x,
					ys + offset.y, 2, finalCost);
			result.add(portCost);
			i++;
		} while (!bool);
		if (nodeSegments != null)
			nodeSegments.bottomSegments = result;
		return result;
	}

	/**
	 * Same scheme on the left side. Slots are spread over the height at x minus half the width,
	 * reserved positions are compared by y, and the direction value is 8.
	 */
	private NodeList2 leftCandidates(Edge e, boolean isSource, Point2 offset, double addCost, NodeList2 reserved) {
		boolean bool = GroupMembership.flowFlag;
		NodeList2 result = new NodeList2();
		SegmentSet nodeSegments = (SegmentSet) (isSource
				? this.segmentSets.get(e.source())
				: this.segmentSets.get(e.target()));
		int len = -1;
		if (isSource) {
			len = this.portCounts.getInt(e.source());
			len += len % 2 == 0 ? 1 : 0;
			if (bool) {
				len = this.portCounts.getInt(e.target());
				len += len % 2 == 0 ? 1 : 0;
			}
		} else {
			len = this.portCounts.getInt(e.target());
			len += len % 2 == 0 ? 1 : 0;
		}
		Size size = isSource ? this.graph.getSize(e.source()) : this.graph.getSize(e.target());
		Cursor2 reservedCur = reserved.cursor();
		double nextReserved = Double.MAX_VALUE;
		if (reservedCur.ok())
			nextReserved = ((Point2) reservedCur.current()).getY();
		double x = -size.getHeight() / 2.0D;
		double y = -size.getWidth() / 2.0D;
		double delta = size.getHeight() / (len + 1);
		int ax = (len - 1) / 2;
		int i = 0;
		do {
			if (i >= len)
				break;
			double y0 = x + delta * (i + 1);
			while (y0 > nextReserved + 2.0D) {
				reservedCur.next();
				if (reservedCur.ok()) {
					nextReserved = ((Point2) reservedCur.current()).getY();
				} else
					nextReserved = Double.MAX_VALUE;
				if (bool)
					break;
			}
			double finalCost = addCost;
			if (i != ax)
				finalCost += 1.0D;
			if (isClose(y0, nextReserved))
				finalCost += 10.0D;
			PortCost portCost = PortCost.create(y + offset.x,
					y0 + offset.y, 8, finalCost);
			result.add(portCost);
			i++;
		} while (!bool);
		if (nodeSegments != null)
			nodeSegments.leftSegments = result;
		return result;
	}

	/**
	 * Right-side counterpart of leftCandidates: slots lie at x plus half the width, with direction
	 * value 4.
	 */
	private NodeList2 rightCandidates(Edge e, boolean isSource, Point2 offset, double addCost, NodeList2 reserved) {
		boolean bool = GroupMembership.flowFlag;
		NodeList2 result = new NodeList2();
		SegmentSet nodeSegments = (SegmentSet) (isSource
				? this.segmentSets.get(e.source())
				: this.segmentSets.get(e.target()));
		int len = -1;
		if (isSource) {
			len = this.portCounts.getInt(e.source());
			len += len % 2 == 0 ? 1 : 0;
			if (bool) {
				len = this.portCounts.getInt(e.target());
				len += len % 2 == 0 ? 1 : 0;
			}
		} else {
			len = this.portCounts.getInt(e.target());
			len += len % 2 == 0 ? 1 : 0;
		}
		Size size = isSource ? this.graph.getSize(e.source()) : this.graph.getSize(e.target());
		Cursor2 reservedCur = reserved.cursor();
		double nextReserved = Double.MAX_VALUE;
		if (reservedCur.ok())
			nextReserved = ((Point2) reservedCur.current()).getY();
		double x = -size.getHeight() / 2.0D;
		double y = size.getWidth() / 2.0D;
		double delta = size.getHeight() / (len + 1);
		int ax = (len - 1) / 2;
		int i = 0;
		do {
			if (i >= len)
				break;
			double y0 = x + delta * (i + 1);
			while (y0 > nextReserved + 2.0D) {
				reservedCur.next();
				if (reservedCur.ok()) {
					nextReserved = ((Point2) reservedCur.current()).getY();
				} else
					nextReserved = Double.MAX_VALUE;
				if (bool)
					break;
			}
			double finalCost = addCost;
			if (i != ax)
				finalCost += 1.0D;
			if (isClose(y0, nextReserved))
				finalCost += 10.0D;
			PortCost portCost = PortCost.create(y + offset.x,
					y0 + offset.y, 4, finalCost);
			result.add(portCost);
			i++;
		} while (!bool);
		if (nodeSegments != null)
			nodeSegments.rightSegments = result;
		return result;
	}

	/**
	 * Runs all four side builders, which store their lists in the node's SegmentSet, then returns
	 * those lists joined. Returns null only when the node has no SegmentSet.
	 */
	private NodeList2 allCandidates(Edge e, boolean isSource, Point2 offset, double addCost) {
		Node node = isSource ? e.source() : e.target();
		SideSlots sideSlots = (SideSlots) this.sideSlotMap.get(node);
		topCandidates(e, isSource, offset, addCost,
				sideSlots.topSlots);
		bottomCandidates(e, isSource, offset, addCost,
				sideSlots.bottomSlots);
		leftCandidates(e, isSource, offset, addCost,
				sideSlots.leftSlots);
		rightCandidates(e, isSource, offset, addCost,
				sideSlots.rightSlots);
		SegmentSet nodeLocation = (SegmentSet) (isSource
				? this.segmentSets.get(e.source())
				: this.segmentSets.get(e.target()));
		if (nodeLocation != null)
			return nodeLocation.combinedSegments();
		return null;
	}

	/**
	 * Base candidates of a group: len slots per side, rounded up to odd, on all four sides and
	 * without cost, relative to the center; len 0 gives an empty map. For a 40 by 20 node and len
	 * 1, the candidates are top 0,-10, bottom 0,10, left -20,0 and right 20,0.
	 */
	private PortCostMap createCandidateSet(Node n, int len) {
		boolean bool = GroupMembership.flowFlag;
		PortCostMap result = new PortCostMap();
		if (len == 0)
			return result;
		Size size = this.graph.getSize(n);
		len += len % 2 == 0 ? 1 : 0;
		double xs = -size.getHeight() / 2.0D;
		double ys = -size.getWidth() / 2.0D;
		double delta = size.getWidth() / (len + 1);
		int i = 0;
		while (true) {
			if (i < len) {
				double x = ys + delta * (i + 1);
				PortCost upperCost = PortCost.create(x, xs, 1);
				result.add(upperCost);
				PortCost lowerCost = PortCost.create(x, -xs, 2);
				result.add(lowerCost);
				i++;
				if (bool)
					break;
				continue;
			}
			delta = size.getHeight() / (len + 1);
			break;
		}
		i = 0;
		do {
			if (i >= len)
				break;
			double y = xs + delta * (i + 1);
			PortCost leftCost = PortCost.create(ys, y, 8);
			result.add(leftCost);
			if (bool)
				return result;
			PortCost rightCost = PortCost.create(-ys, y, 4);
			result.add(rightCost);
			i++;
		} while (!bool);
		return result;
	}

	// Redirects edges that cross a group border to the group node and collects port candidates for the group.
	private void assignPortSlots(GroupMembership rec3) {
		boolean bool = GroupMembership.flowFlag;
		NodeCursor nc = this.graph.nodes();
		while (nc.ok()) {
			Node group = nc.node();
			NodeList2 slots = new NodeList2();
			if (isRelevantGroup(group, rec3) && hasGroupLayouter(group)) {
				// Only groups due for a pass of their own are handled. len starts at the degree
				// and grows by one for each redirected end that has no candidates.
				Point2 groupLocation = this.graph.getCenter(group);
				int len = group.degree();
				EdgeCursor edgeCur = rec3.getEdgesGoingIn(group).edges();
				while (edgeCur.ok()) {
					Edge edge = edgeCur.edge();
					// Edges already ending at the group need nothing. For other edges, the inner
					// end's place relative to the group center, corrected by the shift of the
					// groups in between, locates its candidates.
					if (edge.target() != group) {
						Point2 orthoLocation = this.graph.getCenter(edge.target());
						Point2 delta = new Point2(
								orthoLocation.x - groupLocation.x,
								orthoLocation.y - groupLocation.y);
						// With a visible outer end, the edge is redirected at once and reinserted
						// if hidden. With a hidden outer end, it is redirected only when that
						// end's representative in the group's parent is visible.
						if (edge.source().getGraph() != null) {
							this.originalTargets.put(edge, edge.target());
							Point2 edgeEndpoint = this.graph.getTargetPointAbs(edge);
							Point2 offset = getAccumulatedOffset(rec3, edge.target(), group);
							delta = Point2.add(offset, delta);
							NodeList2 portExt = createCandidates(edge.target(), edge, delta);
							if (portExt != null) {
								this.targetCandidates.set(edge, portExt);
								slots.addAll(portExt);
								if (bool)
									len++;
							} else {
								len++;
							}
							// The end point keeps its absolute place, moved by the same shift that
							// was applied to the candidates.
							reconnectEdge(edge, edge.source(), group);
							this.graph.setTargetPointAbs(edge,
									new Point2(
											edgeEndpoint.x + offset.x,
											edgeEndpoint.y + offset.y));
							if (edge.getGraph() == null)
								this.graph.reInsertEdge(edge);
						} else {
							Node parentGroup = rec3.getRepresentative(edge.source(), rec3.getParent(group));
							if (parentGroup != null && parentGroup.getGraph() != null) {
								this.originalTargets.put(edge, edge.target());
								Point2 edgeEndpoint = this.graph.getTargetPointAbs(edge);
								Point2 offset = getAccumulatedOffset(rec3, edge.target(), group);
								delta = Point2.add(offset, delta);
								NodeList2 portExt = createCandidates(edge.target(), edge, delta);
								if (portExt != null) {
									this.targetCandidates.set(edge, portExt);
									slots.addAll(portExt);
									if (bool)
										len++;
								} else {
									len++;
								}
								reconnectEdge(edge, edge.source(), group);
								this.graph.setTargetPointAbs(edge,
										new Point2(
												edgeEndpoint.x + offset.x,
												edgeEndpoint.y + offset.y));
							}
						}
					}
					edgeCur.next();
					if (bool)
						break;
				}
				// Outgoing edges are handled in the same way, using their source end.
				edgeCur = rec3.getEdgesGoingOut(group).edges();
				while (edgeCur.ok()) {
					Edge edge = edgeCur.edge();
					if (edge.source() != group) {
						Point2 orthoLocation = this.graph.getCenter(edge.source());
						Point2 delta = new Point2(
								orthoLocation.x - groupLocation.x,
								orthoLocation.y - groupLocation.y);
						if (edge.target().getGraph() != null) {
							this.originalSources.put(edge, edge.source());
							Point2 edgeEndpoint = this.graph.getSourcePointAbs(edge);
							Point2 offset = getAccumulatedOffset(rec3, edge.source(), group);
							delta = Point2.add(offset, delta);
							NodeList2 portExt = createCandidates(edge.source(), edge, delta);
							if (portExt != null) {
								this.sourceCandidates.set(edge, portExt);
								slots.addAll(portExt);
								if (bool)
									len++;
							} else {
								len++;
							}
							reconnectEdge(edge, group, edge.target());
							this.graph.setSourcePointAbs(edge,
									new Point2(
											edgeEndpoint.x + offset.x,
											edgeEndpoint.y + offset.y));
							if (edge.getGraph() == null)
								this.graph.reInsertEdge(edge);
						} else {
							Node parentGroup = rec3.getRepresentative(edge.target(), rec3.getParent(group));
							if (parentGroup != null && parentGroup.getGraph() != null) {
								this.originalSources.put(edge, edge.source());
								Point2 edgeEndpoint = this.graph.getSourcePointAbs(edge);
								Point2 offset = getAccumulatedOffset(rec3, edge.source(), group);
								delta = Point2.add(offset, delta);
								NodeList2 portExt = createCandidates(edge.source(), edge, delta);
								if (portExt != null) {
									this.sourceCandidates.set(edge, portExt);
									slots.addAll(portExt);
									if (bool)
										len++;
								} else {
									len++;
								}
								reconnectEdge(edge, group, edge.target());
								this.graph.setSourcePointAbs(edge,
										new Point2(
												edgeEndpoint.x + offset.x,
												edgeEndpoint.y + offset.y));
							}
						}
					}
					edgeCur.next();
					if (bool)
						break;
				}
				// The group gets a candidate map only when some redirected end produced
				// candidates. The map holds the base side slots plus those candidates.
				if (!slots.isEmpty()) {
					PortCostMap newSlots = createCandidateSet(group, len);
					Cursor2 portCur = slots.cursor();
					while (portCur.ok()) {
						newSlots.add((PortCost) portCur.current());
						portCur.next();
						if (bool)
							break;
					}
					this.nodeSides.set(group, newSlots);
				}
			}
			nc.next();
			if (bool)
				break;
		}
	}

	// Changes the end nodes of an edge, temporarily reinserting hidden elements.
	private void reconnectEdge(Edge edge, Node s, Node t) {
		Node sourceNode = edge.source();
		boolean removedSource = false;
		if (sourceNode.getGraph() == null) {
			this.graph.reInsertNode(sourceNode);
			removedSource = true;
		}
		Node targetNode = edge.target();
		boolean removedTarget = false;
		if (targetNode.getGraph() == null) {
			this.graph.reInsertNode(targetNode);
			removedTarget = true;
		}
		boolean removedBend = false;
		if (edge.getGraph() == null) {
			this.graph.reInsertEdge(edge);
			removedBend = true;
		}
		// Hidden old end nodes and a hidden edge are reinserted only for the change and hidden
		// again right after, so they keep their visibility.
		this.graph.changeEdge(edge, s, t);
		if (removedBend)
			this.graph.hideEdge(edge);
		if (removedSource)
			this.graph.hideNode(sourceNode);
		if (removedTarget)
			this.graph.hideNode(targetNode);
	}

	/**
	 * Returns a copy of the path with delta subtracted from every point; a null delta counts as
	 * zero.
	 */
	private static EdgePath translatePath(EdgePath bends, Point2 delta) {
		boolean bool = GroupMembership.flowFlag;
		if (delta == null)
			delta = new Point2(0.0D, 0.0D);
		Point2[] arrayOfPoint = new Point2[bends.length()];
		int i = 0;
		PointCursor pointCursor = bends.points();
		while (pointCursor.ok()) {
			Point2 point = pointCursor.point();
			arrayOfPoint[i++] = new Point2(point.x - delta.x, point.y - delta.y);
			pointCursor.next();
			if (bool)
				break;
		}
		return new EdgePath(arrayOfPoint);
	}

	// Reconnects redirected edges to their original end nodes.
	private void reassignEndpoints(GroupMembership rec1) {
		boolean bool = GroupMembership.flowFlag;
		EdgeCursor cur;
		// The edges are copied first, since reconnecting and hiding change the graph while it is
		// being walked.
		EdgeList edges = new EdgeList(this.graph.edges());
		for (cur = edges.edges(); cur.ok(); cur.next()) {
			Edge edge = cur.edge();
			Node source = (Node) this.originalSources.get(edge);
			if (source != null) {
				Point2 oldEndpoint = this.graph.getSourcePointAbs(edge);
				// delta sums the shifts of the groups between the original end and the group the
				// edge was redirected to. The path and the end point are moved back by delta
				// before the original end's exit slot is recorded.
				Point2 delta = getAccumulatedOffset(rec1, source,
						rec1.getParent(edge.source()));
				EdgePath bends = translatePath(this.graph.getPath(edge), delta);
				reconnectEdge(edge, source, edge.target());
				this.graph.setSourcePointAbs(edge, new Point2(oldEndpoint.x
						- delta.x, oldEndpoint.y
						- delta.y));
				registerEdgeSlot(edge, true, bends);
				if (edge.getGraph() != null) {
					this.graph.hideEdge(edge);
					if (bool)
						registerEdgeSlot(edge, true, translatePath(this.graph.getPath(edge), null));
				}
			} else {
				// An edge that was not redirected records its exit at its current source as it
				// stands.
				registerEdgeSlot(edge, true, translatePath(this.graph.getPath(edge), null));
			}
			if (bool)
				break;
		}
		for (cur = edges.edges(); cur.ok(); cur.next()) {
			Edge edge = cur.edge();
			Node target = (Node) this.originalTargets.get(edge);
			if (target != null) {
				Point2 oldEndpoint = this.graph.getTargetPointAbs(edge);
				Point2 delta = getAccumulatedOffset(rec1, target,
						rec1.getParent(edge.target()));
				EdgePath bends = translatePath(this.graph.getPath(edge), delta);
				reconnectEdge(edge, edge.source(), target);
				this.graph.setTargetPointAbs(edge, new Point2(oldEndpoint.x
						- delta.x, oldEndpoint.y
						- delta.y));
				registerEdgeSlot(edge, false, bends);
				if (edge.getGraph() != null) {
					this.graph.hideEdge(edge);
					if (bool)
						registerEdgeSlot(edge, false, translatePath(this.graph.getPath(edge), null));
				}
			} else {
				registerEdgeSlot(edge, false, translatePath(this.graph.getPath(edge), null));
			}
			if (bool)
				break;
		}
	}

	/**
	 * A missing constraint counts as none; otherwise only an active one counts.
	 */
	private boolean hasPortConstraint(Edge e, NodeMap2 constraints) {
		LabelPosition elc = (LabelPosition) constraints.get(e);
		if (elc != null)
			return elc.isActive();
		return false;
	}

	/**
	 * How far the node's top-left corner has moved since groupLocations stored it, or zero when
	 * nothing is stored. Stored at 100,50 and now at 130,40 gives 30,-10.
	 */
	private Point2 getGroupOffset(Node node) {
		Point2 offset = null;
		NodeLayout nLayout = this.graph.getNodeLayout(node);
		if (this.groupLocations != null) {
			Point2D.Double prevLoc = (Point2D.Double) this.groupLocations.get(node);
			if (prevLoc != null) {
				offset = new Point2(nLayout.getX() - prevLoc.x,
						nLayout.getY() - prevLoc.y);
			}
		}
		return (offset != null) ? offset : new Point2();
	}

	/**
	 * Sums getGroupOffset over the ancestors of n, starting at its parent and stopping before top.
	 * For n inside H inside G, with top G, only H's shift counts. Returns zero when groupLocations
	 * is not set.
	 */
	private Point2 getAccumulatedOffset(GroupMembership rec, Node n, Node top) {
		boolean bool = GroupMembership.flowFlag;
		Point2 result = new Point2();
		if (this.groupLocations != null) {
			n = rec.getParent(n);
			while (n != null && n != top) {
				Point2 delta = getGroupOffset(n);
				result = Point2.add(result, delta);
				n = rec.getParent(n);
				if (bool)
					break;
			}
		}
		return result;
	}

	/**
	 * Candidate lists last built on each side of one node. combinedSegments joins them in the
	 * order top, bottom, left, right, skipping sides not built.
	 */
	static class SegmentSet {
		NodeList2 topSegments = null;

		NodeList2 bottomSegments = null;

		NodeList2 leftSegments = null;

		NodeList2 rightSegments = null;

		public NodeList2 combinedSegments() {
			NodeList2 result = new NodeList2();
			if (this.topSegments != null)
				result.addAll(this.topSegments);
			if (this.bottomSegments != null)
				result.addAll(this.bottomSegments);
			if (this.leftSegments != null)
				result.addAll(this.leftSegments);
			if (this.rightSegments != null)
				result.addAll(this.rightSegments);
			return result;
		}
	}

	/**
	 * Exit points of routed edges per side, relative to the node center. They act as reserved
	 * positions that raise the cost of nearby candidates.
	 */
	static class SideSlots {
		NodeList2 topSlots = new NodeList2();

		NodeList2 bottomSlots = new NodeList2();

		NodeList2 leftSlots = new NodeList2();

		NodeList2 rightSlots = new NodeList2();
	}

	/**
	 * Restricts the graph to one level per pass through a GroupHider; finish disposes the hider at
	 * the end.
	 */
	class ClusterCollector {
		private GroupMembership layoutGraph;

		private GroupHider recorder;

		ClusterCollector(GraphFlags clusters, GroupMembership membership) {
			this.layoutGraph = membership;
			this.recorder = new GroupHider(clusters);
		}

		/**
		 * Collects the group's children, descending through relevant groups that have no layouter
		 * of their own. A nested group with its own layouter is kept as a single node and its
		 * content is left out, since its pass is done. The collected nodes are handed to the hider
		 * to isolate.
		 */
		public void collectGroupNodes(Node group) {
			boolean bool = GroupMembership.flowFlag;
			this.recorder.reset();
			if (group == null || LayerLayouter.this.hasGroupLayouter(group)) {
				NodeList nodes = new NodeList();
				NodeList childNodes = new NodeList(this.layoutGraph.getChildren(group));
				while (!childNodes.isEmpty()) {
					Node node = childNodes.popNode();
					nodes.add(node);
					if (LayerLayouter.this.isRelevantGroup(node, this.layoutGraph)) {
						if (!bool) {
							boolean hasLayouter = LayerLayouter.this.hasGroupLayouter(node);
							if (hasLayouter)
								continue;
							childNodes.addAll(this.layoutGraph.getChildren(node));
							if (bool)
								continue;
						}
					}
				}
				this.recorder.isolate(nodes, true);
			} else {
				this.recorder.isolate(group, false);
			}
		}

		public void finish() {
			this.recorder.dispose();
		}
	}

	/** A core that changes nothing: the layouter then only fits the groups around their content. */
	public static final Layouter RESIZE_MODE = defaultLayouter;

	private boolean strict = true;

	private boolean treeLayoutEnabled = false;

	/**
	 * Strict (the default): a group's box becomes exactly the box its sizer computes. Otherwise a
	 * group keeps at least its current width and height, around the centre of the computed box.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public boolean isStrict() {
		return this.strict;
	}

	public void setBoundsProvider(NodeSizer sizer) {
		setNodeSizer(sizer);
	}

	/**
	 * With tree layout on, the edges between nodes laid out by different layouters run straight
	 * from end to end: the route that the outer level gave them at the group border is dropped.
	 */
	public void setTreeLayoutEnabled(boolean enabled) {
		this.treeLayoutEnabled = enabled;
	}

	public boolean isTreeLayoutEnabled() {
		return this.treeLayoutEnabled;
	}

	/**
	 * Non-strict example: a computed box of 80 by 40 centered at 100,50, for a group now 120 by
	 * 30, gives 120 by 40 at 40,30.
	 */
	private Rectangle2D groupBounds(Node group, NodeList children) {
		Rectangle2D r = this.innerLayouter.computeBounds(this.graph, group, children);
		if (!this.strict) {
			double w = Math.max(r.getWidth(), this.graph.getWidth(group));
			double h = Math.max(r.getHeight(), this.graph.getHeight(group));
			r = new Rectangle2D.Double(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h);
		}
		return r;
	}

	private void straightenInterEdges(EdgeList edges) {
		if (this.treeLayoutEnabled) {
			for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
				this.graph.clearPoints(ec.edge());
			}
		}
	}
}
