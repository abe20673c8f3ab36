package dalrarel.A.J;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeList;
import dalrarel.graph.util.Converter;
import dalrarel.graph.geom.Point2;
import dalrarel.view.realizer.AutoBoundsAware;
import dalrarel.view.realizer.AutoBoundsFeature;
import dalrarel.A.J.A.T;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.view.realizer.FeatureFactories;
import dalrarel.A.J.realizer.NodePairRealizer;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.DropStateBase;
import dalrarel.dropsupport.EdgeCreationMode;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.Graph2DRenderer;
import dalrarel.dropsupport.Highlight;
import dalrarel.dropsupport.HitSelection;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.OrderedGraph2DRenderer;
import dalrarel.dropsupport.ProxyNodeRealizer;

/**
 * This class adds drop support for JComponents containing a CanvasView.
 * Specifically, it allows drop of objects with the node flavor and
 * the edge flavor respectively.
 */
public class j {
  /**
   * This property can be used to obtain the multiplexing DropTarget member
   * associated with a container.
   */
  private static final String MULTIPLEXER_KEY =
          "com.yworks.DropSupport.Multiplexer";

  /**
   * Client property of the view that decides whether the mouse location
   * of a node drop is recorded for splitting an edge.
   */
  private static final String SPLIT_AT_MOUSE_KEY =
          "com.yworks.DropSupport.splitAtMouseLocation";

  /**
   * Property key for storing an internally determined mouse cursor location.
   *
   * @see j#setMouseLocation
   */
  private static final String MOUSE_LOCATION_KEY =
          "com.yworks.DropSupport.mouseLocation";
  /**
   * Indicates if it is possible to display an image while dragging a NodeRealizer.
   */
  final static boolean imageDragEnabled = ToolkitSupport.isImageDragAllowed();
  /**
   * This contains an 1/1 pixel image for the dragging operation.
   */
  static BufferedImage dragImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
  /**
   * The anchor of <code>dragImage</code>.
   */
  static Point dragImageOffset = new Point(0, 0);

  /**
   * Maps ids to dragged realizers.
   */
  private HashMap pendingTransfers = new HashMap();
  /**
   * Counter for ids.
   */
  private long transferCounter;

  /**
   * The realizer currently dragged, i.e. the object on which the drag
   * operation has been started.
   */
  Object transferSource;

  /**
   * Splits edges for dropped nodes.
   */
  private NodeSplitter nodeSplitter;

  /**
   * If dropped nodes split edges.
   */
  private boolean defaultSplitMode;

  /**
   * If node dropping is currently enabled.
   */
  boolean nodeDropEnabled;
  /**
   * If edge dropping is currently enabled.
   */
  boolean edgeDropEnabled;

  /**
   * The listener that currently receives the drop events of the multiplexing
   * drop target. It is set when a drag enters (or when a drag for unspecified
   * data is started) and cleared on drop, or on exit when it was chosen on enter.
   */
  DropTargetListener activeListener;

  /**
   * If a node drop uses the drop state to split the edge at the mouse location.
   *
   * @see #setMouseLocationEnabled
   */
  private boolean mouseLocationEnabled;

  /**
   * Generic drop state object, created on demand.
   *
   * @see #getDropState()
   */
  private DropState dropState;

  /**
   * The delegate to use for edge drop operations.
   */
  private DropFilter nodeDropHandler;

  /**
   * The delegate to use for node drop operations.
   */
  private DropFilter edgeDropHandler;

  /**
   * DataFlavor for node drop.
   */
  private static final DataFlavor nodeFlavor =
          new DataFlavor(j.nodeHolderClass == null ? (j.nodeHolderClass = loadClass("dalrarel.A.J.j$_L")) : j.nodeHolderClass, "Node");
  /**
   * DataFlavor for edge drop.
   */
  private static final DataFlavor edgeFlavor =
          new DataFlavor(j.edgeHolderClass == null ? (j.edgeHolderClass = loadClass("dalrarel.A.J.j$_E")) : j.edgeHolderClass, "Edge");
  /**
   * DataFlavor for transferring uknown data.
   */
  private static final DataFlavor dataFlavor =
          new DataFlavor(j.dataHolderClass == null ? (j.dataHolderClass = loadClass("dalrarel.A.J.j$_G")) : j.dataHolderClass, "Data");

  /**
   * Dynamic reference to the nested node holder class.
   */
  static Class nodeHolderClass;
  /**
   * Dynamic reference to the nested edge holder class.
   */
  static Class edgeHolderClass;
  /**
   * Dynamic reference to the nested data holder class.
   */
  static Class dataHolderClass;
  /**
   * Dynamic reference to DropTargetDragEvent class.
   */
  static Class dropTargetDragEventClass;


  /**
   * Constructor
   */
  public j() {
    // The splitter starts disabled and without a view. It is attached to a view when a node drag
    // enters with split mode on.
    nodeSplitter = new NodeSplitter(null);
    nodeSplitter.setEnabled(false);

    nodeDropEnabled = true;


    // The handler named for nodes is an EdgeDropHandler, and the one named for edges is a
    // NodeDropHandler. The listeners use them accordingly.
    nodeDropHandler = new EdgeDropHandler();

    edgeDropHandler = new NodeDropHandler();
  }

  /**
   * Factory method for a new {@link DropState} instance.
   * @return a new drop state instance.
   */
  protected DropState createDropState() {
    return new DropState();
  }

  /**
   * Obtains the current state object. Lazily creates a new instance if
   * necessary.
   *
   * @return the current DropState instance.
   */
  public DropState getDropState() {
    if (dropState == null) {
      dropState = createDropState();
    }
    return dropState;
  }

  /**
   * Sets a drop manager instance. If this is set to <code>null</code>,
   * {@link #getDropState()} creates a new object when it is queried the next time.
   *
   * @param state a new DropState instance.
   */
  public void setDropState(DropState state) {
    this.dropState = state;
  }

  /**
   * Convenience constructor. This is equivalent to
   * the default constructor and a call to
   * {@link #enableDropSupport(CanvasView)}.
   *
   * @see #enableDropSupport
   * @param view the view for which drop support shall be enabled.
   */
  public j(Canvas view) {
    this();
    enableDropSupport(view);
  }

  /**
   * Starts a drag operation for an unspecified data object.
   *
   * @param source the drag source.
   * @param activeListener the drop target listener that is the target of this drag operation.
   * @param e the given drag gesture event.
   * @param pendingCursor the current drag cursor
   */
  public void startDrag(DragSource source, final DropTargetListener activeListener, final DragGestureEvent e, Cursor pendingCursor) {
    this.activeListener = activeListener;
    // check whether drag image is supported.
    if (imageDragEnabled && DragSource.isDragImageSupported()) {
      source.startDrag(e, pendingCursor, dragImage, dragImageOffset,
              new DataTransferable(new _G()), new JClosure(this));
    } else {
      source.startDrag(e, pendingCursor, new DataTransferable(new _G()),
              new JClosure2(this));
    }
  }

  /**
   * Starts a drag operation for a NodeRealizer.
   *
   * @param source        the drag source.
   * @param draggedNode   the node realizer that is to be dragged.
   * @param e             the given drag gesture event.
   * @param pendingCursor the current drag cursor
   */
  public void startNodeDrag(DragSource source, NodeRealizer draggedNode, DragGestureEvent e, Cursor pendingCursor) {
    transferSource = draggedNode;

    // check whether drag image is supported.
    if (imageDragEnabled && DragSource.isDragImageSupported()) {
      source.startDrag(e, pendingCursor, dragImage, dragImageOffset,
              createNodeTransferable(draggedNode), new JClosure3(this, draggedNode));
    } else {
      source.startDrag(e, pendingCursor, createNodeTransferable(draggedNode),
              new JClosure4(this, draggedNode));
    }

  }

  /**
   * Starts a drag operation for an EdgeRealizer.
   *
   * @param source    the drag source.
   * @param draggedEdge   the edge realizer that is to be dragged.
   * @param e             the given drag gesture event.
   * @param pendingCursor the current drag cursor
   */
  public void startEdgeDrag(DragSource source, EdgeRealizer draggedEdge, DragGestureEvent e, Cursor pendingCursor) {
    transferSource = draggedEdge;
    
    // check whether drag image is supported.
    if (imageDragEnabled && DragSource.isDragImageSupported()) {
      source.startDrag(e, pendingCursor, dragImage, dragImageOffset,
          createEdgeTransferable(draggedEdge), new JClosure5(this, draggedEdge));
    } else {
      source.startDrag(e, pendingCursor, createEdgeTransferable(draggedEdge),
          new JClosure6(this, draggedEdge));
    }

  }

