package dalrarel.dropsupport;

import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import app.collections.EdgeBend;
import dalrarel.graph.geom.Circle;
import dalrarel.graph.geom.Geometry;
import dalrarel.graph.geom.Point2;
import dalrarel.A.J.RA;

/**
 * This helper class contains methods that support the <code>EdgeRealizer</code>
 * class with specific details of computation of path layouts.
 * All methods are static. 
 */
class EdgePathBuilder
{
	private static final byte NODE_KIND = 1;
	private static final byte PORT_KIND = 2;
	private static final byte EDGE_KIND = 3;
	
	private EdgePathBuilder()
	{}

	/**
	 * Clips the flattened path at the source and target nodes and shortens it
	 * to make room for the arrows. The result holds bit 4 if the path was cut
	 * for the source arrow and bit 8 if it was cut for the target arrow.
	 */
	public static byte clipPathForArrows(
			EdgeRealizer er,
			GeneralPath path,
			GeneralPath clippedPath,
			Point2D srcClip,
			Point2D tgtClip )
	{
		byte result = 0;

		// Thick lines enlarge the arrow cut only slightly: width 9 becomes 1 + 8 / 8 = 2.0, and
		// width 1 stays 1.
		float lineWidth = er.getLineType().getLineWidth();
		if( lineWidth != 1.0 )
			lineWidth = 1.0f + ( lineWidth - 1.0f ) / 8.0f;

		// A flattened iterator yields only move, line and close segments, so two floats per point
		// are enough.
		PathIterator iter = path.getPathIterator( null, 0.5 );

		NodeRealizer sr = er.getSourceRealizer();
		NodeRealizer tr = er.getTargetRealizer();

		RA nps = sr.portOf( er.sourceOwner );
		RA npt = tr.portOf( er.targetOwner );

		// A node port counts only if its offset matches the edge's source point to within EPSILON;
		// otherwise the whole source node is used.
		boolean snodeport = false;
		if( nps != null )
			snodeport = Point2.distance( 
					RA.offsetFromCenter( nps ), 
					er.getSourcePoint() ) < EPSILON;
		boolean tnodeport = false;
		if( npt != null )
			tnodeport = Point2.distance( 
					RA.offsetFromCenter( npt ), 
					er.getTargetPoint() ) < EPSILON;

		Point2 n = getAnchorPoint( snodeport, 
				snodeport ? (Object)nps : (Object)er.getSourcePort(), sr );
		float x = (float)n.getX();
		float y = (float)n.getY();

		float[] coords = new float[2];
		if( ! iter.isDone() )
		{
			iter.currentSegment( coords );
			x = coords[0];
			y = coords[1];
		}

		Point2D.Double p = new Point2D.Double();
		byte st = snodeport ? NODE_KIND : EDGE_KIND;
		Object so = snodeport ? (Object)nps : (Object)sr;

		// skip the points inside the source node
		while( ! iter.isDone() )
		{
			iter.currentSegment( coords );
			iter.next();
			if( ! containsPoint( snodeport, so, coords[0], coords[1] ) )
				break;
			x = coords[0];
			y = coords[1];
		}

		// Holds x, y pairs; count is the number of floats used and stays even, so the check before
		// each append always leaves room for a pair.
		float[] points = new float[32];
		int count = 0;
		if( findSegmentIntersection( st, so, sr, x, y, coords[0], coords[1], p ) )
		{
			points[count++] = (float)p.getX();
			points[count++] = (float)p.getY();
			srcClip.setLocation( p );
			points[count++] = coords[0];
			points[count++] = coords[1];
		}
		else
		{
			points[count++] = coords[0];
			points[count++] = coords[1];
			srcClip.setLocation( coords[0], coords[1] );
		}

		// Seeds coords with the target anchor so that, when no points remain, x and y below end up
		// at the target anchor.
		n = getAnchorPoint( tnodeport, 
				tnodeport ? (Object)npt : (Object)er.getTargetPort(), tr );
		coords[0] = (float)n.getX();
		coords[1] = (float)n.getY();

		// collect the remaining points
		while( ! iter.isDone() )
		{
			iter.currentSegment( coords );
			iter.next();
			if( count == points.length )
			{
				float[] grown = new float[points.length * 2];
				System.arraycopy( points, 0, grown, 0, points.length );
				points = grown;
			}
			points[count++] = coords[0];
			points[count++] = coords[1];
		}
		x = coords[0];
		y = coords[1];

		byte tt = tnodeport ? NODE_KIND : EDGE_KIND;
		Object to = tnodeport ? (Object)npt : (Object)tr;

		// walk back over the points inside the target node
		int last = count;
		while( last > 1 )
		{
			coords[1] = points[--last];
			coords[0] = points[--last];
			if( ! containsPoint( tnodeport, to, coords[0], coords[1] ) )
			{
				if( findSegmentIntersection( tt, to, tr, x, y, coords[0], coords[1], p ) )
				{
					last++;
					if( last + 2 > points.length )
					{
						float[] grown = new float[last + 4];
						System.arraycopy( points, 0, grown, 0, points.length );
						points = grown;
					}
					points[++last] = (float)p.x;
					points[++last] = (float)p.y;
					tgtClip.setLocation( p );
				}
				else
				{
					last++;
					tgtClip.setLocation( x, y );
				}
				break;
			}
			x = coords[0];
			y = coords[1];
		}

		// start and end are x indices of the first and last pair; start < end means at least two
		// points remain to draw.
		int start = 0;
		int end = last - 1;

		// shorten the path by the length of the source arrow
		if( start < end )
		{
			float l = (float)er.getSourceArrow().getLength();
			if( l > 0.0f )
			{
				float dist = 0.0f;
				// Walks segments until their summed length passes l, then moves the start point
				// back from the segment's far end by the excess. Example: l = 10 with segments of
				// 6 and 8 gives dist 14, so the new start lies 4 units before the third point, 10
				// units along the path.
				while( start < end && dist < l )
				{
					float u = points[start + 2] - points[start];
					float v = points[start + 3] - points[start + 1];
					float length = (float)Math.sqrt( u * u + v * v );
					dist += length;
					if( dist > l )
					{
						points[start] = points[start + 2] - ( dist - l ) * u / length;
						points[start + 1] = points[start + 3] - ( dist - l ) * v / length;
						break;
					}
					start += 2;
				}
			}
		}

		// shorten the path by the length of the target arrow
		if( start < end )
		{
			float l = (float)er.getTargetArrow().getLength();
			if( l > 0.0f )
			{
				float dist = 0.0f;
				while( start < end && dist < l )
				{
					float u = points[end - 2] - points[end];
					float v = points[end - 1] - points[end + 1];
					float length = (float)Math.sqrt( u * u + v * v );
					dist += length;
					if( dist > l )
					{
						points[end] = points[end - 2] - ( dist - l ) * u / length;
						points[end + 1] = points[end - 1] - ( dist - l ) * v / length;
						break;
					}
					end -= 2;
				}
			}
		}

		// cut at source arrow
		if( start < end )
		{
			float r = (float)er.getSourceArrow().getRadius() * lineWidth;
			if( r > 0.0f )
			{
				float cx = points[start];
				float cy = points[start + 1];
				float r2 = r * r;
				while( start < end )
				{
					float ax = points[start] - cx;
					float ay = points[start + 1] - cy;
					float a2 = ax * ax + ay * ay;
					float bx = points[start + 2] - cx;
					float by = points[start + 3] - cy;
					float b2 = bx * bx + by * by;
					if( b2 >= r2 )
					{
						// intersect the segment with the circle around the path's start
						float sx = points[start + 2] - points[start];
						float sy = points[start + 3] - points[start + 1];
						float qa = sx * sx + sy * sy;
						float qb = 2.0f * ( ax * sx + ay * sy );
						float disc = qb * qb - 4.0f * qa * ( ax * ax + ay * ay - r2 );
						if( disc >= 0.0f )
						{
							// The larger root is where the segment leaves the circle. If t falls
							// outside [0, 1] the point stays as it is, but the result bit is still
							// set.
							float t = ( -qb + (float)Math.sqrt( disc ) ) / ( 2.0f * qa );
							if( t >= 0.0f && t <= 1.0f )
							{
								points[start] += sx * t;
								points[start + 1] += sy * t;
								if( a2 > 0.0f && start >= 2 )
								{
									float aLen = (float)Math.sqrt( a2 );
									// Adds a point 0.1 units from the cut point in the direction
									// from the replaced point toward the circle's center, so the
									// path begins with a short piece aimed at the arrow.
									points[start - 2] = points[start] - ax * 0.1f / aLen;
									points[start - 1] = points[start + 1] - ay * 0.1f / aLen;
									start -= 2;
								}
							}
						}
						result |= 4;
						break;
					}
					start += 2;
				}
			}
		}

		// cut at target arrow
		if( start < end )
		{
			float r = (float)er.getTargetArrow().getRadius() * lineWidth;
			if( r > 0.0f )
			{
				float cx = points[end];
				float cy = points[end + 1];
				float r2 = r * r;
				while( start < end )
				{
					float ax = points[end] - cx;
					float ay = points[end + 1] - cy;
					float a2 = ax * ax + ay * ay;
					float bx = points[end - 2] - cx;
					float by = points[end - 1] - cy;
					float b2 = bx * bx + by * by;
					if( b2 >= r2 )
					{
						// intersect the segment with the circle around the path's end
						float sx = points[end - 2] - points[end];
						float sy = points[end - 1] - points[end + 1];
						float qa = sx * sx + sy * sy;
						float qb = 2.0f * ( ax * sx + ay * sy );
						float disc = qb * qb - 4.0f * qa * ( ax * ax + ay * ay - r2 );
						if( disc >= 0.0f )
						{
							float t = ( -qb + (float)Math.sqrt( disc ) ) / ( 2.0f * qa );
							if( t >= 0.0f && t <= 1.0f )
							{
								points[end] += sx * t;
								points[end + 1] += sy * t;
								if( a2 > 0.0f && end < points.length + 3 )
								{
									float aLen = (float)Math.sqrt( a2 );
									points[end + 2] = points[end] - ax * 0.1f / aLen;
									points[end + 3] = points[end + 1] - ay * 0.1f / aLen;
									end += 2;
								}
							}
						}
						result |= 8;
						break;
					}
					end -= 2;
				}
			}
		}

		clippedPath.reset();
		if( start < end )
		{
			// Java evaluates arguments left to right, so this reads x and then y and leaves start
			// on the next pair.
			clippedPath.moveTo( points[start++], points[start++] );
			for( int k = start; k <= end; )
				clippedPath.lineTo( points[k++], points[k++] );
		}

		return result;
	}
	
