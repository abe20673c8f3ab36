/*
 * Assigns integer tracks to horizontal segments so that segments whose x-ranges overlap get
 * different tracks, then maps each track to a coordinate between minCoord and maxCoord. Callers
 * register segments with addSegment or addGroupSegment, call layout once, and then read results
 * with getTrack or getPosition; reset empties all state for reuse. layout first merges each
 * group's segments into one spanning segment, sorts all segments with SegmentComparator, and hands
 * them in order to placeSegment. placeSegment keeps a list of BendPoints, ordered by x, that
 * records the highest track used from each x onward.
 */
package dalrarel.layout.router;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.collections.EdgeBend;
import app.collections.NodeList2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.ArraySorter.Ordering;

/**
 *	Places horizontal segments in parallel tracks.
 *  The addSegment methods mirror the segments where necessary so that
 *  all of them run from left to right (start.x <= end.x).
 *  The segments are sorted and then placed from left to right, each one
 *  on the track just above the highest track used within its extent.
 */
public class SegmentPlacer
{
	/**
	 * MODE_MIN makes addSegment and addGroupSegment negate both points on entry, so placement
	 * works on the mirrored coordinates.
	 */
	private byte mode;
	/**
	 * Maps a plain key to its Segment; merged group segments are stored under their group's
	 * NodeList2, not under the group key.
	 */
	private Map segmentByKey;
	private List segments;
	private double minCoord;
	private double midCoord;
	private double maxCoord;
	/**
	 * Highest track assigned so far; it stays -1 until a segment longer than the tolerance has
	 * been placed.
	 */
	private int maxTrack;
	
	/**
	 * groupByKey and groups hold the same member lists; aliases maps each member key to its list,
	 * which is how segmentOf later finds the merged segment.
	 */
	private Map groupByKey = new HashMap();
	private List groups = new ArrayList();
	private Map aliases = new HashMap();
	/**
	 * Plain keys enter at add time, but group member keys only once layout merges the groups, so
	 * hasKey is false for them before layout.
	 */
	private Set keys = new HashSet();
	
	/**
	 * Segments whose x-extent is below tolerance get track 0 and leave the track profile
	 * unchanged.
	 */
	private boolean skipShort = true;
	private double tolerance = 0.5d;
	
	public static final byte MODE_MIN = 0;
	public static final byte MODE_MAX = 1;
	
	public SegmentPlacer(double minCoord, double maxCoord)
	{
		this(minCoord, maxCoord, MODE_MAX);
	}
	
	public SegmentPlacer(double minCoord, double maxCoord, byte mode)
	{
		this.segmentByKey = new HashMap(11);
		this.segments = new ArrayList(62);
		reset(minCoord, maxCoord, mode);
	}
	
	public void reset(double minCoord, double maxCoord, byte mode)
	{
		keys.clear();
		aliases.clear();
		groups.clear();
		groupByKey.clear();
		
		// Bounds are normalized, so passing (30, 0) behaves like (0, 30); midCoord does not depend
		// on argument order.
		this.minCoord = Math.min(minCoord, maxCoord);
		this.maxCoord = Math.max(minCoord, maxCoord);
		this.midCoord = (minCoord + maxCoord) / 2d;
		this.mode = mode;
		this.segmentByKey.clear();
		this.segments.clear();
		this.maxTrack = -1;
	}
	
	public void addSegment(Object key, Point2 start, Point2 end)
	{
		if(mode == MODE_MIN)
		{
			start = Point2.negate(start);
			end = Point2.negate(end);
		}
		Segment s;
		// Segments are stored with the smaller x first, so start.x <= end.x holds for every stored
		// Segment.
		if(start.x > end.x)
		{
			s = new Segment(key, end, start);
			if(RouterSettings.FLAG == 0)
			{
				segmentByKey.put(key, s);
				segments.add(s);
				keys.add(key);
				return;
			}
		}
		s = new Segment(key, start, end);
		segmentByKey.put(key, s);
		segments.add(s);
		keys.add(key);
	}

    public void addGroupSegment(final Object key, final Object gKey, Point2 start, Point2 end) {
        if(mode == MODE_MIN) {
            start = Point2.negate(start);
            end = Point2.negate(end);
        }
        // The group list is created on first use, and a group key may receive any number of member
        // segments.
        NodeList2 list = (NodeList2) groupByKey.get(gKey);
        if(null == list) {
            list = new NodeList2();
            groupByKey.put(gKey, list);
            groups.add(list);
        }

        if((start.x) > (end.x)) {
            list.add(new Segment(key, end, start));
            if(RouterSettings.FLAG == 0) {
                aliases.put(key, list);
                return;
            }
        }
        list.add(new Segment(key, start, end));
        aliases.put(key, list);
    }
	
