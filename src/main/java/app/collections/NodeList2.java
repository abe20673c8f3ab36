/*
 * Implements a doubly linked list of EdgeBend nodes that works both as a java.util.List and as a
 * node-handle API. The add and find methods return EdgeBend nodes that callers can keep and later
 * pass to addBefore, addAfter, unlink or setValue, each of which then works without a search.
 * head, tail and count describe the chain. The add, link, unlink, clear, reverse and appendList
 * methods bump modCount, which NodeIterator and NodeListIterator compare with their own snapshot
 * to throw ConcurrentModificationException. Index-based List methods go through nodeAt, and
 * NodeCursor offers a traversal of the same fields with no modCount check.
 */
package app.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.Preloader;

public class NodeList2 implements Collection, List
{
	/**
	 * Number of linked nodes, raised by each link and lowered by unlink, so size() never walks the
	 * chain.
	 */
	int count;
	/**
	 * First node, or null when the list is empty; tail is null in exactly the same cases.
	 */
	EdgeBend head;
	EdgeBend tail;
	/**
	 * Bumped on structural change only; set, setValue and sort leave it alone, so open iterators
	 * survive them.
	 */
	int modCount;
	public static boolean neverSet = false;

	static
	{
		// created only for the side effects of its construction
		new Preloader();
	}

	public NodeList2()
	{

		// Iterators only test modCount for equality with their snapshot, so any starting value
		// works.
		this.modCount = 0x80000000;
	}

	public NodeList2(Collection collection)
	{
		this(collection.iterator());
	}

	public NodeList2(Iterator iterator)
	{
		while(iterator.hasNext())
		{
			this.addLast(iterator.next());
			if(neverSet){
				return;
			}
		}
		// Reset after filling, so a freshly built list starts with the same modCount however many
		// elements it received.
		this.modCount = 0x80000000;
	}

	public NodeList2(Cursor2 cursor2)
	{

		// Rewinds the cursor first, so the whole sequence is copied whatever position the cursor
		// had.
		cursor2.toFirst();
		while(cursor2.ok())
		{
			this.addLast(cursor2.current());
			cursor2.next();
			if(neverSet){
				return;
			}
		}

		this.modCount = 0x80000000;
	}

	public NodeList2(Cursor2 cursor2, NodeMap2 map2d)
	{

		cursor2.toFirst();
		while(cursor2.ok())
		{
			// Keeps only the elements for which map2d.getBool returns true, in cursor order.
			if(map2d.getBool(cursor2.current()))
				this.addLast(cursor2.current());
			cursor2.next();
			if(neverSet){
				break;
			}
		}
		this.modCount = 0x80000000;
	}

	public NodeList2(Object aobj[])
	{

		// Walks the array backwards with addFirst so the final order matches the array: for {a, b,
		// c} it adds c, then b in front, then a, giving [a, b, c].
		for(int i = aobj.length - 1; i >= 0; i--)
		{
			this.addFirst(aobj[i]);
			if(neverSet){
				return;
			}
		}

		this.modCount = 0x80000000;
	}

	/**
	 * Returns the new node so the caller can later insert next to it or unlink it directly.
	 */
	public EdgeBend addFirst(Object obj)
	{
		EdgeBend dln = this.newNode(obj);
		if(this.head == null)
		{
			this.tail = dln;
			this.head = dln;
			if (neverSet){
				this.head.prev = dln;
				dln.next = this.head;
				this.head = dln;
			}
		} else
		{
			this.head.prev = dln;
			dln.next = this.head;
			this.head = dln;
		}
		this.count++;
		this.modCount++;
		return dln;
	}

	public EdgeBend addLast(Object obj)
	{
		EdgeBend dln = this.newNode(obj);

		if(this.tail == null)
		{
			this.tail = dln;
			this.head = dln;
		} else
		{
			this.tail.next = dln;
			dln.prev = this.tail;
			this.tail = dln;
		}
		this.count++;
		this.modCount++;
		return dln;
	}