	public static byte buildSplinePath( 
			EdgeRealizer er, 
			GeneralPath clippedPath,
			Point2D srcClip, 
			Point2D tgtClip, 
			double flatness )
	{
		int numberOfPoints = 2;
		
		// Point count for the cubic chain: one bend gives 2 + 2 = 4 points (one curve), three
		// bends give 2 + 5 = 7 points, and two bends give 2 + 2 = 4.
		if( (er.bendCount() & 0x1) == 1 )
			numberOfPoints += ((3 * er.bendCount() + 1) >> 1);
		else	
			numberOfPoints += (3 * (er.bendCount() >> 1) - 1); 
	
		float[] x = new float[numberOfPoints];
		float[] y = new float[numberOfPoints];

		NodeRealizer sr = er.getSourceRealizer();
		Port p = er.getSourcePort();
		x[0] = (float)p.getX( sr );
		y[0] = (float)p.getY( sr );
		
		int i = 1;
		
		// determine intermediate points - in a straight-forward way
		for( BendCursor bc = er.bends(); bc.ok(); bc.next() )
		{
			Bend bend = bc.current();
			// Indices 3, 6, ... are the end points shared by consecutive cubics. Placing them
			// midway between the neighbouring control points makes the joined curves share a
			// tangent there.
			if( (i % 3) == 0 ) 
			{
				//Control point is center of adjacent points
				x[i] = ((float)(bend.getX() + x[i-1])/2);
				y[i] = ((float)(bend.getY() + y[i-1])/2);
				i++;
			} 
			
			x[i] = (float)bend.getX();
			y[i] = (float)bend.getY();
			i++;
		}
		
		// Index numberOfPoints - 1 is written below with the target, so this fills only the slot
		// in front of it.
		if( (i % 3) == 2 )
		{
			// if a point is preceded by two control points, insert a supporting
			// point to ensure continuous curvature over that node:
			x[i] = x[i-1];
			y[i] = y[i-1];
		}
		
		sr = er.getTargetRealizer();
		p = er.getTargetPort();
		x[numberOfPoints-1]=(float)p.getX(sr);
		y[numberOfPoints-1]=(float)p.getY(sr);

		clippedPath.reset();
		
		GeneralPath path = new GeneralPath();
		path.moveTo( x[0], y[0] );				
		int k;
		// Each curveTo consumes the three points after k, starting from the point at k.
		for( k = 0; k < numberOfPoints-3; k += 3 )
			// draw cubic curve over 4 points, starting with index k
			path.curveTo( x[k+1], y[k+1], x[k+2], y[k+2], x[k+3], y[k+3] );
		
		// Flattened so that clipPathForArrows sees only straight segments.
		clippedPath.append( path.getPathIterator( null, flatness ), false );
		
		// clipPathForArrows reads its whole input before resetting its output, so the same path
		// may be passed for both.
		return clipPathForArrows( er, clippedPath, clippedPath, srcClip, tgtClip );
	}

