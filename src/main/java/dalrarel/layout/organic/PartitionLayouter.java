/*
 * Lays out a graph whose nodes are assigned to cells of a partition grid by handing the core
 * layouter a rotated or mirrored copy of that grid and then writing the computed row and column
 * geometry back to the source grid. doLayout drives the sequence: optional column and row layout
 * on the source grid, buildMirroredGrid and transferCells to install the copy and its cell map,
 * collectGroupMembers and unifyGroupCells to hide group nodes with flagged cells and give each
 * group one shared cell, the core layout, sizing of the hidden group nodes, and
 * restoreCoordinates. The fields orientation, mirrored, rowCopies, columnCopies and partitionMap
 * are filled during a doLayout call and read later in that same call, so the helpers depend on
 * that order. The cell map and grid map replaced during the run are put back at the end; the saved
 * group map is put back only if the graph had one.
 */
package dalrarel.layout.organic;

import java.util.HashMap;
import java.util.Iterator;

import app.collections.Cursor2;
import app.collections.NodeMap2;
import app.collections.EdgeCursor;
import dalrarel.graph.base.GraphException;
import app.collections.NodeList2;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.graph.util.Converter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.graph.util.MappedNodeMap;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.pairs.CellGroup;
import dalrarel.layout.pairs.Column2;
import dalrarel.layout.pairs.Grid;
import dalrarel.layout.pairs.Column;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.layout.pairs.CellGroup.CellGroupEntry;

/**
 * Layouter that runs its core layouter on a rotated or mirrored copy of the
 * partition grid of the graph and copies the result back to the grid.
 */
