/*
 * Computes an orthogonal shape string for every edge of a ShapeNetwork from the cyclic edge order
 * around each node, derives edge weights, runs a NetworkEmbedder and applies the routes it
 * produces. route() drives everything: it registers a ShapeDataHook on the network's layouter,
 * calls assignShapes and then assignWeights, hands the shape marks, weights and a fresh
 * source-girth map to the embedder, runs it, picks a master edge and applies the routes before
 * removing the hook and disposing the temporary maps. The helpers read the network, edge index,
 * source, straight and bend marks, direction and flags with no null checks, so each setter must be
 * called before route(). Shapes are strings over '^', '_', '<', '>' and '+', and each stored shape
 * must equal the reverse of the shape on its reverse edge.
 */
package dalrarel.layout.shape;

import java.util.ArrayList;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.graph.layout.labeling.Layouter;
import dalrarel.graph.layout.orthogonal.embedding.ContentFittable;
import dalrarel.graph.layout.orthogonal.embedding.NetworkEmbedder;
import dalrarel.graph.layout.orthogonal.embedding.PriorityAlgorithm;
import dalrarel.layout.label2.RouterStage;
import dalrarel.graph.layout.orthogonal.network.RoutingMode;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;
import graph.staugment.AngleLabels;

/**
 *  Assigns an orthogonal shape to every edge of a
 *  ShapeNetwork, together with the reverse shape of its
 *  reverse edge.
 */
public class OrthogonalShapeAssigner implements RouterStage
{
	/**
	 * Priority code for matchesPattern meaning the first two shape characters are neighbours in
	 * its reference cycle; ZERO is the other code, meaning three steps apart.
	 */
	public static final int NO_PRIORITY = 1;
	/**
	 * Weights written by assignWeights, from the strongest case (a left mark) down to LOW_WEIGHT
	 * for flagged edges; ONE is used for every other edge.
	 */
	public static final int HIGH_WEIGHT = 700; 
	public static final int MEDIUM_WEIGHT = 500;
	public static final int LOW_WEIGHT = 5;
	public static final int MIN_WEIGHT = 500;
	public static final int MAX_WEIGHT = 5000;
	public static final int ZERO = 0;
	public static final int ONE = 1;
	
	/**
	 * The network's graph, cached by setNetwork; every edge map and cursor in this class comes
	 * from it.
	 */
	protected LayoutGraph router;
	protected ShapeNetwork network;
	protected NodeMap2 flags; 
	protected boolean compact; 
	private AngleLabels edgeIndex;
	private EdgeData sourceMarks;
	private EdgeData straightMarks;
	private EdgeData bendMarks;
	private NodeMap direction;
	private RoutingMode mode = RoutingMode.DEFAULT;
	/**
	 * Copied from the embedder near the end of route(), so it stays 0 until route() has run.
	 */
	private int passCount = 0; 
	EdgeData unusedMarks = null;
	/**
	 * Handed unchanged to the embedder in route().
	 */
	protected PriorityAlgorithm routerPolicy = new ContentFittable();
	private boolean fixed;
	
	public void setMode(RoutingMode theMode) { mode = theMode; }
	
	public boolean isFixed() { return fixed; }
	public void setFixed(boolean theFixed) { fixed = theFixed; }

	/**
	 * Must be called before route(), since it also caches the graph; the cast fails if the
	 * network's graph is not a LayoutGraph.
	 */
	public void setNetwork(ShapeNetwork theNetwork) 
	{ 
		network = theNetwork; 
		router = (LayoutGraph) network.getGraph();
	}

	public void setEdgeIndex(AngleLabels theIndex) { edgeIndex = theIndex; }

	public void setSourceMarks(EdgeData marks) { sourceMarks = marks; }

	public void setDirection(NodeMap theDir) { direction = theDir; }

	public int getPassCount() { return passCount; } 

	public void setFlags(NodeMap2 newFlags) { flags = newFlags; }
	
	public void setStraightMarks(EdgeData theMarks) 
	{ 
		straightMarks = theMarks; 
	}

	public void setBendMarks(EdgeData theBendMarks) { bendMarks = theBendMarks; }
	
	/**
	 *  Sets the compact flag that is handed on to the embedder.
	 */
	public void setCompact(boolean flag) { compact = flag; }
	
