package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.Node;
import app.collections.NodeList2;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.A.G.P.BusRepresentations;
import layout.polyline.PolylineEdgeRouter;
import dalrarel.A.H.B.GraphMLHandler;
import dalrarel.A.H.B.A.L;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.core.util.ElementFilter;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.ImageNodeRealizer;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Size;
import dalrarel.graph.layout.LabelHost;
import dalrarel.graph.util.Converter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graphml.resources.GraphMLResourceSetup;
import app.collections.NodeList;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.layering.TreeLayouter;
import dalrarel.layout.distort.NodeDistortionLayout;
import dalrarel.layout.hierarchic.HierarchicLayouter;
import dalrarel.layout.hierarchic.TableNode;
import dalrarel.layout.labeling.FreeLabelModel;
import dalrarel.layout.labeling.OrthogonalLabelPlacer;
import dalrarel.layout.labeling.PositionModel;
import dalrarel.layout.labeling.SelfLoopLayouter;
import dalrarel.layout.distort.OrientationLayouter;
import dalrarel.layout.organic.AnimatedLayouter;
import dalrarel.layout.organic.CompositeLayouter;
import dalrarel.layout.organic.OrganicLayouter;
import dalrarel.layout.organic.ShuffleLayouter;
import dalrarel.layout.overlap.OverlapRemover;
import dalrarel.layout.router.BusRouter;
import dalrarel.layout.router.BusDescriptor;
import dalrarel.layout.router.RoutingCore;
import dalrarel.layout.router.RoutingLayouter;
import dalrarel.layout.router.RoutingOptions;
import dalrarel.layout.router.RouterSettings;
import dalrarel.layout.orthogonal.OrthogonalGridLayouter;
import dalrarel.layout.orthogonal.OrthogonalLayouter2;
import dalrarel.lib.layout.DefaultLayoutGraph;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.multipage.layout.NodeInfo;
import dalrarel.multipage.layout.MultiPageLayouter;
import dalrarel.multipage.layout.MultiPageResult;
import dalrarel.core.layout.tree.CoreTreeLayouter;
import dalrarel.layout.pairs.Grid;
import dalrarel.lib.layout.EdgeLabelLayoutImpl;
import dalrarel.lib.layout.NodeLabelLayoutImpl;
import dalrarel.shortestpath.KShortestPaths;
import dalrarel.view.realizer.ConstraintSolver;
import layout.labeling.GreedyLabeler;
import dalrarel.routing.RouteLayouter;
import dalrarel.routing.RoutingStage;

/**
 * The start of every job: {@code java -cp target/classes example.Main JOB FILE [ARGS...]} reads a
 * plain-text graph from FILE, runs the job named JOB on it and prints the result: every node as
 * {@code ID x y width height} (the upper-left corner and the size of its box) and every edge as
 * {@code SOURCE TARGET} followed by the points of its path.
 * <p>
 * The file has one line a node, {@code node ID WIDTH HEIGHT [X Y]} (X Y is the upper-left corner),
 * one line an edge, {@code edge SOURCE TARGET [WEIGHT]}, one line a group, {@code group GROUP
 * MEMBER...} (GROUP becomes a group node that holds the members), and one line a label,
 * {@code label NODE|SOURCE-TARGET WIDTH HEIGHT}; {@code #} starts a comment. A node label starts
 * free on its node, an edge label beside the middle of its edge; every label is printed as
 * {@code label OWNER x y width height} (the bounds of its box). The view job also reads
 * {@code text ID TEXT...} (the text of the node's label) and {@code port ID DX DY} (a node port at
 * that offset from the node's centre). For the family job, a line {@code type NODE
 * individual|family} makes a node a family node or an individual. The view and graphml jobs read
 * {@code image ID PNG-FILE} (the node is drawn as the image). A FILE whose name ends in
 * {@code .graphml} is read as GraphML, with the node ids it holds. The partition-grid and
 * compaction jobs read {@code cell ID ROW COLUMN} (the node's cell of the partition grid, rows and
 * columns from 0). The table and view jobs read {@code table ID ROWS COLUMNS} (node ID is a table
 * whose rows and columns share its box) and {@code tablecell NODE TABLE ROW COLUMN} (NODE lies in
 * that cell).
 */
public class Main {
    final DefaultLayoutGraph graph;
    final Map nodes = new LinkedHashMap();
    final Map ids = new HashMap();
    final List edges = new ArrayList();
    final EdgeData weights = DataMapFactory.createEdgeMap();
    final Map labels = new LinkedHashMap();
    final List results = new ArrayList();
    final Map texts = new HashMap();
    final List ports = new ArrayList();
    final List tables = new ArrayList();
    final List tableCells = new ArrayList();
    final List cells = new ArrayList();
    NodeMap groupFlags;
    NodeMap parentIds;
    NodeMap familyTypes;
    PrintStream out;
    final Map images = new HashMap();

