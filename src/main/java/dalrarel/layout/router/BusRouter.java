/*
 * Routes groups of edges as shared buses in a layout graph. doLayout first runs doLayoutCore, then
 * groups the edges in scope into Bus objects keyed by their BusDescriptor, and rejects the layout
 * if any movable edge path has a diagonal segment. It then hides every fixed edge and, for each
 * bus, lets PortAssigner store per-node port costs before routeBus builds backbones and connects
 * the ends. Edges that only need simple routing are collected and routed in one pass at the end,
 * and an optional orthogonal pass finishes the layout. The shared RouterSettings object is changed
 * just before each call of the shared layouter, so those calls depend on the order of steps.
 */
package dalrarel.layout.router;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.lib.layout.LayoutStage;
import dalrarel.A.G.P.BusRepresentations;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.labeling.OrthogonalLayouter;
import dalrarel.layout.labeling.PortCost;
import dalrarel.layout.labeling.PortCostMap;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.Size;
import dalrarel.layout.geom.Vector2;

public class BusRouter extends AbstractLayouter
{
	static final boolean TRACE = false;

	/**
	 * Scope values read by getScopeBuses: SCOPE_ALL takes every graph edge, and SCOPE_SUBSET takes
	 * only the edges marked in the data stored under scopeKey. Any other value makes getScopeBuses
	 * throw at layout time.
	 */
	public static final byte SCOPE_ALL = 0;
	public static final byte SCOPE_SUBSET = 1;
	/**
	 * Graph data under this key maps edges to BusDescriptor objects. createBuses gives an edge
	 * with no descriptor a new descriptor built on a fresh object.
	 */
	public static final Object EDGE_DESCRIPTOR_KEY = "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";
	public static final Object EDGE_SUBSET_KEY = "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";

	/**
	 * routeEdges and routeSimple attach the saved bend data under this key only while the layouter
	 * runs, and remove it again right after.
	 */
	private static final String SIMPLE_ROUTING_KEY = "y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY";

	// side flags of the four node borders, in the order returned by rectangleEdges()
	private static final int[] SIDE_MASKS = new int[] {
		1, 4, 2, 8
	};

	/**
	 * routeEdges and routeSimple change the routing style, routing key and options here just
	 * before they call layouter. The constructor also passes this object into the RoutingOptions
	 * that the layouter is built on.
	 */
	private final RouterSettings settings;

	private final LayoutStage layouter;

	private final BusConfig busConfig;

	private final SingleBusRouter portRouter;

	private int routeCount = 0;
	final PortAssigner portAssigner;
	/**
	 * When true, splitEdgeRuns extends each run by max(half the port spacing, 2.5) at both ends.
	 * setOption("EFB") changes it.
	 */
	private boolean balancedPorts;
	/**
	 * When true, routeBus restores the hidden edges and throws as soon as a bus leaves edges that
	 * routeBusEdges could not route.
	 */
	private boolean reportAllErrors;
	/**
	 * Gates finishLayout: when false, the compact orthogonal pass is skipped.
	 */
	private boolean postProcessing = true;

	private byte scope = SCOPE_ALL;
	private Object scopeKey = EDGE_SUBSET_KEY;

	static final String DEBUG_INFO_KEY = "y.layout.router.BusRouter.DEBUG_INFO_DPKEY";

	static final int VALUE_ONE = 1;
	static final int VALUE_THREE = 3;
	/**
	 * 0.1^4 = 0.0001, the strict tolerance used by isNearlyEqual.
	 */
	static final double EPSILON = Math.pow(0.1, 4.0);

	/**
	 * The order of construction matters. Settings come first because RoutingOptions is built from
	 * them, and portRouter needs the finished layouter. The final syncBusWidth copies busConfig's
	 * width of 100.0 into the port router.
	 */
	public BusRouter()
	{
		settings = createSettings();

		RoutingOptions options = new RoutingOptions(settings);
		RoutingCore routingCore = new RoutingCore(options);
		layouter = new RoutingLayouter(routingCore);

		busConfig = new BusConfig(this);
		busConfig.setBusWidth(100.0);
		busConfig.setRouteCount(2);
		busConfig.setCompact(false);

		portRouter = new SingleBusRouter(layouter);
		portRouter.setClearance(150.0);
		portRouter.setBusPorts(BusRouter.VALUE_THREE);
		portRouter.syncBusWidth(busConfig.getBusWidth());
		portAssigner = new PortAssigner();

		balancedPorts = true;
		reportAllErrors = false;
	}

	/**
	 * Builds the default settings that the whole router shares. AllowRigModification starts as
	 * FALSE, and routeEdges turns it on only for its own layouter call before setting it back to
	 * FALSE.
	 */
	protected RouterSettings createSettings()
	{
		RouterSettings collector = new RouterSettings();
		collector.setOption("AllowRigModification", Boolean.FALSE);
		collector.setMode((byte) 3);
		collector.setAlignPorts(false);
		collector.setBusClearance(10);
		collector.setPortSpacing(5);
		collector.setAllowCrossings(false);
		collector.setDebugInfo(false);
		collector.setDistanceFactor(1.0);
		collector.setFixedGrid(false);
		collector.setOffset(0, 0);
		collector.setBusSpacing(10);

		return collector;
	}

	/**
	 * Uses the same bus grouping and orthogonality test as doLayout, then also requires
	 * canLayoutCore.
	 */
	public boolean canLayout(LayoutGraph graph)
	{
		Bus[] buses = getScopeBuses(graph);
		return validateBuses(buses) && canLayoutCore(graph);
	}

	/**
	 * Fails on the first movable edge whose path has two consecutive points that differ in both x
	 * and y by at least EPSILON. For example, (0,0)->(10,0) passes but (0,0)->(10,5) fails. An
	 * empty bus array passes.
	 */
	private boolean validateBuses(Bus[] buses)
	{
		for(int i = 0;i < buses.length;i++)
		{
			Bus bus = buses[i];
			EdgeCursor edges = bus.getMovableEdges();
			while(edges.ok())
			{
				Point2[] points = bus.getRouter().getPath(edges.current()).getPoints();
				for(int n = 1; n < points.length; n++)
				{
					Point2 a = points[n - 1];
					Point2 b = points[n];
					if(!BusRouter.isNearlyEqual(a.x, b.x) && !BusRouter.isNearlyEqual(a.y, b.y))
						return false;
				}
				edges.next();
			}
		}
		return true;
	}

	/**
	 * doLayoutCore runs before the buses are built, so the orthogonality check sees the paths that
	 * the core layout produced.
	 */
	public void doLayout(LayoutGraph graph)
	{
		doLayoutCore(graph);

		Bus[] buses = getScopeBuses(graph);
		if(!validateBuses(buses))
			throw new IllegalArgumentException("Method canLayout() returned false. " + "Please check the layout requirements.");

		// All fixed edges of all buses are hidden before any bus is routed. The hider keeps them
		// hidden until the restore below.
		GroupHider hider = new GroupHider(graph);

		EdgeList movableEdges = new EdgeList();
		for(int i = 0; i < buses.length; i++)
			movableEdges.addAllFrom(buses[i].getEdgeCursorEnd());
		hider.hideEdgeList(movableEdges);
		// The list is reused to collect the edges that routeEdges routes after the bus loop.
		movableEdges = new EdgeList();

		for(int i = 0; i < buses.length; i++)
		{
			Bus bus = buses[i];

			// A bus is skipped when every one of its bus nodes is touched by a movable edge,
			// because then none stay registered in movableNodes.
			if(bus.getMovableNodes().size() == 0)
				continue;

			// In a single-edge bus, the edge is only sent to simple routing when it is a fixed
			// edge.
			if(bus.getEdgeCursor().size() == 1)
			{
				if(bus.getEdgeCursorEnd().size() == 1)
					movableEdges.add(bus.getEdgeCursor().current());
				continue;
			}

			// When a bus touches only one graph node, its fixed edges are left to simple routing
			// instead of bus routing.
			if(bus.getNodeCursor().size() == 1)
			{
				if(bus.getEdgeCursorEnd().size() > 0)
					movableEdges.addAllFrom(bus.getEdgeCursorEnd());
				continue;
			}

			// Port costs must be stored in the bus before routeBus hands the bus to portRouter.
			portAssigner.assignPorts(bus);
			routeBus(bus, hider);
		}

		// Runs once for all collected edges while the other bus edges are still hidden. The hider
		// restores everything afterwards.
		routeEdges(graph, movableEdges, hider);

		hider.restore();

		finishLayout(graph);
		routeCount = 0;
	}

