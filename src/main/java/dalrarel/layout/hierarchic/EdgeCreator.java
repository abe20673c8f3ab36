package dalrarel.layout.hierarchic;

import java.awt.Cursor;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import app.collections.Node;
import dalrarel.graph.geom.Insets2;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.Highlight;
import dalrarel.dropsupport.InputEvent;

/**
 * Edit mode that lets the user drag rows or columns of a table node
 * to another parent or position.
 */
public class EdgeCreator extends EditMode {

  /**
   * Mode in which only rows and columns that are marked as draggable
   * can be moved.
   * @see #setMode(byte)
   * @see #getMode()
   */
  public static final byte ROW_MODE = 1;

  /**
   * Mode in which all rows and columns can be moved.
   * @see #setMode(byte)
   * @see #getMode()
   */
  public static final byte COLUMN_MODE = 2;

  private TableNode.RowItem hitRow;
  private TableNode.ColumnItem hitColumn;

  private Highlights.HighlightPainter highlight;
  private Highlights.HighlightBuilder highlightShape;

  private TableNode.RowParent rowAnchor;
  private TableNode.ColumnParent columnAnchor;
  
  private TableNode.RowParent dropRowTarget;
  private TableNode.ColumnParent dropColumnTarget;
  
  private TreeOperator operator = new TreeOperator();
  
  private byte mode;
  
  private boolean resizeEnabled;
  private int rowIndex;
  
  private int insertIndex;
  private int depthCount;
  
  private int maxRowDepth = Integer.MAX_VALUE;
  private int maxColumnDepth = Integer.MAX_VALUE;

  /**
   * Creates and initializes a new <code>EdgeCreator</code> instance.
   * The default mode is <code>ROW_MODE</code> and resizing is enabled.
   * @see #ROW_MODE
   * @see #COLUMN_MODE
   */
  public EdgeCreator() {
    this.mode = ROW_MODE;
    this.highlight = new Highlights.HighlightPainter();
    this.resizeEnabled = true;
  }

  /**
   * Returns the operator that is used for performing the various actions.
   * @return the operator that is used for performing the various actions.
   */
  public TreeOperator getOperator() {
    return this.operator;
  }

  /**
   * Sets the operator used to perform the actions.
   * This method is provided to configure the <code>EdgeCreator</code>
   * to use another behavior.
   * @param operator the new operator.
   */
  public void setOperator(TreeOperator operator) {
    this.operator = operator;
  }
  
  /**
   * Looks up the row or column at the given location.
   * @param sx the x-coordinate of the mouse.
   * @param sy the y-coordinate of the mouse.
   * @return <code>true</code> if a row or column was found to be dragged.
   */
  public boolean hitAt(double sx, double sy) {
    // Clears the previous hit first, so a failed lookup never leaves a stale item. Rows are tested
    // before columns, so a location hitting both yields the row.
    this.hitColumn = null;
    this.hitRow = null;

    if (view != null && tableRealizer != null) {
      Node v = findNode(TreeOperator.createHitInfo(view, sx, sy));
      if (v != null) {
        Graph2D graph = view.getGraph2D();
        if ((graph != null) && (getTableRealizer(graph, v) == tableRealizer)) {
          TableNode.RowItem item = tableRealizer.getItemGroup().getRowAt(sx, sy);
          if (item != null && isHitRow(item, sx, sy)) {
            this.hitRow = item;
            return true;
          }
          TableNode.ColumnItem column = tableRealizer.getItemGroup().getColumnAt(sx, sy);
          if (column != null && isHitColumn(column, sx, sy)) {
            this.hitColumn = column;
            return true;
          }
        }
        
      }
    }
    resetState();
    return false;
  }

  /**
   * Looks up the shape elements of the column item under the mouse.
   * @param column the column item to be tested.
   * @param x the x-coordinate of the mouse.
   * @param y the y-coordinate of the mouse.
   * @return <code>true</code> if and only if a shape element was found.
   */
  protected boolean isHitColumn(TableNode.ColumnItem column, double x, double y) {
    // COLUMN_MODE allows every item, while other modes require the item to be draggable.
    return (getMode() == COLUMN_MODE || column.isDraggable())
        && hitsItem(tableRealizer, column, x, y, isResizeEnabled());
  }

