package dalrarel.shortestpath;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.core.util.NodeDeque;

import java.util.Comparator;

/**
 * Utility class implementing an algorithm for the enumeration
 * of <em>k</em> shortest paths. Alternative paths are described by
 * sidetrack edges, which are kept in heap-ordered trees that are
 * shared between the nodes of the shortest path tree.
 */
public class KShortestPaths {
	/** holds for each node the merged tree of sidetrack edges on its path to the target */
	private TreeNode[] trees;
	/** the node array for the graph */
	private Node[] nodes;
	/** holds the additional distance caused by taking a marked (sidetrack) edge */
	private EdgeData	distances;
	/** holds the information whether an edge is a sidetrack edge */
	private EdgeData 	marked;
	private static final boolean DEBUG = false;
  
	/**
	 * Finds a specified number of shortest paths in a graph.
	 * If there are fewer than <em>k</em> paths in the graph,
	 * then all paths are returned.
	 *
	 * @param G			the graph object
	 * @param weights	some kind of distance/weight map
	 * @param source	the source node for the paths
	 * @param target	the target node for the paths
	 * @param k 		the maximum number of paths to return
	 * @return a NodeList2 with up to <em>k</em> paths, each path
	 *         represented by an EdgeList and the paths 
	 *         sorted by increasing length (total weight)
	 */
	public NodeList2 enumerate(
		GraphFlags G,
		NodeMap2 weights,
		Node source,
		Node target,
		int k)
	{
		NodeList2 paths = new NodeList2();
		Cursor2 pathGen = new PathEnumerator(G, weights, source, target, k, k);
		paths.addFromCursor(pathGen);
		return paths;
	}

	/**
	 * Returns paths beginning with the shortest.
	 *
	 * @param G			the graph object
	 * @param weights	some kind of distance/weight map
	 * @param source	the source node for the paths
	 * @param target	the target node for the paths
	 * @param k			the maximum number of paths to return
	 * @return A Cursor2 that enumerates <em>k</em> shortest paths in 
	 *         order: each call to next() returns a new EdgeList 
	 *         with the next path.
	 */
	public Cursor2 paths(
		GraphFlags G,
		NodeMap2 weights,
		Node source,
		Node target,
		int k)
	{
		// The fixed 31 only sizes the candidate pool and heap and makes k > 1, so the sidetrack
		// structures are built. The caller's k becomes the limit on how many paths are emitted.
		return new PathEnumerator(G, weights, source, target, 31, k);
	}

	/**
	 * Builds the tree of sidetrack edges for the specified node and
	 * merges it with the tree of its predecessor.
	 *
	 * @param index	the index of the node for which to update the tree
	 * @param PredIndex the index of its predecessor in the current
	 * 		shortest path tree; -1 if this is the tree root.
	 */
	void updateTree(int index, int PredIndex) {
		int i;		// loop variable
		Edge e;		// current Edge
		double d1;	// temporary distance

		TreeNode pred = (PredIndex != -1) ? trees[PredIndex] : null;

		int numChildren = 0;
		Edge minEdge = null;

		// create TreeNode and initialize it
		e = nodes[index].firstOutEdge();
		while (e != null) {
			boolean marked2 = marked.getBool(e);
			d1 = distances.getDouble(e);
			if (marked2) {
				if (minEdge == null) {
					minEdge = e;
				} else {
					if (d1 < distances.getDouble(minEdge)) {
						minEdge = e;
					}
					// Counts every marked edge except the first one found, which equals the number
					// left after removing minEdge. The array filled below depends on that.
					numChildren++;
				}
			}
			e = e.nextOutEdge();
		}

		if (minEdge == null) {
			// With no sidetrack here, the node shares its predecessor's tree, possibly null.
			trees[index] = pred;
			return;
		}
		trees[index] = new TreeNode();
		trees[index].edge = minEdge;
		trees[index].pathCount = numChildren;
		trees[index].nodeIndex = index;


		if (numChildren > 0) {
			// there are sidetrack edges: heapify the node's sidetrack edges
			Edge[] edges = new Edge[numChildren];

			i=0;
			Edge e1 = nodes[index].firstOutEdge();
			while (e1 != null) {
				// enumerate all adjacent edges of node
				if (marked.getBool(e1) && (e1 != minEdge)) {
					edges[i++] = e1;
				}
				e1 = e1.nextOutEdge();
			}

			// create Heap object and add children to this Heap
			Comparator heapSort = new Comparator() {
				public int compare(Object a, Object b) {
					return ArraySorter.compare(
						distances.getDouble(a),
						distances.getDouble(b));
				}
			};
			trees[index].heap = new Heap(edges, heapSort);

		} else {
			// there are no sidetrack edges
			trees[index].heap=null;
		}

		// merge tree-node with predecessor's shortest path tree
		trees[index] = merge(pred, trees[index]);
	}

