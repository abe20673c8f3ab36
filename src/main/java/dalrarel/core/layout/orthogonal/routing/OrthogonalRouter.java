/*
 * Computes the orthogonal shape of the graph as a min-cost flow problem. createNetwork builds a
 * network with a source S and a sink T, and adds a node for each graph node, segment and face,
 * plus hook and bend nodes around the ordinary nodes. Supplies and demands come from node degrees,
 * segment kinds and face sizes. solveNetwork hands that network to flowSolver, then turns the
 * flows into per-edge character labels and edge lengths, and merges paired bends at special nodes.
 * The two methods share the edge maps held in fields, so createNetwork must run before
 * solveNetwork. run allocates nodeEdges around the whole routing call.
 */
package dalrarel.core.layout.orthogonal.routing;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.core.layout.orthogonal.model.Orientation;
import dalrarel.core.layout.orthogonal.model.OrthogonalModel;
import dalrarel.core.layout.planar.Face;
import dalrarel.core.layout.planar.FaceCursor;
import dalrarel.core.layout.planar.FaceMap;
import dalrarel.core.util.ElementFilter;
import dalrarel.core.util.Stopwatch;

import java.util.ArrayList;

/**
 * Routes the edges of the orthogonal representation by building a flow
 * network over its nodes and faces and applying the computed flow as
 * edge lengths and bend labels.
 */
public class OrthogonalRouter extends ModuleRouter {
  protected static final int SIDE_UNSET = -1;
  protected static final int SIDE_NONE = 0;
  protected static final int SIDE_LEFT = 1;
  protected static final int SIDE_RIGHT = 2;
  protected static final int SIDE_BOTH = 3;

  protected static final int BEND_NONE = 0;
  protected static final int BEND_LEFT = 1;
  protected static final int BEND_RIGHT = 2;

  /**
   * Boxed side value 2, written by assignSides to both outer edges of a degree-4 node.
   */
  protected static final Integer TWO = new Integer(2);

  protected NodeMap nodeSegments;

  /**
   * Default weight function: every element gets weight 1. The weight is used as the cost of
   * face-to-face edges and of bend edges.
   */
  protected NodeMap2 edgeWeights = new ElementFilter(){
    public int getInt(Object o){
      return 1;
    }
  };

  protected boolean routeBends;

  /**
   * For a bendable edge at a special node, the network edge that pairs the node's anchor with a
   * bend node. It is filled in createNetwork, re-costed there, read in solveNetwork and disposed
   * at the end of solveNetwork.
   */
  private EdgeData pairBends;

  /**
   * Per special node, the first edge of its kind-0 segment. It serves as the anchor whose length
   * grows by merged bend flow, so it must exist from createNetwork until the end of solveNetwork.
   */
  private NodeMap nodeEdges;

  /**
   * When set, the routing result is written into this map and representation.initBends is not
   * called here.
   */
  private EdgeData presetBends;

  /**
   * Optional per-edge flag that enables extra bend handling for edges leaving special nodes.
   */
  private EdgeData bendable;

  public void setPresetBends(EdgeData presetBends){
    this.presetBends = presetBends;
  }

  public void setBendable(EdgeData bendable) {
    this.bendable = bendable;
  }

  public void setEdgeWeights(NodeMap2 edgeWeights) {
    this.edgeWeights = edgeWeights;
  }

  public void setNodeSegments(NodeMap nodeSegments) {
    this.nodeSegments = nodeSegments;
  }

  public void setRouteBends(boolean routeBends) {
    this.routeBends = routeBends;
  }

  /**
   * nodeEdges is created before computeRouting and disposed after it, because both network methods
   * read it.
   */
  public void run(){
    nodeEdges = graph.createNodeMap();

    if(presetBends==null){
      // Without preset bends, routing goes into a temporary map, which is copied into the
      // representation from the graph's first edge with the default orientation and then released.
      EdgeData bends = graph.createEdgeMap();
      computeRouting(bends);
      representation.initBends(bends, graph.edges().edge(), Orientation.DEFAULT);
      graph.disposeEdgeMap(bends);

      if(ModuleRouter.flag)
        computeRouting(presetBends);
    }
    else{
      computeRouting(presetBends);
    }

    graph.disposeNodeMap(nodeEdges);
  }

