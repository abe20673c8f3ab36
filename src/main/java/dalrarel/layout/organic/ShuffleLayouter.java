/*
 * Removes overlaps between node boxes in a finished layout, after running a wrapped core layouter
 * if one is set, while keeping nodes near their given positions. layoutNodes turns each node's
 * bounds into an integer Rectangle, grown by half a minimal distance taken from a per-node map or
 * the default. It then runs sweeps of compactBoxes, which push boxes along y until they clear the
 * skyline of boxes placed earlier in the order given by NodeOrder. Horizontal passes reuse the
 * same sweep by transposing all boxes, and upward passes do so by mirroring them with flipY, so
 * these transforms are applied in pairs. The nodes, rectangles, saved sizes and fixed-node map are
 * instance state that lives for one layoutNodes call, so one instance must not lay out two graphs
 * at once.
 */
package dalrarel.layout.organic;

import java.awt.Rectangle;
import java.util.Comparator;

import app.collections.Node;
import app.collections.EdgeBend;
import app.collections.NodeList2;
import app.collections.NodeMap2;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Placeable;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.graph.util.ArraySorter;

public class ShuffleLayouter implements Layouter {
	/**
	 * Key of a per-node map of doubles; a positive value replaces the layouter's minimal distance
	 * for that node, while zero or a negative value falls back to it.
	 */
	public static final Object MINIMAL_DISTANCE_KEY;
	/**
	 * Key of a per-node boolean map; nodes mapped to true return to their original location and
	 * act as immovable obstacles in compactBoxes.
	 */
	public static final Object FIXED_NODE_KEY;
	private static final boolean DEBUG = false;
	private Layouter coreLayouter;
	private double minimalDistance;
	private boolean considerNodeSizes;
	/**
	 * Selects how removeOverlaps decides whether to shrink two overlapping boxes sideways; one of
	 * the MODE_ constants, MODE_THIRD by default.
	 */
	private byte mode;
	/**
	 * Working boxes of the nodes during layoutNodes; compactBoxes, NodeOrder and the final
	 * placement look them up by Node.index(), while the sorted nodes array only fixes the
	 * processing order.
	 */
	private Rectangle[] rectangles;
	/**
	 * Widths and x coordinates of the boxes before removeOverlaps shrank them; restoreSizes writes
	 * them back and then clears both arrays.
	 */
	private int[] savedWidths;
	private int[] savedXs;
	/**
	 * Processing order for compactBoxes; it is re-sorted with nodeComparator or reversed before
	 * each sweep.
	 */
	private Node[] nodes;
	private Comparator nodeComparator;
	/**
	 * MODE_FIRST shrinks sideways when the overlap is narrower than it is tall, MODE_SECOND when
	 * the box centers lie farther apart horizontally than vertically, and MODE_THIRD also handles
	 * boxes that contain one another.
	 */
	public static final byte MODE_FIRST = 0;
	public static final byte MODE_SECOND = 1;
	public static final byte MODE_THIRD = 2;
	/**
	 * When set, each vertical or horizontal sweep runs once in each direction from the same start,
	 * and the two results are averaged instead of pushing boxes only one way.
	 */
	private boolean compact;
	/**
	 * Map read from the graph under FIXED_NODE_KEY for the current layoutNodes call; null when the
	 * graph has none, which makes isFixedNode report false for every node.
	 */
	private NodeMap2 fixedNodeProvider;
	private boolean useFixedNodes = true;

	/**
	 * Defaults: minimal distance 5, node sizes not considered, MODE_THIRD, not compact.
	 */
	public ShuffleLayouter() {
		this.minimalDistance = 5.0;
		this.considerNodeSizes = false;
		this.mode = MODE_THIRD;
	}

	/**
	 * Runs the core layouter first, so that overlap removal works on its result; a graph without
	 * nodes is left as the core layouter produced it.
	 */
	public void doLayout(final LayoutGraph graph) {
		if (this.coreLayouter != null) {
			this.coreLayouter.doLayout(graph);
		}
		if (graph.nodeCount() > 0) {
			this.layoutNodes(graph);
		}
	}

	/**
	 * Without a core layouter any non-null graph is accepted, since overlap removal only needs
	 * node bounds.
	 */
	public boolean canLayout(final LayoutGraph graph) {
		if (this.coreLayouter != null) {
			return this.coreLayouter.canLayout(graph);
		}
		return graph != null;
	}

	public void setCoreLayouter(final Layouter coreLayouter) {
		this.coreLayouter = coreLayouter;
	}

	public Layouter getCoreLayouter() {
		return this.coreLayouter;
	}