	/**
	 * Collects in an EdgeList all the edges on the shortest path
	 * between two Nodes. Assumes a shortest path from the first to
	 * the second Node, represented by the predecessor Edges stored
	 * in the NodeMap2 pred.
	 *
 	 * @param source	the source node for the path
	 * @param target	the target node for the path
	 * @param pred		a NodeMap mapping nodes to the Edges by
	 *					which they were reached in shortest path 
	 *					search from source to target
	 * @param path		in return parameter used to hold the path;
	 *					edges are added to the end of the EdgeList
	 */	
	void collectPath(Node source, Node target,
					 NodeMap2 pred, EdgeList path)
	{
		// pred must lead from source to target. When source equals target nothing is added.
		for (Node temp = source; temp != target; ) {
			 Edge e = (Edge)pred.get(temp);
			 path.add(e);
			 temp = e.target();
		}
	}

	/**
	 * Formats an edge with a length including beginning and end,
	 * useful for debugging the <em>k</em> shortest path implementation.
	 * 
	 * @param E		the Edge to format
	 * @param weights	the edge-weight map used for lengths
	 * @return a String representation of the edge
	 */
	String formatEdge(Edge E, NodeMap2 weights)
	{
		// The weight is truncated to an int.
		return "("+E.source().index()+" "+E.target().index()+" "+(int)weights.getDouble(E)+")";
	}


	/**
	 * TreeNode class implements nodes in shortest path trees.
	 */
	static class TreeNode implements Cloneable {
		TreeNode	left;
		TreeNode	right;
		int			depth;
		/** edge with the smallest distance */
		Edge		edge;
		/** heap of sidetrack edges */
		Heap		heap;
		int			pathCount;
	
		int			nodeIndex;

		/**
		 * Returns a shallow copy of the object.
		 */
		public Object clone()
		{
			try {
				return super.clone(); 
			} catch (CloneNotSupportedException e) {
				throw new InternalError("Bogus");
			}
		}
	}

	static class Candidate implements Cloneable {
		double		cost;
		int			index;
		Candidate	parent;
		TreeNode	tree;
	
		/**
		 * Returns a shallow copy of the object.
		 */
		public Object clone()
		{
			try {
				return super.clone(); 
			} catch (CloneNotSupportedException e) {
				throw new InternalError("Bogus");
			}
		}
	}


	static class Heap {
		Object[]	items;
		Comparator	comparator;
		int			size = 0;
		int			capacity;

		Heap(Object[] items, Comparator comparator) 
		{
			this.size = 0;
			this.items = items;
			this.comparator = comparator;
			this.size = items.length;
			// Bottom-up heapify over the given array, which is used in place. Children of i are
			// taken at 2*i+1 and 2*i+2, as advance() reads them.
			for (int i = items.length / 2 - 1; i >= 0; i--) {
				siftDown(i);
			}
		}

		Heap(int capacity, Comparator comparator) 
		{
			this.size = 0;
			this.items = new Object[capacity];
			this.comparator = comparator;
			this.capacity = capacity;
		}

		void siftDown(int i) {
			Object targetValue = items[i];
			int hole = i;
			int child = 2*i+1;
			int last = size-1;

			while (child < last) {
				int c = comparator.compare(items[child], items[child+1]);
				if (c > 0) {
					child++;
				}
				if (comparator.compare(targetValue, items[child]) > 0) {
					// need to reorder
					items[hole] = items[child];
					hole = child;
					child = 2*child+1;
				} else {
					// found correct position
					break;
				}
			}
			if ((child == last) && (comparator.compare(targetValue, items[child]) > 0)) {
				// last node where only one child
				items[hole] = items[child];
				hole = child;
			}
			
			items[hole] = targetValue;
		}

