/*
 * Moves every node of a layout graph by passing its coordinates through point distortions that
 * magnify a region around a center. The add methods build an ordered list, and doLayout runs each
 * node's position through that list, so each distortion sees the previous one's output. The static
 * apply methods run a single distortion over all nodes. Both distortion kinds share one piecewise
 * mapping of distance from the center: scaled by k inside innerLimit, a quadratic blend up to
 * outerLimit, and a plain shift beyond it.
 */
package dalrarel.layout.distort;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import app.collections.GraphFlags;
import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

public class NodeDistortionLayout implements Layouter {
	/**
	 * Holds PointDistortion instances in the order they were added; doLayout applies them in this
	 * order, so later ones act on points already moved by earlier ones.
	 */
	private List distortions = new ArrayList();
	
	public void addRadialDistortion( Point2 center, double innerLimit, double outerLimit, double k ) {
		distortions.add(new RadialDistortion(center,innerLimit,outerLimit,k));
	}
	
	public void addRectangularDistortion( Point2 center, double innerLimit, double outerLimit, double aspectRatio, double k ) {
		distortions.add(new RectangularDistortion(center,innerLimit,outerLimit,aspectRatio,k));
	}
	
	public boolean canLayout(LayoutGraph graph) {
		return true;
	}
	
	public void doLayout(LayoutGraph graph) {
		// One point object is reused for every node; it is overwritten from the graph before each
		// node's distortion chain runs.
		Point2D.Double p = new Point2D.Double();
		NodeCursor nc = graph.nodeCursor();
		while (nc.ok()) {
			p.x = graph.getX(nc.current());
			p.y = graph.getY(nc.current());
			for (int i=0; i < distortions.size(); i++) {
				PointDistortion pd = (PointDistortion)distortions.get(i);
				pd.distort(p);
			}
			graph.setLocation(nc.current(),p.x,p.y);
			nc.next();
		}
		
	}
	
	public static final void applyRadialDistortion( LayoutGraph graph, double centerX, double centerY, double innerLimit, double outerLimit, double k ) {
		applyDistortion(graph,new RadialDistortion(new Point2(centerX,centerY),innerLimit,outerLimit,k));
	}
	
	public static final void applyRectangularDistortion( LayoutGraph graph, double centerX, double centerY, double innerLimit, double outerLimit, double aspectRatio, double k ) {
		applyDistortion(graph,new RectangularDistortion(new Point2(centerX,centerY),innerLimit,outerLimit,aspectRatio,k));
	}
	
	public static final void applyDistortion( LayoutGraph graph, PointDistortion pd ) {
		Point2D.Double p = new Point2D.Double();
		NodeCursor nc = graph.nodeCursor();
		while (nc.ok()) {
			p.x = graph.getX(nc.current());
			p.y = graph.getY(nc.current());
		
			pd.distort(p);
		
			graph.setLocation(nc.current(),p.x,p.y);
			nc.next();
		}
	}
	
	private static final class RectangularDistortion implements PointDistortion {
		private Point2 center;
		private double aspect;
		private double innerLimit;
		private double outerLimit;
		private double k;
		private double c,b;
		
		public RectangularDistortion( Point2 center, double innerLimit, double outerLimit, double aspect, double k ) {
			this.center = center;
			this.innerLimit = innerLimit;
			this.outerLimit = outerLimit;
			this.aspect = aspect;
			this.k = k;
			
			// c and b make the middle branch meet the outer branch at outerLimit with the same
			// value b and a slope of 1. Example: inner 10, outer 30 and k 2 give c 0.025 and b 50,
			// so len 20 maps to 37.5 and len 40 maps to 60.
			c = (k-1) / (2*(outerLimit-innerLimit) );
			b = k*outerLimit - c * ( outerLimit-innerLimit )*( outerLimit-innerLimit );
			
		}
		
