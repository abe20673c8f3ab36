package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphEvent;
import app.collections.GraphFlags;
import app.collections.GraphListener;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.Converter;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Segment;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.A.J.RA;

/**
 * Edit mode that creates edges by dragging the mouse from a source node to a target node.
 */
public class EdgeCreationMode extends EditMode
{
	private Node sourceNode;
	private boolean sourceDummyAttached;
	private boolean idle = true;
	private boolean targetOnSource;
	private boolean bendCreationAllowed = true;
	private boolean selfloopAllowed = true;
	private boolean leftPressed = false;
	private KeyListener cancelKeyListener;
	private GraphListener graphListener;
	private PropertyChangeListener viewPropertyListener;
	private int cancelKeyCode = KeyEvent.VK_ESCAPE;
	private IndicatorView dummyDrawable = new IndicatorView(this);
	private Node targetDummyNode;
	private Node sourceDummyNode;
	private Edge dummyEdge;
	private boolean edgeCreating;
	private boolean targetChanged;
	private boolean orthogonalEdgeCreation;
	private double snapToOrthogonalSegmentsDistance;
	private boolean earlyEdgeCanceling = true;
	private int groupBorderWidth = 10;
	private boolean connectOnGroupNodeLabel = true;
	private List snapCandidatesX;
	private List snapCandidatesY;
	private boolean nodeCenterSnapping;
	private SnapManager snapContext;
	private SnapManager.SnapPair pendingSnapBend;
	private boolean firstSegmentVertical;
	private boolean modifierPressed;
	private boolean snappingOrthogonalSegments;
	private boolean removingInnerBends;
	private Node indicatedTargetNode;
	private boolean indicatingTargetNode;
	private boolean fuzzyTargetPortDetermination;
	private boolean nodePortAware = true;
	private RA sourceNodePort;
	private RA targetNodePort;
	private RA indicatedTargetPort;
	private int disableSnappingModifier = InputEvent.CTRL_MASK;

	/**
	 * Returns the snap manager used for snapping. A default instance is created lazily
	 * via {@link #createSnapContext()} when none has been set.
	 * 
	 * @return the snap manager to be used, never null 
	 * @see #setSnapContext(SnapManager)
	 */
	public SnapManager getSnapContext()
	{
		// Created lazily, so the default snap manager is bound to the view present at first use.
		if (snapContext == null)
			snapContext = createSnapContext();
		return snapContext;
	}
	
	/**
	 * Provides a {@link SnapManager} as snapping-policy to be used for snapping.
	 * A previously set instance is reset.
	 * @param context an instance of SnapManager
	 */
	public void setSnapContext(SnapManager context)
	{
		// The previous manager is reset before it is replaced, so none of its snap state stays
		// active.
		if (this.snapContext != null)
			this.snapContext.reset();
		this.snapContext = context;
	}
	
	/** Creates the default snap context for the current view. */
	protected SnapManager createSnapContext()
	{
		SnapManager context = new SnapManager(view);
		context.setPairSnapping(true);
		context.setSnapToSegments(true);
		context.setSecondSnapOffset(15d);
		context.setInnerSnapOffset(20d);
		return context;
	}
	
	public EdgeCreationMode()
	{
		this((Canvas) null);
	}