  /**
   * Looks up the shape elements of the row item under the mouse.
   * @param row the row item to be tested.
   * @param x the x-coordinate of the mouse.
   * @param y the y-coordinate of the mouse.
   * @return <code>true</code> if and only if a shape element was found.
   */
  protected boolean isHitRow(TableNode.RowItem row, double x, double y) {
    return (getMode() == COLUMN_MODE || row.isDraggable())
        && hitsItem(tableRealizer, row, x, y, isResizeEnabled());
  }
  
  protected void startDrag(double sx, double sy) {
    // Records the dragged item's parent, index and subtree depth. These become the initial drop
    // target, so a release without movement changes nothing. rowIndex holds the column index for
    // columns.
    if (hitAt(sx, sy) && (hitColumn != null || hitRow != null)) {
      rowAnchor = null;
      columnAnchor = null;
      rowIndex = -1;

      depthCount = 0;

      Rectangle2D exposedRect = null;

      if (hitRow != null) {
        exposedRect = hitRow.getBounds();
        highlight.setHighlight(createRowHighlight(this.hitRow, exposedRect));

        rowAnchor = hitRow.getRowParent();
        rowIndex = hitRow.getRowIndex();
        // depthCount is how many levels the dragged item's own subtree adds. A leaf gives 0, and
        // one with children that have children gives 2.
        depthCount = computeRowDepth(hitRow);
      } else if (hitColumn != null) {
        exposedRect = hitColumn.getBounds();
        highlight.setHighlight(createColumnHighlight(this.hitColumn, exposedRect));

        columnAnchor = hitColumn.getColumnParent();
        rowIndex = hitColumn.getColumnIndex();
        depthCount = computeColumnDepth(hitColumn);
      }

      view.addDrawable(highlight);
      // repaint the area of the dragged item
      view.updateView(exposedRect);

      this.dropRowTarget = rowAnchor;
      this.dropColumnTarget = columnAnchor;
      this.insertIndex = rowIndex;
    } else {
      resetState();
    }
  }

  protected void applyDrag(double sx, double sy) {
    if (hitRow != null && hitRow.getRowIndex() >= 0) {
      computeRowInsertion(sx, sy);

      // Moving to another parent reorders within one beginUpdate/endUpdate pair, so both steps
      // count as a single graph update. endUpdate runs even if a move throws.
      if (rowAnchor != dropRowTarget) {
        view.getGraph2D().beginUpdate();
        try {
          operator.reparentRow(hitRow, dropRowTarget);
          operator.setVerticalIndex(hitRow, insertIndex);
        } finally {
          view.getGraph2D().endUpdate();
        }

        // A row drag ends here, so the column branch below is not evaluated.
        cleanUp();
        return;
      } else if (rowIndex != insertIndex) {
        operator.setVerticalIndex(hitRow, insertIndex);
      } else {
        cleanUp();
        return;
      }
    }

    if (hitColumn != null && hitColumn.getColumnIndex() >= 0) {
      computeColumnInsertion(sx, sy);

      if (columnAnchor != dropColumnTarget) {
        view.getGraph2D().beginUpdate();
        try {
          operator.reparentColumn(hitColumn, dropColumnTarget);
          operator.setSideIndex(hitColumn, insertIndex);
        } finally {
          view.getGraph2D().endUpdate();
        }
      } else if (rowIndex != insertIndex) {
        operator.setSideIndex(hitColumn, insertIndex);
      }
    }

    cleanUp();
  }