	/**
	 * Routes one bus. It builds backbone candidates from existing movable paths, or from the node
	 * set when there are none. portRouter creates helper nodes, and routeBusEdges connects the
	 * ends using the collected line segments. All helper nodes are then removed, and any edges
	 * left unrouted go to routeSimple.
	 */
	private void routeBus(Bus bus, GroupHider hider)
	{
		LayoutGraph graph = bus.getRouter();
		boolean hasEdges = (bus.movableEdges.size() > 0);
		List[] edgeRuns = new List[0];

		if(hasEdges)
		{
			// Returns two lists, one for each direction flag (true, false). When both are empty,
			// resetBus turns every movable edge into a fixed one, and the bus is routed as if it
			// had no existing paths.
			edgeRuns = splitEdgeRuns(bus);
			boolean noMovableRuns = edgeRuns[0].isEmpty() && edgeRuns[1].isEmpty();
			if(noMovableRuns)
			{
				bus.resetBus();
				hasEdges = false;
				edgeRuns = new List[0];
			}
		}

		// Collects line segments from the current movable edge paths and from the backbones.
		// routeBusEdges receives them.
		Collection backboneLines = new NodeList2();

		List busNodes;
		if(hasEdges)
		{
			busNodes = busConfig.buildBackbones(graph, edgeRuns);

			for(EdgeCursor edges = bus.getMovableEdges(); edges.ok(); edges.next())
			{
				// roundPoints rounds the path array in place with roundPrecise, so that segments
				// shared by several edges get matching coordinates.
				Point2[] points = BusRouter.roundPoints(graph.getPath(edges.current()).getPoints());
				for(int n = 1; n < points.length; n++)
					backboneLines.add(new Segment(points[n - 1], points[n]));
			}
			
			Iterator i = busNodes.iterator();
			while(i.hasNext())
			{
				PortInfo backbone = (PortInfo) i.next();
				Segment segment = backbone.getLine();
				backboneLines.add(new Segment(new Point2(segment.getX1(), segment.getY1()),
						new Point2(segment.getX2(), segment.getY2())));
			}
		}
		else
			busNodes = busConfig.createBackbones(graph, bus.getNodeCursor());

		// The old movable paths are hidden before portRouter.route, so that the route step only
		// works with the backbones.
		hider.hideEdges(bus.getMovableEdges());

		NodeList busNodeList;
		if(hasEdges)
		{
			// When existing paths are present, the bus port setting is temporarily set to
			// VALUE_ONE, and the previous value in m is restored after the call.
			int m = portRouter.getBusPorts();
			portRouter.setBusPorts(BusRouter.VALUE_ONE);
			busNodeList = portRouter.route(bus, busNodes);
			portRouter.setBusPorts(m);
		}
		else
			busNodeList = portRouter.route(bus, busNodes);

		// Collects the out-edges of the helper nodes that portRouter returned. These are the end
		// connections that routeBusEdges works on.
		EdgeList endEdges = new EdgeList();
		for(NodeCursor nodes = busNodeList.nodes(); nodes.ok(); nodes.next())
		{
			for(Edge edge = nodes.current().firstOutEdge(); edge != null; edge = edge.nextOutEdge())
				endEdges.add(edge);
		}

		hider.keepEdges(new EdgeList(bus.getEdgeCursor()));
		// Returns the edges it could not route. The helper nodes are removed only after this call,
		// because their edges are still needed here.
		EdgeList runs = BusRepresentations.routeBusEdges(bus, endEdges, backboneLines);

		for(Iterator i = busNodes.iterator(); i.hasNext();)
			graph.removeNode(((PortInfo) i.next()).getNode());
		for(NodeCursor nodes = busNodeList.nodes(); nodes.ok(); nodes.next())
			graph.removeNode(nodes.current());

		// Leftover edges get simple routing first. With reportAllErrors set, the hidden edges are
		// restored before the exception names the first leftover edge.
		if(!runs.isEmpty())
		{
			routeSimple(bus, runs);

			if(reportAllErrors)
			{
				hider.restore();
				throw new IllegalStateException("Invalid port for edge " + runs.first());
			}
		}
	}

	/**
	 * Simple routing for the edges collected in doLayout, with all other hidden edges still
	 * hidden. Does nothing on an empty list. The given edges are marked true in the saved-bend
	 * data, which is attached under SIMPLE_ROUTING_KEY, and style 2 is set. AllowRigModification
	 * is enabled only for this layouter call, and the saved bends are written back at the end.
	 */
	private void routeEdges(LayoutGraph graph, EdgeList edges, GroupHider hider)
	{
		if(edges.isEmpty())
			return;

		hider.keepEdges(edges);

		EdgeData bends = graph.saveBends();
		markBackbones(bends, edges);

		settings.setOption("AllowRigModification", Boolean.TRUE);
		settings.setRoutingStyle((byte) 2);
		settings.setRoutingKey(SIMPLE_ROUTING_KEY);
		graph.setData(SIMPLE_ROUTING_KEY, bends);
		layouter.doLayout(graph);
		graph.removeData(SIMPLE_ROUTING_KEY);
		settings.setOption("AllowRigModification", Boolean.FALSE);

		graph.restoreBends(bends);
	}

	/**
	 * Like routeEdges, but it uses its own hider: all edges of the bus are hidden except the given
	 * ones. AllowRigModification is left unchanged, and the hider is restored before the bends are
	 * written back.
	 */
	private void routeSimple(Bus bus, EdgeList edges)
	{
		LayoutGraph graph = bus.getRouter();

		EdgeData bends = graph.saveBends();
		markBackbones(bends, edges);

		GroupHider hider = new GroupHider(graph);

		hider.hideEdges(bus.getEdgeCursor());
		hider.keepEdges(edges);

		settings.setRoutingStyle((byte) 2);
		settings.setRoutingKey(SIMPLE_ROUTING_KEY);
		graph.setData(SIMPLE_ROUTING_KEY, bends);
		layouter.doLayout(graph);
		graph.removeData(SIMPLE_ROUTING_KEY);

		hider.restore();

		graph.restoreBends(bends);
	}

	/**
	 * Hides everything through hideAll, runs a compact OrthogonalLayouter, and then restores the
	 * hidden elements.
	 */
	private void finishLayout(LayoutGraph graph)
	{
		if(!postProcessing)
			return;

		GroupHider hider = new GroupHider(graph);
		hider.hideAll();

		OrthogonalLayouter ortho = new OrthogonalLayouter();
		ortho.setCompact(true);
		ortho.doLayout(graph);

		hider.restore();
	}

	RouterSettings getSettings()
	{
		return settings;
	}

	private Bus[] getScopeBuses(LayoutGraph graph)
	{
		if(SCOPE_ALL == scope)
		{
			EdgeCursor edges = graph.edges();
			NodeMap2 routeData = graph.getData(EDGE_DESCRIPTOR_KEY);
			return createBuses(graph, edges, routeData);
		}
		
		if(SCOPE_SUBSET == scope)
		{
			// In subset scope with no data under the scope key, the edge list is empty, so no
			// buses are built.
			NodeMap2 mask = graph.getData(getScopeKey());
			EdgeList edgeSubset = mask != null ? new EdgeList(graph.edges(), mask) : new EdgeList();
			NodeMap2 routeData = graph.getData(EDGE_DESCRIPTOR_KEY);
			return createBuses(graph, edgeSubset.edges(), routeData);
		}
		
		throw new IllegalStateException("Scope is not valid: " + scope);
	}