public class PartitionLayouter extends AbstractLayouter
  {
    /**
     * Key under which the graph may provide the orientation data used for the
     * partition layout.
     */
    private static final String ORIENTATION_KEY =
      "PARTITION_ORIENTATION_DPKEY";


    /**
     * The graph's grid map as found on entry, held so restoreCoordinates can fetch the source grid
     * from it and doLayout can reinstall it at the end.
     */
    private NodeMap2 partitionMap;
    /**
     * Set by buildMirroredGrid; restoreCoordinates handles the values 0 to 3 and leaves the source
     * grid untouched for any other value.
     */
    private byte orientation;
    /**
     * Whether the orientation data reports mirroring as supported for its own orientation;
     * selects, per orientation, whether a position is taken from the start or the end of a copy.
     */
    private boolean mirrored;
    /**
     * Maps each source row to its copy, which is a column of the copy for orientations 1 and 3.
     */
    private HashMap rowCopies;
    /**
     * Maps each source column to its copy, which is a row of the copy for orientations 1 and 3.
     */
    private HashMap columnCopies;
    
    /**
     * Source of the mode and node map keys; null when the core layouter does not implement
     * LayoutOptions, in which case hasFlaggedNode reports true and doLayout skips its own grid
     * layout.
     */
    private LayoutOptions options;
    
    public PartitionLayouter(Layouter coreLayouter)
      {
        super(coreLayouter);
        
        // The core layouter doubles as options source only if it implements LayoutOptions.
        if (coreLayouter instanceof LayoutOptions)
          {
            this.options = (LayoutOptions)coreLayouter;
          }
      }
    
    /**
     * Takes the options directly and passes no core layouter to the superclass constructor.
     */
    PartitionLayouter(LayoutOptions options)
      {
        this.options = options;
      }
    

    /**
     * Delegates entirely to the core check; the grid plays no part in the answer.
     */
    public boolean canLayout(LayoutGraph graph)
      {
        return canLayoutCore(graph);
      }

    
    /**
     * Decides whether doLayout skips its own column and row layout: true without options, false in
     * mode 0, otherwise true as soon as one node is set in the flagged map.
     */
    private boolean hasFlaggedNode(LayoutGraph graph)
      {
        if (options == null)
          {
            return true;
          }
        
        if (options.getMode() != 0)
          {
            // A missing flagged map counts as no flagged node, so the method falls through to
            // false.
            if (graph.getNodeMap(LayoutOptions.FLAGGED_KEY) != null)
              {
                NodeMap2 enabledSet = graph.getNodeMap(LayoutOptions.FLAGGED_KEY);
                NodeCursor nc = graph.nodes();
                while (nc.ok())
                  {
                    Node v = nc.node();
                    if (enabledSet.getBool(v))
                      {
                        return true;
                      }
                    nc.next();
                  }
              }
          }

        return false;
      }

    
    /**
     * Assigns the members of each top-level group the single cell that the
     * group and its members reside in. Fails if the members of a group reside
     * in different cells.
     */
    private static void unifyGroupCells(LayoutGraph g)
      {
        // Nothing to unify without a grid or when the graph's group membership is marked as
        // processed.
        Grid grid = Grid.of(g);
        if (grid == null || GroupMembership.isProcessed(g))
          {
            return;
          }

        GroupMembership gm = new GroupMembership(g);
        
        NodeMap2 partitions = g.getNodeMap(Grid.CELL_KEY);
        NodeMap groupCells = DataMapFactory.createNodeMap();
        
        // Only direct children of the root are visited here.
        NodeCursor rc = gm.childrenOf(gm.rootNode()).nodes();
        while (rc.ok())
          {
            Node v = rc.node();
          
            CellGroup cell = (CellGroup)partitions.get(v); 
            // Every top-level node keeps its own cell, possibly null, unless a group assigns its
            // members a shared cell below.
            groupCells.set(v, cell);
        
            if (gm.isGroup(v))
              {
                //find the cell shared by the group and its members
                CellGroup joined = cell;
                
                //for all other members
                NodeList nl = gm.membersOf(v);
                // The group's own cell is the starting value and members without a cell are
                // ignored; for example a group with no cell whose members sit in cells A and A
                // joins to A, while members in A and B throw.
                NodeCursor uc = nl.nodes();
                while (uc.ok())
                  {
                    CellGroup eCell = 
                      (CellGroup)partitions.get(uc.node());
                    
                    if (eCell != null)
                      {
                        if (joined == null)
                          {
                            joined = eCell;
                          }
                        //do the cells differ?
                        else if (!eCell.equals(joined))
                          {
                            // Membership data is released before the exception leaves the method.
                            gm.release();
                            throw new GraphException
                              ("Found group that spans " +
                              "multiple cell!");
                          }
                      }
                    uc.next();
                  }
                
                // If neither the group nor any member had a cell, the members get no entry from
                // this group.
                if (joined != null)
                  {
                    //assign the shared cell to all group members
                    uc = nl.nodes();
                    while (uc.ok())
                      {
                        Node n = uc.node();
                        groupCells.set(n, joined);
                        uc.next();
                      }
                  }
              }
            rc.next();
          }
        
        // Released only after all top-level nodes are done and before the cell map is replaced.
        gm.release();
        
        //place the group cells on top of the original cell assignment
        g.setNodeMap(Grid.CELL_KEY, new MappedNodeMap(groupCells, partitions));
      }
    
    
    /**
     * True when the graph has a fixed-node map and groups, and some group node maps to
     * FIXED_CONTENTS or FIXED_BOUNDS, compared by identity; doLayout rejects such graphs with an
     * exception.
     */
    private boolean hasFixedContents(LayoutGraph g)
      {
        NodeMap2 fixedNodes = 
          g.getNodeMap(LayoutOptions.FIXED_KEY);
        
        if (fixedNodes != null && GroupMembership.hasGroups(g))
          {
            GroupMembership gm = new GroupMembership(g);
            
            boolean flag = false;
            NodeCursor nc = g.nodes();
            while(nc.ok())
              {
                Node n = nc.node();
                if (gm.isGroup(n))
                  {
                    Object o = fixedNodes.get(n);
                    if (o == LayoutOptions.FIXED_CONTENTS || 
                      o == LayoutOptions.FIXED_BOUNDS)
                      {
                        // Breaking instead of returning lets the membership data be released below
                        // before the result is returned.
                        flag = true;
                        break;
                      }
                  }
                nc.next();
              }
             gm.release();
            return flag;
          }
        
        return false;
      }
    
    
    public void doLayout(LayoutGraph graph)
      {
        // Without a core layouter nothing is done, not even the grid layout.
        Layouter ac = getCoreLayouter();
        
        if (ac == null)
          {
            return;
          }
        
        //get the partition grid of the graph
        Grid grid = Grid.of(graph);
        // Graphs without a partition grid go straight to the core layouter with no copy and no
        // write-back.
        if (grid == null)
          {
            doLayoutCore(graph);
            return;
          }
        
        if (hasFixedContents(graph))
          {
            throw new GraphException
              ("Found group that has fixed contents or bounds!");
          }
        
        // Kept in the field so restoreCoordinates can read the source grid after the grid map is
        // swapped for the copy.
        partitionMap = graph.getNodeMap(Grid.GRID_KEY);
        // The cell assignment as given on entry, reinstalled at the end over every cell map
        // installed meanwhile.
        NodeMap2 enteredPartitioning = graph.getNodeMap(Grid.CELL_KEY);
        
          {
            //the grid is only laid out here if no node is flagged
            if (!hasFlaggedNode(graph) && !graph.isEmpty())
              {
                //--- COLUMN ASSIGNMENT
                if (grid.hasColumns())
                  {
                    grid.layoutColumns(graph);
                  }
                
                //--- ROW ASSIGNMENT

                if (grid.hasRows())
                  {
                    grid.layoutRows(graph);
                  }
              }
            
            // Built after the grid layout above, so the copies take over padding, minimum sizes,
            // bounds and weights as they stand after it; this also replaces the cell and grid maps
            // on the graph, which the group steps below then read.
            Grid mirror = buildMirroredGrid(graph, grid);

            //saved here and restored before leaving this method
            NodeMap2 indexMap = 
              graph.getNodeMap(GroupKeys.SAVED_MAP);
            
            //collects the groups whose cells are flagged
            NodeList nl = new NodeList();
            
            // Created in every case because restore is called below whether or not any group was
            // hidden.
            GroupHider gh = new GroupHider(graph);
            if (GroupMembership.hasGroups(graph))
              {
                // Fills nl with group nodes whose cells are flagged and installs the
                // representative map and a per-group cell map; these group nodes are then hidden
                // from the core layouter.
                collectGroupMembers(nl, graph);
                gh.hide(nl);
              }
            
            // Works on the cell map left by the steps above and throws when a top-level group's
            // members sit in different cells.
            unifyGroupCells(graph);
            
            //now perform the layout
            if (graph.nodeCount() > 0)
              {
                // The count reflects the nodes still visible after hiding; if hiding removed every
                // node, the core layouter is skipped.
                doLayoutCore(graph);
              }
            else
              {
                // With no visible nodes the copy's columns and rows are laid end to end at their
                // minimum sizes, so restoreCoordinates still has geometry to copy back.
                accumulateOffsets(mirror);
              }
            
            //unhide the group members
            gh.restore();
            
            //size and place the collected group nodes to cover the bounds of
            //their cells
            NodeMap2 groupCells = graph.getNodeMap(Grid.CELL_KEY);
            
            
            NodeCursor nc = nl.nodes();
            while (nc.ok())
              {
                Node n = nc.node();
                // The cell comes from the map currently installed under the cell key, not from the
                // assignment the caller passed in.
                CellGroup cell = (CellGroup)groupCells.get(n);
                
                // Extremes start at the opposite ends of the double range so the first entry sets
                // them.
                double minX = Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;
                
                Iterator iter = cell.entries().iterator();
                while (iter.hasNext())
                  {
                    CellGroupEntry entry = 
                      (CellGroupEntry)iter.next();
                    
                    Column2 col = entry.getColumn();
                    // Each entry widens the box; for example columns at 10 with size 30 and at 40
                    // with size 20 give x from 10 to 60, a width of 50.
                    minX = Math.min(minX, col.position());
                    maxX = Math.max(maxX, col.position() + col.size());
                    
                    Column row = entry.getRow();
                    minY = Math.min(minY, row.position());
                    maxY = Math.max(maxY, row.position() + row.size());
                  }
                
                //now set the correct dimensions and positions for the
                //group node
                graph.setSize(n, maxX - minX, maxY - minY);
                graph.setLocation(n, minX, minY);
                nc.next();
              }
            
            //now place the edges incident to the collected group nodes
            nc = nl.nodes();
            while (nc.ok())
              {
                Node v = nc.node();
                // Edges of the group nodes are placed only now, after their size and location are
                // final.
                for (EdgeCursor ec = v.edges(); ec.ok(); ec.next())
                  {
                    GroupPlacer.place(graph, ec.edge());
                  }
                nc.next();
              }
      
            // Reads the tables filled by buildMirroredGrid and the grid map held in partitionMap,
            // so it must run before that map is reinstalled and before another layout call refills
            // the fields.
            restoreCoordinates(graph);
   
            //restore the saved map
            if (indexMap != null)
              {
                // Only reinstalled when the graph had a saved map on entry; otherwise the map
                // written by collectGroupMembers stays on the graph.
                graph.setNodeMap(GroupKeys.SAVED_MAP, indexMap);
              }
            
            //restore the original cell assignment and grid
            graph.setNodeMap(Grid.CELL_KEY, enteredPartitioning);
            graph.setNodeMap(Grid.GRID_KEY, partitionMap);
          }
      }

    /**
     * Copies the positions and sizes computed on the mirrored grid back to
     * the rows and columns of the original grid.
     */
    private void restoreCoordinates(LayoutGraph g)
      {
        // The source grid, taken from the grid map held since before the copy was installed.
        Grid og = (Grid)partitionMap.get(g);
        
        // Orientation 0: rows copy position as is; a column takes the end of its copy, position
        // plus size, when mirrored, so a copy at 100 with size 40 puts the column at 140.
        if (orientation == 0)
          {
            Cursor2 cc = og.columns().cursor();
            while (cc.ok())
              {
                Column2 col = (Column2)cc.current();
                Column2 copy = (Column2)columnCopies.get(col);
  
                if (mirrored)
                  {
                    col.setPosition(copy.position() + copy.size());
                  }
                else
                  {
                    col.setPosition(copy.position());
                  }
                // Sizes are copied unchanged in every orientation; only the position rule differs.
                col.setSize(copy.size());
                cc.next();
              }
            Cursor2 rc = og.rows().cursor();
            while (rc.ok())
              {
                Column row = (Column)rc.current();
                Column copy = (Column)rowCopies.get(row);
  
                row.setPosition(copy.position());
                row.setSize(copy.size());
                rc.next();
              }
            return;
          }
        // Orientation 1: columns, whose copies are rows, take the copy's start; rows, whose copies
        // are columns, take the copy's end only when not mirrored.
        if (orientation == 1)
          {
            Cursor2 cc = og.columns().cursor();
            while (cc.ok())
              {
                Column2 col = (Column2)cc.current();
                Column copy = (Column)columnCopies.get(col);
  
                col.setPosition(copy.position());
                col.setSize(copy.size());
                cc.next();
              }
            Cursor2 rc = og.rows().cursor();
            while (rc.ok())
              {
                Column row = (Column)rc.current();
                Column2 copy = (Column2)rowCopies.get(row);
  
                if (mirrored)
                  {
                    row.setPosition(copy.position());
                  }
                else
                  {
                    row.setPosition(copy.position() + copy.size());
                  }
                row.setSize(copy.size());
                rc.next();
              }
            return;
          }
        // Orientation 3: columns always take the end of their copy, rows take it only when
        // mirrored.
        if (orientation == 3)
          {
            Cursor2 cc = og.columns().cursor();
            while (cc.ok())
              {
                Column2 col = (Column2)cc.current();
                Column copy = (Column)columnCopies.get(col);
  
                col.setPosition(copy.position() + copy.size());
                col.setSize(copy.size());
                cc.next();
              }
            Cursor2 rc = og.rows().cursor();
            while (rc.ok())
              {
                Column row = (Column)rc.current();
                Column2 copy = (Column2)rowCopies.get(row);
  
                if (mirrored)
                  {
                    row.setPosition(copy.position() + copy.size());
                  }
                else
                  {
                    row.setPosition(copy.position());
                  }
                row.setSize(copy.size());
                rc.next();
              }
            return;
          }
        // Orientation 2: rows always take the end of their copy, columns take it only when not
        // mirrored.
        if (orientation == 2)
          {
            Cursor2 cc = og.columns().cursor();
            while (cc.ok())
              {
                Column2 col = (Column2)cc.current();
                Column2 copy = (Column2)columnCopies.get(col);
                if (!mirrored)
                  {
                    col.setPosition(copy.position() + copy.size());
                  }
                else
                  {
                    col.setPosition(copy.position());
                  }
                col.setSize(copy.size());
                cc.next();
              }
            Cursor2 rc = og.rows().cursor();
            while (rc.ok())
              {
                Column row = (Column)rc.current();
                Column copy = (Column)rowCopies.get(row);
                row.setPosition(copy.position() + copy.size());
                row.setSize(copy.size());
                rc.next();
              }
            return;
          }
      }
    
    
    /**
     * Places the columns and the rows of the grid one after the other, each
     * at its minimum size.
     */
    private void accumulateOffsets(Grid g)
      {
        // Running offset: minimum sizes 20 and 30 put two columns at 0 and 20, ending at 50; the
        // rows then restart at 0.
        double a = 0.0;
        for (int c = 0; c < g.columns().size(); c++)
          {
            Column2 col = g.columnAt(c);
            col.setPosition(a);
            col.setSize(col.minSize());
            a += col.size();
          }
        a = 0.0;
        for (int r = 0; r < g.rows().size(); r++)
          {
            Column row = g.rowAt(r);
            row.setPosition(a);
            row.setSize(row.minSize());
            a += row.size();
          }
      }
    
    
    /**
     * Lists group nodes whose cell is flagged, records for every other node the nearest ancestor
     * with an unflagged or missing cell, and installs a fresh cell map in which each group and its
     * members share one cell.
     */
    private void collectGroupMembers(NodeList members, LayoutGraph g)
      {
        // May be absent; then representatives are stored as the ancestor nodes themselves.
        NodeMap2 aliasMap = g.getNodeMap(GroupKeys.ALIAS_MAP);
      
        Grid gr = Grid.of(g);
        // Without a grid neither the saved map nor the cell map is replaced and members stays as
        // given.
        if (gr == null)
          {
            return;
          }
        
        GroupMembership gm = new GroupMembership(g);
        
        //model the group membership explicitly
        NodeMap groupMap = DataMapFactory.createNodeMap();
        
        NodeMap2 partitions = g.getNodeMap(Grid.CELL_KEY);
        
        NodeCursor nc = g.nodes();
        while (nc.ok())
          {
            Node n = nc.node();
            CellGroup cellGroup = (CellGroup)partitions.get(n); 
        
            // Such a group is added to members and gets no representative entry.
            if (gm.isGroup(n) && cellGroup != null && cellGroup.isFlagged())
              {
                members.add(n);
              }
            else
              {
                //find the nearest ancestor whose cell is not flagged
                Node rep = gm.parentOf(n);
                CellGroup cell = (CellGroup)partitions.get(rep);
                // Climbs while the ancestor's cell is flagged; a missing cell also stops the
                // climb. For a node in group B inside group A, with B's cell flagged and A's not,
                // the representative is A.
                while (cell != null && cell.isFlagged())
                  {
                    rep = gm.parentOf(rep);
                    cell = (CellGroup)partitions.get(rep);
                  }
                //record that ancestor, or its alias, as representative for n
                groupMap.set(n, 
                  aliasMap != null && aliasMap.get(rep) != null
                  ? aliasMap.get(rep) : rep);
              }
            nc.next();
          }
                
        gm.release();
        
        //use the index map to store the group membership model
        g.setNodeMap(GroupKeys.SAVED_MAP, groupMap);
        
        //install a local copy of the cell map in the layout graph
        NodeMap mirrorMap = DataMapFactory.createNodeMap();
        
        // From here on the graph's cell map is the fresh copy, so the edits below leave the map
        // held in partitions untouched.
        g.setNodeMap(Grid.CELL_KEY, mirrorMap);
        
        // A new membership object is built because the previous one was released.
        gm = new GroupMembership(g);
        
         //copy the node to cell mapping
        nc = g.nodes();
        while (nc.ok())
          {
            Node n = nc.node();
            mirrorMap.set(n, partitions.get(n));
            nc.next();
          }
        
        //let each group and its members share one cell
        nc = g.nodes();
        while (nc.ok())
          {
            Node n = nc.node();
            if (gm.isGroup(n))
              {
                NodeList nl = gm.membersOf(n);
                CellGroup com = null;
                NodeCursor nc2 = nl.nodes();
                // The first member with an unflagged cell decides; if all member cells are
                // flagged, one new single cell is made from the row and column of the first such
                // member.
                while (nc2.ok())
                  {
                    CellGroup cg = (CellGroup)
                      mirrorMap.get(nc2.node());
                    if (cg != null)
                      {
                        //a member cell that is not flagged is taken as is
                        if (!cg.isFlagged())
                          {
                            com = cg;
                            break;
                          }
                        if (com == null)
                          {
                            com = gr.createCell(cg.getRow(), cg.getColumn());
                          }
                      }
                    nc2.next();
                  }
                // Groups whose members have no cell keep the cell copied above.
                if (com != null)
                  {
                    mirrorMap.set(n, com);
                      
                    //now map all node members to the identical cell
                    NodeCursor nc3 = nl.nodes();
                    while (nc3.ok())
                      {
                        mirrorMap.set(nc3.node(), com);
                        nc3.next();
                      }
                  }
              }
            nc.next();
          }
        
        gm.release();
      }   
    
    //~ UTILITY SECTION   Utility
    
    /**
     * Retrieves the orientation data that the graph <code>g</code> provides
     * under {@link #ORIENTATION_KEY}.
     *
     * @param g The graph to interrogate.
     *
     * @return The orientation data, or <code>null</code> if the graph
     * provides no such map.
     */
    private static OrientationData fetchOrientation(LayoutGraph g)
      {
        NodeMap2 orientationMap = g.getNodeMap(ORIENTATION_KEY);
        return orientationMap == null
        ? null : (OrientationData)orientationMap.get(g);
      }
    
    
    /**
     * Builds a copy of the grid that is rotated and mirrored according to the
     * orientation of the graph, records which rows and columns of the copy
     * belong to which rows and columns of the grid, and installs the copy and
     * the matching cell assignment on the graph.
     * 
     * @param g the graph
     * @param grid the grid
     * @return a mirrored grid
     */
    private Grid buildMirroredGrid(LayoutGraph g, Grid grid)
      {
        OrientationData od = fetchOrientation(g);
        // Missing orientation data means orientation 0 without mirroring.
        byte ori =
          od == null ? (byte) 0 : od.getOrientation();
        
        orientation = ori;
        
        mirrored = od != null && od.supportsMirror(od.getOrientation());

        
        // Fresh tables on each call, so copies from a previous run are never reused.
        rowCopies = new HashMap();
        columnCopies = new HashMap();
      

        NodeMap2 groupCells = g.getNodeMap(Grid.CELL_KEY);
        
        Grid mirror = null;
        NodeMap newCells = DataMapFactory.createNodeMap();
        
        //for orientations 1 and 3 the rows of the copy are made from the
        //columns of the grid and vice versa
        if (ori == 0)
          {
            // Orientation 0: rows keep their index and bounds; a mirrored column i lands at
            // lastCol - i with lower and upper swapped, so with four columns column 0 becomes
            // column 3.
            int lastCol = grid.columns().size() - 1;
            // Same row and column counts as the source grid; orientations 1 and 3 swap them
            // because columns become rows.
            mirror = new Grid(grid.rows().size(), grid.columns().size());
            Cursor2 cc = grid.columns().cursor();
            while (cc.ok())
              {
                Column2 mCol = (Column2)cc.current();

                Column2 target;
                if (mirrored)
                  {
                    target = mirror.columnAt(lastCol - mCol.index());
                    target.setLower(mCol.upper());
                    target.setUpper(mCol.lower());
                  }
                else
                  {
                    target = mirror.columnAt(mCol.index());
                    target.setLower(mCol.lower());
                    target.setUpper(mCol.upper());
                  }
                target.setPadding(mCol.padding());
                target.setMinSize(mCol.minSize());
                target.setWeight(mCol.weight());
                
                columnCopies.put(mCol, target);
                cc.next();
              }
            Cursor2 rc = grid.rows().cursor();
            while (rc.ok())
              {
                Column row = (Column)rc.current();
                Column row2 = mirror.rowAt(row.index());
                row2.setPadding(row.padding());
                row2.setMinSize(row.minSize());
                row2.setLower(row.lower());
                row2.setUpper(row.upper());
                row2.setWeight(row.weight());
                
                rowCopies.put(row, row2);
                rc.next();
              }
            // Rows map to rows here, so transferCells looks rows up in rowCopies.
            transferCells(g, mirror, groupCells, newCells, true);
          }
        else if (ori == 1)
          {
            // Orientation 1: column i becomes row i with swapped bounds; row i becomes column i
            // with swapped bounds when mirrored, otherwise column lastRow - i with its bounds
            // kept.
            mirror = new Grid(grid.columns().size(), grid.rows().size());
            Cursor2 cc = grid.columns().cursor();
            while (cc.ok())
              {
                Column2 mCol = (Column2)cc.current();
                Column target = 
                  mirror.rowAt(mCol.index());
                
                target.setPadding(mCol.padding());
                target.setMinSize(mCol.minSize());
                target.setLower(mCol.upper());
                target.setUpper(mCol.lower());
                target.setWeight(mCol.weight());
                
                columnCopies.put(mCol, target);
                cc.next();
              }
            int lastRow = grid.rows().size() - 1;
            Cursor2 rc = grid.rows().cursor();
            while (rc.ok())
              {
                Column mRow = (Column)rc.current();
                Column2 target;
                if (mirrored)
                  {
                    target = mirror.columnAt(mRow.index());
                    target.setLower(mRow.upper());
                    target.setUpper(mRow.lower());
                  }
                else
                  {
                    target = mirror.columnAt(lastRow - mRow.index());
                    target.setLower(mRow.lower());
                    target.setUpper(mRow.upper());
                  }
                target.setPadding(mRow.padding());
                target.setMinSize(mRow.minSize());
                target.setWeight(mRow.weight());
                
                rowCopies.put(mRow, target);
                rc.next();
              }
            // Rows and columns are swapped, so transferCells looks source columns up in
            // columnCopies to get rows of the copy.
            transferCells(g, mirror, groupCells, newCells, false);
          }
        else if (ori == 3)
          {
            // Orientation 3: column i becomes row lastCol - i with bounds kept; row i becomes
            // column lastRow - i with bounds kept when mirrored, otherwise column i with bounds
            // swapped.
            mirror = new Grid(grid.columns().size(), grid.rows().size());
            int lastCol = grid.columns().size() - 1;
            Cursor2 cc = grid.columns().cursor();
            while (cc.ok())
              {
                Column2 mCol = (Column2)cc.current();
                Column row = mirror.rowAt(lastCol - mCol.index());
                row.setPadding(mCol.padding());
                row.setMinSize(mCol.minSize());
                row.setLower(mCol.lower());
                row.setUpper(mCol.upper());
                row.setWeight(mCol.weight());
                columnCopies.put(mCol, row);
                cc.next();
              }
            int lastRow = grid.rows().size() - 1;
            Cursor2 rc = grid.rows().cursor();
            while (rc.ok())
              {
                Column mRow = (Column)rc.current();
                Column2 n;
                if (mirrored)
                  {
                    n = mirror.columnAt(lastRow - mRow.index());
                    n.setLower(mRow.lower());
                    n.setUpper(mRow.upper());
                  }
                else
                  {
                    n = mirror.columnAt(mRow.index());
                    n.setLower(mRow.upper());
                    n.setUpper(mRow.lower());
                  }
                n.setPadding(mRow.padding());
                n.setMinSize(mRow.minSize());
                n.setWeight(mRow.weight());
                rowCopies.put(mRow, n);
                rc.next();
              }
            transferCells(g, mirror, groupCells, newCells, false);
          }
        else if (ori == 2)
          {
            // Orientation 2: row i becomes row lastRow - i with swapped bounds; column i keeps
            // index and bounds when mirrored, otherwise it moves to lastCol - i with swapped
            // bounds.
            mirror = new Grid(grid.rows().size(), grid.columns().size());
            int lastCol = grid.columns().size() - 1;
            Cursor2 cc = grid.columns().cursor();
            while (cc.ok())
              {
                Column2 mCol = (Column2)cc.current();
                Column2 target;
                if (mirrored)
                  {
                    target = mirror.columnAt(mCol.index());
                    target.setLower(mCol.lower());
                    target.setUpper(mCol.upper());
                  }
                else
                  {
                    target = mirror.columnAt(lastCol - mCol.index());
                    target.setLower(mCol.upper());
                    target.setUpper(mCol.lower());
                  }
                target.setPadding(mCol.padding());
                target.setMinSize(mCol.minSize());
                target.setWeight(mCol.weight());
                
                columnCopies.put(mCol, target);
                cc.next();
              }
            int lastRow = grid.rows().size() - 1;
            Cursor2 rc = grid.rows().cursor();
            while (rc.ok())
              {
                Column row = (Column)rc.current();
                Column row2 = mirror.rowAt(lastRow - row.index());
                row2.setPadding(row.padding());
                row2.setMinSize(row.minSize());
                row2.setLower(row.upper());
                row2.setUpper(row.lower());
                row2.setWeight(row.weight());
                rowCopies.put(row, row2);
                rc.next();
              }
            transferCells(g, mirror, groupCells, newCells, true);
          }
        
        //place the resulting map in the current layout graph
        g.setNodeMap(Grid.CELL_KEY, newCells);
        //also place the entire grid below the current layout
        g.setNodeMap(Grid.GRID_KEY, Converter.wrap(mirror));        
        
        // The graph already holds this copy under the grid key; the caller keeps it for the case
        // where no node is visible.
        return mirror;
      }

    
      /**
       * Assigns each node with a cell the corresponding cell of the mirrored
       * grid. If <code>mirrorV</code> is set, rows map to rows, otherwise
       * rows and columns are swapped.
       */
      private void transferCells(LayoutGraph g, Grid mirror, 
        NodeMap2 groupCells, NodeMap newCells, boolean mirrorV)
        {
          // With mirrorV false the tables swap roles: an entry's column is looked up in
          // columnCopies to get a row of the copy, and its row in rowCopies to get a column.
          HashMap rowTable = mirrorV ? rowCopies : columnCopies;
          HashMap columnTable = mirrorV ? columnCopies : rowCopies;
         
          NodeCursor cur = g.nodes();
          
          while (cur.ok())
            {
              Node v = cur.node();
          
              CellGroup cell = (CellGroup)groupCells.get(v);
              
              // Nodes without a cell get no entry in the new map.
              if (cell != null)
                {
                  // A flagged cell may cover several rows and columns, so every entry contributes
                  // its copied row and column and one spanning cell is built over all of them.
                  if (cell.isFlagged())
                    {
                      NodeList2 rows = new NodeList2();
                      NodeList2 cols = new NodeList2();
                      Iterator iter2 = cell.entries().iterator();
                      while (iter2.hasNext())
                        {
                          CellGroupEntry entr =
                            (CellGroupEntry)iter2.next();

                          Column row = (Column)rowTable.get(mirrorV 
                            ? entr.getRow() : entr.getColumn());
                          rows.add(row);
                          Column2 col = (Column2)columnTable.get(mirrorV
                            ? entr.getColumn() : entr.getRow());
                          cols.add(col);
                        }
                      
                      //install the new cell
                      newCells.set(v, 
                        mirror.createSpanningCell(rows, cols));
                    }
                  else
                  {
                    // A plain cell maps to the single cell at the copied row and column.
                    CellGroup c = mirror.createCell(
                      (Column)rowTable.get(mirrorV 
                        ? cell.getRow() : cell.getColumn()),
                      (Column2)columnTable.get(mirrorV 
                        ? cell.getColumn() : cell.getRow()));
                    
                    newCells.set(v, c);
                  }
                }

              cur.next();
            }
        }
  }