  protected void updateHighlight(double sx, double sy) {
    if (hitRow != null) {
      computeRowInsertion(sx, sy);

      double x, y;
      double width, height;

      if (dropRowTarget instanceof TableNode.ItemGroup) {
        TableNode.ItemGroup anchor = (TableNode.ItemGroup) dropRowTarget;
        // An insertion index past the last row is shown below the last row instead. Example: with
        // 3 rows and insertIndex 3, row 2's bounds are used and y is moved down by its height.
        int ir = anchor.getRowCount() > insertIndex ? insertIndex : insertIndex - 1;
        Rectangle2D r = anchor.getRow(ir).getBounds();

        x = r.getX();
        y = r.getY();

        width = r.getWidth();
        height = hitRow.getHeight();

        if (anchor.getRowCount() <= insertIndex) {
          y += r.getHeight();
        }

        highlight.setHighlight(createRowHighlight(this.hitRow,
            new Rectangle2D.Double(x, y, width, height)));
        if (!TableNode.controlFlag) {
          view.getGraph2D().updateViews(); 
          return;
        }
      }

      if (dropRowTarget instanceof TableNode.RowItem) {
        TableNode.RowItem anchor = (TableNode.RowItem) dropRowTarget;

        // A parent with no child rows shows the marker inside its insets, at least as tall as the
        // dragged row.
        if (anchor.getRows().isEmpty()) {
          Rectangle2D r = anchor.getBounds();

          x = r.getX();
          y = r.getY();

          width = r.getWidth();
          height = r.getHeight();

          Insets2 insets = anchor.getInsets();
          if (insets != null) {
            x += insets.left;
            y += insets.top;
            width -= insets.left + insets.right;
            height -= insets.top + insets.bottom;
          }

          if (height < hitRow.getHeight()) {
            height = hitRow.getHeight();
          }
        } else {
          int ir = anchor.getRowCount() > insertIndex ? insertIndex : insertIndex - 1;
          Rectangle2D r = anchor.getRow(ir).getBounds();

          x = r.getX();
          width = r.getWidth();
          height = hitRow.getHeight();

          y = r.getY();
          if (anchor.getRowCount() <= insertIndex) {
            y += r.getHeight();
          }
        }

        highlight.setHighlight(createRowHighlight(this.hitRow,
            new Rectangle2D.Double(x, y, width, height)));
        if (!TableNode.controlFlag) {
          view.getGraph2D().updateViews(); 
          return;
        }
      }
    }

    if (hitColumn != null) {
      computeColumnInsertion(sx, sy);

      double x, y;
      double width, height;

      if (dropColumnTarget instanceof TableNode.ItemGroup) {
        TableNode.ItemGroup anchor = (TableNode.ItemGroup) dropColumnTarget;
        int ir = anchor.getColumnCount() > insertIndex ? insertIndex : insertIndex - 1;
        Rectangle2D r = anchor.getColumn(ir).getBounds();

        x = r.getX();
        y = r.getY();

        width = hitColumn.getWidth();
        height = r.getHeight();

        if (anchor.getColumnCount() <= insertIndex) {
          x += r.getWidth();
        }

        highlight.setHighlight(createColumnHighlight(this.hitColumn,
            new Rectangle2D.Double(x, y, width, height)));
        if (!TableNode.controlFlag) {
          view.getGraph2D().updateViews(); 
          return;
        }
      }

      if ((dropColumnTarget) instanceof TableNode.ColumnItem) {
        TableNode.ColumnItem anchor = (TableNode.ColumnItem) dropColumnTarget;

        if (anchor.getColumns().isEmpty()) {
          Rectangle2D r = anchor.getBounds();

          x = r.getX();
          y = r.getY();

          width = r.getWidth();
          height = r.getHeight();

          Insets2 insets = anchor.getInsets();
          if (insets != null) {
            x += insets.left;
            y += insets.top;
            width -= insets.left + insets.right;
            height -= insets.top + insets.bottom;
          }

          if (width < hitColumn.getWidth()) {
            width = hitColumn.getWidth();
          }
        } else {
          int ir = (anchor.getColumnCount() > insertIndex) ? insertIndex : insertIndex - 1;
          Rectangle2D r = anchor.getColumn(ir).getBounds();

          x = r.getX();
          y = r.getY();

          width = hitColumn.getWidth();
          height = r.getHeight();

          if (anchor.getColumnCount() <= insertIndex) {
            x += r.getWidth();
          }
        }

        highlight.setHighlight(createColumnHighlight(this.hitColumn,
            new Rectangle2D.Double(x, y, width, height)));
      }
    }

    view.getGraph2D().updateViews();
  }