	/**
	 * Places each movable edge with GroupPlacer.placeEdge at inset = bus clearance + edgeOffset,
	 * and feeds the rounded points to a sweep. It then turns each run found for both direction
	 * flags into a segment between the centers of its first and last nodes, extended by edgeOffset
	 * at both ends. For example, port spacing 5 and clearance 10 with balancedPorts give offset
	 * max(2.5, 2.5) = 2.5 and inset 12.5. Without balancedPorts, the offset is 0 and the inset is
	 * 10.
	 */
	private List[] splitEdgeRuns(Bus bus)
	{
		BusRepresentations.BusGraphBuilder runCollector = new BusRepresentations.BusGraphBuilder();
		double edgeOffset = balancedPorts ? Math.max(0.5 * getPortSpacing(), 2.5) : 0.0;
		double inset = getBusClearance() + edgeOffset;

		LayoutGraph graph = bus.getRouter();
		for(EdgeCursor edges = bus.getMovableEdges(); edges.ok(); edges.next())
		{
			Edge edge = edges.current();
			runCollector.addPoints(roundPoints(GroupPlacer.placeEdge(graph.getEdgeLayout(edge),
					graph.getNodeLayout((Object) edge.source()), graph.getNodeLayout((Object) edge.target()),
					inset).getPoints()));
		}
		
		runCollector.sweep();

		boolean[] directions = new boolean[] { true, false };
		List[] result = new List[directions.length];

		for(int k = 0; k < directions.length; k++)
		{
			List runs = runCollector.collectSegments(directions[k]);
			result[k] = new ArrayList(runs.size());

			for(Iterator i = runs.iterator(); i.hasNext();)
			{
				EdgeRun run = (EdgeRun) i.next();
				Point2 first = runCollector.getGraph().getCenter(run.getFirstNode());
				Point2 last = runCollector.getGraph().getCenter(run.getLastNode());
				result[k].add(offsetSegment(first, last, edgeOffset));
			}
		}

		return result;
	}

	public void setBusSpacing(int busSpacing)
	{
		settings.setBusSpacing(busSpacing);
	}

	public int getGridSpacing()
	{
		return settings.getGridSpacing();
	}

	public void setFixedGrid(boolean fixedGrid)
	{
		settings.setFixedGrid(fixedGrid);
	}

	public boolean isFixedGrid()
	{
		return settings.isFixedGrid();
	}

	public void setBusClearance(int clearance)
	{
		settings.setBusClearance(clearance);
	}

	public int getBusClearance()
	{
		return settings.getBusClearance();
	}

	public void setPortSpacing(int portSpacing)
	{
		settings.setPortSpacing(portSpacing);
	}

	public int getPortSpacing()
	{
		return settings.getPortSpacing();
	}

	public void setDistanceFactor(double distanceFactor)
	{
		settings.setDistanceFactor(distanceFactor);
	}

	public double getDistanceFactor()
	{
		return settings.getDistanceFactor();
	}

	public void setDebugInfo(boolean debugInfo)
	{
		settings.setDebugInfo(debugInfo);
	}

	public boolean isDebugInfo()
	{
		return settings.isDebugInfo();
	}

	public int getRouteCount()
	{
		return busConfig.getRouteCount();
	}

	public void setRouteCount(int routeCount)
	{
		busConfig.setRouteCount(routeCount);
	}

	public double getBusWidth()
	{
		return busConfig.getBusWidth();
	}

	/**
	 * Keeps portRouter's width equal to the value busConfig actually stores after the set.
	 */
	public void setBusWidth(double width)
	{
		busConfig.setBusWidth(width);
		portRouter.syncBusWidth(busConfig.getBusWidth());
	}

	public int getBusPorts()
	{
		return portRouter.getBusPorts();
	}

	public void setBusPorts(int busPorts)
	{
		portRouter.setBusPorts(busPorts);
	}

	public boolean isPostProcessing()
	{
		return postProcessing;
	}

	public void setPostProcessing(boolean postProcessing)
	{
		this.postProcessing = postProcessing;
	}

	public Object getScopeKey()
	{
		return scopeKey;
	}

	/**
	 * Null is rejected here, because getScopeBuses reads graph data with this key.
	 */
	public void setScopeKey(Object scopeKey)
	{
		if(scopeKey == null)
			throw new IllegalArgumentException("null");
		this.scopeKey = scopeKey;
	}

	public byte getScope()
	{
		return scope;
	}

	/**
	 * The value is not checked here. An unknown scope only fails when getScopeBuses runs during
	 * layout.
	 */
	public void setScope(byte scope)
	{
		this.scope = scope;
	}

	/**
	 * Returns true only when the name is recognized and the value has the expected wrapper type.
	 * Otherwise nothing changes and it returns false. For example, ("MinTLCount", Integer 10) sets
	 * portAssigner.maxPerSide to 10, while a Long value returns false. "TLMultiplicity" sets the
	 * factor that is multiplied by a node's bus degree.
	 */
	public boolean setOption(String name, Object value)
	{
		if("CenterPC".equals(name))
		{
			if(value instanceof Boolean)
			{
				portAssigner.useCenter = ((Boolean) value).booleanValue();
				return true;
			}
			return false;
		}

		if("EFB".equals(name))
		{
			if(value instanceof Boolean)
			{
				balancedPorts = ((Boolean) value).booleanValue();
				return true;
			}
			return false;
		}

		if("MinTLCount".equals(name))
		{
			if(value instanceof Integer)
			{
				portAssigner.maxPerSide = ((Integer) value).intValue();
				return true;
			}
			return false;
		}

		if("ReportAllErrors".equals(name))
		{
			if(value instanceof Boolean)
			{
				reportAllErrors = ((Boolean) value).booleanValue();
				return true;
			}
			return false;
		}

		boolean result = false;
		if("TLMultiplicity".equals(name))
			if(value instanceof Integer)
			{
				portAssigner.portSpacingFactor = ((Integer) value).intValue();
				result = true;
			}

		return result;
	}

	/**
	 * Groups the edges by descriptor key in a HashMap after rewinding the cursor with toFirst. The
	 * buses are sorted with Bus.compareTo, so the returned order does not depend on the hash
	 * order. Bus.addEdge throws if an edge reaches the same bus twice.
	 */
	public static Bus[] createBuses(LayoutGraph graph, EdgeCursor edgeSet, NodeMap2 routeData)
	{
		Map buses = new HashMap();
		edgeSet.toFirst();
		while(edgeSet.ok())
		{
			Edge edge = edgeSet.current();
			BusDescriptor rb = routeData != null && routeData.get(edge) != null ? 
					(BusDescriptor)routeData.get(edge) : new BusDescriptor(new Object());

			Bus bus;
			if(buses.containsKey(rb.getKey()))
			{
				bus = (Bus) buses.get(rb.getKey());
			}
			else
			{
				bus = new Bus(graph, rb.getKey());
				buses.put(rb.getKey(), bus);
			}

			bus.addEdge(edge, rb);
			edgeSet.next();
		}

		List busList = new ArrayList(buses.values());
		Collections.sort(busList);
		return (Bus[]) busList.toArray(new Bus[busList.size()]);
	}

	/**
	 * Returns 0 when no debug data is attached. Otherwise it returns the int stored under "LEVEL".
	 */
	static int getDebugLevel(GraphFlags graph)
	{
		if(graph.getData(DEBUG_INFO_KEY) == null)
			return 0;

		return graph.getData(DEBUG_INFO_KEY).getInt("LEVEL");
	}