	public EdgeCreationMode(Canvas view)
	{
		super(view);
		// Any graph swap on the view aborts a running creation.
		this.viewPropertyListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (graphListener != null && event.getOldValue() instanceof Graph2D) {
			    	((Graph2D)event.getOldValue()).removeGraphListener(graphListener);
			    	graphListener = null;
				}
				cancelEdgeCreation();
			}
		};
	}

	/**
	 * Resets the mode to its idle state.
	 */
	public void init()
	{
		idle = true;
	}

	/**
	 * Returns whether the target port offset is determined from the direction of the last
	 * edge segment when it runs (almost) horizontally or vertically.
	 * @see #setFuzzyTargetPortDetermination(boolean)
	 */
	public boolean isFuzzyTargetPortDetermination()
	{
		return fuzzyTargetPortDetermination;
	}

	/**
	 * Specifies whether the target port offset is determined from the direction of the last
	 * edge segment when it runs (almost) horizontally or vertically.
	 */
 	public void setFuzzyTargetPortDetermination(boolean fuzzyTargetPortDetermination)
	{
		this.fuzzyTargetPortDetermination = fuzzyTargetPortDetermination;
	}

	/**
	 * Returns whether or not nodes with ports are treated differently.
	 * If this value is <code>true</code>, which is the default, then nodes with ports will be highlighted
	 * differently and if a source or target node of an edge has ports, the new edge
	 * gets a source and a target port set.
	 * @see #setNodePortAware(boolean)
	 */
 	public boolean isNodePortAware()
	{
		return nodePortAware;
	}

	/**
	 * Specifies whether or not nodes with ports are treated differently.
	 * If this value is <code>true</code>, which is the default, then nodes with ports will be highlighted
	 * differently and if a source or target node of an edge has ports, the new edge
	 * gets a source and a target port set.
	 */
 	public void setNodePortAware(boolean nodePortAware)
	{
		this.nodePortAware = nodePortAware;
	}

	/**
	 * Returns whether or not nodes that shall become edge target nodes are indicated differently.
	 * This status is only considered when the mouse actually hovers an existing node
	 * not the current edge source and only if the target node would be assigned as valid edge target.
	 * @see #setIndicatingTargetNode(boolean) 
	 */
	public boolean isIndicatingTargetNode()
	{
		return indicatingTargetNode;
	}

	/**
	 * Specifies whether or not nodes that shall become edge target nodes are indicated differently.
	 * This status is only considered when the mouse actually hovers an existing node
	 * not the current edge source and only if the target node would be assigned as valid edge target.
	 */
	public void setIndicatingTargetNode(boolean indicatingTargetNode)
	{
		this.indicatingTargetNode = indicatingTargetNode;
	}

	/**
	 * Returns whether or not so-called inner bends are removed from a new edge.
	 * By default inner bends will not be removed.
	 * @see BendUtils#removeInnerBends(EdgeRealizer)
	 */
	public boolean isRemovingInnerBends()
	{
		return removingInnerBends;
	}

	/**
	 * Specifies whether or not so-called inner bends are removed from a new edge.
	 * By default inner bends will not be removed.
	 * @see BendUtils#removeInnerBends(EdgeRealizer)
	 */
	public void setRemovingInnerBends(boolean removingInnerBends)
	{
		this.removingInnerBends = removingInnerBends;
	}

	/**
	 * Returns whether or not automatical snapping to orthogonal segments is used.
	 * By default this feature is disabled.
	 * @see #setSnapToOrthogonalSegmentsDistance(double)
	 */
	public boolean isSnappingOrthogonalSegments()
	{
		return snappingOrthogonalSegments;
	}

	/**
	 * Specifies whether or not automatical snapping to orthogonal segments is used.
	 * By default this feature is disabled.
	 * @see #setSnapContext(SnapManager) 
	 * @see #setSnapToOrthogonalSegmentsDistance(double)
	 */
	public void setSnappingOrthogonalSegments(boolean snappingOrthogonalSegments)
	{
		this.snappingOrthogonalSegments = snappingOrthogonalSegments;
	}

	/**
	 * Query the maximum snapping distance applied to orthogonal segments.
	 * @return maximum distance from a snap candidate segment using which a bend point will automatically "snap".
 	 */
	public double getSnapToOrthogonalSegmentsDistance()
	{
		return snapToOrthogonalSegmentsDistance;
	}

	/**
	 * Specify the maximum snapping distance applied to orthogonal segments. Setting a positive value enables
	 * snapping, which will be on screen units and reset to zero value disables snapping again.
	 * @param snapToOrthogonalSegmentsDistance the maximum distance from a snap candidate segment using which
	 * a bend point will automatically "snap".
	 */
	public void setSnapToOrthogonalSegmentsDistance(double snapToOrthogonalSegmentsDistance)
	{
		this.snapToOrthogonalSegmentsDistance = snapToOrthogonalSegmentsDistance;
	}

	/**
	 * Returns whether or not automatical snapping to node centers is enabled.
	 * By default this feature is disabled.
	 * @see #setUsingNodeCenterSnapping(boolean)
	 */
	public boolean isUsingNodeCenterSnapping()
	{
		return nodeCenterSnapping;
	}

	/**
	 * Specifies whether or not automatical snapping to node centers is enabled.
	 * By default this feature is disabled.
	 * @see #setSnappingOrthogonalSegments(boolean)
	 * @see #setSnapToOrthogonalSegmentsDistance(double)
	 */
	public void setUsingNodeCenterSnapping(boolean nodeCenterSnapping)
	{
		this.nodeCenterSnapping = nodeCenterSnapping;
	}

	/**
	 * Specifies whether bends may be created while an edge is being drawn.
	 * @param allowed <code>true</code> to enable bend creation, <code>false</code> to disable it.
	 * @see #doAllowBendCreation
	 */
	public void allowBendCreation(boolean allowed)
	{
		this.bendCreationAllowed = allowed;
	}

	/**
	 * Determines if users are allowed to create bends while an edge is being drawn.
	 * @see #allowBendCreation
	 */
	public boolean doAllowBendCreation()
	{
		return bendCreationAllowed;
	}

	/**
	 * Enables creation of edges with equal source and target nodes.
	 * @param allowed <code>true</code> to enable selfloop creation,
	 * <code>false</code> to disable selfloop creation.
	 * @see #doAllowSelfloopCreation
	 */
	public void allowSelfloopCreation(boolean allowed)
	{
		this.selfloopAllowed = allowed;
	}

	/**
	 * Determines if creation of edges with equal source and target nodes
	 * is permitted.
	 * @see #allowSelfloopCreation
	 */
	public boolean doAllowSelfloopCreation()
	{
		return selfloopAllowed;
	}

	/**
	 * Handles left mouse press events and starts edge creation if left
	 * mouse button is pressed (hold) on a node.
	 */
	public void mousePressedLeft(double x, double y)
	{
		leftPressed = true;
		startEdgeCreation(x, y, false);
	}

	/**
	 * Handles left mouse press events with SHIFT held and starts edge creation if left
	 * mouse button is pressed (hold) on a node.
	 */
	public void mouseShiftPressedLeft(double x, double y)
	{
		leftPressed = true;
		startEdgeCreation(x, y, true);
	}

	/**
	 * Counts the edges at the given node whose end segment leaves the node in the given direction.
	 */
	static int countFacingSegments(byte direction, NodeRealizer source) {
		// Counts the node's edges whose end segment meets the node almost exactly axis-parallel in
		// the given direction. Bends lying inside the node bounds are skipped, so the segment
		// measured is the first one that actually crosses the node border. In both branches the
		// vector points from the outer point toward the node. A segment from (0,5) ending at
		// (10,5) gives dx=10, dy=0, hence direction 1.
		int result = 0;

		final EdgeCursor ec = source.getNode().edges();
		final Graph2D graph2D = source.getGraph();

		for (; ec.ok(); ec.next()) {
			final Edge edge = ec.edge();
			final EdgeRealizer re = graph2D.getRealizer(edge);

			final Node node = source.getNode();
			double dx, dy;
			final EdgePath edgePath = graph2D.getEdgePath(edge);
			if (edge.getSource() == node) {
				int i = -1;
				while (i + 1 < re.bendCount()) {
					if (!source.contains(re.getBend(i + 1).getX(), re.getBend(i + 1).getY())) {
						break;
					}
					i++;
				}
				final Segment segment = edgePath.getSegment(i + 1);
				dx = segment.getStart().x - segment.getEnd().x;
				dy = segment.getStart().y - segment.getEnd().y;
			} else {
				int i = re.bendCount();
				while (i - 1 >= 0) {
					if (!source.contains(re.getBend(i - 1).getX(), re.getBend(i - 1).getY())) {
						break;
					}
					i--;
				}
				final Segment segment = edgePath.getSegment(i);
				dx = segment.getEnd().x - segment.getStart().x;
				dy = segment.getEnd().y - segment.getStart().y;
			}

			byte dir = -1;
			if (Math.abs(dx) > Math.abs(dy)) {
				// Only segments whose minor component is below 0.001 count. Diagonal segments keep
				// dir -1 and never match a requested direction.
				if (Math.abs(dy) < 0.001d) {
					dir = (byte) (dx > 0 ? 1 : 3);
				}
			} else {
				if (Math.abs(dx) < 0.001d) {
					dir = (byte) (dy > 0 ? 2 : 0);
				}
			}
			if (direction == dir) {
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Determines source node and source node port under the specified coordinates and starts the edge creation.
	 */
	void startEdgeCreation(double x, double y, boolean ctrl)
	{
		// The modifier state is stored even when a creation is already running.
		modifierPressed = ctrl;
		// Nothing happens unless the mode is idle, which prevents a second press from restarting a
		// running creation.
		if (idle)
		{
			indicatedTargetNode = null;
			indicatedTargetPort = null;
			sourceNodePort = null;
			targetNodePort = null;

			Graph2D graph2D = getGraph2D();
			sourceNode = getSourceNode(x, y);
			// Every early return below leaves without registering any listener.
			if (sourceNode != null)
			{
				if (acceptSourceNode(sourceNode, x, y)) {
					if (hasPorts(graph2D, sourceNode)) {
						sourceNodePort = getSourceNodePort(sourceNode, x, y);
						if (!acceptSourceNodePort(sourceNode, sourceNodePort, x, y)) {
							sourceNodePortDeclined(sourceNode, sourceNodePort, x, y);
							return;
						}
					} else {
						sourceNodePort = null;
					}
				}
				else {
					sourceNodeDeclined(sourceNode, x, y);
					return;
				}
			}
			else {
		        reactivateParent();
				return;
			}

	        ////////////////////////////////////////////////////////////////////
    	    // make possibility to cancel edge creation by pressing a specified
    		// key
    	    ////////////////////////////////////////////////////////////////////
	        if (cancelKeyListener == null) {
	            cancelKeyListener = new KeyListener()
	            {
	            	// Replays the latest drag or move with the new key modifiers. This updates the
	            	// preview when a modifier is toggled without moving the mouse. The copy's time
	            	// is one greater, so it counts as the newest event. A drag is replayed only if
	            	// no release followed it, and a move only if it is newer than both the drag
	            	// and the release.
	            	private void refresh(final KeyEvent e) {
		    			if (isActive() && ((e.getModifiers() & getModifierMask()) != 0) != modifierPressed) {
			    			if (lastMoveEvent != null && lastDragEvent != null) {
								if (lastMoveEvent.getWhen() < lastDragEvent.getWhen()) {
									if (lastReleaseEvent == null || lastReleaseEvent.getWhen() < lastDragEvent.getWhen()) {
										mouseDragged(new MouseEvent(lastDragEvent.getComponent(), lastDragEvent.getID(), lastDragEvent.getWhen()+1,
																	e.getModifiersEx(), lastDragEvent.getX(), lastDragEvent.getY(), 0, false));
										return;
									} else {
										return;
									}
								}
								if (lastReleaseEvent == null || lastReleaseEvent.getWhen() < lastMoveEvent.getWhen()) {
									mouseMoved(new MouseEvent(lastMoveEvent.getComponent(), lastMoveEvent.getID(), lastMoveEvent.getWhen()+1,
																e.getModifiersEx(), lastMoveEvent.getX(), lastMoveEvent.getY(), 0, false));
								}
							}
						}
					}

	    	        public void keyTyped(KeyEvent pE) {}
	    	        public void keyPressed(KeyEvent pE) {
	    	        	refresh(pE);
	    	        }
	    	        public void keyReleased(KeyEvent pE)
	    	        {
	    	        	refresh(pE);
	    	        	// The cancel key has no effect while the left button is held. A key code
	    	        	// of 0 disables canceling.
	    	        	if (!leftPressed && edgeCreating && cancelKeyCode != 0 && pE.getKeyCode() == cancelKeyCode) {
	                        cancelEdgeCreation();
	    	        	}
            			if (!edgeCreating) {
   	                        view.removeKeyListener(this);
   	                        cancelKeyListener = null;
            			}
	    	        }
	            };
	            view.getCanvasComponent().addKeyListener(cancelKeyListener);
	        }
	        if (this.graphListener == null) {
		    	this.graphListener = new GraphListener() {
	    	        public void onGraphEvent(GraphEvent e)
	    	        {
	    	            // cancel when the source node gets removed
	    	            if (e.getType() == 3 &&
	    	            	e.getData().equals(sourceNode))
	    	            {
	    	                cancelEdgeCreation();
	    	            }
	    	        }
				};
            	graph2D.addGraphListener(graphListener);
	        }
	        // A graph swap on the view removes the graph listener from the old graph and cancels
	        // creation.
	        view.addPropertyChangeListener("Graph2D", viewPropertyListener);

	        ////////////////////////////////////////////////////////////////////
	        // create a temporary edge with dummy end points
	        ////////////////////////////////////////////////////////////////////
			dummyDrawable.clear();
			indicatedTargetNode = null;
			indicatedTargetPort = null;
			view.addDrawable(dummyDrawable);
	        setEditing(true);

	        // source dummy node
	        sourceDummyNode = dummyDrawable.addNode(createDummySourceNodeRealizer(graph2D.getRealizer(sourceNode)));

	        // target dummy node
	        targetDummyNode = dummyDrawable.addNode(createDummyTargetNodeRealizer(x, y));

	        // dummy edge
            dummyEdge = dummyDrawable.addEdge(sourceDummyNode, targetDummyNode, createDummyEdgeRealizer());

	        targetOnSource = false;
	        // These modes are set back to 0 in finishEdgeCreation and cancelEdgeCreation.
	        graph2D.setMode((byte) 1);
	        view.setDrawingMode(3);

	        // update state variables
	        sourceDummyAttached = true;
	        idle = false;
	        edgeCreating = true;
	        targetChanged = false;

	        // adjust dummyEdge source point
            NodeRealizer sourceDummyRealizer = dummyDrawable.getRealizer(sourceDummyNode);
            // dx,dy are relative to the source dummy, which is a copy of the source realizer and
            // so shares its center.
            final double dx = x - sourceDummyRealizer.getCenterX();
            final double dy = y - sourceDummyRealizer.getCenterY();

            sortSnapCandidates(graph2D);
            final SnapManager snapContext = getSnapContext();
            snapContext.attach(view);
            final List markers = Collections.EMPTY_LIST;
            List mover = snapContext.isShowMovingGhost() ? Collections.singletonList(targetDummyNode) : markers;
			// Snapping is started only for orthogonal snapping or a visible moving ghost;
			// otherwise any previous snap state is reset.
			if ((isOrthogonalEdgeCreation() && isSnappingOrthogonalSegments()) || snapContext.isShowMovingGhost())
			{
				snapContext.startSnapping(new Point2(x, y), mover, markers, Collections.EMPTY_SET, Converter.convert((Object) null));
			}
			else {
				snapContext.reset();
			}
	        if (isOrthogonalEdgeCreation() && isSnappingOrthogonalSegments()) {
	        	getSnapContext().removeSnapPair(pendingSnapBend);
				pendingSnapBend = null;
	        }
	        if (this.sourceNodePort != null) {
                // The port on the dummy copy is looked up by the index of the real port, which
                // relies on the copy keeping the port order.
                dummyDrawable.getRealizer(sourceDummyNode).getPort(RA.indexInOwner(this.sourceNodePort)).applySource(dummyDrawable.getRealizer(dummyEdge));
	        } else {
	            Point2 offset = getSourcePortOffset(ctrl, sourceNode, dx, dy);
	            dummyDrawable.getRealizer(dummyEdge).getSourcePort().setOffset(offset.x, offset.y);
	        }
		}
	}

	/**
	 * Responsible to find a source node at the specified (world-)coordinates. Default implementation will call
	 * {@link #getHitInfo(double, double)} and returns the node which has been hit directly,
	 * or the owner node of a hit port.
	 * @param x the x coord in world coordinates
	 * @param y the y coord in world coordinates
	 */
	protected Node getSourceNode(double x, double y)
	{
		if (isNodePortAware())
		{
			HitSelection hitInfo = getHitInfo(x, y);
			if (hitInfo.hasNode())
				return hitInfo.getNode();
			if (hitInfo.hasPort())
				return hitInfo.getPort().getOwner().getNode();
			return null;
		}
		else
			return getHitInfo(x, y).getNode();
	}

	/**
	 * Collects only nodes that intersect the visible rectangle, and keeps two copies of the list,
	 * one sorted by center x and one by center y, for the binary searches in findNearestByX and
	 * findNearestByY. The lists are rebuilt on every edge start and set to null again on finish,
	 * cancel and reactivation.
	 */
	private void sortSnapCandidates(Graph2D graph2D) {
		if (!this.nodeCenterSnapping) {
			this.snapCandidatesY = this.snapCandidatesX = null;
		}
		this.snapCandidatesX = new ArrayList();
		for (NodeCursor cursor = graph2D.getNodeCursor(); cursor.ok(); cursor.next())
		{
			final NodeRealizer realizer = graph2D.getRealizer(cursor.node());
			if (this.view.getVisibleRect2D().intersects(realizer.getX(), realizer.getY(), realizer.getWidth(), realizer.getHeight())) {
				this.snapCandidatesX.add(realizer);
			}
		}
		ArraySorter.sort(this.snapCandidatesX, new Comparator() {
			public int compare(final Object pO1, final Object pO2) {
				final NodeRealizer r1 = (NodeRealizer) pO1;
				final NodeRealizer r2 = (NodeRealizer) pO2;
				return ArraySorter.compare(r1.getCenterX(), r2.getCenterX());
			}
		});
		this.snapCandidatesY = new ArrayList(this.snapCandidatesX);
		ArraySorter.sort(this.snapCandidatesY, new Comparator() {
			public int compare(final Object pO1, final Object pO2) {
				final NodeRealizer r1 = (NodeRealizer) pO1;
				final NodeRealizer r2 = (NodeRealizer) pO2;
				return ArraySorter.compare(r1.getCenterY(), r2.getCenterY());
			}
		});
	}

	/**
	 * Binary search for the realizer whose center x is closest to pX. The list must be sorted
	 * ascending by center x, as sortSnapCandidates leaves it. A null or empty list gives null, and
	 * values outside the range clamp to the first or last entry. For centers 10, 20, 40 and pX=33
	 * the search stops at 20 and 40, and 40 wins because 7 < 13. An equal distance picks the later
	 * entry.
	 */
	private NodeRealizer findNearestByX(final double pX, final List pList) {
		if (pList != null && pList.size() > 0) {
			int beg = 0;
			int end = pList.size()-1;

			if (((NodeRealizer)pList.get(beg)).getCenterX() > pX) {
				return (NodeRealizer)pList.get(beg);
			}
			if (((NodeRealizer)pList.get(end)).getCenterX() < pX) {
				return (NodeRealizer)pList.get(end);
			}

			while (beg < end-1) {
				final int i = (beg+end)/2;
				final NodeRealizer r = (NodeRealizer)pList.get(i);
				if (r.getCenterX() == pX) {
					return r;
				}
				if (r.getCenterX() < pX) {
					beg = i;
				} else {
					end = i;
				}
			}
			if (Math.abs(((NodeRealizer)pList.get(beg)).getCenterX() - pX) < Math.abs(((NodeRealizer)pList.get(end)).getCenterX() - pX)) {
				return (NodeRealizer)pList.get(beg);
			}
			return (NodeRealizer)pList.get(end);
		}
		return null;
	}

	/**
	 * Same search as findNearestByX, but on center y. The list must be sorted ascending by center
	 * y.
	 */
	private NodeRealizer findNearestByY(final double pY, final List pList) {
		if (pList != null && pList.size() > 0) {
			int beg = 0;
			int end = pList.size()-1;

			if (((NodeRealizer)pList.get(beg)).getCenterY() > pY) {
				return (NodeRealizer)pList.get(beg);
			}
			if (((NodeRealizer)pList.get(end)).getCenterY() < pY) {
				return (NodeRealizer)pList.get(end);
			}

			while (beg < end-1) {
				final int i = (beg+end)/2;
				final NodeRealizer r = (NodeRealizer)pList.get(i);
				if (r.getCenterY() == pY) {
					return r;
				}
				if (r.getCenterY() < pY) {
					beg = i;
				} else {
					end = i;
				}
			}
			if (Math.abs(((NodeRealizer)pList.get(beg)).getCenterY() - pY) < Math.abs(((NodeRealizer)pList.get(end)).getCenterY() - pY)) {
				return (NodeRealizer)pList.get(beg);
			}
			return (NodeRealizer)pList.get(end);
		}
		return null;
	}

    /**
     * Returns the source port offset relative to the center of the given node.
     * If <code>ctrl</code> is set, the offset is aligned to the grid, otherwise the offset is zero.
     * This method gets called to determine a {@link EdgeRealizer#getSourcePort() source-offset} if no {@link #getSourceNodePort(Node, double, double) NodePort is used}.
     */
    protected Point2 getSourcePortOffset(boolean ctrl, Node source, double x, double y)
    {
        // The offset is turned into an absolute point, aligned to the grid and turned back into an
        // offset. With a center of 100, an offset of 7 and a grid mapping 107 to 110, the result
        // is 10.
        if (ctrl)
        {
            NodeRealizer nr = getGraph2D().getRealizer(source);
            x = nr.getCenterX() + x;
            y = nr.getCenterY() + y;
            x = getGridX(x) - nr.getCenterX();
            y = getGridY(y) - nr.getCenterY();
            return new Point2(x, y);
        }
        return Point2.ZERO;
    }

    private boolean hasPorts(Graph2D graph2D, Node node)
    {
		// Ports only count in node-port-aware mode; a null node has none.
		return isNodePortAware() && node != null && graph2D.getRealizer(node).portCount() > 0;
    }

    protected RA getSourceNodePort(Node node, double x, double y) {
		return findNodePort(node, x, y);
	}

	/**
	 * Determines the {@link NodePort} of the given node closest to the declared coordinates.
	 * Uses {@link NodePort#findClosestPort(NodeRealizer, double, double)}.
	 */
	private RA findNodePort(Node node, double x, double y)
	{
		return RA.findClosestPort(view.getGraph2D().getRealizer(node), x, y);
	}

	/**
	 * Returns a default realizer used for the new edge that connects the two dummy nodes
	 * while it's edge is drawn.
	 * <br>
	 * @return a default realizer used to render the new edge.
	 */
	protected EdgeRealizer createDummyEdgeRealizer()
	{
		return getGraph2D().getDefaultEdgeRealizer().createCopy();
	}

	/**
	 * Returns the realizer of the dummy edge used to indicate edge creation visually.
	 * @throws IllegalStateException when the dummy edge is not yet created, i.e. there's no edge creation in progress.
	 */
	protected EdgeRealizer getDummyEdgeRealizer() {
		if (this.dummyDrawable != null && this.dummyDrawable.count() >= 1) {
			return this.dummyDrawable.getRealizer(this.dummyEdge);
		}
		throw new IllegalStateException("EdgeRealizer not yet created!");
	}

	/**
	 * Returns a default realizer used for the source node of the new edge
	 * while the new edge is drawn.
	 * <br>
	 * @return a default realizer used to render the source node of the new edge.
	 */
	protected NodeRealizer createDummySourceNodeRealizer(NodeRealizer sourceRealizer)
	{
		return sourceRealizer.createCopy();
	}

	/**
	 * Returns a default realizer used for the target node of the new edge
	 * while the new edge is drawn.
	 * <br>
	 * @return a default realizer used to render the target node of the new edge.
	 */
	protected NodeRealizer createDummyTargetNodeRealizer(double x, double y)
	{
		DummyNodeRealizer dnr = new DummyNodeRealizer();
		// The target dummy is tiny and invisible, so only the dummy edge end is seen following the
		// mouse.
		dnr.setSize(0.1d, 0.1d);
		dnr.setVisible(false);
		dnr.setCenter(x, y);
		dnr.setShapeType((byte) 0);
		return dnr;
	}

	/**
	 * Returns the realizer of the dummy target node used to indicate edge creation visually.
	 * @throws IllegalStateException when the dummy edge is not yet created, i.e. there's no edge creation in progress.
	 */
	protected NodeRealizer getDummyTargetNodeRealizer() {
		if (this.dummyDrawable != null && this.dummyDrawable.count() >= 1) {
			return this.dummyDrawable.getRealizer(this.dummyEdge.getTarget());
		}
		throw new IllegalStateException("Edge not yet created!");
	}

	/**
	 * Returns the realizer of the dummy source node used to indicate edge creation visually.
	 * @throws IllegalStateException when the dummy edge is not yet created, i.e. there's no edge creation in progress.
	 */
	protected NodeRealizer getDummySourceNodeRealizer() {
		if (this.dummyDrawable != null && this.dummyDrawable.count() >= 1) {
			return this.dummyDrawable.getRealizer(this.dummyEdge.getSource());
		}
		throw new IllegalStateException("Edge not yet created!");
	}

    public void mouseReleasedRight(double x, double y)
    {
    	leftPressed = false;
        if (!edgeCreating) {
            return;
        }
		Graph2D graph = getGraph2D();

        // the user tries to cancel edge creation -
        // cancel creation if only the source point has been added
        EdgeRealizer curER = dummyDrawable.getRealizer(dummyEdge);
        // Orthogonal creation always keeps at least the corner bend created by snapLastBend, so a
        // right click removes user bends down to that minimum and only then cancels.
        final int minBC = Math.max(curER.getMinBendCount(), isOrthogonalEdgeCreation() ? 1 : 0);
        if (curER.bendCount() > minBC)
        {
            // just remove the last bend of the edge
            int newBendCount = curER.bendCount() - 1;
            removeBend(curER, newBendCount);
            // in orthogonal creation the bend of the last release goes with the corner after it
            if (isOrthogonalEdgeCreation() && newBendCount % 2 == 0) {
                removeBend(curER, --newBendCount);
            }
			alignLastBend(curER);
        	if (getSnapContext().isActive()) {
        		getSnapContext().removeSnapPair(pendingSnapBend);
        		this.pendingSnapBend = null;
				Bend last = getDummyEdgeRealizer().lastBend();
				if (last != null) {
					Point2 p = getSnapContext().getAnchor();
					double dx = x - p.x;
					double dy = y - p.y;
					// p1 here works out to the snap anchor itself, since dx and dy were taken
					// relative to it.
					Point2 p1 = new Point2(x - dx, y - dy);
					// xBend alternates with the bend-count parity, starting from
					// firstSegmentVertical. bp1 shares one coordinate with p1 and the other with
					// the last bend.
					boolean xBend = this.firstSegmentVertical != (getDummyEdgeRealizer().bendCount() % 2 == 1);
					Point2 p2 = xBend ? new Point2(p1.getX(), last.getY()) : new Point2(last.getX(), p1.getY());
					SnapManager.BendPoint bp1 =  new SnapManager.BendPoint(null, p2, xBend ? (byte) 1 : (byte) 2);
					SnapManager.BendPoint bp2 =  new SnapManager.BendPoint(null, p1, (byte) 3);
					this.pendingSnapBend = getSnapContext().createSnapPair(bp1, bp2);
				}
				getSnapContext().finish();
        	}

            // update view 
            this.view.updateView();
        }
        else
        {
            // remove the dummy edge
	        cancelEdgeCreation();
            graph.updateViews();
            reactivateParent();
        }
    }

    /**
     * Removes the bend realizer of the given <code>EdgeRealizer</code> located at the specified index.
     * This method gets called when a bend of the dummy edge is removed. Default implementation
     * uses {@link EdgeRealizer#removeBend(Bend)}.
     * @param er the edge-realizer holding the bend to delete
     * @param indexOfBend the index of the bend to delete
     */
    protected void removeBend(EdgeRealizer er, int indexOfBend)
    {
        er.removeBend(er.getBend(indexOfBend));
    }

    private void alignLastBend(EdgeRealizer curER) {
		NodeRealizer nr = curER.getTargetRealizer();
		Port p = curER.getTargetPort();
        this.snapLastBend(p.getX(nr), p.getY(nr), curER);
	}

	public void mouseShiftReleasedLeft(double x, double y) {
		this.leftPressed = false;
		finishEdgeCreation(x, y, true);
	}

	public void mouseReleasedLeft(double x, double y) {
		this.leftPressed = false;
		finishEdgeCreation(x, y, false);
	}

	/**
	 * Returns the modifier to be checked if snapping shall be temporarily disabled.
	 * As default {@link InputEvent#CTRL_MASK} is used.
	 */
	public int getDisableSnappingModifier() {
		return disableSnappingModifier;
	}

	/**
	 * Specifies a new modifier to be used when snapping shall be temporarily disabled.
	 *
	 * @param disableSnappingModifier the new disableSnappingModifier to set
	 */
	public void setDisableSnappingModifier(int disableSnappingModifier) {
		this.disableSnappingModifier = disableSnappingModifier;
	}

	protected boolean isDisableSnappingModifierPressed(MouseEvent pEvt) {
		return (pEvt.getModifiers() & getDisableSnappingModifier()) != 0;
	}

	/**
	 * Adds a bend, {@link #cancelEdgeCreation() cancels} or {@link #edgeCreated(Edge) creates} a new edge on completed mouse interaction.
	 */
	void finishEdgeCreation(double x, double y, boolean ctrl)
	{
        // A release while no edge is being created is ignored.
        if (!edgeCreating)
            return;

		if (this.modifierPressed != ctrl) {
			this.modifierPressed = ctrl;
		}

		// The end point is first aligned to the grid and then snapped. Hit testing below still
		// uses the raw mouse coordinates.
		Point2D.Double targetPoint = new  Point2D.Double(x, y);
		targetPoint.x = getGridX(targetPoint.x);
		targetPoint.y = getGridY(targetPoint.y);
		boolean snapped = this.snapPoint(targetPoint, getDummyEdgeRealizer(), isSnapDisabled(lastReleaseEvent));
		double snpX = targetPoint.x;
		double snpY = targetPoint.y;
		Graph2D graph2D = getGraph2D();

		Node hitNode = getTargetNode(x, y);

		EdgeRealizer dummyER = dummyDrawable.getRealizer(dummyEdge);

		// check if a bend was added to the edge being created -
		// keep edge creation running with new bend coordinates
		if (acceptBend(sourceNode, hitNode, targetPoint.x, targetPoint.y))
		{
			if (!bendCreationAllowed)
				return; // bend creation is disabled - just discard event
			this.addBend(dummyER, snpX, snpY);

            mouseMoved(x, y);
			if (getSnapContext().isActive()) {
				getSnapContext().removeSnapPair(pendingSnapBend);
				this.pendingSnapBend = null;
				Bend last = getDummyEdgeRealizer().lastBend();
				if (last != null) {
					Point2 p = getSnapContext().getAnchor();
					double dx = x - p.x;
					double dy = y - p.y;
					Point2 p1 = new Point2(targetPoint.x - dx, targetPoint.y - dy);
					boolean xBend = this.firstSegmentVertical != (getDummyEdgeRealizer().bendCount() % 2 == 1);
					Point2 p2 = xBend ? new Point2(p1.getX(), last.getY()) : new Point2(last.getX(), p1.getY());
					SnapManager.BendPoint bp1 =  new SnapManager.BendPoint(null, p2, xBend ? (byte) 1 : (byte) 2);
					SnapManager.BendPoint bp2 =  new SnapManager.BendPoint(null, p1, (byte) 3);
					this.pendingSnapBend = getSnapContext().createSnapPair(bp1, bp2);
					getSnapContext().finish();
				}
        	}
			graph2D.updateViews();
			return;
		}
		// A release before the mouse ever left the source cannot form an edge. Depending on early
		// canceling, creation is aborted or simply continues.
		if (!targetChanged)
		{
			if (isEarlyEdgeCancelingEnabled()) {
	        	cancelEdgeCreation();
			}
			return; // target didn't change -> edge can't be drawn
		}

		// check selfloop creation
		if ((sourceNode == hitNode && !selfloopAllowed)) {
			return;
		}

		// When the dummy edge is a loop, the source is the target regardless of what was hit.
		Node targetNode = targetOnSource ? sourceNode : hitNode;
		// A declined target or port returns without cleanup, so the dummy edge stays and creation
		// continues.
		if (!acceptTargetNode(targetNode, targetPoint.x, targetPoint.y))
		{
			targetNodeDeclined(targetNode, targetPoint.x, targetPoint.y);
			return;
		} else {
			if (hasPorts(graph2D, targetNode)) {
				targetNodePort = getTargetNodePort(targetNode, snpX, snpY);
				if (!acceptTargetNodePort(targetNode, targetNodePort, snpX, snpY)) {
					targetNodePortDeclined(targetNode, targetNodePort, snpX, snpY);
					return;
				}
			} else {
				targetNodePort = null;
			}
		}

		// remove dummy objects
		view.removeDrawable(dummyDrawable);
		dummyDrawable.removeEdge(dummyEdge);
		graph2D.setMode((byte) 0);
		view.setDrawingMode(0);

		// take over edge properties
		Edge newEdge = createEdge(graph2D, sourceNode, targetNode, dummyER);
		snapCandidatesX = snapCandidatesY = null;
		getSnapContext().reset();

		if (newEdge != null)
		{
			EdgeRealizer newER = graph2D.getRealizer(newEdge);
			NodeRealizer targetNR = graph2D.getRealizer(targetNode);

			// The target offset is measured from the target center using the snapped point, not
			// the raw mouse position.
			final double tx = snpX;
			final double ty = snpY;
			final double dx = tx - targetNR.getCenterX();
			final double dy = ty - targetNR.getCenterY();
			Point2 offset;

			if (this.targetNodePort != null) {
				offset = RA.offsetFromCenter(targetNodePort);
			} else {
				offset = getTargetPortOffset(newEdge, ctrl, targetNode, dx, dy, snapped, tx, ty);
			}
			newER.getTargetPort().setOffset(offset.x, offset.y);

			// The last bend is realigned to the real target point, because the port offset may
			// have moved it away from the preview end.
			this.snapLastBend(graph2D.getTargetPointAbs(newEdge).x, graph2D.getTargetPointAbs(newEdge).y, newER);
			this.addOrthogonalBends(newEdge);
			edgeCreated(newEdge);
		}
		// These resets also run when createEdge returns null.
		setEditing(false);
		graph2D.updateViews();
        reactivateParent();
    }

	private boolean isSnapDisabled(MouseEvent e) {
		return (e != null && isDisableSnappingModifierPressed(e));
	}

	/**
	 * Creates the hit-information used by the {@link #getTargetNode(double, double) target-node} method.
	 * Default implementation collects nodes and, if node-port aware, also node ports.
	 * @param x the x-coord in world coodinates
	 * @param y the y-coord in world coodinates
	 * @return the collected hit-infos for the specified x,y
	 * @see HitSelection
	 */
	protected HitSelection createTargetNodeHitInfo(double x, double y) {
		int prec = 1;
		// Port hits are requested only in node-port-aware mode.
		if (isNodePortAware()) {
			prec |= 0x40;
		}
		return view.getHitInfo(x, y, prec, true);
    }

	/**
	 * Determines the target node for edge creation; if none is present, returns <code>null</code>.
	 * @see #acceptTargetNode(Node, double, double)
	 */
	protected Node getTargetNode(double x, double y) {
		if (isNodePortAware()) {
			HitSelection hitInfo = createTargetNodeHitInfo(x, y);
			if (hitInfo.hasNode()) return hitInfo.getNode();
			if (hitInfo.hasPort()) return hitInfo.getPort().getOwner().getNode();
			return null;
		}
		return createTargetNodeHitInfo(x, y).getNode();
	}

	/**
	 * Completes an orthogonal route around the target after creation. Realizers with a mandatory
	 * minimum bend count are left as they are. A failed appendBend leaves the labeled block early,
	 * but alignBends still runs.
	 */
	private void addOrthogonalBends(Edge newEdge) {
		EdgeRealizer er = getGraph2D().getRealizer(newEdge);
		if (er.getMinBendCount() > 0) {
			return;
		}
    	NodeRealizer targetNR = er.getTargetRealizer();
		if (this.isOrthogonalEdgeCreation()) {
			bends:
			if (newEdge.isSelfLoop())
        	{
        		Point2 p = getGraph2D().getSourcePointAbs(newEdge);
				// Without bends the route goes 15 above the target's top, then 15 past its right
				// edge, then down to the target point's y. For a target at x=100, y=200 and width
				// 40 the first two bends are (p.x,185) and (155,185).
				if (er.bendCount() == 0)
        		{
        			Bend orthBend = er.appendBend(p.x, targetNR.getY() - 15d);
                    if (orthBend == null)
                    {
                        break bends;
                    }
					Bend orthBend2 = er.appendBend(targetNR.getX() + targetNR.getWidth() + 15d, orthBend.getY());
                    if (orthBend2 == null)
                    {
                        break bends;
                    }
        			er.appendBend(orthBend2.getX(), getGraph2D().getTargetPointAbs(newEdge).y);
        		}
				else if (er.bendCount() == 1) {
					Bend orthBend = er.firstBend();
					double dx = p.x - orthBend.getX();
					double dy = p.y - orthBend.getY();
					// A single bend lying on the source point gives no direction, so it is moved
					// 15 above the target first and dy is recomputed.
					if (dx == 0 && dy == 0) {
						orthBend.setLocation(p.x, targetNR.getY() - 15d);
						dy = p.y - orthBend.getY();
					}
					// The dominant axis of the source-to-bend vector decides the detour. Its
					// distance to the target edge is taken as at least 15.
					if (Math.abs(dx) > Math.abs(dy)) {
						double x = dx > 0 ? orthBend.getX() - (targetNR.getX() + targetNR.getWidth()) : orthBend.getX() - targetNR.getX();
    					Bend orthBend2 = er.appendBend(orthBend.getX(), targetNR.getY() - Math.abs(Math.max(15d, x)));
						if (orthBend2 == null)
		                {
		                    break bends;
		                }
						er.appendBend(getGraph2D().getTargetPointAbs(newEdge).x, orthBend2.getY());
					} else {
						double y = dy > 0 ? orthBend.getY() - (targetNR.getY() + targetNR.getHeight()) : orthBend.getY() - targetNR.getY();
    					Bend orthBend2 = er.appendBend(targetNR.getX() - Math.abs(Math.max(15d, y)), orthBend.getY());
						if (orthBend2 != null) {
							er.appendBend(orthBend2.getX(), getGraph2D().getTargetPointAbs(newEdge).y);
						}
					}
				}
        	}
			BendUtils.alignBends(er);
		}
		if (removingInnerBends) {
			BendUtils.removeInnerBends(er);
		}
	}

	/**
     * Callback that gets invoked each time a new bend gets created due to a mouse-action.
     * This method gets called each time a drag terminates at a non-node location and is responsible to add a new bend
     * to the specified edge realizer.
     * Default implementation is {@link EdgeRealizer#appendBend(double, double) appending} the bend to the edge.
     *
     * @param edgeRealizer the active edge-realizer
     * @param x the x-coordinate in world coordinates where the new bend should be added
     * @param y the y-coordinate in world coordinates where the new bend should be added
     */
	protected void addBend(EdgeRealizer edgeRealizer, double x, double y) {
		edgeRealizer.appendBend(x, y);
	}

    /**
     * Returns the target port offset relative to the center of the given target node.
     * If <code>ctrl</code> is set, the offset is aligned to the grid, otherwise the offset is zero.
     */
    protected Point2 getTargetPortOffset(boolean ctrl, Node target, double x, double y)
    {
        // Same grid alignment as getSourcePortOffset, relative to the target center.
        if (ctrl)
        {
            NodeRealizer nr = getGraph2D().getRealizer(target);
            x = nr.getCenterX() + x;
            y = nr.getCenterY() + y;
            x = getGridX(x) - nr.getCenterX();
            y = getGridY(y) - nr.getCenterY();
            return new Point2(x, y);
        }
        return Point2.ZERO;
    }

	protected RA getTargetNodePort(Node node, double x, double y) {
		return findNodePort(node, x, y);
	}

	/**
	 * @param x the x offset of the end point relative to the target node center
	 * @param y the y offset of the end point relative to the target node center
	 */
	protected Point2 getTargetPortOffset(Edge pE, boolean ctrl, Node target, double x, double y, boolean snapped, double pX, double pY) {
		// x,y are the end point's offset from the target center, and pX,pY are the absolute
		// snapped point. The previous point is the last bend, or the source point when there are
		// no bends.
		EdgeRealizer er = getGraph2D().getRealizer(pE);
		Point2 p;
		if (er.bendCount() > 0) {
			p = er.lastBend().getPoint();
		} else {
			p = getGraph2D().getSourcePointAbs(pE);
		}
		NodeRealizer nr = er.getTargetRealizer();
		Point2 targetPoint = snapped ? new Point2(pX, pY) : new Point2(nr.getCenterX() + x, nr.getCenterY() + y);
		double dx = p.x - targetPoint.x;
		double dy = p.y - targetPoint.y;
		// Fuzzy handling only applies when the last segment is within 0.1 of axis-parallel. If the
		// target already has a matching axis-parallel end segment, the exact snapped point is kept
		// as the offset; otherwise the grid or zero offset of the 4-argument overload is used.
		if (fuzzyTargetPortDetermination && (Math.abs(dx) < 0.1d || Math.abs(dy) < 0.1d)) {
			byte direction;
			if (Math.abs(dx) > Math.abs(dy)) {
				direction = (byte) (dx > 0 ? 1 : 3);
			} else {
				direction = (byte) (dy > 0 ? 2 : 0);
			}
            GraphFlags flags = pE.getOwnerGraph();
			// The new edge is locked while the target's edges are counted and unlocked right
			// afterwards.
			flags.lock(pE);
			int cnt = direction >= 0 ? countFacingSegments(direction, nr) : 0;
			flags.unlock(pE);
			if (cnt == 0) {
				return getTargetPortOffset(ctrl, target, x, y);
			}
            x = pX - nr.getCenterX();
            y = pY - nr.getCenterY();
            return new Point2(x, y);
		} else {
			return getTargetPortOffset(ctrl, target, x, y);
		}
	}

    /**
     * Creates the new Edge instance.
     * The {@link EdgeRealizer} offsets are set in an extra method, so subclasses doe not need to worry about them here.
     * Default implementation creates a new Edge by {@link Graph2D#createEdge(Node, Node, EdgeRealizer) delegating} to the graph,
     * or to the constraint solver if the end nodes belong to another graph.
     * @param graph2D the underlying rendered-model to be used.
     * @param source the determined edge source node.
     * @param target the determined edge target node.
     * @param dummyER the edge-realizer with collected informations.
     * @return a new Edge
     */
    protected Edge createEdge(Graph2D graph2D, Node source, Node target, EdgeRealizer dummyER)
    {
		// An end node that belongs to another graph than the rendered one is connected through the
		// constraint solver, inside an edit bracket that is closed even on failure. Without a
		// solver the graph creates the edge directly.
		if (graph2D != source.getGraph() || graph2D != target.getGraph()) {
			ConstraintSolver cs = graph2D.getConstraintSolver();
			if (cs != null) {
				// The realizer is applied inside the same edit as the edge creation.
				graph2D.beginEdit();
				try {
					Edge newEdge = cs.createEdge(source, target);
					graph2D.setRealizer(newEdge, dummyER);
					return newEdge;
				} finally {
					graph2D.endEdit();
				}
			}
		}
        return graph2D.createEdge(source, target, dummyER);
    }

    /**
     * Returns true when the release should add a bend rather than connect. Empty space (null
     * target) always means a bend. On a group node, the first label connects when label connecting
     * is enabled. A point deeper inside than the border width means a bend, so with x=0, width=100
     * and a border of 10, x=50 adds a bend while x=5 connects. Any other non-null target connects.
     */
    protected boolean acceptBend(Node source, Node target, double x, double y)
	{
    	if (target == null) {
    		return true;
    	}
        ConstraintSolver cs = ConstraintSolver.find(getGraph2D());
        if (cs != null) {
        	NodeRealizer nr = getGraph2D().getRealizer(target);
        	if (cs.isGroupNode(target)) {
				if (isConnectOnGroupNodeLabelEnabled())
				{
					Cursor2 lc = createLabelHitInfo(x, y).nodeLabelHits();
					for (; lc.ok(); lc.next()) {
	     				NodeLabel nl = (NodeLabel)lc.current();
	     				if (nl.getNode() == target && nr.getLabel(0) == nl) {
	     					return false;
	     				}
					}
				}
				int bw = getGroupBorderWidth();
				if (!(x < nr.getX() + bw || x > nr.getX() + nr.getWidth() - bw || y < nr.getY() + bw || y > nr.getY() + nr.getHeight() - bw)) {
        			return true;
        		}
        	}
        }
		// Target is non-null here, so this always returns false.
		return target == null;
	}

	public void mouseDraggedLeft(double x, double y)
    {
        if (!edgeCreating) {
            return;
        }

        // The newer of the last drag and move events carries the current modifier state. A
        // key-triggered replay only updates one of the two.
        MouseEvent source = lastDragEvent;
		if (lastDragEvent != null && lastMoveEvent != null && lastMoveEvent.getWhen() > lastDragEvent.getWhen()) {
			source = lastMoveEvent;
		}

		boolean currentFirstSegmentVertical = this.firstSegmentVertical;
		if (source != null && this.modifierPressed != isModifierPressed(source)) {
			this.modifierPressed = !this.modifierPressed;
			// Toggling the modifier while exactly one bend exists flips the orientation of the
			// first segment.
			if (this.modifierPressed && getDummyEdgeRealizer().bendCount() == 1) {
				this.firstSegmentVertical = !this.firstSegmentVertical;
			}
		}
		// Within 200 ms of the press, and before a second bend exists, the first-segment
		// orientation keeps following the initial drag direction.
		if (getDummyEdgeRealizer().bendCount() < 2 && isOrthogonalEdgeCreation() && this.lastPressEvent != null && source != null && this.lastPressEvent.getWhen() + 200 > source.getWhen()) {
			this.firstSegmentVertical = isFirstSegmentVertical(source.getX() - this.lastPressEvent.getX(), source.getY() - this.lastPressEvent.getY(), this.sourceNode);
		}

        Graph2D graph2D = getGraph2D();

		Point2D.Double targetPoint = new Point2D.Double(x, y);

		Node hitNode = this.determineHitNode(graph2D, targetPoint.x, targetPoint.y);
        // check if mouse was moved outside of source node
        if (hitNode != sourceNode)
        {
            targetChanged = true;
        }

        // check if we are on an operational port and react appropriately
        boolean hasPorts = hasPorts(graph2D, hitNode);

    	this.indicatedTargetNode = null;
    	this.indicatedTargetPort = null;
        // The target is only indicated when a release here would connect rather than add a bend,
        // and only once the mouse has left the source or the edge is a selfloop.
        if (this.indicatingTargetNode && (this.targetChanged || this.targetOnSource)
        		&& !acceptBend(sourceNode, hitNode, x, y) && acceptTargetNode(hitNode, targetPoint.x, targetPoint.y)) {
        	this.indicatedTargetNode = hitNode;
    		if (hasPorts) {
	            // we are on an operational port
	            this.indicatedTargetPort = getTargetNodePort(hitNode, x, y);
		        if (!acceptTargetNodePort(this.indicatedTargetNode, this.indicatedTargetPort, x, y)) {
            		this.indicatedTargetNode = null;
            		this.indicatedTargetPort = null;
            	}
	        }
        }

		targetPoint.x = getGridX(targetPoint.x);
		targetPoint.y = getGridY(targetPoint.y);
        EdgeRealizer dummyER = getDummyEdgeRealizer();
        this.snapPoint(targetPoint, dummyER, isDisableSnappingPressed());

        // check if the mouse is back on the source node - 
        // then the dummy edge becomes a selfloop at the source dummy
		if (hitNode == sourceNode && this.selfloopAllowed && (!hasPorts || this.indicatedTargetPort != null)) {
			if (!sourceDummyAttached) {
				sourceDummyAttached = true;
				// just re-add the same edge using the source dummy node
				// for source and target
				if (dummyER.bendCount() == dummyER.getMinBendCount())
				{
					dummyDrawable.removeEdge(dummyEdge);
				    dummyEdge = dummyDrawable.addEdge(sourceDummyNode, sourceDummyNode, dummyER);
				    targetOnSource = true;
					if (hasPorts && this.indicatedTargetPort != null) {
						RA sourceAttachment = dummyDrawable.getRealizer(sourceDummyNode).getPort(RA.indexInOwner(this.indicatedTargetPort));
						sourceAttachment.applySource(dummyER);
					}
				}
			} else if (targetOnSource && hasPorts) {
				RA sourceAttachment = dummyDrawable.getRealizer(sourceDummyNode).getPort(RA.indexInOwner(this.indicatedTargetPort));
				sourceAttachment.applySource(dummyER);
			}
		} else if (this.sourceDummyAttached) {
			this.sourceDummyAttached = false;
            // When the loop is left, the edge goes back to the target dummy. Its bends are
            // cleared, and the loop's target port and target point are reset, so nothing of the
            // loop carries over.
            if (this.targetOnSource) {
                dummyDrawable.removeEdge(dummyEdge);
				dummyER.clearBends();
                dummyEdge = dummyDrawable.addEdge(sourceDummyNode, targetDummyNode, dummyER);
                targetOnSource = false;
				RA.applyTarget(null, dummyER); // detach the target port
				dummyER.setTargetPoint(Point2.ZERO); // reset the target point
            }
		}

        // just move dummy edge end point
        NodeRealizer dummyNR = dummyDrawable.getRealizer(targetDummyNode);
        dummyNR.setCenter(targetPoint.x, targetPoint.y);

        // adjust dummyEdge end point
        updateDummyEdgeEnd(targetPoint);

        this.edgeMoved(targetPoint.x, targetPoint.y);

		// renew the snap pair of the last bend
		if ((this.firstSegmentVertical != currentFirstSegmentVertical || this.pendingSnapBend == null) && getSnapContext().isActive()) {
			getSnapContext().removeSnapPair(pendingSnapBend);
			this.pendingSnapBend = null;
			Bend last = getDummyEdgeRealizer().lastBend();
			if (last != null) {
				Point2 p = getSnapContext().getAnchor();
				double dx = x - p.x;
				double dy = y - p.y;
				// p1 is the snap anchor shifted by the grid and snap correction applied to the
				// mouse point.
				Point2 p1 = new Point2(targetPoint.x - dx, targetPoint.y - dy);
				boolean xBend = !this.firstSegmentVertical;
				Point2 p2 = xBend ? new Point2(p1.getX(), last.getY()) : new Point2(last.getX(), p1.getY());
				SnapManager.BendPoint bp1 =  new SnapManager.BendPoint(null, p2, xBend ? (byte) 1 : (byte) 2);
				SnapManager.BendPoint bp2 =  new SnapManager.BendPoint(null, p1, (byte) 3);
				this.pendingSnapBend = getSnapContext().createSnapPair(bp1, bp2);
			}
			getSnapContext().finish();
    	}
        view.updateView();
    }

	/**
	 * Picks the orientation of the first segment from the initial drag vector. If no existing edge
	 * meets the source in the dominant drag direction, the dominant axis wins; otherwise the
	 * result is inverted. A drag of (30,5) gives direction 1: with no such edges the first segment
	 * is not vertical, with at least one it is. Equal components fall to the y branch and both
	 * comparisons return false.
	 */
	protected boolean isFirstSegmentVertical(int xBias, int yBias, Node source) {
		int dir;
		if (Math.abs(xBias) > Math.abs(yBias)) {
			dir = xBias > 0 ? 1 : 3;
		} else {
			dir = yBias > 0 ? 2 : 0;
		}
		if (countFacingSegments((byte) dir, getGraph2D().getRealizer(source)) == 0) {
            return Math.abs(yBias) > Math.abs(xBias);
		} else {
			return Math.abs(xBias) > Math.abs(yBias);
		}
	}

	/**
	 * @param targetPoint the (grid corrected) new end point of the edge
	 * @param er the temporary edge realizer
	 * @return true if the point has been adjusted, false otherwise
	 */
	private boolean snapPoint(final Point2D.Double targetPoint, EdgeRealizer er, boolean disableSnapping) {
		if (disableSnapping) {
			getSnapContext().finish();
			return false;
		}
		if (getSnapContext().isActive()) {
			Point2 p1 = new Point2(targetPoint.x, targetPoint.y);
			Point2 p2 = getSnapContext().snapMouse(p1);
			targetPoint.x = p2.x;
			targetPoint.y = p2.y;
			// This compares references, so any new instance returned by snapMouse counts as
			// snapped, even with unchanged coordinates.
			return p1 != p2;
		}
		if (this.snapToOrthogonalSegmentsDistance > 0 && !isOrthogonalEdgeCreation()) {
			double x = 0;
			double y = 0;
			if (er.bendCount() > 0) {
				x = er.lastBend().getX();
				y = er.lastBend().getY();
			} else {
				Point2 p = ((Graph2D) er.getEdge().getOwnerGraph()).getSourcePointAbs(er.getEdge());
				x = p.x;
				y = p.y;
			}
			final double dx = Math.abs(targetPoint.x - x);
			final double dy = Math.abs(targetPoint.y - y);
			boolean snapX = false;
			boolean snapY = false;
			// Only the axis with the smaller delta to the previous point snaps, so the segment
			// becomes horizontal or vertical. The distance is scaled by zoom into screen units. At
			// zoom 2 and a threshold of 10, dx=4 gives 8 and snaps, while dx=6 gives 12 and does
			// not.
			if (dx < dy) {
				if (dx * this.view.getZoom() < this.snapToOrthogonalSegmentsDistance) {
					targetPoint.x = x;
					snapX = true;
				}
			} else if (dy * this.view.getZoom() < this.snapToOrthogonalSegmentsDistance) {
				targetPoint.y = y;
				snapY = true;
			}
			// Node-center snapping applies only on an axis that has not snapped yet. It compares
			// the world-coordinate distance directly against the same threshold, without zoom.
			if (this.nodeCenterSnapping) {
				if (!snapX) {
					final NodeRealizer nr = findNearestByX(targetPoint.x, this.snapCandidatesX);
					if (nr != null && Math.abs(nr.getCenterX() - targetPoint.x) < this.snapToOrthogonalSegmentsDistance) {
						targetPoint.x = nr.getCenterX();
						snapX = true;
					}
				}
				if (!snapY) {
					final NodeRealizer nr = findNearestByY(targetPoint.y, this.snapCandidatesY);
					if (nr != null && Math.abs(nr.getCenterY() - targetPoint.y) < this.snapToOrthogonalSegmentsDistance) {
						targetPoint.y = nr.getCenterY();
						snapY = true;
					}
				}
			}
			return snapX || snapY;
		}
		return false;
	}

	private void updateDummyEdgeEnd(final Point2D.Double targetPoint) {
		snapLastBend(targetPoint.x, targetPoint.y, getDummyEdgeRealizer());
	}

	protected Node determineHitNode(final Graph2D graph2D, final double x, final double y) {
		if (graph2D.getRealizer(sourceNode).contains(x, y)) {
        	return sourceNode;
        }
		return getTargetNode(x, y);
	}

    public void mouseMoved(double x, double y)
    {
		mouseDraggedLeft(x, y);
    }

    /**
     * Also resets idle and edgeCreating, so the next press starts a new creation.
     */
    public void reactivateParent()
    {
        removeListeners();
        edgeCreating = false;
		idle=true;
		snapCandidatesX = snapCandidatesY = null;
        super.reactivateParent();
    }

    /**
     * Returns whether edges are created with orthogonal segments.
     * The default setting is <code>false</code>.
     * @see #setOrthogonalEdgeCreation(boolean)
     */
    public boolean isOrthogonalEdgeCreation()
    {
        return orthogonalEdgeCreation;
    }

    /**
     * Changes whether edges are created with orthogonal segments.
     * The default setting is <code>false</code>.
     * @see #isOrthogonalEdgeCreation()
     */
    public void setOrthogonalEdgeCreation(boolean orthogonalEdgeCreation)
    {
        this.orthogonalEdgeCreation = orthogonalEdgeCreation;
    }

	/**
	 * Returns whether edge creation is canceled when the left mouse button is released
	 * before the mouse has left the source node and no bend is created.
	 * @see #mouseReleasedRight(double, double)
	 * @see #cancelEdgeCreation()
	 */
	public boolean isEarlyEdgeCancelingEnabled()
	{
		return earlyEdgeCanceling;
	}

	/**
	 * @see #isEarlyEdgeCancelingEnabled() 
	 */
	public void setEarlyEdgeCancelingEnabled(boolean earlyEdgeCancelingEnabled)
	{
		this.earlyEdgeCanceling = earlyEdgeCancelingEnabled;            
	}

    /**
     * If using Group Nodes, this is the width of the clickable group node border (default = 10).
     * Edges dragged over this border are allowed to be created, 
     * while edges dragged into the group node interior will be denied.
     * @see #getGroupBorderWidth()
     * @see #setConnectOnGroupNodeLabelEnabled(boolean)
     */
    public void setGroupBorderWidth(int groupBordeWidth)
    {
        this.groupBorderWidth = groupBordeWidth;
    }

    /**
     * Returns the width of the group node border that allows edge creation onto the group node.
     * @see #setGroupBorderWidth(int) 
     */
    public int getGroupBorderWidth()
    {
        return groupBorderWidth;
    }
	
	/**
	 * For group nodes this property specifies whether an edge can be connected to the group node
	 * by releasing the mouse on its first label. Default true.
	 * When switched off connecting is only possible on the border related to
	 * {@link #setGroupBorderWidth(int)}.
	 */
	public boolean isConnectOnGroupNodeLabelEnabled() {
		return connectOnGroupNodeLabel;
	}

	public void setConnectOnGroupNodeLabelEnabled(boolean connectOnGroupNodeLabelEnabled) {
		this.connectOnGroupNodeLabel = connectOnGroupNodeLabelEnabled;
	}

	/**
	 * Returns the hit-info used to determine the labels at the given location.
	 */
	protected HitSelection createLabelHitInfo(double x, double y) {
		return view.getHitInfo(x, y, 16, false);
	}

	/**
     * Returns a rectangle that marks the relevant area to be indicated at the given
     * node realizer when using the default-drawable.
	 * Default implemenaion returns a rectangle with dimension
	 * <br>(x-10, y-10, width+20, height+20)
     */
	protected Rectangle2D getTargetNodeIndicatorBounds(NodeRealizer nr)
	{
		// A 10-unit margin on each side, so a node of width 40 gives an indicator of width 60.
		return new Rectangle2D.Double(nr.getX()-10, nr.getY()-10, nr.getWidth()+20, nr.getHeight()+20);
	}

	/**
	 * Draws the target node indicator for the given node realizer.
	 * Is called in {@link IndicatorView#paint(Graphics2D)}.
	 * <br>
	 * Default implemenation is a wrapper for {@link IndicatorRenderer#paintNodeIndicator(java.awt.Graphics2D, NodeRealizer)}.
	 * @param g the graphics to be used for painting the operation
	 * @param nr the node realizer being selected target node.
	 */
	protected void drawTargetNodeIndicator(Graphics2D g, NodeRealizer nr)
	{
		IndicatorRenderer.paintNodeIndicator(g, nr);
	}

	/**
	 * Draws the target port indicator for the currently indicated node port.
	 * <br>
	 * Default implemenation is a wrapper for {@link IndicatorRenderer#paintRect(Graphics2D, int, int, int, int)}.
	 * @param g the graphics to be used for painting the operation
	 */
	protected void drawTargetPortIndicator(Graphics2D g, RA port)
	{
		NodeRectangle nr = indicatedTargetPort.getBounds();
		// Position is rounded down and size rounded up to whole pixels.
		IndicatorRenderer.paintRect(g, (int)Math.floor(nr.getX()), (int)Math.floor(nr.getY()), (int)Math.ceil(nr.getWidth()), (int)Math.ceil(nr.getHeight()));
	}

	/**
	 * Callback invoked when the end point of the currently created edge has been moved to a new location.
	 * Default implementation does nothing.
	 */
	protected void edgeMoved(double x, double y) {}

	/**
	 * Aligns the last bend of the edge orthogonally to its predecessor, or creates a first bend.
	 */
	private void snapLastBend(double pX, double pY, EdgeRealizer erDummy)
	{
		// In orthogonal mode this keeps every dummy-edge segment axis-parallel. It creates the
		// first corner bend when none exists, a new corner after the bend of a release (an even
		// bend count), and otherwise moves only the last bend, the corner. With no
		// bends and firstSegmentVertical set, a source port at (0,0) and an end at (50,30) give a
		// bend at (50,0); with the flag cleared the bend goes to (0,30).
		if (!isOrthogonalEdgeCreation()) {
			return;
		}
		final Point2D.Double targetPoint = new  Point2D.Double(pX, pY);
		if (erDummy.bendCount() == 0) {
        	NodeRealizer sourceNR = erDummy.getSourceRealizer();
			double sourceX = erDummy.getSourcePort().getX(sourceNR);
			double sourceY = erDummy.getSourcePort().getY(sourceNR);
			double dx = targetPoint.x - sourceX;
			double dy = targetPoint.y - sourceY;
			if (this.firstSegmentVertical) {
				targetPoint.x = sourceX + dx;
				targetPoint.y = sourceY;
			} else {
				targetPoint.x = sourceX;
				targetPoint.y = sourceY + dy;
			}
			// No bend is created when the end point already lies on the chosen axis through the
			// source port, because a corner there would add nothing.
			if (pX == targetPoint.x && pY == targetPoint.y)
			{
				return;
			}
			erDummy.createBend(targetPoint.x, targetPoint.y, erDummy.lastBend(), 0);
			return;
		}

		double sourceX;
		double sourceY;
		Bend last = erDummy.lastBend();
		// The bend of a release stays where it was put: the corner follows it.
		boolean corner = erDummy.bendCount() % 2 == 0;
		if (erDummy.bendCount() > 1) {
			Point2 point = erDummy.getPoint(erDummy.bendCount() - (corner ? 1 : 2));
			sourceX = point.x;
			sourceY = point.y;
		} else {
        	NodeRealizer sourceNR = erDummy.getSourceRealizer();
			sourceX = erDummy.getSourcePort().getX(sourceNR);
			sourceY = erDummy.getSourcePort().getY(sourceNR);
		}
		double dx = targetPoint.x - sourceX;
		double dy = targetPoint.y - sourceY;
		// With one bend or more the choice is the opposite of the zero-bend case. The corner is the
		// last of an odd number of bends, so its leg from the bend (or source port) before it keeps
		// the orientation of the single corner's leg from the source port, and the orientations of
		// the segments keep alternating.
		if (!this.firstSegmentVertical) {
			targetPoint.x = sourceX + dx;
			targetPoint.y = sourceY;
		} else {
			targetPoint.x = sourceX;
			targetPoint.y = sourceY + dy;
		}
		if (corner) {
			erDummy.appendBend(targetPoint.x, targetPoint.y);
		} else {
			last.setLocation(targetPoint.x, targetPoint.y);
		}
	}

	private boolean isDisableSnappingPressed() {
		boolean disable = false;
		// Reads the modifier from the newer of the last drag and move events. When either is
		// missing the result is false.
		if (lastMoveEvent != null && lastDragEvent != null) {
			if (lastDragEvent.getWhen() > lastMoveEvent.getWhen()) {
				disable = isDisableSnappingModifierPressed(lastDragEvent);
				return disable;
			}
			disable = isDisableSnappingModifierPressed(lastMoveEvent);
		}
		return disable;
	}

	/**
	 * Callback that will be invoked when edge has been created with the specified edge instance.
	 * This default implementation applies the source and target node ports to the new edge
	 * if the mode is node-port aware.
	 */
    protected void edgeCreated(Edge newEdge)
    {
    	// Null ports are applied as well, which leaves the edge without a source or target port.
    	if (isNodePortAware()) {
	        EdgeRealizer er = view.getGraph2D().getRealizer(newEdge);
			RA.applySource(this.sourceNodePort, er);
			RA.applyTarget(this.targetNodePort, er);
    	}
    }

	/**
	 * This method should be called if an edge creation procedure is canceled by the user or system.
	 * Default implementation discards the draw of a current edge
	 * (i.e. visually deletes the new edge from the view), removes
	 * required key listeners, and resets internal information such
	 * as the edgeCreating boolean flag.
	 */
	protected void cancelEdgeCreation() {
		// Clears snap state, dummies and listeners before handing control back to the parent mode.
		getSnapContext().reset();
		snapCandidatesX = snapCandidatesY = null;
		dummyDrawable.clear();
		indicatedTargetNode = null;
		removeListeners();
		getGraph2D().setMode((byte) 0);
		view.setDrawingMode(0);
		view.removeDrawable(dummyDrawable);
		view.updateView();
		setEditing(false);
		reactivateParent();
	}

	/**
	 * Callback that gets called when edge creation started on a not accepted {@link #getSourceNode(double, double) source-node}.
	 * Default implementation just calls {@link #reactivateParent()}.
	 */
	protected void sourceNodeDeclined(Node sourceNode, double x, double y) {
		reactivateParent();
	}

	/**
	 * Determines whether or not the given source-node instance should be accepted by this edge-creation-mode. This
	 * instance already has been determined via {@link #getSourceNode(double, double)}.
	 * Default implementation always returns <code>true</code>.
	 * @param source the edge source node to check
	 * @param x the x-coordinate in world coordinates
	 * @param y the y-coordinate in world coordinates
	 */
	public boolean acceptSourceNode(Node source, double x, double y) {
		return true;
	}

	/**
	 * Callback that gets called when edge creation started on a not accepted {@link #getSourceNodePort(Node, double, double) node-port}.
	 * Default implementation just calls {@link #reactivateParent()}.
	 */
	protected void sourceNodePortDeclined(Node sourceNode, RA port, double x, double y) {
		reactivateParent();
	}

	/**
	 * Determines whether or not the given source-node-port instance should be accepted by this edge-creation-mode. This
	 * instance already has been determined via {@link #getSourceNodePort(Node, double, double)}.
	 * Default implementation always returns <code>true</code>.
	 * @param sourceNode the source-node
	 * @param port the node port to check
	 * @param x the x-coordinate in world coordinates
	 * @param y the y-coordinate in world coordinates
	 */
	protected boolean acceptSourceNodePort(Node sourceNode, RA port, double x, double y) {
		return true;
	}

	/**
	 * Callback that gets called when edge creation ended with a not accepted {@link #getTargetNode(double, double) target-node}.
	 * Default implementation does nothing.
	 */
	protected void targetNodeDeclined(Node targetNode, double x, double y) {
	}

	/**
	 * Determines whether or not the given target-node instance should be accepted by this edge-creation-mode. This
	 * instance already has been determined via {@link #getTargetNode(double, double)}.
	 * Default implementation always returns <code>true</code>.
	 * @param targetNode the edge target node to check
	 * @param x the x-coordinate in world coordinates
	 * @param y the y-coordinate in world coordinates
	 */
	protected boolean acceptTargetNode(Node targetNode, double x, double y) {
		return true;
	}

	/**
	 * Callback that gets called when edge creation ended with a not accepted {@link #getTargetNodePort(Node, double, double) node-port}.
	 * Default implementation does nothing.
	 */
	protected void targetNodePortDeclined(Node targetNode, RA port, double x, double y) {
	}

	/**
	 * @see #acceptSourceNodePort(Node, NodePort, double, double)  
	 */
	protected boolean acceptTargetNodePort(Node targetNode, RA port, double x, double y) {
		return true;
	}

	/**
	 * Returns the key code that cancels the edge creation.
	 */
	public int getCancelKeyCode()
	{
		return cancelKeyCode;
	}

	/**
	 * @param cancelKeyCode key code which is a key constant from {@link KeyEvent}.
	 */
	public void setCancelKeyCode(int cancelKeyCode)
	{
		this.cancelKeyCode = cancelKeyCode;
	}

	/**
	 * Cancel the current editing operation.
	 * @throws UnsupportedOperationException if the current mode does not support canceling
	 */
	public void cancelEditing() throws UnsupportedOperationException {
		if (isEditing()) {
			cancelEdgeCreation();
		}
	}

	/**
	 * Remove all listeners used for canceling edge creation and detecting graph changes. 
	 */
 	private void removeListeners()
 	{
 		if (cancelKeyListener != null) {
			view.getCanvasComponent().removeKeyListener(cancelKeyListener);
			cancelKeyListener = null;
		}
		if (this.graphListener != null)
		{
			getGraph2D().removeGraphListener(graphListener);
			this.graphListener = null;
		}
		view.removePropertyChangeListener("Graph2D", this.viewPropertyListener);
	}

	void setMousePressed(boolean mousePressed) {
		this.leftPressed = mousePressed;
	}

	/** Same as {@link #setMousePressed}, for drop support. */
	public void setAccepting(boolean accepting) {
		setMousePressed(accepting);
	}

	/**
	 * Internal Drawable which draws the dummy edge and the target indicators.
	 */
	static class IndicatorView extends Graph2D implements Highlight {
		private final EdgeCreationMode outer;

		IndicatorView(final EdgeCreationMode pEdgeCreationMode) {
			this.outer = pEdgeCreationMode;
		}

		/**
		 * Paints the dummy edge and, if enabled, the indicator of the target port or target node.
		 */
		public void paint(final Graphics2D g) {
			// A port indicator takes precedence over the node indicator.
			getRealizer(getHighlightedEdge()).paint(g);
			if (this.outer.indicatingTargetNode) {
				if (this.outer.isNodePortAware() && this.outer.indicatedTargetPort != null) {
					this.outer.drawTargetPortIndicator(g, this.outer.indicatedTargetPort);
					return;
				}
				if (this.outer.indicatedTargetNode != null) {
					this.outer.drawTargetNodeIndicator(g, this.outer.getGraph2D().getRealizer(this.outer.indicatedTargetNode));
				}
			}
		}

		/**
		 * Records the bound of the contained edge and the target indicators.
		 */
		public Rectangle getBounds() {
			// The indicator areas are added so that repaint regions also cover the highlight drawn
			// outside the edge.
			Rectangle bounds = getContentBounds();
			if (this.outer.indicatingTargetNode) {
				if (this.outer.indicatedTargetNode != null) {
					NodeRealizer nr = this.outer.getGraph2D().getRealizer(this.outer.indicatedTargetNode);
					bounds = bounds.union(this.outer.getTargetNodeIndicatorBounds(nr).getBounds()).getBounds();
				}
				if (this.outer.isNodePortAware() && this.outer.indicatedTargetPort != null) {
					NodeRectangle nr = this.outer.indicatedTargetPort.getBounds();
					bounds.add(nr.getX(), nr.getY());
					bounds.add(nr.getX() + nr.getWidth(), nr.getY() + nr.getHeight());
				}
			}
			return bounds;
		}
	}
}