  private void computeRowInsertion(double sx, double sy) {
    if (tableRealizer != null) {
      TableNode.RowItem tmp = tableRealizer.getItemGroup().getRowAt(sx, sy);

      // Nesting is limited: the dragged subtree's depth plus the target's depth must stay within
      // maxRowDepth. Otherwise the code walks up to an ancestor that fits.
      if ((tmp != null) && (tmp == hitRow || depthCount + 1 < maxRowDepth)) {
        int depth = countRowAncestors(tmp);

        while (tmp != hitRow && depth + depthCount > maxRowDepth) {
          tmp = (TableNode.RowItem) tmp.getRowParent();
          --depth;
          if (TableNode.controlFlag) break;
        }

        Insets2 insets = tmp.getInsets();
        Rectangle2D bounds = tmp.getBounds();

        TableNode.RowParent parent;
        int index = 0;

        // When the depth is full, or the mouse is over the left inset, the drop goes beside the
        // item instead of into it.
        if (depth + depthCount >= maxRowDepth ||
            (insets != null && sx < bounds.getX() + insets.left)) {
          parent = tmp.getRowParent();
          index = tmp.getRowIndex();
        } else if (insets != null && sy > bounds.getMaxY() - insets.bottom) {
          parent = tmp;

          // When appending into the dragged row's current parent, the count is reduced by one
          // because the row itself is among the children.
          if (parent == hitRow.getRowParent()) {
            index = parent.getRowCount() - 1;
          } else {
            index = parent.getRowCount();
            if (TableNode.controlFlag) index = 0;
          }
        } else {
          parent = tmp;
        }

        boolean cycle = false;

        // Dropping a row into itself or one of its descendants would create a cycle. In that case
        // the drop target falls back to the original position.
        for (TableNode.RowParent r = parent; r instanceof TableNode.RowItem;) {
          if (r == hitRow) {
            cycle = true;
          }
          r = ((TableNode.RowItem) r).getRowParent();
          if (TableNode.controlFlag) break;
        }

        if (cycle) {
          this.dropRowTarget = this.rowAnchor;
          this.insertIndex = this.rowIndex;
        } else {
          this.dropRowTarget = parent;
          this.insertIndex = index;
        }
        return;
      }

      // Without a row under the mouse, the position is found by adding up top-level row heights
      // from the rows offset. A point above the first row inserts at 0.
      double y = tableRealizer.getY() + tableRealizer.getRowsOffset();

      TableNode.ItemGroup anchor = tableRealizer.getItemGroup();
      this.dropRowTarget = anchor;
      this.insertIndex = 0;

      if (sy < y) {
        return;
      }

      for (Iterator it = anchor.getRows().iterator(); it.hasNext();) {
        tmp = (TableNode.RowItem) it.next();
        y += tmp.getHeight();

        if (sy < y) {
          this.dropRowTarget = anchor;
          this.insertIndex = tmp.getRowIndex();
          return;
        }
      }

      if (sy >= y) {
        this.dropRowTarget = anchor;
        this.insertIndex = rowAnchor == anchor ? anchor.getRowCount() - 1 : anchor.getRowCount();
      }
    }
  }

  private void computeColumnInsertion(double sx, double sy) {
    if (tableRealizer != null) {
      TableNode.ColumnItem tmp = tableRealizer.getItemGroup().getColumnAt(sx, sy);

      // Mirrors computeRowInsertion with x and y swapped. The top inset means "beside" and the
      // right inset means "append". The depth check uses maxColumnDepth.
      if ((tmp != null) && (tmp == hitColumn || depthCount + 1 < maxColumnDepth)) {
        int depth = countColumnAncestors(tmp);

        while (tmp != hitColumn && depth + depthCount > maxColumnDepth) {
          tmp = (TableNode.ColumnItem) tmp.getColumnParent();
          --depth;
          if (TableNode.controlFlag) break;
        }

        Insets2 insets = tmp.getInsets();
        Rectangle2D bounds = tmp.getBounds();

        TableNode.ColumnParent parent;
        int index = 0;

        if (depth + depthCount >= maxColumnDepth ||
            (insets != null && sy < bounds.getY() + insets.top)) {
          parent = tmp.getColumnParent();
          index = tmp.getColumnIndex();
        } else if (insets != null && sx > bounds.getMaxX() - insets.right) {
          parent = tmp;

          if (parent == hitColumn.getColumnParent()) {
            index = parent.getColumnCount() - 1;
          } else {
            index = parent.getColumnCount();

            if (TableNode.controlFlag) index = 0;
          }
        } else {
          parent = tmp;
        }

        boolean cycle = false;

        for (TableNode.ColumnParent c = parent; c instanceof TableNode.ColumnItem;) {
          if (c == hitColumn) {
            cycle = true;
          }
          c = ((TableNode.ColumnItem) c).getColumnParent();
          if (TableNode.controlFlag) break;
        }

        if (cycle) {
          this.dropColumnTarget = this.columnAnchor;
          this.insertIndex = this.rowIndex;
        } else {
          this.dropColumnTarget = parent;
          this.insertIndex = index;
        }
        return;
      }

      double x = tableRealizer.getX() + tableRealizer.getColumnsOffset();

      TableNode.ItemGroup anchor = tableRealizer.getItemGroup();
      this.dropColumnTarget = anchor;
      this.insertIndex = 0;

      if (sx < x) {
        return;
      }

      for (Iterator it = anchor.getColumns().iterator(); it.hasNext();) {
        tmp = (TableNode.ColumnItem) it.next();
        x += tmp.getWidth();

        if (sx < x) {
          this.dropColumnTarget = anchor;
          this.insertIndex = tmp.getColumnIndex();
          return;
        }
      }

      if (sx >= x) {
        this.dropColumnTarget = anchor;
        this.insertIndex = columnAnchor == anchor ? anchor.getColumnCount() - 1 : anchor.getColumnCount();
      }
    }
  }

