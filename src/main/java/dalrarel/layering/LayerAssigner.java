package dalrarel.layering;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dalrarel.graph.base.DataAcceptor;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.Edge;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.layout.layering.partition.GroupingSupport;
import layout.partition.Layers;
import layout.partition.LabelLookup;
import dalrarel.graph.layout.layering.partition.PartitionAware;
import dalrarel.graph.layout.layering.partition.PartitionLayout;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.shortestpath.ComponentIndexer;
import dalrarel.shortestpath.GraphHelper;
import dalrarel.graph.algo.GraphPreparer;
import dalrarel.shortestpath.GraphUtils;
import dalrarel.graph.algo.ShortestPaths;

public class LayerAssigner implements Layerer, PartitionAware {

	/**
	 * When true, computeLayerCount uses assignLayers. Otherwise it uses the repeated layering in
	 * computeLayersOptimal.
	 */
	private boolean useIterativeLayering = true;

	public boolean getUseIterativeLayering() {
		return useIterativeLayering;
	}

	public void setUseIterativeLayering( boolean useIterativeLayering ) {
		this.useIterativeLayering = useIterativeLayering;
	}

	/**
	 * This is the number of entries (nodes, edges passing through, and spanned groups) at which a
	 * layer is treated as full while nodes are moved.
	 */
	int spacing = 5;

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing( int spacing ) {
		this.spacing = spacing;
	}


	private int assignLayers( LayoutGraph tempGraph, final NodeMap layers, final EdgeList reversedEdges ) {

		int layersCount = 0;
		GroupHider hider = new GroupHider( tempGraph );
		// tempGraph must provide a GroupingSupport under the "groupingSupport" key. Group nodes
		// are hidden for the whole pass and shown again before returning.
		final GroupingSupport gs = (GroupingSupport) tempGraph.getMap( "groupingSupport" ).get( tempGraph );
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node node = nc.node();
			if ( gs.isGroupNode( node ) ) {
				hider.hideNode( node );
			}
		}