  /**
   * Before delegating to the superclass, forces both outer edges of some degree-4 nodes onto side
   * 2. This happens only if at least one node has segments or is marked.
   */
  protected void assignSides(OrthogonalModel model, EdgeData edgeData){

    boolean b = ModuleRouter.flag;
    boolean found = false;

    // First pass only checks whether any node has a non-empty segment list or is marked, and stops
    // at the first such node.
    NodeCursor nc = graph.nodes();
    while(nc.ok()){
      Node n = nc.node();

      if(b) break;

      NodeList2 segs = (nodeSegments == null)
                           ? null : (NodeList2)nodeSegments.get(n);
      if(segs != null && !segs.isEmpty()){ found = true; if(!b) break; }
      if(model.isMarked(n)){ found = true; if(!b) break; }
      nc.next();
    }

    if(found){
      nc = graph.nodes();
      do {
        if(!nc.ok()){
          break;
        }
        Node n = nc.node();

        // A node qualifies when it has degree 4, is unmarked, needs no routing, and its first and
        // last out edges share a side. For example, sides (1,1) become (2,2).
        if(n.degree()==4){
          if(!model.isMarked(n)){
            if(!needsRouting(n, nodeSegments)){

              Edge first = n.firstOutEdge();
              Edge last = n.lastOutEdge();

              if(model.getSide(first) == model.getSide(last)){
                model.setSide(first,TWO.intValue());
                model.setSide(last,TWO.intValue());
              }
            }
          }
        }
        nc.next();
      } while(!b);
    }

    super.assignSides(model,edgeData);
  }


  /**
   * A node needs routing when it has two or more segments, or one segment whose kind is not 3. A
   * single kind-3 segment needs routing only if its edge cursor yields more than one edge, since
   * first and last then differ. A missing map or an empty list gives false.
   */
  private static boolean needsRouting(Node n,
                                      NodeMap2 nodeSegments) {

    NodeList2 ss = nodeSegments == null ? null : (NodeList2) nodeSegments.get(n);

    boolean b = ModuleRouter.flag;

    if (ss != null && ! ss.isEmpty()) {
      if(ss.size() == 1){
        Segment s = (Segment)ss.get(0);
        if (s.getKind() != 3)
          return true;
        EdgeCursor ec = s.edges();
        Edge first = ec.edge();
        Edge last = ec.edge();

        // first and last both start at the cursor's first edge. The loop then advances last to the
        // final edge.
        ec.next();

        while(ec.ok()){
          last = ec.edge();
          ec.next();
          if(b) return false;
          if(b) break;
        }
        if(first != last){
          return true;
        }

        return false;
      }
      else{
        return true;
      }
    }
    return false;
  }