	public void setMode(final byte mode) {
		this.mode = mode;
	}

	public byte getMode() {
		return this.mode;
	}

	/**
	 * Rejects negative values with an IllegalArgumentException; zero, when no per-node distance
	 * map exists, makes the boxes the plain node bounds.
	 */
	public void setMinimalDistance(final double minimalDistance) {
		if (minimalDistance < 0.0) {
			throw new IllegalArgumentException("Minimal distance must be non-negative");
		}
		this.minimalDistance = minimalDistance;
	}

	public double getMinimalDistance() {
		return this.minimalDistance;
	}

	/**
	 * When true, layoutNodes runs only the vertical sweep on unshrunk boxes and skips
	 * removeOverlaps and every horizontal pass.
	 */
	public void setConsiderNodeSizes(final boolean considerNodeSizes) {
		this.considerNodeSizes = considerNodeSizes;
	}

	public boolean isConsiderNodeSizes() {
		return this.considerNodeSizes;
	}

	/**
	 * Builds a box around every node (grown by half the minimal distance), removes overlaps by
	 * shrinking and compacting the boxes in both directions and moves the nodes to the box centers.
	 */
	private void layoutNodes(final LayoutGraph graph) {
		int flag = LayoutOptions.FLAG;
		this.nodes = graph.getNodeArray();
		this.rectangles = new Rectangle[graph.nodeCount()];
		// Original width and height of each node at 2*i and 2*i+1; they are written back at the
		// end because the boxes themselves change size.
		final double[] sizes = new double[graph.nodeCount() * 2];
		// Original top-left corner of each node, stored the same way as sizes; fixed nodes are put
		// back there.
		final double[] poss = new double[graph.nodeCount() * 2];
		this.fixedNodeProvider = graph.getNodeMap(ShuffleLayouter.FIXED_NODE_KEY);
		final NodeMap2 minDistProvider = graph.getNodeMap(ShuffleLayouter.MINIMAL_DISTANCE_KEY);
		final double mindis = this.getMinimalDistance();
	arrange:
		{
			boolean upDown;
		decideUpDown:
			{
				NodeMap2 provider;
			checkProvider:
				{
				createComparator:
					{
					initBoxes:
						{
							// Boxes get a margin of half the distance on every side, so two boxes
							// that just touch leave the full distance between their nodes. When
							// this loop finishes it leaves initBoxes, so the plain loop below runs
							// only when there is no distance at all.
							if (mindis != 0.0 || minDistProvider != null) {
								double dis = 0.5 * mindis;
								int i = this.nodes.length - 1;
								do {
									if (i < 0) {
										break initBoxes;
									}
									provider = minDistProvider;
									if (flag != 0) {
										break checkProvider;
									}
									if (provider != null) {
										final double appDist = minDistProvider.getDouble(this.nodes[i]);
										// A positive per-node value wins; otherwise dis falls back
										// to half the default, so a value from the previous node
										// never carries over.
										if (appDist > 0.0) {
											dis = 0.5 * appDist;
											if (flag != 0) {
												dis = 0.5 * mindis;
											}
										}
										else {
											dis = 0.5 * mindis;
										}
									}
									final NodeLayout layout = graph.getLayout((Object)this.nodes[i]);
									sizes[i << 1] = layout.getWidth();
									sizes[(i << 1) + 1] = layout.getHeight();
									poss[i << 1] = layout.getX();
									poss[(i << 1) + 1] = layout.getY();
									// Rounding outward keeps the node inside its box: a node at
									// x=10 with width 20 and distance 5 gives floor(7.5)=7 and
									// ceil(32.5)=33, a box of width 26.
									final int x = (int)Math.floor(layout.getX() - dis);
									final int y = (int)Math.floor(layout.getY() - dis);
									final int x2 = (int)Math.ceil(layout.getX() + layout.getWidth() + dis);
									final int y2 = (int)Math.ceil(layout.getY() + layout.getHeight() + dis);
									this.rectangles[i] = new Rectangle(x, y, x2 - x, y2 - y);
									--i;
								} while (flag == 0);
							}
							// Without any distance, the boxes are the node bounds rounded outward
							// to whole numbers.
							int i = this.nodes.length - 1;
							while (i >= 0) {
								final NodeLayout layout2 = graph.getLayout((Object)this.nodes[i]);
								sizes[i << 1] = layout2.getWidth();
								sizes[(i << 1) + 1] = layout2.getHeight();
								poss[i << 1] = layout2.getX();
								poss[(i << 1) + 1] = layout2.getY();
								final int x3 = (int)Math.floor(layout2.getX());
								final int y3 = (int)Math.floor(layout2.getY());
								final int x4 = (int)Math.ceil(layout2.getX() + layout2.getWidth());
								final int y4 = (int)Math.ceil(layout2.getY() + layout2.getHeight());
								this.rectangles[i] = new Rectangle(x3, y3, x4 - x3, y4 - y3);
								--i;
								if (flag != 0) {
									break createComparator;
								}
								if (flag != 0) {
									break;
								}
							}
						}
						this.nodeComparator = new NodeOrder();
					}
					// With node sizes considered, boxes keep their full size and are swept only
					// vertically; this branch leaves arrange, so nothing below it runs. In compact
					// mode the downward result is saved in tx/ty, the boxes are reset to
					// x_orig/y_org, swept upward, and the two results are averaged.
					if (this.isConsiderNodeSizes()) {
						if (this.compact) {
							final int[] x_orig = new int[this.rectangles.length];
							final int[] y_org = new int[this.rectangles.length];
							final int[] tx = new int[this.rectangles.length];
							final int[] ty = new int[this.rectangles.length];
							this.saveCoordinates(this.rectangles, x_orig, y_org);
							ArraySorter.sort(this.nodes, this.nodeComparator);
							this.compactBoxes();
							this.saveCoordinates(this.rectangles, tx, ty);
							this.restoreCoordinates(x_orig, y_org, this.rectangles);
							this.flipY();
							this.reverseArray(this.nodes);
							this.compactBoxes();
							this.flipY();
							this.averageCoordinates(tx, ty, this.rectangles);
							if (flag == 0) {
								break arrange;
							}
						}
						ArraySorter.sort(this.nodes, this.nodeComparator);
						this.compactBoxes();
						if (flag == 0) {
							break arrange;
						}
					}
					// Compact mode without node sizes: doubling first means the averaging steps
					// only halve even sums. restoreSizes returns widths and x already doubled, and
					// a second doubling precedes the transposed horizontal pass, which is why
					// scaleDown runs twice at the end.
					if (this.compact) {
						final int[] x_orig = new int[this.rectangles.length];
						final int[] y_org = new int[this.rectangles.length];
						final int[] tx = new int[this.rectangles.length];
						final int[] ty = new int[this.rectangles.length];
						this.scaleUp(this.rectangles);
						this.removeOverlaps();
						this.saveCoordinates(this.rectangles, x_orig, y_org);
						ArraySorter.sort(this.nodes, this.nodeComparator);
						this.compactBoxes();
						this.saveCoordinates(this.rectangles, tx, ty);
						this.restoreCoordinates(x_orig, y_org, this.rectangles);
						this.flipY();
						// Flipping reverses the top-to-bottom order of the boxes, so reversing the
						// sorted array gives the matching order for the upward sweep without
						// sorting again.
						this.reverseArray(this.nodes);
						this.compactBoxes();
						this.flipY();
						this.averageCoordinates(tx, ty, this.rectangles);
						this.restoreSizes();
						this.scaleUp(this.rectangles);
						this.transpose();
						this.saveCoordinates(this.rectangles, x_orig, y_org);
						ArraySorter.sort(this.nodes, this.nodeComparator);
						this.compactBoxes();
						this.saveCoordinates(this.rectangles, tx, ty);
						this.restoreCoordinates(x_orig, y_org, this.rectangles);
						this.flipY();
						this.reverseArray(this.nodes);
						this.compactBoxes();
						this.flipY();
						this.averageCoordinates(tx, ty, this.rectangles);
						this.transpose();
						this.scaleDown(this.rectangles);
						this.scaleDown(this.rectangles);
						if (flag == 0) {
							break arrange;
						}
					}
					// Default path: boxes are first shrunk sideways where they overlap, then
					// pushed down past the boxes placed before them.
					this.removeOverlaps();
					ArraySorter.sort(this.nodes, this.nodeComparator);
					this.compactBoxes();
					if (!this.useFixedNodes) {
						upDown = false;
						break decideUpDown;
					}
					provider = this.fixedNodeProvider;
				}
				// Upward sweeps are added only when fixed nodes exist and are used; they let boxes
				// move toward smaller y, which a downward sweep never does.
				upDown = (provider != null);
			}
			if (upDown) {
				this.flipY();
				ArraySorter.sort(this.nodes, this.nodeComparator);
				this.compactBoxes();
				this.flipY();
			}
			// Widths and x are restored before the horizontal pass, so the transposed sweep
			// separates the full boxes; the vertical positions found so far are kept.
			this.restoreSizes();
			// Transposing swaps the axes, so compactBoxes, which moves boxes only along y, now
			// moves them along x; the next transpose undoes it.
			this.transpose();
			ArraySorter.sort(this.nodes, this.nodeComparator);
			this.compactBoxes();
			if (upDown) {
				this.flipY();
				ArraySorter.sort(this.nodes, this.nodeComparator);
				this.compactBoxes();
				this.flipY();
			}
			this.transpose();
			// With fixed nodes, the vertical sweep in both directions runs once more on the
			// horizontally moved boxes.
			if (upDown) {
				ArraySorter.sort(this.nodes, this.nodeComparator);
				this.compactBoxes();
				this.flipY();
				ArraySorter.sort(this.nodes, this.nodeComparator);
				this.compactBoxes();
				this.flipY();
			}
		}
		// Sizes and positions are read by Node.index() rather than by array slot, because the
		// sorts have permuted the nodes array.
		int i = this.nodes.length - 1;
		while (true) {
			if (i >= 0) {
				final Node node = this.nodes[i];
				final int nIndex = node.index();
				graph.setSize(node, sizes[nIndex << 1], sizes[(nIndex << 1) + 1]);
				if (flag != 0) {
					break;
				}
			place:
				{
					// Fixed nodes return to their original location; every other node is centered
					// in its box, which also drops the margin added around it.
					if (this.isFixedNode(node)) {
						graph.setLocation(node, poss[nIndex << 1], poss[(nIndex << 1) + 1]);
						if (flag == 0) {
							break place;
						}
					}
					graph.setCenter(node, this.rectangles[nIndex].x + 0.5 * this.rectangles[nIndex].width, this.rectangles[nIndex].y + 0.5 * this.rectangles[nIndex].height);
				}
				--i;
				if (flag == 0) {
					continue;
				}
			}
			// Releases the per-call state, so the arrays are not held between layouts.
			this.nodes = null;
			this.rectangles = null;
			break;
		}
		this.fixedNodeProvider = null;
	}

