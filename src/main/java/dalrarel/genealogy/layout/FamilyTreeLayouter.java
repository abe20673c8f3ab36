/*
 * Lays out a genealogy graph in which individuals link only to family nodes: parent edges run into
 * a family node and child edges run out of it. doLayoutCore hides any existing group nodes and
 * bundles parents with the family nodes they share into temporary family group nodes, splitting a
 * group where a child falls into its parents' own group. It also stores ports and edge groups on
 * the family-to-child edges. A chain of wrapping layouters then runs: FamilyCoreLayouter arranges
 * each family group as a horizontal chain of individuals, with family nodes beside or below them,
 * and the outer layouters run the core layouter from getTreeLayouter. FamilyRouteLayouter adds a
 * second pass that keeps mirrored member order. Temporary maps and nodes are removed and hidden
 * elements return afterwards, and edges between group and non-group nodes are routed last by
 * PortLayouter.
 */
package dalrarel.genealogy.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.collections.IntDataMap;
import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import dalrarel.graph.base.GraphException;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.GroupingCoreLayouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.LayoutStage;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.graphs.layout.tree.TreeLayouter;
import layout.partition.AlignmentSettings;
import layout.partition.LayoutSettings;
import layout.partition.PortAssigner;
import dalrarel.layout.router.PortKeys;
import dalrarel.layout.router.PortLayouter;
import dalrarel.graph.geom.Insets2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;

/**
 * Layouter for genealogical graphs. Family nodes are marked by the value
 * {@link #FAMILY_VALUE} in the data provider registered under
 * {@link #FAMILY_TYPE_KEY}; all other nodes are treated as individuals.
 * Edges must always connect an individual with a family node.
 */
