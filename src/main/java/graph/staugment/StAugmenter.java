package graph.staugment;

import static graph.staugment.AngleLabels.FLAG;
import static dalrarel.graph.util.Preloader.log;

import java.util.ArrayList;

import dalrarel.app.algo.GraphConnectivity;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap;
import dalrarel.app.layout.planar.BridgeCalculatorFactory;
import dalrarel.app.layout.planar.Layouter;
import dalrarel.app.layout.planar.RouteSpec;
import dalrarel.graph.util.Preloader;

/**
 * Turns a planar embedding with angle labels into an st-graph by inserting edges inside faces and
 * then on the outer face. It records the inserted edges and the global source and sink, which the
 * getters return only after augment() has run.
 */
public class StAugmenter {
 /*-------------------------------------------------------------------*/
 /*-------------------------- class FIELDS ---------------------------*/
 /*-------------------------------------------------------------------*/
    
 private Layouter      graph;
 private GraphFlags  graphHelper;
 private EdgeList    addedEdges;
 private boolean     augmented;
 private AngleLabels angleLabels;
    
 private Node        globalSource = null;
 private Node        globalSink   = null;

 // Classification constants for nodes
 public static final int SOURCE_NODE   = 0; 
 public static final int INTERNAL_NODE = 1;
 public static final int SINK_NODE     = 2;
    
 // Constants for direction
 public static final int DIRECTION_UP   = 1;
 public static final int DIRECTION_DOWN = 0;
 public static final int DIRECTION_FLAT = 2;
   
 /*-------------------------------------------------------------------*/
 /*----------------------------- METHODS -----------------------------*/
 /*-------------------------------------------------------------------*/
  
 public StAugmenter(Layouter g, AngleLabels angleLabels){
  this.angleLabels = angleLabels;
  this.graph = g;
  this.graphHelper = g.getGraphHelper();
  this.addedEdges = new EdgeList();
  this.augmented  = false;
 }
    
 /*--------------------- Public methods -----------------------*/
    
 public EdgeList getAddedEdges() {
  // Throws until augment() has set the augmented flag, so the added edges are never returned
  // half-built.
  if (this.augmented) 
   return this.addedEdges;
  else throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!"); 
 }
    
 public Node getGlobalSource() {
  if (this.augmented) 
   return this.globalSource;
  else throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!"); 
 }
    
 public Node getGlobalSink() {
  if (this.augmented) 
   return this.globalSink;
  else throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!"); 
 }

 /**
  * The order matters. checkFaceAngles() picks the outer face, and saturateFace() compares every
  * face against it, so it must run before saturation. The outer face is handled last, after all
  * inner faces are saturated. Throws if the graph is not connected.
  */
 public void augment() {		
  // initialisation
  boolean d=FLAG;
  NodeList2 faceQueue  = new NodeList2();
  log(this,0,"STARTING ST-AUGMENTATION");

  // test connectivity
  if (!GraphConnectivity.isConnected(this.graphHelper))
   throw new RuntimeException("graph is not connected: cannot handle this yet!");
  // Sets the outer face through setOuterFace, and getOuterFace() is read at line 101, so this call
  // has to come first.
  checkFaceAngles();

  // faceQueue eintragen (with faceCursor)
  BridgeCalculatorFactory faceCursor = this.graph.getFaces();
  while (faceCursor.ok()) {
   faceQueue.add(faceCursor.current());
   faceCursor.next();
   if (d) return;
  }

  // face saturation
  // since saturateFace adds new faces to faceQueue, 
  // following loop works !
  while (!faceQueue.isEmpty()) {
   // Each call pops exactly one face. When it inserts an edge, it pushes both faces produced by
   // the split, so the queue empties only once no face needs another edge.
   saturateFace(faceQueue, this.graph.getOuterFace());
   if (d) 
     return;
  }
  augmentOuterFace();
  // find global source and sink of the graph
  findGlobalSourceAndSink();
  // Set before checkPreconditions(), so the getters already work even if that check then throws.
  this.augmented  = true; 
  // verify the result
  checkPreconditions();
 }
    