	public PriorityAlgorithm getRouterPolicy() { return routerPolicy; }
	public void setRouterPolicy(PriorityAlgorithm policy) 
	{
		routerPolicy = policy; 
	}

	/**
	 * The order matters: shapes and weights are filled before the embedder reads them, and the
	 * embedder must run before the master edge is chosen, since applyRoutes consumes the routes
	 * map it fills.
	 */
	public void route()
	{
		EdgeData shapes = router.createEdgeMap();
		EdgeData weights = router.createEdgeMap();
		Layouter labeler = (Layouter) network.getLayouter();
		// The hook receives the shapes and weights maps that assignShapes and assignWeights fill
		// next, and it stays registered until the cleanup at the end.
		ShapeDataHook hook = 
			new ShapeDataHook(labeler, sourceMarks, straightMarks, shapes, weights);
		labeler.addHook(hook);
		
		assignShapes(shapes);
		assignWeights(weights);
		
		AnglePicker picker = new AnglePicker();
		picker.setNetwork(network);
		picker.setEdgeIndex(edgeIndex);
		// The same node map is given to both the picker and the embedder, so both share one
		// source-girth store.
		NodeMap sourceGirth = router.createNodeMap();
		picker.setSourceGirth(sourceGirth);
		
		NetworkEmbedder embedder = new NetworkEmbedder();
		embedder.setFixed(fixed); 
		embedder.setNetwork(network);
		embedder.setWeights(weights);
		embedder.setSourceGirth(sourceGirth);
		embedder.setShapeMarks(shapes);
		embedder.setCompact(compact);
		embedder.setRouterPolicy(routerPolicy);
		
		EdgeData routes = router.createEdgeMap();
		embedder.setRoutes(routes);
		embedder.run();
		
		//the master edge is the first edge shaped "up" that needs
		//a shape, or else the first edge of the graph
		Edge master = router.firstEdge();
		// Takes the first edge whose stored shape is exactly "^" and that needsShape accepts; a
		// shape such as "^<^" does not qualify, and without any match firstEdge() is kept.
		EdgeCursor edges = router.edges();
		while(edges.ok())
		{
			Edge current = edges.edge();
			String mimic = network.getShape(current);
			if(	needsShape(current) && mimic != null && mimic.equals("^") )
			{
				master = current;
				break;
			}
			edges.next();
		}
		
		network.applyRoutes(routes, master, mode);
		
		network.prepare();
		
		// Read only after prepare(), once the embedder has finished all its passes.
		passCount = embedder.getPassCount();
		
		network.complete();
		
		// Cleanup mirrors the setup: the hook is removed and all four temporary maps are handed
		// back to the graph.
		labeler.removeHook(hook);
		router.disposeEdgeMap(routes);
		router.disposeEdgeMap(weights);
		router.disposeEdgeMap(shapes);
		router.disposeNodeMap(sourceGirth);

	}
	
	/**
	 * Straight-marked edges and edges of index type 0 never count as needing a shape.
	 */
	private boolean needsShape(Edge current)
	{
		//edges marked as straight and edges of type 0 are left out
		return 
			!straightMarks.getBool(current) &&
			edgeIndex.getType(current) != 0;
	}
	
	/**
	 *  Edges of type 1 are horizontal.
	 */
	private boolean isHorizontal(Edge current)
	{
		return ( edgeIndex.getType(current) == 1 );
	}

	/**
	 *  Edges of type 2 are vertical.
	 */
	private boolean isVertical(Edge current)
	{
		return ( edgeIndex.getType(current) == 2 );
	}
	
	/**
	 *  An edge is orthogonal if it is horizontal or vertical.
	 */
	private boolean isOrthogonal(Edge current)
	{
		return ( edgeIndex.getType(current) == 1 ) ||
				( edgeIndex.getType(current) == 2 );
	}
	
	/**
	 *  Whether the edge or its reverse carries a source mark.
	 */
	private boolean hasLeftMark(Edge current)
	{
		// Checks both directions, so an edge and its reverse always get the same answer.
		Edge reversed = network.getReverse(current);
		return sourceMarks.getBool(current) || 
				sourceMarks.getBool(reversed);
	}
	
	/**
	 * Uses the bend marks, again checked on both the edge and its reverse.
	 */
	private boolean hasRightMark(Edge current)
	{
		Edge reversed = network.getReverse(current);
		return bendMarks.getBool(current) ||
				bendMarks.getBool(reversed);
	}
	