  /**
   * Determines if {@link NodeSplitter} should be invoked for
   * node drag and drop.
   *
   * @return <code>true</code> if the {@link NodeSplitter} is enabled for drag and drop, <code>false</code> otherwise.
   * @see #setSplitOnDrop(boolean)
   */
  public boolean getSplitOnDrop() {
    return defaultSplitMode;
  }

  /**
   * Enables or disables node splitting for node drops.
   * On drop, a dropped node can either be plainly inserted
   * into the graph as an isolated node or it can be inserted
   * into an arbitrary edge at the drop location.
   *
   * @param splitOnDrop if node splitting for node drops shall be enabled.
   * @see #setMouseLocationEnabled(boolean)
   * @see #getSplitOnDrop()
   */
  public void setSplitOnDrop(boolean splitOnDrop) {
    this.defaultSplitMode = splitOnDrop;
  }

  /**
   * Determines if nodes can be dropped onto the canvas.
   *
   * @return if node dropping is currently enabled.
   * @see #setNodeDropEnabled(boolean)
   */
  public boolean getNodeDropEnabled() {
    return nodeDropEnabled;
  }

  /**
   * Enables or disables the dropping of nodes onto the canvas.
   * The default is <code>true</code>.
   *
   * @param enabled if node dropping shall be enabled.
   * @see #getNodeDropEnabled()
   */
  public void setNodeDropEnabled(boolean enabled) {
    this.nodeDropEnabled = enabled;
  }

  /**
   * Determines if edges can be dropped onto the canvas.
   *
   * @return if edge dropping is currently enabled.
   * @see #setEdgeDropEnabled(boolean)
   */
  public boolean getEdgeDropEnabled() {
    return edgeDropEnabled;
  }

  /**
   * Enables or disables the dropping of edges onto the canvas.
   * The default is <code>false</code>.
   *
   * @param enabled if edge dropping shall be enabled.
   * @see #getEdgeDropEnabled()
   */
  public void setEdgeDropEnabled(boolean enabled) {
    this.edgeDropEnabled = enabled;
  }

  /**
   * Returns the node splitter used by this drop support.
   *
   * @return the node splitter used by this drop support.
   */
  public NodeSplitter getNodeSplitter() {
    return nodeSplitter;
  }

  /**
   * Sets the node splitter used for node splitting during drop operations.
   *
   * @param nodeSplitter the node splitter.
   */
  public void setNodeSplitter(NodeSplitter nodeSplitter) {
    this.nodeSplitter = nodeSplitter;
  }

  /**
   * Retrieves the dropped node from the transferable.
   *
   * @param t the given transferable.
   * @return the dropped node.
   */
  NodeRealizer getNodeFromTransferable(final Transferable t) {
    NodeRealizer draggedNode = null;
    if (this.transferSource instanceof NodeRealizer) {
      draggedNode = (NodeRealizer) this.transferSource;
    }
    // A null transferable, for example when the reflective drag getter is unavailable, falls back
    // to the realizer recorded when the drag started.
    if (null == t) {
      return draggedNode;
    }
    try {
      _L nh = (_L) t.getTransferData(nodeFlavor);
      // A missing id makes get return null, and the following dereference throws. That
      // RuntimeException is caught below, so the result falls back to transferSource. A cleared
      // weak reference yields null instead.
      return (NodeRealizer) ((WeakReference) pendingTransfers.get(nh.transferId)).get();
    } catch (UnsupportedFlavorException e) {
      return draggedNode;
    } catch (IOException e) {
      return draggedNode;
    } catch (RuntimeException e) {
      return draggedNode;
    }
  }

  /**
   * Retrieves the dropped edge from the transferable.
   *
   * @param t the given transferable.
   * @return the dropped edge.
   */
  EdgeRealizer getEdgeFromTransferable(final Transferable t) {
    EdgeRealizer draggedEdge = null;
    if (this.transferSource instanceof EdgeRealizer) {
      draggedEdge = (EdgeRealizer)this.transferSource;
    }
    if (null == t) {
      return draggedEdge;
    }
    try {
      _E eh = (_E) t.getTransferData(edgeFlavor);
      // The same fallback as for nodes applies: an unknown id throws, and the catch below returns
      // the edge recorded when the drag started.
      return (EdgeRealizer) ((WeakReference) pendingTransfers.get(eh.transferId)).get();
    } catch (UnsupportedFlavorException e) {
      return draggedEdge;
    } catch (IOException e) {
      return draggedEdge;
    } catch (RuntimeException e) {
      return draggedEdge;
    }
  }

  /**
   * This method creates a drop target for the given view.
   * This method is similar to {@link #enableDropSupport(CanvasView)}.
   * But this method doesn't add any flavor specific drop target listeners to
   * the installed drop target.
   *
   * @param view The view to install the drop support on.
   * @see #enableDropSupport
   * @see #uninstallDropSupport(CanvasView)
   */
  public void installDropSupport(final Canvas view) {
    final JComponent component = view.getCanvasComponent();
    // Installs at most one multiplexer per component; repeated calls reuse the existing one.
    if (getMultiplexer(component) == null) {
      final DispatchListener multiplexer = new DispatchListener();
      new MultiplexedDropTarget(component, multiplexer);
      component.putClientProperty(MULTIPLEXER_KEY, multiplexer);
    }
  }

  /**
   * Reverses all action of {@link #installDropSupport(CanvasView)}.
   * After invoking this method, {@link #installDropSupport(CanvasView)}
   * has to be called to get things working again!
   *
   * @param view the view for which installed drop support should be removed.
   */
  public void uninstallDropSupport(final Canvas view) {
    final JComponent component = view.getCanvasComponent();
    final DispatchListener multiplexer = getMultiplexer(component);
    if (multiplexer != null) {
      multiplexer.clearFlavorListeners();
      component.putClientProperty(MULTIPLEXER_KEY, null);
      // The drop target is removed only when it is the multiplexing target, so a target installed
      // by other code stays in place.
      if (component.getDropTarget() instanceof MultiplexedDropTarget) {
        component.setDropTarget(null);
      }
    }
  }

  /**
   * This method creates a drop target and its affiliated
   * input listeners for the given view. The target
   * created by this method accepts the node and the edge flavor.
   *
   * @param view The view to install the drop support on.
   * @see #disableDropSupport(CanvasView)
   * @see #installDropSupport(CanvasView)
   */
  public void enableDropSupport(Canvas view) {
    setDropListener(view, nodeFlavor, new NodeDropListener(view));
    setDropListener(view, edgeFlavor, new EdgeDropListener(view));
  }

  /**
   * This method removes the node and edge drop listeners for the given view. This
   * method performs the opposite operation to {@link #enableDropSupport(CanvasView)}.
   *
   * @param view The view.
   */
  public void disableDropSupport(Canvas view) {
    setDropListener(view, nodeFlavor, null);
    setDropListener(view, edgeFlavor, null);
  }

  /**
   * This method associates the given drop target listener with
   * the given flavor. If the given flavor is supported, the
   * drop target listener is asked to handle the appropriate
   * visual event callbacks.
   *
   * @param view    The view which presents a drop target.
   * @param flavor  The DataFlavor associated with the given listener.
   * @param l       The drop target listener itself.
   * @see #enableDropSupport(CanvasView)
   * @see #removeDropListener(CanvasView, java.awt.datatransfer.DataFlavor)
   */
  public void setDropListener(Canvas view, DataFlavor flavor, DropTargetListener l) {
    final JComponent component = view.getCanvasComponent();
    DispatchListener multiplexer = getMultiplexer(component);
    // Removing a listener never installs drop support; only adding one installs it on demand.
    if (multiplexer == null && l != null) {
      installDropSupport(view);
      multiplexer = getMultiplexer(component);
    }
    if (multiplexer != null) {
      multiplexer.putFlavorListener(flavor, l);
    }
  }