	/**
	 * Creates and attaches the debug map if it is missing. It sets BACKBONES to a new empty list
	 * on every call, even for a map that already exists.
	 */
	private static IntDataMap getOrCreateDebugInfo(GraphFlags graph)
	{
		IntDataMap result = (IntDataMap) graph.getData(DEBUG_INFO_KEY);
		if(result == null)
		{
			result = DataMapFactory.createIntDataMap();
			graph.setData(DEBUG_INFO_KEY, result);
		}

		result.set("BACKBONES", new NodeList2());
		return result;
	}

	/**
	 * Needs debug data with a BACKBONES collection of segments. Each line becomes a new node 5
	 * units thick, centered on the line. For example, a vertical line at x=100 from y=0 to 50
	 * gives a 5x50 node at (97.5, 0). The value stored for the line is copied to the new node.
	 */
	private static void adjustBackbones(LayoutGraph graph)
	{
		IntDataMap dpCoords = (IntDataMap) graph.getData(DEBUG_INFO_KEY);
		Object lines = dpCoords.get("BACKBONES");
		for(Iterator i = ((Collection) lines).iterator(); i.hasNext();)
		{
			Segment line = (Segment) i.next();
			Node node = graph.createNode();
			NodeRectangle bounds = line.getRectangle();
			if(bounds.getWidth() < 5.0)
			{
				graph.setSize(node, 5.0, bounds.getHeight());
				graph.setLocation(node, bounds.getX() - 2.5, bounds.getY());
			}
			else
			{
				graph.setSize(node, bounds.getWidth(), 5.0);
				graph.setLocation(node, bounds.getX(), bounds.getY() - 2.5);
			}

			dpCoords.set(node, dpCoords.get(line));
		}
	}

	/**
	 * Appends each bus node's line to BACKBONES and copies the value stored for its node to the
	 * line key, which adjustBackbones later reads.
	 */
	private static void addBackbones(GraphFlags graph, List busNodes)
	{
		IntDataMap dpCoords = (IntDataMap) graph.getData(DEBUG_INFO_KEY);
		Collection lines = (Collection) dpCoords.get("BACKBONES");
		for(Iterator i = busNodes.iterator(); i.hasNext();)
		{
			PortInfo busNode = (PortInfo) i.next();
			lines.add(busNode.getLine());
			dpCoords.set(busNode.getLine(), dpCoords.get(busNode.getNode()));
		}
	}

	/**
	 * A null array adds nothing. Otherwise every collection is added in array order.
	 */
	static void addAllCollections(Collection result, Collection[] source)
	{
		if(source == null)
			return;

		for(int i = 0; i < source.length; i++)
			result.addAll(source[i]);
	}

	public static void markBackbones(IntDataMap data, NodeList2 nodes)
	{
		for(Cursor2 cursor = nodes.cursor(); cursor.ok(); cursor.next())
			data.setBool(cursor.current(), true);
	}

	/**
	 * Returns a new array in reverse order and leaves the input unchanged.
	 */
	static Point2[] reversePath(Point2[] path)
	{
		Point2[] result = new Point2[path.length];
		for(int i = 0; i < path.length; i++)
			result[(path.length - 1) - i] = path[i];
		return result;
	}

	/**
	 * Applies the same diagonal-segment test as validateBuses, but to every edge of the graph.
	 */
	static boolean hasOrthogonalRoutes(LayoutGraph graph)
	{
		for(EdgeCursor edges = graph.edges(); edges.ok(); edges.next())
		{
			Point2[] centers = graph.getPath(edges.current()).getPoints();
			for(int i = 1; i < centers.length; i++)
			{
				Point2 a = centers[i - 1];
				Point2 b = centers[i];
				if(!BusRouter.isNearlyEqual(a.x, b.x) && !BusRouter.isNearlyEqual(a.y, b.y))
					return false;
			}
		}

		return true;
	}

	public static boolean isNearlyEqual(double a, double b)
	{	
		return Math.abs(a - b) < EPSILON;
	}

	/**
	 * Follows Double.compareTo, so NaN sorts above every number and -0.0 sorts below 0.0.
	 */
	public static int compareDouble(double a, double b)
	{
		return new Double(a).compareTo(new Double(b));
	}

	static double ceilToGrid(double d)
	{
		return Rounding.ceilTo(d, 1);
	}

	static double floorToGrid(double d)
	{
		return Rounding.floorTo(d, 1);
	}

	static double roundToGrid(double d)
	{
		return Rounding.roundTo(d, 1);
	}

	static double roundPrecise(double d)
	{
		return Rounding.roundTo(d, 3);
	}

	public static Point2 roundPoint(Point2 p)
	{
		return new Point2(roundPrecise(p.x), roundPrecise(p.y));
	}

	static Size roundSize(Size s)
	{
		return new Size(roundPrecise(s.getWidth()), roundPrecise(s.getHeight()));
	}

	/**
	 * Rounds the elements in place and returns the same array. A null array is returned as null.
	 */
	public static Point2[] roundPoints(Point2[] points)
	{
		if(points == null)
			return null;

		for(int i = 0; i < points.length; i++)
			points[i] = roundPoint(points[i]);
		return points;
	}

	static Segment roundLine(Segment line)
	{
		return new Segment(roundPrecise(line.getX1()), roundPrecise(line.getY1()),
				roundPrecise(line.getX2()), roundPrecise(line.getY2()));
	}

	/**
	 * Returns the first path segment (sourceEnd) or the last one, always oriented from the node
	 * end outward. Returns null when it is diagonal, which is tested exactly without EPSILON. The
	 * path needs at least two points.
	 */
	static Segment lineFromPoints(Point2[] centers, boolean sourceEnd)
	{
		Point2 a, b;

		if(sourceEnd)
		{
			a = new Point2(centers[0].getX(), centers[0].getY());
			b = new Point2(centers[1].getX(), centers[1].getY());
		}
		else
		{
			a = new Point2(centers[centers.length - 1].getX(), centers[centers.length - 1].getY());
			b = new Point2(centers[centers.length - 2].getX(), centers[centers.length - 2].getY());
		}

		if(a.getX() != b.getX() && a.getY() != b.getY())
			return null;
		
		return new Segment(a, b);
	}

	/**
	 * Grows the segment's bounding box by margin on every side. For example, (0,0)-(10,0) with
	 * margin 2 gives x=-2, y=-2, width 14, height 4.
	 */
	static Rectangle2D expandBounds(Segment line, double margin)
	{
		return new Rectangle2D.Double(
				Math.min(line.getX1(), line.getX2()) - margin, 
				Math.min(line.getY1(), line.getY2()) - margin,
				Math.abs(line.getX2() - line.getX1()) + 2.0 * margin, 
				Math.abs(line.getY2() - line.getY1()) + 2.0 * margin);
	}

	static Rectangle2D createRectangle(double x, double y, double width, double height, double margin)
	{
		return new Rectangle2D.Double(x - margin, y - margin, width + 2.0 * margin, height + 2.0 * margin);
	}

	/**
	 * Returns the segment ordered from min to max and lengthened by offset at both ends along its
	 * own axis. For example, (10,5)->(0,5) with offset 2.5 gives (-2.5,5)-(12.5,5). Any segment
	 * that is not horizontal is treated as vertical at start's x.
	 */
	static Segment offsetSegment(Point2 start, Point2 end, double offset)
	{
		if(BusRouter.isNearlyEqual(offset, 0.0))
			return new Segment(start, end);

		if(BusRouter.isNearlyEqual(start.getY(), end.getY()))
		{
			double x1 = Math.min(start.getX(), end.getX());
			double x2 = Math.max(start.getX(), end.getX());
			return new Segment(new Point2(x1 - offset, start.getY()), new Point2(x2 + offset, start.getY()));
		}

		double y1 = Math.min(start.getY(), end.getY());
		double y2 = Math.max(start.getY(), end.getY());
		return new Segment(new Point2(start.getX(), y1 - offset), new Point2(start.getX(), y2 + offset));
	}