	/**
	 * The cases are tried in order and the first one wins; for example, a horizontal edge with a
	 * source mark gets 700, not 500.
	 */
	private void assignWeights(EdgeData weights)
	{
		EdgeCursor edges = router.edges();
		
		while( edges.ok() )
		{
			Edge current = edges.edge();
			
			if( hasLeftMark(current) )
				weights.setInt( current, HIGH_WEIGHT );
			
			else if( isOrthogonal(current) )
				weights.setInt( current, MEDIUM_WEIGHT );
			
			//flagged edges (or flagged reverse edges) get a low weight
			else if(flags.getBool( current ) ||
					flags.getBool( network.getReverse(current) ))
			{
				weights.setInt( current, LOW_WEIGHT );
			}
			
			else weights.setInt( current, ONE );
			
			edges.next();
		}
	}
	
	/**
	 *  Computes the shapes of all edges around each node, stores them
	 *  in the network and fills the given marks.
	 */
	private void assignShapes(EdgeData marks)
	{
		//shapes collected by edge index: north for the edge itself,
		//south for the reverse shape stored at the reverse edge
		String[] north = new String[ router.edgeCount() ];
		String[] south = new String[ router.edgeCount() ];
		
		//first-step labeling
		NodeCursor nodes = router.nodes();
		for( ; nodes.ok(); nodes.next() )
		{
			Node source = nodes.node();
			// Crossing nodes are skipped here and shaped in the second step below.
			if( network.isCrossing( source ) ) continue;
			
			Edge left = edgeIndex.firstOutEdge( source );
			if( left != null ) 
			{
				int heart = -1;
				ArrayList tips = new ArrayList();
				
				int total = 0;
				EdgeCursor horizontal = source.cyclicEdges( left );
				// The counter advances at the end of the body, so the loop visits each of the
				// size() edges once. It leaves total at the position of the last horizontal edge,
				// heart at the last left-marked horizontal position, and tips at the positions of
				// the right-marked horizontal edges.
				for( int i = 0; i < horizontal.size(); horizontal.cyclicNext() ) 
				{
					Edge current = horizontal.edge();
					
					if( isHorizontal( current ) )
					{
						total = i; //last horizontal edge
						if( hasLeftMark( current ) )
							heart = i;
							
						if( hasRightMark( current ) )
							tips.add( new Integer(i) );
					}
					
					i++;
				}
				// Turns total into the number of positions up to and including the last horizontal
				// edge, not the number of horizontal edges; for example, horizontals at positions
				// 1 and 3 give total 4, and no horizontal edge at all gives 1.
				total++; //should count from 1 to n, not from 0 to n-1...
				
				//without a left mark the tip goes to the middle
				//right-marked edge, or else to the middle
				if( heart < 0 ) 
					if( tips.size() > 0 )
						heart = ((Integer)
								tips.get( (tips.size()-1) / 2)).intValue();
							
					else heart = (int) (total / 2);
										
				// Without a left mark, heart becomes the middle tip, or total/2 when there are no
				// tips; for example, tips at 1, 3 and 4 give tips.get(1) = 3, while no tips with
				// total 5 gives 2. The second pass then shapes only the first total edges of the
				// cyclic order.
				horizontal = source.cyclicEdges( left );
				for(int i = 0; i < total; ) 
				{
					Edge current = horizontal.edge();
					String shape = null;
					// Edges before the heart bend one way, edges after it bend the other way, and
					// a trailing "+" marks non-horizontal edges; every bent edge is marked true.
					if( i < heart )
					{
						if( direction.getBool( source ) )
							shape = "<^";
						else if( isHorizontal(current) )
							shape = "^<^";
						else shape = "^<+";
						marks.setBool( current, true );
					}
					if( i == heart ) 
					{
						// The heart edge goes straight unless direction is set and total is even;
						// for example, total 4 with direction set gives "<^" and a true mark.
						if( !direction.getBool( source ) || total%2 == 1 )
						{
							if( isHorizontal(current) ) 
								shape = "^";
							else shape = "^+";
							marks.setBool( current, false );
						}
						else 
						{
							shape = "<^";
							marks.setBool( current, true );
						}
					}
					if( i > heart )
					{
						if( !direction.getBool( source ) )
							if( isHorizontal(current))
								shape = "^>^";
							else shape = "^>+";
						else shape = ">^";
						marks.setBool( current, true );
					}
					
					// The edge keeps the north shape and its reverse edge keeps the reversed shape
					// in south, so one edge can collect a part from each of its two end nodes.
					north[ current.index() ] = shape;
					south[ network.getReverse(current).index() ] = ShapeNetwork.reverseShape( shape );
					
					horizontal.cyclicNext(); i++;	
				}
			}
			
			Edge down = edgeIndex.firstInEdge( source );
			if( down != null ) 
			{
				int heart = -1;
				ArrayList tips = new ArrayList();
				
				int total = 0;
				// Each left mark found after an earlier one sets this again, so it ends true
				// exactly when two or more vertical edges carry left marks.
				boolean pre_heart = false;
				EdgeCursor vertical = source.cyclicEdges( down );
				for( int i = 0; i < vertical.size(); vertical.cyclicNext()) 
				{
					Edge current = vertical.edge();
					
					if( isVertical( current ) )
					{
						total = i; //last vertical edge
						
						if( hasLeftMark( current ) )
						{
							//more than one left mark
							pre_heart = ( heart != -1 );
							heart = i; 
						}
						
						if( hasRightMark( current ) )
							tips.add( new Integer(i) );
					}
					
					i++;
				}
				//since counting starts with 0, we
				//have to add 1 to get the total number
				total++;
				
				//without a left mark the tip goes to the middle
				//right-marked edge, or else to the middle;
				//several left marks also put it in the middle
				if( heart < 0 ) {
					// The fallback rounds down one step earlier than in the horizontal case; for
					// example, total 4 gives 1 here but 2 there.
					heart = (total-1)/2;
					if( tips.size() > 0 )
						heart = ((Integer)
								tips.get( (tips.size()-1) / 2)).intValue();
				}
						
				// Two or more left marks override any earlier choice and force the middle
				// position.
				if( pre_heart ) heart = (total-1)/2;
				
				vertical = source.cyclicEdges( down );
				for(int i = 0; i < total; ) 
				{
					Edge current = vertical.edge();
					String shape = null;
					
					// Mirrors the horizontal rules, using '_' for vertical edges and with '>' and
					// '<' swapped on each side of the heart.
					if( i < heart )
					{
						if( !direction.getBool( source ) )
						{
							if( isVertical(current) )
								shape = "_>_";
							else shape = "_>+";
						}
						else shape = ">_";
						
						marks.setBool( current, true );
					}
					else if( i == heart )
					{
						// Same parity rule as for horizontal edges: with direction set and an even
						// total, the heart edge bends as ">_".
						if( !direction.getBool( source ) || total%2 == 1 )
						{
							if( isVertical(current) )
								shape = "_";
							else shape = "_+";
							
							marks.setBool( current, false );
						}
						else
						{
							shape = ">_";
							marks.setBool( current, true );
						}
					}
					else if( i > heart )
					{
						if( !direction.getBool( source ) )
						{
							if( isVertical(current) )
								shape = "_<_";
							else shape = "_<+";
						}
						else shape = "<_";
						
						marks.setBool( current, true );
					}
					
					north[ current.index() ] = shape;
					south[ network.getReverse(current).index() ] = ShapeNetwork.reverseShape( shape );
					vertical.cyclicNext(); i++;	
				}
			}
			
		}
		
		//second-step labeling: crossings with exactly four edges
		nodes = router.nodes();
		for( ; nodes.ok(); nodes.next() )
		{
			Node source = nodes.node();
			// Crossings are taken only when they have a first out edge; their cyclic fan must hold
			// exactly four edges, otherwise an exception is thrown.
			Edge horizontal = edgeIndex.firstOutEdge( source );
			if( network.isCrossing( source ) && horizontal != null )
			{
				EdgeCursor local = source.cyclicEdges( horizontal );
				if( local.size() != 4 ) throw new RuntimeException( "Node "+source+" is not a crossing!!" );
				
				// The four edges are named by their cyclic position from the first out edge, and
				// all of their marks are cleared.
				Edge bottom = local.edge(); marks.setBool( bottom, false );
				local.cyclicNext(); Edge right = local.edge(); marks.setBool( right, false );
				local.cyclicNext(); Edge top = local.edge(); marks.setBool( top, false );
				local.cyclicNext(); Edge left = local.edge(); marks.setBool( left, false );
				
				// When the second edge is horizontal, the left mark decides which pair bends.
				// Otherwise only the first and third edges receive shapes, and the other two keep
				// whatever entries they already hold.
				if( isHorizontal( right ) )
				{
					if( hasLeftMark( right ) )
					{
						north[bottom.index()] = "<^";
						north[right.index()] = "^";
						north[top.index()] = ">_";
						north[left.index()] = "_";
					}
					else 
					{
						north[bottom.index()] = "^";
						north[right.index()] = ">^";
						north[top.index()] = "_";
						north[left.index()] = "<_";
					}
					south[network.getReverse(bottom).index()] = ShapeNetwork.reverseShape( north[bottom.index()] );
					south[network.getReverse(right).index()] = ShapeNetwork.reverseShape( north[right.index()] );
					south[network.getReverse(top).index()] = ShapeNetwork.reverseShape( north[top.index()] );
					south[network.getReverse(left).index()] = ShapeNetwork.reverseShape( north[left.index()] );
				}
				else
				{
					north[bottom.index()] = "^"; 
					north[top.index()] = "_";
					south[network.getReverse(bottom).index()] = ShapeNetwork.reverseShape( north[bottom.index()] );
					south[network.getReverse(top).index()] = ShapeNetwork.reverseShape( north[top.index()] );
				}
			}
		}
		
		//store the collected shapes in the network
		EdgeCursor edges = router.edges();
		// An edge with both parts stores north followed by south; an edge with neither part gets
		// no shape.
		for(; edges.ok(); edges.next())
		{
			Edge master = edges.edge();
			int index = master.index();
			String mimic = north[index]; 
			if( mimic != null && south[index] != null )
				network.setShape(master, north[index]+south[index]);
			else if( north[index] != null ) 
				network.setShape(master, north[index]);
			else if( south[index] != null )
				network.setShape(master, south[index]);
		}
		
		//every shape must be the reverse of its reverse edge's shape
		for( edges = router.edges(); edges.ok(); edges.next())
		{
			Edge master = edges.edge();
			String mimic = network.getShape(master);
			if( mimic != null ) 
			{
				if( network.getShape(network.getReverse(master)) == null ) 
					throw new RuntimeException("Reverse shape of "+master+" is null !");
				
				if( !network.getShape(master).equals( ShapeNetwork.reverseShape( network.getShape(network.getReverse(master)) ) ) )
					throw new RuntimeException("Reverse shape of "+master+" shape: "+
							network.getShape(master)+" = "+network.getShape(network.getReverse(master)));
			}
		}
		
		// Collapses runs of a repeated character, keeping every '<' and '>'; for example, "^^<^"
		// becomes "^<^". Each changed shape is refreshed in the network.
		for( edges = router.edges(); edges.ok(); edges.next())
		{
			Edge master = edges.edge();
			String pre_mimic = network.getShape(master);
			if( pre_mimic != null ) 
			{
				String post_mimic = stripRepeats( pre_mimic );
				network.setShape(master, post_mimic);
				network.refreshShape(master);
			}
		}
		
		//at crossings whose four shapes all match one pattern
		//the first character of each shape is dropped
		for( nodes = router.nodes(); nodes.ok(); nodes.next() ) 
		{
			Node source = nodes.node();
			if( network.isCrossing(source) ) 
			{
				// Reads four out edges in cyclic order, so it assumes every crossing has four out
				// edges.
				EdgeCursor local = source.outEdges();
				Edge e1 = local.edge(); String t1 = network.getShape(e1); local.cyclicNext();
				Edge e2 = local.edge(); String t2 = network.getShape(e2); local.cyclicNext();
				Edge e3 = local.edge(); String t3 = network.getShape(e3); local.cyclicNext();
				Edge e4 = local.edge(); String t4 = network.getShape(e4); 
				
				if( matchesAll(NO_PRIORITY, t1, t2, t3, t4) || 
						matchesAll(ZERO, t1, t2, t3, t4) )
				{
					// When all four shapes match one pattern, each loses its first character and
					// its mark is cleared.
					network.setShape(e1, t1.substring(1)); network.refreshShape(e1); marks.setBool( e1, false );
					network.setShape(e2, t2.substring(1)); network.refreshShape(e2); marks.setBool( e2, false );
					network.setShape(e3, t3.substring(1)); network.refreshShape(e3); marks.setBool( e3, false );
					network.setShape(e4, t4.substring(1)); network.refreshShape(e4); marks.setBool( e4, false );
				}
			}
		}
		
		//shorten doubled bends next to crossings
		for( edges = router.edges(); edges.ok(); edges.next())
		{
			Edge current = edges.edge();
			String shape = network.getShape(current);
			if( shape != null )
			{
				// Which patterns get shortened depends on which ends of the edge are crossings.
				// Each call compares against the shape read before either replacement, and since
				// the two patterns differ, at most one of them applies.
				if( network.isCrossing(current.source()) && network.isCrossing(current.target()) )
				{
					replaceShape(current, shape, "<_<", "<");
					replaceShape(current, shape, ">_>", ">");
				}
				else if( network.isCrossing(current.source()) )
				{
					replaceShape(current, shape, "<_<_", "<_");
					replaceShape(current, shape, ">_>_", ">_");
				}
				else if( network.isCrossing(current.target()) )
				{
					replaceShape(current, shape, "_<_<", "_<");
					replaceShape(current, shape, "_>_>", "_>");
				}
				else
				{
					replaceShape(current, shape, "_<_<_", "_<_");
					replaceShape(current, shape, "_>_>_", "_>_");
				}
			}
		}
	}
	