		/**
		 * Add a new element to the Heap.
		 */
		void add(Object value) {
			if (size == capacity) {
				// resize array
				capacity = capacity+Math.min(2*capacity, 1024);
				Object[] temp = new Object[capacity];
				System.arraycopy(items, 0, temp, 0, items.length); 
				items = temp;
			}

			int state = size;

			if (state > 0) {
				int probe = (state-1)/2;
	
				while (true) {
					int c = comparator.compare(items[probe], value);
					if (c > 0) {
						// need to reorder
						items[state] = items[probe];
					} else {
						// found correct position
						break;
					}
	
					state = probe;
					if (probe <= 0)
						break;

					probe = (probe-1)/2;
				}
			}
			items[state] = value;
			size++;
		}

		Object poll() {
			Object value = items[0];
	
			// Requires a non-empty heap; the last element refills the root.
			items[0] = items[--size];
			siftDown(0);
			return value;
		}
	
		/**
		 * Returns true if heap contains no elements; else false.
		 */
		boolean isEmpty() {
			return size == 0;
		}

		/**
		 * Returns the number of elements contained in the heap.
		 */
		int count() {
			return size;
		}

		/**
		 * Direct read access to the internal array: use with care!
		 */
		Object get(int index) {
			return items[index];
		}
	}


	class PathEnumerator implements Cursor2 {
		GraphFlags graph;
		NodeMap2		weights;
	
		Node				source;
		Node				target;
		int					k;
		int					limit;
	  
		int					emitted = 0;
		Candidate			candidate;
	
		NodeMap 			predecessors;
		NodeMap 			toTarget;
	
		Heap				heap;
		Candidate[]			pool;
		int					poolSize;
		EdgeList			path;
	
		/**
		 * Constructs a PathEnumerator object. The PathEnumerator
		 * will generate paths between source and target in 
		 * increasing order, returning every single one in a new
		 * EdgeList object.
		 */
		PathEnumerator(GraphFlags G, NodeMap2 weights,
					   Node source, Node target, int k, int limit)
		{
			this.graph = G;
			this.weights = weights;	
			this.source = source;
			this.target = target;
			this.k = k;
			this.limit = limit;
	    
			// this method will work the information into
			// Paths and Candidates
			init();
		}
	
	  
		public boolean ok()
		{
			// After the last path, path is null and ok() turns false.
			return path != null;
		}
	
		public void next()
		{
			advance();
		}
	
		public Object current()
		{
			return path;
		}
	
		public void prev()
		{
			throw new UnsupportedOperationException("prev() not supported");
		}
	
		public void toFirst()
		{
			throw new UnsupportedOperationException("toFirst() not supported");
		}
	
		public void toLast()
		{
			throw new UnsupportedOperationException("toLast() not supported");
		}
	
