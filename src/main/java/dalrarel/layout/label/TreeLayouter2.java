/*
 * Lays out tree-shaped graphs by one of two paths, chosen in doLayoutCore after it checks that the
 * graph can be laid out as a tree. When no setting or graph property needs special handling, it
 * runs a SimpleTreeLayouter followed by an OrthogonalLayouter. Otherwise prepareGraph registers a
 * placer, a child comparator and a port assignment for each node as data providers, directs the
 * edges to pick them, restores the edges, runs a TreeLayouter delegate and then removes what it
 * registered. EdgePlacer computes port points relative to node bounds, and HiddenEdgeTreeLayouter
 * adjusts node and subtree shapes when labels at nodes are on. Settings live in fields read at
 * layout time, except the label flags, which reconfigure the label layouter as soon as they are
 * set.
 */
package dalrarel.layout.label;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import dalrarel.graph.base.GraphException;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.CopiedLayoutGraph;
import dalrarel.layout.labeling.GenericLabelLayouter;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelLayoutInfo;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.labeling.OrthogonalLayouter;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.A.G.grouping.GroupNodeHider;
import dalrarel.shortestpath.GraphHelper;

public class TreeLayouter2 extends AbstractGroupLayouter {

	/**
	 * setRootPolicy validates against the NODE_ALIGN_* values further down, not against these
	 * constants.
	 */
	public static final int ROOT_POLICY_CENTER = 0;
	public static final int ROOT_POLICY_LEFT   = 1;
	public static final int ROOT_POLICY_RIGHT  = 2;
	public static final int ROOT_POLICY_TOP    = 3;

	public static final int ROUTING_STYLE_STRAIGHT = 0;
	public static final int ROUTING_STYLE_ORTHOGONAL = 1;

	/**
	 * Defaults for edgeLabelRatio and nodeLabelRatio; needsPreprocessing compares against them, so
	 * setting either ratio to another value can force the prepared path.
	 */
	static final double LABEL_RATIO_MIN = 0.3d;
	static final double LABEL_RATIO_MAX = 0.5d;

	public static final byte NODE_ALIGN_NONE   = (byte) 0;
	public static final byte NODE_ALIGN_TOP    = (byte) 1;
	public static final byte NODE_ALIGN_BOTTOM = (byte) 2;
	public static final byte NODE_ALIGN_LEFT   = (byte) 3;
	public static final byte NODE_ALIGN_RIGHT  = (byte) 4;
	public static final byte NODE_ALIGN_CENTER = (byte) 5;

	/**
	 * Holds one of the six NODE_ALIGN_* values; prepareGraph uses it to choose each node's placer.
	 */
	private byte rootPolicy;

	private Comparator comparator;
	private boolean orientationEnabled;

	private int childSortMode;
	private int rootSelectionMode;

	private boolean groupNodeHidingDisabled;

	private double minNodeDistance;
	private double levelDistance;

	private boolean labelsAtEdges;
	private boolean labelsAtNodes;
	private double edgeLabelRatio;
	private double nodeLabelRatio;

	/**
	 * Compared by reference with IDENTITY in needsPreprocessing; any other matrix forces the
	 * prepared path and is passed to both ChildOrdering instances.
	 */
	private AbstractLabelPlacer.Matrix edgeRouting;

	// constructors ===================================================================================================

	public TreeLayouter2() {

		this.orientationEnabled = true;
		this.rootPolicy = NODE_ALIGN_CENTER;
		this.comparator = new ChildComparator();
		this.groupNodeHidingDisabled = true;
		this.minNodeDistance = 20.0d;
		this.levelDistance = 40;
		this.labelsAtNodes = false;
		this.labelsAtEdges = false;
		this.edgeLabelRatio = LABEL_RATIO_MIN;
		this.nodeLabelRatio = LABEL_RATIO_MAX;
		this.edgeRouting = AbstractLabelPlacer.Matrix.IDENTITY;

		// Group node hiding starts off both here and in the superclass; the hider, if it is a
		// GroupNodeHider, has its own hiding switched off too.
		setGroupNodeHidingEnabled(!this.groupNodeHidingDisabled);
		Layouter groupNodeHider = getGroupNodeHider();
		if (groupNodeHider instanceof GroupNodeHider) {
			((GroupNodeHider) groupNodeHider).setHidingEnabled(false);
		}

		// An orientation layouter is installed but disabled; the orientationEnabled field is
		// separate and only decides which default placer prepareGraph uses.
		OrientationData od = new OrientationData();
		od.setEnabled(false);
		setOrientationLayouter(od);
	}

	// layouting ======================================================================================================

	public boolean canLayoutCore(LayoutGraph graph) {
		// The test runs on a CopiedLayoutGraph built from the graph rather than on the graph
		// passed in.
		return isTreeLayoutable(new CopiedLayoutGraph(graph));
	}