	private void dumpGraph(ShapeNetwork network) {
		NodeCursor nodes = network.getGraph().nodes();
		for(; nodes.ok(); nodes.next()) 
		{
			Node node = nodes.node();
			System.out.print( "node "+node );
			if( network.isCrossing( node ) ) System.out.print( "\t (is crossing)" );
			else if( network.isBend( node ) ) System.out.print( "\t (is bend)" );
			System.out.println( );
			System.out.println( "\t first in edge: "+
					edgeIndex.firstInEdge(node) );
			System.out.println( "\t first out edge: "+
						edgeIndex.firstOutEdge(node) );

			EdgeCursor edges = node.outEdges();
			for(; edges.ok(); edges.next()) 
			{
				Edge current = edges.edge();
				System.out.println("\t shape to "+current.target()+
						" is "+ network.getShape(current) );
			}
		}
	
	}

	/**
	 * Replaces the shape only on an exact match of the whole string, then refreshes the edge in
	 * the network.
	 */
	protected void replaceShape(Edge current, String shape, String shape_1, String shape_2) 
	{
		if( shape.equals( shape_1 ) )
		{
			network.setShape(current, shape_2);
			network.refreshShape(current);
		}
	}
	
	/**
	 * Requires all four shapes to pass, so a single null or short shape fails the whole test.
	 */
	private boolean matchesAll(int priority, String t1, String t2, String t3, String t4)
	{
		return ( matchesPattern( priority, t1 )&&
				matchesPattern( priority, t2 )&&
				matchesPattern( priority, t3 )&&
				matchesPattern( priority, t4 ));
	}
	