    Main() {
        this(new DefaultLayoutGraph());
    }

    Main(DefaultLayoutGraph graph) {
        this.graph = graph;
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /** Runs the job of the arguments and prints to out; returns the exit status. */
    public static int run(String[] args, PrintStream out) {
        if (args.length < 2) {
            out.println("usage: example.Main JOB FILE [ARGS...]");
            return 2;
        }
        // These jobs, and any GraphML file, need a Graph2D with realizers. The other jobs run on a
        // plain layout graph, on which image lines are rejected.
        boolean view = args[0].equals("view") || args[0].equals("table") || args[0].equals("graphml")
                || args[0].equals("edge-router") || args[1].endsWith(".graphml");
        Main m = view ? new Main(new Graph2D()) : new Main();
        m.out = out;
        try {
            m.read(args[1]);
        } catch (IOException e) {
            out.println("cannot read " + args[1] + ": " + e.getMessage());
            return 2;
        } catch (IllegalArgumentException e) {
            out.println(e.getMessage());
            return 2;
        }
        String[] rest = new String[args.length - 2];
        System.arraycopy(args, 2, rest, 0, rest.length);
        try {
            if (!m.runJob(args[0], rest)) {
                out.println("unknown job: " + args[0]);
                return 2;
            }
        } catch (java.awt.HeadlessException e) {
            out.println(args[0] + " needs a display: start a virtual one, e.g. Xvfb :99 & and DISPLAY=:99");
            return 2;
        } catch (RuntimeException e) {
            // a job argument that cannot be read, or a graph that the job's layouter refuses
            out.println("cannot run " + args[0] + ": " + e.getMessage());
            return 2;
        }
        // The graphml job has already written its output, so the usual node and edge listing is
        // skipped.
        if (!args[0].equals("graphml")) {
            m.print(out);
        }
        return 0;
    }

    void read(String file) throws IOException {
        if (file.endsWith(".graphml")) {
            readGraphML(file);
            return;
        }
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            int number = 0;
            while ((line = in.readLine()) != null) {
                number++;
                int hash = line.indexOf('#');
                // Text after # is dropped and the rest is split on runs of whitespace. A blank or
                // comment-only line leaves the single empty field, which is skipped.
                String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (f[0].length() == 0) {
                    continue;
                }
                try {
                    readLine(f);
                } catch (RuntimeException e) {
                    // Any runtime failure of a line becomes one message with its 1-based line
                    // number, such as an unknown id, a bad number or a wrong field count. The
                    // whole read then stops.
                    throw new IllegalArgumentException("cannot read line " + number + ": " + line.trim());
                }
            }
        } finally {
            in.close();
        }
    }

