package dalrarel.layout.util;

import java.util.Comparator;
import java.util.Random;

/**
 * A sequence of values kept in the order of a comparator (or of the values' natural order),
 * stored in a balanced search tree (a treap): searches, insertions and removals take
 * logarithmic time, and the nodes know their neighbours in the sequence. Equal values may occur;
 * a new value goes after the values equal to it. {@link #insertAfter} puts a value at a given
 * place; the caller keeps the sequence sorted.
 */
public class SortedTree {
    private final Comparator comparator;
    /**
     * A fixed seed makes the same calls build the same tree shape on every run.
     */
    private final Random random = new Random(1);
    private TreeNode root;
    private int size;

    /** A tree of values that are {@link Comparable}. */
    public SortedTree() {
        this(null);
    }

    public SortedTree(Comparator comparator) {
        this.comparator = comparator;
    }

    public int size() {
        return size;
    }

    /** The node of the first value; null when the tree is empty. */
    public TreeNode first() {
        return root == null ? null : root.leftmost();
    }

    public TreeNode last() {
        return root == null ? null : root.rightmost();
    }

    private int compare(Object a, Object b) {
        // Without a comparator the values must be Comparable, or the cast fails.
        return comparator != null ? comparator.compare(a, b) : ((Comparable) a).compareTo(b);
    }

    /** Inserts the value after the values that are equal to it; returns its node. */
    public TreeNode insert(Object value) {
        // Random priorities keep the expected depth logarithmic.
        TreeNode node = new TreeNode(value, random.nextInt());
        if (root == null) {
            root = node;
        } else {
            TreeNode p = root;
            while (true) {
                // Equal values go right, so a new value ends up after those equal to it.
                if (compare(value, p.value) < 0) {
                    if (p.left == null) {
                        p.left = node;
                        break;
                    }
                    p = p.left;
                } else {
                    if (p.right == null) {
                        p.right = node;
                        break;
                    }
                    p = p.right;
                }
            }
            node.parent = p;
            // Heap order: a parent's priority is never below a child's; the new leaf rotates up
            // until that holds again.
            rotateUp(node);
        }
        size++;
        return node;
    }

    /** Inserts the value right after the node (at the start when the node is null); returns its node. */
    public TreeNode insertAfter(TreeNode node, Object value) {
        TreeNode n = new TreeNode(value, random.nextInt());
        if (node == null) {
            // The first node has no left child; hanging the new node there makes it first.
            TreeNode f = first();
            if (f == null) {
                root = n;
            } else {
                f.left = n;
                n.parent = f;
            }
        } else if (node.right == null) {
            node.right = n;
            n.parent = node;
        } else {
            // The successor of node has no left child; hanging the new node there puts it right
            // after node.
            TreeNode p = node.right.leftmost();
            p.left = n;
            n.parent = p;
        }
        if (n != root) {
            rotateUp(n);
        }
        size++;
        return n;
    }

    /** Removes the node. */
    public void remove(TreeNode node) {
        // rotate the node down until it has at most one child, then splice it out
        while (node.left != null && node.right != null) {
            // The child with the higher priority rotates up, so heap order holds while the node
            // sinks.
            if (node.left.priority > node.right.priority) {
                rotateRight(node);
            } else {
                rotateLeft(node);
            }
        }
        TreeNode child = node.left != null ? node.left : node.right;
        replace(node, child);
        // The removed node keeps no links into the tree.
        node.parent = node.left = node.right = null;
        size--;
    }

    /** Removes the nodes from the first to the last given one, both included, in sequence order. */
    public void removeRange(TreeNode from, TreeNode to) {
        TreeNode n = from;
        while (n != null) {
            // The successor is taken before the removal changes the links. to must lie at or after
            // from; otherwise everything from from to the end is removed.
            TreeNode next = n == to ? null : n.next();
            remove(n);
            n = next;
        }
    }

    /** The node of the last value not greater than the given one; null when there is none. */
    public TreeNode findFloor(Object value) {
        TreeNode result = null;
        for (TreeNode p = root; p != null; ) {
            // On equal values the search goes right, so the last of several equal values is found.
            if (compare(p.value, value) <= 0) {
                result = p;
                p = p.right;
            } else {
                p = p.left;
            }
        }
        return result;
    }

    /** The node of the first value not less than the given one; null when there is none. */
    public TreeNode findCeiling(Object value) {
        TreeNode result = null;
        for (TreeNode p = root; p != null; ) {
            // On equal values the search goes left, so the first of several equal values is found.
            if (compare(p.value, value) >= 0) {
                result = p;
                p = p.left;
            } else {
                p = p.right;
            }
        }
        return result;
    }

    private void rotateUp(TreeNode n) {
        // Equal priorities do not rotate.
        while (n.parent != null && n.parent.priority < n.priority) {
            if (n.parent.left == n) {
                rotateRight(n.parent);
            } else {
                rotateLeft(n.parent);
            }
        }
    }

    // the left child of p takes p's place
    private void rotateRight(TreeNode p) {
        TreeNode l = p.left;
        replace(p, l);
        p.left = l.right;
        if (l.right != null) {
            l.right.parent = p;
        }
        l.right = p;
        p.parent = l;
    }

    private void rotateLeft(TreeNode p) {
        TreeNode r = p.right;
        replace(p, r);
        p.right = r.left;
        if (r.left != null) {
            r.left.parent = p;
        }
        r.left = p;
        p.parent = r;
    }

    // puts n (which may be null) where p hangs in the tree
    private void replace(TreeNode p, TreeNode n) {
        if (p.parent == null) {
            root = n;
        } else if (p.parent.left == p) {
            p.parent.left = n;
        } else {
            p.parent.right = n;
        }
        if (n != null) {
            n.parent = p.parent;
        }
    }

    /**
     * A node of the tree: a value with its neighbours in the sequence.
     */
    public static final class TreeNode {
        private final Object value;
        private final int priority;
        private TreeNode parent;
        private TreeNode left;
        private TreeNode right;

        TreeNode(Object value, int priority) {
            this.value = value;
            this.priority = priority;
        }

        public Object getValue() {
            return value;
        }

        /** The node of the next value in the sequence; null at the end. */
        public TreeNode next() {
            if (right != null) {
                return right.leftmost();
            }
            TreeNode n = this;
            // Climb while coming up from a right child; the first parent reached from its left
            // child is next.
            while (n.parent != null && n.parent.right == n) {
                n = n.parent;
            }
            return n.parent;
        }

        /** The node of the previous value; null at the start. */
        public TreeNode previous() {
            if (left != null) {
                return left.rightmost();
            }
            TreeNode n = this;
            // Climb while coming up from a left child; the first parent reached from its right
            // child is previous.
            while (n.parent != null && n.parent.left == n) {
                n = n.parent;
            }
            return n.parent;
        }

        TreeNode leftmost() {
            TreeNode n = this;
            while (n.left != null) {
                n = n.left;
            }
            return n;
        }

        TreeNode rightmost() {
            TreeNode n = this;
            while (n.right != null) {
                n = n.right;
            }
            return n;
        }
    }
}