	public Iterator keyIterator()
	{
		return keys.iterator();
	}
	
	public boolean hasKey(Object e)
	{
		return keys.contains(e);
	}
	
	public boolean isPlaced(Object key)
	{
		// True only after layout, because createGroupSegments is what stores the merged segment
		// under the group's list.
		Object gKey = groupByKey.get(key);
		return gKey != null && segmentByKey.containsKey(gKey);
	}
	
	public void layout()
	{
		if(groupByKey.size() > 0)
			createGroupSegments();
		// Copies segments into an array while collecting the overall x-range; left and right
		// become the ends of the profile.
		Segment[] segs = new Segment[segments.size()];
		double left = Double.MAX_VALUE;
		double right = -Double.MAX_VALUE;
		int i = segments.size() - 1;
		while(true)
		{
			if(i >= 0)
			{
				segs[i] = (Segment)segments.get(i);
				right = Math.max(right, segs[i].end.x);
				left = Math.min(left, segs[i].start.x);
				i--;
				if(RouterSettings.FLAG != 0)
					break;
				continue;
			}
			ArraySorter.sort(segs, new SegmentComparator());
			break;
		}

		NodeList2 place = new NodeList2();

		// Two sentinels at height -1 span the whole range, so a segment over free space gets
		// maxTopY -1 and thus track 0.
		place.addFirst(new BendPoint(left, -1));
		place.addLast(new BendPoint(right, -1));
		for(i = 0; i < segs.length; i++)
		{
			placeSegment(place, segs[i]);
			if(RouterSettings.FLAG != 0)
				break;
		}
	}
	
	// Merges the segments of each group into a single segment spanning all of them
	private void createGroupSegments()
	{
		// Walks the groups from last to first and returns once the index drops below zero.
		int i = groups.size() - 1;
		groupLoop:
		while(true)
		{
			int order = i;
			while(order >= 0)
			{
				// top and bottom hold the leftmost start x and rightmost end x, not y values.
				double top = Double.MAX_VALUE;
				double bottom = -Double.MAX_VALUE;
				double min = top;
				double max = bottom;
				boolean belowLeft = true;
				boolean aboveRight = true;
				NodeList2 group = (NodeList2)groups.get(i);
				EdgeBend cell = group.firstNode();
				while(true)
				{
					if(cell != null)
					{
						Segment s = (Segment)cell.getValue();
						double startY = s.start.y;
						order = startY < min ? -1 : (startY == min ? 0 : 1);
						if(RouterSettings.FLAG != 0)
							break;
						if(order < 0)
							min = s.start.y;
						if((s.end.y) < min)
							min = s.end.y;
						if((s.start.y) > max)
							max = s.start.y;
						if((s.end.y) > max)
							max = s.end.y;
						// The y chosen for each end of the merged segment follows the
						// classification of the member that supplies that extreme x.
						if(s.start.x < top)
						{
							top = s.start.x;
							byte b = s.classify(midCoord);
							belowLeft = b == 1 || b == 0;
						}
						if(s.end.x > bottom)
						{
							bottom = s.end.x;
							byte b = s.classify(midCoord);
							aboveRight = b == 2 || b == 0;
						}
						keys.add(s.key);
						cell = cell.next();
						if(RouterSettings.FLAG == 0)
							continue;
					}
					// The merged segment is keyed by the group list and joins segments, so layout
					// sorts and places it like any plain segment.
					Point2 p0 = new Point2(top, belowLeft ? min : max);
					Point2 p1 = new Point2(bottom, aboveRight ? min : max);
					Segment s = new Segment(group, p0, p1);
					segmentByKey.put(group, s);
					segments.add(s);
					i--;
					if(RouterSettings.FLAG != 0)
						return;
					continue groupLoop;
				}
			}
			return;
		}
	}

	public double getPosition(final Object key) 
	{
		// With at most one track the midpoint is returned; otherwise, for example, min 0, max 30,
		// maxTrack 3 and track 1 give 0 + (1/3)*30 = 10.
		if(maxTrack <= 0)
			return (minCoord + maxCoord)* 0.5d;
		return minCoord + ((double) getTrack(key)/maxTrack)* (maxCoord - minCoord);
	}

	public int getTrackCount() 
	{
		return maxTrack + 1;
	}
	
	public int getTrack(Object key) 
	{
		// Throws IllegalArgumentException for a key never added, and for a group member before
		// layout has merged its group.
		return segmentOf(key).track;
	}
	
	public int getGroupTrack(Object group) 
	{
		return getTrack(groupByKey.get(group));
	}