  /**
   * Builds the flow network and returns the total supply fed from the source, which is the sum of
   * all source-edge constraint values added here. terminals receives the source at index 0 and the
   * sink at index 1.
   */
  protected int createNetwork(GraphFlags network, EdgeData edgeCosts, ArrayList constraints, Node[] terminals,
                              NodeMap nodeLabels, ArrayList segmentGroups) {
    boolean b = ModuleRouter.flag;

    lengthEdges = graph.createEdgeMap();
    stubEdges = graph.createEdgeMap();
    faceEdges = graph.createEdgeMap();
    rightBendEdges = graph.createEdgeMap();
    leftBendEdges = graph.createEdgeMap();
    // These maps outlive this method; solveNetwork reads and disposes them.
    pairBends = graph.createEdgeMap();

    // edge -> network node that represents the edge at its node
    EdgeData edgeNodes = graph.createEdgeMap();
    FaceMap faceNodes = representation.createFaceMap();

    successors = network.createEdgeMap();
    predecessors = network.createEdgeMap();

    Node source = network.createNode();
    nodeLabels.set(source, "S");
    Node sink = network.createNode();
    nodeLabels.set(sink, "T");

    terminals[0] = source;
    terminals[1] = sink;

    int returnValue = 0;

    /*
    val=0    none
    val=1    left
    val=2    right
     */
    EdgeData bendKinds = graph.createEdgeMap();
    // For each bendable edge, finds the segment at its source whose first edge is the reverse of
    // the edge. Kind 0 maps to bend kind 1, kind 2 maps to bend kind 2, and any other kind maps to
    // 0.
    if(this.bendable != null){
      EdgeCursor ie = graph.edges();
      while(ie.ok()){
        Edge te = ie.edge();

        if(b) break;

        if(this.bendable.getBool(te)){
          NodeList2 nsl = (NodeList2)this.nodeSegments.get(te.source());
          Edge reverse = representation.reverse(te);

          Cursor2 cursor2 = nsl.cursor();
          while (cursor2.ok()){
            Segment segment = (Segment) cursor2.current();
            Edge firstEdge = segment.edges().edge();

            if (firstEdge == reverse){
              if (segment.getKind() == 0) {
                bendKinds.setInt(te, 1);
              }
              else if (segment.getKind() == 2) {
                bendKinds.setInt(te, 2);
                if (b)
                  bendKinds.setInt(te, 0);
              }
              else {
                bendKinds.setInt(te, 0);
              }
            }
            cursor2.next();
            if(b) break;
          }
        }
        ie.next();

        if(b) break;
      }
    }

    // special nodes get dedicated network nodes for their adjacent edges
    NodeCursor nc = graph.nodes();
    // A special node without a kind-0 segment gets one network node per out edge, each fed one
    // unit from the source. A special node with such a segment gets two nodes, linked to each
    // other.
    while(nc.ok()){
      Node v = nc.node();
      boolean special = representation.isSpecialNode(v);
      if (b) break;

      if (special) {
        Edge last = null;
        Edge first = null;

        Cursor2 cursor2 = ((NodeList2)nodeSegments.get(v)).cursor();
        while (cursor2.ok()){
          Segment segment = (Segment) cursor2.current();
          if (segment.getKind() == 0) {
            EdgeCursor ec = segment.edges();
            first = ec.edge();
            ec.toLast();
            last = ec.edge();
          }
          cursor2.next();
          if (b) break;
        }

        if (last == null) {
          Node[] nds = new Node[2];
          int l = 0;
          EdgeCursor ecs = v.outEdges();
          while(ecs.ok()){
            Edge e = ecs.edge();

            nds[l] = network.createNode();

            Edge nhidden = network.createEdge(source,nds[l]);
            edgeCosts.set(nhidden, defaultCost);
            constraints.add(new Constraint(nhidden,1));
            returnValue++;

            edgeNodes.set(e, nds[l]);
            l++;

            ecs.next();
            if(b) break;
          }
        }
        else {
          // Starts at the segment's last edge and moves on once in edge order. The node created
          // for the segment's first edge receives a supply of 2.
          Node[] ns = new Node[2];
          Edge e = last;
          for (int k = 0; k < 2; k++) {
            ns[k] = network.createNode();
            edgeNodes.set(e, ns[k]);

            if (e == first) {
              Edge th = network.createEdge(source, ns[k]);
              edgeCosts.set(th, defaultCost);
              constraints.add(new Constraint(th, 2));
              returnValue += 2;
            }
            e = representation.edgeOrder().nextEdge(e);
          }

          // Links the second created node to the first with constraint 1.
          Edge ej = network.createEdge(ns[1],ns[0]);
          constraints.add(new Constraint(ej, 1));

          // Remembers the segment's first edge; createNetwork and solveNetwork use it as the
          // anchor for paired bends.
          nodeEdges.set(v, first);
        }
      }
      nc.next();
    }

    // other nodes get a corner node and one node per segment
    nc = graph.nodes();
    while(nc.ok()){
      Node v = nc.node();

      if (!representation.isSpecialNode(v)) {
        Node a1 = network.createNode();
        nodeLabels.set(a1, "V(" + v + ")");

        // Base supply is 4 minus the in-degree. Each segment then lowers it by kind minus offset.
        // Example: in-degree 2 gives 2, and a segment with kind 3 and offset 1 lowers it to 0.
        int reqSegs = 4 - v.inDegree();

        if(nodeSegments!=null){
          Cursor2 cursor2 = ((NodeList2)nodeSegments.get(v)).cursor();
          while (cursor2.ok()){
            Segment l = (Segment) cursor2.current();
            Node a2 = network.createNode();

            Edge nx1 = network.createEdge(a2,a1);
            edgeCosts.set(nx1, l.getCost());
            constraints.add(new Constraint(nx1,v.inDegree()));

            nx1 = network.createEdge(a1,a2);
            edgeCosts.set(nx1, l.getCost());
            constraints.add(new Constraint(nx1,3));

            // A positive difference is supplied straight to the segment node from the source, and
            // a negative one is drained to the sink. Either way, reqSegs stays in balance.
            int extra = l.getKind() - l.getOffset();
            reqSegs = reqSegs-extra;

            if (b)
              break;

            if(extra > 0){
              nx1 = network.createEdge(source,a2);
              edgeCosts.set(nx1,defaultCost);
              constraints.add(new Constraint(nx1,extra));

              returnValue +=extra;
            }
            else if(extra < 0){
              Edge edge2Hidden = network.createEdge(a2,sink);
              edgeCosts.set(edge2Hidden,defaultCost);
              constraints.add(new Constraint(edge2Hidden, -extra));
            }

            // the first edge of the segment keeps its own node
            EdgeCursor ec = l.edges();
            ec.next();
            while(ec.ok()){
              edgeNodes.set(ec.edge(), a2);
              ec.next();
              if(b) break;
            }
            if(b) break;

            cursor2.next();
          }
        }

        // Out edges that no segment claimed attach to the node's corner node.
        EdgeCursor ec = v.outEdges();
        while(ec.ok()){
          Edge e = ec.edge();
          if (edgeNodes.get(e) == null) {
            edgeNodes.set(e, a1);
          }
          ec.next();
          if(b) break;
        }

        // Any remaining surplus goes from source to the corner node, and any deficit goes from the
        // corner node to the sink. Example: in-degree 5 gives reqSegs -1, so one unit goes to the
        // sink.
        if (reqSegs > 0) {
          Edge e = network.createEdge(source, a1);
          edgeCosts.set(e, defaultCost);
          constraints.add(new Constraint(e, reqSegs));
          returnValue += reqSegs;
        }
        if (reqSegs < 0) {
          Edge e = network.createEdge(a1, sink);
          edgeCosts.set(e, defaultCost);
          constraints.add(new Constraint(e, -reqSegs));
        }
      }
      nc.next();
    }

    int faceIndex = 0;
    FaceCursor fc = representation.faces();
    while(fc.ok()){
      Face face = fc.face();

      Node v6 = network.createNode();
      nodeLabels.set(v6,"F("+(faceIndex++)+")");
      int segLen = face.edges().size();
      if (b)
        break;

      // Inner faces with fewer than 4 edges are supplied 4 minus their size, and inner faces with
      // more than 4 demand size minus 4. Example: a triangle supplies 1 and a hexagon demands 2.
      if(segLen < 4 && representation.outerFace() != face){
        Edge z6 = network.createEdge(source, v6);
        edgeCosts.set(z6, defaultCost);
        constraints.add(new Constraint(z6, 4-face.edges().size()));
        returnValue += 4 - face.edges().size();
      }

      if (face.edges().size() > 4 && representation.outerFace() != face){
        Edge e = network.createEdge(v6, sink);
        edgeCosts.set(e,defaultCost);
        constraints.add(new Constraint(e, face.edges().size()-4));
      }

      // The outer face demands its size plus 4. For example, a 5-edge outer face demands 9.
      if (representation.outerFace() == face){
        Edge e = network.createEdge(v6, sink);
        edgeCosts.set(e,defaultCost);
        constraints.add(new Constraint(e, face.edges().size()+4));
      }

      faceNodes.setNode(face,v6);
      fc.next();
    }

    // connect neighbouring faces and each edge's node with its face
    fc = representation.faces();
    while(fc.ok()){
      Face face = fc.face();
      Node faceNode = (Node)faceNodes.get(face);
      EdgeCursor ec = face.edges();
      while(ec.ok()){
        Edge e = ec.edge();
        // The face edge runs to the face on the other side of e (the face of its reverse). It
        // costs edgeWeights of e and has constraint Integer.MAX_VALUE.
        Edge faceEdge = network.createEdge(faceNode,
            (Node)faceNodes.get(representation.faceOf(representation.reverse(e))));
        edgeCosts.set(faceEdge, new Integer(edgeWeights.getInt(e)));
        faceEdges.set(e, faceEdge);
        constraints.add(new Constraint(faceEdge, Integer.MAX_VALUE));

        Edge lengthEdge = network.createEdge((Node)edgeNodes.get(e), faceNode);
        edgeCosts.set(lengthEdge, defaultCost);
        // The length edge from e's network node to its face gets constraint 0 when e ends at a
        // dummy node, and 3 otherwise.
        if (representation.isDummyNode(e.target())) {
          constraints.add(new Constraint(lengthEdge, 0));
        }
        else {
          constraints.add(new Constraint(lengthEdge, 3));
        }
        lengthEdges.set(e, lengthEdge);
        ec.next();
        if (b) break;
      }
      fc.next();
    }

    EdgeData hookNodes = graph.createEdgeMap();
    ArrayList bendNodes = new ArrayList();

    nc = graph.nodes();
    while(nc.ok()){
      Node curNode = nc.node();
      boolean special = isSpecial(curNode);
      if(b)
        break;

      // Hook and bend structures are built only for nodes that are neither dummy nor special. When
      // restrictToHighDegree is set, the node must also have in-degree above 4.
      if(!special && (!restrictToHighDegree || curNode.inDegree()>4)){
        EdgeCursor ecs = curNode.outEdges();
        while(ecs.ok()){
          Edge e = ecs.edge();
          Node hidden = network.createNode();
          Node v1 = (Node) edgeNodes.get(e);

          nodeLabels.set(hidden, "H(" + curNode.index() + "," + nodeLabels.get(
                  faceNodes.get(representation.faceOf(e))) + ")");
          hookNodes.set(e, hidden);

          // Each out edge gets a hook node feeding its edge node with constraint 1. This stub edge
          // is later subtracted from the edge length.
          Edge e2 = network.createEdge(hidden,v1);
          edgeCosts.set(e2, defaultCost);
          constraints.add(new Constraint(e2, 1));
          stubEdges.set(e, e2);
          ecs.next();
          if(b) break;
        }

        ecs.toFirst();
        Edge current = ecs.edge();

        Edge prevLeft = null;
        Edge prevRight = null;
        Edge firstLeft = null;
        Edge firstRight = null;
        ArrayList group = new ArrayList();

        // Walks the out edges cyclically from the second one, so each consecutive pair (old,
        // current) is visited once, and the last pair wraps to the first edge.
        for (int l = 0; l < curNode.outDegree(); l++){
          ecs.cyclicNext();
          Edge old = current;
          current = ecs.edge();

          Face rs = representation.faceOf(current);
          Face rs2 = representation.faceOf(old);

          // introduce new nodes west and east
          Node nodeL = network.createNode();
          Node nodeR = network.createNode();

          bendNodes.add(nodeL);
          bendNodes.add(nodeR);

          nodeLabels.set(nodeL, "NC-L (" + old.source() + "," +
                                curNode + ")");
          nodeLabels.set(nodeR, "NC-R (" + old.source() + "," +
                                curNode + ")");

          int weight = edgeWeights.getInt(old);

          // nodeL is fed from the face of current and nodeR from the face of old. Both feeding
          // edges cost the weight of old, and they are recorded as old's left and right bend
          // edges.
          Edge rsNodeL = network.createEdge((Node)faceNodes.get(rs),nodeL);
          edgeCosts.setInt(rsNodeL, weight);
          constraints.add(new Constraint(rsNodeL, 1));
          leftBendEdges.set(old, rsNodeL);

          Edge rsNodeR = network.createEdge((Node)faceNodes.get(rs2),nodeR);
          edgeCosts.setInt(rsNodeR, weight);
          constraints.add(new Constraint(rsNodeR, 1));
          rightBendEdges.set(old, rsNodeR);

          Edge curEdge1 = network.createEdge(nodeL, (Node)hookNodes.get(old));
          edgeCosts.set(curEdge1, defaultCost);

          Edge curEdge2 = network.createEdge(nodeR, (Node)hookNodes.get(current));
          edgeCosts.set(curEdge1, defaultCost);

          if (b)
            break;

          // chain the edges around the node in both directions
          if (prevLeft != null) {
            // The nodeL edges are chained forward and the nodeR edges backward. After the loop
            // both chains are closed into rings that flowSolver receives.
            predecessors.set(curEdge1,prevLeft);
            successors.set(prevLeft,curEdge1);
          }

          if (prevRight != null) {
            successors.set(curEdge2,prevRight);
            predecessors.set(prevRight,curEdge2);
          }
          prevRight = curEdge2;
          prevLeft = curEdge1;

          if (firstRight == null)
            firstRight = prevRight;
          if (firstLeft == null)
            firstLeft = prevLeft;

          // One shared constraint with value 1 covers both hook edges of this pair. It is also
          // collected in this node's segment group.
          Constraint segment = new Constraint(1);
          segment.addEdge(curEdge2);
          segment.addEdge(curEdge1);

          constraints.add(segment);
          group.add(segment);

          // For a bendable edge leaving a special node, bend kind 2 links to nodeL, kind 1 to
          // nodeR and kind 0 to nothing. Any other value throws.
          if (bendable != null && bendable.getBool(old) && representation.isSpecialNode(old.source())){
            Node bendNode;
            if (bendKinds.getInt(old) == 2) {
              bendNode = nodeL;
            }
            else if (bendKinds.getInt(old) == 1) {
              bendNode = nodeR;
            }
            else if (bendKinds.getInt(old) == 0) {
              bendNode = null;
            }
            else {
              throw new RuntimeException("Cannot assign kandinsky bend !!!!! " + old);
            }

            // The pairing edge starts at the network node of the edge after the special node's
            // anchor in edge order, and it ends at the chosen bend node.
            if (bendNode != null && old != null && nodeEdges.get(old.source()) != null) {
              Edge ctr = network.createEdge((Node)edgeNodes.get(representation.edgeOrder()
                      .nextEdge((Edge)nodeEdges.get(old.source()))), bendNode);
              edgeCosts.setInt(ctr, weight);
              constraints.add(new Constraint(ctr, 1));
              pairBends.set(old,ctr);
            }
          }
        }

        segmentGroups.add(group);
        // Closes both rings. This assumes the node had at least one out edge, since firstLeft and
        // prevLeft are otherwise null.
        predecessors.set(firstLeft, prevLeft);
        successors.set(prevLeft, firstLeft);
        successors.set(firstRight, prevRight);
        predecessors.set(prevRight, firstRight);
      }

      nc.next();
    }

    // costs of special nodes come from their segments
    nc = graph.nodes();
    while(nc.ok()){
      Node v = nc.node();

      if (representation.isSpecialNode(v)) {
        NodeList2 segs = (NodeList2)nodeSegments.get(v);
        // bendCost starts at a large value and takes the cost of the last kind-2 segment met.
        int bendCost = 1073741823;
        Cursor2 cursor2 = segs.cursor();
        while (cursor2.ok()){
          Segment segment = (Segment) cursor2.current();
          int cost = segment.getCost();
          EdgeCursor ec = segment.edges();
          // The cost lands on the length edge of the segment's second edge, not its first.
          ec.next();
          edgeCosts.setInt((Edge)lengthEdges.get(ec.edge()), cost);
          if (segment.getKind() == 2) {
            bendCost = cost;
          }
          cursor2.next();
          if (b) break;
        }

        EdgeCursor ec = v.outEdges();
        while (ec.ok()){
          // Pairing edges are stored under edges leaving the special node's neighbours, so the
          // lookup goes through the reverse of each out edge.
          Edge bendEdge = (Edge)pairBends.get(representation.reverse(ec.edge()));
          if (bendEdge != null) {
            edgeCosts.setInt(bendEdge, bendCost);
          }
          ec.next();
          if (b) break;
        }
      }
      nc.next();
    }

    // A bend node with a single costed in edge and a zero-cost out edge moves the cost onto the
    // out edge. Example: in 5, out 0 becomes in 0, out 5. Nodes that also received a pairing edge
    // have in-degree 2 and keep their costs.
    for (int i = 0; i < bendNodes.size(); i++) {
      Node bendNode = (Node)bendNodes.get(i);
      if (bendNode.inDegree() <= 1 && bendNode.outDegree() <= 1
          && edgeCosts.getInt(bendNode.firstInEdge()) > 0 && edgeCosts.getInt(bendNode.firstOutEdge()) == 0) {
        edgeCosts.setInt(bendNode.firstOutEdge(), edgeCosts.getInt(bendNode.firstInEdge()));
        edgeCosts.setInt(bendNode.firstInEdge(), 0);
      }
    }

    graph.disposeEdgeMap(hookNodes);
    graph.disposeEdgeMap(edgeNodes);
    graph.disposeEdgeMap(bendKinds);

    if (GraphFlags.mode != 0) {
      ModuleRouter.flag = !b;
    }

    return returnValue;
  }