	private boolean isTreeLayoutable(LayoutGraph graph) {
		// A graph passes if it is a tree under the current hiding setting with the third flag
		// false, or if needsGroupHandling accepts it, which needs it to pass only with that flag
		// true.
		return TreeLayouter.canLayoutAsTree(graph, isGroupNodeHidingDisabled(), false)
						|| needsGroupHandling(graph);
	}

	public boolean isOrientationEnabled() {
		return orientationEnabled;
	}

	public void setOrientationEnabled(final boolean enabled) {
		this.orientationEnabled = enabled;
	}

	public byte getRootPolicy() {
		return rootPolicy;
	}

	public void setRootPolicy(final byte rootPolicy) {
		// Only values 0 to 5 are accepted; anything else, such as 6, throws
		// IllegalArgumentException and leaves the old policy in place.
		switch(rootPolicy) {
			case NODE_ALIGN_NONE:
			case NODE_ALIGN_TOP:
			case NODE_ALIGN_BOTTOM:
			case NODE_ALIGN_LEFT:
			case NODE_ALIGN_RIGHT:
			case NODE_ALIGN_CENTER:
				this.rootPolicy = rootPolicy;
				break;
			default:
				throw new IllegalArgumentException("Invalid policy: " + rootPolicy);
		}

	}

	private byte computeRootPolicy() {
		// Mode 0 gives NODE_ALIGN_LEFT; every other mode gives NODE_ALIGN_TOP.
		return getRootSelectionMode() == 0
            ? NODE_ALIGN_LEFT
            : NODE_ALIGN_TOP;
	}

	public boolean isGroupNodeHidingDisabled() {
		return groupNodeHidingDisabled;
	}

	public void setGroupNodeHidingDisabled(boolean groupNodeHidingDisabled) {
		this.groupNodeHidingDisabled = groupNodeHidingDisabled;
		// Keeps the field and the superclass hiding switch as inverses of each other.
		setGroupNodeHidingEnabled(!groupNodeHidingDisabled);
	}

	public void doLayoutCore(LayoutGraph graph) {
		// Checked again here because doLayoutCore can be called without canLayoutCore.
		if (!isTreeLayoutable(graph)) {
			throw new GraphException("Graph is not a tree");
		}

		// check whether additional handling is necessary
		if (needsPreprocessing(graph)) {
			// register placers per node and run the tree layouter delegate
			prepareGraph(graph);
		} else {
			// Reached only when needsPreprocessing is false, which requires root policy CENTER
			// with orientation enabled, among the other conditions.
			runTreeLayout(graph);
			(new OrthogonalLayouter()).doLayout(graph);
		}
	}

	private boolean needsPreprocessing(LayoutGraph graph) {
		// True if any one condition holds. Every policy except CENTER triggers it, and CENTER does
		// too when orientation is disabled, so with the constructor defaults the result depends
		// only on the graph: group handling, grouping, or labels present.
		return this.edgeRouting != AbstractLabelPlacer.Matrix.IDENTITY
            || needsGroupHandling(graph)
            || this.labelsAtEdges
            || this.labelsAtNodes
            || hasOnlyTreeEdges(graph)
            || this.nodeLabelRatio != LABEL_RATIO_MAX
            || (this.rootSelectionMode == 1 && this.edgeLabelRatio != LABEL_RATIO_MIN)
            || rootPolicy == NODE_ALIGN_TOP
            || rootPolicy == NODE_ALIGN_LEFT
            || rootPolicy == NODE_ALIGN_RIGHT
            || rootPolicy == NODE_ALIGN_NONE
            || (rootPolicy == NODE_ALIGN_CENTER && !orientationEnabled)
            || rootPolicy == NODE_ALIGN_BOTTOM
            || LabelLayoutInfo.hasLabels(graph);
	}

	private boolean needsGroupHandling(final LayoutGraph graph) {
		// Needs orientation disabled, a policy other than RIGHT, and a graph that is a tree only
		// when canLayoutAsTree gets true as its third argument.
		return !orientationEnabled
            && rootPolicy != NODE_ALIGN_RIGHT
            && !TreeLayouter.canLayoutAsTree(graph, isGroupNodeHidingDisabled(), false)
            && TreeLayouter.canLayoutAsTree(graph, isGroupNodeHidingDisabled(), true);
	}

	private boolean hasOnlyTreeEdges(final LayoutGraph graph) {
		// True when hiding is disabled and the graph is grouped but does not form a grouped tree.
		return isGroupNodeHidingDisabled()
            && GroupMembership.isGrouped(graph)
            && !GroupMembership.isGroupedTree(graph);
	}