		public void distort( Point2D.Double p ) {
			double dx = p.x - center.x;
			double dy = ( p.y - center.y );
			
			// The x and y offsets are mapped separately with the same curve, so the magnified zone
			// is a rectangle rather than a circle.
			double len = Math.abs(dx);
			if (len==0 && dy==0) return;
		
			if (len < innerLimit) {  // 0 < len < innerLimit
				// len' = k*len
				len = k*len;
			} else if (len < outerLimit) { // innerLimit < len < outerlimit
				// len' = k*len - (len-inner)^2 * (k-1)/(2*(outer-inner))
				len = k*len - (len-innerLimit)*(len-innerLimit) * c  ;
			} else { // len >= outerLimit
				// len' = b + len - outer
				len = b + len - outerLimit;
			}
		
			p.x = center.x + (dx > 0 ? len : -len);
			
			// dy is scaled by aspect before the mapping and divided back afterwards, so the
			// vertical limits differ from the horizontal ones by that factor.
			len = Math.abs(dy) * aspect;
			
			if (len < innerLimit) {  // 0 < len < innerLimit
				// len' = k*len
				len = k*len;
			} else if (len < outerLimit) { // innerLimit < len < outerlimit
				// len' = k*len - (len-inner)^2 * (k-1)/(2*(outer-inner))
				len = k*len - (len-innerLimit)*(len-innerLimit) * c  ;
			} else { // len >= outerLimit
				// len' = b + len - outer
				len = b + len - outerLimit;
			}
			
			p.y = center.y + (dy > 0 ? len : -len) / aspect;
		}
	}
	
	private static final class RadialDistortion implements PointDistortion {
		private Point2 center;
		private double innerLimit;
		private double outerLimit;
		private double k;
		private double c,b;
		private double aspect;
		
		public RadialDistortion( Point2 center, double innerLimit, double outerLimit, double k ) {
			this(center,innerLimit,outerLimit,1.0d,k);
		}
		
		public RadialDistortion( Point2 center, double innerLimit, double outerLimit, double aspect, double k ) {
			this.center = center;
			this.innerLimit = innerLimit;
			this.outerLimit = outerLimit;
			this.k = k;
			this.aspect = aspect;
			
			c = (k-1) / (2*(outerLimit-innerLimit) );
			b = k*outerLimit - c * ( outerLimit-innerLimit )*( outerLimit-innerLimit );
			
			// Counts constructed radial distortions, but only while the debug flag is nonzero.
			if (GraphFlags.debug != 0) {
				DistortionState.count++;
			}
		}
		
		public void distort( Point2D.Double p ) {
			double dx = p.x - center.x;
			// Dividing dy by aspect stretches the circle into an ellipse; the four-argument
			// constructor passes 1, which keeps it a circle.
			double dy = ( p.y - center.y ) / aspect;
			double len = Math.sqrt(dx*dx+dy*dy);
			// A node exactly at the center stays where it is, which also keeps the divisions below
			// from dividing by zero.
			if (len==0) return;
		
			if (len < innerLimit) {  // 0 < len < innerLimit
				// len' = k*len
				len = k*len;
			} else if (len < outerLimit) { // innerLimit < len < outerlimit
				// len' = k*len - (len-inner)^2 * (k-1)/(2*(outer-inner))
				len = k*len - (len-innerLimit)*(len-innerLimit) * c  ;
			} else { // len >= outerLimit
				// len' = b + len - outer
				len = b + len - outerLimit;
			}
		
			// The offset keeps its direction and is rescaled by the new length over the old one; y
			// is multiplied by aspect to undo the earlier division.
			p.x = center.x + dx * len/Math.sqrt(dx*dx+dy*dy);
			p.y = center.y + aspect*dy * len/Math.sqrt(dx*dx+dy*dy);
		}
	}
	
	/**
	 * Implementations move the given point in place instead of returning a new one, which is why
	 * callers can reuse a single point object.
	 */
	public static interface PointDistortion {
		void distort( Point2D.Double p );
	}
}