		//an additional root node n is connected to every node without incoming edges
		Node n = tempGraph.createNode();
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node node = nc.node();
			if ( node != n ) {
				if ( node.inDegree() == 0 ) {
					tempGraph.createEdge( n, node );
				}
			}
		}

		if ( fallbackMode ) {
			LayerRefiner rf = new LayerRefiner();

			// The root is placed at y = -Double.MAX_VALUE before LayerRefiner runs.
			tempGraph.setLocation( n, 0.0, -1.7976931348623157E308 );
			layersCount = rf.computeLayerCount( tempGraph, layers, reversedEdges );
		}
		else {
			assignSequentialLayers( tempGraph, layers, n );
			for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
				nc.node();
			}
			// assignSequentialLayers gives every node, the root included, its own layer from 0 to
			// nodeCount - 1. Sizing layerRows from this count therefore covers every index that
			// layers can hold.
			layersCount = tempGraph.nodeCount() + 1;
		}

		NodeMap subTreeSizeMap = DataMapFactory.createNodeMap( new int[ tempGraph.nodeCount() ] );
		for ( NodeCursor nc2 = tempGraph.nodes(); nc2.ok(); nc2.next() ) {
			assignLayerFromSources( subTreeSizeMap, nc2.node(), layers );
		}

		final NodeMap successSizeMap = DataMapFactory.createNodeMap( new int[ tempGraph.nodeCount() ] );
		for ( NodeCursor nc3 = tempGraph.nodes(); nc3.ok(); nc3.next() ) {
			Node node = nc3.node();
			successSizeMap.setInt( node, GraphUtils.collectReachable( tempGraph, new NodeList( node ), Integer.MAX_VALUE ).size() );
		}


		Comparator comparator = new Comparator() {
			public int compare( Object n1, Object n2 ) {
				int c = ArraySorter.compare( layers.getInt( n1 ), layers.getInt( n2 ) );
				if ( c == 0 ) {
					c = ArraySorter.compare( successSizeMap.getInt( n1 ), successSizeMap.getInt( n2 ) );
				}
				return c;
			}
		};

		NodeList sortedNodes = new NodeList( tempGraph.getNodeArray() );
		sortedNodes.sort( comparator );

		NodeMap2 directGroupTop = tempGraph.getMap( EdgeLayoutKeys.SOURCE_GROUPID_KEY );
		NodeMap2 directGroupBottom = tempGraph.getMap( EdgeLayoutKeys.TARGET_GROUPID_KEY );

		while ( !sortedNodes.isEmpty() ) {
			Node node = sortedNodes.popNode();

			int currentLayer = layers.getInt( node );
			int[] layerRows = new int[ layersCount ];
			for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
				layerRows[ layers.getInt( nc.node() ) ]++;
			}

			//count nodes in multilayer edges
			for ( EdgeCursor edc = tempGraph.edges(); edc.ok(); edc.next() ) {
				Edge e = edc.edge();
				Node v = e.source();
				if ( v != n ) {
					Object tVal = directGroupTop == null ? null : directGroupTop.get( e );
					Object bVal = directGroupBottom == null ? null : directGroupBottom.get( e );
					// Edges whose top and bottom group ids match are not counted, and this
					// includes the case where both are null while both maps exist. Edges leaving
					// the root n are never counted.
					if ( directGroupTop != null && directGroupBottom != null && ( tVal == bVal || ( tVal != null && tVal.equals( bVal ) ) ) ) { //within the same group
					}
					else {

						// Only the layers strictly between the two ends are counted. For example,
						// an edge from layer 2 to layer 6 adds one entry to layers 3, 4 and 5, and
						// an edge between adjacent layers adds nothing.
						int firstLayer = Math.min( layers.getInt( e.source() ), layers.getInt( e.target() ) ) + 1;
						int lastLayer = Math.max( layers.getInt( e.source() ), layers.getInt( e.target() ) ) - 1;
						for ( int l = firstLayer; l <= lastLayer; l++ ) {
							layerRows[ l ]++;
						}
					}
				}
			}

			//reserve space in each layer spanned by a group
			Map groupLayers = new HashMap();
			collectGroupBounds( tempGraph, layers, groupLayers );

			for ( Iterator git = groupLayers.entrySet().iterator(); git.hasNext(); ) {
				Map.Entry ge = (Map.Entry) git.next();
				int[] layerSequence = (int[]) ge.getValue();
				int layerFrom = layerSequence[ 0 ];
				int layerTo = layerSequence[ 1 ];
				for ( int l = layerFrom; l <= layerTo; l++ ) {
					++layerRows[ l ];
				}
			}

			int layerDistFactor = getSpacing();

			//find the nearest parent, so that we don't go over it
			int minLayer = -1;
			for ( Edge E = node.firstInEdge(); E != null; E = E.nextInEdge() ) {
				Node other = E.source();
				minLayer = Math.max( layers.getInt( other ), minLayer );
			}

			//move the node upwards until it reaches a full layer it may not share
			for ( int ll = currentLayer - 1; ll > minLayer; ll-- ) {
				int montadamunka = layerRows[ ll ];
				// A node stops only when this layer already holds at least spacing entries and
				// isOnlyChildOfNode holds for it. Any other layer is passed through, however full
				// it is. layerRows was counted before the move and is not updated as the node
				// moves.
				if ( montadamunka >= layerDistFactor && ( montadamunka < layerDistFactor || isOnlyChildOfNode( node, layers, n ) ) ) {
					break;
				}
				layers.setInt( node, ll );
			}
		}
		relayerNodes( tempGraph, layers, layersCount, n );
		layersCount = 0;

		// After the root is removed, every remaining node is shifted up by one, which puts the top
		// layer back at 0.
		if ( n != null ) {
			tempGraph.removeNode( n );
			for ( NodeCursor nc4 = tempGraph.nodes(); nc4.ok(); nc4.next() ) {
				Node node = nc4.node();
				int current = layers.getInt( node );
				layers.setInt( node, current - 1 );
			}
		}

		for ( NodeCursor nc5 = tempGraph.nodes(); nc5.ok(); nc5.next() ) {
			layersCount = Math.max( layersCount, layers.getInt( nc5.node() ) );
		}
		layersCount = normalizeLayers( tempGraph, layers, layers );
		hider.unhideAll();

		// The result is the layer count that normalizeLayers reports.
		return layersCount;
	}

	/**
	 * Stores for the node the highest layer found among the node itself and its direct successors.
	 */
	private void assignLayerFromSources( NodeMap layers, Node next, NodeMap2 cloneTargetLayers ) {
		int sourceLayer = cloneTargetLayers.getInt( next );
		for ( Edge edge = next.firstOutEdge(); edge != null; edge = edge.nextOutEdge() ) {
			Node source = edge.target();
			int l = cloneTargetLayers.getInt( source );
			sourceLayer = Math.max( sourceLayer, l );
		}
		layers.setInt( next, sourceLayer );
	}

	private boolean isOnlyChildOfNode( Node node, NodeMap layers, Node n ) {
		if ( node.inDegree() != 1 ) {
			return false;
		}
		Node source = node.firstInEdge().source();
		// A node whose only parent is the root always counts as an only child.
		if ( source == n ) {
			return true;
		}
		int currentLayer = layers.getInt( node );
		// Counts the children of the single parent that lie at or below the node's layer, and the
		// node itself is one of them. The result is true when there are at least two such
		// children.
		int sourcesOnTopLayer = 0;
		for ( Edge e = source.firstOutEdge(); e != null; e = e.nextOutEdge() ) {
			int other = layers.getInt( e.target() );
			if ( other >= currentLayer ) {
				sourcesOnTopLayer++;
			}
		}
		return sourcesOnTopLayer > 1;
	}

	private boolean isOnlyParentOfNode( Node node, NodeMap layers, Node n ) {
		if ( node.outDegree() != 1 ) {
			return false;
		}
		Node source = node.firstOutEdge().target();
		if ( source == n ) {
			return true;
		}
		int currentLayer = layers.getInt( node );
		int sourcesOnTopLayer = 0;
		for ( Edge e = source.firstInEdge(); e != null; e = e.nextInEdge() ) {
			int other = layers.getInt( e.source() );
			if ( other <= currentLayer ) {
				sourcesOnTopLayer++;
			}
		}
		return sourcesOnTopLayer > 1;
	}

	/**
	 * This flag is read only by assignLayers, where it hands the work to LayerRefiner.
	 */
	boolean fallbackMode = false;

	public void setFallbackMode( boolean b ) {
		fallbackMode = b;
	}

	private void assignGroupSets( LayoutGraph tempGraph, GroupHider hider ) {
		final NodeMap2 directGroup = tempGraph.getMap( EdgeLayoutKeys.SOURCE_GROUPID_KEY );

		final EdgeList groupList = GraphUtils.collectEdges( tempGraph );

		Map groupHierarchy = new HashMap();
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node node = nc.node();
			Object gid = directGroup == null ? null : directGroup.get( node );
			if ( gid != null ) {
				Integer counter = (Integer) groupHierarchy.get( gid );
				if ( counter != null ) {
					groupHierarchy.put( gid, new Integer( counter.intValue() + 1 ) );
				}
				else {
					groupHierarchy.put( gid, new Integer( 1 ) );
				}
			}
		}

		//Set Group Hierarchy weights
		EdgeData weights = DataMapFactory.createEdgeMap();
		for ( NodeCursor nodc = tempGraph.nodes(); nodc.ok(); nodc.next() ) {
			Node dummy = nodc.node();
			Object id = null;

			id = directGroup == null ? null : directGroup.get( dummy );

			while ( id != null ) {
				Integer current = (Integer) groupHierarchy.get( id );

				for ( EdgeCursor edgc = dummy.edges(); edgc.ok(); edgc.next() ) {
					Edge E = edgc.edge();
					if ( current != null ) {
						// Each edge at a grouped node is weighted by one over the size of its
						// group, so a group of 4 nodes gives 0.25. Edges of ungrouped nodes get no
						// weight here.
						weights.setDouble( E, 1.0 / ( current.doubleValue() ) );
					}
					else {
						weights.setDouble( E, 1.0 );
					}
				}
				break;
			}
		}
		EdgeList shortestPathSet = ShortestPaths.shortestPathEdges( tempGraph, weights );

		while ( !groupList.isEmpty() ) {
			Edge aEdge = groupList.popEdge();
			tempGraph.removeEdge( aEdge );
		}

		//drop edges that no longer belong to the graph from the shortest path set
		EdgeCursor pathEc = shortestPathSet.edges();
		// Removed edges report a null graph. Such edges are dropped so that only edges still in
		// tempGraph are compared against its edge list below.
		while ( pathEc.ok() ) {
			Edge ea = pathEc.edge();
			if ( ea.getGraph() == null ) {
				shortestPathSet.removeAt( pathEc );
			}
			pathEc.next();
		}

		//hide all edges that are not in the shortest path set
		EdgeList gccList = new EdgeList( tempGraph.edges() );
		gccList.removeAll( shortestPathSet );
		hider.hideEdges( gccList );
	}

	/**
	 * Collects, for each group id shared by the source and target side of an edge, the layers lying strictly
	 * between the end nodes of such edges. The result maps group id objects to <tt>int</tt>[2] arrays that
	 * hold the minimum and maximum of these layers.
	 */
	private void collectGroupBounds(
			GraphFlags graph, final NodeMap2 layers, final Map aResultmatrix ) {
		final NodeMap2 directGroupTop = graph.getMap( EdgeLayoutKeys.SOURCE_GROUPID_KEY );
		final NodeMap2 directGroupBottom = graph.getMap( EdgeLayoutKeys.TARGET_GROUPID_KEY );
		for ( EdgeCursor nc = graph.edges(); nc.ok(); nc.next() ) {
			Edge e = nc.edge();
			// Only edges whose target group id is non-null and equal to the source group id
			// contribute bounds.
			if ( directGroupTop != null && directGroupBottom != null && directGroupBottom.get( e ) != null && directGroupBottom.get( e ).equals( directGroupTop.get( e ) ) ) {
				Object gid = directGroupBottom.get( e );
				int[] bounds = (int[]) aResultmatrix.get( gid );
				if ( bounds == null ) {
					bounds = new int[]{ Integer.MAX_VALUE, Integer.MIN_VALUE };
					aResultmatrix.put( gid, bounds );
				}

				// An edge between layers 3 and 5 gives the bounds [4, 4]. An edge between adjacent
				// layers 3 and 4 gives [4, 3], which the callers' loops treat as an empty range.
				bounds[ 0 ] = Math.min( bounds[ 0 ], layers.getInt( e.source() ) + 1 );
				bounds[ 0 ] = Math.min( bounds[ 0 ], layers.getInt( e.target() ) + 1 );

				bounds[ 1 ] = Math.max( bounds[ 1 ], layers.getInt( e.source() ) - 1 );
				bounds[ 1 ] = Math.max( bounds[ 1 ], layers.getInt( e.target() ) - 1 );
			}
		}
	}

	private static void assignSubtreeSizes( GraphFlags tempGraph, NodeMap subTreeSizeMap ) {
		Node source = GraphHelper.findRoot( tempGraph );
		computeSubtreeSize( source, subTreeSizeMap );
	}

	/**
	 * Counts every path, so a descendant reachable along two routes is counted twice. The graph
	 * must be acyclic, or this recursion never ends.
	 */
	private static int computeSubtreeSize( Node node, NodeMap subTreeSizeMap ) {
		int size = 1;
		for ( Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge() ) {
			size += computeSubtreeSize( edge.target(), subTreeSizeMap );
		}
		subTreeSizeMap.setInt( node, size );
		return size;
	}

	private static void assignComponentLayers( GraphFlags tempGraph, final NodeMap layers ) {

		GraphFlags componentGraph = new GraphFlags();
		NodeMap targetMap = tempGraph.createNodeMap();
		NodeMap sourceMap = componentGraph.createNodeMap();
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node node = nc.node();
			Node componentNode = componentGraph.createNode();
			targetMap.set( node, componentNode );
			sourceMap.set( node, componentNode );
		}
		for ( EdgeCursor ec = tempGraph.edges(); ec.ok(); ec.next() ) {
			Edge edge = ec.edge();
			componentGraph.createEdge( (Node) targetMap.get( edge.source() ), (Node) targetMap.get( edge.target() ) );
		}
		GraphPreparer.prepare( componentGraph );

		NodeMap flags = componentGraph.createNodeMap();
		for ( NodeCursor nc = componentGraph.nodes(); nc.ok(); nc.next() ) {
			flags.setInt( nc.node(), -1 );
		}
		for ( NodeCursor nc = componentGraph.nodes(); nc.ok(); nc.next() ) {
			Node node = nc.node();

			int childLayer = node.index();
			int layerSize = node.outDegree();

			for ( Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge() ) {
				flags.setInt( edge.target(), node.index() );
			}

			for ( Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge() ) {
				Node twin = edge.target();

				for ( Edge edge2 = node.firstInEdge(); edge2 != null; edge2 = edge.nextInEdge() ) {
					Node parent2 = edge2.source();
					int currentParent2Layer = flags.getInt( parent2 );
					if ( currentParent2Layer == childLayer ) {
					}
					else {
						flags.setInt( parent2, childLayer );
						layerSize++;
					}
				}
			}

			Node originalNode = (Node) sourceMap.get( node );
			layers.setInt( originalNode, layerSize );
		}
	}


	/**
	 * Counts how many potential nodes would be assigned to the component if the node is incorporated
	 * into the current component.
	 *
	 * @param tempGraph the current graph
	 * @param node      the potential extension node
	 * @param marked    the marks of all already assigned nodes
	 * @return the count of new nodes
	 */
	int countNewNodes( GraphFlags tempGraph, Node node, boolean[] marked ) {
		// The count covers nodes newly reached downward from the candidates, plus nodes reached
		// upward from the added set that are not already marked.
		int count = 0;

		boolean[] addon = new boolean[ tempGraph.nodeCount() ];

		//mark all nodes below the candidates
		NodeList candidates = collectCandidates( tempGraph, node, marked );


		for ( NodeCursor nc = candidates.nodes(); nc.ok(); nc.next() ) {
			Node current = nc.node();
			count += markReachable( current, addon );
		}

		//marked nodes are added to the addon set
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node current = nc.node();
			if ( marked[ current.index() ] ) { //consider marked nodes only
				addon[ current.index() ] = true;
			}
		}

		boolean[] addon2 = new boolean[ tempGraph.nodeCount() ];
		for ( int i = 0; i < addon.length; i++ ) {
			addon2[ i ] = marked[ i ] || addon[ i ]; //current addon counts as marked from now on
		}

		boolean[] addon3 = new boolean[ tempGraph.nodeCount() ];

		// now we mark all elements that are reachable UP from the addon nodes
		// but we do not access the nodes that are marked + the addon2 nodes
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node current = nc.node();
			// addon3 is shared across iterations. A node reached upward from one addon node is
			// therefore not counted again from another.
			if ( addon[ current.index() ] ) {
				count += markReachableExcluding( current, addon2, addon3 );
				for ( int i = 0; i < addon3.length; i++ ) {
					addon2[ i ] = addon2[ i ] || addon3[ i ]; //current addon counts as marked from now on
				}
			}
		}

		return count;
	}

	/**
	 * Collects candidates nodes for expanding the subtree of a node.
	 * If the node has exactly one parent, this method adds all other unmarked children of that parent
	 * whose edge carries the same source group id.
	 *
	 * @param tempGraph
	 * @param node
	 * @param marked
	 * @return the node itself followed by the collected candidates
	 */
	private NodeList collectCandidates( GraphFlags tempGraph, Node node, boolean[] marked ) {
		NodeList candidates = new NodeList( node );

		final NodeMap2 directGroupTop = tempGraph.getMap( EdgeLayoutKeys.SOURCE_GROUPID_KEY );
		// Siblings are only added when the node has exactly one incoming edge and the source group
		// id map exists.
		if ( directGroupTop != null && node.inDegree() == 1 ) {
			Edge gce = node.firstInEdge();
			Object groupId = directGroupTop.get( gce );

			Node parent = gce.source();
			for ( Edge cand = parent.firstOutEdge(); cand != null; cand = cand.nextOutEdge() ) {
				if ( cand == gce ) {
					continue;
				}
				Object candidateId = directGroupTop.get( cand );
				// Ids are compared by reference, so two null ids count as equal.
				if ( candidateId == groupId ) {
					if ( !marked[ cand.target().index() ] ) {
						candidates.add( cand.target() );
					}
				}
			}
		}
		return candidates;
	}

	/**
	 * Marks all nodes that are reachable BELOW the node. Nodes that are already marked are ignored.
	 *
	 * @param node
	 * @param marked
	 * @return number of newly marked nodes
	 */
	private int markReachable( Node node, boolean[] marked ) {
		int count = 0;

		if ( !marked[ node.index() ] ) {
			count++;
			marked[ node.index() ] = true;
		}

		for ( Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge() ) {
			Node twin = edge.target();
			// The recursion depth equals the longest unmarked downward path from the node.
			if ( marked[ twin.index() ] ) { // we do not walk into already marked nodes!
				continue;
			}
			count += markReachable( twin, marked );
		}
		return count;
	}

	/**
	 * Marks all nodes that are reachable ABOVE the node. Considers two sets of nodes.
	 * Nodes that are already marked are ignored.
	 *
	 * @param node
	 * @param marked
	 * @return number of newly marked nodes
	 */
	private int markReachableExcluding( Node node, boolean[] blockedSet, boolean[] marked ) {
		int count = 0;

		if ( !marked[ node.index() ] ) {
			count++;
			marked[ node.index() ] = true;
		}

		for ( Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge() ) {
			Node other = edge.source();
			// Nodes in blockedSet are neither counted nor walked through.
			if ( blockedSet[ other.index() ] ) { // we do not walk into already marked nodes!
				continue;
			}
			if ( marked[ other.index() ] ) { // we do not walk into already marked nodes!
				continue;
			}
			count += markReachableExcluding( other, blockedSet, marked );
		}
		return count;
	}

	/**
	 * Assigns consecutive layers in a topological order, always picking the source node with the lowest score.
	 */
	private void assignSequentialLayers( GraphFlags aTempGraph, NodeMap aLayerMap, Node n ) {
		int[] degrees = new int[ aTempGraph.nodeCapacity() ];
		NodeList sourceNodes = new NodeList();

		boolean[] marks = new boolean[ aTempGraph.nodeCount() ];

		int currentLayer = 0;
		{
			for ( NodeCursor nc = aTempGraph.nodes(); nc.ok(); nc.next() ) {
				Node node = nc.node();
				int indeg = degrees[ node.index() ] = node.inDegree();
				if ( indeg == 0 ) {
					sourceNodes.add( node );
				}
			}
		}
		// This is a topological sweep: a node becomes a source only after all its predecessors are
		// placed. Every placed node gets the next integer, so no two nodes share a layer. Nodes on
		// a cycle never reach in-degree 0 and get no layer here.
		while ( !sourceNodes.isEmpty() ) {
			EdgeBend theCandidateBend = null;
			int minWeight = Integer.MAX_VALUE;
			for ( EdgeBend eb = sourceNodes.firstCell(); eb != null; eb = eb.succ() ) {
				Node candidate = (Node) eb.getInfo();

				int sorSize = countNewNodes( aTempGraph, candidate, marks );
				// A candidate for which collectCandidateFlag holds has nodeCount subtracted from
				// its score, which strongly favours it. When two scores tie, the strict comparison
				// below keeps the one found first in sourceNodes.
				int extraFactor = collectCandidateFlag( aTempGraph, candidate, marks, n ) ? 1 : 0;

				if ( extraFactor != 0 ) {
					sorSize -= aTempGraph.nodeCount();
				}

				if ( sorSize < minWeight ) {
					minWeight = sorSize;
					theCandidateBend = eb;
				}
			}

			Node thisNode = (Node) theCandidateBend.getInfo();
			sourceNodes.removeCell( theCandidateBend );

			thisNode.index();

			for ( Edge e = thisNode.firstOutEdge(); e != null; e = e.nextOutEdge() ) {
				Node target = e.target();
				int rest = --degrees[ target.index() ];
				if ( rest == 0 ) {
					sourceNodes.add( e.target() );
				}
			}

			marks[ thisNode.index() ] = true;
			aLayerMap.setInt( thisNode, currentLayer++ );
		}
	}

	/**
	 * Returns true when node can be reached upward, without passing through marked nodes, from an
	 * unmarked direct successor of some marked node. Edges leaving the root n are ignored.
	 */
	private boolean collectCandidateFlag( GraphFlags tempGraph, Node node, boolean[] marked, Node n ) {
		for ( EdgeCursor ec = tempGraph.edges(); ec.ok(); ec.next() ) {
			Edge ee = ec.edge();
			if ( ee.source() == n ) {

				//skip edges leaving the root node
				continue;
			}

			if ( marked[ ee.source().index() ] ) {
				if ( !marked[ ee.target().index() ] ) {
					//a new direct successor
					Node successor = ee.target();

					boolean reachable[] = new boolean[ tempGraph.nodeCount() ];
					markReachableExcluding( successor, marked, reachable );

					if ( reachable[ node.index() ] ) {
						//this 'node' lies above the new successor
						return true;
					}
				}
			}
		}
		return false;
	}

	private void relayerNodes( GraphFlags tempGraph, final NodeMap layers, int layersCount, Node n ) {

		Comparator comparator = new Comparator() {
			public int compare( Object n1, Object n2 ) {
				return ArraySorter.compare( layers.getInt( n2 ), layers.getInt( n1 ) );
			}
		};

		NodeList sortedNodes = new NodeList( tempGraph.getNodeArray() );
		sortedNodes.sort( comparator );

		NodeMap2 directGroupTop = tempGraph.getMap( EdgeLayoutKeys.SOURCE_GROUPID_KEY );
		NodeMap2 directGroupBottom = tempGraph.getMap( EdgeLayoutKeys.TARGET_GROUPID_KEY );

		while ( !sortedNodes.isEmpty() ) {
			Node node = sortedNodes.popNode();

			int currentLayer = layers.getInt( node );
			int[] layerRows = new int[ layersCount ];
			for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
				layerRows[ layers.getInt( nc.node() ) ]++;
			}

			//count nodes in multilayer edges
			for ( EdgeCursor edc = tempGraph.edges(); edc.ok(); edc.next() ) {
				Edge e = edc.edge();
				Node v = e.source();
				if ( v != n ) {
					Object tVal = directGroupTop == null ? null : directGroupTop.get( e );
					Object bVal = directGroupBottom == null ? null : directGroupBottom.get( e );
					if ( directGroupTop != null && directGroupBottom != null && ( tVal == bVal || ( tVal != null && tVal.equals( bVal ) ) ) ) { //within the same group
					}
					else {

						int firstLayer = Math.min( layers.getInt( e.source() ), layers.getInt( e.target() ) ) + 1;
						int lastLayer = Math.max( layers.getInt( e.source() ), layers.getInt( e.target() ) ) - 1;
						for ( int l = firstLayer; l <= lastLayer; l++ ) {
							layerRows[ l ]++;
						}
					}
				}
			}

			//reserve space in each layer spanned by a group
			Map groupLayers = new HashMap();
			collectGroupBounds( tempGraph, layers, groupLayers );

			for ( Iterator git = groupLayers.entrySet().iterator(); git.hasNext(); ) {
				Map.Entry ge = (Map.Entry) git.next();
				int[] layerSequence = (int[]) ge.getValue();
				int layerFrom = layerSequence[ 0 ];
				int layerTo = layerSequence[ 1 ];
				for ( int l = layerFrom; l <= layerTo; l++ ) {
					++layerRows[ l ];
				}
			}

			int layerDistFactor = getSpacing();

			//find the nearest child, so that we don't go below it
			int minLayer = Integer.MAX_VALUE;
			for ( Edge E = node.firstOutEdge(); E != null; E = E.nextOutEdge() ) {
				Node other = E.target();
				minLayer = Math.min( layers.getInt( other ), minLayer );
			}

			if ( minLayer < Integer.MAX_VALUE ) {
				//move the node downwards until it reaches a full layer it may not share
				for ( int ll = currentLayer + 1; ll < minLayer; ll++ ) {
					int montadamunka = layerRows[ ll ];
					// This mirrors the upward pass: a node stops only at a layer with at least
					// spacing entries where isOnlyParentOfNode holds. Nodes without children keep
					// their layer, because minLayer stays Integer.MAX_VALUE.
					if ( montadamunka >= layerDistFactor && ( montadamunka < layerDistFactor || isOnlyParentOfNode( node, layers, n ) ) ) {
						break;
					}
					layers.setInt( node, ll );
				}
			}
		}
	}

	/**
	 * Writes to the given acceptor a compacted version of the given layers that contains only consecutive
	 * non-negative values. In other words, the result has all values 0, 1, 2, 3, ..., such that all layers
	 * contain at least one element. The return value is the number of layers of the result.
	 */
	private int normalizeLayers( GraphFlags tempGraph, final NodeMap2 layers, DataAcceptor layerAssigner ) {
		// An empty graph writes nothing and yields 0 layers.
		if ( tempGraph.isEmpty() ) {
			return 0;
		}

		// sort nodes by layer
		Node[] nodes = tempGraph.getNodeArray();
		ArraySorter.sort( nodes, ArraySorter.createComparator( layers ) );

		int firstLayer = layers.getInt( nodes[ 0 ] );
		int previousLayer = firstLayer;
		int skipped = firstLayer;
		// Each node's value is read before it is overwritten, so the same map may be passed as
		// both source and target. For example, layers {2, 2, 5, 7} become {0, 0, 1, 2} and 3 is
		// returned.
		for ( int i = 0; i < nodes.length; ++i ) {
			int currentLayer = layers.getInt( nodes[ i ] );
			if ( currentLayer - previousLayer > 1 ) {
				skipped += currentLayer - previousLayer - 1;
			}
			layerAssigner.setInt( nodes[ i ], currentLayer - skipped );
			previousLayer = currentLayer;
		}

		return previousLayer - skipped + 1;
	}

	/**
	 * Both branches add a temporary root, which is removed again before returning, and both write
	 * the final layers into the given map.
	 */
	public int computeLayerCount( LayoutGraph tempGraph, NodeMap layers, EdgeList reversedEdges ) {
		return useIterativeLayering ? assignLayers( tempGraph, layers,
													reversedEdges ) : computeLayersOptimal( tempGraph,
																							layers,
																							reversedEdges );
	}

	private int computeLayersOptimal( LayoutGraph tempGraph, NodeMap layers, EdgeList reversedEdges ) {
		int cnt = computeLayersWithMode( tempGraph, layers, reversedEdges, false );
		int cnt2 = computeLayersWithMode( tempGraph, layers, reversedEdges, true );
		// The count only ever decreases while the loop runs, and every run returns at least 1, so
		// the loop ends. Alternate mode starts from the layers left in the map by the previous
		// run.
		while ( cnt > cnt2 ) {
			cnt = cnt2;
			cnt2 = computeLayersWithMode( tempGraph, layers, reversedEdges, true );
		}
		return cnt2;
	}

	public int computeLayersWithMode( LayoutGraph tempGraph, final NodeMap layers, EdgeList reversedEdges, boolean alternateMode ) {

		int layersCount = 0;
		GroupHider hider = new GroupHider( tempGraph );
		final GroupingSupport gs = (GroupingSupport) tempGraph.getMap( "groupingSupport" ).get( tempGraph );
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node node = nc.node();
			if ( gs.isGroupNode( node ) ) {
				hider.hideNode( node );
			}
		}

		EdgeData weights = DataMapFactory.createEdgeMap();

		//an additional root node n is connected to every node without incoming edges
		Node n = tempGraph.createNode();
		for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
			Node node = nc.node();
			if ( node != n ) {
				if ( node.inDegree() == 0 ) {
					Edge edge = tempGraph.createEdge( n, node );
					weights.setBool( edge, true );
				}
			}
		}

		assignGroupSets( tempGraph, hider );

		final NodeMap subTreeSizeMap = DataMapFactory.createNodeMap( new int[ tempGraph.nodeCount() ] );
		assignSubtreeSizes( tempGraph, subTreeSizeMap );
		tempGraph.sortEdges( null, ArraySorter.createEdgeComparator( subTreeSizeMap ) );
		hider.unhideEdges();

		// In this mode each node gets its own layer, following the reversed order from
		// ComponentIndexer.
		if ( !alternateMode ) {
			NodeList componentList = ComponentIndexer.orderNodes( tempGraph );
			componentList.reverse();
			for ( NodeCursor nc = componentList.nodes(); nc.ok(); nc.next() ) {
				Node node = nc.node();
				layers.setInt( node, layersCount++ );
			}
		}
		else {
			//shift the previous layering so that the root gets layer 0
			layers.setInt( n, -1 );
			layersCount = 0;
			for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
				Node tmpNode = nc.node();
				layers.setInt( tmpNode, layers.getInt( tmpNode ) + 1 );
				layersCount = Math.max( layersCount, layers.getInt( nc.node() ) );
			}
			layersCount++;
		}

		NodeMap sourceLayerMap = DataMapFactory.createNodeMap( new int[ tempGraph.nodeCount() ] );
		for ( NodeCursor nc2 = tempGraph.nodes(); nc2.ok(); nc2.next() ) {
			assignLayerFromSources( sourceLayerMap, nc2.node(), layers );
		}

		Comparator comparator = new Comparator() {
			public int compare( Object n1, Object n2 ) {
				int c = ArraySorter.compare( layers.getInt( n1 ), layers.getInt( n2 ) );
				if ( c == 0 ) {
					c = ArraySorter.compare( subTreeSizeMap.getInt( n1 ), subTreeSizeMap.getInt( n2 ) );
				}
				return c;
			}
		};

		NodeList sortedNodes = new NodeList( tempGraph.getNodeArray() );
		sortedNodes.sort( comparator );

		NodeMap2 directGroupTop = tempGraph.getMap( EdgeLayoutKeys.SOURCE_GROUPID_KEY );
		NodeMap2 directGroupBottom = tempGraph.getMap( EdgeLayoutKeys.TARGET_GROUPID_KEY );

		while ( !sortedNodes.isEmpty() ) {
			Node node = sortedNodes.popNode();

			int currentLayer = layers.getInt( node );
			int[] layerRows = new int[ layersCount ];
			for ( NodeCursor nc = tempGraph.nodes(); nc.ok(); nc.next() ) {
				layerRows[ layers.getInt( nc.node() ) ]++;
			}

			//count nodes in multilayer edges
			for ( EdgeCursor edc = tempGraph.edges(); edc.ok(); edc.next() ) {
				Edge e = edc.edge();
				Node v = e.source();
				if ( v != n ) {
					Object tVal = directGroupTop == null ? null : directGroupTop.get( e );
					Object bVal = directGroupBottom == null ? null : directGroupBottom.get( e );
					if ( directGroupTop != null && directGroupBottom != null && ( tVal == bVal || ( tVal != null && tVal.equals( bVal ) ) ) ) { //within the same group
					}
					else {

						int firstLayer = Math.min( layers.getInt( e.source() ), layers.getInt( e.target() ) ) + 1;
						int lastLayer = Math.max( layers.getInt( e.source() ), layers.getInt( e.target() ) ) - 1;
						for ( int l = firstLayer; l <= lastLayer; l++ ) {
							layerRows[ l ]++;
						}
					}
				}
			}

			//reserve space in each layer spanned by a group
			Map groupLayers = new HashMap();
			collectGroupBounds( tempGraph, layers, groupLayers );

			for ( Iterator git = groupLayers.entrySet().iterator(); git.hasNext(); ) {
				Map.Entry ge = (Map.Entry) git.next();
				int[] layerSequence = (int[]) ge.getValue();
				int layerFrom = layerSequence[ 0 ];
				int layerTo = layerSequence[ 1 ];
				for ( int l = layerFrom; l <= layerTo; l++ ) {
					++layerRows[ l ];
				}
			}

			int layerDistFactor = getSpacing();

			//find the nearest parent, so that we don't go over it
			int minLayer = -1;
			for ( Edge E = node.firstInEdge(); E != null; E = E.nextInEdge() ) {
				Node other = E.source();
				minLayer = Math.max( layers.getInt( other ), minLayer );
			}

			//move the node upwards until it reaches a full layer it may not share
			for ( int ll = currentLayer - 1; ll > minLayer; ll-- ) {
				int montadamunka = layerRows[ ll ];
				if ( montadamunka >= layerDistFactor && ( montadamunka < layerDistFactor || isOnlyChildOfNode( node, layers, n ) ) ) {
					break;
				}
				layers.setInt( node, ll );
			}
		}
		layersCount = 0;

		if ( n != null ) {
			tempGraph.removeNode( n );
			for ( NodeCursor nc4 = tempGraph.nodes(); nc4.ok(); nc4.next() ) {
				Node node = nc4.node();
				int current = layers.getInt( node );
				layers.setInt( node, current - 1 );
			}
		}
		hider.unhideAll();
		// maxLayer starts at 0, so an empty graph still reports one layer.
		int maxLayer = layersCount;
		for ( NodeCursor nc6 = tempGraph.nodes(); nc6.ok(); nc6.next() ) {
			maxLayer = Math.max( maxLayer, layers.getInt( nc6.node() ) );
		}
		return maxLayer + 1;
	}

	/**
	 * Returns true when at least theMinLayerSize nodes lie in currentLayer.
	 */
	private boolean hasEnoughLayerMembers( GraphFlags tempGraph, NodeMap2 layers, int currentLayer, int theMinLayerSize ) {
		int counter = 0;
		for ( NodeCursor nc7 = tempGraph.nodes(); nc7.ok(); nc7.next() ) {
			int other = layers.getInt( nc7.node() );
			if ( other == currentLayer ) {
				++counter;
			}
		}
		return counter >= theMinLayerSize;
	}

	public void layout( LayoutGraph tempGraph, Layers labelGroups, LabelLookup partitionLookup ) {
		new PartitionLayout( this ).layout( tempGraph, labelGroups, partitionLookup );
	}
}