 /*
  * Outerface augmentation
  *
  * classify Nodes of Outerface into 
  * SOURCE_NODE, SINK_NODE, and INTERNAL_NODE
  *
  * draw edge if necessary
  *
  * set flags and source and target angle edges
  */
 private void augmentOuterFace() {
  // Walks the outer face and writes an "L" or "S" for every angle where the edge direction
  // changes. Wherever "LSL" appears, it joins the first and third of those nodes, and repeats
  // until no "LSL" is left.
  boolean d=FLAG;
  EdgeList firstEdges = new EdgeList();
  EdgeList secondEdges = new EdgeList();
  EdgeList reverseEdges = new EdgeList();
  log(this,0,"AUGMENTING OUTER FACE");
  // repeat until no occurrence of lSymbolSequence "LSL" anymore
  NodeMap classMap; 
  while (true) { 
    ArrayList facenodeList = new ArrayList();
    ArrayList facedgeList = new ArrayList();
    String lSymbolSequence  = "";
    classMap = graphHelper.createNodeMap();
    EdgeCursor faceCursor = 
    		this.graph.getOuterFace().edges();
    // This is the walk's stop marker: the loop ends when the step comes back round to this edge.
    Edge firstEdge = faceCursor.edge();

    while (faceCursor.ok()) {
      int currentDirection; 
      int nextEdgeDirection; 

      // current Node
      Edge currentEdge = faceCursor.edge();
      Node currentNode = currentEdge.source();
      currentDirection = this.angleLabels.getDirection(currentEdge);

      // next edge
      faceCursor.step();
      Edge nextEdge = faceCursor.edge(); 
      nextEdgeDirection = this.angleLabels.getDirection(nextEdge);		
      log(this,1,"currentNode: " + currentNode);		
      log(this,1,"  inedge: " + currentEdge 
    		  + " direction: " + currentDirection);		
      log(this,1,"  outedge: " + nextEdge 
    		  + "  direction: " + nextEdgeDirection);		

      // A symbol, a node and an edge are recorded only on a direction change. Symbol i of
      // lSymbolSequence therefore always belongs to entry i of facenodeList and facedgeList.
      if (currentDirection!=nextEdgeDirection) {
        if (currentDirection==DIRECTION_UP) {
          // in this case the angle is large
          if (nextEdge==this.angleLabels.getSecondAngleEdge(nextEdge.target())) {
            lSymbolSequence = lSymbolSequence.concat("L"); 
            log(this,2,"  1.1 angle is large");		
          }
          else //in this case the angle is small  
            {   
            lSymbolSequence = lSymbolSequence.concat("S"); 
            log(this,2,"  1.2 angle is small");		
          }
        }
        // in this case the angle is large
        else if (nextEdge==this.angleLabels.getFirstAngleEdge(nextEdge.target())) {
          lSymbolSequence = lSymbolSequence.concat("L"); 
          log(this,2,"  2.1 angle is large");		
        }
        else //in this case the angle is small  
          {   
    		lSymbolSequence = lSymbolSequence.concat("S"); 
    		log(this,2,"  2.2 angle is small");		
    	}

        // determine node classification
        int downCount = 0; // counts edges with direction UP
        int flatCount = 0;  // counts flat edges 		
   
        for(EdgeCursor ec = currentNode.outEdges();
      		  ec.ok(); ec.next()){
      	  if (this.angleLabels.getDirection(ec.edge())	    		  
	      	  == StAugmenter.DIRECTION_UP)
	      	  downCount++;
	        
		  if (this.angleLabels.getDirection(ec.edge()) 
				  == StAugmenter.DIRECTION_FLAT)
			  flatCount++;		
		  if (d) break;} 
        // SINK means FLAT edges and no UP edges; SOURCE means UP edges and no FLAT edges. Any
        // other mix, including no edges of either kind, is INTERNAL.
        if (downCount==0 && flatCount>0) {
          log(this,0,currentNode + " is SINK");
          classMap.setInt(currentNode,StAugmenter.SINK_NODE);}  
        else if (downCount>0 && flatCount==0) {
          log(this,0,currentNode + " is SOURCE");
          classMap.setInt(currentNode,StAugmenter.SOURCE_NODE);} 
        else {
          log(this,0,currentNode + " is INTERNAL NODE");
          classMap.setInt(currentNode,StAugmenter.INTERNAL_NODE);} 

        // remember nodes and edges
        facenodeList.add(currentNode);
        facedgeList.add(currentEdge);		
      }
      else {
        log(this,0,currentNode+" is an INTERNAL NODE");
      }

      // see if finished: first edges are equal again
      if (nextEdge==firstEdge) break;
    }
 
    // for substring method ;)
    facenodeList.add(facenodeList.get(0));
    facedgeList.add(facedgeList.get(0));
    facenodeList.add(facenodeList.get(1));
    facedgeList.add(facedgeList.get(1));
    lSymbolSequence = lSymbolSequence.concat(lSymbolSequence.substring(0,2));

    log(this,0,"*** lSymbolSequence: "+ lSymbolSequence);

    // get start position or leave
    int startIndex = lSymbolSequence.indexOf("LSL");				
    // No "LSL" left means the outer face needs no more edges.
    if (startIndex==-1) break;
    log(this,0,"startindex: "+ startIndex);
	
    Node first = (Node)facenodeList.get(startIndex);
    Node last =(Node)facenodeList.get(startIndex+2);
    Edge edgeBetweenFirstAndLast = (Edge)facedgeList.get(startIndex);
    Edge edgeBetweenLastAndEnd = (Edge)facedgeList.get(startIndex+2);		


    // if start node was SOURCE than connect first with last 
    // else connect last with first			
    if (classMap.getInt(first)==StAugmenter.SOURCE_NODE) {		// add edge (first, last)
      // If first is a SOURCE the edge runs first->last and first becomes the global source.
      // Otherwise it runs last->first and first becomes the global sink.
      Edge newEdge = graphHelper.createEdge(first,last);
      this.graph.addEdge(newEdge);
      this.graph.insertIntoFace(	this.graph.getOuterFace(), 
						   	newEdge,
							edgeBetweenFirstAndLast,
							edgeBetweenLastAndEnd);
      // set edge directions and source/targetEdges
      this.angleLabels.setDirection(newEdge,DIRECTION_UP);
      // Inserted edges are always labelled UP and their reverse FLAT, the same as in
      // saturateFace().
      this.angleLabels.setDirection(this.graph.reverseEdge(newEdge),DIRECTION_FLAT);
      this.graph.setOuterEdge(this.graph.getNextEdge(newEdge));
      this.angleLabels.setSourceEdge(first,newEdge);
      this.angleLabels.setTargetEdge(last,this.graph.reverseEdge(newEdge));
		
      //Store reverseEdges
      reverseEdges.add(this.graph.reverseEdge(newEdge));
      // store the created edges to set the direction later
      this.addedEdges.add(newEdge);
      firstEdges.add(newEdge);
		
      this.globalSource = first;
      log(this,0,"connected "+first+" with "+last);
      classMap.setInt(last, StAugmenter.INTERNAL_NODE);
    }
    else {		// add edge (last, first)
      Edge newEdge = graphHelper.createEdge(last,first);
      this.graph.addEdge(newEdge);
      this.graph.insertIntoFace(	this.graph.getOuterFace(), newEdge,
						   	edgeBetweenFirstAndLast,
							edgeBetweenLastAndEnd);
      // set edge directions and source/targetEdges
      this.angleLabels.setDirection(newEdge,DIRECTION_UP);
      this.angleLabels.setDirection(this.graph.reverseEdge(newEdge),DIRECTION_FLAT);
      this.graph.setOuterEdge(
    		  this.graph.getNextEdge(this.graph.reverseEdge(newEdge)));
      this.angleLabels.setSourceEdge(last,newEdge);
      this.angleLabels.setTargetEdge(first,this.graph.reverseEdge(newEdge));
		
      //Store reverseEdges
      reverseEdges.add(this.graph.reverseEdge(newEdge));
      // store the created edges to set the direction later
      this.addedEdges.add(newEdge);
      secondEdges.add(newEdge);
      this.globalSink = first;			
      log(this,0,"connected "+last+" with "+first);
      classMap.setInt(first, StAugmenter.INTERNAL_NODE);
    } 

    if (d) break;
  }
    
  // Set Direction of all edges of first, second and reverseEdges list
  //1) set direction of all first edges = UPWARD
  for (EdgeCursor ec = firstEdges.cursor(); 
  		ec.ok(); ec.next()) {
    // Applies the same labels again to every edge added across all loop passes.
    this.angleLabels.setDirection(ec.edge(),
    		DIRECTION_UP);
	  if (d) break;
  }
  //2) set direction of all second edges = UPWARD
  for (EdgeCursor ec = secondEdges.cursor(); 
  		ec.ok(); ec.next()) {
	  this.angleLabels.setDirection(ec.edge(),
			  DIRECTION_UP);
	  if (d) break;
  }
  //3) set direction of all reverseEdges edges = FLAT
  for (EdgeCursor ec = reverseEdges.cursor(); 
  		ec.ok(); ec.next()) {
    this.angleLabels.setDirection(ec.edge(),
    		DIRECTION_FLAT);
    if (d) return;
  }
    
  // set Face-Flags correct by recomputing them
  this.graph.finishFaces();
  // dispose helpers
  graphHelper.disposeNodeMap(classMap);
 }
    
