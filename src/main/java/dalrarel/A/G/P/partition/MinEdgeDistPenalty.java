package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import app.collections.EdgeCursor;

// routing stage that adds the min edge dist penalty for endpoints
// that are not shielded by other edges
class MinEdgeDistPenalty extends RoutingStage {
	// penalty for each endpoint that is not shielded
	private double penaltyWeight;
	
	// summed penalties for the blockers along the path
	private double[] baseCosts;

	// penalty for the free endpoint of the node's layout
	private double[] endpointCost;
	
	// penalties at the node's layout
	private double[] costs;
	
	// penalties at fromLayout
	private double[] altCosts;
	
	// endpoints that are blocked by other edges
	private boolean[] blocked;
	
	// current index into arrays
	private int cursor;
	
	/**
	 * When false, linkNode builds no search lists and route passes null lists, so fillCosts falls
	 * back to the blocked-array exclusion.
	 */
	private boolean useLists = true;
	
	// false if the penalty cannot apply
	private boolean enabled;
	
	// single-element buffer for the free endpoint
	private Endpoint[] endpointBuf;
	
	// buffer for the merged search list
	private ArrayList listBuf;
	
	// candidate endpoints of opposite edge types
	private ArrayList blockers;
	
	// for each entry in blockers, its index in the endpoint array
	private int[] blockerIdx;
	
	// summed penalties along the path for each entry of the endpoint array
	private double totals[];
	
	// storage for the current pass - mirrors totals
	private double scratch[];
	
	// for reuse in arrayOf(int)
	private ArrayList arrayCache;

	public boolean isUseLists() {
		return this.useLists;
	}
	
	public void setUseLists(boolean useLists)
	{
		this.useLists=useLists;
	}
		
	/**
	 * All buffers start at capacity 15 and are grown in route when an endpoint array is longer.
	 */
	protected void initialize(LayoutContext aa)
	{
		super.initialize(aa);		
		
		baseCosts = new double[ 15 ];
		endpointCost = new double[ 1 ];
		costs = new double[ 15 ];
		altCosts = new double[ 15 ];
		
		blocked = new boolean[ 15 ];
		endpointBuf = new Endpoint[ 1 ];
		listBuf = new ArrayList ( 15 ); 
		
		blockers = new ArrayList( 15 );
		blockerIdx = new int[ 15 ];
		totals = new double[ 15 ];
		scratch = new double[ 15 ];
		arrayCache = new ArrayList( 15 );	
	}
		
	protected void prepare(RoutingContext aa)
	{
		super.prepare(aa);

		EdgeRoutingParameters params = aa.getParameters();
		this.penaltyWeight = params.getSegmentCostWeights().getPenalty();
		boolean prefCosts = context().getConfig().getSegmentCosts() != null;

		// enabled only for a positive penalty with a blocker distance or segment costs
		this.enabled = penaltyWeight > 0 && 
						(params.getBlockerDistance() > 0 || prefCosts);  
	}
	
	/**
	 * The buffers are dropped here, so initialize must run again before the next route call.
	 */
	protected void reset()
	{
		super.reset();
		
		baseCosts = null;
		endpointCost = null;
		costs = null;
		altCosts = null;
		blocked = null;
		endpointBuf = null;
		listBuf = null;
		blockers = null;
		blockerIdx = null;
		totals = null;
		scratch = null;
		arrayCache = null;
	}
			
