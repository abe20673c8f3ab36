/*
 * Decides which edges of a multigraph on vertices 0..n-1 can be drawn without crossings, and
 * produces a rotation system for them. maximalPlanarSubgraph picks the edges and calls embed again
 * and again as its planarity test. embed splits the chosen edges into biconnected blocks and
 * embeds each block by growing a list of faces from one cycle through path insertion. It then
 * turns those faces into successor darts per vertex and joins the runs of the blocks at each
 * vertex. The vertex count and the edge-ends table are the only state the calls share, and neither
 * is changed after construction.
 */
package dalrarel.lib.layout.topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Planarity test and embedding by path addition: each biconnected block starts with a cycle, and
 * a fragment with the fewest faces it fits into adds one of its paths, until the block is embedded
 * or a fragment fits into no face. The blocks are joined at their cut vertices. Edges are numbered
 * 0..m-1; edge k has the darts 2k (from its first end to its second) and 2k+1 (back).
 */
class Planarizer {
    /**
     * The vertex count; vertex numbers run from 0 to n-1 and index every per-vertex array.
     */
    private final int n;
    /**
     * ends[k] holds the two end vertices of edge k, and their order decides which of its darts is
     * the even one.
     */
    private final int[][] ends;

    Planarizer(int n, int[][] ends) {
        this.n = n;
        this.ends = ends;
    }

    /**
     * For edge 3 with ends {5, 7}, dart 6 reads row 3, column 0, so its tail is 5; dart 7 reads
     * column 1, so its tail is 7.
     */
    static int tail(int[][] ends, int dart) {
        return ends[dart >> 1][dart & 1];
    }

    /**
     * The head is the other column of the same row, so head(d) always equals tail(d ^ 1).
     */
    static int head(int[][] ends, int dart) {
        return ends[dart >> 1][1 - (dart & 1)];
    }

    private int tail(int d) {
        return tail(ends, d);
    }

    private int head(int d) {
        return head(ends, d);
    }

    /**
     * Greedy maximal planar subgraph: a spanning forest first, then every other edge that keeps
     * the subgraph planar, in the given order. Self-loops are left out.
     */
    boolean[] maximalPlanarSubgraph(int[] order) {
        // Edges of the spanning forest are kept without any test, because a forest is always
        // planar.
        boolean[] in = new boolean[ends.length];
        // Union-find over vertices: an edge that joins two different roots extends the forest, and
        // an edge inside one tree closes a cycle and goes to rest.
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
        List rest = new ArrayList();
        for (int i = 0; i < order.length; i++) {
            int e = order[i];
            int a = find(parent, ends[e][0]);
            int b = find(parent, ends[e][1]);
            // Self-loops join neither the forest nor rest, so they stay false in the result.
            if (ends[e][0] == ends[e][1]) {
                continue;
            }
            if (a != b) {
                parent[a] = b;
                in[e] = true;
            } else {
                rest.add(Integer.valueOf(e));
            }
        }
        // When the whole graph embeds, one call to embed is enough and every edge that is not a
        // self-loop is kept.
        boolean[] all = (boolean[]) in.clone();
        for (int i = 0; i < rest.size(); i++) {
            all[((Integer) rest.get(i)).intValue()] = true;
        }
        if (embed(all) != null) {
            return all;
        }
        // Otherwise each rest edge is tried in the given order and dropped again if the larger set
        // fails to embed, so earlier edges win; each try costs one full call to embed.
        for (int i = 0; i < rest.size(); i++) {
            int e = ((Integer) rest.get(i)).intValue();
            in[e] = true;
            if (embed(in) == null) {
                in[e] = false;
            }
        }
        return in;
    }

    private static int find(int[] parent, int x) {
        // Path halving: each step points x at its grandparent, which flattens the tree for later
        // calls.
        while (parent[x] != x) {
            parent[x] = parent[parent[x]];
            x = parent[x];
        }
        return x;
    }