	public static byte buildPolylinePath( EdgeRealizer er, 
			GeneralPath clippedPath,
			Point2D srcClip, 
			Point2D tgtClip )
	{
		byte result = 0;
		
		Snapshot bends = er.bends;

		ScratchPoints sp = ScratchPoints.get();
		Point2D.Double p = sp.point;
		
		p.y = 0.0d;
		p.x = 0.0d;

		NodeRealizer sr = er.getSourceRealizer();
		NodeRealizer tr = er.getTargetRealizer();
		Port sp1 = er.getSourcePort();
		Port tp1 = er.getTargetPort();
		boolean myflag = false;
		
		// polylines with bend points
		clippedPath.reset();
		
		RA nps = sr.portOf( er.sourceOwner );		
		RA npt = tr.portOf( er.targetOwner );

		boolean snodeport = false;
		if( nps != null )
			snodeport = Point2.distance( 
					RA.offsetFromCenter( nps ), 
					er.getSourcePoint() ) < EPSILON;
		boolean tnodeport = false;	
		if( npt != null )
			tnodeport = Point2.distance( 
					RA.offsetFromCenter( npt ), 
					er.getTargetPoint() ) < EPSILON;

		Object so = snodeport ? (Object)nps : (Object)sp1;
		Object to = tnodeport ? (Object)npt : (Object)tp1;
		
		// i counts bends consumed from the head and billy counts bends left from the tail. When i
		// == billy, every bend has been used.
		int i = 0;
						
		// get source port position
		Point2 n = getAnchorPoint( snodeport, so, sr );
		double p2x = n.getX();
		double p2y = n.getY();

		// get target port position
		n = getAnchorPoint( tnodeport, to, tr );
		double p3x = n.getX();
		double p3y = n.getY();
		
		// intersect with first bend
		EdgeBend head = bends.getFirstBend();
		if( containsPoint( snodeport, snodeport ? (Object)nps : (Object)sr, p2x, p2y ) )
		{
			double sx = p2x;
			double sy = p2y;
			byte st =  snodeport  ? NODE_KIND : PORT_KIND;

			// if source is located inside source node, find intersection
			// with first bend
			while( head != null )
			{
				Bend bnd2 = (Bend)head.getBend();
				myflag = findSegmentIntersection( 
						st, so, sr, sx, sy, 
						bnd2.getX(), bnd2.getY(), p );
				if( myflag )
				{
					p2x = p.x;
					p2y = p.y;
					break;
				}

				sx = bnd2.getX();
				sy = bnd2.getY();
				head = head.getNext();
				++i;
			}
		
			if( ! myflag )
				if( head == null )
				{
					// head == null --> no intersection --> go straight to target: 
					myflag = findSegmentIntersection( 
							st, 
							so, 
							sr, 
							sx, 
							sy, 
							p3x, 
							p3y, 
							p );
					
					if( myflag ) 
					{
						p2x = p.x;
						p2y = p.y;
					}
				}
			
			if( ! myflag ) 
				// no intersection --> do not paint anything!
				return result;
		}

		//  set source clip point
		srcClip.setLocation( p2x, p2y );
				
		// intersect with last bend
		myflag = false;
		int billy = bends.size();

		EdgeBend tail = bends.getLastBend();

		if( containsPoint( tnodeport, tnodeport ? (Object)npt : (Object)tr, p3x, p3y ) )
		{		
			double tx = p3x;
			double ty = p3y;
			byte tt =  tnodeport ? NODE_KIND : PORT_KIND;
			
			while( tail != null )
			{
				if( i == billy ) 
				{
					// all remaining bends lie inside the target node:
					// intersect the line from target to source with the target node
					myflag = findSegmentIntersection( 
							tt,
							to, 
							tr, 
							tx, 
							ty, 
							p2x, 
							p2y, 
							p );
					if( myflag ) 
					{
						p3x = p.x;
						p3y = p.y;
						break;
					}
	
					clippedPath.reset();
					return result;
				}
				Bend dasBend = (Bend)tail.getBend();
				double a = dasBend.getX();
				double b4 = dasBend.getY();
				myflag = findSegmentIntersection( tt,
						to, tr, tx, ty, a, b4, p );
				if( myflag )
				{
					p3x = p.x;
					p3y = p.y;
					break;
				}
			
				tx = a;
				ty = b4;
				tail = tail.getPrevious();
				billy--;
			}
			
			if( ! myflag )
			{
				myflag = findSegmentIntersection( tt, 
						to, tr, tx, ty, 
						p2x, p2y, p );
				if( myflag ) 
				{
					// An intersection that falls inside the source node is rejected and the edge
					// is not drawn.
					if( containsPoint( snodeport, snodeport ? (Object)nps : (Object)sr, p.x, p.y ) )
						// intersection found, but it is inside source node!
						myflag = false;

					p3x = p.x;
					p3y = p.y;
				}
			}
				
			if( ! myflag )
				// no intersection --> do not paint anything!
				return result;
		}
		
		// set target clip point
		tgtClip.setLocation( p3x, p3y );

		// now check for arrow length
		double scale = er.getArrowScaleFactor();
		double l = er.getSourceArrow().getLength();
		
		if( l > 0.0d )
		{
			double xx;
			double yy;
			if( i == billy )
			{
				// no bends left: use the target point
				xx = p3x;
				yy = p3y;
			}
			else
			{
				Bend a = (Bend)head.getBend();
				xx = a.getX();
				yy = a.getY();
			}
	
			double u = xx - p2x;
			double v = yy - p2y;
			double length;
			length = Math.sqrt( u * u + v * v );
			// If the first segment is longer than the arrow, the clip point moves l along it.
			// Example: a segment of 50 and l = 10 moves p2 one fifth of the way.
			if( length > l )
			{
				double dummy = l / length;
				p2x += u * dummy;
				p2y += v * dummy;
			}
			else
			{
				// With no bends left, an arrow at least as long as the whole edge leaves nothing
				// to draw.
				if( i >= billy )
					return result;

				// the arrow is longer than the first segment: follow the bends
				double cx = p2x;
				double cy = p2y;
				double universal = 0.0d;
				while( i < billy && universal < l )
				{
					Bend jk = (Bend)head.getBend();
					u = jk.getX() - cx;
					v = jk.getY() - cy;
					length = Math.sqrt( u * u + v * v );
					universal += length;
					if( universal >= l ) 
					{
						p2x = jk.getX() - u * ( universal - l ) / length;
						p2y = jk.getY() - v * ( universal - l ) / length;
						break;
					}
					
					cx = jk.getX();
					cy = jk.getY();
					head = head.getNext();
					++i;
				}
				
				if( i == billy && universal < l )
				{
					// all bends passed: use the segment to the target
					u = p3x - cx;
					v = p3y - cy;
					length = Math.sqrt( u * u + v * v );
					universal += length;
					if( universal >= l ) 
					{
						p2x = p3x - u * ( universal - l ) / length;
						p2y = p3y - v * ( universal - l ) / length;
					}
					else
					{
						// there is no place for a source arrow - 
						// so do not render edge at all!
						return result;		
					}
				}
			}
		}

		// below its the same work as above for the target arrow
		l = er.getTargetArrow().getLength();
		if( l > 0.0d )
		{
			double xx;
			double yy;
			if( i == billy )
			{
				// no bends left: use the source point
				xx = p2x;
				yy = p2y;
			}
			else
			{
				Bend a = (Bend)tail.getBend();
				xx = a.getX();
				yy = a.getY();
			}
	
			double u = xx - p3x;
			double v = yy - p3y;
			
			double length = Math.sqrt( u * u + v * v );
			if( length > l )
			{
				double dummy = l / length;
				p3x += u * dummy;
				p3y += v * dummy;
			}
			else
			{
				if( i >= billy )
					return result;

				// the arrow is longer than the last segment: follow the bends
				double cx = p3x;
				double cy = p3y;
				double universal = 0.0d;
				while( i < billy && universal < l )
				{
					Bend lb = (Bend)tail.getBend();
					u = lb.getX() - cx;
					v = lb.getY() - cy;
					length = Math.sqrt( u * u + v * v );
					universal += length;
					if( universal >= l ) 
					{
						p3x = lb.getX() - u * ( universal - l ) / length;
						p3y = lb.getY() - v * ( universal - l ) / length;
						break;
					}
					
					cx = lb.getX();
					cy = lb.getY();
					// Consuming bends from the tail lowers billy, so i == billy afterwards means
					// both arrows met on the same segment.
					--billy;
					tail = tail.getPrevious();
				}
				
				if( i == billy && universal < l )
				{
					// all bends passed: use the segment to the source
					u = p2x - cx;
					v = p2y - cy;
					length = Math.sqrt( u * u + v * v );
					universal += length;
					if( universal >= l ) 
					{
						p3x = p2x - ( universal - l ) * u / length;
						p3y = p2y - ( universal - l ) * v / length;
					}
					else
						// there is no place for a target arrow - 
						// so do not render edge at all!
						return result;
				}
			}
		}			

		// we still need to cut the polyline to accomodate for the arrow thickness
		
		// cut at source arrow
		l = er.getSourceArrow().getRadius() * scale;
		if( l > 0.0d )
		{
			double xx;
			double yy;
			if( head == null )
			{
				xx = p3x;
				yy = p3y;
			}
			else
			{
				Bend gun = (Bend)head.getBend();
				xx = gun.getX();
				yy = gun.getY();
			}
	
			// determine cut position:
			double u = xx - p2x;
			double v = yy - p2y;

			double length;
			length = Math.sqrt( u * u + v * v );
			// The endpoint is moved only if the segment is longer than the arrow radius. Otherwise
			// it stays and the result bit remains clear.
			if( length > l )
			{
				p2x += u * l / length;
				p2y += v * l / length;
				result |= 4;
			}
		}
		
		// cut at target arrow
		l = er.getTargetArrow().getRadius() * scale;
		if( l > 0.0d )
		{
			double xx;
			double yy;
			if( tail == null )
			{
				xx = p2x;
				yy = p2y;
			}
			else
			{
				Bend mod = (Bend)tail.getBend();
				xx = mod.getX();
				yy = mod.getY();
			}
			
			double u = xx - p3x;
			double v = yy - p3y;
			
			double length = Math.sqrt( u * u + v * v );
			if( length > l )
			{
				p3x += u * l / length;
				p3y += v * l / length;
				result |= 8;
			}
		} 			

		clippedPath.moveTo( (float)p2x, (float)p2y );
		// A null end means no bends remain, so a single straight segment joins the two clip
		// points.
		if( tail == null || head == null )
		{
			clippedPath.lineTo( (float)p3x, (float)p3y );
			return result;
		}

		if( i < billy )
		{
			EdgeBend tmp0 = tail.getNext();
			// Draws every bend from head up to and including tail.
			for( ; ( head != tmp0 ); head = head.getNext() )
			{
				Bend zuSpaet = (Bend)head.getBend();
				clippedPath.lineTo( (float)zuSpaet.getX(), (float)zuSpaet.getY() );
			}
		}
		clippedPath.lineTo( (float)p3x, (float)p3y );
		
		return result;
	}
	
