/*
 * Aligns the routes of edges in one edge group so that edges running along the same lines bend at
 * a shared coordinate. process looks up the group of the current edge, keeps the members the
 * configuration does not accept but that are eligible, and turns each into an EdgeSegmentInfo
 * holding the type, coordinate and bend range of each segment. assignSegments then walks the
 * segment positions recursively: at each index it groups infos with equal type and coordinate,
 * narrows their bend ranges to one common point, and descends into that group for the next index.
 * Finally each info builds an EdgeRoute from its ranges, which is stored in the builder's edge
 * index.
 */
package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.core.geometry.Segment;
import dalrarel.layout.labeling.LayoutGraph;

class SegmentGrouper extends RoutingStage
{
	/**
	 * Group map of the graph, fetched on first use by nodeMap() and dropped in reset(); while it
	 * is null, each call asks the graph again.
	 */
	private NodeMap2 nodes;

	private NodeMap2 nodeMap()
	{
		if( nodes == null )
		{
			nodes = context().getGraph().getNodeMap( GridConfigurable.GROUP_MAP_KEY );
		}
		return nodes;
	}
	
	/**
	 * Clears the cached map so the next run reads it from the current graph.
	 */
	protected void reset()
	{
		nodes = null;
	}
	
	protected void process( RoutingContext aa )
	{
		super.process( aa );

		LayoutGraph graph = context().getGraph();
		
		EdgeGroups.Group group = null;
		NodeMap2 map = nodeMap();
		if( map != null )
		{			
			// The group is keyed by the edge the cursor currently points at; an edge without a
			// group leaves the stage after the base processing.
			group = (EdgeGroups.Group) map.get( aa.getEdges().current() );
		}
		if( group == null )return;
			
		EdgeList el = new EdgeList();
			
		for( int i = 0; i < group.getEdges().size(); i++ )
		{
			Edge e = (Edge) group.getEdges().get( i );

			// Only edges the configuration does not accept and that pass the eligibility test take
			// part in the alignment.
			if( ! context().getConfig().accepts( e, graph ) )
			{	
				boolean ok = GridConfigurable.isEligible( e, graph );
				if( ok ) 
				{
					el.add( e );
				}
			}
		}
		
		// Alignment needs at least two edges; with fewer, no route is rebuilt and the index is
		// left untouched.
		if( el.size() > 1 )
		{
			ArrayList eis = new ArrayList( el.size() );

			EdgeCursor cur = el.cursor();
			while( cur.ok() )
			{
				EdgeSegmentInfo esi = new EdgeSegmentInfo( cur.current(), graph );
				
				eis.add( esi );
				
				cur.next();
			}			
			
			assignSegments( eis, 0 );

			EdgeIndex index = builder().getEdgeIndex();
			
			for( int i = 0; i < eis.size(); i++ )
			{
				EdgeSegmentInfo esi = (EdgeSegmentInfo) eis.get( i );
				// Each route is built from the ranges as narrowed by assignSegments, so this has
				// to run after it.
				EdgeRoute route = esi.buildRoute( context() );
				index.put( esi.edge, route );
			}
		}
	}
	
	/**
	 * Recursion ends because groupBySegment drops infos that have no segment at index, so the
	 * depth is bounded by the longest segment count.
	 */
	private void assignSegments( ArrayList eis, int index )
	{
		ArrayList groups = groupBySegment( eis, index );
		
		for( Iterator iterator = groups.iterator(); iterator.hasNext(); )
		{
			ArrayList al = (ArrayList) iterator.next();
			
			unifyRange( al, index );
			
			// Only infos that matched at every earlier index are compared at the next one. For
			// example, three edges equal at index 0, of which two also match at index 1, give a
			// group of three and then a group of two.
			assignSegments( al, index + 1 );						
		}
	}
	