	/**
	 * Fills the per-endpoint penalty arrays that adjustCost reads by cursor; the kind of types[0]
	 * decides which arrays are filled.
	 */
	void route( RouteNode node, NodeLayout fromLayout, Endpoint[] endpoints, EdgeType[] types, double[] origWeights, double[] currentWeights )
	{
		if( !enabled || node.getBlocker() == null )
		{
			report( "min edge dist penalty", 0d, false );
			
			return;
		}
						
		// costs arrays may need redim
		if ( costs.length < endpoints.length ) {
			// Grows by at least 10 to avoid reallocating on every slightly longer array, e.g. 15
			// entries and 16 endpoints give 25.
			int newLen = Math.max( costs.length + 10, endpoints.length );
			costs = new double[ newLen ];
			altCosts = new double[ newLen ];
			blocked = new boolean[ newLen ];

			baseCosts = new double[newLen];
			blockers = new ArrayList( newLen );
			blockerIdx = new int[ newLen ];
			totals = new double[ newLen ];
			scratch = new double[ newLen ];
			
			if( GridConfigurable.FLAG != 0 ){
			Arrays.fill( blocked, false );
			}
			
		} else {
			// Reused arrays keep old flags, and markBlocked only sets or ORs entries, so they must
			// be cleared first.
			Arrays.fill( blocked, false );
		}
		
		// get search lists of the cache owner
		List startSearch = null;	// at the node's layout
		List destSearch = null;		// at fromLayout
		
		if ( useLists && node.cacheOwner != null ) {
			startSearch = (List) node.cacheOwner.listsByLayout.get( node.getLayout() );
			destSearch = (List) node.cacheOwner.listsByLayout.get( fromLayout );
		}

		NodeLayout tgtLayout = node.getLayout();
		int type = types[ 0 ].getKind();
		
		if( type == 0 || type == 1 )
		{
			// penalties for the blockers along the path
			markBlocked( node, fromLayout, endpoints, types, blocked );
			computeCosts( node, endpoints, types, blocked, baseCosts );						
		}

		if ( type != 2 )
		{
			// The free endpoint on the same side as endpoints[0] gets a single penalty that
			// adjustCost adds for kinds 1 and 3.
			endpointBuf[ 0 ] = endpointOf( tgtLayout,
								endpoints[ 0 ].isSource() );
			fillCosts( tgtLayout, endpointBuf, startSearch, null, endpointCost );									
		}
		
		if ( type == 3 ) {
			// The cached list belongs to the cache owner, so the node's endpoint is merged into a
			// copy to leave the cache unchanged.
			listBuf.clear();
			if ( startSearch != null ) {
				listBuf.addAll( startSearch );
			}
			listBuf.add( node.getEndpoint() );	// merge the node's endpoint into the list
			startSearch = listBuf;
		}
		
		fillCosts( tgtLayout, endpoints, startSearch, blocked, costs  );		
		fillCosts( fromLayout, endpoints, destSearch, blocked, altCosts  );
		
		// adjustCost advances cursor once per call, so reading must restart at entry 0.
		cursor=0;
		
		super.route( node, fromLayout, endpoints, types, origWeights, currentWeights );
	}
	
	private void markBlocked( RouteNode node, NodeLayout fromLayout, Endpoint[] endpoints, EdgeType[] types, boolean[] blocked )
	{			
		// mark the endpoints that are blocked by other edges
		BlockerFinder blockerFinder = context().blockerFinder( builder().getGraph() );
		// The first pass covers only kind-0 endpoints and is skipped at the root.
		if( !node.isRoot() && blockerFinder.candidates( true ).size() > 0 )
		{	
			for( int i = 0; i < endpoints.length; i++ )
			{
				int type = types[i].getKind();
				
				if( type == 0 )
				{
					List bs = blockerFinder.collect( 
							blockerFinder.between( 
								node.getLayout(), fromLayout, endpoints[i], true 
								)
							);
					blocked[i] = bs.size() > 0;
				}								
			}									
		}
		
		if( blockerFinder.candidates( false ).size() <= 0 )
		{
			return;
		}
		
		for( int i = 0; i < endpoints.length; i++ )
		{
			List bs = blockerFinder.collect( 
					blockerFinder.between(
						node.getLayout(), fromLayout, endpoints[i], false
						)
					);
			
			// ORed so that endpoints marked in the first pass stay marked.
			blocked[i] |= bs.size() > 0;
		}						
	}
	
