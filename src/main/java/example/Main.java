package example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeMap;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.layout.distort.NodeDistortionLayout;
import dalrarel.layout.orthogonal.OrthogonalLayouter2;
import dalrarel.lib.layout.DefaultLayoutGraph;

/**
 * The start of every job: {@code java -cp target/classes example.Main JOB FILE [ARGS...]} reads a
 * plain-text graph from FILE, runs the job named JOB on it and prints the result: every node as
 * {@code ID x y width height} (the upper-left corner and the size of its box) and every edge as
 * {@code SOURCE TARGET} followed by the points of its path.
 * <p>
 * The file has one line a node, {@code node ID WIDTH HEIGHT [X Y]} (X Y is the upper-left corner),
 * one line an edge, {@code edge SOURCE TARGET}, and one line a group, {@code group GROUP MEMBER...}
 * (GROUP becomes a group node that holds the members); {@code #} starts a comment.
 */
public class Main {
    final DefaultLayoutGraph graph = new DefaultLayoutGraph();
    final Map nodes = new LinkedHashMap();
    final Map ids = new HashMap();
    final List edges = new ArrayList();
    NodeMap groupFlags;
    NodeMap parentIds;

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /** Runs the job of the arguments and prints to out; returns the exit status. */
    public static int run(String[] args, PrintStream out) {
        if (args.length < 2) {
            out.println("usage: example.Main JOB FILE [ARGS...]");
            return 2;
        }
        Main m = new Main();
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
        if (!m.runJob(args[0], rest)) {
            out.println("unknown job: " + args[0]);
            return 2;
        }
        m.print(out);
        return 0;
    }

    void read(String file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            int number = 0;
            while ((line = in.readLine()) != null) {
                number++;
                int hash = line.indexOf('#');
                String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (f[0].length() == 0) {
                    continue;
                }
                try {
                    readLine(f);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("cannot read line " + number + ": " + line.trim());
                }
            }
        } finally {
            in.close();
        }
    }

    void readLine(String[] f) {
        if (f[0].equals("node") && (f.length == 4 || f.length == 6) && !nodes.containsKey(f[1])) {
            Node n = graph.createNode();
            nodes.put(f[1], n);
            ids.put(n, f[1]);
            graph.setSize(n, Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            if (f.length == 6) {
                graph.setLocation(n, Double.parseDouble(f[4]), Double.parseDouble(f[5]));
            }
        } else if (f[0].equals("edge") && f.length == 3) {
            edges.add(graph.createEdge(node(f[1]), node(f[2])));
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
            }
            groupFlags.setBool(node(f[1]), true);
            for (int i = 2; i < f.length; i++) {
                parentIds.set(node(f[i]), f[1]);
            }
        } else {
            throw new IllegalArgumentException();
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
            case "orthogonal": {
                // the orthogonal layouter in its default style: planar embedding, fewest bends, compaction
                new OrthogonalLayouter2().doLayout(graph);
                return true;
            }
            case "orthogonal-groups": {
                // grouped graphs: the members are laid out orthogonally, each group box is fitted around them
                new dalrarel.graph.layout.orthogonal.OrthogonalLayouter().doLayout(graph);
                return true;
            }
            default:
                return false;
        }
    }

    void print(PrintStream out) {
        for (Object o : nodes.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Node n = (Node) entry.getValue();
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
    }

    static String num(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(java.util.Locale.ROOT, "%.2f", v);
    }
}