    private void placeSegment(final NodeList2 positions, final Segment segment) {
	   // For example, start.x 3.2 and end.x 3.5 differ by 0.3, below the default 0.5, so the
	   // segment is put on track 0 without entering the profile.
	   if(skipShort && Math.abs(segment.start.x - segment.end.x) < tolerance) {
           segment.track = 0;
           return;
       }
       // The flag on each end is true when that end lies below midCoord; the corner checks further
       // down compare these flags.
       byte sid = segment.classify(midCoord);
       final double segTop = segment.start.getX();
       final BendPoint pt0 = new BendPoint(segTop, segment.start.getY(),
                sid == Segment.START_BELOW || sid == Segment.BOTH_BELOW);
        
       final double segBottom = segment.end.getX();
       final BendPoint pt1 = new BendPoint(segBottom, segment.end.getY(),
                sid == Segment.END_BELOW || sid == Segment.BOTH_BELOW);
        
        // Each profile point carries the height in use from its x up to the next point's x; baseY
        // tracks the height just left of the segment start.
        EdgeBend iterator = positions.firstNode();
        BendPoint bp = (BendPoint) iterator.getValue();
        double baseY = bp.getY();
        EdgeBend entry;
        
        // Find first position that segment may reach from above
        while(true) {
            if(pt0.getX() > bp.getX()) {
                baseY = bp.getY();
                iterator = iterator.next();
                entry = iterator;
                
                if(RouterSettings.FLAG != 0) 
                    break;
                
                bp = (BendPoint) entry.getValue();
                continue;
            }
            // The segment start is inserted before the first point whose x is not smaller than it.
            entry = positions.addBefore(pt0, iterator);
            break;
        }
        
        // maxTopY collects the highest track already used anywhere under the segment.
        double maxTopY = baseY;
        EdgeBend before;
        
        // Remove the positions covered by the segment
        while(true) {
            // Points up to the segment end are removed, and baseY keeps the height of the last one
            // so it can resume after the segment.
            if(pt1.getX() >= bp.getX()) {
                baseY = bp.getY();
                maxTopY = Math.max(baseY, maxTopY);
                
                positions.unlink(iterator);
                iterator = iterator.next();
                before = iterator;

                if(RouterSettings.FLAG != 0) 
                    break;
                
                if(before != null) {
                    bp = (BendPoint) iterator.getValue();
                    
                    if(RouterSettings.FLAG == 0) 
                        continue;
                }
            }
            before = entry.prev();
            break;
        }
        
        // Important! take care of other segments that bends around the corner!
        if(null != before) {
            final BendPoint border0 = (BendPoint) entry.prev().getValue();
            if(border0.getX() + 5 > pt0.getX() 
                    && border0.flag != pt0.flag) {
                if((entry.prev().prev()) != null) {
                    BendPoint otherSegmentBendPoint = (BendPoint) entry.prev().prev().getValue();
                    maxTopY = Math.max(maxTopY, otherSegmentBendPoint.getY());
                }
            }
        }
        
        if(entry.next() != null) {
            final BendPoint border1 = (BendPoint) entry.next().getValue();
            if(border1.getX() - 5 < pt1.getX() 
                    && border1.flag != pt1.flag) {
                maxTopY = Math.max(maxTopY, border1.getY());
            }
        }
        
        // The start point now carries the new track, and the inserted end point restores the
        // earlier height to its right.
        entry.setValue(new BendPoint(segment.start.getX(), maxTopY + 1, pt0.flag));
        positions.addAfter(new BendPoint(segment.end.getX(), baseY, pt1.flag), entry);
        
        // For example, a segment over sentinel height -1 gets track 0, and a second segment
        // overlapping it sees maxTopY 0 and gets track 1.
        segment.track = (int) Math.round(maxTopY + 1);
        maxTrack = Math.max(maxTrack, segment.track);
    }
	private Segment segmentOf(Object key)
	{
		Segment s = (Segment)segmentByKey.get(key);
		if(s == null)
		{
			// A member key of a group resolves to the merged segment of its group.
			Object alias = aliases.get(key);
			if(alias != null)
				return (Segment)segmentByKey.get(alias);
			else
				throw new IllegalArgumentException("No such key registered!");
		}
		return s;
	}
	
	public boolean isSkipShortSegments()
    {
        return skipShort;
    }
	
	public void setSkipShortSegments(boolean skipShort) {
        this.skipShort = skipShort;
    }
 
	public double getTolerance()
    {
        return tolerance;
    }
	
	public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

	static class Segment
	{
		static final byte BOTH_BELOW = 0;
		static final byte START_BELOW = 1;
		static final byte END_BELOW = 2;
		static final byte NEITHER_BELOW = 3;
		Object key;
		Point2 start;
		Point2 end;
		int track;
		Segment(Object key, Point2 start, Point2 end)
		{
			this.key = key;
			this.start = start;
			this.end = end;
		}
		