  /**
   * Solves the network built by createNetwork, then writes a label and a length for every graph
   * edge and merges paired bends at special nodes. It returns the solver's optimal cost and
   * disposes every shared map, so the same network cannot be solved twice.
   */
  protected double solveNetwork(GraphFlags network, int numberOfLocalSearch, EdgeData edgeCost, Node[] start, ArrayList skipped, ArrayList segPlaceholders, EdgeData egdeLabels, NodeMap labels) {

    boolean b = ModuleRouter.flag;

    Stopwatch stopwatch = new Stopwatch();
    EdgeData flow = network.createEdgeMap();

    double optimalCost = -1;

    // start holds the terminals from createNetwork. The predecessor and successor rings are passed
    // so the solver can use the hook chains.
    optimalCost = flowSolver.solve(network, start[0], start[1], edgeCost, flow, numberOfLocalSearch, skipped, segPlaceholders, predecessors, successors);

    stopwatch.stop();

    // buffer edge labels
    EdgeCursor ec = graph.edges();

    while(ec.ok()){

      Edge e = ec.edge();
      Edge xx = representation.reverse(ec.edge());

      StringBuffer sb = new StringBuffer();

      Object ed = leftBendEdges.get(e);

      if(b)
          break;

      Object ee = rightBendEdges.get(e);

      // The label is built from six flows: e's right and left bend edges, the face edges of e's
      // reverse and of e, and the reverse's left and right bend edges. Each flow is paired with a
      // direction character.
      int val1 = ed == null ? 0 : flow.getInt(ed);

      append(sb, ee == null ? 0 : flow.getInt(ee), '<');
      append(sb, val1, '>');

      int val4 = flow.getInt(faceEdges.get(e));
      append(sb, flow.getInt(faceEdges.get(xx)), '>');
      append(sb, val4, '<');

      ed = leftBendEdges.get(xx);
      ee = rightBendEdges.get(xx);
      val1 = ed == null ? 0 : flow.getInt(ed);
      int val2 = ee == null ? 0 : flow.getInt(ee);

      append(sb, val1, '<');
      append(sb, val2, '>');

      // add label length to the total label length of all edges
      this.labelLength += sb.length();

      egdeLabels.set(e, sb.toString());

      // subtract the stub edge introduced at the node's hook
      int edgeLenToSet = flow.getInt(lengthEdges.get(e));
      int stubLen = 0;
      if(!isSpecial(e.target()))
        stubLen = flow.getInt(stubEdges.get(e));

      // Length is the length-edge flow minus the stub flow plus one. For example, flow 3 with stub
      // 1 gives 3. Dummy and special targets have no stub, so nothing is subtracted.
      representation.setLength(e, edgeLenToSet - stubLen + 1);
      ec.next();
      if (b)
        break;
    }


    // merge associated bend points of curve segments to one common bend point
    NodeCursor nc = graph.nodes();
    while(nc.ok()){
      Node node = nc.node();

      if(b)
        break;

      // For each bendable edge entering a special node whose pairing edge carries positive flow,
      // that flow is added to the anchor's length.
      if(representation.isSpecialNode(node)){
        EdgeCursor nodeEdgeCursor = node.outEdges();
        while(nodeEdgeCursor.ok()){
          Edge xr = representation.reverse(nodeEdgeCursor.edge());

          if(bendable.getBool(xr)){
            Edge anchor = (Edge)nodeEdges.get(node);
            Edge earr = (Edge)pairBends.get(xr);

            if(earr != null){
              int bendFlow = flow.getInt(earr);

              if(bendFlow > 0){
                representation.setLength(anchor, representation.getLength(anchor) + bendFlow);

                Edge opposite = representation.reverse(xr);

                String in = (String)egdeLabels.get(xr);
                String out = (String)egdeLabels.get(opposite);

                // The labels of the incoming edge and its opposite are moved onto the next edge
                // around the node, prepended on one direction and appended on the other, and the
                // originals are cleared. Example: in "a" with in2 "b" gives "ab".
                EdgeCursor ecbp = node.outEdgesFrom(opposite);
                ecbp.cyclicNext();

                Edge eb = ecbp.edge();
                Edge eb2 = representation.reverse(ecbp.edge());

                String in2 = (String)egdeLabels.get(eb);
                String out2 = (String)egdeLabels.get(eb2);

                egdeLabels.set(eb, in + in2);
                egdeLabels.set(eb2, out2 + out);

                egdeLabels.set(xr, "");
                egdeLabels.set(opposite, "");
              }
            }
          }
          nodeEdgeCursor.next();
          if(b)
            break;
        }
      }
      nc.next();
    }


    // The summed label length is halved at the end.
    this.labelLength /= 2;
    graph.disposeEdgeMap(lengthEdges);
    graph.disposeEdgeMap(stubEdges);
    graph.disposeEdgeMap(faceEdges);
    graph.disposeEdgeMap(rightBendEdges);
    graph.disposeEdgeMap(leftBendEdges);

    graph.disposeEdgeMap(pairBends);
    network.disposeEdgeMap(flow);
    network.disposeEdgeMap(successors);
    network.disposeEdgeMap(predecessors);
    return optimalCost;
  }


  /**
   * A node is special here when the representation marks it as either dummy or special.
   */
  private boolean isSpecial(Node curNode){
    return representation.isDummyNode(curNode) || representation.isSpecialNode(curNode);
  }
}