  /**
   * This method removes all drop listeners for the given view associated
   * with the given data flavor. This method performs the opposite operation
   * to {@link #setDropListener(CanvasView, java.awt.datatransfer.DataFlavor, java.awt.dnd.DropTargetListener)}.
   *
   * @param view    The view that presents a drop target.
   * @param flavor  The DataFlavor associated with the given listener.
   * @see #disableDropSupport(CanvasView)
   * @see #setDropListener(CanvasView, java.awt.datatransfer.DataFlavor, java.awt.dnd.DropTargetListener)
   */
  public void removeDropListener(Canvas view, DataFlavor flavor) {
    setDropListener(view, flavor, null);
  }

  /**
   * Retrieves the drop handler that gets active when a node realizer is dragged
   * over a view.
   * It is used by the node drop listener to get the dragged node
   * from the transferable.
   *
   * @return the drop handler used by the node drop listener.
   */
  public DropFilter getEdgeDropHandler() {
    return edgeDropHandler;
  }

  /**
   * Sets the drop handler used by the node drop listener.
   * This drop handler is notified when a node realizer is dragged over a view.
   *
   * @param edgeDropHandler the drop handler used by the node drop listener.
   * @see #getEdgeDropHandler
   */
  public void setEdgeDropHandler(DropFilter edgeDropHandler) {
    if (null == edgeDropHandler) {
      throw new IllegalArgumentException("null");
    }
    this.edgeDropHandler = edgeDropHandler;
  }

  /**
   * Retrieves the drop handler that gets active when an edge realizer is dragged
   * over a view.
   * It is used by the edge drop listener to get the dragged edge
   * from the transferable.
   *
   * @return the drop handler used by the edge drop listener.
   */
  public DropFilter getNodeDropHandler() {
    return nodeDropHandler;
  }

  /**
   * Sets the drop handler used by the edge drop listener.
   * This drop handler is notified when an edge realizer is dragged over a view.
   *
   * @param nodeDropHandler the drop handler used by the edge drop listener.
   * @see #getNodeDropHandler
   */
  public void setNodeDropHandler(DropFilter nodeDropHandler) {
    if (null == nodeDropHandler) {
      throw new IllegalArgumentException("null");
    }
    this.nodeDropHandler = nodeDropHandler;
  }

  /**
   * This method retrieves the multiplexer drop target listener
   * that is associated with the given component.
   *
   * @param component The component to retrieve the multiplexer from.
   * @return The corresponding multiplexer if there is one.
   */
  private DispatchListener getMultiplexer(JComponent component) {
    return (DispatchListener) component.getClientProperty(MULTIPLEXER_KEY);
  }

  /**
   * Makes sure the canvas component has input focus.
   * <p>
   * The default implementation invokes {@link java.awt.Component#requestFocusInWindow()}
   * on the canvas component of the given view.
   * </p>
   *
   * @param view the view whose canvas is to be focused.
   */
  protected void requestCanvasFocus(Canvas view) {
    view.getCanvasComponent().requestFocusInWindow();
  }