	private boolean matchesPattern(int priority, String shape)
	{
		char begin, end;
		// Shapes that are null or shorter than two characters never match, and a leading '+' is
		// rejected as well.
		if( shape == null || shape.length() < 2 ) return false;
		
		begin = shape.charAt( 0 );
		end = shape.charAt( 1 );
		if( begin == '+' ) return false;
		
		// The cycle is written twice so that searching from the first character finds the second
		// one after wrapping around; for example, "^>" gives a difference of 1, "^<" gives 3 and
		// "_^" gives 2. A second character outside the cycle gives -1 and fails both tests.
		String reference = "^>_<^>_<";
		int mark = reference.indexOf( begin ); 
		int target = reference.indexOf( end, mark );
		
		if( priority == NO_PRIORITY ) return target - mark == 1;
		else return target - mark == 3;
	}
	
	/**
	 *  Strip repeating characters from a routing, except '>' and '<'
	 */
	private String stripRepeats(String routing)
	{
		// pre_current starts as a space, so the first character is always kept; for example,
		// "^^>>_" becomes "^>>_".
		StringBuffer tidied = new StringBuffer();
		char current, pre_current = ' ';
		for(int i = 0; i < routing.length(); i++)
		{
			current = routing.charAt( i );
			if( current != pre_current || ( current == '>' || current == '<' ) ) 
					tidied.append(current);
			pre_current = current; 
		}
		
		return tidied.toString();
	}
	
}