	private void computeCosts( RouteNode node, final Endpoint[] endpoints, final EdgeType[] types,
		final boolean[] visited, final double[] costs )
	{								
		blockers.clear();
		Arrays.fill( costs, 0d );		
		
		double weight = node.getEndpoint().getWeight();
		for( int i = 0; i < endpoints.length; i++ )
		{
			int type = types[i].getKind();
			
			if( type == 0 )
			{	
				double w = endpoints[i].getWeight();
				// Only unblocked kind-0 endpoints lighter than the node's own endpoint are summed;
				// all other entries of costs stay 0.
				if( weight > w && !visited[i] )
				{
					blockerIdx[ blockers.size() ] = i;
					blockers.add( endpoints[ i ] );								
				}			
			}
		}	
		
		if( blockers.isEmpty() ) return;				
		
		int bLen = blockers.size();
		int arrayLen = bLen + 1;
		if ( scratch.length < arrayLen ) {
			totals = new double[ arrayLen ];
			scratch = new double[ arrayLen ];
		}
		
		// sum the penalties along the path while the edge types are opposite;
		// the last entry of the array is the node's own endpoint
		Arrays.fill( totals, 0d );
		
		Endpoint[] endpointArray = arrayOf( arrayLen );
		
		for ( int i = 0; i < bLen; i++ )
		{
			endpointArray[ i ] = (Endpoint) blockers.get( i );
		}
		
		// The node's own endpoint takes the last slot so each step can subtract its penalty.
		endpointArray[ bLen ] = node.getEndpoint();

		RouteNode pathNode = node;
		EdgeType pathEdgeType = pathNode.getEdgeType();
		
		while ( pathEdgeType != null )
		{
			Arrays.fill( scratch, 0d );
			fillCosts( pathEdgeType.getLayout(), endpointArray, pathNode.ownList, null, scratch );
			
			// subtract the penalty of the node's own endpoint
			double fromCur = scratch[ bLen ];			
			for ( int i = 0; i < arrayLen; i++ )
			{										
				// Each step adds the difference between a blocker's penalty and the node's own
				// penalty, so the last entry always stays 0 and totals can go negative. With a
				// weight of 2, an unshielded blocker against a shielded own endpoint adds 2, and
				// the reverse adds -2.
				totals[i] = totals[ i ]  - fromCur + scratch[i];
			}
			
			// The walk continues up through parents while the kind is 0, and it ends after
			// including the first other kind or on a null edge type.
			if ( pathEdgeType.getKind() != 0 )
			{
				break;
			}
			pathNode=pathNode.getParent();
			pathEdgeType = pathNode.getEdgeType();			
		}				
				
			
		// copy the summed penalty of each blocker
		for ( int i=0; i < bLen; i++ )
		{	
			costs[blockerIdx[ i ]] = totals[ i ];
		}
	}
		
	protected double adjustCost( RouteNode node, NodeLayout toLayout, Endpoint ep, EdgeType type, 
		double current )
	{
		int cur=cursor++;
		
		double ret;
		// When the fromLayout penalty alone exceeds current, it is returned without the
		// kind-specific part.
		double seg = altCosts[ cur ];
		
		if( seg > current )
		{
			// the penalty at fromLayout alone exceeds the current value
			ret = seg;
			record( "min edge dist penalty", ret, false );
			
			return ret;
		}		
		
		switch ( type.getKind() )
		{			
			case 0:				
				// add the penalty of the blockers along the path
				ret = seg + baseCosts[cur];
				record( "min edge dist penalty", ret, false );
				return ret;
			case 2:
				// add the penalty at the node's layout
				ret = seg + costs[cur];
				record( "min edge dist penalty", ret, false );
				return ret;				
			case 1:
			case 3:
				// add the penalties at the node's layout and of its free endpoint
				ret = seg + costs[cur] + endpointCost[0];
				record( "min edge dist penalty", ret, false );
				return ret;				
			default:
				record( "min edge dist penalty", seg, false );
				return seg;
			
		}
	}
	
	protected void fillCosts( NodeLayout layout, Endpoint[] endpoints, List excludeFree,
		boolean[] excludeNodeLayout, double[] targetArray )
	{
		Graph graph = layout.getGraph();
		// A non-empty search list takes precedence. Otherwise the boolean array, which may be
		// null, selects the endpoints to exclude.
		boolean[] shielded = 
				( excludeFree != null && !excludeFree.isEmpty() )
					? graph.shieldedBy( endpoints, excludeFree )
				: graph.shieldedExcluding( endpoints, excludeNodeLayout );
																								
		for ( int i = 0; i < endpoints.length; i++ )
		{			
			// currently we have a 0/constant costs model
			targetArray[i] = shielded[ i ] ? 0d : penaltyWeight;
		}
	}

