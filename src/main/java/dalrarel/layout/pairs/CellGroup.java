package dalrarel.layout.pairs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import dalrarel.graph.util.ArraySorter;

/**
 * Essentially, like a pair but happen to be sets.
 * Provides access to all of the cell pairs
 */
public class CellGroup {
  /** Group of cell pairs */
  private ArrayList pairs;
  /** Whether the cell pairs have been sorted */
  private boolean sorted;


  /**
   * Creates a group with single source cell and single target cell
   * @param source - single source cell
   * @param target - single target cell
   */
  CellGroup(Column source, Column2 target) {
    // The group from this constructor holds exactly one pair and is marked unsorted. Because
    // equals compares the sorted flag, it never equals a group built from collections holding the
    // same single pair.
    pairs = new ArrayList();
    pairs.add(new CellGroupEntry(source, target));
    sorted = false;
  }

  /**
   * Creates cell group
   * @param sources - column of source cells to include into the cell group
   * @param targets - column of target cells to include into the cell group
   */
  CellGroup(Collection sources, Collection targets) {
    pairs = new ArrayList();
    // Pairs are added target by target, then re-sorted below. If either collection is empty, the
    // group has no pairs and getSource and getTarget throw IndexOutOfBoundsException.
    for (Iterator iter2 = targets.iterator(); iter2.hasNext(); ) {
      Column2 target = (Column2) iter2.next();
      for (Iterator iter1 = sources.iterator(); iter1.hasNext(); ) {
        Column source = (Column) iter1.next();
        pairs.add(new CellGroupEntry(source, target)); // cross product creation
      }
    }
    // Orders by source index, then target index. For example, sources {2,1} and targets {5,3} are
    // inserted as (2,5),(1,5),(2,3),(1,3) and sorted to (1,3),(1,5),(2,3),(2,5).
    Collections.sort(pairs);
    sorted = true;
  }


  /**
   * Collection of all pairs source cell - target cell contained in the cell configuration
   * @return - collection of all pairs source cell-target cell
   */
  public Collection getPairs() {
    // This is a read-only view, so callers cannot change the pairs.
    return Collections.unmodifiableCollection(pairs);
  }

  /**
   * Whether the cell pairs are properly sorted
   * @return true if sorted, false if not (only the group created from collections is sorted)
   */
  public boolean isSorted() {
    return sorted;
  }


  /**
   * In a sorted group this is the source with the lowest index.
   */
  public Column getSource() {
    return ((CellGroupEntry) pairs.get(0)).source;
  }

  public Column2 getTarget() {
    return ((CellGroupEntry) pairs.get(0)).target;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    CellGroup cellGroup = (CellGroup) o;

    // The sorted flag takes part in equality, and hashCode uses it too, so the two stay
    // consistent.
    if (sorted != cellGroup.sorted)
      return false;
    if (pairs != null ? !pairs.equals(cellGroup.pairs) : cellGroup.pairs != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = pairs != null ? pairs.hashCode() : 0;
    result = 31 * result + (sorted ? 1 : 0);
    return result;
  }



  /**
   * Wrapper for source cell and target cell.
   */
  public final static class CellGroupEntry implements Comparable {
  /** Source cell */
  final Column source;
  /** Target cell */
  final Column2 target;

  /**
   * Creates a pair of source cell and target cell
   * @param source - source column cell
   * @param target - target column cell
   */
  private CellGroupEntry(Column source, Column2 target) {
    this.source = source;
    this.target = target;
  }

  public Column getSource() {
    return source;
  }

  public Column2 getTarget() {
    return target;
  }

  public Column getRow() {
    return source;
  }

  public Column2 getColumn() {
    return target;
  }


  /**
   * Order uses only the column indices, while equals uses the columns' own equals. A non-entry
   * argument throws ClassCastException.
   */
  public int compareTo(Object o) {
    CellGroupEntry otherEntry = (CellGroupEntry) o;
    // first compare source cell of the other entry ...
    int cmpSource = ArraySorter.compare(source.getIndex(), otherEntry.source.getIndex());
    if (cmpSource != 0) return cmpSource;
    // ... then compare target cell of the other entry
    return ArraySorter.compare(target.getIndex(), otherEntry.target.getIndex());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    CellGroupEntry that = (CellGroupEntry) o;

    // These comparisons tolerate null, matching hashCode below.
    if (target != null ? !target.equals(that.target) : that.target != null)
      return false;
    if (source != null ? !source.equals(that.source) : that.source != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = source != null ? source.hashCode() : 0;
    result = 31 * result + (target != null ? target.hashCode() : 0);
    return result;
  }

  }

  /** The pairs as (row, column) entries. */
  public Collection getEntries() {
    return getPairs();
  }

  public Collection entries() {
    return getPairs();
  }

  /** The row of a single cell; the first row of a spanning one. */
  public Column getRow() {
    return getSource();
  }

  public Column getRowAnchor() {
    return getSource();
  }

  /** The column of a single cell; the first column of a spanning one. */
  public Column2 getColumn() {
    return getTarget();
  }

  public Column2 getColumnAnchor() {
    return getTarget();
  }

  /** Whether the group was made from rows and columns to span (the sorted kind), not for one cell. */
  public boolean isSpanning() {
    return sorted;
  }

  public boolean isFlagged() {
    return sorted;
  }
}