    void readLine(String[] f) {
        // A second node line with an id already used falls through to the final else and is
        // rejected.
        if (f[0].equals("node") && (f.length == 4 || f.length == 6) && !nodes.containsKey(f[1])) {
            Node n = graph.createNode();
            nodes.put(f[1], n);
            ids.put(n, f[1]);
            graph.setSize(n, Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            if (f.length == 6) {
                graph.setLocation(n, Double.parseDouble(f[4]), Double.parseDouble(f[5]));
            }
        } else if (f[0].equals("edge") && (f.length == 3 || f.length == 4)) {
            // Both ends must be given by earlier node lines; node throws for an unknown id.
            Edge e = graph.createEdge(node(f[1]), node(f[2]));
            edges.add(e);
            // Edges without a weight count 1.0 in path lengths.
            weights.setDouble(e, f.length == 4 ? Double.parseDouble(f[3]) : 1.0);
        } else if (f[0].equals("label") && f.length == 4) {
            addLabel(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]));
        } else if (f[0].equals("type") && f.length == 3 && f[2].matches("individual|family")) {
            // the family tree layouter tells the family nodes by this value; all others are individuals
            if (familyTypes == null) {
                familyTypes = DataMapFactory.createNodeMap();
                graph.addDataProvider(dalrarel.genealogy.layout.FamilyTreeLayouter.FAMILY_TYPE_KEY, familyTypes);
            }
            familyTypes.set(node(f[1]), f[2].equals("family") ? dalrarel.genealogy.layout.FamilyTreeLayouter.FAMILY_VALUE : "");
        } else if (f[0].equals("group") && f.length >= 2) {
            // the group node gets the group flag; its members get it as parent
            if (groupFlags == null) {
                groupFlags = DataMapFactory.createNodeMap();
                parentIds = DataMapFactory.createNodeMap();
                graph.addDataProvider(GroupKeys.GROUP_KEY, groupFlags);
                graph.addDataProvider(GroupKeys.NODE_ID_KEY, new ElementFilter() {
                    public Object get(Object n) {
                        return ids.get(n);
                    }
                });
                graph.addDataProvider(GroupKeys.PARENT_ID_KEY, parentIds);
                // the group insets the multi-page layouter reads
                graph.addDataProvider(GroupKeys.BOUNDS, new ElementFilter() {
                    public Object get(Object n) {
                        return new dalrarel.graph.geom.Insets2(0, 0, 0, 0);
                    }
                });
            }
            groupFlags.setBool(node(f[1]), true);
            // A group line with no members only flags the group; buildTables writes such lines for
            // every table.
            for (int i = 2; i < f.length; i++) {
                parentIds.set(node(f[i]), f[1]);
            }
        } else if (f[0].equals("text") && f.length >= 3) {
            texts.put(node(f[1]), String.join(" ", java.util.Arrays.copyOfRange(f, 2, f.length)));
        } else if (f[0].equals("table") && f.length == 4) {
            tables.add(new Object[] {node(f[1]), Integer.valueOf(f[2]), Integer.valueOf(f[3])});
        } else if (f[0].equals("tablecell") && f.length == 5) {
            tableCells.add(new Object[] {node(f[1]), node(f[2]), Integer.valueOf(f[3]), Integer.valueOf(f[4])});
        } else if (f[0].equals("image") && f.length == 3 && graph instanceof Graph2D) {
            ImageNodeRealizer r = new ImageNodeRealizer(((Graph2D) graph).getRealizer(node(f[1])));
            try {
                // Each image file is read once and shared by all nodes that name it. ImageIO.read
                // returns null for a format it cannot read, and requireNonNull turns that into a
                // failed line.
                if (!images.containsKey(f[2])) {
                    images.put(f[2], java.util.Objects.requireNonNull(javax.imageio.ImageIO.read(new File(f[2]))));
                }
                r.setImage((java.awt.Image) images.get(f[2]));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            ((Graph2D) graph).setRealizer(node(f[1]), r);
        } else if (f[0].equals("cell") && f.length == 4) {
            cells.add(new Object[] {node(f[1]), Integer.valueOf(f[2]), Integer.valueOf(f[3])});
        } else if (f[0].equals("port") && f.length == 4) {
            ports.add(new Object[] {node(f[1]), Double.valueOf(f[2]), Double.valueOf(f[3])});
        } else {
            throw new IllegalArgumentException();
        }
    }