 /**
  * Searches all nodes for a global source and a global sink
  */
 private void findGlobalSourceAndSink() {
  // Uses the same rule as the outer-face classification. Every matching node overwrites the field,
  // so the last one in node order wins. Values set in augmentOuterFace() survive only if no node
  // matches.
  boolean d=FLAG;
  int upCount;
  int flatCount;

  for (NodeCursor nc = this.graphHelper.nodes();
  		nc.ok(); nc.next()) {
    upCount     = 0;
    flatCount   = 0;
    Node currentNode = nc.node();
    //1) count up and flat edges of currentNode
    EdgeCursor ec = currentNode.outEdges(); 
    while (ec.ok()) {
      int currentDirection = 
    		  this.angleLabels.getDirection(ec.edge()); 
	  if (currentDirection==DIRECTION_UP) 
		  upCount++;
      if (currentDirection==DIRECTION_FLAT) 
    	  flatCount++;
      ec.next();
      if (d) break;
    }
    //2) check if node is source or sink
    if (upCount==0 && flatCount>0) 
    	globalSink = currentNode;
    else if (upCount>0 && flatCount==0)
        globalSource = currentNode;
    if (d) break;
  }
 }
    
 /*--------------------- auxiliary methods -----------------------*/
    
 /**
  * Checks the angle sum of every face and 
  * marks the external face as outer face !
  */
 private void checkFaceAngles() {
  // For each face, large minus small angles must be -2 for an inner face or +2 for the outer face;
  // any other sum throws. If several faces sum to +2, the last one becomes the outer face.
  boolean d=FLAG;
  BridgeCalculatorFactory faceCursor = this.graph.getFaces();
  while (faceCursor.ok()) {
    int directions[];
    int largeAngles = 0;
    int smallAngles = 0;
    Node[] nodes = null;
    EdgeCursor faceEdgeCursor = faceCursor.current().edges();
    Edge firstEdge = faceEdgeCursor.edge();
    nodes = new Node[faceEdgeCursor.size() + 2]; 
    Edge[] edges = new Edge[faceEdgeCursor.size() + 2]; 
    directions = new int[faceEdgeCursor.size() + 2];
    int stackPointer = 0;
    String lSymbolSequence  = "";

    while (faceEdgeCursor.ok()) {
      // current Node
      Edge currentEdge = faceEdgeCursor.edge();
      Node currentNode = currentEdge.source();
      int currentDirection = this.angleLabels.getDirection(currentEdge);

      // next Edge
      faceEdgeCursor.step();
      Edge nextEdge = faceEdgeCursor.edge(); 
      int nextDirection = this.angleLabels.getDirection(nextEdge);

      // angle not flat anymore
      if (currentDirection!=nextDirection) {
    	if (currentDirection==DIRECTION_UP){
        // in this case the angle is large
          if (nextEdge == this.angleLabels.getSecondAngleEdge(nextEdge.target())) {
            lSymbolSequence = lSymbolSequence.concat("L"); 
            largeAngles++;
          }
          // in this case the angle is small
          else {
            lSymbolSequence = lSymbolSequence.concat("S"); 
            smallAngles++;
          }
          directions[stackPointer] = StAugmenter.DIRECTION_FLAT;
        }
        else {
          // in this case the angle is large
          if (nextEdge == this.angleLabels.getFirstAngleEdge(nextEdge.target())) {
            lSymbolSequence = lSymbolSequence.concat("L"); 
            largeAngles++;
          }
          // in this case the angle is small
          else {
            lSymbolSequence = lSymbolSequence.concat("S"); 
            smallAngles++;
          }
          directions[stackPointer] = StAugmenter.DIRECTION_DOWN;
        }

        // remember node
        nodes[stackPointer] = currentNode;
        edges[stackPointer] = currentEdge;
        stackPointer++;				
      }

      // see if finished: first edges are equal again
      if (nextEdge==firstEdge) break;
    }
    int sumOfSAngles = largeAngles - smallAngles;
    if (sumOfSAngles==-2) {
      // internal face
      log(this,0,"Face "+faceCursor.current()+" is internal !");
    }
    else if (sumOfSAngles==2) {
      // external face
      log(this,0,"Face "+faceCursor.current()+" is external !");
      this.graph.setOuterFace(faceCursor.current());
    }
    else {
      throw new RuntimeException("sum of angles ("+sumOfSAngles+
              ") (L: " + largeAngles + " S: "
      		+ smallAngles + ") wrong in face: "+faceCursor.current());
    }

    // now next face
    faceCursor.next();
    if (d) break;
  }
 }