	private ArrayList groupBySegment( ArrayList orig, final int segmentIndex )
	{
		// copy the infos with enough segments and sort them.
		ArrayList eis = new ArrayList( orig.size() );
		
		for( int i = 0; i < orig.size(); i++ )
		{
			EdgeSegmentInfo esi = (EdgeSegmentInfo) orig.get( i );
			
			if( esi.segments.length > segmentIndex )
			{
				eis.add( esi );
			}				
		}
		
		Collections.sort( eis, new Comparator()
								
		{
			public int compare( Object o, Object o1 )
			{
				EdgeSegmentInfo esi0 = (EdgeSegmentInfo) o;
				EdgeSegmentInfo esi1 = (EdgeSegmentInfo) o1;
					
				int t0 = esi0.types[segmentIndex];
				int t1 = esi1.types[segmentIndex];
					
				// Sorting by type first, then by coordinate, puts the members of each future group
				// next to each other.
				int t = t0 - t1;					
					
				if( t != 0 ) return t;

				double d0 = esi0.coords[segmentIndex];
				double d1 = esi1.coords[segmentIndex];					
					
				double d = d0 - d1;
									
				return d == 0 ? 0 : d < 0 ? -1 : 1; 												
			}						
		} );
		
		// collect runs of at least two infos with equal type and coordinate

		ArrayList al = new ArrayList();
		EdgeSegmentInfo previous = null;
		
		ArrayList group = new ArrayList();
						
		for( int i = 0; i < eis.size(); i++ )
		{
			EdgeSegmentInfo esi = (EdgeSegmentInfo) eis.get( i );
					
			if( previous != null )
			{
				// A new run starts when the type changes or the coordinates differ by 1e-6 or
				// more; for example, 10.0 and 10.0000005 stay in one run.
				if( esi.types[segmentIndex] != previous.types[segmentIndex] ||										
					Math.abs( esi.coords[segmentIndex] - previous.coords[segmentIndex] ) >= 0.000001 )
				{
						// A finished run is kept only with two or more infos; a single info is
						// dropped by clearing the list for reuse.
						if( group.size() >= 2 )
						{
							al.add( group );
																															
							group = new ArrayList();
						}
						else
						{
							group.clear();
						}
				}
			}
												
			group.add( esi );
			previous = esi;
		}
		
		// The last run has no following element to close it, so it is checked here.
		if( group.size() >= 2 )
		{
			al.add( group );									
		}
		return al;		
	}

	private void unifyRange( ArrayList graphs, final int segmentIndex )
	{
		// Only bend positions are narrowed, since straight segments in a group already share their
		// coordinate. Checking the first info is enough because every info in a group has the same
		// type at this index.
		if( ((EdgeSegmentInfo) graphs.get( 0 ) ).isBend( segmentIndex ) )
		{
			double max = Double.POSITIVE_INFINITY;
				
			for( int i = 0; i < graphs.size(); i++ )
			{
				EdgeSegmentInfo esi = (EdgeSegmentInfo) graphs.get( i );
				Interval temp = esi.ranges[segmentIndex];
						
				// The common part of all ranges ends at the smallest max.
				max = Math.min( max, temp.getMax() );
			}
			// The shared point is the smallest upper end. Ranges [0, 10] and [5, 8] give the point
			// 8, which lies in both, so both become [8, 8]; with [0, 3] and [5, 8] the point 3
			// misses the second range and nothing changes.
			Interval range = new Interval( max, max );
			for( int i = 0; i < graphs.size(); i++ )
			{
				// Without a common part every info keeps its own range.
				if( ! range.overlaps( ((EdgeSegmentInfo) graphs.get( i )).ranges[segmentIndex] ) ) return;
			}
												
			for( int i = 0; i < graphs.size(); i++ )
			{
				EdgeSegmentInfo esi = (EdgeSegmentInfo) graphs.get( i );
				esi.ranges[segmentIndex] = range;
			}								
		}					
	}
		
	// segment data of one edge
	static class EdgeSegmentInfo
	{
		static final byte HORIZONTAL = 0;
		static final byte VERTICAL = 1;
		static final byte BEND_START = 2;
		static final byte BEND_END = 3;

		final Edge edge;
		final Segment[] segments;
		final byte[] types;
		final Interval[] ranges;
		/**
		 * Per segment, the line it lies on: y for horizontal and x for vertical segments, while a
		 * bend takes the coordinate along the previous segment's direction.
		 */
		final double[] coords;
				