	/**
	 * Builds an arc through the source port, the first bend and the target port.
	 */
	public static byte buildArcPath( EdgeRealizer er,
			GeneralPath clippedPath,
			Point2D sourceClip, 
			Point2D targetClip )
	{
		NodeRealizer r = er.getSourceRealizer();
		Bend tseHead = er.getBend( 0 );

		double x1;
		double y1;
		double x3;
		double y3;
		double thrust;
		double azimut;
		
		if( ( r.portOf( er.sourceOwner ) != null ) || ( er.getTargetRealizer().portOf( er.targetOwner ) != null  ) )
		{
			Port sourcePort = er.getSourcePort();
			Point2 s = new Point2( sourcePort.getX( r ), sourcePort.getY( r ) );
			Port targetPort = er.getTargetPort();
			Point2 d = new Point2( targetPort.getX( er.getTargetRealizer() ), targetPort.getY( er.getTargetRealizer() ) );

			Point2 c = new Point2( tseHead.getX(), tseHead.getY() );
			
			// Collinear points have no circle through all three. The source-bend midpoint becomes
			// a center for a full circle, which is used only when target and source coincide.
			if( Geometry.isCollinear( s, d, c ) )
			{
				// we create a regular circle through the source and the bend
				x1 = s.getX();
				y1 = s.getY();
				x3 = ( c.getX() + x1 ) * 0.5d;
				y3 = ( c.getY() + y1 ) * 0.5d;
				thrust = Point2D.distance( x3, y3, x1, y1 );
				azimut = 360.0D;

				double u = d.getX() - x1;
				double v = d.getY() - y1;
				// EPSILON is compared with the squared distance here. A target distinct from the
				// source gives a two-segment polyline instead of an arc.
				if( u * u + v * v > EPSILON )
				{
					//	a polyline:
					clippedPath.reset();
					clippedPath.moveTo( (float)x1, (float)y1 );
					clippedPath.lineTo( (float)c.getX(), (float)c.getY() );
					clippedPath.lineTo( (float)d.getX(), (float)d.getY() );

					return clipPathForArrows( 
							er, 
							clippedPath, 
							clippedPath, 
							sourceClip, 
							targetClip );
				}
			}
			else
			{
				Circle circle = new Circle( s, d, c );
		 
				Point2 center = circle.getCenter();
				x3 = center.getX();
				y3 = center.getY();

				thrust = circle.getRadius();
				x1 = s.getX();
				y1 = s.getY();
	
				int sense = Geometry.orientation( s, c, d );
				
				if( sense == 0 )
				{
					azimut = 360.0D;
				}
				else
				{
					double slingshot;
					// Compares the side of s-d on which the center lies with the side of the bend.
					// If they are on the same side, the arc through the bend is the longer one.
					int McSense = Geometry.orientation( s, center, d );
					if( McSense == 0 )
					{
						// diameter
						slingshot = 180.0D;
					}
					else
					{
						double orkus = ( s.getX() - x3 );
						double uu = ( s.getY() - y3 );
						double ylem = ( d.getX() - x3 );
						double veltins = ( d.getY() - y3 );
	
						double rabe = orkus * ylem + uu * veltins;
						double lou = Math.sqrt( orkus * orkus + uu * uu );
						double philou = Math.sqrt( ylem * ylem + veltins * veltins );
	
						//	we get only an angle <180 -- so, we have to mod to derive
						//	correct extent value:
						double conversionDummy = Geometry.toDegrees( Math.acos( rabe / ( lou * philou ) ) );
	
						if( McSense == sense )
						{
							//	angle > 180 degrees
							slingshot = ( 360 - conversionDummy );
						}
						else
						{
							//	angle < 180 degrees
							slingshot = conversionDummy;
						}
					}
				
					// The sign of the extent follows the turning direction from s through c to d.
					// Example: a center on the chord gives 180 degrees in either direction.
					azimut = -( sense ) * slingshot;
				}
			}
		}   
		else
		{
			//	we create a regular circle through the source and the bend
			x1 = er.getSourcePort().getX( r );
			y1 = er.getSourcePort().getY( r );

			x3 = ( tseHead.getX() + x1 ) / 2.0D;
			y3 = ( tseHead.getY() + y1 ) / 2.0D;   

			thrust = Point2D.distance( x3, y3, x1, y1 );
			azimut = 360.0D;
		}                                 

		//	produce the arc of calculated properties (with PathIterator!)
		Arc2D.Float arc = new Arc2D.Float( Arc2D.OPEN );

		// Passing the corner (x3 - thrust, y3 - thrust) makes a square frame of side 2 * thrust,
		// so the arc is circular.
		arc.setFrameFromCenter( x3, y3, x3 - thrust, y3 - thrust );
		// The arc starts at the angle of the source point seen from the center.
		arc.setAngleStart( new Point2D.Double( x1, y1 ) );
		arc.setAngleExtent( azimut );
                                
		//	flatten the arc's path iterator
		PathIterator dimdim = arc.getPathIterator( null, CIRCLE_FLATNESS );

		GeneralPath drunken = new GeneralPath( GeneralPath.WIND_NON_ZERO, 2 );
		drunken.append( dimdim, false );

		GeneralPath keithRichard = new GeneralPath( GeneralPath.WIND_NON_ZERO,
				( er.bendCount() + 4 ) );
		
		byte result = clipPathForArrows( 
				er, drunken, keithRichard, sourceClip, targetClip );

		PathIterator sinitrad = keithRichard.getPathIterator( null );

		clippedPath.reset();
		clippedPath.append( sinitrad, false );

		return result;
	}