		/**
		 * BOTH_BELOW means both ends have y under the threshold and NEITHER_BELOW means neither
		 * has; placeSegment and the comparator use midCoord as the threshold.
		 */
		byte classify(double threshold)
		{
			if(start.y < threshold)
			{
				if(end.y < threshold)
					return BOTH_BELOW;
				else
					return START_BELOW;
			}
			if(end.y < threshold)
				return END_BELOW;
			else
				return NEITHER_BELOW;
		}
	}
	
	private class SegmentComparator
	implements Comparator, Ordering
	{
		public int compare(Object a1, Object a2)
		{
			Segment s1 = (Segment)a1;
			Segment s2 = (Segment)a2;
            
			byte c1 = s1.classify(midCoord);
			byte c2 = s2.classify(midCoord);
            
			// Segments of different classification are ordered by their class codes, so each class
			// is placed as a block.
			if(c1 != c2)
				return ArraySorter.compare(c1, c2);
            
            switch(c1) {
                // When neither end is below, a segment that encloses another comes first and
                // disjoint segments go left to right.
                case Segment.NEITHER_BELOW: 
                    if(s1.start.x < s2.start.x && s1.end.x > s2.end.x)
                        return -1;
                    if(s2.start.x < s1.start.x && s2.end.x > s1.end.x)
                        return 1;
                    
                    if(s1.end.x < s2.start.x)
                        return -1;
                    if(s2.end.x < s1.start.x)
                        return 1;

                    break;
                    
                // When both ends are below, an enclosed segment comes before the one enclosing it,
                // so inner ones take the lower tracks.
                case Segment.BOTH_BELOW:
                    if(s1.start.x > s2.start.x && s1.end.x < s2.end.x)
                        return -1;
                    if(s2.start.x > s1.start.x && s2.end.x < s1.end.x)
                        return 1;
                    
                    if(s1.end.x < s2.start.x)
                        return -1;
                    if(s2.end.x < s1.start.x)
                        return 1;

                    break;
                    
                // With only the start below, the segment whose both ends lie further right comes
                // first; shared ends are broken by the other end.
                case Segment.START_BELOW:
                    if(s1.start.x > s2.start.x && s1.end.x > s2.end.x)
                        return -1;
                    if(s2.start.x > s1.start.x && s2.end.x > s1.end.x)
                        return 1;
                    if(s1.start.x == s2.start.x) // same topleft
                        return  (s1.end.x > s2.end.x) ? -1 : 1;
                    if(s1.end.x == s2.end.x) // same bottom right
                        return  (s1.start.x > s2.start.x) ? -1 : 1;
                    return (s1.start.x <= s2.start.x) ? -1 : 1;
                    
                // With only the end below, the segment whose both ends lie further left comes
                // first; shared ends are broken by the other end.
                case Segment.END_BELOW:
                    if(s1.start.x < s2.start.x && s1.end.x < s2.end.x)
                        return -1;
                    if(s2.start.x < s1.start.x && s2.end.x < s1.end.x)
                        return 1;
                    if(s1.start.x == s2.start.x) 
                        return  (s1.end.x < s2.end.x) ? -1 : 1;
                    if(s1.end.x == s2.end.x) 
                        return  (s1.start.x < s2.start.x) ? -1 : 1;
                    return (s1.start.x >= s2.start.x) ? -1 : 1;
            }
		
			// Overlapping segments of the same class without a decision above are ordered by start
			// x, then by end x.
			int res = ArraySorter.compare(s1.start.x, s2.start.x);
            if(res == 0) {
            	res = ArraySorter.compare(s1.end.x, s2.end.x);
            	if(res == 0) {
            		res = -ArraySorter.compare(s1.start.x, s2.start.x);
            	}
            }
			return res;
		}

	}

	private static class BendPoint
	extends Point2D.Double
	{
		/**
		 * True for the sentinels and for ends below midCoord; only the corner checks in
		 * placeSegment read it.
		 */
		boolean flag;
        BendPoint(double x, double y) {
            this(x,y, true);
        }
        
		BendPoint(double x, double y, boolean flag)
		{
			super(x, y);
			this.flag = flag;
		}
	}

	/**
	 * This method and the ones after it just forward to the getters above under other names.
	 */
	public int trackOf(Object key)
	{
		return getTrack(key);
	}

	public int trackCount()
	{
		return getTrackCount();
	}

	public int groupTrack(Object group)
	{
		return getGroupTrack(group);
	}

	/** Whether the group has a merged segment, which it has after layout(). */
	public boolean hasGroup(Object group)
	{
		return isPlaced(group);
	}

	public Iterator segments()
	{
		return keyIterator();
	}

}