    /**
     * The rotation of every vertex (its darts in cyclic order) in a planar embedding of the
     * chosen edges, or null when they are not planar.
     */
    int[][] embed(boolean[] in) {
        // Edge k adds dart 2k to the list of its first end and dart 2k+1 to the list of its
        // second, so every listed dart has that vertex as its tail.
        List[] adj = new List[n];
        for (int v = 0; v < n; v++) {
            adj[v] = new ArrayList();
        }
        for (int e = 0; e < ends.length; e++) {
            if (in[e]) {
                adj[ends[e][0]].add(Integer.valueOf(2 * e));
                adj[ends[e][1]].add(Integer.valueOf(2 * e + 1));
            }
        }
        List[] rotation = new List[n];
        for (int v = 0; v < n; v++) {
            rotation[v] = new ArrayList();
        }
        // Embedding the blocks one by one is enough, since a graph is planar exactly when each of
        // its biconnected blocks is.
        List blocks = blocks(adj);
        for (int b = 0; b < blocks.size(); b++) {
            int[] block = (int[]) blocks.get(b);
            int[] next = embedBlock(block);
            if (next == null) {
                return null;
            }
            // the block's rotation at each of its vertices, appended as one run
            boolean[] done = new boolean[2 * ends.length];
            // A run follows next from one dart of the block around its tail until it returns to
            // that dart, and done puts each dart in only one run. The runs of different blocks at
            // a shared cut vertex are appended one after another.
            for (int i = 0; i < block.length; i++) {
                for (int s = 0; s < 2; s++) {
                    int start = 2 * block[i] + s;
                    if (done[start]) {
                        continue;
                    }
                    int v = tail(start);
                    List run = new ArrayList();
                    int d = start;
                    do {
                        run.add(Integer.valueOf(d));
                        done[d] = true;
                        d = next[d];
                    } while (d != start);
                    if (!containsAny(rotation[v], run)) {
                        rotation[v].addAll(run);
                    }
                }
            }
        }
        // A vertex with no chosen edges gets an empty rotation.
        int[][] result = new int[n][];
        for (int v = 0; v < n; v++) {
            result[v] = new int[rotation[v].size()];
            for (int i = 0; i < result[v].length; i++) {
                result[v][i] = ((Integer) rotation[v].get(i)).intValue();
            }
        }
        return result;
    }