	/**
	 * Builds the polyline path of the edge and smooths its corners.
	 * @see #	buildPolylinePath( EdgeRealizer, GeneralPath, Point2D, Point2D ) 
	 * @see #	smoothPath( EdgeRealizer, GeneralPath ) 
	 */
	public static byte buildAndSmoothPath( EdgeRealizer er, 
			GeneralPath path, 
			Point2D firstPoint, 
			Point2D lastPoint )
	{
		byte result = buildPolylinePath( er, path, firstPoint, lastPoint );
		smoothPath( er, path );
		return result;
	}

	/**
	 * Intersects the segment from (x0, y0) to (x1, y1) with a node port, 
	 * a port or a node realizer, depending on the given kind.
	 */
	private static boolean findSegmentIntersection(
			final byte kind, 
			final Object o, 
			final NodeRealizer r, 
			final double x0, 
			final double y0,
			final double x1, 
			final double y1, 
			final Point2D.Double result )
	{
		// Only the three kind constants are accepted, and each requires o to be of the matching
		// type. Any other kind throws.
		switch( kind )
		{
			case NODE_KIND:
				return ((RA)o).intersects( x0, y0, x1, y1, result );
			case PORT_KIND:
				return ((Port)o).findIntersection( r, x0, y0, x1, y1, result );
			case EDGE_KIND:
				return ((NodeRealizer)o).findIntersection( x0, y0, x1, y1, result );
		}
		throw new IllegalArgumentException( "Invalid type: " + kind );
	}