    /** Reads a GraphML file into the graph; the nodes keep the ids of the file. */
    void readGraphML(String file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            new GraphMLHandler(new GraphMLResourceSetup()).read(graph, in);
        } catch (ReadException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            in.close();
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Node ids come from the GraphML reader's node id provider and are used as keys, so
            // two nodes with one id keep only the later in nodes.
            String id = (String) graph.getDataProvider(L.NODE_ID_DPKEY).get(nc.node());
            nodes.put(id, nc.node());
            ids.put(nc.node(), id);
        }
        // The nodes already have their ids; this adds every edge of the file to the edge list, in
        // graph order.
        adoptNew("e");
    }

    /** A free label centred on its node, or a label beside the middle of its edge (A-B). */
    void addLabel(String owner, double w, double h) {
        // A node id is tried first, so an owner that is both a node id and an A-B pair labels the
        // node.
        if (nodes.containsKey(owner)) {
            Node n = node(owner);
            NodeLabelLayoutImpl l = new NodeLabelLayoutImpl();
            l.setLabelModel(new FreeLabelModel());
            // The box is set around the node's centre. For a centre of (50, 50) and a 20 x 10
            // label, it is set at (40, 55).
            l.setOrientedBox(new OrientedRect(graph.getCenterX(n) - w / 2, graph.getCenterY(n) + h / 2, w, h));
            l.setModelParameter(new OrientedRect(l.getOrientedBox()));
            graph.addNodeLabel(n, l);
            labels.put(l, owner);
        } else {
            // An owner that is neither a node id nor of the form A-B fails here, and the label
            // line is reported.
            String[] ends = owner.split("-");
            Edge e = node(ends[0]).findEdge(node(ends[1]));
            EdgeLabelLayoutImpl l = new EdgeLabelLayoutImpl();
            l.setLabelModel(new PositionModel());
            l.setModelParameter(new PositionModel.PositionModelParams(0.5, 1));
            l.setOrientedBox(l.getLabelModel().getLabelPlacement(new Size(w, h), graph.getEdgeLayout(e),
                    graph.getNodeLayout(e.source()), graph.getNodeLayout(e.target()), l.getModelParameter()));
            graph.addEdgeLabel(e, l);
            labels.put(l, owner);
        }
    }

    /**
     * Makes the node of each table line a table whose rows and columns share its box, puts the
     * node of each tablecell line into its table and centres it in its cell (a node not smaller than
     * its cell with its upper-left corner at the cell's centre).
     */
    void buildTables() {
        Graph2D g = (Graph2D) graph;
        // An existing hierarchy for the graph is reused, so tables join the parents GraphWindow
        // set.
        ConstraintSolver hierarchy = ConstraintSolver.getInstance(g) != null ? ConstraintSolver.getInstance(g) : new ConstraintSolver(g);
        for (Object o : tables) {
            Object[] t = (Object[]) o;
            Node n = (Node) t[0];
            TableNode table = new TableNode(g.getRealizer(n));
            g.setRealizer(n, table);
            hierarchy.convertToGroupNode(n);
            int rows = ((Integer) t[1]).intValue();
            int columns = ((Integer) t[2]).intValue();
            double w = table.getWidth();
            double h = table.getHeight();
            // Auto-resize is off while rows and columns are added, so the table keeps the box from
            // its node line.
            table.setAutoResize(false);
            for (int i = 0; i < rows; i++) {
                table.getTable().addRow(i);
            }
            for (int i = 0; i < columns; i++) {
                table.getTable().addColumn(i);
            }
            for (int i = 0; i < rows; i++) {
                // Each row gets an equal share of the inner height. For example, a height of 200
                // with insets of 20 and 0 and 3 rows gives rows 60 high.
                table.getTable().getRow(i).setHeight((h - table.getTopInset() - table.getBottomInset()) / rows);
            }
            for (int i = 0; i < columns; i++) {
                table.getTable().getColumn(i).setWidth((w - table.getLeftInset() - table.getRightInset()) / columns);
            }
            // The frame is set back to the size from the node line before auto-resize is turned on
            // again.
            table.setFrame(table.getX(), table.getY(), w, h);
            table.setAutoResize(true);
        }
        // Each table is recorded as a group node, and each cell's node as a member of its table,
        // through the same path as group lines.
        for (Object o : tables) {
            readLine(new String[] {"group", (String) ids.get(((Object[]) o)[0])});
        }
        for (Object o : tableCells) {
            Object[] c = (Object[]) o;
            readLine(new String[] {"group", (String) ids.get(c[1]), (String) ids.get(c[0])});
            hierarchy.setParentNode((Node) c[0], (Node) c[1]);
            TableNode.ItemGroup table = ((TableNode) g.getRealizer((Node) c[1])).getTable();
            // the table layout finds a node by its upper-left corner: a node not smaller than its
            // cell gets that corner at the cell's centre instead of being centred
            java.awt.geom.Rectangle2D column = table.getColumn(((Integer) c[3]).intValue()).getBounds();
            java.awt.geom.Rectangle2D row = table.getRow(((Integer) c[2]).intValue()).getBounds();
            dalrarel.dropsupport.NodeRealizer r = g.getRealizer((Node) c[0]);
            // With a column from 0 to 100 (centre 50), a node 40 wide is placed at x 30; a node
            // 120 wide is placed at x 50.
            r.setLocation(column.getCenterX() - (r.getWidth() < column.getWidth() ? r.getWidth() / 2 : 0),
                    row.getCenterY() - (r.getHeight() < row.getHeight() ? r.getHeight() / 2 : 0));
        }
    }

    /** Prints the box of each row and column of each table as "row|column TABLE INDEX x y width height". */
    void printTables() {
        for (Object o : tables) {
            Node n = (Node) ((Object[]) o)[0];
            TableNode.ItemGroup table = ((TableNode) ((Graph2D) graph).getRealizer(n)).getTable();
            // Rows come first, then columns. With 2 rows and 3 columns, i 0 and 1 are rows 0 and
            // 1, and i 2 to 4 are columns 0 to 2.
            for (int i = 0; i < table.getRowCount() + table.getColumnCount(); i++) {
                boolean row = i < table.getRowCount();
                java.awt.geom.Rectangle2D r = row ? table.getRow(i).getBounds() : table.getColumn(i - table.getRowCount()).getBounds();
                results.add((row ? "row " : "column ") + ids.get(n) + " " + (row ? i : i - table.getRowCount()) + " " + num(r.getX())
                        + " " + num(r.getY()) + " " + num(r.getWidth()) + " " + num(r.getHeight()));
            }
        }
    }

    Node node(String id) {
        Node n = (Node) nodes.get(id);
        if (n == null) {
            throw new IllegalArgumentException(id);
        }
        return n;
    }

    /** Runs the named job; false when there is no such job. */
    boolean runJob(String job, String[] args) {
        switch (job) {
            case "distort": {
                // a radial fisheye around the centre of the graph: inner limit 100, outer limit 200, k 2
                java.awt.Rectangle box = graph.getBoundingBox();
                NodeDistortionLayout layout = new NodeDistortionLayout();
                layout.addRadialDistortion(new Point2(box.getCenterX(), box.getCenterY()), 100, 200, 2);
                layout.doLayout(graph);
                return true;
            }
            case "labeling": {
                // one candidate a label; "post" then moves labels that still overlap edges or labels
                GreedyLabeler labeler = new GreedyLabeler();
                labeler.setPostProcessingEnabled(args.length > 0 && args[0].equals("post"));
                labeler.doLayout(graph);
                return true;
            }
            case "edge-labels-orthogonal": {
                OrthogonalLabelPlacer model = new OrthogonalLabelPlacer(OrthogonalLabelPlacer.POSITION_START);
                for (Object l : labels.keySet()) {
                    if (l instanceof EdgeLabelLayoutImpl) {
                        ((EdgeLabelLayoutImpl) l).setLabelModel(model);
                    }
                }
                new GreedyLabeler().doLayout(graph);
                return true;
            }
            case "k-shortest-paths": {
                // The arguments are SOURCE TARGET K. A missing or unreadable one fails the job;
                // edge weights are the file's weights.
                NodeList2 paths = new KShortestPaths().enumerate(graph, weights, node(args[0]), node(args[1]),
                        Integer.parseInt(args[2]));
                for (Cursor2 c = paths.cursor(); c.ok(); c.next()) {
                    results.add(pathLine(args[0], (NodeList2) c.current()));
                }
                return true;
            }
            case "organic": {
                OrganicLayouter organic = new OrganicLayouter();
                organic.setDeterministic(true);
                organic.setAdjustRadius(true);
                organic.doLayout(graph);
                return true;
            }
            case "organic-interactive": {
                // one cycle a step, until the run ends; each step writes the drawing into the graph
                AnimatedLayouter animated = new AnimatedLayouter();
                animated.relayout(graph);
                while (animated.isBusy()) {
                    animated.step();
                }
                return true;
            }
            case "shuffle":
                new ShuffleLayouter().doLayout(graph);
                return true;
            case "remove-overlaps":
                // a ShuffleLayouter run by a LayerLayouter, group by group
                new CompositeLayouter().doLayout(graph);
                return true;
            case "remove-overlaps-grid": {
                // each node in file order is moved off the nodes and edges placed before it
                OverlapRemover remover = new OverlapRemover();
                NodeMap placed = DataMapFactory.createNodeMap();
                // Nodes are taken in file order. The first has nothing placed before it, and each
                // later one is moved off all earlier ones.
                for (Object n : nodes.values()) {
                    remover.layout(graph, placed, null, new NodeList((Node) n), null, null, false);
                    placed.setBool(n, true);
                }
                return true;
            }
            case "orient": {
                // turn by ANGLE degrees (default 90) around the centre of the graph, then mirror left to right
                OrientationLayouter rotate = new OrientationLayouter();
                rotate.setMode(OrientationLayouter.MODE_ROTATE);
                rotate.setAngle(args.length > 0 ? Double.parseDouble(args[0]) : 90);
                rotate.doLayout(graph);
                OrientationLayouter mirror = new OrientationLayouter();
                mirror.setMode(OrientationLayouter.MODE_FLIP_HORIZONTAL);
                mirror.doLayout(graph);
                return true;
            }
            case "group-layout": {
                // the groups inside out, each by its own organic layout, each box fitted around its content
                OrganicLayouter organic = new OrganicLayouter();
                organic.setDeterministic(true);
                organic.setAdjustRadius(true);
                new LayerLayouter(organic).doLayout(graph);
                return true;
            }
            case "tree":
                // the generic tree layouter with its default placers: children in a row below their parent
                new dalrarel.layout.label.TreeLayouter().doLayout(graph);
                return true;
            case "tree-simple":
                new dalrarel.layout.label.TreeLayouter2().doLayout(graph);
                return true;
            case "family":
                new dalrarel.genealogy.layout.FamilyTreeLayouter().doLayout(graph);
                return true;
            case "circular":
                new dalrarel.circular.CircularLayouter().doLayout(graph);
                return true;
            case "channel-routing": {
                // orthogonal routes through the free channels; ends sharing a node side are spread
                new RoutingLayouter(new RoutingCore(new RoutingOptions(new RouterSettings()))).doLayout(graph);
                return true;
            }
            case "bus": {
                // all edges of the file form one bus
                graph.addDataProvider(BusRouter.EDGE_DESCRIPTOR_KEY, Converter.convert(new BusDescriptor("bus")));
                new BusRouter().doLayout(graph);
                return true;
            }
            case "bus-hubs": {
                // the first node is a hub: its edges become bus routes between its neighbours, and
                // with the argument "back" these routes become a hub again
                NodeMap hubs = DataMapFactory.createNodeMap();
                // The first node line is the hub. A file without nodes fails here.
                hubs.setBool(nodes.values().iterator().next(), true);
                EdgeData descriptors = DataMapFactory.createEdgeMap();
                EdgeList routes = BusRepresentations.routeBuses(graph, hubs, descriptors);
                if (args.length > 0 && args[0].equals("back")) {
                    // only the bus routes (not the file's edges returned unchanged), made orthogonal by the bus router
                    EdgeData bus = DataMapFactory.createEdgeMap();
                    for (EdgeCursor ec = routes.edges(); ec.ok(); ec.next()) {
                        // Only edges made by routeBuses are bus edges for the router. The file's
                        // edges that it returned stay as they are.
                        bus.setBool(ec.edge(), !edges.contains(ec.edge()));
                    }
                    graph.addDataProvider(BusRouter.EDGE_DESCRIPTOR_KEY, descriptors);
                    graph.addDataProvider(BusRouter.EDGE_SUBSET_KEY, bus);
                    BusRouter router = new BusRouter();
                    router.setScope(BusRouter.SCOPE_SUBSET);
                    router.doLayout(graph);
                    BusRepresentations.assignBusRoutes(graph, new EdgeList(routes.edges(), bus).edges(), descriptors, null);
                }
                // Nodes made by the job get ids hub1, hub2 and so on, numbered after the nodes
                // already known, and are printed with the rest.
                adoptNew("hub");
                return true;
            }
            case "view": {
                // the file's coordinates are kept; a window shows the drawing until it is closed
                new GraphWindow(this, args).show();
                // Nodes and edges created in the window are named new1, new2 and so on and printed
                // with the file's.
                adoptNew("new");
                return true;
            }

            case "edge-router": {
                // the polyline router module around the placed nodes; the argument polyline cuts the corners
                PolylineEdgeRouter router = new PolylineEdgeRouter();
                router.getOptionTable().getItem("ENABLE_POLYLINE_ROUTING").setValue(Boolean.valueOf(args.length > 0 && args[0].equals("polyline")));
                router.start((Graph2D) graph);
                return true;
            }
            case "routing-stage": {
                // edges from one node to several targets share their first route; priority keeps them apart
                boolean priority = args.length > 0 && args[0].equals("priority");
                RouteLayouter.route(graph, priority ? RoutingStage.PRIORITY_ALGORITHM : RoutingStage.TREE_ALGORITHM);
                return true;
            }

            case "hierarchic": {
                // layered from top to bottom: cycles broken, long edges through bend points
                new TreeLayouter().doLayout(graph);
                return true;
            }
            case "partition-grid": {
                // the nodes in the rows and columns of their cells: lanes of a layered layout, or
                // with "organic" an organic layout held in the cells
                Grid grid = grid();
                if (args.length > 0 && args[0].equals("organic")) {
                    new dalrarel.layout.organic.PartitionLayouter(new dalrarel.layout.compaction.OrganicLayouter(false)).doLayout(graph);
                } else {
                    layout.partition.PartitionLayouter partition = new layout.partition.PartitionLayouter();
                    partition.setCoreLayouter(new CoreTreeLayouter());
                    partition.doLayout(graph);
                }
                printGrid(grid);
                return true;
            }
            case "table": {
                // the rows and columns of the tables become lanes of a partition grid
                // (HierarchicLayouter) that the lane layout of partition-grid fills; then they
                // take the sizes of their lanes
                buildTables();
                // The order matters: the table rows and columns become lanes, the lane layout
                // places the nodes, and finish then sizes the rows and columns to their lanes.
                HierarchicLayouter tables = new HierarchicLayouter();
                tables.layout((Graph2D) graph);
                layout.partition.PartitionLayouter partition = new layout.partition.PartitionLayouter();
                partition.setCoreLayouter(new CoreTreeLayouter());
                partition.doLayout(graph);
                tables.finish((Graph2D) graph);
                printTables();
                return true;
            }
            case "compaction": {
                // an organic layout whose forces keep the nodes in their cells, then the cells fitted
                Grid grid = grid();
                new dalrarel.layout.compaction.OrganicLayouter(false).doLayout(graph);
                printGrid(grid);
                return true;
            }
            case "partitions": {
                // the top-level groups side by side, SPACING apart (default 20), their content in lanes
                layout.partition.TreeLayouter partitions = new layout.partition.TreeLayouter();
                partitions.setCoreLayouter(new CoreTreeLayouter());
                partitions.setSpacing(args.length > 0 ? Double.parseDouble(args[0]) : 20);
                partitions.doLayout(graph);
                return true;
            }
            case "multipage": {
                // pages of WIDTH x HEIGHT (default 300 x 300), each laid out by the layered layout
                MultiPageLayouter multipage = new MultiPageLayouter(new TreeLayouter());
                // Both WIDTH and HEIGHT must be given for either to be used; with only one
                // argument the page is 300 x 300.
                multipage.setPageSize(new Size(args.length > 1 ? Double.parseDouble(args[0]) : 300,
                        args.length > 1 ? Double.parseDouble(args[1]) : 300));
                ElementFilter self = new ElementFilter() {
                    public Object get(Object o) {
                        // A file node or edge is identified by its id; anything else, such as an
                        // edge or label, is its own id.
                        return ids.containsKey(o) ? ids.get(o) : o;
                    }
                };
                graph.addDataProvider(MultiPageLayouter.NODE_ID_DPKEY, self);
                graph.addDataProvider(MultiPageLayouter.EDGE_ID_DPKEY, self);
                graph.addDataProvider(MultiPageLayouter.NODE_LABEL_ID_DPKEY, self);
                graph.addDataProvider(MultiPageLayouter.EDGE_LABEL_ID_DPKEY, self);
                printPages(multipage.layout(graph));
                return true;
            }
            case "self-loops": {
                // the layered layout places the nodes, then each self-loop gets a path around a
                // corner of its node; "spread" draws them apart with rounded corners
                SelfLoopLayouter loops = new SelfLoopLayouter(new TreeLayouter());
                if (args.length > 0 && args[0].equals("spread")) {
                    loops.setMode(SelfLoopLayouter.MODE_SPREAD);
                }
                loops.doLayout(graph);
                return true;
            }
            case "orthogonal": {
                // the orthogonal layouter in its default style: planar embedding, fewest bends, compaction
                new OrthogonalLayouter2().doLayout(graph);
                return true;
            }
            case "orthogonal-grid": {
                // orthogonal layout with the node centres on a grid of GRID (default 20)
                OrthogonalGridLayouter layouter = new OrthogonalGridLayouter();
                layouter.setGridSize(args.length > 0 ? Integer.parseInt(args[0]) : 20);
                layouter.doLayout(graph);
                return true;
            }
            case "orthogonal-groups": {
                // grouped graphs: the members are laid out orthogonally, each group box is fitted around them
                new dalrarel.graph.layout.orthogonal.OrthogonalLayouter().doLayout(graph);
                return true;
            }
            case "graphml": {
                // the graph as GraphML on standard output; the nodes keep their ids, a text line labels its node
                for (Object n : texts.keySet()) {
                    ((Graph2D) graph).getRealizer((Node) n).setLabelText((String) texts.get(n));
                }
                graph.addDataProvider(L.NODE_ID_DPKEY, new ElementFilter() {
                    public Object get(Object n) {
                        return ids.get(n);
                    }
                });
                try {
                    new GraphMLHandler(new GraphMLResourceSetup()).write(graph, out);
                } catch (WriteException e) {
                    out.println("cannot write GraphML: " + e.getMessage());
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** The partition grid of the cell lines (rows and columns from 0), registered with the graph. */
    Grid grid() {
        int rows = 0;
        int columns = 0;
        for (Object o : cells) {
            // The grid is as large as the highest row and column index plus one. Cells in rows 0
            // and 2 give 3 rows, with row 1 empty; no cell lines give an empty grid.
            rows = Math.max(rows, (Integer) ((Object[]) o)[1] + 1);
            columns = Math.max(columns, (Integer) ((Object[]) o)[2] + 1);
        }
        Grid grid = new Grid(rows, columns);
        NodeMap cellMap = DataMapFactory.createNodeMap();
        for (Object o : cells) {
            Object[] c = (Object[]) o;
            cellMap.set(c[0], grid.createCell(grid.getRow((Integer) c[1]), grid.getColumn((Integer) c[2])));
        }
        graph.addDataProvider(Grid.GRID_KEY, Converter.wrap(grid));
        graph.addDataProvider(Grid.CELL_KEY, cellMap);
        return grid;
    }

    /** Prints each row and column of the grid as "row|column INDEX POSITION SIZE". */
    void printGrid(Grid grid) {
        for (int i = 0; i < grid.getRows().size(); i++) {
            results.add("row " + i + " " + num(grid.getRow(i).getPosition()) + " " + num(grid.getRow(i).getSize()));
        }
        for (int i = 0; i < grid.getColumns().size(); i++) {
            results.add("column " + i + " " + num(grid.getColumn(i).getPosition()) + " " + num(grid.getColumn(i).getSize()));
        }
    }

    /**
     * Prints each page as "page P WIDTH HEIGHT" (its bounds), then its nodes as "page P NAME x y
     * width height" and its edges as "page P edge NAME NAME": a node of the file by its id, a
     * connector to a node on another page as "connector-ID", the part of a node that was split off
     * to another page as "cluster-ID", any other node the layout made by its kind and number
     * ("kindK-N").
     */
    void printPages(MultiPageResult pages) {
        for (int p = 0; p < pages.getPageCount(); p++) {
            LayoutGraph page = pages.getPage(p);
            java.awt.Rectangle box = page.getBoundingBox();
            results.add("page " + p + " " + num(box.getWidth()) + " " + num(box.getHeight()));
            Map names = new HashMap();
            for (NodeCursor nc = page.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                NodeInfo info = pages.getNodeInfo(n);
                // Names hold per page. A node that is none of the named kinds is numbered by how
                // many nodes of this page were named before it.
                String name = info.kind() == 0 ? String.valueOf(info.key())
                        : info.kind() == 4 ? "connector-" + ids.get(info.groupNode())
                        : info.kind() == 2 ? "cluster-" + ids.get(info.groupNode()) : "kind" + info.kind() + "-" + names.size();
                names.put(n, name);
                results.add("page " + p + " " + name + " " + num(page.getX(n)) + " " + num(page.getY(n)) + " "
                        + num(page.getWidth(n)) + " " + num(page.getHeight(n)));
            }
            for (EdgeCursor ec = page.edges(); ec.ok(); ec.next()) {
                // Edge ends are looked up by this page's names.
                results.add("page " + p + " edge " + names.get(ec.edge().source()) + " " + names.get(ec.edge().target()));
            }
        }
    }

    /** "path", the nodes of the path of edges from source, and its length. */
    String pathLine(String source, NodeList2 path) {
        StringBuilder sb = new StringBuilder("path ").append(source);
        double length = 0;
        for (Cursor2 c = path.cursor(); c.ok(); c.next()) {
            Edge e = (Edge) c.current();
            sb.append(' ').append(ids.get(e.target()));
            // The length sums the edge weights. Weights 1 and 2.5 give "length 3.50".
            length += weights.getDouble(e);
        }
        return sb.append(" length ").append(num(length)).toString();
    }

    /** Gives the nodes and edges that a job made ids (prefix and a number) and prints them too. */
    void adoptNew(String prefix) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Each new node gets the next number after the nodes known so far. With 3 known nodes,
            // two new ones become prefix4 and prefix5.
            if (!ids.containsKey(nc.node())) {
                String id = prefix + (nodes.size() + 1);
                nodes.put(id, nc.node());
                ids.put(nc.node(), id);
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!edges.contains(ec.edge())) {
                edges.add(ec.edge());
            }
        }
    }

    void print(PrintStream out) {
        for (Object o : nodes.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Node n = (Node) entry.getValue();
            // Nodes and edges that no longer belong to the graph are left out of the output.
            if (n.getGraph() == graph) {
                out.println(entry.getKey() + " " + num(graph.getX(n)) + " " + num(graph.getY(n)) + " "
                        + num(graph.getWidth(n)) + " " + num(graph.getHeight(n)));
            }
        }
        for (Object o : edges) {
            Edge e = (Edge) o;
            if (e.getGraph() != graph) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(ids.get(e.source())).append(' ').append(ids.get(e.target()));
            Point2[] path = graph.getPath(e).getPoints();
            for (int i = 0; i < path.length; i++) {
                sb.append(' ').append(num(path[i].x)).append(',').append(num(path[i].y));
            }
            out.println(sb);
        }
        for (Object o : labels.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            NodeRectangle r = ((LabelHost) entry.getKey()).getOrientedBox().getBounds();
            out.println("label " + entry.getValue() + " " + num(r.x) + " " + num(r.y) + " " + num(r.width) + " "
                    + num(r.height));
        }
        for (Object line : results) {
            out.println(line);
        }
    }

    /**
     * Every printed coordinate and size goes through num.
     */
    static String num(double v) {
        // Whole numbers print without decimals, e.g. 3.0 as "3". Others print with two decimals
        // and a point in every locale, e.g. 2.456 as "2.46".
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(java.util.Locale.ROOT, "%.2f", v);
    }
}