	/**
	 * Swaps slot i with its mirror slot, from the middle downward. For length 5 it swaps 2 with
	 * itself, then 1 with 3 and 0 with 4; for length 4 it swaps 1 with 2 and 0 with 3. It is only
	 * called from layoutNodes, which runs only with at least one node.
	 */
	private void reverseArray(final Object[] array) {
		int flag = LayoutOptions.FLAG;
		int i = (array.length - 1) / 2;
		while (i >= 0) {
			final Object tmp = array[i];
			array[i] = array[array.length - 1 - i];
			array[array.length - 1 - i] = tmp;
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Undoes the sideways shrinking of removeOverlaps but keeps each box's y and height. It must
	 * run after removeOverlaps, which fills the saved arrays, and at most once per fill, because
	 * it clears them.
	 */
	private void restoreSizes() {
		int flag = LayoutOptions.FLAG;
		int i = this.nodes.length - 1;
		while (i >= 0) {
			this.rectangles[i].width = this.savedWidths[i];
			this.rectangles[i].x = this.savedXs[i];
			--i;
			if (flag != 0) {
				return;
			}
			if (flag != 0) {
				break;
			}
		}
		this.savedWidths = null;
		this.savedXs = null;
	}

	/**
	 * Doubles all coordinates and sizes so that later halving in averageCoordinates and scaleDown
	 * loses no unit.
	 */
	private void scaleUp(final Rectangle[] array) {
		int flag = LayoutOptions.FLAG;
		int i = array.length - 1;
		while (i >= 0) {
			final int n = i;
			final Rectangle rectangle = array[n];
			rectangle.x <<= 1;
			final Rectangle rectangle2 = array[n];
			rectangle2.y <<= 1;
			final Rectangle rectangle3 = array[n];
			rectangle3.width <<= 1;
			final Rectangle rectangle4 = array[n];
			rectangle4.height <<= 1;
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Halves coordinates and sizes with an arithmetic shift, which rounds toward negative
	 * infinity: -3 becomes -2 and 3 becomes 1.
	 */
	private void scaleDown(final Rectangle[] array) {
		int flag = LayoutOptions.FLAG;
		int i = array.length - 1;
		while (i >= 0) {
			final int n = i;
			final Rectangle rectangle = array[n];
			rectangle.x >>= 1;
			final Rectangle rectangle2 = array[n];
			rectangle2.y >>= 1;
			final Rectangle rectangle3 = array[n];
			rectangle3.width >>= 1;
			final Rectangle rectangle4 = array[n];
			rectangle4.height >>= 1;
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Shrinks horizontally overlapping boxes so that they share the overlap; the original widths
	 * and x coordinates are saved for restoreSizes().
	 */
	private void removeOverlaps() {
		int flag = LayoutOptions.FLAG;
		this.savedWidths = new int[this.rectangles.length];
		this.savedXs = new int[this.rectangles.length];
		ArraySorter.sort(this.nodes, this.nodeComparator);
		final NodeList2 nl = new NodeList2();
		int i = this.nodes.length - 1;
		while (i >= 0) {
			this.savedWidths[i] = this.rectangles[i].width;
			this.savedXs[i] = this.rectangles[i].x;
			// Each BoxNode hands the solver a NodeRectangle built from the entry bounds, while the
			// handler changes only the Rectangle it wraps.
			nl.add(new BoxNode(this.rectangles[i]));
			--i;
			if (flag != 0) {
				return;
			}
			if (flag != 0) {
				break;
			}
		}
		PlacementSolver.findIntersections(nl, new PlacementSolver.PlacementHandler() {
			@Override
			public void handle(final Object o1, final Object o2) {
				int flag = LayoutOptions.FLAG;
				final Rectangle r1 = ((BoxNode)o1).rectangle;
				final Rectangle r2 = ((BoxNode)o2).rectangle;
				final Rectangle intersect = r1.intersection(r2);
				// Pairs that merely touch have an empty intersection and need nothing.
				if (intersect.width == 0 || intersect.height == 0) {
					return;
				}
				boolean shiftHorizontally;
			decide:
				{
					if (ShuffleLayouter.this.mode == 0) {
						shiftHorizontally = (intersect.width < intersect.height);
						if (flag == 0) {
							break decide;
						}
					}
					if (ShuffleLayouter.this.mode == 1) {
						// Compares the horizontal and vertical distances of the box centers, r1.x
						// + r1.width/2 minus r2.x + r2.width/2 and likewise for y, up to integer
						// rounding.
						shiftHorizontally = (Math.abs(r1.x - r2.x + (r1.width - r2.width) / 2) > Math.abs(r1.y - r2.y + (r1.height - r2.height) / 2));
						if (flag == 0) {
							break decide;
						}
					}
					// When one box lies inside the other, the intersection is the inner box itself
					// and says nothing about direction, so the shorter way out of the outer box on
					// each axis is compared instead.
					if (ShuffleLayouter.contains(r1, r2)) {
						final int o_top = Math.min(r2.y + r2.height - r1.y, r1.y + r1.height - r2.y);
						final int o_left = Math.min(r2.x + r2.width - r1.x, r1.x + r1.width - r2.x);
						shiftHorizontally = (o_left < o_top);
						if (flag == 0) {
							break decide;
						}
					}
					if (ShuffleLayouter.contains(r2, r1)) {
						final int o_top = Math.min(r1.y + r1.height - r2.y, r2.y + r2.height - r1.y);
						final int o_left = Math.min(r1.x + r1.width - r2.x, r2.x + r2.width - r1.x);
						shiftHorizontally = (o_left < o_top);
						if (flag != 0) {
							shiftHorizontally = (intersect.width < intersect.height);
						}
					}
					else {
						shiftHorizontally = (intersect.width < intersect.height);
					}
				}
				// Only sideways overlaps are resolved here; the rest stay for compactBoxes, which
				// separates boxes vertically.
				if (shiftHorizontally) {
					if (r2.x >= r1.x && r2.x < r1.x + r1.width) {
						// Each box gives up half the overlap, rounded up. Example: r1 at x=0 with
						// width 10 and r2 at x=6 with width 10 overlap by 4, so
						// delta=(1+10-6)/2=2, and r1 becomes 0..8 and r2 8..16.
						int delta = (1 + r1.x + r1.width - r2.x) / 2;
						// A box is never shrunk to zero width or less; such a pair is left
						// overlapping.
						if (delta >= r1.width || delta >= r2.width) {
							return;
						}
						r1.width -= delta;
						r2.x += delta;
						r2.width -= delta;
						if (flag == 0) {
							return;
						}
					}
					if (r1.x >= r2.x && r1.x < r2.x + r2.width) {
						int delta = (1 + r2.x + r2.width - r1.x) / 2;
						if (delta < r1.width && delta < r2.width) {
							r2.width -= delta;
							r1.x += delta;
							r1.width -= delta;
						}
					}
				}
			}
		});
	}

	/**
	 * Mirrors every box across the diagonal; applying it twice restores the boxes exactly.
	 */
	private void transpose() {
		int flag = LayoutOptions.FLAG;
		int i = this.rectangles.length - 1;
		while (i >= 0) {
			final Rectangle rectangle = this.rectangles[i];
			final int x = rectangle.x;
			final int y = rectangle.y;
			final int width = rectangle.width;
			final int height = rectangle.height;
			rectangle.x = y;
			rectangle.y = x;
			rectangle.width = height;
			rectangle.height = width;
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Sets each box's x and y to the mean of its current value and the saved one; + binds tighter
	 * than >>, so 7 and 10 give 17>>1=8.
	 */
	private void averageCoordinates(final int[] array, final int[] array2, final Rectangle[] array3) {
		int flag = LayoutOptions.FLAG;
		int i = array3.length - 1;
		while (i >= 0) {
			final Rectangle rectangle = array3[i];
			rectangle.x = rectangle.x + array[i] >> 1;
			final Rectangle rectangle2 = array3[i];
			rectangle2.y = rectangle2.y + array2[i] >> 1;
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	private void saveCoordinates(final Rectangle[] array, final int[] array2, final int[] array3) {
		int flag = LayoutOptions.FLAG;
		int i = array.length - 1;
		while (i >= 0) {
			array2[i] = array[i].x;
			array3[i] = array[i].y;
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Resets each box's x and y from the arrays, so a second sweep starts from the same positions
	 * as the first.
	 */
	private void restoreCoordinates(final int[] array, final int[] array2, final Rectangle[] array3) {
		int flag = LayoutOptions.FLAG;
		int i = array3.length - 1;
		while (i >= 0) {
			array3[i].x = array[i];
			array3[i].y = array2[i];
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Mirrors each box about y=0 so that its bottom edge becomes its top: y=3 with height 4
	 * becomes -7, and flipping again gives -(-7+4)=3. A downward sweep on mirrored boxes is an
	 * upward sweep on the originals.
	 */
	private void flipY() {
		int flag = LayoutOptions.FLAG;
		int i = this.rectangles.length - 1;
		while (i >= 0) {
			final Rectangle rectangle = this.rectangles[i];
			rectangle.y = -(rectangle.y + rectangle.height);
			--i;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Places the boxes in the order of the nodes array below the skyline formed by the boxes
	 * placed before them. Boxes of fixed nodes keep their position and only raise the skyline.
	 */
	private void compactBoxes() {
		int flag = LayoutOptions.FLAG;
		// The bounding box of all boxes gives the skyline's starting height and the width of its
		// first interval.
		int minY = Integer.MAX_VALUE;
		int minX = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxX = Integer.MIN_VALUE;
		int i = this.rectangles.length - 1;
		Rectangle bounds;
		while (true) {
			if (i >= 0) {
				final Rectangle rectangle = this.rectangles[i];
				bounds = rectangle;
				if (flag != 0) {
					break;
				}
				if (rectangle.x < minX) {
					minX = rectangle.x;
				}
				if (rectangle.y < minY) {
					minY = rectangle.y;
				}
				if (rectangle.x + rectangle.width > maxX) {
					maxX = rectangle.x + rectangle.width;
				}
				if (rectangle.y + rectangle.height > maxY) {
					maxY = rectangle.y + rectangle.height;
				}
				--i;
				if (flag == 0) {
					continue;
				}
			}
			bounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
			break;
		}
		final Rectangle total = bounds;
		final NodeList2 intervals = new NodeList2();
		// The skyline starts as one interval 10 units wider than the bounding box on each side, so
		// every box's x range falls inside it; its intervals stay ordered by x and touching,
		// without gaps.
		intervals.add(new Interval(total.y, total.x - 10, total.x + total.width + 10));
		int boxIdx = 0;
	nextBox:
		while (true) {
			int current = boxIdx;
			int limit = this.nodes.length;
		scan:
			while (current < limit) {
				// Boxes are taken in the order of the nodes array but looked up by Node.index().
				final Rectangle box = this.rectangles[this.nodes[boxIdx].index()];
				final int top = box.y;
				final int leftx = box.x;
				final int rightx = box.x + box.width;
				EdgeBend left = null;
				EdgeBend right = null;
				int maxYForBox = total.y;
				// left becomes the first interval reaching past the box's left edge, and right the
				// first reaching to its right edge or farther. maxYForBox becomes the largest yPos
				// among the intervals from left to right, and at least total.y.
				EdgeBend it = intervals.firstNode();
				while (true) {
					if (it != null) {
						final Interval interval = (Interval)it.getValue();
						current = leftx;
						limit = interval.right;
						if (flag != 0) {
							break;
						}
						if (current >= limit) {
							it = it.getNext();
							continue;
						}
						left = it;
						maxYForBox = Math.max(maxYForBox, interval.yPos);
					}
					for (; it != null; it = it.getNext()) {
						final Interval interval2 = (Interval)it.getValue();
						maxYForBox = Math.max(maxYForBox, interval2.yPos);
						current = rightx;
						limit = interval2.right;
						if (flag != 0) {
							continue scan;
						}
						if (current <= limit) {
							right = it;
							break;
						}
					}
				placement:
					{
						// A fixed box that reaches into the skyline stays where it is; the skyline
						// is raised to its bottom only where it was lower, and higher parts are
						// kept.
						if (this.isFixedNode(this.nodes[boxIdx]) && maxYForBox > top) {
							final int newBottom = top + box.height;
							final Interval newInterval = new Interval(newBottom, leftx, rightx);
							Interval leftInterval = (Interval)left.getValue();
							Interval rightInterval = (Interval)right.getValue();
							// When the box lies within one interval, that interval is split into a
							// left part, the box's part and a right part, and parts of zero width
							// are dropped.
							if (left == right) {
								if (leftInterval.yPos >= newInterval.yPos) {
									break placement;
								}
								if (leftInterval.left == leftx && leftInterval.right == rightx) {
									left.setValue(newInterval);
									if (flag == 0) {
										break placement;
									}
								}
								rightInterval = new Interval(leftInterval.yPos, rightx, leftInterval.right);
								leftInterval.right = leftx;
								right = intervals.addAfter(rightInterval, left);
								intervals.addAfter(newInterval, left);
								if (leftInterval.right == leftInterval.left) {
									intervals.unlink(left);
								}
								if (rightInterval.right != rightInterval.left) {
									break placement;
								}
								intervals.unlink(right);
								if (flag == 0) {
									break placement;
								}
							}
							Interval middleInterval = leftInterval;
							final EdgeBend next = left.getNext();
							if (leftInterval.yPos < newInterval.yPos) {
								intervals.addAfter(middleInterval = new Interval(newBottom, leftx, leftInterval.right), left);
								leftInterval.right = leftx;
							}
							if (rightInterval.yPos < newInterval.yPos) {
								intervals.addBefore(new Interval(newBottom, rightInterval.left, rightx), right);
								rightInterval.left = rightx;
							}
							// Intervals between left and right that are not above the box's bottom
							// are raised to it, and each is merged into the preceding raised
							// interval when both have the same height.
							EdgeBend it2 = next;
							while (true) {
								int value;
								int bound;
								if (it2 != right) {
									final Interval interval3 = (Interval)it2.getValue();
									value = interval3.yPos;
									bound = newBottom;
									if (flag == 0) {
									merge:
										{
											if (value > bound) {
												middleInterval = interval3;
												if (flag == 0) {
													break merge;
												}
											}
											interval3.yPos = newBottom;
											if (middleInterval.yPos == newBottom) {
												intervals.unlink(it2);
												middleInterval.right = interval3.right;
												if (flag != 0) {
													middleInterval = interval3;
												}
											}
											else {
												middleInterval = interval3;
											}
										}
										it2 = it2.getNext();
										if (flag == 0) {
											continue;
										}
										value = leftInterval.right;
										bound = leftInterval.left;
									}
								}
								else {
									value = leftInterval.right;
									bound = leftInterval.left;
								}
								if (value == bound) {
									intervals.unlink(left);
								}
								if (rightInterval.right == rightInterval.left) {
									intervals.unlink(right);
									if (flag != 0) {
										break;
									}
								}
								break placement;
							}
						}
						// A free box only moves toward larger y: it drops to the highest skyline
						// it covers, or keeps its place if already past it. Example: one interval
						// at y=0 from -10 to 110 and a box at x 20..40, y=5, height 10 leave the
						// box at 5 and the skyline as -10..20 at 0, 20..40 at 15 and 40..110 at 0.
						final int newTop = Math.max(top, maxYForBox);
						final int newBottom = newTop + box.height;
						box.y = newTop;
						final Interval newInterval2 = new Interval(newBottom, leftx, rightx);
						Interval leftInterval2 = (Interval)left.getValue();
						Interval rightInterval2 = (Interval)right.getValue();
						if (left == right) {
							if (leftInterval2.left == leftx && leftInterval2.right == rightx) {
								left.setValue(newInterval2);
								if (flag == 0) {
									break placement;
								}
							}
							rightInterval2 = new Interval(leftInterval2.yPos, rightx, leftInterval2.right);
							leftInterval2.right = leftx;
							right = intervals.addAfter(rightInterval2, left);
							intervals.addAfter(newInterval2, left);
							if (leftInterval2.right == leftInterval2.left) {
								intervals.unlink(left);
							}
							if (rightInterval2.right != rightInterval2.left) {
								break placement;
							}
							intervals.unlink(right);
							if (flag == 0) {
								break placement;
							}
						}
						// When the box spans several intervals, the outer two are trimmed to the
						// box edges, every interval between them is removed, and one interval at
						// the new bottom takes their place.
						leftInterval2.right = leftx;
						rightInterval2.left = rightx;
						EdgeBend it2 = left.getNext();
						while (true) {
							if (it2 != right) {
								intervals.unlink(it2);
								it2 = it2.getNext();
								if (flag != 0) {
									break;
								}
								if (flag == 0) {
									continue;
								}
							}
							intervals.addAfter(newInterval2, left);
							break;
						}
						if (leftInterval2.right == leftInterval2.left) {
							intervals.unlink(left);
						}
						if (rightInterval2.right == rightInterval2.left) {
							intervals.unlink(right);
						}
					}
					++boxIdx;
					if (flag != 0) {
						return;
					}
					continue nextBox;
				}
			}
			return;
		}
	}

	private boolean isFixedNode(final Node n) {
		if (this.fixedNodeProvider != null) {
			return this.fixedNodeProvider.getBool(n);
		}
		return false;
	}

	public boolean isCompact() {
		return this.compact;
	}

	public void setCompact(final boolean c) {
		this.compact = c;
	}

	/**
	 * Returns whether inner lies completely within outer; both must have a positive size.
	 */
	static final boolean contains(final Rectangle outer, final Rectangle inner) {
		return outer.width > 0 && outer.height > 0 && inner.width > 0 && inner.height > 0 && inner.x >= outer.x && inner.x + inner.width <= outer.x + outer.width && inner.y >= outer.y && inner.y + inner.height <= outer.y + outer.height;
	}

	/**
	 * Pairs a working box with the NodeRectangle that PlacementSolver receives through getBounds,
	 * so the overlap handler can reach and change the box itself.
	 */
	static class BoxNode implements Placeable
	{

		BoxNode(final Rectangle bounds) {
			this.rectangle = bounds;
			this.nodeRectangle = new NodeRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		public NodeRectangle getBounds() {
			return this.nodeRectangle;
		}

		public Rectangle rectangle;
		private NodeRectangle nodeRectangle;
	}

	/**
	 * A horizontal segment of the skyline at height yPos, reaching from left to right.
	 */
	static class Interval
	{
		Interval(final int yPos, final int left, final int right) {
			this.yPos = yPos;
			this.left = left;
			this.right = right;
		}

		@Override
		public String toString() {
			return "y=" + this.yPos + " x1=" + this.left + " x2=" + this.right;
		}

		int yPos;
		int left;
		int right;
	}

	/**
	 * Orders boxes for the sweeps by the y of their centers, with ties going to the higher index
	 * first. When exactly one of two boxes is fixed and their x ranges overlap or touch, the fixed
	 * box comes first unless the free one lies wholly above it, so free boxes are pushed past
	 * fixed ones.
	 */
	final class NodeOrder implements Comparator, ArraySorter.Ordering
	{
		@Override
		public int compare(final Object o1, final Object o2) {
			final Node a = (Node)o1;
			final Rectangle r1 = ShuffleLayouter.this.rectangles[a.index()];
			final Node b = (Node)o2;
			final Rectangle r2 = ShuffleLayouter.this.rectangles[b.index()];
			final boolean fixedA = ShuffleLayouter.this.isFixedNode(a);
			if (fixedA != ShuffleLayouter.this.isFixedNode(b) && r1.x <= r2.x + r2.width && r1.x + r1.width >= r2.x) {
				if (fixedA) {
					return (r2.y + r2.height < r1.y) ? 1 : -1;
				}
				return (r1.y + r1.height < r2.y) ? -1 : 1;
			}
			final int primary = ArraySorter.compareDoubles(r1.y + r1.height * 0.5, r2.y + r2.height * 0.5);
			if (primary != 0) {
				return primary;
			}
			return ArraySorter.compareInts(((Node)o2).index(), ((Node)o1).index());
		}
	}

	static {
		MINIMAL_DISTANCE_KEY = "y.layout.organic.ShuffleLayouter.MINIMAL_DISTANCE_DPKEY";
		FIXED_NODE_KEY = "y.layout.organic.ShuffleLayouter.FIXED_NODE_DPKEY";
	}
}