	private void runTreeLayout(final LayoutGraph graph) {
		// Copies this layouter's settings onto a new SimpleTreeLayouter for the fast path.
		SimpleTreeLayouter l = new SimpleTreeLayouter();
		l.setComparator(getComparator());
		l.setRootSelectionMode(getRootSelectionMode());
		l.setLevelDistance(getLevelDistance());
		l.setMinNodeDistance(getMinNodeDistance());
		l.setChildSortMode(getChildSortMode());
		l.doLayoutCore(graph);
	}

	private void prepareGraph(final LayoutGraph graph) {
		// preparation: prepare different layouter types and register them per node
		final NodeMap placer = graph.createNodeMap();
		// The three maps are registered under TreeLayouter keys so the delegate reads them; all
		// three are disposed and unregistered at the end of this method.
		graph.addDataProvider(TreeLayouter.NODE_PLACER_KEY, placer);
		final NodeMap comparators = graph.createNodeMap();
		graph.addDataProvider(TreeLayouter.CHILD_COMPARATOR_KEY, comparators);
		final NodeMap portAssignments = graph.createNodeMap();
		graph.addDataProvider(TreeLayouter.PORT_ASSIGNMENT_KEY, portAssignments);

		// use the default child ordering algorithm
		final ChildOrdering childOrdering = new ChildOrdering(this.edgeRouting, this.edgeRouting);
		// This ordering is the default placer while orientation is enabled; labels are on for it
		// if either label flag is set.
		childOrdering.setLevelDistance(this.levelDistance);
		childOrdering.setMinNodeDistance(this.minNodeDistance);
		childOrdering.setRootSelectionMode(rootSelectionMode);
		childOrdering.setEdgeLabelRatio(this.edgeLabelRatio);
		childOrdering.setNodeLabelRatio(this.nodeLabelRatio);
		childOrdering.setLabelsEnabled(this.labelsAtNodes || this.labelsAtEdges);

		// placer used as default when orientation is disabled
		ParentNodeLayouter secondParentLayouter = new ParentNodeLayouter();
		secondParentLayouter.setPlacementMode((byte) 0);
		secondParentLayouter.setRoutingStyle((byte) 3);
		secondParentLayouter.setLevelDistance(this.levelDistance);
		secondParentLayouter.setNodeDistance(this.minNodeDistance);
		// Root alignment follows rootSelectionMode through computeRootPolicy, not rootPolicy.
		secondParentLayouter.setRootAlignment(computeRootPolicy());
		secondParentLayouter.setLabelRatio(this.nodeLabelRatio);

		// placer for nodes with several leaf children when the root policy is top
		ParentNodeLayouter firstParentLayouter = new ParentNodeLayouter(
						(byte) 0, (byte) 2, (byte) 1, 20.0, 80.0
		);
		// Assigned to nodes with at least two leaf children under policy TOP.
		firstParentLayouter.setPlacementMode((byte) 1);
		firstParentLayouter.setRoutingStyle((byte) 7);
		firstParentLayouter.setRootAlignment((byte) 2);
		firstParentLayouter.setLevelDistance(this.levelDistance);
		firstParentLayouter.setNodeDistance(this.levelDistance);
		firstParentLayouter.setLabelRatio(this.nodeLabelRatio);

		// placer for nodes with several leaf children for the other policies
		ParentNodeLayouter alternatingLayouter = new ParentNodeLayouter((byte) 0, (byte) 2, (byte) 1, 20.0, 80.0);
		// Assigned under policies BOTTOM, LEFT and NONE, depending on the leaf count.
		alternatingLayouter.setPlacementMode((byte) 3);
		alternatingLayouter.setRoutingStyle((byte) 7);
		alternatingLayouter.setRootAlignment((byte) 2);
		alternatingLayouter.setLevelDistance(this.levelDistance);
		alternatingLayouter.setNodeDistance(this.levelDistance);
		alternatingLayouter.setLabelRatio(this.nodeLabelRatio);

		// placer for nodes with more than two leaf children
		LeafLayouter leafLayouter = new LeafLayouter();
		leafLayouter.setMirrored(false);
		// Spacing is half the level distance, 20 with the default of 40.
		leafLayouter.setNodeSpacing(this.levelDistance * 0.5);
		leafLayouter.setLevelDistance(this.levelDistance);

		// child ordering used for the right root policy
		final ChildOrdering altOrdering = new ChildOrdering(this.edgeRouting, this.edgeRouting);
		altOrdering.setLevelDistance(this.levelDistance);
		altOrdering.setMinNodeDistance(this.minNodeDistance);
		altOrdering.setRootSelectionMode(rootSelectionMode);
		altOrdering.setEdgeLabelRatio(this.edgeLabelRatio);
		altOrdering.setNodeLabelRatio(this.nodeLabelRatio);
		altOrdering.setLabelsEnabled(this.labelsAtNodes || this.labelsAtEdges);
		// Same settings as childOrdering but right-aligned; every node gets it under policy RIGHT.
		altOrdering.setRightAligned(true);

		Object defaultPlacer = childOrdering;

		// port assignment depending on the child sort mode
		Object defaultInitializer = null;
		// Mode 1 spreads outgoing ports from one point, mode 2 spreads them left to right, mode 3
		// uses a DefaultNodeLayouter, and any other mode leaves the port assignment null.
		int sortMode = getChildSortMode();
		switch(sortMode) {
			case 1:
				defaultInitializer = new EdgePlacer(EdgePlacer.SHIFT_NONE, EdgePlacer.SPREAD_ONE_SIDE);
				break;
			case 2:
				defaultInitializer = new EdgePlacer(EdgePlacer.SHIFT_NONE, EdgePlacer.SPREAD_DEFAULT);
				break;
			case 3:
				defaultInitializer = new DefaultNodeLayouter((byte) 1);
				break;
			default:
				// nothing to do
				break;
		}

		// With orientation disabled, nodes that take the default placer get the ParentNodeLayouter
		// instead of the child ordering.
		if (!isOrientationEnabled()) {
			defaultPlacer = secondParentLayouter;
		}

		// Evaluated once, before any edge is reversed, so both the direction step and the delegate
		// choice use the same answer.
		final boolean needsGroupHandling = needsGroupHandling(graph);

		final EdgeList edgeBackup;
		if (needsGroupHandling) {
			// reverse the edges that have to point the other way for a tree
			edgeBackup = TreeLayouter.directEdges(graph, true);
			for (EdgeCursor ec = edgeBackup.edges(); ec.ok(); ec.next()) {
				graph.reverseEdge(ec.edge());
			}
		} else {
			// edges reversed to obtain a directed tree; they are reversed back after the layout
			final EdgeList outgoing = GraphHelper.makeDirectedTree(graph);
			edgeBackup = outgoing;
		}

		// check which policy has to be used
		HashMap leafHeights = new HashMap();
		// A local copy of the field; the loop below tests it for every node.
		byte rootPolicy = getRootPolicy();
		// initialize the layouters
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			// CENTER gives every node the default placer and the configured comparator.
			if (rootPolicy == NODE_ALIGN_CENTER) {
				// apply the default
				placer.set(node, defaultPlacer);
				comparators.set(node, comparator);
			} else if (rootPolicy == NODE_ALIGN_TOP
						|| rootPolicy == NODE_ALIGN_BOTTOM
						|| rootPolicy == NODE_ALIGN_LEFT
						|| rootPolicy == NODE_ALIGN_NONE) {
				// A count above 1 means at least two children, all leaves with a single parent; a
				// child with children or several parents yields -1, so such nodes fall to the
				// default placer.
				if (countDescendantsUntilBend(node) > 1) {
					if (rootPolicy == NODE_ALIGN_TOP) {
						placer.set(node, firstParentLayouter);
					} else if (rootPolicy == NODE_ALIGN_BOTTOM) {
						placer.set(node, alternatingLayouter);
					} else if (rootPolicy == NODE_ALIGN_LEFT) {
						// Under LEFT, three or more leaf children use the leaf placer and exactly
						// two use the alternating placer.
						if (countDescendantsUntilBend(node) > 2) {
							placer.set(node, leafLayouter);
						} else {
							placer.set(node, alternatingLayouter);
						}
					} else if (rootPolicy == NODE_ALIGN_NONE) {
						// Under NONE, three or more leaf children use the leaf placer only if
						// isLeafSubtreeSmall also agrees.
						if (countDescendantsUntilBend(node) > 2) {
							if (isLeafSubtreeSmall(node, leafHeights)) {
								placer.set(node, leafLayouter);
							} else {
								placer.set(node, alternatingLayouter);
							}
						} else {
							placer.set(node, alternatingLayouter);
						}
					}
					// Nodes given a special placer get no child comparator.
					comparators.set(node, null);
				} else {
					// apply the default
					placer.set(node, defaultPlacer);
					comparators.set(node, comparator);
				}
			} else if (rootPolicy == NODE_ALIGN_RIGHT) {
				placer.set(node, altOrdering);
				comparators.set(node, comparator);
			} else {
				// apply the default
				placer.set(node, defaultPlacer);
				comparators.set(node, comparator);
			}
			// Every node gets the sort-mode port assignment, which may be null; the loop below can
			// override it.
			portAssignments.set(node, defaultInitializer);
		}