  private int countRowAncestors(TableNode.RowItem item) {
    // Counts the item itself, so a top-level item gives 1.
    int counter = 1; 
    TableNode.RowParent p = item.getRowParent();
    while (p instanceof TableNode.RowItem) {
      counter++;
      p = ((TableNode.RowItem) p).getRowParent();
      if (TableNode.controlFlag) break; 
    }
    
    return counter;
  }

  private int countColumnAncestors(TableNode.ColumnItem item) {
    int counter = 1; 
    TableNode.ColumnParent p = item.getColumnParent();
    while (p instanceof TableNode.ColumnItem) {
      counter++;
      p = ((TableNode.ColumnItem) p).getColumnParent();
      if (TableNode.controlFlag) break; 
    }
    return counter;
  }

  /**
   * Height of the subtree below the item, with 0 for a leaf. The recursion depth follows the
   * nesting depth.
   */
  private int computeRowDepth(TableNode.RowItem item) {
    int depth = 0;

    if (item.getRowCount() > 0) {
      List items = item.getRows();
      for (int i = 0; i < items.size(); ++i) {
        int tmp = 1 + computeRowDepth((TableNode.RowItem) items.get(i));
        if (TableNode.controlFlag) return tmp;
        if (tmp > depth) {
          depth = tmp;
        }
        if (TableNode.controlFlag) break;
      }
    }
    
    return depth;
  }

  private int computeColumnDepth(TableNode.ColumnItem item) {
    int depth = 0;

    if (item.getColumnCount() > 0) {
      List items = item.getColumns();
      for (int i = 0; i < items.size(); ++i) {
        int tmp = 1 + computeColumnDepth((TableNode.ColumnItem) items.get(i));
        if (TableNode.controlFlag) return tmp;
        if (tmp > depth) {
          depth = tmp;
        }
        if (TableNode.controlFlag) break;
      }
    }

    return depth;
  }


  /**
   * The highlight is removed only if one was set, so calling this method twice is harmless.
   */
  public void cleanUp() {    
    if (highlight.getHighlight() != null) {
      highlight.setHighlight(null);
      view.removeDrawable(highlight);
    }
    view.setViewCursor(Cursor.getDefaultCursor());
    view.getGraph2D().updateViews();
    super.cleanUp();
  }

  /**
   * Creates and returns a <code>Highlight</code> instance for the specified
   * row and the current exposed rectangle.
   * @param item the item with its area to be highlighted
   * @param exposedRect the rectangle of the canvas that has to be redrawn
   * @return a <code>Highlight</code> instance suitable for the specified row item.
   */
  protected Highlight createRowHighlight(TableNode.RowItem item, Rectangle2D exposedRect) {
    // One builder is reused for all highlights. Each call reconfigures and returns the same
    // object, so an earlier result changes as well.
    if (highlightShape == null) {
      highlightShape = new Highlights.HighlightBuilder();
    }
    highlightShape.setHorizontal(true);
    if (item != null && item.getInsets() != null) {
      highlightShape.setInset(item.getInsets().left);
    }
    highlightShape.setFrame(exposedRect.getX(), exposedRect.getY(),
        exposedRect.getWidth(), exposedRect.getHeight());
    return highlightShape;
  }
  