	protected double linkNode( RouteNode route )
	{
		if( !enabled || !useLists || route.getEdgeType() == null ) return 0;
		
		byte type = route.getEdgeType().getKind();
		
		if( type == 0  || type == 1 )
		{
			// Kinds 0 and 1 share the parent's cache owner and extend its list for their layout.
			route.cacheOwner =route.getParent().cacheOwner;
			route.ownList = buildList( route.getEdgeType(), route.cacheOwner );			
		}
		else
		{
			RouteNode owner = route.getParent().cacheOwner;
			if ( owner != null )
			{
				// The owner's map is copied so that entries added below do not change the owner.
				route.listsByLayout = new HashMap( owner.listsByLayout );
			}
			else
			{
				route.listsByLayout = new HashMap();
			}
			
			route.cacheOwner = route;
			
			RouteNode cur = route.getParent();
			// If two nodes on the way up share a layout, the one nearer the owner wins because it
			// is put last.
			while ( cur != owner )
			{
				 EdgeType ot = cur.getEdgeType();
				 if( ot == null ) break;
				 
				 route.listsByLayout.put( ot.getLayout(), cur.ownList );
				 
				 cur = cur.getParent();
			}
				
			
			route.ownList = buildList( route.getEdgeType(), owner );		
			// Put last so the node's own list overrides any inherited entry for its layout.
			route.listsByLayout.put( route.getEdgeType().getLayout(), route.ownList );
		}					
		
		return 0d;
		
	}
	
	private ArrayList buildList( EdgeType type, RouteNode owner )
	{
			// add endpoints and blocker of current routeNode segment to list
			byte kind = type.getKind();
		
			ArrayList parentList = null;
			if ( owner != null )
			{
				parentList = (ArrayList) owner.listsByLayout.get( type.getLayout() );
			}
						
			// Capacity is the inherited size plus 1 for kind 0, and plus 3 otherwise.
			ArrayList ret = new ArrayList( ( parentList != null ? parentList.size() : 0 ) +
								( kind == 0 ? 1 : 3 ) );
			
			if ( parentList != null )	// copy endpoints of inherited segments first
			{
				for ( int i = 0; i < parentList.size(); i++ )
				{
					ret.add( parentList.get( i ) );
				}
			}
			
			// add the endpoint of this edge type
			ret.add( type.getEndpoint() );
			
			if ( kind != 0 )
			{
				ret.add( type.getBlocker() );
				if ( kind != 2 )
				{				
					ret.add( endpointOf( type.getLayout(), type.getEndpoint().isSource() ) );
				}
			}					
			
			return ret;			
	}
	
	protected void release( RoutingContext aa )
	{		
		// Clears the per-node list caches of every routed edge so they do not outlive the pass.
		EdgeCursor cur = aa.getEdges();
		while( cur.ok() )
		{
			EdgeBucket bucket = aa.getBuckets().get( cur.current() );
			if( bucket != null )
			{
				ArrayList route = bucket.getRouteNodes();
				for ( int i = 0; i < route.size(); i++ )
				{
					RouteNode r = (RouteNode) route.get( i );
					r.listsByLayout = null;
					r.ownList = null;
					r.cacheOwner = null;
				}
			}
			
			cur.next();			
		}		
	}
	
	private Endpoint endpointOf(NodeLayout layout, boolean src)
	{				
		return layout.endpoint( src ?  NodeLayout.Side.SOURCE : NodeLayout.Side.TARGET );
	}
	
	// reused array of endpoints for endpoints of blockers in computeCosts()
	private Endpoint[] arrayOf( int size )
	{
		ArrayList list = arrayCache;
		
		// Pads the cache with nulls so that index size exists. Arrays are cached by exact length,
		// and a reused array keeps old entries until the caller overwrites them.
		for( int i = list.size(); i <= size; i++ )
			list.add( null );
		
		Endpoint[] ret = (Endpoint[]) list.get( size );
		
		if( ret == null )
		{
			ret = new Endpoint[ size ];
			list.set( size, ret );
		}
		
		return ret;
	}
}