		EdgeSegmentInfo( Edge e, LayoutGraph graph )
		{
			edge = e;
			
			segments = GridConfigurable.segmentsOf( e, graph );
			
			types = new byte[segments.length];
			ranges = new Interval[segments.length];
			coords = new double[segments.length];	
					
			for( int i = 0; i < segments.length; i++ )
			{
				Segment s = segments[i];
						
				boolean hor = GridConfigurable.isHorizontal( s );
						
				if( hor || GridConfigurable.isVertical( s ) )
				{
					types[i] = hor ? HORIZONTAL : VERTICAL;												

					coords[i] = hor ? s.getStart().getY() : s.getStart().getX();
					
					computeRange( i );
				}
				else
				{
					if( GridConfigurable.isBend( s.getKind() ) )
					{
						types[i] = BEND_START;
					}											
					else
					{
						types[i] = BEND_END;
					}

					// Reads the type of the preceding segment, so a bend relies on having a
					// segment before it.
					coords[i] = types[i - 1] == HORIZONTAL ? s.getStart().getX() : s.getStart().getY();
				}											
			}
		}
				
		// computes the range of the bend before segment i from its neighbors
		private void computeRange( final int i )
		{
			// A range is set only for a bend with a straight segment on each side, once the
			// segment after it is reached; other bends keep a null range.
			if( i > 1 && isBend ( i - 1 ) && !isBend( i - 2 ) )		
			{
				// With parallel neighbours the bend may slide over its whole extent; for example,
				// a bend from x=2 to x=6 between two horizontal segments gets range [2, 6].
				if( types[i] == types[i-2] )
				{
					// segments have the same orientation
					Segment bend = segments[i-1];
					if( types[i] == HORIZONTAL )
					{
						ranges[i-1] = new Interval( bend.getStart().getX(), bend.getEnd().getX() );
						return;
					}
					ranges[i-1] = new Interval( bend.getStart().getY(), bend.getEnd().getY() );
					return;
				}
						
				// leave a zero-length bend range
				double value = types[i] == HORIZONTAL ? 
						segments[i].getStart().getY() : segments[i].getStart().getX();
				// With perpendicular neighbours the bend is pinned to the line of the following
				// segment.
				ranges[i-1] = new Interval( value, value );
			}			
		}
		
		public boolean isBend( int i )
		{
			return types[i] == BEND_START || types[i] == BEND_END;
		}
		
		private EdgeRoute buildRoute(LayoutContext aa)
		{
			List sl = new ArrayList( segments.length );
			List al = new ArrayList( segments.length );
			
			// current is the end of the route built so far; each step extends it to a new point
			// and records one length in sl for each segment added.
			Point2 current = segments[0].getStart();
		
			for( int i = 1; i < segments.length; i++ )
			{
				Point2 p2 = segments[i].getStart();

				switch ( types[i] )
				{

					case HORIZONTAL:
					{
						// When the previous segment is a bend between perpendicular neighbours,
						// this segment adds no point of its own.
						if( isBend( i - 1 ) && types[i-2] == VERTICAL ) continue;	 
						Point2 p = new Point2( current.getX(), p2.getY() );
																										
						al.add( new Segment( current, p ) );					
						sl.add( new Double( Math.abs( current.getX() - p2.getX() ) ) );
						
						current = p;
						
						break;
					}
					case VERTICAL:
					{
						if( isBend( i - 1 ) && types[i-2] == HORIZONTAL ) continue;

						Point2 p = new Point2( p2.getX(), current.getY() );
									 
						al.add( new Segment( current, p ) );					
						sl.add( new Double( Math.abs( current.getY() - p2.getY() ) ) );

						current = p;
						
						break;
					}
					default:	// move the bend to the end of its range
					{						
						// Taking the range maximum puts the bend of every grouped edge at the
						// point chosen by unifyRange.
						double r = ranges[i].getMax();

						boolean horizontal = types[i - 1] == HORIZONTAL ;							
							
						Point2 p = horizontal ? 
								new Point2( r, current.getY() ) : new Point2( current.getX(), r ); 

						al.add( new Segment( current, p ) );
							
						double d = horizontal ? 
								r - p2.getX() : r - p2.getY();
							
						sl.add( new Double( Math.abs( d ) ) );
							
						current = p;
					}
				}
			}
			
			// The route ends at the end of the last original segment, whatever was moved before
			// it.
			al.add( new Segment( current, segments[segments.length-1].getEnd() ) );			

			Segment[] seg = (Segment[]) al.toArray( new Segment[ al.size() ] );
			
			return new EdgeRoute( edge, seg, sl, aa );												
		}
	}		
}