  /**
   * Returns the outer bounds of the given node.
   *
   * @param node the node to obtain the outer bounds for.
   * @return the outer bounds of the given node.
   */
  protected Rectangle getNodeBounds(NodeRealizer node) {
    double x = node.getX();
    double y = node.getY();

    // round the bounds outwards and add a margin of 10
    int x0, x1, y0, y1;
    // Bounds are rounded outwards and padded by 10 on every side. For example, x = 10.4 and width
    // = 20 give x0 = 0 and x1 = ceil(30.4) + 10 = 41, so the rectangle is 41 wide.
    x0 = (int) Math.floor(x) - 10;
    x1 = (int) Math.ceil(x + node.getWidth()) + 10;
    y0 = (int) Math.floor(y) - 10;
    y1 = (int) Math.ceil(y + node.getHeight()) + 10;

    // Width and height come from the rounded corners, not the raw size, so the whole node plus its
    // margin is always covered by the repaint area.
    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  /**
   * Paints a preview of the given node onto the given graphics object.
   *
   * @param g    the graphics object to paint onto.
   * @param node the realizer to get the preview from.
   */
  protected void paintNodePreview(Graphics2D g, NodeRealizer node) {
    NodePainter.paint(g, node);
  }

  /**
   * Finds an EditMode instance for the given view.
   * The default implementation returns the last {@link EditMode}
   * instance that can be found among the view modes.
   *
   * @param view the view to search a view mode instance in.
   * @return an edit mode instance. May return <code>null</code>.
   */
  protected EditMode findEdgeViewMode(Canvas view) {
    EditMode editMode = null;
    for (Iterator it = view.getViewModes(); it.hasNext();) {
      dalrarel.dropsupport.EditMode vm = (dalrarel.dropsupport.EditMode) it.next();
      if (vm instanceof EditMode) {
        editMode = (EditMode) vm;
      }
    }
    return editMode;
  }

  /**
   * Returns true if the current drag data flavor is supported, that is, if
   * the event has the given data flavor.
   *
   * @param event the drop target drag event.
   * @param flavor used to check for support.
   * @return true if the current drag data flavor is supported, and false otherwise
   */
  static boolean isDragFlavorSupported(final DropTargetDragEvent event,
                                       final DataFlavor flavor) {
    return event.isDataFlavorSupported(flavor);
  }

  /**
   * Returns true if the drop data flavor is supported, that is, the event has
   * the given data flavor.
   *
   * @param event the drop target drop event.
   * @param flavor used to check for support.
   * @return true if the drop  data flavor is supported, and false otherwise
   */
  static boolean isDropFlavorSupported(final DropTargetDropEvent event,
                                       final DataFlavor flavor) {
    return event.isDataFlavorSupported(flavor);
  }

  /**
   * Drops the given NodeRealizer into the specified view at the given position.
   * The default implementation supplies <code>n</code> to
   * {@link #placeNode(CanvasView, NodeRealizer, double, double)}, which places a copy of it.
   * It then splits the edge below the cursor when required.
   *
   * @param view the view to drop the node onto.
   * @param n the node to be dropped onto the view.
   * @param x the x-coordinate in world coordinates to perform the drop
   * @param y the y-coordinate in world coordinates to perform the drop
   * @return true if n has been successfully dropped into the view; false otherwise
   */
  protected boolean dropNode(Canvas view, NodeRealizer n, double x, double y) {
    // With mouse location mode off, the node is placed plainly and no edge is split.
    boolean splitEdge = getMouseLocationEnabled();
    Node newNode = null;
    if (splitEdge) {
      Graph2D graph = view.getGraph2D();
      // The edit is always ended in the finally block. commitEdit runs only on success, so
      // returning false when placement fails leaves the edit uncommitted.
      graph.beginEdit();
      try {
        Point2 mouseLocation = takeMouseLocation(view);
        // Falls back to the node placement coordinates when no stored pointer location is
        // available, for example because the view's split client property is not TRUE.
        mouseLocation = mouseLocation == null ? new Point2(x, y) : mouseLocation;
        DropState dropManager = getDropState();
        // compute edge to split and insert new node
        Edge e = computeDropPlan(dropManager, view, mouseLocation);
        newNode = placeNode(view, n, x, y);
        if (newNode == null) {
          return false;
        }
        // A null edge, including one caused by an exception while planning, means the node is
        // inserted without splitting anything.
        if (e != null) {
          dropManager.splitEdge(view.getGraph2D(), e, mouseLocation, newNode);
        }
        view.updateWorldRect();
        graph.commitEdit();
        return true;
      } finally {
        graph.endEdit();
      }
    } else {
      newNode = placeNode(view, n, x, y);
      if (newNode != null) {
        view.updateWorldRect();
        view.getGraph2D().commitEdit();
        return true;
      }
    }
    return false;
  }

  /**
   * Determines if an edge under the dropped node should be split.
   *
   * @see #setMouseLocationEnabled
   */
  private static boolean isSplitAtMouseLocation(final Canvas view) {
    Object val = view.getClientProperty(SPLIT_AT_MOUSE_KEY);
    return Boolean.TRUE.equals(val);
  }

  /**
   * Returns the pending recently mouse location or <code>null</code> if none exists.
   * Fetches a mouse location and clears it from the view's
   * properties so that it can't be fetched again.
   *
   * @param view the view to take the recent location from.
   * @return the pending recently mouse location or <code>null</code> if none exists
   */
  private static Point2 takeMouseLocation(Canvas view) {
    final JComponent component = view.getCanvasComponent();
    Object val = component.getClientProperty(MOUSE_LOCATION_KEY);
    // The stored location is cleared on every read, even when it is not returned, so a location
    // recorded for one drop cannot leak into a later drop.
    component.putClientProperty(MOUSE_LOCATION_KEY, null);
    // A location is returned only when the view's client property is exactly Boolean.TRUE and the
    // stored value is a Point2.
    return isSplitAtMouseLocation(view) && val instanceof Point2 ? (Point2) val : null;
  }

  /**
   * Sets the current mouse location for use by {@link #takeMouseLocation} on a node drop.
   *
   * @param view the view to store the location at.
   * @param mouseLocation the mouse location in world coordinates.
   */
  private static void setMouseLocation(Canvas view, Point2 mouseLocation) {
    view.getCanvasComponent().putClientProperty(MOUSE_LOCATION_KEY,
            mouseLocation);
  }

  /**
   * Computes the edge to split for a drop at the given location.
   * @param dropManager the drop manager to use.
   * @return null if an exception occurs.
   */
  private static Edge computeDropPlan(final DropState dropManager, final Canvas view, final Point2 p) {
    try {
      return dropManager.planSplit(view, p);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Copys and places a node at the given world coordinates into a
   * specified view at the given position.
   * The default implementation places the node centered at the given coordinates.
   *
   * @param view the view to drop the node onto.
   * @param n the node to be dropped onto the view.
   * @param x the x-coordinate in world coordinates
   * @param y the y-coordinate in world coordinates
   * @return the node copied and placed into the graph
   */
  protected Node placeNode(Canvas view, NodeRealizer n, double x, double y) {
    Graph2D g = view.getGraph2D();
    NodeRealizer nr = n.createCopy();
    if (view.getGridMode()) {
      double grid = view.getGridResolution();
      // Snaps the center to the nearest grid point, rounding halves up. With grid 10, x = 23 gives
      // floor(2.8) * 10 = 20, and x = 25 gives floor(3.0) * 10 = 30.
      nr.setCenter(Math.floor(x / grid + 0.5d) * grid,
              Math.floor(y / grid + 0.5d) * grid);
    } else {
      nr.setCenter(x, y);
    }
    Node target = null;
    // The hit test runs only when the graph has a constraint solver. Without one, target stays
    // null and the node is created without reparenting.
    ConstraintSolver solver = view.getGraph2D().getSolver();
    if (solver != null) {
      // The hit uses the unsnapped drop coordinates, so the container under the pointer decides
      // the parent even when the grid moves the node's center.
      target = findHitAt(view, x, y).getNode();
      if (target != null) {
        // obtain correct parent when dropping an item inside a container
        target = solver.isValidTarget(target) ? target : solver.resolveTarget(target);
      }
    }
    // beginEdit and endEdit bracket both the creation and the relocation, so the two steps form
    // one edit.
    if (target != null) {
      g.beginEdit();
    }
    final Node newNode = placeNodeInGraph(g, nr);
    if (target != null) {
      relocateNode(newNode, target);
      g.endEdit();
    }
    return newNode;
  }

  /**
   * Returns a value indicating whether a node drop uses the drop state to
   * split the edge at the mouse location.
   *
   * @return if edge splitting by the drop state is enabled for node drops.
   * @see #setMouseLocationEnabled
   */
  public boolean getMouseLocationEnabled() {
    return mouseLocationEnabled;
  }

  /**
   * Determines whether a node drop uses the drop state to split the edge
   * at the mouse location.
   * The default is <code>false</code>.
   *
   * @param keepAtMouseLocation <code>true</code> if edges shall be split at the
   * mouse location. Otherwise <code>false</code>.
   *
   * @see #getMouseLocationEnabled
   */
  public void setMouseLocationEnabled(boolean keepAtMouseLocation) {
    mouseLocationEnabled = keepAtMouseLocation;
  }

  /**
   * Returns an hitinfo for given coordinates.
   * @param view the view to inspect.
   */
  static HitSelection findHitAt(final Canvas view,
                                final double worldX,
                                final double worldY) {
    return view.pick(worldX, worldY, 1, true);
  }

  /**
   * Creates a node in <code>graph</code>. Without a suitable constraint solver
   * this delegates to {@link Graph2D#createNode(NodeRealizer)}.
   */
  private Node placeNodeInGraph(Graph2D graph, NodeRealizer nr) {
    boolean find = false;
    NodeRealizer mr = nr;
    NodeRealizer mainR = nr;
    // For a MultiRealizer, mr is the primary realizer and mainR is another member. When there is
    // only one member, both refer to the primary.
    if (nr instanceof ProxyNodeRealizer) {
      ProxyNodeRealizer multi = (ProxyNodeRealizer) nr;
      mr = multi.getPrimary();
      find = multi.size() > 1;
      if (find) {
        // mainR is element 0 unless the primary is element 0, in which case it is element 1. So
        // mainR is never the primary when size > 1.
        mainR = mr == multi.get(0) ? multi.get(1) : multi.get(0);
        // center the other realizer on the primary one
        mainR.setCenter(mr.getCenterX(), mr.getCenterY());
      } else {
        mainR = mr;
      }
    }
    ConstraintSolver solver = graph.getSolver();
    // The solver path is taken only when the primary is a FeatureFactories or AutoSizeRealizer and
    // the solver payload is a NodePairRealizer. Any other case falls through to a plain
    // createNode.
    if (null != solver &&
            (mr instanceof FeatureFactories || mr instanceof T) &&
            solver.getPayload() instanceof NodePairRealizer) {
      NodePairRealizer npr = (NodePairRealizer) solver.getPayload();
      NodeRealizer first = npr.getFirst();
      NodeRealizer second = npr.getSecond();

      final Node result;
      graph.beginEdit();
      // The auto bounds flag of the primary decides the pair order and the placement call: source
      // placement with (other, primary), target placement with (primary, other).
      if (((AutoBoundsAware) mr).isAutoBounds()) {
        npr.setFirst(mainR);
        npr.setSecond(mr);
        result = solver.placeAtSource(graph);
      } else {
        npr.setFirst(mr);
        npr.setSecond(mainR);
        result = solver.placeAtTarget(graph);
      }
      graph.endEdit();
      // Restores the payload's original pair, so the solver sees the same first and second
      // realizers as before this placement.
      npr.setSecond(second);
      npr.setFirst(first);
      return result;
    }

    return graph.createNode(nr);
  }

  /**
   * Moves the node into the given parent. The auto bounds feature of the
   * parent is switched off meanwhile.
   * @param nodeToMove The node to be moved.
   * @param newParent The new parent node.
   */
  protected void relocateNode(Node nodeToMove, Node newParent) {
    final Graph2D graph = (Graph2D) nodeToMove.getGraph();
    final ConstraintSolver solver = ConstraintSolver.forGraph(graph);

    AutoBoundsFeature feature = null;
    if (newParent != null) {
      feature = graph.getRealizer(newParent).getAutoBoundsFeature();
    }
    final boolean hasFeature = feature != null && feature.isActive();
    if (hasFeature) {
      graph.setSelection(new NodeList(newParent).asCollection());
      feature.setActive(false);
    }
    try {
      solver.relocate(nodeToMove, newParent);
    } finally {
      if (hasFeature) {
        feature.setActive(true);
      }
    }
  }

  /**
   * Drops the specified edge realizer at the given position
   * onto the given view.
   *
   * @param view the view to drop the edge onto.
   * @param edge the edge to be dropped onto the view.
   * @param x the x-coordinate in world coordinates to perform the drop
   * @param y the y-coordinate in world coordinates to perform the drop
   * @return true if edge has been successfully dropped into the view; false otherwise
   */
  protected boolean dropEdge(final Canvas view, final EdgeRealizer edge,
                                                    final double x, final double y) {
    final EditMode editMode = findEdgeViewMode(view);

    // Edges are dropped only when no child mode of the edit mode is currently active.
    if (editMode != null && allowsEdgeCreation(editMode) && editMode.getChild() == null) {
      final dalrarel.dropsupport.EditMode vm = editMode.getCreateEdgeMode();

      if (vm instanceof EdgeCreationMode) {
        final EdgeCreationMode cem = (EdgeCreationMode) vm;
        final Graph2D g = view.getGraph2D();
        final EdgeRealizer oldDefault = g.getDefaultEdgeRealizer();
        // A null edge keeps the graph's current default edge realizer.
        if (edge != null) {
          g.setDefaultEdgeRealizer(edge);
        }
        final Point p = new Point(view.toViewCoordX(x),
                view.toViewCoordY(y));
        final Node node;
        // assign the view temporarily so that the mode can compute hit info
        if (cem.view == null) {
          cem.view = view;
          node = cem.getHitInfo(x, y).getNode();
          cem.view = null;
        } else {
          node = cem.getHitInfo(x, y).getNode();
        }
        if (node != null && cem.acceptSourceNode(node, x, y)) {
          // Deselects the source node first, so the synthetic press starts an edge instead of
          // acting on a selected node.
          if (g.isSelected(node)) {
            g.setSelected(node, false);
          }
          // Synthetic event timestamps start 6 ms in the past and increase by one per event, so
          // the edit mode receives strictly ordered times that all precede now.
          long time = System.currentTimeMillis() - 6;
          editMode.mousePressed(new MouseEvent(
                  view.getCanvasComponent(),
                  MouseEvent.MOUSE_PRESSED,
                  time++,
                  MouseEvent.BUTTON1_MASK,
                  p.x, p.y,
                  0,
                  false,
                  MouseEvent.BUTTON1));
          // Modifier value 16 equals InputEvent.BUTTON1_MASK. The 1000-pixel offset moves the drag
          // far enough from the press to count as a drag gesture.
          editMode.mouseDragged(new MouseEvent(
                  view.getCanvasComponent(),
                  MouseEvent.MOUSE_DRAGGED,
                  time++,
                  16,
                  p.x + 1000,
                  p.y + 1000,
                  0,
                  false));
          // The result depends on whether the drag switched the edit mode into the create edge
          // mode. If it did not, the gesture is completed with a drag back and a release, and the
          // edit is committed.
          if (editMode.getChild() != cem) {
            editMode.mouseDragged(new MouseEvent(
                    view.getCanvasComponent(),
                    MouseEvent.MOUSE_DRAGGED,
                    time++,
                    MouseEvent.BUTTON1_MASK,
                    p.x, p.y,
                    0, false));
            editMode.mouseReleased(
                    new MouseEvent(
                            view.getCanvasComponent(),
                            MouseEvent.MOUSE_RELEASED,
                            time++,
                            0,
                            p.x, p.y,
                            0,
                            false,
                            MouseEvent.BUTTON1
                    )
            );
            view.getGraph2D().commitEdit();
            // The previous default edge realizer is restored on every path that returns true.
            view.getGraph2D().setDefaultEdgeRealizer(oldDefault);
            return true;
          }
          // drag back to the drop location while the create edge mode is active
          editMode.mouseDragged(new MouseEvent(
                  view.getCanvasComponent(),
                  MouseEvent.MOUSE_DRAGGED,
                  time++,
                  MouseEvent.BUTTON1_MASK,
                  p.x, p.y,
                  0,
                  false));
          cem.setAccepting(false);
          g.setDefaultEdgeRealizer(oldDefault);
          return true;
        }
        g.setDefaultEdgeRealizer(oldDefault);
      }
    }
    // Returned when there is no suitable edit mode, it has no CreateEdgeMode, or no acceptable
    // source node lies under the drop point.
    return false;
  }

  /**
   * Tests if the given EditMode may be used to drop an edge.
   *
   * @param editMode the edit mode to be tested.
   * @return the result of {@link EditMode#doAllowEdgeCreation()}
   */
  protected boolean allowsEdgeCreation(EditMode editMode) {
    return editMode.doAllowEdgeCreation();
  }

  /**
   * Creates a suitable transferable for the given node according to the
   * flavors set in this drop support.
   *
   * @param realizer the realizer for which to create the transferable.
   * @return a suitable transferable.
   */
  public Transferable createNodeTransferable(final NodeRealizer realizer) {
    // Ids are unique per instance: the counter is post-incremented, so the first transfer gets
    // "0", the next "1", and so on.
    final String id = Long.toString(transferCounter++);
    // The map holds only weak references, so a pending transfer does not keep the realizer
    // reachable.
    pendingTransfers.put(id, new WeakReference(realizer));
    final _L nh = new _L();
    nh.transferId = id;
    return new NodeTransferable(nh);
  }

  /**
   * Creates a suitable transferable for the given edge according to the
   * flavors set in this drop support.
   *
   * @param e realizer the realizer for which to create the transferable.
   * @return a suitable transferable.
   */
  public Transferable createEdgeTransferable(final EdgeRealizer e) {
    final String id = Long.toString(transferCounter++);
    pendingTransfers.put(id, new WeakReference(e));
    final _E eh = new _E();
    eh.transferId = id;
    return new EdgeTransferable(eh);
  }

  /**
   * Dynamic class loading utility method.
   */
  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // This runs during static initialisation of the flavor constants, so a missing holder class
      // makes the whole class fail to load.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /**
   * The EdgeDropListener scans the canvas component of its view
   * for possible edge sources. It uses the {@link CreateEdgeMode}
   * of the view's edit mode to determine whether a source node
   * would be acceptable for edge creation and highlights that node.
   */
  private class EdgeDropListener implements DropTargetListener {

    private final Canvas view;
    private final DropTargetHelper dropHelper;
    private final EdgePreviewLayer previewLayer;

    private EdgeCreationMode edgeMode;

    /**
     * Creates a new instance of DropListener.
     * @param view the view to install this listener on.
     */
    public EdgeDropListener(final Canvas view) {
      this.view = view;
      dropHelper = new DropTargetHelper(view);
      previewLayer = new EdgePreviewLayer();
      dropHelper.addPainter(previewLayer);
    }

    /**
     * {@inheritDoc}
     */
    public void dragEnter(final DropTargetDragEvent e) {
      if (getEdgeDropEnabled()) {
        // Removing before adding keeps the preview layer registered at most once across repeated
        // drag enters.
        view.removeDrawable(previewLayer);
        view.addDrawable(previewLayer);

        final EditMode em = findEdgeViewMode(view);
        if (em != null) {
          final dalrarel.dropsupport.EditMode vm = em.getCreateEdgeMode();
          if (vm instanceof EdgeCreationMode) {
            edgeMode = (EdgeCreationMode) vm;
          }
        }
        updateEdgeTarget(e);
      }
      // nodeDropHandler is an EdgeDropHandler, so this drag is rejected unless the transfer
      // carries the edge flavor.
      if (!nodeDropHandler.canAcceptDragOver(e)) {
        e.rejectDrag();
      }
    }

    /**
     * {@inheritDoc}
     */
    public void dragOver(final DropTargetDragEvent e) {
      if (getEdgeDropEnabled()) {
        updateEdgeTarget(e);
      }
      if (!nodeDropHandler.canAcceptDragOver(e)) {
        e.rejectDrag();
      }
    }

    /**
     * {@inheritDoc}
     */
    public void dropActionChanged(final DropTargetDragEvent dtde) {
    }

    /**
     * {@inheritDoc}
     */
    public void dragExit(final DropTargetEvent dte) {
      if (getEdgeDropEnabled()) {
        edgeMode = null;
        view.removeDrawable(previewLayer);
        view.updateView();
      }
    }

    /**
     * {@inheritDoc}
     */
    public void drop(final DropTargetDropEvent e) {
      if (getEdgeDropEnabled()) {
        edgeMode = null;
        view.removeDrawable(previewLayer);
        view.updateView();
      }

      // Rejects before accepting, so the drop data is read only from events carrying the edge
      // flavor.
      if (!nodeDropHandler.canAcceptDrop(e)) {
        e.rejectDrop();
        return;
      }
      e.acceptDrop(e.getDropAction());
      // The drop data may be null. dropEdge then keeps the graph's current default edge realizer.
      EdgeRealizer dn = (EdgeRealizer) nodeDropHandler.getDropData(e);

      final Point p = e.getLocation();
      final double x = view.toWorldCoordX(p.x);
      final double y = view.toWorldCoordY(p.y);

      if (dropEdge(view, dn, x, y)) {
        e.dropComplete(true);
        requestCanvasFocus(view);
      } else {
        e.dropComplete(false);
      }
    }

    /**
     * This method is used as drag sensitive implementation for {@link #dragOver(DropTargetDragEvent)}
     * and {@link #dragEnter(DropTargetDragEvent)}.
     *
     * @param e the registered drop target drag event.
     */
    private void updateEdgeTarget(final DropTargetDragEvent e) {
      final Point p = e.getLocation();
      final double x = view.toWorldCoordX(p.x);
      final double y = view.toWorldCoordY(p.y);

      // Without a create edge mode, any node under the pointer is highlighted. With one, only
      // nodes the mode accepts as a source are highlighted.
      if (edgeMode == null) {
        final HitSelection mc = findHitAt(view, x, y);
        if (mc.hasNode()) {
          previewLayer.setNode(view.getGraph2D().getRealizer(mc.getNode()));
        } else {
          previewLayer.setNode(null);
        }
        dropHelper.refresh();
        return;
      }

      // assign the view temporarily so that the mode can compute hit info
      final Node node;
      if (edgeMode.view == null) {
        edgeMode.view = view;
        node = edgeMode.getHitInfo(x, y).getNode();
        edgeMode.view = null;
      } else {
        node = edgeMode.getHitInfo(x, y).getNode();
      }
      if (node != null && edgeMode.acceptSourceNode(node, x, y)) {
        previewLayer.setNode(view.getGraph2D().getRealizer(node));
      } else {
        previewLayer.setNode(null);
      }
      dropHelper.refresh();
    }

    /**
     * Highlights the node at which a dropped edge would start.
     */
    final class EdgePreviewLayer implements Highlight {

      private NodeRealizer node;

      public Rectangle getBounds() {
        if (node == null) {
          // A rectangle with negative size stands for "nothing to paint" when no node is
          // highlighted.
          return new Rectangle(0, 0, -1, -1);
        }

        return getNodeBounds(node);
      }

      public void paint(Graphics2D g) {
        if (node != null) {
          paintNodePreview(g, node);
        }
      }

      void setNode(final NodeRealizer node) {
        this.node = node;
      }

    }
  }

  /**
   * Each view's DropTarget is a multiplexer that forwards all its drop events
   * to the listener registered for the flavor currently used for the drag
   * operation.
   */
  private final class DispatchListener implements DropTargetListener {

    /**
     * A map which holds for every supported DataFlavor the corresponding DropTargetListener
     * fur handling the events triggered for the given flavor.
     */
    private final Map flavorListeners = new HashMap();

    /**
     * If the active listener was chosen on drag enter rather than preset by startDrag.
     */
    private boolean chosenOnEnter;

    /**
     * This method assigns the given DropTargetListener to the given data flavor.
     * The listener will be asked to handle all events triggered for the
     * given data flavor.
     * @param flavor a data flavor.
     * @param listener the designated drop target listener for the given data flavor.
     */
    public void putFlavorListener(DataFlavor flavor, DropTargetListener listener) {
      // A null listener removes the mapping, so setDropListener with null works as an unregister.
      if (listener != null) {
        flavorListeners.put(flavor, listener);
      } else {
        flavorListeners.remove(flavor);
      }
    }

    /**
     * This method clears the data flavor mapping.
     */
    public void clearFlavorListeners() {
      flavorListeners.clear();
    }

    /**
     * {@inheritDoc}
     */
    public void dragEnter(final DropTargetDragEvent event) {
      // A listener preset by startDrag is kept. Otherwise the listener is chosen on enter and
      // reset by exit or drop.
      chosenOnEnter = activeListener == null;
      if (chosenOnEnter) {
        activeListener = chooseListener(event);
      }
      if (activeListener != null) {
        activeListener.dragEnter(event);
      } else {
        event.rejectDrag();
      }
    }
    /**
     * {@inheritDoc}
     */
    public void dragExit(final DropTargetEvent event) {
      if (activeListener != null) {
        activeListener.dragExit(event);
        if (chosenOnEnter) {
          activeListener = null;
          chosenOnEnter = false;
        }
      }
    }
    /**
     * {@inheritDoc}
     */
    public void dragOver(final DropTargetDragEvent event) {
      if (activeListener != null) {
        activeListener.dragOver(event);
      }
    }
    /**
     * {@inheritDoc}
     */
    public void drop(final DropTargetDropEvent dtde) {

      if (activeListener != null) {
        activeListener.drop(dtde);
        // Cleared after a drop, so the next drag chooses a listener anew. Exiting without a
        // drop keeps only a listener preset by startDrag.
        activeListener = null;
      } else {
        dtde.dropComplete(false);
      }

    }
    /**
     * {@inheritDoc}
     */
    public void dropActionChanged(final DropTargetDragEvent e) {
      if (activeListener != null) {
        activeListener.dropActionChanged(e);
      } else {
        e.rejectDrag();
      }
    }

    /**
     * Gets the first suitable DropTargetListener for the given DropTargetDragEvent.
     * If no suited listener is available the returned value is <code>null</code>.
     *
     * @param e the given DropTargetDragEvent.
     * @return the first suitable DropTargetListener for the given DropTargetDragEvent.
     */
    private DropTargetListener chooseListener(final DropTargetDragEvent e) {
      // first: ask the edge and node handlers
      if (nodeDropHandler.canAcceptDrag(e)) {
        DropTargetListener l = findListener(edgeFlavor);
        if (l != null) {
          return l;
        }
      }

      if (edgeDropHandler.canAcceptDrag(e)) {
        DropTargetListener l = findListener(nodeFlavor);
        if (l != null) {
          return l;
        }
      }

      // maybe an arbitrary listener is suitable?
      DataFlavor[] flavors = e.getCurrentDataFlavors();
      // Flavors are tried in the order the event reports them, and the first one with a registered
      // listener wins.
      for (int i = 0; i < flavors.length; i++) {
        DropTargetListener dtl = findListener(flavors[i]);
        if (dtl != null) {
          return dtl;
        }
      }
      return null;
    }

    /**
     * Retrieves the registered DropTargetListener for the given DataFlavor. If no listener
     * is registered for the given DataFlavor, the returned value is <code>null</code>.
     *
     * @param flavor a data flavor.
     * @return the registered DropTargetListener for the given DataFlavor or <code>null</code> if no
     * listener is registered for the given DataFlavor.
     */
    private DropTargetListener findListener(final DataFlavor flavor) {
      return (DropTargetListener) flavorListeners.get(flavor);
    }
  }

  /**
   * Drop handler for node realizers transferred with the node flavor.
   * It never accepts a drag by itself, so the dispatcher chooses
   * the listener by flavor.
   */
  private final class NodeDropHandler extends BaseDropHandler {
    public boolean canAcceptDrag(DropTargetDragEvent e) {
      // Always declines, leaving the choice of listener to the flavor lookup.
      return false;
    }

    public boolean canAcceptDragOver(DropTargetDragEvent e) {
      return isDragFlavorSupported(e, nodeFlavor);
    }

    public boolean canAcceptDrop(DropTargetDropEvent e) {
      return isDropFlavorSupported(e, nodeFlavor);
    }

    protected Object convertTransferable(Transferable transferable) {
      return getNodeFromTransferable(transferable);
    }
  }

  /**
   * Drop handler for edge realizers transferred with the edge flavor.
   * It never accepts a drag by itself, so the dispatcher chooses
   * the listener by flavor.
   */
  private final class EdgeDropHandler extends BaseDropHandler {
    public boolean canAcceptDrag(DropTargetDragEvent e) {
      return false;
    }

    public boolean canAcceptDragOver(DropTargetDragEvent e) {
      return isDragFlavorSupported(e, edgeFlavor);
    }

    public boolean canAcceptDrop(DropTargetDropEvent e) {
      return isDropFlavorSupported(e, edgeFlavor);
    }

    protected Object convertTransferable(Transferable transferable) {
      return getEdgeFromTransferable(transferable);
    }
  }

  /**
   * Rich default base implementation for {@link DropFilter}
   * using reflection for TransferData retrieval.
   */
  abstract static class BaseDropHandler implements DropFilter {

    /**
     * Looked up once when the class initialises. A null value makes getDragTransferable always
     * return null.
     */
    static final Method transferableGetter = lookupTransferableMethod();

    /**
     * {@inheritDoc}
     */
    public Object getDragData(DropTargetDragEvent e) {
      return convertTransferable(getDragTransferable(e));
    }

    /**
     * {@inheritDoc}
     */
    public Object getDropData(DropTargetDropEvent e) {
      return convertTransferable(e.getTransferable());
    }

    /**
     * Converts the given transferable to the data type supported by this implementation.
     *
     * @param transferable the transferable to retrieve data from.
     * @return the transferable data when accepted; <code>null</code> otherwise.
     */
    protected abstract Object convertTransferable(Transferable transferable);

    /**
     * Get the Transferable object associated with the current drag-and-drop
     * operation.
     *
     * @return the Transferable for the drag-and-drop operation associated
     *         with this event or <code>null</code> if the accessor method could not
     *         be looked up or invoked via reflection.
     */
    Transferable getDragTransferable(DropTargetDragEvent e) {
      if (transferableGetter != null) {
        try {
          // Any failure while invoking the getter yields null, which the converters treat as "use
          // the recorded drag source".
          return (Transferable) transferableGetter.invoke(e);
        } catch (Throwable t) {
          return null;
        }
      }
      return null;
    }

    private static Method lookupTransferableMethod() {
      try {
        return (dropTargetDragEventClass == null ? (dropTargetDragEventClass = loadClass("java.awt.dnd.DropTargetDragEvent")) : dropTargetDragEventClass).getMethod("getTransferable");
      } catch (Throwable t) {
        return null;
      }
    }
  }

  /**
   * This interface decides if and how drop support is handled for the diverse
   * dnd methods in contrast to a plain DropTargetListener instance.
   *
   * @see #canAcceptDrop(java.awt.dnd.DropTargetDropEvent)
   */
  public interface DropFilter {


    /**
     * Tests if <code>e</code> can be accepted
     * if {@link java.awt.dnd.DropTargetDragEvent#acceptDrag(int)} or
     * {@link java.awt.dnd.DropTargetDragEvent#rejectDrag()}
     * is to be invoked later on.
     *
     * @param e a drop target event which may be inspected
     * for its suitability.
     * @return true if <code>e</code> can be accepted; false otherwise
     * @see java.awt.dnd.DropTargetListener#dragEnter
     * @see java.awt.dnd.DropTargetListener#dragOver
     */
    public boolean canAcceptDrag(DropTargetDragEvent e);

    /**
     * Tests if <code>e</code> can be accepted
     * if {@link java.awt.dnd.DropTargetDragEvent#acceptDrag(int)} or
     * {@link java.awt.dnd.DropTargetDragEvent#rejectDrag()}
     * is to be invoked later on.
     *
     * @param e a drop target event which may be inspected
     * for its suitability.
     * @return true if <code>e</code> can be accepted; false otherwise
     * @see java.awt.dnd.DropTargetListener#dragOver
     */
    public boolean canAcceptDragOver(DropTargetDragEvent e);

    /**
     * Tests if <code>e</code> can be accepted
     * if {@link java.awt.dnd.DropTargetDropEvent#acceptDrop(int)} or
     * {@link java.awt.dnd.DropTargetDropEvent#rejectDrop()}
     * is to be invoked later on.
     *
     * @param e a drop target event which may be inspected
     * for its suitability.
     * @return true if <code>e</code> can be accepted; false otherwise
     * @see java.awt.dnd.DropTargetListener#drop
     */
    public boolean canAcceptDrop(DropTargetDropEvent e);

    /**
     * Retrieves drag data.
     *
     * @param e the given drop target drag event.
     * The {@link java.awt.dnd.DropTargetDragEvent} has to be checked for its
     * suitability before the returned transfer data is safely accessed.
     * @see #canAcceptDrag(java.awt.dnd.DropTargetDragEvent)
     * @see #canAcceptDragOver(java.awt.dnd.DropTargetDragEvent)
     * @return the drag data.
     */
    public Object getDragData(DropTargetDragEvent e);

    /**
     * Retrieves drop data.
     *
     * @param e the given drop target drop event.
     * The {@link java.awt.dnd.DropTargetDropEvent} has to be checked for its
     * suitability before the returned transfer data is safely accessed.
     * @see #canAcceptDragOver(java.awt.dnd.DropTargetDragEvent)
     * @see #canAcceptDrop(java.awt.dnd.DropTargetDropEvent)
     * @return the transfer data of <code>e</code>
     */
    public Object getDropData(DropTargetDropEvent e);
  }

  /**
   * The state used during node drops, e.g. for planning edge splits
   * and for node previews.
   *
   * This class is public so users may extend it for their
   * own purposes. Just override {@link j#createDropState}.
   */
  public static class DropState extends DropStateBase {
    /**
     * Creates a new DropState instance.
     */
    public DropState() {
    }
  }

  /**
   * A specific {@link DropTarget} for use with this drop support.
   *
   * @see dalrarel.dropsupport.DispatchListener
   */
  private static final class MultiplexedDropTarget extends DropTarget {

    public MultiplexedDropTarget(final Component component,
                                 final DropTargetListener listener)
            throws HeadlessException {
      super(component, listener);
    }
  }

  /**
   * A Transferable that does not actually contain any data objects.
   */
  final static class DataTransferable implements Transferable {

    private _G dataHolder;

    /**
     * Constructor.
     * @param dataHolder the dataholder for this transferable.
     */
    DataTransferable(final _G dataHolder) {
      this.dataHolder = dataHolder;
    }

    /**
     * {@inheritDoc}
     */
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{dataFlavor};
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return dataFlavor.equals(flavor);
    }

    /**
     * {@inheritDoc}
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
      // Compares by identity with the constant, while isDataFlavorSupported uses equals, so data
      // is handed out only for the very flavor instance this class defines.
      if (flavor != dataFlavor) {
        throw new UnsupportedFlavorException(flavor);
      }
      return dataHolder;
    }
  }

  /**
   * A Transferable that does not carry the edge as a reference, but
   * as an identification string which has to be converted using the
   * drop support instance that created this object.
   *
   */
  final static class EdgeTransferable implements Transferable {
    private final _E edgeHolder;

    EdgeTransferable(final _E edgeHolder) {
      this.edgeHolder = edgeHolder;
    }

    /**
     * {@inheritDoc}
     */
    public Object getTransferData(final DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
      // Compares by identity with the edge flavor constant, unlike the equals test in
      // isDataFlavorSupported.
      if (flavor != edgeFlavor) {
        throw new UnsupportedFlavorException(flavor);
      }
      return edgeHolder;
    }

    /**
     * {@inheritDoc}
     */
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{edgeFlavor};
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      return edgeFlavor.equals(flavor);
    }
  }

  /**
   * A Transferable that does not carry the node as a reference, but
   * as an identification string which has to be converted using the
   * drop support instance that created this object.
   */
  final static class NodeTransferable implements Transferable {
    private final _L nodeHolder;

    NodeTransferable(final _L nodeHolder) {
      this.nodeHolder = nodeHolder;
    }

    /**
     * {@inheritDoc}
     */
    public Object getTransferData(final DataFlavor flavor) throws
            UnsupportedFlavorException, IOException {
      // Compares by identity with the node flavor constant, unlike the equals test in
      // isDataFlavorSupported.
      if (flavor != nodeFlavor) {
        throw new UnsupportedFlavorException(flavor);
      }
      return nodeHolder;
    }

    /**
     * {@inheritDoc}
     */
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{nodeFlavor};
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
      return nodeFlavor.equals(flavor);
    }
  }

  /**
   * Simple data container that carries a single string.
   */
  final static class _G implements Serializable {
    /**
     * The key to the effective Transferable data object.
     */
    String transferId;
  }

  /**
   * Marker class for EdgeRealizer transferables.
   */
  final static class _E implements Serializable {
    /**
     * The key to the effective Transferable data object.
     */
    String transferId;
  }

  /**
   * Marker class for NodeRealizer transferables.
   */
  final static class _L implements Serializable {
    /**
     * The key to the effective Transferable data object.
     */
    String transferId;
  }

  /**
   * The NodeDropListener is directly attached to the CanvasComponent
   * of the CanvasView it is used with. It triggers any drop action
   * and may visualize the dragged Node during drag operations.
   */
  private class NodeDropListener implements DropTargetListener {
    private Point2D.Double anchorPoint;
    private PreviewLayer previewLayer;
    private DropTargetHelper dropHelper;
    private final Canvas view;
    private Highlight nodePreview;
    private final DropState dropState;

    // copy of the dragged node used for the preview
    private NodeRealizer hoverNode;
    /*
     * center of the preview node when the drag entered
     */
    private Point2D.Double nodeOffset;
    private boolean splitAtMouse;

    public NodeDropListener(Canvas view) {
      this.view = view;
      anchorPoint = new Point2D.Double();
      dropHelper = new DropTargetHelper(view);

      previewLayer = new PreviewLayer();

      // The drop state is taken once at construction, so a later setDropState does not affect this
      // listener.
      dropState = getDropState();
      nodePreview = dropState.createPreview();

      dropHelper.addPainter(previewLayer);
      dropHelper.addPainter(nodePreview);
      dropHelper.addPainter(nodeSplitter.getHighlight());
      nodeOffset = new Point2D.Double();
    }

    /**
     * {@inheritDoc}
     */
    public void dragEnter(DropTargetDragEvent e) {
      // Reset on every enter, so a stale split flag from an earlier drag is never reused.
      splitAtMouse = false;

      // edgeDropHandler is a NodeDropHandler, so this returns the dragged node realizer or null.
      NodeRealizer draggedNode = (NodeRealizer) edgeDropHandler.getDragData(e);
      if (draggedNode != null) {
        rejectIfUnaccepted(e);

        final Point p = e.getLocation();
        final double x = view.toWorldCoordX(p.x);
        final double y = view.toWorldCoordY(p.y);
        anchorPoint.x = x;
        anchorPoint.y = y;

        if (nodeDropEnabled || defaultSplitMode) {
          Graph2D g = previewLayer.graph;
          // The preview graph is cleared so it holds only the single hover node of the current
          // drag.
          g.clear();

          final NodeRealizer r = draggedNode.createCopy();
          r.setCenter(anchorPoint.x, anchorPoint.y);
          // The preview node is a copy, so moving it during dragOver never changes the dragged
          // realizer.
          hoverNode = g.getRealizer(g.createNode(r));

          nodeOffset.x = hoverNode.getCenterX();
          nodeOffset.y = hoverNode.getCenterY();
        } else {
          nodeOffset.x = anchorPoint.x;
          nodeOffset.y = anchorPoint.y;
        }

        if (nodeDropEnabled) {
          view.addDrawable(previewLayer);
        }

        if (getMouseLocationEnabled()) {
          splitAtMouse = isSplitAtMouseLocation(view);
          if (isPreviewActive()) {
            dropState.updatePreview(view, anchorPoint.x, anchorPoint.y, nodePreview);
            view.removeDrawable(nodePreview);
            view.addDrawable(nodePreview);
          }
        }

        // hoverNode is set here, because split mode implies the branch above that creates it.
        if (defaultSplitMode) {
          final ArrayList nodes = new ArrayList(1);
          nodes.add(hoverNode.getNode());

          nodeSplitter.attach(view);
          nodeSplitter.split(new Point2(anchorPoint.x, anchorPoint.y),
                             nodes, Collections.EMPTY_LIST,
                             Collections.EMPTY_SET,
                             Converter.convert(new Rectangle2D.Double(
                                     hoverNode.getX(), hoverNode.getY(),
                                     hoverNode.getWidth(), hoverNode.getHeight()
                             )));

          dropHelper.refresh();
        }
      }
    }

    private void rejectIfUnaccepted(DropTargetDragEvent e) {
      if (!edgeDropHandler.canAcceptDragOver(e)) {
        e.rejectDrag();
      }
    }

    public void drop(DropTargetDropEvent e) {
      final Point p = e.getLocation();
      final double x = view.toWorldCoordX(p.x);
      final double y = view.toWorldCoordY(p.y);

      Point2 mouse;
      if (defaultSplitMode) {
        mouse = nodeSplitter.computeSplit(new Point2(x, y));
      } else {
        mouse = new Point2(x, y);
      }
      // The preview is cleared before acceptance is checked, so a rejected drop also leaves no
      // preview behind.
      clearPreview();

      if (!edgeDropHandler.canAcceptDrop(e)) {
        e.rejectDrop();
      } else {
        try {
          e.acceptDrop(e.getDropAction());
          NodeRealizer dn = (NodeRealizer) edgeDropHandler.getDropData(e);

          if (dn != null) {
            final double nx;
            final double ny;
            // keep the offset between the node center and the point where the drag entered
            if ((nodeDropEnabled || defaultSplitMode)) {
              // Keeps the offset between the node center and the entry point. With anchor (100,
              // 50), offset (100, 50) and mouse (130, 70), the node lands at (130, 70). A snapped
              // split point moves it accordingly.
              nx = nodeOffset.x + mouse.x - anchorPoint.x;
              ny = nodeOffset.y + mouse.y - anchorPoint.y;
             } else {
              nx = x;
              ny = y;
            }
            // Null clears any stored location, so without split-at-mouse mode the drop uses its
            // own coordinates.
            setMouseLocation(view, splitAtMouse ? new Point2(x, y) : null);
            final boolean dropped = dropNode(view, dn, nx, ny);
            if (dropped) {
              e.dropComplete(true);
              requestCanvasFocus(view);
            } else {
              e.dropComplete(false);
            }
          } else {
            e.dropComplete(false);
          }
        } catch (RuntimeException ex) {
          e.dropComplete(false);
          throw ex;
        }
      }
    }

    private void clearPreview() {
      view.removeDrawable(nodePreview);
      view.removeDrawable(previewLayer);
      // Runs on exit and on drop alike, so the graph is committed even when the drag leaves
      // without dropping.
      view.getGraph2D().commitEdit();
      if (defaultSplitMode) {
        nodeSplitter.reset();
        dropHelper.refresh();
      }
    }

    /**
     * {@inheritDoc}
     */
    public void dragExit(DropTargetEvent e) {
      clearPreview();
    }


    /**
     * {@inheritDoc}
     */
    public void dropActionChanged(DropTargetDragEvent e) {
      rejectIfUnaccepted(e);
    }

    /**
     * {@inheritDoc}
     */
    public void dragOver(DropTargetDragEvent e) {
      // The node preview moves only if a hover node was created on enter.
      final boolean showPreview = nodeDropEnabled && hoverNode != null;
      final boolean showNodePreview = isPreviewActive();
      if (showPreview || showNodePreview) {
        final Point p = e.getLocation();
        double x = view.toWorldCoordX(p.x);
        double y = view.toWorldCoordY(p.y);

        if (showPreview) {
          Point2 mouse;
          if (defaultSplitMode) {
            mouse = nodeSplitter.computeSplit(new Point2(x, y));
          } else {
            mouse = new Point2(x, y);
          }
          // In split-at-mouse mode, the drop state preview uses the raw pointer. Otherwise it
          // follows the snapped split point.
          if (!splitAtMouse) {
            x = mouse.x;
            y = mouse.y;
          }

          hoverNode.setCenter(
                  nodeOffset.x + mouse.x - anchorPoint.x,
                  nodeOffset.y + mouse.y - anchorPoint.y);
        }
        if (showNodePreview) {
          dropState.updatePreview(view, x, y, nodePreview);
        }
        // the preview and/or splitter highlight changed
        dropHelper.refresh();
      }

      // The drag is rejected on every move when the transfer lacks the node flavor, even if no
      // preview was updated.
      rejectIfUnaccepted(e);
    }

    private boolean isPreviewActive() {
      return dropState.isPreviewShown();
    }

    /**
     * Paints a preview for this drop listener onto the canvas.
     * This implementation always uses the same Graph2D instance for
     * previewing node previews on the container.
     */
    class PreviewLayer implements Highlight {
      Graph2D graph;
      Graph2DRenderer painter;

      PreviewLayer() {
        graph = new Graph2D();
        painter = new OrderedGraph2DRenderer();
      }

      /**
       * {@inheritDoc}
       */
      public void paint(Graphics2D g) {
        painter.paint(g, graph);
      }

      /**
       * {@inheritDoc}
       */
      public Rectangle getBounds() {
        return graph.getBounds();
      }
    }
  }
}