	private static boolean containsPoint( 
			boolean isNode, 
			Object o, 
			double x, 
			double y )
	{
		// With isNode true, o must be a NodePort; otherwise it must be a NodeRealizer.
		return isNode ? 
				((RA)o).contains( x, y ) : ((NodeRealizer)o).contains( x, y );
	}

	private static Point2 getAnchorPoint( 
			boolean isNode, 
			Object o, 
			NodeRealizer r )
	{
		return isNode ? 
				((RA)o).getCenter() : 
					new Point2( ((Port)o).getX( r ), ((Port)o).getY( r ) );
	}

	/**
	 * Replaces each corner of the given polyline path by a quadratic curve.
	 */
	public static void smoothPath( final EdgeRealizer er, final GeneralPath target )
	{
		if( er.bendCount() > 0 )
		{
			PathIterator path = target.getPathIterator( null );
			if( path.isDone() )
				return;
        	
			GeneralPath mPath = new GeneralPath( GeneralPath.WIND_NON_ZERO, 
					er.bendCount() + 2 );
        	
			float[] toePoint = new float[2];
			float[] firstPoint = new float[2];
			float[] basePoint = new float[2];
			float[] proxyPoint = new float[2];
			float[] offset = new float[2];

			path.currentSegment( firstPoint );
			path.next();
			mPath.moveTo( firstPoint[ 0 ], firstPoint[ 1 ] );

			path.currentSegment( basePoint );
			path.next();

			computeOffsetVector( firstPoint, basePoint, offset );

			while( ! path.isDone() )
			{
				path.currentSegment( proxyPoint );
				path.next();
        	
				// A repeated point leaves the window unchanged and zeroes the offset, so the next
				// corner starts its curve at the vertex itself.
				if( proxyPoint[ 0 ] != basePoint[ 0 ] 
				                              || proxyPoint[ 1 ] != basePoint[ 1 ] )
				{
					toePoint[0] = firstPoint[ 0 ];
					toePoint[1] = firstPoint[ 1 ];
					firstPoint[0] = basePoint[ 0 ];
					firstPoint[1] = basePoint[ 1 ];

					basePoint[ 0 ] = proxyPoint[ 0 ];
					basePoint[ 1 ] = proxyPoint[ 1 ];
					
					// Only real corners get a curve. Straight continuations just update the offset
					// for the next segment.
					if( Geometry.orientation( 
							toePoint[ 0 ], toePoint[ 1 ], 
							basePoint[ 0 ], basePoint[ 1 ],
							firstPoint[ 0 ], firstPoint[ 1 ] ) != 0)
					{
						// offset still belongs to the incoming segment, so the curve starts that
						// far before the corner.
						mPath.lineTo( firstPoint[ 0 ] - offset[ 0 ], 
								firstPoint[ 1 ] - offset[ 1 ] );

						// compute tangent close to next vertex:
						computeOffsetVector( firstPoint, basePoint, offset );
						mPath.quadTo( firstPoint[ 0 ], 
								firstPoint[ 1 ], 
								firstPoint[ 0 ] + offset[ 0 ], 
								firstPoint[ 1 ] + offset[ 1 ] );
					}
					else
					{
						// compute tangent close to next vertex:
						computeOffsetVector( firstPoint, basePoint, offset );
					}
				}
				else
				{
					// repeated point: no offset
					offset[ 0 ] = offset[ 1 ] = 0;
				}
			}
			
			// The last point read is the path end and is always kept exactly.
			mPath.lineTo( basePoint[ 0 ], basePoint[ 1 ] );
			target.reset( );
			target.append( 
					mPath.getPathIterator( 
							null, 
							1.0 ), 
					false );
		}
	}
    