public class FamilyTreeLayouter
	extends AbstractGroupLayouter
{
	/**
	 * The graph must provide a node map under this key whose value equals FAMILY_VALUE for family
	 * nodes. Without it canLayoutCore returns false and doLayoutCore throws IllegalStateException.
	 */
	public final static String FAMILY_TYPE_KEY = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE"; //$NON-NLS-1$
	public final static String FAMILY_VALUE = "FAMILY"; //$NON-NLS-1$

	/**
	 * Compared with an individual's family-type value when childOrder decides on which side a
	 * family node or port is placed.
	 */
	public final static String MALE_VALUE = "MALE"; //$NON-NLS-1$
	public final static String FEMALE_VALUE = "FEMALE"; //$NON-NLS-1$

	/**
	 * Turns off group node hiding in the superclass and leaves the core layouter unset, so
	 * getTreeLayouter builds the default tree layouter on first use.
	 */
	public FamilyTreeLayouter()
	{
		super();
		setGroupNodeHidingEnabled(false);
		((OrientationData) getOrientationLayouter()).setOrientation(12);
		coreLayouter = null;
		if (GraphFlags.counter != 0)
		{
			invocationCount++;
		}
	}

	/**
	 * Gets the core layouter that will be used by this layouter.
	 * A tree layouter is created on first access if none was set.
	 */
	public Layouter getTreeLayouter()
	{
		// The default is built only when nothing was set through setCoreLayouter. A layouter set
		// there is returned unchanged, even if it is not a TreeLayouter.
		if (coreLayouter == null)
		{
			TreeLayouter treeLayouter = new TreeLayouter();
			LayoutSettings ls = treeLayouter.getLayoutSettings();
			ls.setEnabled(true);
			// The default tree layout uses 60 between levels and 20 between neighbouring nodes.
			ls.setLevelSpacing(60.0d);
			ls.setNodeSpacing(20.0d);

			AlignmentSettings as = treeLayouter.getAlignmentSettings();
			// Maps the stored alignment to a root alignment fraction: ALIGN_MIN to 0, ALIGN_CENTER
			// to 0.5 and ALIGN_MAX to 1. setAlignment keeps the field within these three values.
			switch (alignment)
			{
				case ALIGN_MIN :
					as.setRootAlignment(0.0d);
					break;
				case ALIGN_CENTER :
					as.setRootAlignment(0.5d);
					break;
				case ALIGN_MAX :
					as.setRootAlignment(1.0d);
			}
			coreLayouter = treeLayouter;
		}
		return coreLayouter;
	}

	/**
	 * True only when useTreeLayout is set, no child order is requested, and the core layouter is a
	 * TreeLayouter after one LayoutStage is unwrapped. FamilyRouteLayouter and
	 * NodePositionLayouter skip their extra work when this is false, and the TreeLayouter cast in
	 * FamilyRouteLayouter.doLayout relies on it being true.
	 */
	private boolean isTreeLayoutActive()
	{
		if (useTreeLayout && (childOrder == ORDER_NONE))
		{
			Layouter treeLayouter = getTreeLayouter();
			if (treeLayouter instanceof LayoutStage)
			{
				treeLayouter = ((LayoutStage) treeLayouter).getCoreLayouter();
			}
			return treeLayouter instanceof TreeLayouter;
		}
		return false;
	}

	/**
	 * Sets the core layouter that will be used by this layouter.
	 */
	public void setCoreLayouter(Layouter coreLayouter)
	{
		// setAlignment changes the root alignment of this layouter only when it is a TreeLayouter.
		this.coreLayouter = coreLayouter;
	}

	/**
	 * Sets the horizontal space between families.
	 *
	 * @param familySpacing the spacing (in world coordinates).
	 */
	public void setFamilySpacing(double familySpacing)
	{
		// FamilyCoreLayouter gives each family node in a chain a slot at least this wide.
		this.familySpacing = familySpacing;
	}

	/**
	 * Returns the horizontal space between families.
	 */
	public double getFamilySpacing()
	{
		return familySpacing;
	}

	/**
	 * Sets the vertical space between family nodes and their associated individuals.
	 *
	 * @param rowSpacing the spacing (in world coordinates).
	 */
	public void setRowSpacing(double rowSpacing)
	{
		// FamilyCoreLayouter uses this as the gap between the individuals' lowest edge and a
		// family row below them, and between stacked family rows.
		this.rowSpacing = rowSpacing;
	}

	/**
	 * Returns the vertical space between the family node and its associated individuals.
	 */
	public double getRowSpacing()
	{
		return rowSpacing;
	}

	public void setBypassSmallFamilies(boolean bypass)
	{
		// When true, a family group of exactly two nodes, both below degree 2 in familyDegrees, is
		// placed by the short path at the top of FamilyCoreLayouter.doLayout.
		this.bypassSmallFamilies = bypass;
	}

	public boolean isBypassSmallFamilies()
	{
		return bypassSmallFamilies;
	}

	public void setCompactLayout(boolean compact)
	{
		// When true, FamilyCoreLayouter treats every family node as diverging. No family then gets
		// its parent edges routed straight in, and each family is placed in a row below the
		// individuals.
		this.compactLayout = compact;
	}

	public boolean isCompactLayout()
	{
		return compactLayout;
	}

	/**
	 * Returns the vertical alignment of individuals.
	 * <br>
	 * One of ALIGN_MIN, ALIGN_CENTER or ALIGN_MAX
	 */
	public int getAlignment()
	{
		return alignment;
	}

	/**
	 * Sets the vertical alignment of individuals.
	 * <br/>
	 * Possible values are ALIGN_MIN, ALIGN_CENTER and ALIGN_MAX.
	 *
	 * @param alignment align minimum, center or maximum
	 * @throws IllegalArgumentException for any other value
	 */
	public void setAlignment(int alignment)
	{
		// The value is validated first, so an unknown value throws before any state changes. For
		// example, ALIGN_MAX gives root alignment 1.0.
		double rootAlignment = 0.0d;
		switch (alignment)
		{
			case ALIGN_MIN :
				break;
			case ALIGN_CENTER :
				rootAlignment = 0.5d;
				break;
			case ALIGN_MAX :
				rootAlignment = 1.0d;
				break;
			default :
				throw new IllegalArgumentException("Unknown alignment."); //$NON-NLS-1$
		}
		// An existing TreeLayouter is updated directly because getTreeLayouter reads the alignment
		// only when it creates the default. For any other layouter only the stored value changes.
		if (coreLayouter != null)
		{
			if (coreLayouter instanceof TreeLayouter)
			{
				((TreeLayouter) coreLayouter).getAlignmentSettings().setRootAlignment(
					rootAlignment);
			}
		}
		this.alignment = alignment;
	}

	/**
	 * This implementation returns <code>true</code> if a DataProvider
	 * {@link #FAMILY_TYPE_KEY} is registered to the graph, every family node has
	 * at most two predecessors which are all individuals, and every individual
	 * has only family nodes as predecessors.
	 *
	 * @param graph          the graph to check
	 */
	public boolean canLayoutCore(LayoutGraph graph)
	{
		NodeMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
		if (familyType == null)
		{
			return false;
		}
		for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next())
		{
			Node currentNode = nodeCursor.current();
			NodeCursor parents = currentNode.predecessors();
			if (FAMILY_VALUE.equals(familyType.get(currentNode)))
			{
				// A family node may have at most two parents, and none of them may be another
				// family node.
				if (parents.size() > 2)
				{
					return false;
				}
				for (; parents.ok(); parents.next())
				{
					if (FAMILY_VALUE.equals(familyType.get(parents.current())))
					{
						return false;
					}
				}
			}
			else
			{
				// All predecessors of an individual must be family nodes. Nodes without
				// predecessors pass, so an empty graph returns true.
				for (; parents.ok(); parents.next())
				{
					if (!FAMILY_VALUE.equals(familyType.get(parents.current())))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Gets the order of child nodes relative to their parent node.
	 *
	 * @return ORDER_NONE, ORDER_FIRST, ORDER_SECOND, ORDER_THIRD or ORDER_FOURTH
	 * @see #setChildOrder(int)
	 */
	public int getChildOrder()
	{
		return childOrder;
	}

	/**
	 * Sets the order of child nodes relative to their parent node.
	 *
	 * @param order ORDER_NONE, ORDER_FIRST, ORDER_SECOND, ORDER_THIRD or ORDER_FOURTH
	 * @see #getChildOrder()
	 */
	public void setChildOrder(int order)
	{
		// The value is not validated. Any value other than ORDER_NONE makes isTreeLayoutActive
		// false and lets assignFamilyGroups create a port assigner when the core is a
		// TreeLayouter.
		this.childOrder = order;
	}

	/**
	 * Collects the child count of family nodes in a temporary map to speed up access.
	 *
	 * @param graph the graph to work on
	 */
	private void collectFamilyChildCounts(LayoutGraph graph)
	{
		// The map is replaced on every run, and individuals get no entry. It must be filled before
		// a FamilyCoreLayouter is constructed, because that layouter's comparator captures this
		// map in its constructor.
		familyChildCounts = DataMapFactory.createNodeMap();
		NodeMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
		if (familyType != null)
		{
			for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
			{
				Node node = nodes.current();
				if (FAMILY_VALUE.equals(familyType.get(node)))
				{
					familyChildCounts.setInt(node, node.childCount());
				}
			}
		}
	}

	/**
	 * Collects the degree of family nodes in a temporary map to speed up access.
	 *
	 * @param graph the graph to work on
	 */
	private void collectFamilyDegrees(LayoutGraph graph)
	{
		// The map is replaced on every run and is read only by the small-family shortcut in
		// FamilyCoreLayouter.doLayout.
		familyDegrees = DataMapFactory.createNodeMap();
		NodeMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
		if (familyType != null)
		{
			for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
			{
				Node node = nodes.current();
				if (FAMILY_VALUE.equals(familyType.get(node)))
				{
					familyDegrees.setInt(node, node.degree());
				}
			}
		}
	}

	/**
	 * Layouts the specified graph.
	 */
	protected void doLayoutCore(LayoutGraph graph)
	{
		// Fails early with an exception, where canLayoutCore would only return false.
		if (graph
			.getDataProvider(FAMILY_TYPE_KEY)
			== null)
		{
			throw new IllegalStateException("DataProvider " + FAMILY_TYPE_KEY + " is not registered to the graph."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// hides the original group nodes
		GroupHider groupHider = new GroupHider(graph);

		//  save data providers to be restored later
		NodeMap2 originalGroupDP = graph.getDataProvider(GroupKeys.GROUP_FLAG_KEY);
		// The caller's group providers are captured here. When the graph is grouped they are
		// removed below, because computeFamilyGroups registers its own maps under the same keys.
		// The local references keep the captured data usable after removal.
		NodeMap2 groupIds = graph.getDataProvider(GroupKeys.PARENT_ID_KEY);
		NodeMap2 nodeIds = graph.getDataProvider(GroupKeys.NODE_ID_KEY);
		NodeMap2 groupInsets = graph.getDataProvider(GroupKeys.INSETS_KEY);

		// hides edges crossing group boundaries
		GroupHider edgeHider = new GroupHider(graph);

		// create temporary data providers for nested group layouts
		EdgeData portData = null;
		// These intermediate maps describe the combined hierarchy of original groups, extra
		// enclosing groups and family groups. The nested layouter registers them only while it
		// runs.
		NodeMap intermediateGroupMap = DataMapFactory.createNodeMap();
		NodeMap intermediateParentIDMap = DataMapFactory.createNodeMap();
		NodeMap intermediateNodeIDMap = DataMapFactory.createNodeMap();
		NodeMap intermediateInsetsMap = DataMapFactory.createNodeMap();
		// Maps an original node id to its hidden original group node, so a parent id read from
		// groupIds can be resolved to the group node that owns it.
		IntDataMap modifiedNodes = DataMapFactory.createDataMap();

		NodeList layoutGroupNodes = null; // the nodes created within handling nested groups

		// Must run before new FamilyCoreLayouter(); see collectFamilyChildCounts.
		collectFamilyChildCounts(graph);
		collectFamilyDegrees(graph);

		if (originalGroupDP != null)
		{
			portData = graph.createEdgeMap(); // to hold the port flags
			boolean anyPorts = false;
			// edges crossing a group boundary are hidden and routed afterwards
			for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next())
			{
				Edge editedEdge = edges.current();
				// Flags an edge when exactly one of its ends is a group node. Such edges stay
				// hidden for the whole layout and are routed by PortLayouter at the end.
				if (originalGroupDP.getBool(editedEdge.source()) != originalGroupDP.getBool(editedEdge.target()))
				{
					portData.setBool(editedEdge, true);
					edgeHider.hideEdge(editedEdge);
					anyPorts = true;
				}
				else
				{
					portData.setBool(editedEdge, false);
				}
			}
			if (!anyPorts)
			{
				// dispose map if no ports assigned (will not be needed later)
				graph.disposeEdgeMap(portData);
				portData = null;
			}
			for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
			{
				Node node = nodes.current();
				// Each original group node is hidden, and its flag, parent id, own id and insets
				// are copied into the intermediate maps so it can reappear during the nested
				// layout.
				if (originalGroupDP.getBool(node))
				{
					modifiedNodes.set(nodeIds.get(node), node);
					groupHider.hideNode(node);
					intermediateGroupMap.setBool(node, true);
					intermediateParentIDMap.set(node, groupIds.get(node));
					intermediateNodeIDMap.set(node, nodeIds.get(node));
					intermediateInsetsMap.set(node, groupInsets.get(node));
				}
			}
			if (originalGroupDP != null)
			{
				graph.removeDataProvider(originalGroupDP);
			}
			if (groupIds != null)
			{
				graph.removeDataProvider(groupIds);
			}
			if (nodeIds != null)
			{
				graph.removeDataProvider(nodeIds);
			}
			if (groupInsets != null)
			{
				graph.removeDataProvider(groupInsets);
			}
		}

		// One instance serves every family group; assignFamilyGroups maps each group member to it.
		FamilyCoreLayouter fcl = new FamilyCoreLayouter();

		// Registers the family grouping under the group keys. The GroupMembership created next
		// therefore sees the family groups, not the caller's groups.
		assignFamilyGroups(graph, fcl);

		if (originalGroupDP != null)
		{
			// create group membership information
			GroupMembership gm = new GroupMembership(graph);

			for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
			{
				Node node = nodes.current();

				// For each family group node, the intermediate parent id must name an original
				// group. Members are first reduced to one per distinct original parent id, and
				// members without a parent id are skipped.
				if (gm.isGroup(node))
				{
					// members with distinct original parent ids
					ArrayList members = new ArrayList();
					intermediateGroupMap.setBool(node, false);
					for (Iterator it = gm.getMembers(node).iterator(); it.hasNext();)
					{
						Node nn = (Node) it.next();
						Object g = groupIds.get(nn);
						if (g == null)
						{
							continue;
						}
						for (int distinctIndex = 0; distinctIndex < members.size(); distinctIndex++)
						{
							// Parent ids are compared by identity, so the first member seen with a
							// given id object represents that id.
							if (g == groupIds.get(members.get(distinctIndex)))
							{
								g = null;
								break;
							}
						}
						if (g == null)
						{
							continue;
						}
						members.add(nn);
					}
					// No member has an original parent, so the family group takes the ids of its
					// first member.
					if (members.size() == 0)
					{
						Node fi = gm.getMembers(node).peekFirst();
						intermediateParentIDMap.set(node, groupIds.get(fi));
						intermediateNodeIDMap.set(node, nodeIds.get(fi));
						continue;
					}
					intermediateParentIDMap.set(node, groupIds.get(members.get(0)));
					intermediateNodeIDMap.set(node, nodeIds.get(members.get(0)));
					// With a single distinct parent group, the family group is simply placed
					// inside that group.
					if (members.size() <= 1)
					{
						continue;
					}
					// drop members whose group is nested in the group of another member
					for (int j = 0; j < members.size(); j++)
					{
						Node n = (Node) modifiedNodes.get(groupIds.get(members.get(j)));
						for (int k = 0; k < members.size(); k++)
						{
							if (nodeIds.get(
								(Node) modifiedNodes.get(groupIds.get(members.get(k))))
								.equals(groupIds.get(n)))
							{
								members.remove(k);
							}
						}
					}
					// The ids are taken again from the first remaining member. If only that member
					// is left, the family group is placed inside its group.
					intermediateParentIDMap.set(node, groupIds.get(members.get(0)));
					intermediateNodeIDMap.set(node, nodeIds.get(members.get(0)));
					if (members.size() == 1)
					{
						continue;
					}

					// create an additional group node enclosing the remaining members
					if (layoutGroupNodes == null)
					{
						layoutGroupNodes = new NodeList();
					}
					Node node2 = graph.createNode();
					String groupName = "ngi" + node2.index(); //$NON-NLS-1$
					layoutGroupNodes.add(node2);
					intermediateGroupMap.setBool(node2, true);
					intermediateNodeIDMap.set(node2, groupName);
					// lift all members to ancestors sharing the same parent group
					for (int j = 1; j < members.size(); j++)
					{
						Node tokenNode = (Node) members.get(0);
						boolean endOfSearch = false;
						while (tokenNode != null)
						{
							Node tokenNodeParent = (Node) modifiedNodes.get(groupIds.get(tokenNode));
							Node tokenNode2 = (Node) members.get(j);
							while (tokenNode2 != null)
							{
								Node tokenNode2Parent = (Node) modifiedNodes.get(groupIds.get(tokenNode2));
								if (tokenNode2Parent == tokenNodeParent)
								{
									if (members.get(0) != tokenNode)
									{
										for (int freeIndex = 0; freeIndex < j; freeIndex++)
										{
											members.set(freeIndex, tokenNode);
										}
									}
									members.set(j, tokenNode2);
									endOfSearch = true;
									break;
								}
								tokenNode2 = tokenNode2Parent;
							}
							if (endOfSearch)
							{
								break;
							}
							for (int freeIndex = 0; freeIndex < j; freeIndex++)
							{
								members.set(freeIndex, tokenNode);
							}
							tokenNode = tokenNodeParent;
						}
					}
					// Every lifted entry is re-parented to the extra group. The extra group takes
					// the parent of entry 0, which after the walk is the shared parent group.
					for (int j = 0; j < members.size(); j++)
					{
						intermediateParentIDMap.set(members.get(j), groupName);
					}
					intermediateParentIDMap.set(node2, groupIds.get(members.get(0)));
					// Hidden together with the original groups so that the nested layouter unhides
					// it along with them.
					groupHider.hideNode(node2);
				}
				else
				{
					intermediateGroupMap.setBool(node, false);
					intermediateParentIDMap.set(node, groupIds.get(node));
					intermediateNodeIDMap.set(node, nodeIds.get(node));
				}
			}
			gm.dispose();
		}

		// Wraps the core layouter so that each run records edge source offsets, which
		// FamilyRouteLayouter reads when it checks for crossings.
		NodePositionLayouter positionLayouter = new NodePositionLayouter(getTreeLayouter());

		// Runs with the original and extra group nodes visible and the intermediate keys
		// registered. Afterwards it hides those nodes again and removes all four group keys before
		// returning.
		AbstractLayouter nestedLayouter = new AbstractLayouter(positionLayouter)
		{
			public boolean canLayout(LayoutGraph graph)
			{
				return true;
			}

			public void doLayout(LayoutGraph graph)
			{
				// The node list is copied before unhideAll so the same nodes can be hidden again
				// afterwards.
				NodeList groupNodes = new NodeList(groupHider.hiddenNodes());
				groupHider.unhideAll();
				if (originalGroupDP != null)
				{
					graph.setDataProvider(GroupKeys.GROUP_FLAG_KEY, intermediateGroupMap);
					graph.setDataProvider(GroupKeys.PARENT_ID_KEY, intermediateParentIDMap);
					graph.setDataProvider(GroupKeys.NODE_ID_KEY, intermediateNodeIDMap);
					graph.setDataProvider(GroupKeys.INSETS_KEY, intermediateInsetsMap);
				}
				doLayoutCore(graph);
				groupHider.hideNodes(groupNodes);
				graph.removeDataProvider(GroupKeys.GROUP_FLAG_KEY);
				graph.removeDataProvider(GroupKeys.PARENT_ID_KEY);
				graph.removeDataProvider(GroupKeys.NODE_ID_KEY);
				graph.removeDataProvider(GroupKeys.INSETS_KEY);
			}
		};

		GroupingCoreLayouter gcl = new GroupingCoreLayouter();
		gcl.setCoreLayouter(nestedLayouter);

		// Each layouter is constructed around the next: FamilyRouteLayouter, LayerLayouter,
		// GroupingCoreLayouter, the nested layouter, NodePositionLayouter, then the core layouter.
		LayerLayouter layerLayouter = new LayerLayouter(gcl);
		layerLayouter.setTreeLayoutEnabled(isTreeLayoutActive());

		// The finally block clears the group keys, sets the saved providers and calls
		// releaseLayoutData, even if a layout step throws. The node and edge restoration after it
		// runs only when no exception occurs.
		try
		{
			// assign the family routing
			new FamilyRouteLayouter(layerLayouter, fcl, positionLayouter).doLayout(graph);
		}
		finally
		{
			graph.removeDataProvider(GroupKeys.GROUP_FLAG_KEY);
			graph.removeDataProvider(GroupKeys.PARENT_ID_KEY);
			graph.removeDataProvider(GroupKeys.NODE_ID_KEY);
			graph.removeDataProvider(GroupKeys.INSETS_KEY);

			// restore saved data providers
			if (originalGroupDP != null)
			{
				graph.setDataProvider(GroupKeys.GROUP_FLAG_KEY, originalGroupDP);
			}
			if (groupIds != null)
			{
				graph.setDataProvider(GroupKeys.PARENT_ID_KEY, groupIds);
			}
			if (nodeIds != null)
			{
				graph.setDataProvider(GroupKeys.NODE_ID_KEY, nodeIds);
			}
			if (groupInsets != null)
			{
				graph.setDataProvider(GroupKeys.INSETS_KEY, groupInsets);
			}
			releaseLayoutData(graph);
		}

		// Group nodes must be visible again before the hidden edges return, because those edges
		// end at group nodes.
		groupHider.unhideAll();
		if (layoutGroupNodes != null)
		{
			for (int i = 0; i < layoutGroupNodes.size(); i++)
			{
				graph.removeNode((Node) layoutGroupNodes.get(i));
			}
		}

		edgeHider.unhideAll();

		// One family group node was created per entry of groupLists, so the two lists share
		// indices.
		if (groupLists != null)
		{
			for (int curr = 0; curr < groupLists.size(); curr++)
			{
				graph.removeNode((Node) rootNodes.get(curr));
			}
		}

		// Edges hidden at the start are flagged in portData and routed now. The map is
		// unregistered and disposed even if routing throws.
		if (portData != null)
		{
			graph.setDataProvider(PortKeys.PORT_FLAG_KEY, portData);
			PortLayouter portLayouter = new PortLayouter();
			portLayouter.setFlagKey(PortKeys.PORT_FLAG_KEY);
			try
			{
				portLayouter.doLayout(graph);
			}
			finally
			{
				graph.removeDataProvider(PortKeys.PORT_FLAG_KEY);
				graph.disposeEdgeMap(portData);
			}
		}
	}

	/**
	 * Registers DataProviders to the graph for grouping nodes to families
	 * and for grouping the edges leaving a family node, and assigns port
	 * offsets and port constraints to these edges.
	 *
	 * @param graph        the graph to work on
	 * @param nodeLayouter the layouter assigned to the family group members
	 */
	private void assignFamilyGroups(LayoutGraph graph, Layouter nodeLayouter)
	{
		NodeMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
		sourceGroupIds = graph.createEdgeMap();
		targetGroupIds = graph.createEdgeMap();
		sourcePortConstraints = graph.createEdgeMap();
		targetPortConstraints = graph.createEdgeMap();
		// A port assigner is created only when a child order is requested and the core layouter is
		// already a TreeLayouter. Otherwise the port assignment step below is skipped.
		if (coreLayouter instanceof TreeLayouter)
		{
			if (childOrder != ORDER_NONE)
			{
				portAssigner = ((TreeLayouter) coreLayouter).createPortAssigner(graph);
			}
		}

		// split graph into family groups
		computeFamilyGroups(graph, nodeLayouter);

		// Only the out-edges of family nodes, which lead to their children, are configured here.
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			Node node = nodes.current();

			if (FAMILY_VALUE
				.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node)))
			{
				Node firstParent = null;

				// mark ports of outgoing edges
				for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
				{
					// firstParent holds the target of the first out-edge, and later targets are
					// ordered against it by the port assigner.
					Node target = ec.current().target();
					if (firstParent == null)
					{
						firstParent = target;
					}
					// Edges leave the family node at its bottom centre and enter the child at its
					// top centre. For example, a family node of height 20 gives the source offset
					// (0, 10).
					graph.setSourcePointRel(
						ec.current(),
						new Point2(
							0.0d,
							graph.getNodeLayout((Object) ec.current().source()).getHeight()
								/ 2.0d));
					graph.setTargetPointRel(
						ec.current(),
						new Point2(
							0.0d,
							-graph
							.getNodeLayout((Object) ec.current().target()).getHeight()
								/ 2.0d));
					// Port constraints are stored for both ends. reroutePorts later writes the
					// same target value again for eligible groups.
					sourcePortConstraints.set(
						ec.current(),
						LabelPosition.create((byte) 2, true));
					targetPortConstraints.set(
						ec.current(),
						LabelPosition.create((byte) 1, true));
					// The first child is skipped. For each later child, whether ORDER_THIRD or
					// ORDER_FOURTH is set is compared with whether the child is male. ORDER_THIRD
					// with a male child gives true != true, so assignSourcePort is called;
					// ORDER_FIRST with a male child calls assignTargetPort.
					if (portAssigner != null && firstParent != target)
					{
						if ((childOrder == ORDER_FOURTH || childOrder == ORDER_THIRD)
							!= MALE_VALUE.equals(familyType.get(target)))
						{
							portAssigner.assignTargetPort(firstParent, target);
						}
						else
						{
							portAssigner.assignSourcePort(firstParent, target);
						}
					}
				}

				// mark edges for edge grouping of tree layouter
				ArrayList alreadyGrouped = new ArrayList();
				// All out-edges of this family node share the source group "CG" plus the node
				// index. Only the first edge into each family group gets the target group id: two
				// children in the same group give one tagged edge and one untagged edge. A child
				// in no family group always gets the tag.
				String grp = "CG" + node.index(); //$NON-NLS-1$
				for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
				{
					Edge ed = ec.current();
					sourceGroupIds.set(ed, grp);
					Object groupName = groupIds.get(ed.target());
					if (groupName == null || alreadyGrouped.indexOf(groupName) == -1)
					{
						targetGroupIds.set(ed, grp);
						if (groupName != null)
						{
							alreadyGrouped.add(groupName);
						}
					}
				}
			}
		}
		// These four maps stay registered until releaseLayoutData removes them.
		graph.setDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY, sourceGroupIds);
		graph.setDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY, targetGroupIds);
		graph.setDataProvider(
			EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY,
			sourcePortConstraints);
		graph.setDataProvider(
			EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY,
			targetPortConstraints);
	}

	/**
	 * Computes the family groups and creates one group node for each of them.
	 */
	private void computeFamilyGroups(LayoutGraph graph, Layouter nodeLayouter)
	{
		// Sized before the family group nodes are created below, so it covers only the nodes that
		// existed on entry.
		visitedNodes = new boolean[graph.nodeCount()];

		groupLists = new ArrayList();
		ArrayList groupNames = new ArrayList();
		rootNodes = new NodeList();

		// Every node is named "n" plus its index. groupIds holds the family group name for group
		// members only.
		nodeNames = graph.createNodeMap();
		groupIds = graph.createNodeMap();
		groupNodeMap = graph.createNodeMap();
		layouterMap = graph.createNodeMap();
		groupInsets = graph.createNodeMap();

		// Each unvisited node starts a traversal that alternates between individuals and the
		// family nodes they are parents of. Nodes reached earlier return at once and give empty
		// lists, which are skipped below.
		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next())
		{
			NodeList currGroup = new NodeList();
			Node node = nodes.current();
			nodeNames.set(node, "n" + node.index()); //$NON-NLS-1$

			if (FAMILY_VALUE
				.equals(graph.getDataProvider(FAMILY_TYPE_KEY).get(node)))
			{
				collectFamilyParents(node, currGroup);
			}
			else
			{
				collectFamilyChildren(node, currGroup);
			}

			// split group if more than one parent exists
			ArrayList subGroups = new ArrayList();
			// The list is added before splitting because splitFamilyGroup removes nodes from it in
			// place and adds only the parts it splits off.
			subGroups.add(currGroup);
			splitFamilyGroup(currGroup, subGroups);
			for (int curr = 0; curr < subGroups.size(); curr++)
			{
				NodeList subGroup = (NodeList) subGroups.get(curr);
				// A single node gets no group, for example an individual who is parent in no
				// family.
				if (subGroup.size() <= 1)
				{
					continue;
				}
				// The name lists the member indices; members 3, 5 and 8 give "GN3/5/8/".
				StringBuffer sb = new StringBuffer("GN"); //$NON-NLS-1$
				for (int i = 0; i < subGroup.size(); i++)
				{
					sb.append(String.valueOf(((Node) subGroup.get(i)).index()));
					sb.append('/');
				}
				groupNames.add(sb.toString());
				groupLists.add(subGroup);
			}
		}
		for (int groupCounter = 0; groupCounter < groupLists.size(); groupCounter++)
		{
			// All members of one group share one Insets2 instance with the group node.
			// FamilyCoreLayouter later replaces the entry of one individual.
			Insets2 ins = new Insets2(0d, 0d, 0d, 0d);
			Node n = graph.createNode();
			NodeList nl = (NodeList) groupLists.get(groupCounter);
			rootNodes.add(n);
			for (int i = 0; i < nl.size(); i++)
			{
				Node node = (Node) nl.get(i);
				groupIds.set(node, groupNames.get(groupCounter));
				layouterMap.set(node, nodeLayouter);
				groupInsets.set(node, ins);
			}
			groupInsets.set(n, ins);
			groupNodeMap.setBool(n, true);
			nodeNames.set(n, groupNames.get(groupCounter));
		}
		// These registrations take the keys that doLayoutCore freed, and releaseLayoutData undoes
		// them.
		graph.setDataProvider(GroupKeys.NODE_ID_KEY, nodeNames);
		graph.setDataProvider(GroupKeys.PARENT_ID_KEY, groupIds);
		graph.setDataProvider(GroupKeys.GROUP_FLAG_KEY, groupNodeMap);
		graph.setDataProvider(GroupKeys.INSETS_KEY, groupInsets);
		graph.setDataProvider(GroupingCoreLayouter.LAYOUTER_MAP_KEY, layouterMap);
	}

	/**
	 * Collects a family node and recursively its parents.
	 */
	private void collectFamilyParents(Node n, NodeList currGroup)
	{
		// Reached from an individual's successor. If that successor is another individual, the
		// graph is rejected.
		if (FAMILY_VALUE
			.equals(
				n.graph().getDataProvider(FAMILY_TYPE_KEY).get(n)))
		{
			// The visited check keeps each node in one group only and stops the recursion on
			// cycles.
			if (visitedNodes[n.index()])
			{
				return;
			}
			currGroup.add(n);
			visitedNodes[n.index()] = true;
			int parentCount = 0;
			for (NodeCursor parentCursor = n.predecessors();
				parentCursor.ok();
				parentCursor.next())
			{
				// A parent is collected before the count is checked, so a third parent is already
				// added when the exception is thrown.
				collectFamilyChildren(parentCursor.current(), currGroup);
				if (++parentCount > 2)
				{
					throw new GraphException(
						"Family node has more than two parent nodes"); //$NON-NLS-1$
				}
			}
		}
		else
		{
			throw new GraphException("Direct link between two individuals"); //$NON-NLS-1$
		}
	}

	/**
	 * Collects an individual and recursively the family nodes it belongs to.
	 */
	private void collectFamilyChildren(Node n, NodeList currGroup)
	{
		// Reached from a family node's predecessor, where a family node is rejected. From an
		// individual the traversal goes only to the families it is a parent of, never to the
		// family it is a child of.
		if (!FAMILY_VALUE.equals(n.graph().getDataProvider(FAMILY_TYPE_KEY).get(n)))
		{
			if (visitedNodes[n.index()])
			{
				return;
			}
			currGroup.add(n);
			visitedNodes[n.index()] = true;
			for (NodeCursor childrenCursor = n.successors();
				childrenCursor.ok();
				childrenCursor.next())
			{
				collectFamilyParents(childrenCursor.current(), currGroup);
			}
		}
		else
		{
			throw new GraphException("Direct link between two family nodes"); //$NON-NLS-1$
		}
	}

	/**
	 * Recursively splits a family group at the first family node that has a
	 * successor in the group. Split off parts are added to <code>groups</code>.
	 */
	private void splitFamilyGroup(NodeList nl, ArrayList groups)
	{
		int familyIndex = 0;
		int childIndex = -1;

		// Finds the first family node, in list order, that has a child in this same group.
		// childIndex is rewritten for each successor checked, so after the loops it is either the
		// match or -1.
		for (; familyIndex < nl.size(); familyIndex++)
		{
			Node currentNode = (Node) nl.get(familyIndex);
			if (FAMILY_VALUE
				.equals(
					currentNode
						.graph()
						.getDataProvider(FAMILY_TYPE_KEY)
						.get(currentNode)))
			{
				for (NodeCursor successors = currentNode.successors();
					successors.ok();
					successors.next())
				{
					childIndex = nl.indexOf(successors.current());
					if (childIndex > -1)
					{
						break;
					}
				}
				if (childIndex > -1)
				{
					break;
				}
			}
		}
		// No family node has a child in the group, so the group stays whole; this also ends the
		// recursion.
		if (childIndex == -1)
		{
			return;
		}
		NodeList splittedNodes = new NodeList();
		// r1 is that family node and r2 its child. r2 and every family node r2 is a parent of move
		// into the new part.
		Node r1 = (Node) nl.get(familyIndex);
		Node r2 = (Node) nl.get(childIndex);
		NodeList staticNodes = new NodeList();
		nl.remove(r2);
		splittedNodes.add(r2);
		for (NodeCursor childrenCursor = r2.successors();
			childrenCursor.ok();
			childrenCursor.next())
		{
			Node child = childrenCursor.current();
			nl.remove(child);
			splittedNodes.add(child);
			// For each other parent of such a family node, isSplittable decides whether that
			// parent's connected nodes may follow into the new part. Otherwise the family node is
			// recorded as static.
			for (NodeCursor parentCursor = child.predecessors();
				parentCursor.ok();
				parentCursor.next())
			{
				Node parent = parentCursor.current();
				if (parent == r2)
				{
					continue;
				}
				if (isSplittable(child, parent, r1, r2))
				{
					moveConnectedNodes(child, nl, splittedNodes);
				}
				else
				{
					staticNodes.add(child);
				}
			}
		}
		// edges into nodes that could not be split get neutral ports
		for (NodeCursor normalNodes = staticNodes.cursor();
			normalNodes.ok();
			normalNodes.next())
		{
			// In-edges of static family nodes from parents other than r2 get centred points and
			// constraints built from the value 0, because those parents stay in the other part.
			for (EdgeCursor e = normalNodes.current().inEdges(); e.ok(); e.next())
			{
				Node source = e.current().source();
				if (source != r2)
				{
					LayoutGraph graph = (LayoutGraph) r2.graph();
					graph.setSourcePointRel(e.current(), new Point2(0.0d, 0.0d));
					graph.setTargetPointRel(e.current(), new Point2(0.0d, 0.0d));
					sourcePortConstraints.set(
						e.current(),
						LabelPosition.create((byte) 0, true));
					targetPortConstraints.set(
						e.current(),
						LabelPosition.create((byte) 0, true));
				}
			}
		}
		// Both parts are split again until no family node has a child in its own part. Only the
		// new part is added here, because the remaining list is already in groups.
		splitFamilyGroup(nl, groups);
		splitFamilyGroup(splittedNodes, groups);
		groups.add(splittedNodes);
	}

	/**
	 * Each call starts a fresh search with its own set of visited pairs.
	 */
	private boolean isSplittable(Node n1, Node n2, Node n3, Node n4)
	{
		return checkSplittable(n1, n2, n3, n4, new HashSet());
	}

	/**
	 * Follows n2's other family nodes. Reaching n3, the family r2 is a child of, ties the parent
	 * to the remaining part and returns false. From each family the search steps to its other
	 * parents: reaching n4 returns true at once, otherwise it recurses from that family and
	 * parent.
	 */
	private boolean checkSplittable(
		Node n1,
		Node n2,
		Node n3,
		Node n4,
		Set checkedPairs)
	{
		// A pair seen before counts as splittable, which stops cycles without vetoing the split.
		if (!checkedPairs.add(new NodePair(n1, n2)))
		{
			return true;
		}
		for (NodeCursor successors = n2.successors();
			successors.ok();
			successors.next())
		{
			Node successor = successors.current();
			if (successor == n1)
			{
				continue;
			}
			if (successor == n3)
			{
				return false;
			}
			for (NodeCursor predecessors = successor.predecessors();
				predecessors.ok();
				predecessors.next())
			{
				Node predecessor = predecessors.current();
				if (predecessor == n2)
				{
					continue;
				}
				if (predecessor == n4)
				{
					return true;
				}
				if (!checkSplittable(successor, predecessor, n3, n4, checkedPairs))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Moves the predecessors of a node and, recursively, their connected
	 * successors from one node list into another.
	 *
	 * @param toSplit     target node
	 * @param mainGroup   the old nodelist
	 * @param splitGroup  the target nodelist
	 */
	private void moveConnectedNodes(
		Node toSplit,
		NodeList mainGroup,
		NodeList splitGroup)
	{
		// Moves each parent of toSplit still in mainGroup, then every family node of that parent
		// still in mainGroup, and recurses from those families. The whole set connected through
		// shared parents changes lists, and checking membership in mainGroup prevents revisits.
		for (NodeCursor parents = toSplit.predecessors();
			parents.ok();
			parents.next())
		{
			Node parent = parents.current();
			if (mainGroup.indexOf(parent) < 0)
			{
				continue;
			}
			mainGroup.remove(parent);
			splitGroup.add(parent);
			for (NodeCursor children = parent.successors();
				children.ok();
				children.next())
			{
				Node child = children.current();
				if (mainGroup.indexOf(child) > -1)
				{
					mainGroup.remove(child);
					splitGroup.add(child);
					moveConnectedNodes(child, mainGroup, splitGroup);
				}
			}
		}
	}

	/**
	 * Removes substructures created by this layouter.
	 *
	 * @param graph the work graphs
	 */
	private void releaseLayoutData(LayoutGraph graph)
	{
		// Each map is unregistered before it is disposed, and its field is set to null. A repeated
		// call therefore skips maps that were already released.
		if (sourceGroupIds != null)
		{
			graph.removeDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
			graph.disposeEdgeMap(sourceGroupIds);
			sourceGroupIds = null;
		}
		if (targetGroupIds != null)
		{
			graph.removeDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY);
			graph.disposeEdgeMap(targetGroupIds);
			targetGroupIds = null;
		}
		if (sourcePortConstraints != null)
		{
			graph.removeDataProvider(EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
			graph.disposeEdgeMap(sourcePortConstraints);
			sourcePortConstraints = null;
		}
		if (targetPortConstraints != null)
		{
			graph.removeDataProvider(EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
			graph.disposeEdgeMap(targetPortConstraints);
			targetPortConstraints = null;
		}
		if (groupInsets != null)
		{
			graph.removeDataProvider(GroupKeys.INSETS_KEY);
			graph.disposeNodeMap(groupInsets);
			groupInsets = null;
		}
		if (layouterMap != null)
		{
			graph.removeDataProvider(GroupingCoreLayouter.LAYOUTER_MAP_KEY);
			graph.disposeNodeMap(layouterMap);
			layouterMap = null;
		}
		if (nodeNames != null)
		{
			graph.removeDataProvider(GroupKeys.NODE_ID_KEY);
			graph.disposeNodeMap(nodeNames);
			nodeNames = null;
		}
		if (groupIds != null)
		{
			graph.removeDataProvider(GroupKeys.PARENT_ID_KEY);
			graph.disposeNodeMap(groupIds);
			groupIds = null;
		}
		if (groupNodeMap != null)
		{
			graph.removeDataProvider(GroupKeys.GROUP_FLAG_KEY);
			graph.disposeNodeMap(groupNodeMap);
			groupNodeMap = null;
		}

		// The port assigner exists only for a run where assignFamilyGroups created it.
		if (portAssigner != null)
		{
			portAssigner.dispose();
			portAssigner = null;
		}
	}

	/**
	 * The layouter used for laying out the family groups.
	 */
	private Layouter coreLayouter;

	/**
	 * Variable indicating the status of the recursive
	 * descent of the family graph.
	 */
	private boolean[] visitedNodes;

	/**
	 * A list containing all family groups.
	 */
	private ArrayList groupLists;

	/**
	 * The group nodes created for the family groups.
	 */
	private NodeList rootNodes;

	/**
	 * Edge group ids at the source and target side of family edges.
	 */
	private EdgeData sourceGroupIds, targetGroupIds;

	/**
	 * Port constraints at the source and target side of family edges.
	 */
	private EdgeData sourcePortConstraints, targetPortConstraints;

	/**
	 * layouterMap, nodeNames, groupIds, groupNodeMap and groupInsets are created in
	 * computeFamilyGroups and disposed in releaseLayoutData. familyChildCounts and familyDegrees
	 * are rebuilt at the start of each doLayoutCore.
	 */
	private NodeMap layouterMap, nodeNames, groupIds, groupNodeMap, groupInsets,
		familyChildCounts, familyDegrees;
	/**
	 * Read only by isTreeLayoutActive.
	 */
	private boolean useTreeLayout = true;
	private double familySpacing = 30;
	private double rowSpacing = 10;
	private boolean bypassSmallFamilies = true;
	private boolean compactLayout = false;
	/**
	 * Starts at ALIGN_CENTER; setAlignment accepts only the three ALIGN_ constants below.
	 */
	private int alignment = ALIGN_CENTER;
	public final static int ALIGN_MIN = -1;
	public final static int ALIGN_CENTER = 0;
	public final static int ALIGN_MAX = 1;

	/**
	 * ORDER_SECOND and ORDER_FOURTH append or prepend every family at the chain ends. ORDER_FIRST
	 * and ORDER_THIRD choose the side only for a lone family of the starting root.
	 */
	public final static int ORDER_NONE = 0;
	public final static int ORDER_FIRST = 1;
	public final static int ORDER_SECOND = 2;
	public final static int ORDER_THIRD = 3;
	public final static int ORDER_FOURTH = 4;

	private int childOrder = ORDER_NONE;
	/**
	 * Created per run in assignFamilyGroups and disposed in releaseLayoutData.
	 */
	private PortAssigner portAssigner = null;
	public static int invocationCount;

	/**
	 * Places the members of a single family group.
	 */
	private class FamilyCoreLayouter
		implements Layouter
	{
		/**
		 * Set only by FamilyRouteLayouter for its second pass. In compact mode the chain order
		 * comes from the nodes' current x positions instead of being rebuilt.
		 */
		private boolean compactMode = false;

		/**
		 * Sorts family nodes by descendantCounts, with ties broken by familyChildCounts.
		 */
		private TwoKeyComparator childComparator;

		// number of descendants of each family node
		private NodeMap descendantCounts = DataMapFactory.createNodeMap();

		private FamilyCoreLayouter()
		{
			// Captures the familyChildCounts map that exists at construction, so the outer
			// layouter must fill it first.
			childComparator = new TwoKeyComparator(descendantCounts, familyChildCounts);
		}

		public boolean isCompactMode()
		{
			return compactMode;
		}

		public void setCompactMode(boolean compactModeEnabled)
		{
			this.compactMode = compactModeEnabled;
		}

		public boolean canLayout(LayoutGraph graph)
		{
			return true;
		}

		public void doLayout(LayoutGraph graph)
		{
			// A group of one node needs no placement inside the group.
			if (graph.nodeCount() == 1)
			{
				return;
			}
			// Shortcut for one individual with a single family node below it; degrees are read
			// from familyDegrees.
			if (graph.nodeCount() == 2
				&& bypassSmallFamilies
				&& familyDegrees.getInt(graph.firstNode()) < 2
				&& familyDegrees.getInt(graph.lastNode()) < 2)
			{
				Node individual = null;
				Node familyNode = null;
				for (NodeCursor nc = graph.nodes();
					nc.ok();
					nc.next())
				{
					Node tokenNode = nc.current();
					if (!FAMILY_VALUE.equals(
						graph
							.getDataProvider(FAMILY_TYPE_KEY)
							.get(tokenNode)))
					{
						individual = tokenNode;
					}
					else
					{
						familyNode = tokenNode;
					}
				}
				if (individual != null && familyNode != null)
				{
					NodeLayout nll = graph.getNodeLayout((Object) individual);
					NodeLayout nl2 = graph.getNodeLayout((Object) familyNode);
					// The individual is centred on x = 0 with its top at 0, and the family node
					// goes rowSpacing below it. Individual height 40 and rowSpacing 10 put the
					// family node at y = 50.
					nll.setLocation(-nll.getWidth() / 2.0d, 0.0d);
					nl2.setLocation(
						-nl2.getWidth() / 2.0d,
						nll.getHeight() + rowSpacing);
					// Parent edges run centre to centre with no bends.
					for (EdgeCursor inEdges = familyNode.inEdges();
						inEdges.ok();
						inEdges.next())
					{
						EdgeLayout el = graph.getEdgeLayout(inEdges.current());
						el.clearPoints();
						el.setSourcePoint(new Point2(0.0d, 0.0d));
						el.setTargetPoint(new Point2(0.0d, 0.0d));
					}
					Insets2 insets = (Insets2) groupInsets.get(individual);

					// The bottom inset becomes -(rowSpacing + family height), for example -(10 +
					// 20) = -30; top, left and right are kept.
					Insets2 ins2 =
						new Insets2(
							insets.top,
							insets.left,
							-rowSpacing
								- graph.getNodeLayout((Object) familyNode).getHeight(),
							insets.right);
					groupInsets.set(individual, ins2);
					return;
				}
			}
			NodeList currentChain = new NodeList();
			NodeList nodesToPlace;
			NodeList shrinkingList;
			if (compactMode)
			{
				currentChain.addAll(new NodeList(graph.nodes()));
				currentChain.sort(new PositionComparator(graph));
			}
			else
			{
				NodeList nonFamily = new NodeList();
				NodeList family = new NodeList();
				for (NodeCursor nodes = graph.nodes();
					nodes.ok();
					nodes.next())
				{
					Node node = nodes.current();
					if (!FAMILY_VALUE.equals(
						graph.getDataProvider(FAMILY_TYPE_KEY).get(node)))
					{
						nonFamily.add(node);
					}
					else
					{
						family.add(node);
					}
				}
				// the individual with the most successors starts the chain
				Node rootNode = null;
				int rNodeSize = 0;
				// Strictly greater keeps the first individual among equals. An individual with no
				// successors never becomes the root.
				for (int i = 0; i < nonFamily.size(); i++)
				{
					Node node = (Node) nonFamily.get(i);
					if (node.successors().size() > rNodeSize)
					{
						rNodeSize = node.successors().size();
						rootNode = node;
					}
				}
				// placeFamilyParents grows currentChain outward from this root and consumes
				// entries from nonFamily and family.
				nonFamily.remove(rootNode);
				currentChain.add(rootNode);
				placeFamilyParents(nonFamily, family, currentChain, rootNode);
			}
			nodesToPlace = new NodeList();
			shrinkingList = new NodeList();

			ArrayList familyList = new ArrayList();
			// currPos is the running x. Individuals are packed side by side, centred on y = 0.
			int currPos = 0;
			double maxHeight = 0.0d;
			double minHeight = Double.MAX_VALUE;
			for (int i = 0; i < currentChain.size(); i++)
			{
				Node currentNode = (Node) currentChain.get(i);
				NodeLayout nl = graph.getNodeLayout((Object) currentNode);
				if (FAMILY_VALUE
					.equals(
						graph.getDataProvider(FAMILY_TYPE_KEY).get(currentNode)))
				{
					nodesToPlace.add(currentNode);
					familyList.add(new Integer(i));
					// A family node is centred in a slot. familySpacing 30 and width 10 give x
					// offset max(10, 2.5) = 10 and advance max(15, 30) = 30; width 40 gives offset
					// 10 and advance 60.
					nl.setLocation(
						currPos
							+ Math.max(
								(familySpacing - nl.getWidth()) / 2.0d,
								nl.getWidth() / 4.0d),
						-nl.getHeight() / 2.0d);
					currPos += Math.max(nl.getWidth() * 1.5, familySpacing);
					continue;
				}
				shrinkingList.add(currentNode);
				minHeight = Math.min(nl.getHeight(), minHeight);
				maxHeight = Math.max(nl.getHeight(), maxHeight);
				nl.setLocation(currPos, -nl.getHeight() / 2.0d);
				currPos += nl.getWidth();
			}
			// Without centring, individuals share one edge: ALIGN_MAX puts every bottom at
			// minHeight/2 and ALIGN_MIN every top at -minHeight/2. With minHeight 40 and height 60
			// these give y = -40 or y = -20.
			if (alignment != ALIGN_CENTER)
			{
				for (int currentSpouse = 0; currentSpouse < shrinkingList.size(); currentSpouse++)
				{
					NodeLayout nl =
						graph.getNodeLayout(shrinkingList.get(currentSpouse));
					if (alignment == ALIGN_MAX)
					{
						nl.setLocation(nl.getX(), -(nl.getHeight() - minHeight / 2.0));
					}
					else
					{
						nl.setLocation(nl.getX(), -minHeight / 2.0);
					}
				}
			}
			// loadList marks chain positions whose family node moves to a lower row. lastFamilyPos
			// starts at -2, so the adjacency test fails for the first family and loadList is never
			// read at -2.
			int[] loadList = new int[currentChain.size()];
			int lastFamilyPos = -2;
			for (int u = 0; u < nodesToPlace.size(); u++)
			{
				Node currentFamilyNode = (Node) nodesToPlace.get(u);
				boolean diverges = false;
				int currentParent = ((Integer) familyList.get(u)).intValue();
				// A family diverges when compactLayout is set, when it directly follows a family
				// position with load 0, or when any parent is more than two chain positions away.
				// For example, a family at 3 with parents at 2 and 6 diverges because of the
				// distance 3.
				if (compactLayout
					|| (lastFamilyPos == currentParent - 1
						&& loadList[lastFamilyPos] == 0))
				{
					diverges = true;
				}
				else
				{
					// check if the parents of this family node lie far away in the chain
					for (NodeCursor parents = currentFamilyNode.predecessors();
						parents.ok();
						parents.next())
					{
						if (Math.abs(currentChain.indexOf(parents.current()) - currentParent) > 2)
						{
							diverges = true;
							break;
						}
					}
				}
				if (diverges)
				{
					loadList[currentParent] = 1;
				}
				else
				{
					// route the edges of the parents directly into the family node
					Point2 pointToPlace = new Point2(0.0d, 0.0d);
					// A non-diverging family stays on the individuals' line, and each parent edge
					// ends at its centre. Edges start at the parent centre for ALIGN_CENTER,
					// otherwise at the parent's horizontal centre on y = 0. The family is then
					// dropped from both lists, and u-- keeps the index on the next entry.
					for (EdgeCursor ec2 = currentFamilyNode.inEdges();
						ec2.ok();
						ec2.next())
					{
						Edge nedd = ec2.current();
						EdgeLayout el = graph.getEdgeLayout(nedd);
						el.clearPoints();
						if (alignment == ALIGN_CENTER)
						{
							el.setSourcePoint(pointToPlace);
						}
						else
						{
							NodeLayout nl = graph.getNodeLayout((Object) nedd.source());
							graph.setSourcePointAbs(nedd, new Point2(nl.getX() + nl.getWidth() / 2.0d, 0.0d));
						}
						el.setTargetPoint(pointToPlace);
					}
					nodesToPlace.remove(u);
					familyList.remove(u);
					u--;
				}
				lastFamilyPos = currentParent;
			}
			// The lowest individual bottom: maxHeight/2 when centred, minHeight/2 for ALIGN_MAX
			// and maxHeight - minHeight/2 for ALIGN_MIN.
			double defaultEdgeHeight = maxHeight / 2.0;
			if (alignment == ALIGN_MAX)
			{
				defaultEdgeHeight = minHeight / 2.0;
			}
			else if (alignment == ALIGN_MIN)
			{
				defaultEdgeHeight = maxHeight - minHeight / 2.0;
			}
			double maxBottom = defaultEdgeHeight;
			for (int i = 0; i < nodesToPlace.size(); i++)
			{
				Node currentMate = (Node) nodesToPlace.get(i);
				int currentParent = ((Integer) familyList.get(i)).intValue();
				int maxRequestedLoad = 0;
				// For each parent, the loads from the family to that parent are summed
				// inclusively. The family's own position always counts 1, and each diverging
				// family in between pushes it one row lower.
				for (NodeCursor parents = currentMate.predecessors();
					parents.ok();
					parents.next())
				{
					int currentSpouse = currentChain.indexOf(parents.current());
					int minEdge = Math.min(currentParent, currentSpouse);
					int maxEdge = Math.max(currentParent, currentSpouse);
					int requestedLoad = 0;
					for (int w = minEdge; w <= maxEdge; w++)
					{
						requestedLoad += loadList[w];
					}
					maxRequestedLoad = Math.max(requestedLoad, maxRequestedLoad);
				}
				NodeLayout cul = graph.getNodeLayout((Object) currentMate);
				// defaultEdgeHeight 20, rowSpacing 10, family height 20 and load 2 give y = 20 +
				// 10 + 30 = 60; load 1 gives 30.
				double locY =
					defaultEdgeHeight
						+ rowSpacing
						+ (cul.getHeight() + rowSpacing) * (maxRequestedLoad - 1);
				cul.setLocation(cul.getX(), locY);
				maxBottom = Math.max(maxBottom, locY + cul.getHeight());
			}
			// Edges from an individual to diverging families leave its bottom at separate x
			// positions spaced width/(n+1) apart. They drop vertically to the family's centre
			// height and then run horizontally into the family.
			for (int g = 0; g < shrinkingList.size(); g++)
			{
				Node individual = (Node) shrinkingList.get(g);
				int individualLocation = currentChain.indexOf(individual);
				int outCount = 0;
				EdgeList affected = new EdgeList();
				for (EdgeCursor outEdges = individual.outEdges();
					outEdges.ok();
					outEdges.next())
				{
					Edge ed = outEdges.current();
					if (loadList[currentChain.indexOf(ed.target())] > 0)
					{
						affected.add(ed);
						outCount++;
					}
				}
				if (outCount > 0)
				{
					double requiredSpace =
						graph.getNodeLayout((Object) individual).getWidth() / (outCount + 1);
					int[] positionDeltas = new int[affected.size()];
					double[] curves = new double[affected.size()];
					for (int i = 0; i < affected.size(); i++)
					{
						// Targets to the right get the delta minus twice the chain size, so they
						// sort below every target on the left.
						positionDeltas[i] =
							currentChain.indexOf(((Edge) affected.get(i)).target())
								- individualLocation;
						if (positionDeltas[i] > 0)
						{
							positionDeltas[i] -= currentChain.size() * 2;
						}
						curves[i] = requiredSpace;
						// Each curve equals requiredSpace times one plus the number of edges with
						// a larger delta, so the smallest delta leaves farthest right. Width 90
						// with targets at -1 and +1 in a chain of 5 gives space 30, deltas -1 and
						// -9, and curves 30 and 60.
						for (int k = 0; k < i; k++)
						{
							if (positionDeltas[i] > positionDeltas[k])
							{
								curves[k] += requiredSpace;
							}
							else
							{
								curves[i] += requiredSpace;
							}
						}
					}
					for (int i = 0; i < affected.size(); i++)
					{
						Edge ed = (Edge) affected.get(i);
						EdgeLayout el = graph.getEdgeLayout(ed);
						el.clearPoints();
						el.setTargetPoint(new Point2(0.0d, 0.0d));
						double currentCurve = curves[i];
						NodeLayout targetLayout = graph.getNodeLayout((Object) ed.target());
						double movingY = targetLayout.getY() + targetLayout.getHeight() / 2.0d;
						NodeLayout individualLayout = graph.getNodeLayout((Object) individual);
						// The source point is relative to the individual's centre. The bend uses
						// absolute coordinates at the target's vertical centre.
						el.setSourcePoint(new Point2(currentCurve - individualLayout.getWidth() / 2.0d, 0.0d));
						el.addPoint(individualLayout.getX() + currentCurve, movingY);
					}
				}
			}
			// The insets of the first individual carry the group's vertical extent. Centring sets
			// top to maxBottom - defaultEdgeHeight, ALIGN_MAX sets bottom to defaultEdgeHeight -
			// maxBottom, and ALIGN_MIN keeps both.
			Insets2 ins =
				(Insets2) groupInsets.get(shrinkingList.get(0));
			double insTop = ins.top;
			double insBottom = ins.bottom;
			if (ins != null && alignment == ALIGN_CENTER)
			{
				insTop = maxBottom - defaultEdgeHeight;
			}
			else if (ins != null && alignment == ALIGN_MAX)
			{
				insBottom = defaultEdgeHeight - maxBottom;
			}
			groupInsets.set(
				shrinkingList.get(0),
				new Insets2(insTop, ins.left, insBottom, ins.right));
		}

		/**
		 * Orders the children of each individual and inserts them into the chain,
		 * then continues recursively with the other parents of these children.
		 */
		private void placeFamilyParents(
			NodeList individuals,
			NodeList families,
			NodeList chain,
			Node root)
		{
			NodeList childrenOrder = new NodeList();

			// Only family nodes still in families are taken, so each family enters the chain once.
			// Its count is stored for the comparator before sorting.
			for (NodeCursor nc = root.successors(); nc.ok(); nc.next())
			{
				Node n = nc.current();
				if (families.remove(n))
				{
					int ii = countDescendants(n, root, new NodeList(root));
					descendantCounts.setInt(n, ii);
					childrenOrder.add(n);
				}
			}

			childrenOrder.sort(childComparator);
			NodeMap2 familyType = root.graph().getDataProvider(FAMILY_TYPE_KEY);
			// image holds when the root has one family and is last in the chain; that family then
			// goes after the root instead of before it.
			boolean image = false;
			if (childrenOrder.size() == 1 && chain.indexOf(root) == chain.size() - 1)
			{
				image = true;
			}
			// ORDER_FOURTH with a male root, or ORDER_SECOND with a non-male root, appends each
			// family; the other combinations prepend at index 0.
			if (childOrder == ORDER_SECOND || childOrder == ORDER_FOURTH)
			{
				for (int i = 0; i < childrenOrder.size(); i++)
				{
					if ((childOrder == ORDER_FOURTH) == MALE_VALUE.equals(familyType.get(root)))
					{
						chain.add(childrenOrder.get(i));
					}
					else
					{
						chain.add(0, childrenOrder.get(i));
					}
				}
			}
			else if (childOrder != ORDER_NONE && chain.size() == 1 && childrenOrder.size() == 1)
			{
				if ((childOrder == ORDER_THIRD) == MALE_VALUE.equals(familyType.get(root)))
				{
					chain.add(childrenOrder.get(0));
				}
				else
				{
					chain.add(0, childrenOrder.get(0));
				}
			}
			else
			{
				// By default families alternate around the root. Starting from [R]: F0 at 0 gives
				// [F0,R], F1 at 2 gives [F0,R,F1], F2 at 0 gives [F2,F0,R,F1], and F3 at 4 gives
				// [F2,F0,R,F1,F3]. insertEnd grows on every insertion because the root shifts
				// right too.
				int insertStart = chain.indexOf(root);
				int insertEnd = chain.indexOf(root) + 1;

				for (int i = 0; i < childrenOrder.size(); i++)
				{
					if (i % 2 == 0 && !image)
					{
						chain.add(insertStart, childrenOrder.get(i));
					}
					else
					{
						chain.add(insertEnd, childrenOrder.get(i));
					}
					insertEnd++;
				}
			}
			// place the other parent of each child next to it
			NodeList nextRoots = new NodeList();
			// Keeps the first parent other than the root. With no such parent, otherParent ends as
			// the root, which is no longer in individuals.
			for (int u = 0; u < childrenOrder.size(); u++)
			{
				boolean hasOtherParent = false;
				Node child = (Node) childrenOrder.get(u);
				Node otherParent = null;
				for (NodeCursor parents = child.predecessors();
					parents.ok();
					parents.next())
				{
					otherParent = parents.current();
					if (otherParent != root)
					{
						hasOtherParent = true;
						break;
					}
				}
				// An unplaced other parent goes on the far side of the family from the root and
				// becomes a next root.
				if (individuals.remove(otherParent))
				{
					nextRoots.add(otherParent);
					int childIndex = chain.indexOf(child);
					if (chain.indexOf(root) > childIndex)
					{
						chain.add(chain.indexOf(child), otherParent);
					}
					else
					{
						chain.add(chain.indexOf(child) + 1, otherParent);
					}
				}
				else if (hasOtherParent)
				{
					int newPosition = 0;
					chain.remove(child);
					for (NodeCursor parents = child.predecessors();
						parents.ok();
						parents.next())
					{
						newPosition = Math.max(chain.indexOf(parents.current()), newPosition);
					}
					chain.add(newPosition, child);
				}
			}
			// Recursion starts only after all families of this root are placed.
			for (int u = 0; u < nextRoots.size(); u++)
			{
				placeFamilyParents(individuals, families, chain, (Node) nextRoots.get(u));
			}
		}

		/**
		 * Counts n, plus each other family node of every parent except skip that is not yet in
		 * ignoredNodes, recursively. Family F with parents R (skipped) and S, where S also has
		 * family G whose other parent T has family H, counts 1 + (1 + 1) = 3.
		 */
		private int countDescendants(Node n, Node skip, NodeList ignoredNodes)
		{
			int currentSum = 1;
			for (NodeCursor predCursor = n.predecessors(); predCursor.ok(); predCursor.next())
			{
				Node currentNode = predCursor.current();
				if (currentNode == skip)
				{
					continue;
				}
				if (ignoredNodes.indexOf(currentNode) != -1)
				{
					continue;
				}
				ignoredNodes.add(currentNode);
				for (NodeCursor succCursor = currentNode.successors();
					succCursor.ok();
					succCursor.next())
				{
					Node nextNode = succCursor.current();
					if (nextNode != n)
					{
						currentSum += countDescendants(nextNode, currentNode, ignoredNodes);
					}
				}
			}
			return currentSum;
		}

		class PositionComparator
			implements Comparator
		{
			private LayoutGraph graph;

			PositionComparator(LayoutGraph graph)
			{
				this.graph = graph;
			}

			public int compare(Object o1, Object o2)
			{
				// Orders nodes by their current x coordinate; used in compact mode.
				return ArraySorter.compare(graph.getX((Node) o1), graph.getX((Node) o2));
			}
		}

		class TwoKeyComparator
			implements Comparator
		{
			private NodeMap2 primaryKey;
			private NodeMap2 secondaryKey;

			TwoKeyComparator(NodeMap2 primaryKey, NodeMap2 secondaryKey)
			{
				this.primaryKey = primaryKey;
				this.secondaryKey = secondaryKey;
			}

			public int compare(Object o1, Object o2)
			{
				int flag = ArraySorter.compare(primaryKey.getInt(o1), primaryKey.getInt(o2));
				if (flag != 0)
					return flag;
				return ArraySorter.compare(secondaryKey.getInt(o1), secondaryKey.getInt(o2));
			}
		}
	}

	/**
	 * An ordered pair compared by node identity, so (a, b) and (b, a) are different entries in
	 * checkSplittable's visited set.
	 */
	private static final class NodePair
	{
		private final Node first;
		private final Node second;

		NodePair(Node first, Node second)
		{
			this.first = first;
			this.second = second;
		}

		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			NodePair nodePair = (NodePair) o;
			if (second != nodePair.second)
				return false;
			if (first != nodePair.first)
				return false;
			return true;
		}

		public int hashCode()
		{
			return 31 * first.hashCode() + second.hashCode();
		}
	}

	/**
	 * Wraps the layer layouter. When tree layout is active it runs that layouter twice, with port
	 * changes and mirroring between the two passes.
	 */
	class FamilyRouteLayouter
		extends AbstractLayouter
	{
		private FamilyCoreLayouter familyCore;
		private NodePositionLayouter positionLayouter;

		FamilyRouteLayouter(
			Layouter coreLayouter,
			FamilyCoreLayouter familyCore,
			NodePositionLayouter nodePositionLayouter)
		{
			super(coreLayouter);
			this.familyCore = familyCore;
			this.positionLayouter = nodePositionLayouter;
		}

		public boolean canLayout(LayoutGraph graph)
		{
			return getCoreLayouter().canLayout(graph);
		}

		/**
		 * A family group is eligible if it has at most one family node with
		 * children and its individuals have two in-edges in total (both have parents).
		 */
		private boolean isEligibleFamily(
			NodeList nl,
			NodeMap2 familyType)
		{
			// Two spouses who each have one parent family give an in-degree sum of 2. They qualify
			// when at most one family node in the group has children.
			int degree = 0;
			int grouping = 0;
			for (NodeCursor nc = nl.cursor(); nc.ok(); nc.next())
			{
				Node current = nc.current();
				if (FAMILY_VALUE.equals(familyType.get(current)))
				{
					if (current.childCount() > 0)
					{
						grouping++;
					}
				}
				else
				{
					degree += current.inDegree();
				}
			}
			// Eligible means at most one family node with children, and individuals whose in-degrees
			// add up to exactly two.
			return grouping <= 1 && degree == 2;
		}

		private void markEligibleNodes(
			GroupMembership gm,
			LayoutGraph graph,
			NodeMap eligibleNodes)
		{
			NodeMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);

			// Only the family group nodes in rootNodes are checked. For eligible groups, the
			// target constraints on the parent edges of the individuals are cleared for the first
			// pass.
			for (NodeCursor nc = rootNodes.cursor(); nc.ok(); nc.next())
			{
				Node n = nc.current();
				NodeList nl = gm.getMembers(n);
				if (isEligibleFamily(nl, familyType))
				{
					eligibleNodes.setBool(n, true);
					for (NodeCursor nl2 = nl.cursor(); nl2.ok(); nl2.next())
					{
						Node m = nl2.current();
						if (!FAMILY_VALUE.equals(familyType.get(m)))
						{
							for (EdgeCursor ec = m.inEdges(); ec.ok(); ec.next())
							{
								targetPortConstraints.set(ec.current(), null);
							}
						}
					}
				}
			}
		}

		private void adjustFamilyCrossings(
			LayoutGraph graph,
			GroupMembership gm,
			NodeMap2 eligibleNodes,
			NodePositionLayouter nodePositionLayouter)
		{
			NodeMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
			for (NodeCursor nc = rootNodes.cursor(); nc.ok(); nc.next())
			{
				Node n = nc.current();
				if (eligibleNodes.getBool(n))
				{
					NodeList nl = gm.getMembers(n);
					// m1 is the first individual with parents, and m2 the last one found.
					Node m1 = null;
					Node m2 = null;
					for (NodeCursor members = nl.cursor(); members.ok(); members.next())
					{
						Node m = members.current();
						if (!FAMILY_VALUE.equals(familyType.get(m)) && m.inDegree() > 0)
						{
							if (m1 == null)
							{
								m1 = m;
							}
							else
							{
								m2 = m;
							}
						}
					}
					if (m1 != null && m2 != null)
					{
						// A crossing exists when the x order of the two individuals differs from
						// the x order of the recorded source offsets of their first parent edges.
						double node1posX = graph.getX(m1);
						double node2posX = graph.getX(m2);
						double node1offX = nodePositionLayouter.getEdgeOffset(m1.firstInEdge()).x;
						double node2offX = nodePositionLayouter.getEdgeOffset(m2.firstInEdge()).x;
						boolean crossings =
							((node1posX > node2posX && node1offX < node2offX)
								|| (node1posX < node2posX && node1offX > node2offX));

						if (crossings)
						{
							// resolve crossings by mirroring the group
							NodeRectangle nr = graph.getNodeRectangle(n);
							for (NodeCursor etd = nl.cursor(); etd.ok(); etd.next())
							{
								Node nodeToShift = etd.current();
								graph.setLocation(
									nodeToShift,
									nr.getX()
										+ nr.getWidth()
										- (graph.getX(nodeToShift) - nr.getX())
										- graph.getNodeLayout((Object) nodeToShift).getWidth(),
									graph.getY(nodeToShift));
							}
						}
					}
				}
			}
		}

		private void reroutePorts(
			LayoutGraph graph,
			GroupMembership gm,
			NodeMap2 eligibleNodes)
		{
			NodeMap2 familyType = graph.getDataProvider(FAMILY_TYPE_KEY);
			for (NodeCursor nc = rootNodes.cursor(); nc.ok(); nc.next())
			{
				Node n = nc.current();
				if (eligibleNodes.getBool(n))
				{
					for (NodeCursor nl2 = gm.getMembers(n).cursor(); nl2.ok(); nl2.next())
					{
						Node m = nl2.current();
						if (!FAMILY_VALUE.equals(familyType.get(m)))
						{
							// Restores the top-centre target point and the constraint value that
							// assignFamilyGroups used and markEligibleNodes had cleared.
							for (EdgeCursor ec = m.inEdges(); ec.ok(); ec.next())
							{
								Edge e = ec.current();
								graph.setTargetPointRel(
									e,
									new Point2(
										0.0d,
										-graph.getNodeLayout((Object) m).getHeight()
											/ 2.0d));
								targetPortConstraints.set(
									e,
									LabelPosition.create((byte) 1, true));
							}
						}
					}
				}
			}
		}

		public void doLayout(LayoutGraph graph)
		{
			// Without tree layout only a single pass runs, with no mirroring or port changes.
			if (!isTreeLayoutActive())
			{
				getCoreLayouter().doLayout(graph);
				return;
			}

			GroupMembership gm = new GroupMembership(graph);
			NodeMap eligibleNodes = DataMapFactory.createNodeMap();
			markEligibleNodes(gm, graph, eligibleNodes);

			// The first pass runs with cleared target constraints for eligible groups.
			getCoreLayouter().doLayout(graph);

			adjustFamilyCrossings(graph, gm, eligibleNodes, positionLayouter);

			reroutePorts(graph, gm, eligibleNodes);

			// register the group insets modified by the family core layouter
			graph.setDataProvider(GroupKeys.INSETS_KEY, groupInsets);

			// Unwraps the same way isTreeLayoutActive does, and that method has already confirmed
			// a TreeLayouter here, so the cast holds.
			Layouter stageCore = positionLayouter.getCoreLayouter();
			if (stageCore instanceof LayoutStage)
			{
				stageCore = ((LayoutStage) stageCore).getCoreLayouter();
			}
			TreeLayouter coreLayouter = (TreeLayouter) stageCore;
			// In the second pass, compact mode makes FamilyCoreLayouter take member order from
			// current x positions, which include mirrored groups. The tree layouter's phase is set
			// to 0 for this pass and left at 1 afterwards.
			coreLayouter.setPhase((byte) 0);
			familyCore.setCompactMode(true);
			getCoreLayouter().doLayout(graph);
			coreLayouter.setPhase((byte) 1);
			familyCore.setCompactMode(false);

			graph.removeDataProvider(TreeLayouter.PHASE_DATA_KEY);
			gm.dispose();
		}
	}

	class NodePositionLayouter
		extends AbstractLayouter
	{
		/**
		 * Holds one relative source point per edge, overwritten on each run with tree layout
		 * active.
		 */
		private EdgeData edgeOffsets = DataMapFactory.createEdgeMap();

		NodePositionLayouter(Layouter coreLayouter)
		{
			super(coreLayouter);
		}

		public boolean canLayout(LayoutGraph graph)
		{
			return true;
		}

		public Point2 getEdgeOffset(Edge e)
		{
			return (Point2) edgeOffsets.get(e);
		}

		public void doLayout(LayoutGraph graph)
		{
			// Records after the core run. Visiting the in-edges of every node covers each edge
			// once, and adjustFamilyCrossings reads these offsets.
			getCoreLayouter().doLayout(graph);

			// record the source offsets of all edges
			if (isTreeLayoutActive())
			{
				for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
				{
					for (EdgeCursor ec = nc.current().inEdges(); ec.ok(); ec.next())
					{
						Edge e = ec.current();
						edgeOffsets.set(e, graph.getSourcePointRel(e));
					}
				}
			}
		}
	}
}