	/**
	 * Solves a(t) = a1 + t*(dx, dy) against segment b, after a.intersects(b) lets the pair
	 * through. For example, a=(0,0)-(10,0) and b=(4,-5)-(4,5) give denominator -100, numerator
	 * -40, t = 0.4 and point (4,0). Parallel segments give a zero denominator and null. When
	 * extend is false, hits at either end of a (t near 0 or 1) are rejected.
	 */
	public static Point2D lineIntersection(Segment a, Segment b, boolean extend)
	{
		if(!a.intersects(b))
			return null;

		double a1 = a.getX2() - a.getX1();
		double b1 = a.getY2() - a.getY1();
		double c1 = b.getX2() - b.getX1();
		double d1 = b.getY2() - b.getY1();

		double denominator = c1 * b1 - d1 * a1;
		if(denominator == 0.0)
			return null;

		double edgeFactor = (c1 * (b.getY1() - a.getY1()) + d1 * (a.getX1() - b.getX1())) / denominator;

		if(!extend && (BusRouter.isNearlyEqual(edgeFactor, 0.0) || BusRouter.isNearlyEqual(edgeFactor, 1.0)))
			return null;

		return new Point2D.Double(a.getX1() + edgeFactor * a1, a.getY1() + edgeFactor * b1);
	}

	/**
	 * Only axis-parallel segments are considered. The method returns, for each crossing edge of
	 * the other orientation, the coordinate of the crossing along the segment (x for a horizontal
	 * segment), in collection order. A zero-length segment counts as both horizontal and vertical,
	 * so every edge is skipped for it.
	 */
	static double[] intersectionDistances(Segment segment, Collection edges)
	{
		boolean horizontal = segment.getY1() == segment.getY2();
		boolean vertical = segment.getX1() == segment.getX2();
		if(!(horizontal || vertical))
			return new double[0];

		List result = new ArrayList();

		for(Iterator i = edges.iterator(); i.hasNext();)
		{
			Segment edge = (Segment) i.next();
			boolean edgeHorizontal = edge.getY1() == edge.getY2();
			boolean edgeVertical = edge.getX1() == edge.getX2();

			if(!(edgeHorizontal || edgeVertical) || horizontal && edgeHorizontal || vertical && edgeVertical)
				continue;
			
			Point2D point = lineIntersection(edge, segment, true);
			if(point == null)
				continue;

			result.add(new Double(pointCoordinate(point, horizontal)));
		}

		return toDoubleArray(result);
	}

	/**
	 * The sides come in the order top, right, bottom, left, which matches SIDE_MASKS. Top and
	 * bottom run left to right, and right and left run top to bottom.
	 */
	static Segment[] rectangleEdges(NodeLayout node)
	{
		Point2 upperLeft = new Point2(node.getX(), node.getY());
		Point2 upperRight = new Point2(node.getX() + node.getWidth(), node.getY());
		Point2 lowerRight = new Point2(node.getX() + node.getWidth(), node.getY() + node.getHeight());
		Point2 lowerLeft = new Point2(node.getX(), node.getY() + node.getHeight());
		return new Segment[] { new Segment(upperLeft, upperRight),
				new Segment(upperRight, lowerRight), new Segment(lowerLeft, lowerRight),
				new Segment(upperLeft, lowerLeft) };
	}

	/**
	 * Scales the start->end vector by (length - distance) / length, so the result lies distance
	 * short of end. For example, (0,0)->(10,0) with distance 3 gives (7,0). When length <=
	 * distance, end is returned.
	 */
	static Point2 pointAtDistance(Point2 start, Point2 end, double distance)
	{
		Vector2 edgePath = new Vector2(start, end);
		if(edgePath.length() <= distance)
			return end;
		
		edgePath.scale((edgePath.length() - distance) / edgePath.length());
		return Vector2.translate(start, edgePath);
	}

	static double roundToSpacing(double d, int start, int spacing)
	{
		return roundToGridOffset(d, start, spacing, null);
	}