	private static void computeOffsetVector( float[] p1, float[] p2, float[] offset )
	{
		offset[ 0 ] = p2[ 0 ] - p1[ 0 ];
		offset[ 1 ] = p2[ 1 ] - p1[ 1 ];
			
		float length = (float)Math.sqrt( offset[ 0 ] * offset[ 0 ] + offset[ 1 ] * offset[ 1 ] );
		// Short segments give up half their length, so curves at adjacent corners meet at the
		// midpoint. Longer ones give a fixed 10 units. Example: a length of 8 gives an offset of
		// 4, and a length of 40 gives a factor of 0.25, which is also 10 units.
		float factor = length < CUBIC_SPLINE_FACTOR_SHORT ? 
			0.5f : 
				CUBIC_SPLINE_FACTOR_LONG / length;

		offset[ 0 ] *= factor;
		offset[ 1 ] *= factor;
	}

	/**
	 * Checks if a line segment (defined by its start and end point) crosses or intersects
	 * a rectangle  
	 * @param r a rectangle
	 * @param x0 the x-coordinate of the segment's start point
	 * @param y0 the y-coordinate of the segment's start point
	 * @param x1 the x-coordinate of the segment's end point
	 * @param y1 the y-coordinate of the segment's end point
	 * @return true on intersection, false otherwise 
	 */
	public static boolean lineIntersectsRectangle( 
		Rectangle2D r, double x0, double y0, double x1, double y1 ) 
	{
		double rx0 = r.getX();
		double rx1 = r.getX() + r.getWidth();
		double ry0 = r.getY();
		double ry1 = r.getY() + r.getHeight();

		//Check for trivial cases (both endpoints on the same side of rectangle)
		int outcode0, outcode1;
		outcode0 = outcode1 = 0;
		// Outcodes: 1 left, 2 right, 4 top, 8 bottom. A point on the border counts as outside. A
		// shared bit means both ends lie beyond the same side, and two zero codes mean both ends
		// lie inside.
		if ( x0 <= rx0 ) outcode0 |= 1;
		if ( x0 >= rx1 ) outcode0 |= 2;
		if ( y0 <= ry0 ) outcode0 |= 4;
		if ( y0 >= ry1 ) outcode0 |= 8;
		if ( x1 <= rx0 ) outcode1 |= 1;
		if ( x1 >= rx1 ) outcode1 |= 2;
		if ( y1 <= ry0 ) outcode1 |= 4;
		if ( y1 >= ry1 ) outcode1 |= 8;
		if ( ( outcode0 & outcode1 ) != 0) return false;
		if ( ( outcode0 | outcode1 ) == 0) return true;

		//Check line for intersection at the four points bounding the rectangle
		double slope = ( y1 - y0 ) / ( x1 - x0 );
		double y = y0 + ( ( rx0 - x0 ) * slope );

		//Bounding line on left
		if( ( y > ry0 ) && ( y < ry1 ) ) 
			return true;
		//Rect bounding line on right
		y = y0 + ( ( rx1 - x0 ) * slope );
		if( ( y > ry0 ) && ( y < ry1 ) ) return true;
		//Rect bounding line on bottom
		double x = x0 + ( ( ( ry1 - y0 ) ) / slope );
		if( ( x > rx0 ) && ( x < rx1 ) ) return true;
		//Rect bounding line on top
		x = x0 + ( ( ry0 - y0 ) / slope );
		if( ( x > rx0 ) && ( x < rx1 ) ) return true;
		return false;
	}
	