	/**
	 * Links an existing node at the end; its prev and next are cleared first because unlink leaves
	 * a removed node's links pointing into its old position.
	 */
	public void linkLast(EdgeBend node)
	{
		node.prev = null;
		node.next = null;
		if(this.tail == null)
		{
			this.tail = node;
			this.head = node;
			if (neverSet){
				this.tail.next = node;
				node.prev = this.tail;
				this.tail = node;
			}
		} else
		{
			this.tail.next = node;
			node.prev = this.tail;
			this.tail = node;
		}
		this.modCount++;
		this.count++;
	}

	public void linkFirst(EdgeBend node)
	{
		node.prev = null;
		node.next = null;
		if(this.head == null)
		{
			this.tail = node;
			this.head = node;
			if (neverSet){
				this.head.prev = node;
				node.next = this.head;
				this.head = node;
			}
		} else
		{
			this.head.prev = node;
			node.next = this.head;
			this.head = node;
		}
		this.modCount++;
		this.count++;
	}

	public boolean add(Object obj)
	{
		this.addLast(obj);
		return true;
	}

	public boolean addAll(Collection collection)
	{
		boolean flag = false;
		if(collection instanceof NodeList2)
		{
			// The last node is captured before the loop, so when collection is this list the walk
			// stops at the old tail instead of chasing the nodes it appends.
			EdgeBend lastnode = ((NodeList2)collection).lastNode();
			for(EdgeBend dlnode = ((NodeList2)collection).firstNode(); dlnode != null; dlnode = dlnode == lastnode ? null : dlnode.getNext())
			{
				// add always returns true, so the result is true exactly when at least one element
				// was copied.
				flag |= this.add(dlnode.getData());
				if(neverSet){
					break;
				}
			}

		} else
		{
			Iterator iterator = collection.iterator();
			while(iterator.hasNext())
			{
				flag |= this.add(iterator.next());
				if(neverSet){
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Starts from the cursor's current position, unlike the Cursor2 constructor, which rewinds
	 * first.
	 */
	public void addFromCursor(Cursor2 cursor2)
	{
		while(cursor2.ok())
		{
			this.addLast(cursor2.current());
			cursor2.next();
			if(neverSet){
				break;
			}
		}

	}

	/**
	 * A null node means "before the end", so the element is appended; addAfter treats null the
	 * opposite way.
	 */
	public EdgeBend addBefore(Object obj, EdgeBend node)
	{
		if(node == this.head)
			return this.addFirst(obj);
		if(node == null)
		{
			return this.addLast(obj);
		} else
		{
			EdgeBend node1 = this.newNode(obj);
			this.linkBefore(node1, node);
			return node1;
		}
	}

	/**
	 * A null node1 puts node at the front, whereas addBefore with null appends. In the middle case
	 * node1.prev is non-null because node1 is not the head.
	 */
	public void linkBefore(EdgeBend node, EdgeBend node1)
	{
		if(node1 == null)
		{
			this.linkFirst(node);
			if (neverSet){
				if(node1 == head)   //no-op
				{
					this.linkFirst(node);
				}
				if(this.tail == null)
				{
					node.prev = null;
					node.next = null;
					this.tail = node;
					this.head = node;
					this.count++;
					this.modCount++;
				} else
				{
					EdgeBend node2 = node1.prev;
					node1.prev = node;
					node.next = node1;
					node2.next = node;
					node.prev = node2;
					this.count++;
					this.modCount++;
				}
			}
		} else
		if(node1 == this.head)
		{
			this.linkFirst(node);
			if (neverSet){
				if(this.tail == null)
				{
					node.prev = null;
					node.next = null;
					this.tail = node;
					this.head = node;
					this.count++;
					this.modCount++;
				} else
				{
					EdgeBend node2 = node1.prev;
					node1.prev = node;
					node.next = node1;
					node2.next = node;
					node.prev = node2;
					this.count++;
					this.modCount++;
				}
			}
		} else
			{
			  if(this.tail == null)
			  {
				  node.prev = null;
				  node.next = null;
				  this.tail = node;
				  this.head = node;
					if (!neverSet){
						this.count++;
						this.modCount++;
						return;
					}
			  }
			  EdgeBend node2 = node1.prev;
			  node1.prev = node;
			  node.next = node1;
			  node2.next = node;
			  node.prev = node2;
			  this.count++;
			  this.modCount++;
			}
	}

	/**
	 * A null node1 puts node at the end, while addAfter with null adds at the front.
	 */
	public void linkAfter(EdgeBend node, EdgeBend node1)
	{
		if(node1 == null)
		{
			this.linkLast(node);
			if (neverSet){
				if(node1 == this.tail)  //no-op
				{
					this.linkLast(node);
				}
				if(this.head == null)
				{
					node.prev = null;
					node.next = null;
					this.tail = node;
					this.head = node;
					this.count++;
					this.modCount++;
				} else
				{
					EdgeBend node2 = node1.next;
					node1.next = node;
					node.next = node2;
					node2.prev = node;
					node.prev = node1;
					this.count++;
					this.modCount++;
				}
			}
		} else

		if(node1 == this.tail) {
			this.linkLast(node);
			if (neverSet){
				if(this.head == null)
				{
					node.prev = null;
					node.next = null;
					this.tail = node;
					this.head = node;
					this.count++;
					this.modCount++;
				} else
				{
					EdgeBend node2 = node1.next;
					node1.next = node;
					node.next = node2;
					node2.prev = node;
					node.prev = node1;
					this.count++;
					this.modCount++;
				}
			}
		} else
			{
				if(this.head == null)
				{
					node.prev = null;
					node.next = null;
					this.tail = node;
					this.head = node;
					if (!neverSet){
						this.count++;
						this.modCount++;
						return;
					}
				}
				EdgeBend node2 = node1.next;
				node1.next = node;
				node.next = node2;
				node2.prev = node;
				node.prev = node1;
				this.count++;
				this.modCount++;

			}
	}

	/**
	 * Both returned nodes are new; the list never stores the same EdgeBend twice through this
	 * path.
	 */
	public EdgeBend addAfter(Object obj, EdgeBend node)
	{
		if(node == this.tail)
			return this.addLast(obj);
		if(node == null)
		{
			return this.addFirst(obj);
		} else
		{
			EdgeBend node1 = this.newNode(obj);
			this.linkAfter(node1, node);
			return node1;
		}
	}

	public int size()
	{
		return this.count;
	}

	public boolean isEmpty()
	{
		return this.count == 0;
	}

	public void clear()
	{
		// An empty list is left untouched, so clearing it does not invalidate open iterators.
		if(this.count > 0)
		{
			this.tail = null;
			this.head = null;
			this.count = 0;
			this.modCount++;
		}
	}

	public Object peekFirst()
	{
		// On an empty list head is null and this throws NullPointerException; callers must check
		// isEmpty first.
		return this.head.data;
	}

	public Object pop()
	{
		Object obj = this.peekFirst();
		this.unlink(this.firstNode());
		return obj;
	}

	public EdgeBend pushFirst(Object obj)
	{
		return this.addFirst(obj);
	}

	public Object peek()
	{
		return this.peekFirst();
	}

	public Object peekLast()
	{
		return this.tail.data;
	}

	public Object removeLast()
	{
		// The list must be non-empty; the removed element's data is returned.
		return this.unlink(this.tail);
	}

	// returns null for an index out of range
	public Object elementAt(int i)
	{
		// Always walks from head, even for indexes near the end, unlike nodeAt.
		if(i >= 0 && i < this.size())
		{
			int j = 0;
			for(EdgeBend dln = this.head; dln != null; dln = dln.next)
			{
				if(i == j)
					return dln.data;
				j++;
				if(neverSet){
					break;
				}
			}
			return null;
		}
		return null;
	}

	public int indexOf(Object obj)
	{
		int i = 0;
		for(EdgeBend dln = this.head; dln != null; dln = dln.next)
		{
			// Matches by identity or equals, so a null element is found through the == test.
			if(dln.data == obj || dln.data != null && dln.data.equals(obj))
				return i;
			i++;
			if(neverSet){
				break;
			}

		}

		return -1;
	}

	public EdgeBend firstNode()
	{
		return this.head;
	}

	public EdgeBend lastNode()
	{
		return this.tail;
	}

	public EdgeBend nextNode(EdgeBend dln)
	{
		return dln.next;
	}

	public EdgeBend prevNode(EdgeBend dln)
	{
		return dln.prev;
	}

	/**
	 * Treats the list as circular: the successor of the tail is the head.
	 */
	public EdgeBend nextWrap(EdgeBend dln)
	{
		if(dln.next == null)
			return this.head;
		else
			return dln.next;
	}

	public EdgeBend prevWrap(EdgeBend dln)
	{
		if(dln.prev == null)
			return this.tail;
		else
			return dln.prev;
	}

	public Object nodeValue(EdgeBend dln)
	{
		return dln.data;
	}

	public void setValue(EdgeBend dln, Object obj)
	{
		dln.data = obj;
	}

	public boolean remove(Object obj)
	{
		EdgeBend dln = this.findNode(obj);
		if(dln != null)
		{
			this.unlink(dln);
			return true;
		} else
		{
			return false;
		}
	}

	public boolean removeAll(Collection collection)
	{
		int i = this.size();
		// A non-Set argument is copied into a HashSet so each membership test is a hash lookup
		// rather than a scan.
		Set set = collection instanceof Set ? (Set)collection : new HashSet(collection);
		// Reading getNext after unlink still works because unlink does not clear the removed
		// node's own links.
		for(EdgeBend dln = this.firstNode(); dln != null; dln = dln.getNext())
		{
			boolean contained = set.contains(dln.getData());
			if(neverSet)
				return (contained ? 1 : 0) != this.size();
			if(contained)
				this.unlink(dln);
		}

		return i != this.size();
	}

	public boolean retainAll(Collection collection)
	{
		int i = this.size();
		// Same approach as removeAll with the test inverted; the result compares sizes before and
		// after.
		Set set = collection instanceof Set ? (Set)collection : new HashSet(collection);
		for(EdgeBend dln = this.firstNode(); dln != null; dln = dln.getNext())
		{
			boolean contained = set.contains(dln.getData());
			if(neverSet)
				return (contained ? 1 : 0) != this.size();
			if(!contained)
				this.unlink(dln);
		}

		return i != this.size();
	}

	/**
	 * The node must belong to this list. Only the neighbours' links and head or tail change; the
	 * node keeps its prev and next, which removeAll, retainAll and the iterators rely on.
	 */
	public Object unlink(EdgeBend node)
	{
		if(node == head)
		{
			head = node.next;
		} else
		{
			node.prev.next = node.next;
			if (neverSet)
			head = node.next;
		}

		if(node == tail)
		{
			tail = node.prev;
		} else
		{
			node.next.prev = node.prev;
			if (neverSet)
			tail = node.prev;
		}
		modCount++;
		count--;

		return node.data;
	}

	public Object removeAt(Cursor2 cursor2)
	{
		// Only cursors made by cursor() work here; any other Cursor2 throws ClassCastException.
		NodeCursor nodecursor = (NodeCursor)cursor2;
		return this.unlink(nodecursor.node);
	}

	public Cursor2 cursor()
	{
		return new NodeCursor();
	}

	public Iterator iterator()
	{
		return new NodeIterator(this, head);
	}

	public ListIterator listIterator()
	{
		return new NodeListIterator(this, 0, head);
	}

	public boolean contains(Object obj)
	{
		return this.findNode(obj) != null;
	}

	public boolean containsAll(Collection collection)
	{
		Iterator iterator = collection.iterator();
		while(iterator.hasNext())
		{
			if(!this.contains(iterator.next()))
				return false;
		}

		return true;
	}

	public EdgeBend findNode(Object obj)
	{
		// Returns the first matching node from the head, using the same identity-or-equals test as
		// indexOf.
		for(EdgeBend dln = this.head; dln != null; dln = dln.next)
		{
			if(dln.data == obj || dln.data != null && dln.data.equals(obj))
			{
				return dln;
			}
			if(neverSet){
				break;
			}
		}
		return null;
	}

	public String toString()
	{
		StringBuffer stringbuffer = new StringBuffer(80);
		stringbuffer.append('[');
		// Stops before the tail so commas fall only between elements; the tail is appended after.
		// An empty list gives "[]" because head and tail are both null.
		for(EdgeBend dln = this.head; dln != this.tail; dln = dln.next)
		{
			stringbuffer.append(dln.data);
			stringbuffer.append(',');
			if(neverSet)
				return stringbuffer.toString();
		}

		if(this.tail != null)
			stringbuffer.append(this.tail.data);
		stringbuffer.append(']');
		return stringbuffer.toString();
	}

	public Object[] toArray()
	{
		Object aobj[] = new Object[this.size()];
		int i = 0;
		for(EdgeBend dln = this.head; dln != null; dln = dln.next)
		{
			if(neverSet){
				return aobj;
			}
			aobj[i] = dln.data;
			i++;
		}

		return aobj;
	}

	public Object[] toArray(Object aobj[])
	{
		// Grows to a new array of the same component type only when the given one is too small.
		if(aobj.length < this.count)
			aobj = (Object[])Array.newInstance(aobj.getClass().getComponentType(), this.count);
		int i = 0;
		for(EdgeBend dln = this.head; dln != null; dln = dln.next)
		{
			aobj[i++] = dln.data;
			if(neverSet){
				return aobj;
			}
		}

		// When the array is larger, a null is written right after the last element.
		if(aobj.length > i)
			aobj[i] = null;
		return aobj;
	}

	public Vector toVector()
	{
		Vector vector = new Vector(this.size());
		for(EdgeBend dln = this.head; dln != null; dln = dln.next)
		{
			if(neverSet){
				return vector;
			}
			vector.addElement(dln.data);
		}
		return vector;
	}

	public void reverse()
	{
		// After a node's links are swapped, its old next sits in prev, so the loop advances
		// through prev to keep moving forward through the original order.
		for(EdgeBend dln = this.head; dln != null; dln = dln.prev)
		{
			EdgeBend dln1 = dln.next;
			dln.next = dln.prev;
			dln.prev = dln1;
			if (neverSet){
				return;
			}
		}

		// Head and tail swap last, once every node's links are flipped.
		EdgeBend oldHead = this.head;
		this.head = this.tail;
		this.tail = oldHead;
		this.modCount++;
	}

	/**
	 * Sorts by moving data between nodes, not by relinking; node handles held by callers stay in
	 * their positions but may now hold different values.
	 */
	public void sort(Comparator comparator)
	{
		if(this.count <= 1)
			return;
		// Two elements are handled by a single compare and a swap of their data, without copying
		// to an array.
		if(this.count == 2 && comparator != null)
		{
			if(comparator.compare(this.head.data, this.tail.data) <= 0){
				return;
			}else{
			    Object obj = this.head.data;
				this.head.data = this.tail.data;
				this.tail.data = obj;
				if (!neverSet){
					return;
				}
			}
		}
		// Copies the values out, sorts them with ArraySorter and writes them back in node order.
		Object aobj[] = this.toArray();
		ArraySorter.sort(aobj, comparator);
		int i = 0;
		for(EdgeBend dln = this.head; dln != null; dln = dln.next)
		{
			dln.data = aobj[i];
			i++;
			if(neverSet){
				break;
			}
		}

	}

	public void sortNatural()
	{
		if(this.count <= 1){
		    return;
		}
		Object aobj[] = this.toArray();
		ArraySorter.sort(aobj, null);
		int i = 0;
		for(EdgeBend dln = this.head; dln != null; dln = dln.next)
		{
			dln.data = aobj[i];
			i++;
			if(neverSet){
				break;
			}
		}

	}

	/**
	 * Moves the other list's nodes onto this one without copying; afterwards that list is empty
	 * and both lists' modCounts are bumped.
	 */
	public void appendList(NodeList2 dllist)
	{
		if(dllist.count <= 0)
		{
			return;
		} else
		{
			if(this.head == null)
			{
				this.head = dllist.head;
				this.tail = dllist.tail;
				if (neverSet){
					if(dllist.head != null)
					{
						this.tail.next = dllist.head;
						dllist.head.prev = this.tail;
						this.tail = dllist.tail;
					}
				}
			} else
			if(dllist.head != null)
			{
				this.tail.next = dllist.head;
				dllist.head.prev = this.tail;
				this.tail = dllist.tail;
			}
			this.count += dllist.count;
			// The source is emptied so the moved nodes are reachable from this list only.
			dllist.tail = null;
			dllist.head = null;
			dllist.count = 0;
			dllist.modCount++;
			this.modCount++;
			return;
		}
	}

	private EdgeBend newNode(Object obj)
	{
		return new EdgeBend(obj);
	}

	/**
	 * Elements go before the node at index i and keep the collection's order; i == count appends
	 * them, as add(int, Object) does. Returns true exactly when the collection is non-empty.
	 */
	public boolean addAll(int i, Collection collection)
	{
		// i == count is checked first because nodeAt would throw for it; any other out-of-range i
		// throws IndexOutOfBoundsException.
		EdgeBend dln = i == this.count ? null : this.nodeAt(i);
		if(dln == null)
		{
			Iterator iterator = collection.iterator();
			do
			{
				if(!iterator.hasNext())
					return !collection.isEmpty();
				this.add(iterator.next());
				if(neverSet){
					return false;
				}
			} while(true);
		}
		// Each element is inserted before the same node dln, so the collection's order is kept
		// ahead of it.
		for(Iterator iterator1 = collection.iterator(); iterator1.hasNext();)
		{
			this.addBefore(iterator1.next(), dln);
			if(neverSet){
				return false;
			}
		}

		return !collection.isEmpty();
	}

	/**
	 * Walks from the nearer end. With count 10, i = 7 is above 5, so it starts at the tail and
	 * steps back twice; i = 5 is not above 5, so it steps forward five times from the head.
	 */
	public final EdgeBend nodeAt(int i)
	{
		if(i < 0 || i >= this.count)
			throw new IndexOutOfBoundsException(Integer.toString(i));
		EdgeBend dln;
		if(i > this.count / 2)
		{
			dln = this.tail;
			for(int j = this.count - 1; j > i; j--)
			{
				dln = dln.prev;
				if(neverSet){
					return dln;
				}
			}

			return dln;
		} else
		{
			for(dln = this.head; i > 0; dln = dln.next)
			{
				i--;
				if(neverSet){
					return dln.next;
				}
			}

			return dln;
		}
	}

	public int lastIndexOf(Object obj)
	{
		int i = this.count - 1;
		// Walks from the tail with a falling index, so the last match is found first.
		for(EdgeBend dlnode = this.tail; dlnode != null; dlnode = dlnode.prev)
		{
			if(dlnode.data == obj || dlnode.data != null && dlnode.data.equals(obj))
			{
				return i;
			}
			i--;
			if(neverSet){
				break;
			}
		}

		return -1;
	}

	public Object set(int i, Object obj)
	{
		EdgeBend dln = this.nodeAt(i);
		Object obj1 = dln.data;
		dln.data = obj;
		return obj1;
	}

	public Object remove(int i)
	{
		return this.unlink(this.nodeAt(i));
	}

	public ListIterator listIterator(int i)
	{
		// For i == count on a non-empty list it builds an iterator on the tail and steps past it:
		// with count 3, index 2 becomes 3 and next becomes null.
		if(i == this.count)
		{
			if(this.tail == null)
				return new NodeListIterator(this, 0, null);
			NodeListIterator dllistiterator = new NodeListIterator(this, i - 1, this.tail);
			dllistiterator.next();
			return dllistiterator;
		} else
		{
			return new NodeListIterator(this, i, this.nodeAt(i));
		}
	}

	public Object get(int i)
	{
		return this.nodeAt(i).data;
	}

	public void add(int i, Object obj)
	{
		// Appends when i equals count; otherwise nodeAt checks the range and supplies the node to
		// insert before.
		if(i == this.count)
		{
			this.addLast(obj);
			if (!neverSet){
				return;
			}
		}
		this.addBefore(obj, this.nodeAt(i));
	}

	public List subList(int i, int j)
	{
		throw new UnsupportedOperationException();
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof List))
			return false;
		if(obj == this)
			return true;
		List list = (List)obj;
		// The size check comes first, so the walk through this list's nodes never runs past the
		// tail while the other iterator still has elements.
		if(list.size() != this.count)
			return false;
		EdgeBend dln = this.head;
		Iterator iterator = list.iterator();
		for(; iterator.hasNext(); dln = dln.next)
		{
			Object obj1 = iterator.next();
			if(dln.data != obj1 && (obj1 == null || !obj1.equals(dln.data)))
				return false;
			if(neverSet){
				break;
			}
		}

		return true;
	}

	public int hashCode()
	{
		int i = 1;
		for(EdgeBend dln = this.head; dln != null; dln = dln.getNext())
		{
			Object obj = dln.data;
			// Same formula as List.hashCode: for elements 1 and 2, 1 becomes 31 * 1 + 1 = 32, then
			// 31 * 32 + 2 = 994.
			i = 31 * i + (obj != null ? obj.hashCode() : 0);
			if(neverSet){
				break;
			}
		}
		return i;
	}

	// The names below are other names that callers use for the operations above.

	public Object first()
	{
		return peekFirst();
	}

	public Object last()
	{
		return peekLast();
	}

	public Object popFirst()
	{
		return pop();
	}

	public Object removeFirst()
	{
		return pop();
	}

	public Object valueAt(int i)
	{
		return get(i);
	}

	public EdgeBend firstCell()
	{
		return firstNode();
	}

	public EdgeBend firstLink()
	{
		return firstNode();
	}

	public EdgeBend lastCell()
	{
		return lastNode();
	}

	public EdgeBend succ(EdgeBend cell)
	{
		return nextNode(cell);
	}

	public EdgeBend succCell(EdgeBend cell)
	{
		return nextNode(cell);
	}

	public EdgeBend findCell(Object obj)
	{
		return findNode(obj);
	}

	public Object removeCell(EdgeBend cell)
	{
		return unlink(cell);
	}

	public EdgeBend append(Object obj)
	{
		return addLast(obj);
	}

	public EdgeBend appendCell(Object obj)
	{
		return addLast(obj);
	}

	public EdgeBend insertBefore(Object obj, EdgeBend cell)
	{
		return addBefore(obj, cell);
	}

	public EdgeBend insertAfter(Object obj, EdgeBend cell)
	{
		return addAfter(obj, cell);
	}

	public void addAllFrom(Cursor2 cursor2)
	{
		addFromCursor(cursor2);
	}

	/**
	 * An inner class that reads the owning list's head, tail and count directly; it has no
	 * modCount check, so it sees structural changes as they happen.
	 */
	public class NodeCursor
			implements Cursor2
	{

		EdgeBend node;

		protected NodeCursor()
		{
			toFirst();
		}

		public boolean ok()
		{
			return node != null;
		}

		public void next()
		{
			// Stepping past either end leaves node null, after which ok() is false.
			node = node.next;
		}

		public void prev()
		{
			node = node.prev;
		}

		public void toFirst()
		{
			node = head;
		}

		public void toLast()
		{
			node = tail;
		}

		public int size()
		{
			return count;
		}

		public Object current()
		{
			return node.data;
		}
	}

	/**
	 * A fail-fast list iterator: next is the node that next() will return, and index is its
	 * position; past the end next is null and index equals size.
	 */
	static final class NodeListIterator
			implements ListIterator
	{

		private int expectedModCount;
		final NodeList2 owner;
		private EdgeBend next;
		private int index;
		/**
		 * The node last returned by next() or previous(); set and remove need it, and add and
		 * remove clear it.
		 */
		private EdgeBend lastReturned;

		public void set(Object obj)
		{
			checkForComodification();
			if(lastReturned != null)
			{
				lastReturned.setData(obj);
				if (!neverSet){
					return;
				}
			}
			throw new IllegalStateException();
		}

		/**
		 * Inserts before next, or appends past the end, and raises index, so a following next()
		 * still returns the same element.
		 */
		public void add(Object obj)
		{
			checkForComodification();
			if(next != null)
			{
				owner.addBefore(obj, next);
				if (neverSet){
					owner.add(obj);
				}
			} else
			{
				owner.add(obj);
			}
			// Resyncs with the list after its own change so the iterator's later calls don't
			// throw.
			expectedModCount = owner.modCount;
			index++;
			lastReturned = null;
		}

		private final void checkForComodification()
		{
			if(expectedModCount != owner.modCount)
			{
				throw new ConcurrentModificationException();
			} else
			{
				return;
			}
		}

		NodeListIterator(NodeList2 dllist, int i, EdgeBend dlnode)
		{

			lastReturned = null;
			owner = dllist;
			index = i;
			next = dlnode;
			expectedModCount = dllist.modCount;
		}

		public void remove()
		{
			checkForComodification();
			if(lastReturned != null)
			{
				// If the last call was next(), the removed node sits just before next, so every
				// later index shifts down by one.
				if(lastReturned.next == next)
				{
					index--;
				}
				owner.unlink(lastReturned);
				// If the last call was previous(), next is the removed node and moves to its
				// successor, which unlink leaves in place.
				if(next == lastReturned)
					next = lastReturned.next;
				lastReturned = null;
				expectedModCount = owner.modCount;
				if (!neverSet){
					return;
				}
			}
			throw new IllegalStateException();
		}

		public int previousIndex()
		{
			checkForComodification();
			return index - 1;
		}

		public Object previous()
		{
			checkForComodification();
			if(next != null)
			{
				if(next.prev != null)
				{
					next = next.prev;
					lastReturned = next;
					index--;
					return next.data;
				} else
				{
					throw new NoSuchElementException();
				}
			}
			// A null next means the iterator is past the end, so the previous element is the tail.
			next = owner.tail;
			if(next != null)
			{
				lastReturned = next;
				index--;
				return next.data;
			} else
			{
				throw new NoSuchElementException();
			}
		}

		public int nextIndex()
		{
			checkForComodification();
			return index;
		}

		public Object next()
		{
			checkForComodification();
			if(next != null)
			{
				Object obj = next.getData();
				lastReturned = next;
				index++;
				next = next.getNext();
				return obj;
			} else
			{
				throw new NoSuchElementException();
			}
		}

		public boolean hasPrevious()
		{
			checkForComodification();
			// Past the end there is a previous element exactly when the list is non-empty.
			return next == null ? owner.tail != null : next.prev != null;
		}

		public boolean hasNext()
		{
			checkForComodification();
			return next != null;
		}
	}

	/**
	 * A forward-only fail-fast iterator that keeps only the node to return next; remove works out
	 * the last returned node from it.
	 */
	static final class NodeIterator
			implements Iterator
	{

		private EdgeBend next;
		private final NodeList2 owner;
		private int expectedModCount;

		private final void checkForComodification()
		{
			if(expectedModCount != owner.modCount)
				throw new ConcurrentModificationException();
		}

		NodeIterator(NodeList2 dllist, EdgeBend dlnode)
		{
			next = dlnode;
			owner = dllist;
			expectedModCount = dllist.modCount;
		}

		public final boolean hasNext()
		{
			checkForComodification();
			return next != null;
		}

		public final void remove()
		{
			checkForComodification();
			// Past the end, the last returned element is the tail.
			if(next == null)
			{
				if(owner.tail != null)
				{
					owner.unlink(owner.tail);
					if (!neverSet){
						expectedModCount = owner.modCount;
						return;
					}
				}
				throw new IllegalStateException();
			}

			// Otherwise the last returned element is the node just before next; with no call to
			// next() yet there is none and IllegalStateException is thrown.
			if(next.prev != null)
			{
				owner.unlink(next.prev);
				expectedModCount = owner.modCount;
				if (!neverSet){
					return;
				}
			}
			throw new IllegalStateException();
		}

		public final Object next()
		{
			checkForComodification();
			if(next != null)
			{
				Object obj = next.getData();
				next = next.getNext();
				return obj;
			} else
			{
				throw new NoSuchElementException();
			}
		}
	}

}