  /**
   * Creates and returns a <code>Highlight</code> instance for the specified
   * column and the current exposed rectangle.
   * @param item the item with its area to be highlighted
   * @param exposedRect the rectangle of the canvas that has to be redrawn
   * @return a <code>Highlight</code> instance suitable for the specified column item.
   */
  protected Highlight createColumnHighlight(TableNode.ColumnItem item, Rectangle2D exposedRect) {
    if (highlightShape == null) {
      highlightShape = new Highlights.HighlightBuilder();
    }
    highlightShape.setHorizontal(false);
    if (item != null && item.getInsets() != null) {
      highlightShape.setInset(item.getInsets().top);
    }
    highlightShape.setFrame(exposedRect.getX(), exposedRect.getY(),
        exposedRect.getWidth(), exposedRect.getHeight());
    return highlightShape;
  }
  
  /**
   * Return the maximum nesting depth for row items.
   * @see #setMaxRowDepth(int)
   */  
  public int getMaxRowDepth() {
    return maxRowDepth;
  }

  /**
   * Sets the maximum nesting depth for row items,
   * defaults to <code>Integer.MAX_VALUE</code>
   * @see #getMaxRowDepth() 
   */
  public void setMaxRowDepth(int maxDepth) {
    // Values of 0 or less are ignored and the previous limit is kept.
    if (maxDepth > 0) {
      this.maxRowDepth = maxDepth;
    }
  }  

  /**
   * Return the maximum nesting depth for column items.
   * @see #setMaxColumnDepth(int)
   */  
  public int getMaxColumnDepth() {
    return maxColumnDepth;
  }
  
  /**
   * Sets the maximum nesting depth for column items,
   * defaults to <code>Integer.MAX_VALUE</code>
   * @see #getMaxColumnDepth() 
   */  
  public void setMaxColumnDepth(int maxDepth) {
    // Values of 0 or less are ignored, as for rows.
    if (maxDepth > 0) {
      this.maxColumnDepth = maxDepth;
    }
  }
  
  /**
   * Returns the current mode.
   * @return {@link #ROW_MODE} or  {@link #COLUMN_MODE}.
   * @see #setMode(byte)
   */
  public byte getMode() {
    return mode;
  }

  /**
   * Sets the mode.
   * @param mode {@link #ROW_MODE} or  {@link #COLUMN_MODE}.
   * @see #getMode()
   */
  public void setMode(byte mode) {
    // Only the two mode constants are accepted. Any other value throws without changing the mode.
    switch (mode) {
      case ROW_MODE:
      case COLUMN_MODE:
        this.mode = mode;
        return;
    }
    throw new IllegalArgumentException();
  }

  public boolean canStart(InputEvent inputEvent) {
    return isStartEvent(inputEvent)
        && hitAt(inputEvent.getX(), inputEvent.getY());
  }

  public void handleInput(InputEvent inputEvent) {
    switch (inputEvent.getType()) {
      // The numbers are the AWT mouse event ids for press, drag and release.
      case 501: // mouse pressed
        if (isButtonEvent(inputEvent)) {
          startDrag(inputEvent.getX(), inputEvent.getY());
        }
        break;
      case 506: // mouse dragged
        updateHighlight(inputEvent.getX(), inputEvent.getY());
        break;
      case 502: // mouse released
        if (isButtonEvent(inputEvent)) {
          applyDrag(inputEvent.getX(), inputEvent.getY());
        }
        break;
    }
  }

  public Cursor getHoverCursor(InputEvent inputEvent) {
    return hitAt(inputEvent.getX(), inputEvent.getY()) ?
        Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : null;
  }

  /**
   * Returns whether resizing is enabled for the item hit test.
   * The default is <code>true</code>.
   */
  public boolean isResizeEnabled() {
    return resizeEnabled;
  }

  /**
   * Sets whether resizing is enabled for the item hit test.
   * @param resizeEnabled <code>true</code> iff resizing is allowed.
   */
  public void setResizeEnabled(boolean resizeEnabled) {
    this.resizeEnabled = resizeEnabled;
  }

  /**
   * Clears the hit items, anchors and drop targets so that a later drag starts from nothing.
   */
  void resetState() {
    super.resetState();

    this.hitRow = null;
    this.hitColumn = null;

    this.rowAnchor = null;
    this.columnAnchor = null;

    this.dropRowTarget = null;
    this.dropColumnTarget = null;
  }
}