		public int size()
		{
			throw new UnsupportedOperationException("size() not supported");
		}
	
	
		/**
		 * initialize the enumerator (when constructed): compute
		 * shortest path, create underlying data structures
		 * from paths/Candidates
		 */
		void init()
		{
			path = null;
			predecessors = DataMapFactory.createNodeMap(new Edge[graph.nodeCount()]);
			toTarget = DataMapFactory.createNodeMap(new double[graph.nodeCount()]);
			// shortest paths to the target are computed on the reversed graph
			for (EdgeCursor ec = graph.edges();
				ec.ok(); ec.next())
			{
				// Edges are reversed so the search from the target yields distances to the target.
				// The second loop restores them before out-edges are read.
				graph.reverseEdge(ec.edge());
			}
			ShortestPaths.shortestPaths(
				graph,
				target,
				true,
				weights,
				toTarget,
				predecessors);

			for (EdgeCursor ec = graph.edges();
				ec.ok(); ec.next())
			{
				graph.reverseEdge(ec.edge());
			}

			// check if there are paths
			EdgeList _path = new EdgeList();

			// A path exists if the source has a predecessor edge, or if source equals target,
			// which gives an empty path.
			if ((predecessors.get(source) != null) || (source == target)) {
				collectPath(source, target, predecessors, _path);
				path = _path;

				// With k of 1 only the shortest path is needed and no sidetrack structures are
				// built.
				if (k > 1) {

					nodes = graph.getNodeArray();

					// initialize trees and distances
					trees = new TreeNode[graph.nodeCount()];
					distances = DataMapFactory.createEdgeMap(new double[graph.edgeCount()]);
					marked = DataMapFactory.createEdgeMap(new boolean[graph.edgeCount()]);


					for (NodeCursor nc = graph.nodes();
						nc.ok();
						nc.next())
					{
						Node v = nc.node();
						Object t = predecessors.get(v);
						Edge f = (Edge)t;
						for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
							if (e != f) {
								// Edges whose head has distance Double.MAX_VALUE are treated as
								// not reaching the target. They never become sidetracks.
								if (toTarget.getDouble(e.target()) < Double.MAX_VALUE) {
									// additional distance to target when taking this edge
									double d = weights.getDouble(e)
										- (toTarget.getDouble(v)
											- toTarget.getDouble(e.target()));
									distances.setDouble(e, d);
									marked.setBool(e, true);
								}
							}
						}
					}

					// Breadth-first walk from the target over predecessor edges, so each node is
					// handled after the node its predecessor edge leads to. That keeps
					// trees[PredIndex] built before updateTree reads it.
					NodeDeque q = new NodeDeque(graph.nodeCount());
					q.append(target);
					while (!q.isEmpty()) {
						Node v = (Node)q.pop();
						Object t = predecessors.get(v);
						Edge g = (Edge)t;
						updateTree(v.index(), (g==null)
							? -1 : g.target().index());

						// enumerate incoming edges of v and push on queue if pred[v]=e
						for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
							Node v2 = e.source();
							Object t2 = predecessors.get(v2);
							if (t2 == e) {
								q.append(v2);
							}
						}
					}

					// Without a tree at the source no sidetrack is reachable. heap stays null and
					// advance yields no further path.
					if (trees[source.index()] != null) {
						Comparator heapSort = new Comparator() {
							public int compare(Object a, Object b) {
								return ArraySorter.compare (
									((Candidate)a).cost,
									((Candidate)b).cost );
							}
						};
			  
						pool = new Candidate[k+1];
						poolSize = 0;
						candidate = new Candidate();
						// The root edge has the smallest extra distance, so this candidate
						// describes the second-shortest path.
						candidate.cost = distances.getDouble(trees[source.index()].edge);
						candidate.index = -1;
						candidate.tree = trees[source.index()];
						candidate.parent = null;
	
						// Initial capacity 4*(k+1); add grows the array as needed.
						heap = new Heap(4*(k+1), heapSort);
						heap.add(candidate.clone());
					}
				}
				// Counts the shortest path already placed in path.
				emitted++;	  
			}
		}

		/**
		 * get the next path for enumeration
		 */
		void advance()
		{
			path = null;

			// The first path was counted in init, so limit includes it. emitted only grows while
			// candidates remain.
			if (heap != null && !heap.isEmpty() && ++emitted <= limit) {
	
				// first collect the EdgeList determined by the
				// top Candidate
				Candidate cand = (Candidate)heap.get(0);
				EdgeList edgeList = new EdgeList();
				Edge e;

				// Index -1 refers to the tree node's minimum edge; otherwise it is a position in
				// that node's sidetrack heap.
				if (cand.index == -1) {
					e = cand.tree.edge;
				} else {
					e = (Edge)cand.tree.heap.get(cand.index);
				}
				edgeList.addFirst(e);

				Candidate parent;
				while ((parent = cand.parent) != null)
				{
					// skip candidates that only moved within the same structure
					if ((parent.index != -1
						|| cand.index != 0
							&& cand.tree != parent.tree.left
							&& cand.tree != parent.tree.right)
						&& (parent.index < 0 || cand.index == -1))
					{
						if (parent.index == -1) {
							e = parent.tree.edge;
						} else {
							e = (Edge)parent.tree.heap.get(parent.index);
						}
						edgeList.addFirst(e);
					}
					cand = parent;
				}
				
				// Edges were added front-first while walking parents, so they run from source to
				// target. Between sidetracks, predecessor edges fill the gaps.
				EdgeList path = new EdgeList();    
				Node v = source;
				for (EdgeCursor ec = edgeList.edges();
					ec.ok(); ec.next()) {
					// for T-edges: reconstruct path from source to X
					e = ec.edge();
					collectPath(v, e.source(), predecessors, path);
	
					// for sidetrack edges: add edge only
					v = e.target();
					path.add(e);
				}
				collectPath(v, target, predecessors, path);
				this.path = path;
	
				// Grows by min(length, 1024) slots. For example, with k=4, 5 becomes 10.
				if (pool.length <= poolSize) {
					Candidate[] temp =
						new Candidate[pool.length+Math.min(pool.length, 1024)];
	
					System.arraycopy(pool, 0, temp, 0, pool.length);
	
					pool = temp;
				}
	
				// remove first Candidate from heap
				pool[poolSize++] = candidate.parent = (Candidate)heap.poll();
				int index = candidate.parent.index;
				TreeNode tree = candidate.parent.tree;
				double cost = candidate.parent.cost;
	
				if (index == -1) {
					// first: tree edge has been used      
					e = tree.edge;
					candidate.index = -1;
					if (tree.left != null) {
						// add equivalent element for left subnode
						candidate.tree = tree.left;
						// Cost of swapping sidetrack e for another: parent cost plus new extra
						// distance minus replaced one. For example, 7 + 3 - 2 = 8.
						candidate.cost = cost
							+distances.getDouble(candidate.tree.edge)
							- distances.getDouble(e);
	
						heap.add(candidate.clone());
					}
					if (tree.right != null) {
						// add equivalent element for right subnode
						candidate.tree = tree.right;
						candidate.cost = cost
							+ distances.getDouble(candidate.tree.edge)
							- distances.getDouble(e);

						heap.add(candidate.clone());
					}
					if (tree.pathCount > 0) {
						// add first heap element
						candidate.index = 0;
						candidate.tree = tree;
						candidate.cost = cost
							+ distances.getDouble(candidate.tree.heap.get(0))
							- distances.getDouble(e);
	
						heap.add(candidate.clone());
					}
				} else {
					// continuing with heap process in tree node tree
					e = (Edge)tree.heap.get(index);
					candidate.tree = tree;
					int leftChild = 2*index+1;
					if (tree.pathCount > leftChild) {
						// left child in heap exists
						candidate.index = leftChild;
						candidate.cost = cost
							+ distances.getDouble(candidate.tree.heap.get(leftChild))
							- distances.getDouble(e);
						heap.add(candidate.clone());
	
						// if the right child also exists, add a candidate
						// for this equivalent element
						int rightChild = leftChild+1;
						if (tree.pathCount > rightChild) {
							candidate.index = rightChild;
							candidate.cost =
								cost + distances.getDouble(candidate.tree.heap.get(rightChild))
								- distances.getDouble(e);
							heap.add(candidate.clone());
						}
					}
				}
				// finally add tree from the target node of the removed heap element
				v = e.target();
				if (trees[v.index()] != null) {
					candidate.index = -1;
					candidate.tree = trees[v.index()];
					// Appends a sidetrack after e, taking the cheapest one on the tree of e's
					// head. Cost grows by that edge's extra distance.
					candidate.cost = cost + distances.getDouble(candidate.tree.edge);
					heap.add(candidate.clone());
				}
			}
		}
	}

	/**
	 * Merges a tree node into a tree without modifying the
	 * original tree; returns the root of the merged tree.
	 *
	 * @param subTree1 		the tree to merge into, may be null
	 * @param edgeNode 		The `node' to add to subTree1.
	 */
	TreeNode merge(TreeNode subTree1, TreeNode edgeNode) {
		TreeNode subTree2;
		boolean leftTree;

		if (subTree1 == null) {
			// The node becomes a leaf, and its old links are discarded.
			edgeNode.right = null;
			edgeNode.left = null;
			edgeNode.depth = 0;
			return edgeNode;
		} else {
			// Shallow clone: children stay shared with the original, which is therefore not
			// modified.
			subTree2 = (TreeNode)subTree1.clone();
			subTree2.depth++;
		}

		if (subTree2.left == null) {
			leftTree = true;
		} else if (subTree2.right == null) {
			leftTree = false;
		} else {
			// Inserts into the shallower side, going left unless the right side is deeper.
			leftTree = subTree2.right.depth > subTree2.left.depth;
		}
		
		// Strict comparison: on equal distances the existing root stays on top.
		if (distances.getDouble(subTree2.edge) > distances.getDouble(edgeNode.edge)) {
			edgeNode.left = subTree2.left;
			edgeNode.right = subTree2.right;
			edgeNode.depth = subTree2.depth;

			if (leftTree) {
				edgeNode.left = merge(edgeNode.left, subTree2);
			} else {
				edgeNode.right = merge(edgeNode.right, subTree2);
			}
			return edgeNode;
		} else {
			if (leftTree) {
				subTree2.left = merge(subTree2.left, edgeNode);
			} else {
				subTree2.right = merge(subTree2.right, edgeNode);
			}

			return subTree2;
		}
	}

}