    private static boolean containsAny(List a, List b) {
        for (int i = 0; i < b.size(); i++) {
            if (a.contains(b.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** The biconnected blocks of the chosen edges, each as an array of edge numbers. */
    private List blocks(List[] adj) {
        List result = new ArrayList();
        // num is the order in which the depth-first search finds each vertex (-1 for unvisited);
        // low is the smallest num the subtree reaches through one back edge.
        int[] num = new int[n];
        int[] low = new int[n];
        Arrays.fill(num, -1);
        int counter = 0;
        List edgeStack = new ArrayList();
        for (int root = 0; root < n; root++) {
            // Isolated vertices have no blocks and are skipped.
            if (num[root] >= 0 || adj[root].isEmpty()) {
                continue;
            }
            // iterative depth-first search: frames of (vertex, dart into it, next adjacency index)
            List stack = new ArrayList();
            stack.add(new int[] {root, -1, 0});
            num[root] = low[root] = counter++;
            while (!stack.isEmpty()) {
                int[] frame = (int[]) stack.get(stack.size() - 1);
                int v = frame[0];
                if (frame[2] < adj[v].size()) {
                    int d = ((Integer) adj[v].get(frame[2]++)).intValue();
                    // Only the dart of the exact edge the vertex was entered by is skipped, so a
                    // parallel edge to the parent still counts as a back edge.
                    if (frame[1] >= 0 && (d >> 1) == (frame[1] >> 1)) {
                        continue;
                    }
                    int w = head(d);
                    // A tree edge is pushed and searched next. An edge to a lower-numbered vertex
                    // is a back edge and lowers low[v]. An edge to a higher-numbered descendant
                    // was already pushed from that side.
                    if (num[w] < 0) {
                        edgeStack.add(Integer.valueOf(d >> 1));
                        num[w] = low[w] = counter++;
                        stack.add(new int[] {w, d, 0});
                    } else if (num[w] < num[v]) {
                        edgeStack.add(Integer.valueOf(d >> 1));
                        low[v] = Math.min(low[v], num[w]);
                    }
                } else {
                    stack.remove(stack.size() - 1);
                    // The root frame has no entering dart, so it closes no block itself; its
                    // children close their blocks against it.
                    if (frame[1] < 0) {
                        continue;
                    }
                    int u = tail(frame[1]);
                    low[u] = Math.min(low[u], low[v]);
                    // Nothing below v reaches above u, so the edges pushed since the tree edge
                    // u-v, down to and including it, make one block.
                    if (low[v] >= num[u]) {
                        List block = new ArrayList();
                        int e;
                        do {
                            e = ((Integer) edgeStack.remove(edgeStack.size() - 1)).intValue();
                            block.add(Integer.valueOf(e));
                        } while (e != (frame[1] >> 1));
                        int[] arr = new int[block.size()];
                        for (int i = 0; i < arr.length; i++) {
                            arr[i] = ((Integer) block.get(i)).intValue();
                        }
                        result.add(arr);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Embeds one block; returns for every dart of the block the next dart of its tail in the
     * rotation (other entries unused), or null when the block is not planar.
     */
    private int[] embedBlock(int[] block) {
        // Entries are indexed by dart number over the whole graph, but only this block's darts are
        // filled.
        int[] next = new int[2 * ends.length];
        // A single-edge block is a bridge: at each end its rotation holds that one dart, so the
        // dart points at itself.
        if (block.length == 1) {
            next[2 * block[0]] = 2 * block[0];
            next[2 * block[0] + 1] = 2 * block[0] + 1;
            return next;
        }
        boolean[] inBlock = new boolean[ends.length];
        // adj is built from the block's edges only, so the searches below never leave the block.
        List[] adj = new List[n];
        for (int i = 0; i < block.length; i++) {
            int e = block[i];
            inBlock[e] = true;
            for (int s = 0; s < 2; s++) {
                int v = ends[e][s];
                if (adj[v] == null) {
                    adj[v] = new ArrayList();
                }
                adj[v].add(Integer.valueOf(2 * e + s));
            }
        }
        boolean[] edgeDone = new boolean[ends.length];
        boolean[] vertexDone = new boolean[n];
        List faces = new ArrayList();
        List cycle = findCycle(adj, block);
        // The cycle splits the plane into two faces: the cycle itself, and its reverse with every
        // dart flipped and the order reversed.
        List back = new ArrayList();
        for (int i = cycle.size() - 1; i >= 0; i--) {
            back.add(Integer.valueOf(((Integer) cycle.get(i)).intValue() ^ 1));
        }
        faces.add(cycle);
        faces.add(back);
        for (int i = 0; i < cycle.size(); i++) {
            int d = ((Integer) cycle.get(i)).intValue();
            edgeDone[d >> 1] = true;
            vertexDone[tail(d)] = true;
        }
        // The cycle or a path embeds each edge of the block exactly once, so the loop ends when
        // this count reaches zero.
        int remaining = block.length - cycle.size();
        while (remaining > 0) {
            List fragments = fragments(block, adj, edgeDone, vertexDone);
            int[] best = null;
            List bestFace = null;
            int bestCount = Integer.MAX_VALUE;
            // A fragment fits a face when every one of its attachment vertices lies on that face,
            // and a fragment that fits no face proves the block non-planar. The fragment with the
            // fewest fitting faces wins, and the earlier one wins a tie.
            for (int f = 0; f < fragments.size(); f++) {
                int[][] frag = (int[][]) fragments.get(f);
                int count = 0;
                List first = null;
                for (int k = 0; k < faces.size(); k++) {
                    List face = (List) faces.get(k);
                    if (holdsAll(face, frag[1])) {
                        count++;
                        if (first == null) {
                            first = face;
                        }
                    }
                }
                if (count == 0) {
                    return null;
                }
                if (count < bestCount) {
                    bestCount = count;
                    best = frag[0];
                    bestFace = first;
                }
            }
            // The path goes into the first face found for the chosen fragment, and that face is
            // then replaced by the two it splits into.
            List path = path(best, adj, vertexDone, inBlock);
            faces.remove(bestFace);
            splitFace(faces, bestFace, path);
            for (int i = 0; i < path.size(); i++) {
                int d = ((Integer) path.get(i)).intValue();
                edgeDone[d >> 1] = true;
                vertexDone[tail(d)] = true;
                vertexDone[head(d)] = true;
            }
            remaining -= path.size();
        }
        // In a face, dart d (u to v) is followed by after (v to w). Setting next[d ^ 1] = after
        // makes v-to-w follow v-to-u in the rotation at v.
        for (int k = 0; k < faces.size(); k++) {
            List face = (List) faces.get(k);
            for (int i = 0; i < face.size(); i++) {
                int d = ((Integer) face.get(i)).intValue();
                int after = ((Integer) face.get((i + 1) % face.size())).intValue();
                next[d ^ 1] = after;
            }
        }
        return next;
    }

    /** A cycle of the block as darts, found by depth-first search until an edge closes a cycle. */
    private List findCycle(List[] adj, int[] block) {
        // A frame is {vertex, next adjacency index} and frames are never popped, so every visited
        // vertex lies on the current path. via holds the dart each vertex was entered by: -1 for
        // the start and -2 for unvisited.
        int start = ends[block[0]][0];
        int[] via = new int[n];
        Arrays.fill(via, -2);
        via[start] = -1;
        List stack = new ArrayList();
        stack.add(new int[] {start, 0});
        while (true) {
            int[] frame = (int[]) stack.get(stack.size() - 1);
            int v = frame[0];
            // In a block of two or more edges every vertex has at least two darts, so each vertex
            // reached has a dart besides the one it was entered by.
            int d = ((Integer) adj[v].get(frame[1]++)).intValue();
            // Reusing the entering edge would only close a two-dart cycle, so that dart is
            // skipped, but a parallel edge is still taken.
            if (via[v] >= 0 && (d >> 1) == (via[v] >> 1)) {
                continue;
            }
            int w = head(d);
            if (via[w] == -2) {
                via[w] = d;
                stack.add(new int[] {w, 0});
            } else {
                // w is on the current search path: the path from w to v plus d is a cycle
                List cycle = new ArrayList();
                // The cycle runs from w down to v and then takes d back to w; prepending via darts
                // walks back from v to w.
                cycle.add(Integer.valueOf(d));
                int x = v;
                while (x != w) {
                    cycle.add(0, Integer.valueOf(via[x]));
                    x = tail(via[x]);
                }
                return cycle;
            }
        }
    }

    /**
     * The fragments of the block outside the embedded part: each as {darts to start a path with,
     * attachment vertices}. A single edge between embedded vertices is one fragment; so is a
     * component of unembedded vertices with its edges.
     */
    private List fragments(int[] block, List[] adj, boolean[] edgeDone, boolean[] vertexDone) {
        List result = new ArrayList();
        boolean[] seen = new boolean[n];
        for (int i = 0; i < block.length; i++) {
            int e = block[i];
            if (edgeDone[e]) {
                continue;
            }
            int a = ends[e][0];
            int b = ends[e][1];
            // An edge whose two ends are both embedded is a fragment of its own; it starts with
            // its even dart and attaches at both ends.
            if (vertexDone[a] && vertexDone[b]) {
                result.add(new int[][] {{2 * e}, {a, b}});
                continue;
            }
            // Otherwise the edge touches an unembedded vertex, and seen makes sure each such
            // component is collected once, even when several of its edges come up.
            int inner = vertexDone[a] ? b : a;
            if (seen[inner]) {
                continue;
            }
            List attach = new ArrayList();
            List starts = new ArrayList();
            List stack = new ArrayList();
            stack.add(Integer.valueOf(inner));
            seen[inner] = true;
            while (!stack.isEmpty()) {
                int v = ((Integer) stack.remove(stack.size() - 1)).intValue();
                for (int k = 0; k < adj[v].size(); k++) {
                    int d = ((Integer) adj[v].get(k)).intValue();
                    int w = head(d);
                    // Each dart to an embedded vertex records that vertex as an attachment once.
                    // It also records the dart's reverse as a start dart, which leaves the
                    // embedded vertex into the component.
                    if (vertexDone[w]) {
                        if (!attach.contains(Integer.valueOf(w))) {
                            attach.add(Integer.valueOf(w));
                        }
                        starts.add(Integer.valueOf(d ^ 1));
                    } else if (!seen[w]) {
                        seen[w] = true;
                        stack.add(Integer.valueOf(w));
                    }
                }
            }
            int[] s = new int[starts.size()];
            for (int k = 0; k < s.length; k++) {
                s[k] = ((Integer) starts.get(k)).intValue();
            }
            int[] at = new int[attach.size()];
            for (int k = 0; k < at.length; k++) {
                at[k] = ((Integer) attach.get(k)).intValue();
            }
            result.add(new int[][] {s, at});
        }
        return result;
    }

    /**
     * A vertex is on the face when it is the tail of one of the face's darts.
     */
    private boolean holdsAll(List face, int[] vertices) {
        for (int i = 0; i < vertices.length; i++) {
            boolean found = false;
            for (int k = 0; k < face.size() && !found; k++) {
                found = tail(((Integer) face.get(k)).intValue()) == vertices[i];
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * A path through the fragment between two different attachment vertices, as darts: the
     * fragment's single edge, or a breadth-first path from its first start dart through
     * unembedded vertices to another attachment.
     */
    private List path(int[] starts, List[] adj, boolean[] vertexDone, boolean[] inBlock) {
        List path = new ArrayList();
        // The first start dart leaves attachment a; if its head is already embedded, the fragment
        // is just that single edge.
        int first = starts[0];
        path.add(Integer.valueOf(first));
        int a = tail(first);
        if (vertexDone[head(first)]) {
            return path;
        }
        int[] via = new int[n];
        Arrays.fill(via, -1);
        List queue = new ArrayList();
        queue.add(Integer.valueOf(head(first)));
        via[head(first)] = first;
        // Breadth-first search through unembedded vertices only; via[w] is the dart into w, and
        // head(first) is entered by first.
        for (int q = 0; q < queue.size(); q++) {
            int v = ((Integer) queue.get(q)).intValue();
            for (int k = 0; k < adj[v].size(); k++) {
                int d = ((Integer) adj[v].get(k)).intValue();
                int w = head(d);
                // The first dart to an embedded vertex other than a ends the path. Following via
                // back to first rebuilds the middle, so the path is first, then the middle darts,
                // then d.
                if (vertexDone[w] && w != a) {
                    List tailPart = new ArrayList();
                    tailPart.add(Integer.valueOf(d));
                    int x = v;
                    while (via[x] != first) {
                        tailPart.add(0, Integer.valueOf(via[x]));
                        x = tail(via[x]);
                    }
                    path.addAll(tailPart);
                    return path;
                }
                if (!vertexDone[w] && via[w] < 0) {
                    via[w] = d;
                    queue.add(Integer.valueOf(w));
                }
            }
        }
        throw new IllegalStateException("fragment with one attachment in a biconnected block");
    }

    /** Replaces the face by the two faces the path from one of its vertices to another makes. */
    private void splitFace(List faces, List face, List path) {
        // Example: a face with dart tails a, x, b, y (indices 0 to 3) and a path a to p to b gives
        // i = 0 and j = 2. one is a-x, x-b, b-p, p-a; two is b-y, y-a, a-p, p-b. Both stay closed
        // walks.
        int a = tail(((Integer) path.get(0)).intValue());
        int b = head(((Integer) path.get(path.size() - 1)).intValue());
        int i = indexOfTail(face, a);
        int j = indexOfTail(face, b);
        int k = face.size();
        List one = new ArrayList();
        for (int x = i; x != j; x = (x + 1) % k) {
            one.add(face.get(x));
        }
        for (int p = path.size() - 1; p >= 0; p--) {
            one.add(Integer.valueOf(((Integer) path.get(p)).intValue() ^ 1));
        }
        List two = new ArrayList();
        for (int x = j; x != i; x = (x + 1) % k) {
            two.add(face.get(x));
        }
        two.addAll(path);
        faces.add(one);
        faces.add(two);
    }

    /**
     * Returns the first dart that starts at v; a vertex that is not on the face throws.
     */
    private int indexOfTail(List face, int v) {
        for (int x = 0; x < face.size(); x++) {
            if (tail(((Integer) face.get(x)).intValue()) == v) {
                return x;
            }
        }
        throw new IllegalStateException("vertex not on face");
    }
}