	/**
	 * Reverses a general path. 
	 * @param source the original path
	 * @return A path that traverses the same points as the source if it were 
	 * traversed from end to start (in this order).  
	 */
	public static GeneralPath reversePath( GeneralPath source )
	{
		PathIterator iter = source.getPathIterator( null, 0.1 );
		float[] data = new float[60];
		int pointcount = 0;

		float[] first = new float[2];

		while (!iter.isDone())
		{
			iter.currentSegment( first );
			data[pointcount++] = first[0];
			data[pointcount++] = first[1]; 

			// Both pointcount and the array length are even, so checking after each pair keeps
			// room for the next. Growth doubles the array but adds at most 300 floats at a time.
			if( pointcount == data.length )
			{
				float[] target = new float[Math.min( 2 * data.length, 
						data.length + 300 )];
				System.arraycopy( data, 0, target, 0, data.length );
				data = target;
			}
     		
			iter.next();
		}

		GeneralPath result = new GeneralPath( GeneralPath.WIND_NON_ZERO, (pointcount/2) + 5 );
		// the last point read starts the reversed path
		result.moveTo( first[0], first[1] );
		// first still holds the last point and has already started the path, so reading resumes at
		// the y of the point before it, taking y and then x downward.
		for( int zh = pointcount - 3; zh >= 0; )
		{
			float y = data[zh--];
			float x = data[zh--];
			result.lineTo( x, y );
		}

		return result;
	}
	
	/**
	 * Used both as a plain distance and as a squared distance.
	 */
	private static final double EPSILON = 1.0e-12d;
	private static final float CUBIC_SPLINE_FACTOR_SHORT = 20.0f;
	private static final float CUBIC_SPLINE_FACTOR_LONG = 10.0f;
	
	private static final float CIRCLE_FLATNESS = (float)0.2;
}