	static double roundToSpacingFlag(double d, int start, int spacing, boolean back)
	{
		return roundToGridOffset(d, start, spacing, back ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * n is the grid line at or below d, and m is n rounded to an integer. A d within EPSILON of m
	 * returns m. With back set, it returns the line above (TRUE) or below (FALSE). Without back,
	 * it returns the nearest line. For example, with start 0 and spacing 10, d=23 gives 20 and
	 * d=27 gives 30. With back TRUE, d=23 gives 30.
	 */
	private static double roundToGridOffset(double d, int start, int spacing, Boolean back)
	{
		double offset = start;
		double value = spacing;
		double n = offset + Math.floor((d - offset) / value) * value;
		double m = Math.floor(0.5 + n);

		if(BusRouter.isNearlyEqual(d, m))
			return m;
		
		if(back != null)
			return back.booleanValue() ? m + value : m;

		return Math.abs(d - m) < 0.5 * value ? m : m + value;
	}

	/**
	 * Rounds to the nearest grid line, then moves one step up if below min or one step down if
	 * above max. Returns NaN if the value is still below min. For example, with offset 0, spacing
	 * 10 and range [22, 38], 21 rounds to 20 and moves to 30, and 40 moves to 30.
	 */
	static double clampToGrid(double value, int offset, int spacing, double min, double max)
	{
		double v = roundToSpacing(value, offset, spacing);
		if(v < min)
			v += spacing;
		if(v > max)
			v -= spacing;
		if(v < min)
			return Double.NaN;
		return v;
	}

	static double pointCoordinate(Point2D p, boolean horizontal)
	{
		return horizontal ? p.getX() : p.getY();
	}

	public static double pointCoordinateOf(Point2 p, boolean horizontal)
	{
		return horizontal ? p.getX() : p.getY();
	}

	/**
	 * Expects Double elements only. They are unboxed in iteration order.
	 */
	static double[] toDoubleArray(Collection source)
	{
		double[] result = new double[source.size()];
		int index = 0;
		for(Iterator i = source.iterator(); i.hasNext();)
		{
			result[index] = ((Double) i.next()).doubleValue();
			index++;
		}
		return result;
	}

	/**
	 * Builds candidate port costs for the nodes of one bus. useCenter (option "CenterPC") starts
	 * sampling at the middle of each free interval. maxPerSide (option "MinTLCount") caps the
	 * ports on one side. portSpacingFactor (option "TLMultiplicity") multiplies a node's bus
	 * degree to give the number of ports wanted.
	 */
	class PortAssigner
	{
		private boolean useCenter = true;
		private int maxPerSide = 20;
		private int portSpacingFactor = 3;

		/**
		 * degree is the number of distinct bus nodes on this graph node. Without cost data, sides
		 * is 255, which covers all four side masks. Given costs are copied unchanged when fixed or
		 * when degree <= 1; otherwise only their sides are collected. For example, degree 2 with
		 * factor 3 asks for 6 ports per side. A cost map is stored for every node, even when it is
		 * empty.
		 */
		void assignPorts(Bus bus)
		{
			NodeMap2 nodeCosts = bus.getRouter().getData(PortCostMap.KEY);
			for(NodeCursor nodes = bus.getNodeCursor(); nodes.ok(); nodes.next())
			{
				Node node = nodes.current();
				int degree = bus.getNodeBuses(nodes.current()).size();
				int sides = 0;
				
				PortCostMap costMap = new PortCostMap();

				// without given costs every side may take ports
				if(nodeCosts == null || nodeCosts.get(node) == null)
					sides = 255;
				else
					for(Iterator i = ((PortCostMap) nodeCosts.get(node)).entries(); i.hasNext();)
					{
						PortCost cost = ((PortCostMap.Entry) i.next()).getCost();
						boolean preset = cost.isFixed();
						if(preset || degree <= 1)
							costMap.add(cost, 1);
						else
							sides |= cost.getSides();
					}

				if(degree > 1)
					assignPortsForNode(bus.getRouter(), node, degree * portSpacingFactor, sides, costMap);

				bus.setCosts(node, costMap);
			}
		}

		/**
		 * The first and last axis-parallel segments of incident edges mark where ports should not
		 * go. On each enabled side, spreadCoordinates picks positions around those crossings. Each
		 * cost is the offset from the node center, and its weight grows linearly from 0.2 at the
		 * center. For example, on a top side from 0 to 40 with the center at x=20 and y 20 below
		 * the side, a port at 30 gets d=10, slope 0.005, weight 0.25 and cost (10, -20).
		 */
		void assignPortsForNode(LayoutGraph graph, Node node, int portCount, int sides, PortCostMap costMap)
		{
			List lines = new ArrayList();

			// segments at the source end
			for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
			{
				Segment line = lineFromPoints(graph.getPath(edge).getPoints(), true);
				if(line != null)
					lines.add(BusRouter.roundLine(line));
			}

			// segments at the target end
			for(Edge edge = node.lastInEdge(); edge != null; edge = edge.prevInEdge())
			{
				Segment line = lineFromPoints(graph.getPath(edge).getPoints(), false);
				if(line != null)
					lines.add(BusRouter.roundLine(line));
			}

			NodeLayout boundsNode = graph.getNodeLayout((Object) node);
			final Point2 nodeCenter = graph.getCenter(node);
			Segment[] boundsLines = BusRouter.rectangleEdges(boundsNode);
			for(int side = 0; side < boundsLines.length; side++)
				if((SIDE_MASKS[side] & sides) != 0)
				{
					Segment line = BusRouter.roundLine(boundsLines[side]);
					boolean horizontal =  line.getY1() == line.getY2();
					double x1 = BusRouter.pointCoordinateOf(line.getStart(), !horizontal);
					double x2 = BusRouter.pointCoordinateOf(nodeCenter, !horizontal);
					double base = BusRouter.roundPrecise(BusRouter.pointCoordinateOf(line.getStart(), horizontal));
					double end = BusRouter.roundPrecise(BusRouter.pointCoordinateOf(line.getEnd(), horizontal));
					double slope = 0.2 / (end - base);
					
					List coords = spreadCoordinates(portCount, BusRouter.intersectionDistances(line, lines), base, 
							end, horizontal);
					
					for(Iterator i = coords.iterator(); i.hasNext();)
					{
						double d = ((Double) i.next()).doubleValue() - BusRouter.pointCoordinateOf(nodeCenter, horizontal);
						double weight = slope * Math.abs(d) + 0.2;
						PortCost cost = horizontal ? 
								PortCost.create(d, x1 - x2, SIDE_MASKS[side], weight) : 
								PortCost.create(x1 - x2, d, SIDE_MASKS[side], weight);
						costMap.add(cost, 1);
					}
				}
		}

		/**
		 * countSlots gives the free positions per interval between crossings. n = min(total,
		 * maxPerSide, portCount) is then shared out in proportion: each interval gets ceil(n *
		 * slots / total), and the count is raised to odd in center mode. A port spacing gap is
		 * kept on both sides of each crossing. The remaining count goes to the last interval,
		 * which is the whole side when there are no crossings.
		 */
		private ArrayList spreadCoordinates(int portCount, double[] coords, double start, double end,
				boolean horizontal)
		{
			int[] slots = countSlots(coords, start, end, horizontal);
			int total = 0;
			for(int i = 0; i < slots.length;i++ )
				total += slots[i];

			int n = Math.min(total, Math.min(maxPerSide, portCount));
			ArrayList result = new ArrayList(n);
			double previous = start;
			for(int interval = 0; interval < coords.length; interval++)
			{
				if(total <= 0)
					break;

				int slotCount = slots[interval];
				double current = coords[interval];
				int intervalCount = (int) Math.ceil((double) (n * slotCount) / total);
				Collection coordsInterval = sampleCoordinates(
						!useCenter || (intervalCount & 1) != 0 ? intervalCount : intervalCount + 1, 
								previous, current - getPortSpacing(), horizontal);
				result.addAll(coordsInterval);
				n -= coordsInterval.size();
				total -= slots[interval];
				previous = current + getPortSpacing();
			}

			result.addAll(sampleCoordinates(n, previous, end, horizontal));
			return result;
		}

		/**
		 * Returns an empty list when end < start or count <= 0. The non-grid center mode takes the
		 * center, then alternates center+d and center-d up to half the span. For example, for
		 * bounds 0 and 40 with count 3 and spacing 5, delta is max(floor(40/3), 5) = 13, which
		 * gives 20, 33 and 7.
		 */
		ArrayList sampleCoordinates(int count, double start, double end, boolean horizontal)
		{
			if(end < start || count <= 0)
				return new ArrayList(1);

			ArrayList result = new ArrayList(count);

			if(BusRouter.this.isFixedGrid())
			{
				int gridOffset = (int) (horizontal ? 
						settings.getBusOffsets().getHorizontal() : 
							settings.getBusOffsets().getVertical());

				double[] gridInfo = gridBounds(start, end, horizontal);
				double slotSize = gridInfo[0];
				double gridStart = gridInfo[1];
				double gridEnd = gridInfo[2];
				if(gridEnd < gridStart)
					return result;

				int slotCount = countPositions(start, end, horizontal);
				// Grid center mode works outward from the clamped grid center in steps of delta.
				// It stops early once both the left and right candidates fall outside [start,
				// end].
				if(useCenter)
				{
					double center = BusRouter.clampToGrid(0.5 * (start + end), gridOffset, 
							BusRouter.this.getGridSpacing(), gridStart, gridEnd);
					
					if(Double.isNaN(center))
						return result;
					
					result.add(new Double(center));
					double delta = count == 1 ? slotSize : slotSize * Math.max(1.0, Math.floor(Math.floor(0.5 * 
							(slotCount - 1)) / Math.ceil(0.5 * (count - 1))));

					for(int n = 1; 
							result.size() < count; 
							n++)
					{
						double left = center - delta * n;
						if(start <= left)
							result.add(new Double(Math.floor(left + 0.5)));

						double right = center + delta * n;

						if(right <= end && result.size() < count)
							result.add(new Double(Math.floor(right + 0.5)));

						if(left < start && end < right)
							return result;
					}
				}
				else
				{
					// Grid linear mode spaces the slots evenly from gridStart and never goes past
					// gridEnd.
					double delta = count == 1 ? slotSize : 
						slotSize * Math.max(1.0, Math.floor((double) (slotCount - 1) / (count - 1)));

					for(double y = gridStart; 
							result.size() < count && y <= gridEnd; 
							y += delta)
						result.add(new Double(Math.floor(y + 0.5)));
				}
			}
			else
			{
				double paddedStart = BusRouter.floorToGrid(start);
				double paddedEnd = BusRouter.ceilToGrid(end);

				if(useCenter)
				{
					double center = 0.5 * (paddedStart + paddedEnd);
					result.add(new Double(BusRouter.roundToGrid(center)));
					double delta = Math.max(Math.floor((paddedEnd - paddedStart) / count), BusRouter.this.getPortSpacing());
					double maxDelta = 0.5 * (paddedEnd - paddedStart);
					for(double d = delta; result.size() < count && d <= maxDelta; d += delta)
					{
						result.add(new Double(BusRouter.roundToGrid(center + d)));
						if(result.size() < count)
							result.add(new Double(BusRouter.roundToGrid(center - d)));
					}
				}
				else
				{
					// Linear mode starts half of the span's remainder modulo delta in, so that the
					// run is centered. For example, bounds 0 and 40 with count 3 give delta
					// max(20, 5) = 20, which gives 0, 20 and 40.
					double delta = count == 1 ? BusRouter.this.getPortSpacing() : Math.max(Math.floor((paddedEnd - paddedStart) /
							(count - 1)), BusRouter.this.getPortSpacing());
					
					for(double y = paddedStart + 0.5 * BusRouter.roundToGrid((paddedEnd - paddedStart) % delta); 
							result.size() < count && y <= paddedEnd; y += delta)
						result.add(new Double(BusRouter.roundToGrid(y)));
				}
			}

			return result;
		}

		/**
		 * Returns coords.length + 1 counts, one per gap. Each gap stops a spacing (at least 1)
		 * short of the crossings that bound it.
		 */
		int[] countSlots(double[] coords, double start, double end, boolean horizontal)
		{
			double spacing = Math.max(BusRouter.this.getPortSpacing(), 1.0);

			int[] result = new int [coords.length + 1];
			double v = start;
			for(int i = 0; i < coords.length; i++)
			{ 
				double current = coords[i];

				result[i] += countPositions(v, current - spacing, horizontal);
				v = current + spacing;
			}
			result[result.length - 1] += countPositions(v, end, horizontal);

			return result;
		}

		/**
		 * Returns 0 when end < start. Without a grid, center mode returns an odd count that is
		 * symmetric about the middle. For example, a span of 16 with spacing 5 gives 1 + 2 *
		 * floor(1.6) = 3 in center mode, against 1 + floor(3.2) = 4 otherwise. Grid mode counts
		 * slotSize steps from the clamped center, or from gridStart.
		 */
		int countPositions(double start, double end, boolean horizontal)
		{
			if(end < start)
				return 0;

			if(BusRouter.this.isFixedGrid())
			{
				double[] gridInfo = gridBounds(start, end, horizontal);

				double slotSize = gridInfo[0];
				double gridStart = gridInfo[1];
				double gridEnd = gridInfo[2];
				if(gridEnd < gridStart)
					return 0;

				if(useCenter)
				{
					int offset = (int)(horizontal ? settings.getBusOffsets().getHorizontal(): 
						settings.getBusOffsets().getVertical());
					double center = BusRouter.clampToGrid(0.5 * (start + end), offset, BusRouter.this.getGridSpacing(), gridStart, gridEnd);
					if(Double.isNaN(center))
						return 0;

					return 1 + (int) Math.floor((gridEnd - center) / slotSize) + (int) Math.floor((center - gridStart) / slotSize);
				}

				return 1 + (int) Math.floor((gridEnd - gridStart) / slotSize);
			}

			if(useCenter)
				return 1 + 2 * (int) Math.floor(0.5 * (end - start) / BusRouter.this.getPortSpacing());
			
			return 1 + (int) Math.floor((end - start) / BusRouter.this.getPortSpacing());
		}

		/**
		 * slotSize is the port spacing rounded up to whole grid steps, and at least 1. For
		 * example, spacing 5 on grid 4 gives ceil(1.25) * 4 = 8. gridStart is the first grid line
		 * at or after start, and gridEnd is the last one at or before end.
		 */
		private double[] gridBounds(double start, double end, boolean horizontal)
		{
			int offset = (int) (horizontal ? settings.getBusOffsets().getHorizontal(): 
				settings.getBusOffsets().getVertical());
			double slotSize = Math.max(1.0, Math.ceil((double) BusRouter.this.getPortSpacing() / BusRouter.this.getGridSpacing()) * BusRouter.this.getGridSpacing());
			double gridStart = BusRouter.roundToSpacingFlag(start, offset, BusRouter.this.getGridSpacing(), true);
			double gridEnd = BusRouter.roundToSpacingFlag(end, offset, BusRouter.this.getGridSpacing(), false);
			return new double[] { slotSize, gridStart, gridEnd };
		}
	}

	/**
	 * A chain of edges that starts at a node and keeps stepping to a neighbor with the same y and
	 * larger x (horizontal), or the same x and larger y. Since the coordinate rises strictly at
	 * each step, the chain always ends.
	 */
	public static class EdgeRun
	{
		private final Node firstNode;
		private final Node lastNode;
		private final double length;
		private final EdgeList edges;

		/**
		 * Follows the first matching edge at each node. An empty run has null ends and length
		 * negative infinity. Otherwise length is the straight distance between the locations of
		 * the first and last nodes.
		 */
		public static EdgeRun createRun(LayoutGraph graph, Node node, boolean horizontal)
		{
			EdgeList runEdges = new EdgeList();

			Node current = node;
			for(Edge edge = EdgeRun.findNextEdge(graph, current, horizontal); edge != null; edge = EdgeRun.findNextEdge(graph, current, horizontal))
			{
				current = edge.opposite(current);
				runEdges.add(edge);
			}

			if(runEdges.isEmpty())
				return new EdgeRun();

			return new EdgeRun(runEdges, node, current, graph.getLocation(node).distanceTo(graph.getLocation(current)));
		}

		private static Edge findNextEdge(LayoutGraph graph, Node node, boolean horizontal)
		{
			final Point2 nodeLocation = graph.getLocation(node);

			for(EdgeCursor edges = node.edges(); edges.ok(); edges.next())
			{
				final Point2 targetLocation = graph.getLocation(edges.current().opposite(node));
				if(horizontal && BusRouter.isNearlyEqual(nodeLocation.getY(), targetLocation.getY()) 
						&& nodeLocation.getX() < targetLocation.getX() || 
						!horizontal && BusRouter.isNearlyEqual(nodeLocation.getX(), 
								targetLocation.getX()) && nodeLocation.getY() < targetLocation.getY())
					return edges.current();
			}

			return null;
		}

		private EdgeRun()
		{
			edges = new EdgeList();
			firstNode = lastNode = null;
			length = Double.NEGATIVE_INFINITY;
		}

		private EdgeRun(EdgeList edges, Node firstNode, Node lastNode, double length)
		{
			this.edges = edges;
			this.firstNode = firstNode;
			this.lastNode = lastNode;
			this.length = length;
		}

		public EdgeList getEdges()
		{
			return edges;
		}

		Node getFirstNode()
		{
			return firstNode;
		}

		Node getLastNode()
		{
			return lastNode;
		}

		public double getLength()
		{
			return length;
		}

		public String toString()
		{
			return "[first=" + firstNode + " last=" + lastNode + " length=" + length + "]";
		}
	}

	/**
	 * Holds the edges of one bus. Each graph node maps to a Map from descriptor key to BusNode,
	 * and each edge maps to its source and target BusNode.
	 */
	public static class Bus implements Comparable
	{
		private final LayoutGraph router;
		private final Object key;
		/**
		 * The sum of the truncated center x+y of every node. compareTo uses it only to break ties.
		 */
		private long length;
		private final EdgeList allEdges;
		private final EdgeList movableEdges;
		private final EdgeList endEdges;
		private final NodeList nodes;
		private final NodeMap nodeBusMap;
		private final NodeMap costs;
		private final EdgeData edgeBusNodes;
		private final EdgeData edgeEndBusNodes;
		
		private final NodeList2 busNodes;
		/**
		 * Holds the bus nodes that no movable edge touches. A node is registered when it is
		 * created and unregistered once a movable edge reaches it.
		 */
		private final NodeRegistry movableNodes;

		Bus(LayoutGraph router, Object key)
		{
			this.router = router;
			this.key = key;
			length = 0;
			allEdges = new EdgeList();
			movableEdges = new EdgeList();
			endEdges = new EdgeList();

			nodes = new NodeList();
			nodeBusMap = DataMapFactory.createNodeMap();
			costs = DataMapFactory.createNodeMap();
			edgeBusNodes = DataMapFactory.createEdgeData();
			edgeEndBusNodes = DataMapFactory.createEdgeData();
			movableNodes = new NodeRegistry();
			busNodes = new NodeList2();
		}

		/**
		 * The descriptor decides whether the edge counts as movable or fixed. Both ends are then
		 * registered.
		 */
		void addEdge(Edge edge, BusDescriptor routeBuilder)
		{
			if(containsEdge(edge))
				throw new IllegalArgumentException("Edge is already part of this bus: " + edge);

			allEdges.add(edge);
			if(routeBuilder.isMovable())
				movableEdges.add(edge);
			else
				endEdges.add(edge);
			
			addEdgeEnd(edge, routeBuilder, true);
			addEdgeEnd(edge, routeBuilder, false);
		}

		/**
		 * A BusNode is shared per (graph node, end key). For a movable edge, its bounds are set to
		 * the rounded edge end point, and a later movable edge at the same bus node overwrites
		 * them. overlaps is only replaced when SortOrders gives a non-empty result.
		 */
		private void addEdgeEnd(Edge edge, BusDescriptor routeBuilder, boolean start)
		{
			Node node = start ? edge.source() : edge.target();
			Object key = start ? routeBuilder.getStartKey() : routeBuilder.getEndKey();

			addNode(node);

			BusNode busNode = getBusNode(node, key);
			if(busNode == null)
			{
				busNode = new BusNode(node, key);
				((Map) nodeBusMap.get(node)).put(key, busNode);
				busNodes.add(busNode);
				movableNodes.register(busNode);
			}

			if(routeBuilder.isMovable())
			{
				movableNodes.unregister(busNode);
				busNode.bounds = start ? BusRouter.roundPoint(router.getEdgeStart(edge))
						: BusRouter.roundPoint(router.getEdgeEnd(edge));
			}
			
			(start ? edgeBusNodes : edgeEndBusNodes).set(edge, busNode);
			busNode.edgeSet.add(edge);

			Collection startOrder = SortOrders.startOrder(router, edge, start);
			Collection endOrder = SortOrders.endOrder(router, edge, startOrder, start);
			if(endOrder != null && !endOrder.isEmpty())
				busNode.overlaps = endOrder;
		}

		/**
		 * Throws for nodes outside the router graph. A node's length share is added only the first
		 * time the node is seen.
		 */
		private void addNode(Node node)
		{
			if(!router.containsNode(node))
				throw new IllegalArgumentException("This graph does not contain the node " + node.toString());

			if(!containsNode(node))
			{
				nodes.add(node);
				nodeBusMap.set(node, new HashMap());

				Point2 loc = ((LayoutGraph) node.getGraph()).getNodeCenter(node);
				length += (long) loc.getX() + (long) loc.getY();
			}
		}

		/**
		 * Turns every movable edge into a fixed one, clears all bounds, and registers every bus
		 * node again, so that getMovableNodes lists all of them.
		 */
		private void resetBus()
		{
			endEdges.addAll(movableEdges);
			movableEdges.clear();
			for(Cursor2 c = busNodes.cursor(); c.ok(); c.next())
			{
				BusNode busNode = (BusNode) c.current();
				busNode.setBounds((Point2) null);
				movableNodes.register(busNode);
			}
		}

		void setCosts(Node node, PortCostMap costs)
		{
			this.costs.set(node, costs);
		}

		NodeMap getCosts()
		{
			return costs;
		}

		/**
		 * The source-end map is enough, because addEdge always fills it for every edge it accepts.
		 */
		boolean containsEdge(Edge edge)
		{
			return edgeBusNodes.get(edge) != null;
		}

		boolean containsNode(Node node)
		{
			return nodeBusMap.get(node) != null;
		}

		Collection getNodeBuses(Node node)
		{
			return ((Map) nodeBusMap.get(node)).values();
		}

		BusNode getBusNode(Node node, Object key)
		{
			return (BusNode) ((Map) nodeBusMap.get(node)).get(key);
		}

		public BusNode getEdgeBusNode(Edge edge)
		{
			return (BusNode) edgeBusNodes.get(edge);
		}

		public BusNode getEdgeEndBusNode(Edge edge)
		{
			return (BusNode) edgeEndBusNodes.get(edge);
		}

		public Object getKey()
		{
			return key;
		}

		public LayoutGraph getRouter()
		{
			return router;
		}

		public EdgeCursor getEdgeCursor()
		{
			return allEdges.edges();
		}

		public EdgeCursor getMovableEdges()
		{
			return movableEdges.edges();
		}

		public EdgeCursor getEdgeCursorEnd()
		{
			return endEdges.edges();
		}

		NodeCursor getNodeCursor()
		{
			return nodes.nodes();
		}

		Collection getBusNodes()
		{
			return Collections.unmodifiableCollection(busNodes);
		}

		Collection getMovableNodes()
		{
			return Collections.unmodifiableCollection(movableNodes.nodeList);
		}

		/**
		 * Compares the node counts with the arguments swapped, then orders by ascending length.
		 * Equal counts and lengths give 0.
		 */
		public int compareTo(Object o)
		{
			Bus other = (Bus) o;

			int c = ArraySorter.compare(other.nodes.size(), nodes.size());
			if(c != 0)
				return c;

			return length == other.length ? 0 : (length < other.length ? -1 : 1);
		}

		public String toString()
		{
			return "[n=" + nodes.size() + " e=" + allEdges.size() + " movable=" + movableNodes.size() + "]";
		}
	}

	/**
	 * startEdges and endEdges are both filled by addEdge. removeEdge only unlinks from endEdges,
	 * so getEdges and getFirstEdge reflect removals while getEdgeCursor does not.
	 */
	public static class BusNode
	{
		private final Node node;
		private final Object id;
		private final EdgeList startEdges;
		private final EdgeList endEdges;
		private final EdgeList edgeSet;
		private Collection overlaps;
		private Point2 bounds;

		BusNode(Node node, Object id)
		{
			this.node = node;
			this.id = id;
			edgeSet = new EdgeList();
			overlaps = null;
			bounds = null;

			startEdges = new EdgeList();
			endEdges = new EdgeList();
		}

		Object getId()
		{
			return id;
		}

		Node getNode()
		{
			return node;
		}

		EdgeList getEdgeSet()
		{
			return edgeSet;
		}

		Collection getOverlaps()
		{
			return overlaps;
		}

		public Point2 getBounds()
		{
			return bounds;
		}

		void setBounds(Point2 bounds)
		{
			this.bounds = bounds;
		}

		EdgeCursor getEdgeCursor()
		{
			return startEdges.edges();
		}

		EdgeCursor getEdgeCursorEnd()
		{
			return endEdges.edges();
		}

		EdgeList getEdges()
		{
			return endEdges;
		}

		Edge getFirstEdge()
		{
			return endEdges.first();
		}

		void sortEdges(Comparator c)
		{
			startEdges.sort(c);
			endEdges.sort(c);
		}

		EdgeBend addEdge(Edge edge)
		{
			startEdges.add(edge);
			return endEdges.addLast(edge);
		}

		void removeEdge(EdgeBend bend)
		{
			endEdges.unlink(bend);
		}

		/**
		 * True when every start edge ends at the same rounded point as the first one. startEdges
		 * must not be empty.
		 */
		boolean isConsistent()
		{
			boolean result = true;
			LayoutGraph router = (LayoutGraph) node.getGraph();
			final Point2 point = BusRouter.roundPoint(router.getEdgeEnd(startEdges.first()));
			for(EdgeCursor edges = startEdges.edges(); edges.ok() && result; edges.next())
			{
				result = point.equals(BusRouter.roundPoint(router.getEdgeEnd(edges.current())));
			}
			return result;
		}

		public String toString()
		{
			return "[node=" + node + " id=" + id + "]";
		}
	}

	/**
	 * Keeps an insertion list together with a map from each object to its list cell, so that
	 * unregister can unlink a cell without searching. Duplicates are ignored, new entries go to
	 * the front, and size is read from the map.
	 */
	private static class NodeRegistry
	{
		final Map nodeMap = new HashMap();
		final NodeList2 nodeList;

		NodeRegistry()
		{
			nodeList = new NodeList2();
		}

		void clear()
		{
			nodeMap.clear();
			nodeList.clear();
		}

		void register(Object o)
		{
			if(!nodeMap.containsKey(o))
			{
				EdgeBend el = nodeList.addFirst(o);
				nodeMap.put(o, el);
			}
		}

		void unregister(Object o)
		{
			if(nodeMap.containsKey(o))
			{
				EdgeBend el = (EdgeBend) nodeMap.remove(o);
				nodeList.unlink(el);
			}
		}

		Iterator iterator()
		{
			return nodeList.iterator();
		}

		int size()
		{
			return nodeMap.size();
		}
	}
}