 /*
  * Face saturation
  *
  * called only from augment()
  */
 private void saturateFace(NodeList2 faceQueue, 
		 RouteSpec outerFace) {
  // Pops one face and checks its angle sum. A face with exactly one source and one sink is left as
  // it is. Otherwise it finds "LSS", joins the first and third recorded nodes, and queues both new
  // faces.
  boolean d=FLAG;
  EdgeList newEdges;
  EdgeList reverseEdges;
  RouteSpec currentFace;
  String LsymbolSequence;
  Edge firstEdge;

  int largesize = 0;
  int smallsize = 0;
  int sources = 0;
  int sinks = 0;
  currentFace = (RouteSpec)faceQueue.pop();
  Node[] nodes = null;

  EdgeCursor faceEdgeCursor = currentFace.edges();
  firstEdge = faceEdgeCursor.edge();
  nodes = new Node[faceEdgeCursor.size() + 2]; 
  Edge[] edges = new Edge[faceEdgeCursor.size() + 2]; 
  int[] directions = new int[faceEdgeCursor.size() + 2];
  int stackPointer = 0;
  LsymbolSequence = "";
  log(this,0,"\nSATURATE FACE: "+ currentFace);

  while (faceEdgeCursor.ok()) {
    int currentDirection; 
    int nextEdgeDirection; 

    // get current Node
    Edge currentEdge = faceEdgeCursor.edge();
    Node currentNode = currentEdge.source();
    currentDirection = this.angleLabels.getDirection(currentEdge);

    // get next edge
    faceEdgeCursor.step();
    Edge nextEdge = faceEdgeCursor.edge(); 
    nextEdgeDirection = this.angleLabels.getDirection(nextEdge);		

    // angle not flat anymore ??
    if (currentDirection!=nextEdgeDirection) {
      if (currentDirection==DIRECTION_UP) {
    	  // in this case the angle is large
          if (nextEdge==this.angleLabels.getSecondAngleEdge(nextEdge.target())) {
              LsymbolSequence = LsymbolSequence.concat("L"); 
              largesize++;
          }
          // in this case the angle is small
          else {
              LsymbolSequence = LsymbolSequence.concat("S"); 
              smallsize++;
          }
          directions[stackPointer] = StAugmenter.DIRECTION_FLAT;
          // A change coming from an UP edge counts as a sink and is stored as FLAT; any other
          // change counts as a source and is stored as DOWN.
          sinks++;
        }
      else {
    	  if (nextEdge==this.angleLabels.getFirstAngleEdge(nextEdge.target())){
        	  //in this case the angle is large
        	  LsymbolSequence = LsymbolSequence.concat("L"); 
        	  largesize++;
          }
    	  else //in this case the angle is small  
    	  {			LsymbolSequence = LsymbolSequence.concat("S"); 
    	  	smallsize++;
      		}
    	  directions[stackPointer] = StAugmenter.DIRECTION_DOWN;
    	  sources++;
      }
      // remember node
      nodes[stackPointer] = currentNode;
      edges[stackPointer] = currentEdge;
      stackPointer++;				
    }

    // see if finished: first edges are equal again
    if (nextEdge==firstEdge) 
      break;
  }
  // check sum
  int sumofA = Math.abs(largesize-smallsize);
  // Uses the absolute value, so both +2 and -2 pass here. The outer face is exempt from this
  // check.
  if (sumofA!=2 && currentFace!=outerFace) {
    throw new RuntimeException("sum of angles ("+sumofA+") (L: "
            + largesize + " S: " 
    		+ smallsize + ") wrong in face: "+ currentFace); 
  }
	
  if ((sources ==1) && (sinks == 1)) {
    log(this,0,"only one source and one sink -> face saturation not necessary!");
    return;
  }
	
  // for substring method ;)
  nodes[stackPointer] = nodes[0];
  edges[stackPointer] = edges[0];
  directions[stackPointer] = directions[0];
  stackPointer++;
  nodes[stackPointer] = nodes[1];
  edges[stackPointer] = edges[1];
  directions[stackPointer] = directions[1];
  LsymbolSequence = LsymbolSequence.concat(LsymbolSequence.substring(0,2));

  // get position of "LSS" or leave
  int startPos = LsymbolSequence.indexOf("LSS");
  // Only the outer face may lack "LSS"; any inner face without it is an error.
  if (startPos==-1) {
      // outerFace
      if (currentFace==outerFace) return; 
      throw new RuntimeException("LSS not found in "+currentFace+" Sequence is "+LsymbolSequence); 			
  }

  Node first = nodes[startPos];
  Node last =  nodes[startPos+2];
  Edge edgeBetweenFirstAndLast = edges[startPos];
  Edge edgeBetweenLastAndEnd = edges[startPos+2];
  int startDirection = directions[startPos];		

  // ready for the edge adding stuff
  newEdges     = new EdgeList();
  reverseEdges = new EdgeList();
  // startDirection 0 is DIRECTION_DOWN. In that case the edge runs last->first and first gets a
  // target edge; otherwise it runs first->last and first gets a source edge.
  Edge newEdge=null;

  // depending on the start direction connect last with first
  // or first with last				
  if (startDirection==0) {
	  // add edge (last->first)
	  newEdge = graphHelper.createEdge(last,first); 
  }
  else {
	  // add edge (first->last)
	  newEdge = graphHelper.createEdge(first,last);
  }
  this.graph.addEdge(newEdge);
  RouteSpec[] faceList = this.graph.insertIntoFace(currentFace, 
		   	newEdge,
		   	edgeBetweenFirstAndLast,
	   	edgeBetweenLastAndEnd);
  if (startDirection==0) {
	  // --> set Target edge at start point !
	  // (and not source edge)
	  this.angleLabels.setTargetEdge(first, 
			  this.graph.reverseEdge(newEdge));
	  // if current face were the outer face -> set (new)
	  // outer edge of start point
	  if (currentFace==outerFace) 
		  this.graph.setOuterEdge(
				  this.graph.getNextEdge(
						  this.graph.reverseEdge(newEdge)));	    
  }
  else {
	  // --> set Souce edge at start point
	  this.angleLabels.setSourceEdge(first, newEdge);
	  // if current face were the outer face -> set (new)
	  // outer edge of end point!
	  if (currentFace==outerFace) 
		  this.graph.setOuterEdge(this.graph.getNextEdge(newEdge)); 
  }
  this.angleLabels.setDirection(newEdge,DIRECTION_UP);
  this.angleLabels.setDirection(this.graph.reverseEdge(newEdge),DIRECTION_FLAT);
  log(this,0,"  inserted edge "+ newEdge + " direction " + this.angleLabels.getDirection(newEdge));
  log(this,0,"  reverse edge  " + this.graph.reverseEdge(newEdge) + " direction " + this.angleLabels.getDirection(this.graph.reverseEdge(newEdge)));
  // Both halves go back into the queue, because either may still hold another "LSS".
  faceQueue.add(faceList[0]);
  faceQueue.add(faceList[1]);
  this.addedEdges.add(newEdge);
  newEdges.add(newEdge);
  reverseEdges.add(this.graph.reverseEdge(newEdge));
  
  
  //set direction of all new edges = UPWARD
  for (EdgeCursor emc = newEdges.cursor();
  		emc.ok(); emc.next()) {
	  this.angleLabels.setDirection(emc.edge(),DIRECTION_UP);
	  if (d) break;
  }
  //set direction of all reverseEdges edges = FLAT 
  for (EdgeCursor emc = reverseEdges.cursor();
  		emc.ok(); emc.next()) 
	  this.angleLabels.setDirection(emc.edge(),DIRECTION_FLAT);
  
 }
    
 /* Test st-specific precon's befor exiting
  */
 private void checkPreconditions() {
  // Runs after augmented is set, so a failure here still leaves the getters usable.
  if (!this.angleLabels.isStGraph()) 
    throw new RuntimeException("No st-graph !");
  if (!this.graph.isPlanar()) 
    throw new RuntimeException("Not planar !");
  if (this.globalSource == null)
    throw new RuntimeException("No global source defined !");
  if (this.globalSink == null)
    throw new RuntimeException("No global sink defined !");
 }
}