		// assign ports depending on the placer of the parent node
		if (2 == sortMode || 1 == sortMode) {
			EdgePlacer leftPlacer = new EdgePlacer(EdgePlacer.SHIFT_LEFT, EdgePlacer.SPREAD_ONE_SIDE);
			EdgePlacer rightPlacer = new EdgePlacer(EdgePlacer.SHIFT_RIGHT, EdgePlacer.SPREAD_ONE_SIDE);
			EdgePlacer centerPlacer = new EdgePlacer(EdgePlacer.SHIFT_BOTH, EdgePlacer.SPREAD_ONE_SIDE);
			EdgePlacer revLeftPlacer = new EdgePlacer(EdgePlacer.SHIFT_NONE, EdgePlacer.SPREAD_REVERSED);
			EdgePlacer revRightPlacer = new EdgePlacer(EdgePlacer.SHIFT_NONE, EdgePlacer.SPREAD_BOTH);

			// In mode 2 the parent's outgoing ports are also respread, right to left or from both
			// sides.
			final boolean reversed = 2 == sortMode;
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				// Roots are skipped, and only the first incoming edge is looked at to find the
				// parent.
				if (node.inDegree() > 0) {
					Edge incoming = node.firstInEdge();
					Node parentNode = incoming.source();
					boolean isBend = hasBends(incoming, graph);
					// check which node placer has been assigned to the parent
					Object placerObj = placer.get(parentNode);
					// Under an alternating parent the child enters at its left side unless its
					// edge has labels, and in mode 2 the parent spreads right to left.
					if (placerObj == alternatingLayouter) {
						if (!isBend) {
							portAssignments.set(node, leftPlacer);
						}
						if (reversed) {
							portAssignments.set(parentNode, revLeftPlacer);
						}
					} else if (placerObj == firstParentLayouter) {
						// Under a TOP parent a child whose edge has labels keeps its default port
						// assignment.
						if (isBend) {
							continue;
						}
						portAssignments.set(node, rightPlacer);
					} else if (placerObj == leafLayouter) {
						if (!isBend) {
							portAssignments.set(node, centerPlacer);
						}
						if (reversed) {
							portAssignments.set(parentNode, revRightPlacer);
						}
					}
				}
			}
		}


		// reverse the collected edges back
		for (EdgeCursor eC = edgeBackup.edges(); eC.ok(); eC.next()) {
			// Edges get their original direction back before the delegate runs; the directed form
			// only served to choose placers and ports.
			graph.reverseEdge(eC.edge());
		}

		// create info object for multi parent node usage
		final MultiParentDescriptor multiParentDescriptor;
		// A descriptor is created only if none is registered yet; otherwise it stays null, so a
		// descriptor already on the graph is neither replaced nor removed.
		if (needsGroupHandling && graph.getDataProvider(TreeLayouter.MULTI_PARENT_DESCRIPTOR_KEY) == null) {
			multiParentDescriptor = new MultiParentDescriptor();
			// Alignment 1 when rootSelectionMode is nonzero, so computeRootPolicy gives TOP,
			// otherwise 0.
			multiParentDescriptor.setAlignment(computeRootPolicy() == NODE_ALIGN_TOP
                ? (byte) 1
                : (byte) 0);
			multiParentDescriptor.setLabelRatio(this.nodeLabelRatio);
			multiParentDescriptor.setMinNodeDistance(minNodeDistance);
			// Half the level distance, 20 with the default of 40.
			multiParentDescriptor.setVerticalSpacing(levelDistance / 2d);

			// The filter returns the same descriptor for every key it is asked about.
			graph.addDataProvider(
							TreeLayouter.MULTI_PARENT_DESCRIPTOR_KEY,
							new ElementFilter() {
								public Object get(Object key) {
									return multiParentDescriptor;
								}
							}
			);
		} else {
			multiParentDescriptor = null;
		}

		TreeLayouter delegate;
		// Without group handling, the delegate is the subclass that adjusts shapes for labels at
		// nodes.
		if (!needsGroupHandling) {
			delegate = new HiddenEdgeTreeLayouter(this);
		} else {
			delegate = new TreeLayouter();
		}
		delegate.setBalancedLayout(needsGroupHandling);
		// As in configureLabelLayouter, labelsAtNodes drives edge labels and labelsAtEdges drives
		// node labels.
		delegate.setEdgeLabelsEnabled(this.labelsAtNodes);
		delegate.setNodeLabelsEnabled(this.labelsAtEdges);
		delegate.setCompactGroups(isGroupNodeHidingDisabled());
		delegate.setGroupNodeHider(getGroupNodeHider());
		// Disabled on the delegate so orientation handling stays with this layouter.
		delegate.setOrientationLayouterEnabled(false);
		delegate.doLayoutCore(graph);

		// Removes only the descriptor this call registered.
		if (multiParentDescriptor != null) {
			graph.removeDataProvider(TreeLayouter.MULTI_PARENT_DESCRIPTOR_KEY);
		}

		// remove all auxiliary information
		graph.disposeNodeMap(placer);
		graph.disposeNodeMap(comparators);
		graph.disposeNodeMap(portAssignments);

		graph.removeDataProvider(TreeLayouter.NODE_PLACER_KEY);
		graph.removeDataProvider(TreeLayouter.CHILD_COMPARATOR_KEY);
		graph.removeDataProvider(TreeLayouter.PORT_ASSIGNMENT_KEY);

	}

	/**
	 * Looks up the LabelStyle array stored for the edge under GraphKeys.EDGE_LABEL_KEY. It returns
	 * true only if labels at nodes are on, the provider exists and the array is non-empty, so with
	 * labels at nodes off every edge counts as having none.
	 */
	private boolean hasBends(Edge incoming, GraphFlags graph) {
		NodeMap2 edgeBends = graph.getDataProvider(GraphKeys.EDGE_LABEL_KEY);
		if (isLabelsAtNodes() && edgeBends != null) {
			LabelStyle[] bends = (LabelStyle[]) edgeBends.get(incoming);
			return bends != null && bends.length > 0;
		}
		return false;
	}

	/**
	 * Checks whether <code>node</code> has more than half as many children as the widest
	 * sibling whose children are all leaves. The width is cached in <code>leafHeights</code>.
	 */
	private boolean isLeafSubtreeSmall(final Node node, final Map leafHeights) {
		// A node with several parents never counts as small, and a root always does.
		if (node.inDegree() > 1) {
			return false;
		} else if (node.inDegree() == 0) {
			return true;
		}

		final Node parent = node.firstInEdge().source();
		int height = 0;

		// The cache is consulted before the parent's children are scanned.
		if (leafHeights.containsKey(parent)) {
			height = ((Integer) leafHeights.get(parent)).intValue();
		} else {
			for (NodeCursor nc = parent.successors(); nc.ok(); nc.next()) {
				Node child = nc.node();
				int childHeight = countDescendantsUntilBend(child);
				if (childHeight > height) {
					height = child.outDegree();
				}
			}
			leafHeights.put(node, new Integer(height));
		}
		// Integer division: with a height of 5 the threshold is 2, so a node with 3 or more
		// children counts as small.
		return node.outDegree() > height / 2;
	}

	/**
	 * Counts the children of <code>node</code>.
	 * @return the number of children, or -1 if a child has children itself or more than one parent.
	 */
	private int countDescendantsUntilBend(Node node) {
		// A node without children returns 0. A node with three leaf children returns 3, but if any
		// child has children or more than one parent the loop stops at once with -1.
		int childCount = 0;
		for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
			childCount++;
			Node child = nc.node();
			if (child.outDegree() > 0 || child.inDegree() > 1) {
				return -1;
			}
		}
		return childCount;
	}

	// properties =====================================================================================================

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	public Comparator getComparator() {
		return comparator;
	}

	public void setChildSortMode(int childSortMode) {
		this.childSortMode = childSortMode;
	}

	public int getChildSortMode() {
		return childSortMode;
	}

	public void setRootSelectionMode(int rootSelectionMode) {
		this.rootSelectionMode = rootSelectionMode;
	}

	public int getRootSelectionMode() {
		return rootSelectionMode;
	}

	public void setMinNodeDistance(double minNodeDistance) {
		this.minNodeDistance = minNodeDistance;
	}

	public double getMinNodeDistance() {
		return minNodeDistance;
	}

	public void setLevelDistance(double levelDistance) {
		this.levelDistance = levelDistance;
	}

	public double getLevelDistance() {
		return levelDistance;
	}

	public boolean isLabelsAtEdges() {
		return labelsAtEdges;
	}

	public void setLabelsAtEdges(boolean labelsAtEdges) {
		this.labelsAtEdges = labelsAtEdges;
		// Both label setters rebuild the label layouter immediately instead of waiting for the
		// next layout.
		configureLabelLayouter();
	}

	public boolean isLabelsAtNodes() {
		return labelsAtNodes;
	}

	public void setLabelsAtNodes(boolean labelsAtNodes) {
		this.labelsAtNodes = labelsAtNodes;
		configureLabelLayouter();
	}

	private void configureLabelLayouter() {
		// A new GenericLabelLayouter replaces the current one each time either flag is on. If the
		// getter returns another type, IllegalStateException is thrown; with both flags off the
		// label layouter is only disabled, not removed.
		if (labelsAtNodes || labelsAtEdges) {
			setLabelLayouter(new GenericLabelLayouter());
			Layouter labelLayouter = getLabelLayouter();
			if (labelLayouter instanceof GenericLabelLayouter) {
				((GenericLabelLayouter) labelLayouter).setEdgeLabelsEnabled(labelsAtNodes);
				((GenericLabelLayouter) labelLayouter).setEdgeLabelsWrittenBack(labelsAtNodes);
				((GenericLabelLayouter) labelLayouter).setNodeLabelsEnabled(labelsAtEdges);
				setLabelLayouterEnabled(true);
				return;
			}
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		}
		setLabelLayouterEnabled(false);
	}

	public double getEdgeLabelRatio() {
		return edgeLabelRatio;
	}

	public void setEdgeLabelRatio(double edgeLabelRatio) {
		this.edgeLabelRatio = edgeLabelRatio;
	}

	public double getNodeLabelRatio() {
		return nodeLabelRatio;
	}

	public void setNodeLabelRatio(double nodeLabelRatio) {
		this.nodeLabelRatio = nodeLabelRatio;
	}

	public void setEdgeRouting(AbstractLabelPlacer.Matrix edgeRouting) {
		this.edgeRouting = edgeRouting;
	}

	public AbstractLabelPlacer.Matrix getEdgeRouting() {
		return edgeRouting;
	}

	//-----------------------------------------------------------------------------
	// helper class:

	/**
	 * Assigns port locations for the incoming edge and the outgoing edges of a node.
	 */
	private static class EdgePlacer implements NodeInitializer {
		/**
		 * Connect the incoming edge at the top center of the node.
		 */
		static final byte SHIFT_NONE = (byte) 0;
		/**
		 * Connect the incoming edge at the right side of the node.
		 */
		static final byte SHIFT_RIGHT = (byte) 1;
		/**
		 * Connect the incoming edge at the left side of the node.
		 */
		static final byte SHIFT_LEFT = (byte) 2;
		/**
		 * Alternate between right and left side depending on the position
		 * of the incoming edge among the outgoing edges of the parent.
		 */
		static final byte SHIFT_BOTH = (byte) 3;
		/**
		 * Connect all outgoing edges at the bottom center of the node.
		 */
		static final byte SPREAD_ONE_SIDE = SHIFT_NONE;
		/**
		 * Spread the outgoing edges from left to right.
		 */
		static final byte SPREAD_DEFAULT = SHIFT_RIGHT;
		/**
		 * Spread the outgoing edges from right to left.
		 */
		static final byte SPREAD_REVERSED = SHIFT_LEFT;
		/**
		 * Spread the outgoing edges alternately from both sides towards the center.
		 */
		static final byte SPREAD_BOTH = SHIFT_BOTH;
		/**
		 * Port mode for the incoming edge.
		 */
		private final byte firstMode;
		/**
		 * Port mode for the outgoing edges.
		 */
		private final byte secondMode;

		/**
		 * Creates an instance of this class with specified port distribution modes.
		 */
		EdgePlacer(byte firstMode, byte secondMode) {
			this.firstMode = firstMode;
			this.secondMode = secondMode;
		}

		/**
		 * Assigns port points for the edges of the node.
		 */
		public void assignPorts(final LayoutGraph graph, final Node node) {
			// The placer registered for this same node under NODE_PLACER_KEY gives the
			// orientation; any placer that is not an AbstractLabelPlacer leaves IDENTITY.
			NodePlacer parentPlacer = (NodePlacer) graph.getDataProvider(TreeLayouter.NODE_PLACER_KEY).get(node);
			AbstractLabelPlacer.Matrix orientation = AbstractLabelPlacer.Matrix.IDENTITY;
			if (parentPlacer instanceof AbstractLabelPlacer) {
				orientation = ((AbstractLabelPlacer) parentPlacer).getOrientation();
			}
			// Bounds are taken in the inverse orientation, so widths and heights below are in the
			// placer's unrotated frame.
			final PathSegment nodeBounds = new PathSegment(orientation.getInverse(), graph.getLayout((Object) node));

			// Roots have no incoming edge and leaves have no outgoing ones, so each part runs only
			// when needed.
			if (node.inDegree() > 0) {
				// set locations for incoming edges of node
				addStartBends(node, graph, nodeBounds);
			}
			if (node.outDegree() > 0) {
				// set locations for outgoing edges of node
				addEndBends(node, graph, nodeBounds);
			}
		}

		/**
		 * Assigns the target port point of the incoming edge based on the current
		 * edge alignment mode.
		 */
		protected void addStartBends(Node node, LayoutGraph graph, PathSegment bounds) {
			// Only the first incoming edge gets a port; any further incoming edges keep theirs.
			final Edge incoming = node.firstInEdge();
			byte startMode = firstMode;
			// The count of the parent's out-edges before this one decides the side: index 0 or 2
			// goes right, index 1 or 3 goes left.
			if (SHIFT_BOTH == startMode) {
				final Node parent = incoming.source();
				// number of preceding edges even
				boolean even = true;
				for (EdgeCursor eC = parent.outEdges(); eC.ok(); eC.next()) {
					Edge edge = eC.edge();
					if (edge.target() == node) {
						break;
					}
					even = !even;
				}
				startMode = even ? SHIFT_RIGHT : SHIFT_LEFT;
			}
			// Points are relative to the node center: left or right side at mid-height, or top
			// center at minus half the height.
			switch(startMode) {
				case SHIFT_LEFT:
					graph.setTargetPointRel(incoming, new Point2(bounds.getWidth() * -0.5, 0));
					break;
				case SHIFT_RIGHT:
					graph.setTargetPointRel(incoming, new Point2(bounds.getWidth() * 0.5, 0));
					break;
				case SHIFT_NONE:
				default:
					graph.setTargetPointRel(incoming, new Point2(0, bounds.getHeight() * -0.5));
					break;
			}
		}

		/**
		 * Assigns the source port points of the outgoing edges based on the current
		 * edge alignment mode.
		 */
		protected void addEndBends(Node node, LayoutGraph graph, PathSegment bounds) {
			double delta, x;
			int pCnt;

			// Every outgoing edge leaves from the bottom center.
			if (SPREAD_ONE_SIDE == secondMode) {

				Point2 bend = new Point2(0, bounds.getHeight() * 0.5);
				for (EdgeCursor eC = node.outEdges(); eC.ok(); eC.next()) {
					graph.setSourcePointRel(eC.edge(), bend);
				}
				return;
			}
			// Ports are spaced width/(n+1) apart and filled alternately from each end. For width
			// 80 and 3 edges, delta is 20, and the edges get x = -20, 20 and 0 in that order.
			if (SPREAD_BOTH == secondMode) {
				pCnt = node.outDegree();
				double origX = bounds.getWidth();
				x = origX * -0.5;
				final double rightX = origX * 0.5;
				delta = origX / (pCnt + 1);
				double y = bounds.getHeight() * 0.5;

				int counter = 0;

				for (EdgeCursor eC = node.outEdges(); eC.ok(); eC.next()) {
					if (counter % 2 == 0) {
						graph.setSourcePointRel(eC.edge(), new Point2(x + (1 + counter / 2) * delta, y));
					} else {
						graph.setSourcePointRel(eC.edge(), new Point2(rightX - ((1 + counter) / 2) * delta, y));
					}
					counter++;
				}
				return;
			}
			// Even spacing from left to right: width 80 and 3 edges give x = -20, 0, 20;
			// SPREAD_REVERSED starts from +40 with delta -20 and gives 20, 0, -20.
			pCnt = node.outDegree();
			final double width = bounds.getWidth();
			x = width * -0.5;
			delta = width / (pCnt + 1);
			if (SPREAD_REVERSED == secondMode) {
				x *= -1.0;
				delta *= -1.0;
			}
			double y = bounds.getHeight() * 0.5;

			int counter = 1;

			for (EdgeCursor eC = node.outEdges(); eC.ok(); eC.next()) {
				graph.setSourcePointRel(eC.edge(), new Point2(x + counter++ * delta, y));
			}
		}
	}

	/**
	 * Tree layouter delegate that extends node shapes when labels at nodes are enabled
	 * and then computes subtree shapes with edge labels disabled.
	 */
	private static class HiddenEdgeTreeLayouter extends TreeLayouter {

		/**
		 * Spacing passed to the node shape builder.
		 */
		private double bendSpacing;
		/**
		 * Read at layout time, so later changes to labelsAtNodes on the outer layouter take effect
		 * on the next layout.
		 */
		private final TreeLayouter2 outer;

		private HiddenEdgeTreeLayouter(final TreeLayouter2 outer) {
			this.outer = outer;
			// Fixed spacing passed to extendShape for every node shape.
			this.bendSpacing = 2.0;
		}

		protected SubtreeShape createNodeShape(final Node node) {
			SubtreeShape shape = super.createNodeShape(node);

			// The base node shape is extended only when labels at nodes are enabled.
			if (this.outer.labelsAtNodes) {
				NodeShapeBuilder builder = new NodeShapeBuilder(node, graph);
				builder.extendShape(shape, (byte) 0, this.bendSpacing, getEdgeBendMapper());
			}

			return shape;
		}

		protected SubtreeShape computeSubtreeShape(final Node node) {
			// Edge labels are switched off while the base class computes the subtree shape and
			// switched on again afterwards.
			if (this.outer.labelsAtNodes) {
				// compute the subtree shape with edge labels disabled
				this.setEdgeLabelsEnabled(false);
				SubtreeShape sShape = super.computeSubtreeShape(node);
				this.setEdgeLabelsEnabled(true);
				return sShape;
			}
			return super.computeSubtreeShape(node);
		}
	}
}
