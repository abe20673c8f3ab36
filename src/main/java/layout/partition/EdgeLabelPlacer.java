/*
 * Chooses the sides and attachment points where registered edges leave and enter a node, places
 * their labels, and records the space that routes and labels take up. Edges are queued with
 * register and grouped per source node by assignSides, which files each end whose placement is not
 * set into a first, middle or last slot on its side. layoutLabels then visits nodes layer by
 * layer. For each node it assigns end points from those slots, runs LabelSpacing.placeLabels, and
 * adds each route and its labels into four per-side BorderLine bounds. Placements come from
 * getPrimaryPlacement and getSecondaryPlacement, which may also write anchors onto the graph.
 * shiftLabelPoints later adds the source node's location back onto the bend points of marked
 * edges.
 */
package layout.partition;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.BorderLine;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Segment;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.EdgePathState;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.labeling.PortCost;
import dalrarel.graph.util.ArraySorter;
import dalrarel.core.util.ElementFilter;

class EdgeLabelPlacer {
   /**
    * Registered edges, in the order register added them; attachAll, assignSides, layoutLabels
    * (through the groups), shiftLabelPoints and assignDefaultPlacements all work from this list.
    */
   private EdgeList edges;
   /**
    * Fallback label size for edges without LayoutSettings; the providers in layoutLabels read the
    * field when they are called, so a setter call before layoutLabels takes effect there.
    */
   private double defaultLabelWidth = 15.0D;
   private double defaultLabelHeight = 10.0D;
   /**
    * Passed to PortCost.getX, getY and getSide, so candidate coordinates and sides are read in
    * this orientation.
    */
   private byte orientation;
   /**
    * Node to EdgeGroup, filled lazily by groupFor; nothing in this class removes entries, so
    * groups persist across calls.
    */
   private Map groups = new HashMap();

   public EdgeLabelPlacer(byte orientation) {
      this.edges = new EdgeList();
      this.orientation = orientation;
   }

   /**
    * Registers only the self-loop edges of the graph, walking its edge cursor once.
    */
   public void registerAll(LayoutGraph graph) {
      int flag = LayoutFlags.flag;
      EdgeCursor cursor = graph.edgeCursor();

      while(cursor.ok()) {
         Edge edge = cursor.edge();
         if (edge.isSelfLoop()) {
            this.register(graph, edge);
         }

         cursor.next();
         if (flag != 0) {
            break;
         }
      }

   }

   /**
    * Adds the edge and clears its mark, so a registered edge starts unmarked until attach marks it
    * again.
    */
   public void register(LayoutGraph graph, Edge edge) {
      if (graph.isMarked(edge)) {
         graph.unmark(edge);
      }

      this.edges.add(edge);
   }

   /**
    * Marks the edge if it is not already marked; shiftLabelPoints only moves the points of marked
    * edges.
    */
   public void attach(LayoutGraph graph, Edge edge) {
      if (!graph.isMarked(edge)) {
         graph.mark(edge);
      }

   }

   /**
    * Calls attach on every registered edge, so all of them are marked afterwards.
    */
   public void attachAll(LayoutGraph graph) {
      int flag = LayoutFlags.flag;
      EdgeBend cell = this.edges.firstCell();

      while(cell != null) {
         this.attach(graph, (Edge)cell.getElement());
         cell = cell.next();
         if (flag != 0) {
            break;
         }
      }

   }

   /**
    * Returns the node's group, creating it on first request with a LabelContext built from the
    * node, the graph and LabelDefaults.defaults(graph); later calls return the same instance.
    */
   public EdgeGroup groupFor(LayoutGraph graph, Node node) {
      EdgeGroup group;
      if ((group = (EdgeGroup)this.groups.get(node)) == null) {
         group = new EdgeGroup(new LabelContext(node, graph, LabelDefaults.defaults(graph)));
         this.groups.put(node, group);
      }

      return group;
   }

   /**
    * True only after groupFor has run for the node; layoutLabels checks this so that it does not
    * create empty groups for nodes that assignSides never saw.
    */
   public boolean hasGroup(Node node) {
      return this.groups.containsKey(node);
   }

   /**
    * For each registered edge, adds it to its source node's group and, for each end whose
    * placement is not set, adds it to the first, middle or last slot of that end's side. The slot
    * choice depends on how far the target side is rotated from the source side. layoutLabels picks
    * slots with the same mapping, so the two must change together.
    */
   public void assignSides(LayoutGraph graph, LabelLookup lookup) {
      int flag = LayoutFlags.flag;
      EdgeBend cell = this.edges.firstCell();

      while(cell != null) {
         Edge edge = (Edge)cell.getElement();
         boolean marked;
         // The edge is marked while its placements are computed, and its previous mark state is
         // restored at the bottom of the loop, so callers see the same marks afterwards.
         if (!(marked = graph.isMarked(edge))) {
            graph.mark(edge);
         }

         EdgeGroup group = this.groupFor(graph, edge.getSource());
         group.add(edge);
         LabelPosition source = this.getPrimaryPlacement(graph, lookup, edge);
         LabelPosition target = this.getSecondaryPlacement(graph, lookup, edge);
         // An end is free when its placement is not set; if both ends are set, the edge joins the
         // group but no slot.
         boolean sourceFree = !source.isSet();
         boolean targetFree = !target.isSet();
         int sourceSide = MathUtil.rotate(source.getSide(), 2);
         int targetSide = MathUtil.rotate(target.getSide(), 0);
         // Addition binds tighter than the mask, so this is (4 + targetSide - sourceSide) & 3,
         // always 0 to 3. Example: source side 1 and target side 3 give 6 & 3 = 2; source side 3
         // and target side 0 give 1 & 3 = 1.
         int sideDelta = 4 + targetSide - sourceSide & 3;
         if (sourceFree || targetFree) {
            if (sourceFree) {
               // Source end: a delta of 0 goes to first, 3 to middle, and 1 or 2 to last on the
               // source side.
               switch(sideDelta) {
                  case 0:
                     group.first(sourceSide).add(edge);
                     if (flag == 0) {
                        break;
                     }
                     // fall through
                  case 3:
                     group.middle(sourceSide).add(edge);
                     if (flag == 0) {
                        break;
                     }
                     // fall through
                  case 1:
                  case 2:
                     group.last(sourceSide).add(edge);
                     break;
                  default:
                     break;
               }
            }

            if (targetFree) {
               // Target end: a delta of 0 goes to first, 1 or 2 to middle, and 3 to last on the
               // target side; the middle and last choices are swapped compared with the source
               // end.
               switch(sideDelta) {
                  case 0:
                     group.first(targetSide).add(edge);
                     if (flag == 0) {
                        break;
                     }
                     // fall through
                  case 1:
                  case 2:
                     group.middle(targetSide).add(edge);
                     if (flag == 0) {
                        break;
                     }
                     // fall through
                  case 3:
                     group.last(targetSide).add(edge);
                     break;
                  default:
                     break;
               }
            }
         }

         if (!marked) {
            graph.unmark(edge);
         }

         cell = cell.next();
         if (flag != 0) {
            break;
         }
      }

   }

   /**
    * Places labels node by node: for every node in labelGroups that has a group, it sorts the
    * group and gives free ends a point from their slots, then calls placeLabels with the node's
    * bounds. It then adds every route segment and label box to those bounds. The work is done with
    * the node moved to the origin, and the location is restored per node.
    */
   public void layoutLabels(final LayoutGraph graph, Layers labelGroups, final LabelLookup ldp) {
      int flag = LayoutFlags.flag;
      // Each provider reads the edge's settings through ldp. When there are none, the height
      // provider returns defaultLabelHeight, offset returns 0, aligned returns false, and the
      // width, distance and port-cost providers return defaultLabelWidth. The port-cost provider
      // reads the node's alignment rather than edge settings.
      final ElementFilter primaryProvider = new ElementFilter() {
         public Object get(Object element) {
            return EdgeLabelPlacer.this.getPrimaryPlacement(graph, ldp, (Edge)element);
         }
      };
      final ElementFilter secondaryProvider = new ElementFilter() {
         public Object get(Object element) {
            return EdgeLabelPlacer.this.getSecondaryPlacement(graph, ldp, (Edge)element);
         }
      };
      final ElementFilter widthProvider = new ElementFilter() {
         public double getDouble(Object element) {
            LayoutSettings settings;
            return (settings = ldp.infoOf((Edge)element).getSettings()) != null ? settings.getWidth() : EdgeLabelPlacer.this.defaultLabelWidth;
         }
      };
      final ElementFilter distanceProvider = new ElementFilter() {
         public double getDouble(Object element) {
            LayoutSettings settings;
            return (settings = ldp.infoOf((Edge)element).getSettings()) != null ? settings.getDistance() : EdgeLabelPlacer.this.defaultLabelWidth;
         }
      };
      final ElementFilter heightProvider = new ElementFilter() {
         public double getDouble(Object element) {
            LayoutSettings settings;
            return (settings = ldp.infoOf((Edge)element).getSettings()) != null ? settings.getHeight() : EdgeLabelPlacer.this.defaultLabelHeight;
         }
      };
      final ElementFilter portCostProvider = new ElementFilter() {
         public double getDouble(Object element) {
            AlignmentSettings alignment;
            return (alignment = ldp.positionsOf((Node)element).getAlignment()) != null ? alignment.getWidth() : EdgeLabelPlacer.this.defaultLabelWidth;
         }
      };
      final ElementFilter alignedProvider = new ElementFilter() {
         public boolean getBool(Object element) {
            LayoutSettings settings;
            return (settings = ldp.infoOf((Edge)element).getSettings()) != null && settings.getFlags().getValue() != 0;
         }
      };
      final ElementFilter offsetProvider = new ElementFilter() {
         public double getDouble(Object element) {
            LayoutSettings settings;
            return (settings = ldp.infoOf((Edge)element).getSettings()) == null ? 0.0D : settings.getOffset();
         }
      };
      // The providers stay on the graph only for this call; the finally block removes every key
      // even if placement throws.
      graph.addDataProvider(LabelSpacing.LABEL_HEIGHT, heightProvider);
      graph.addDataProvider(LabelSpacing.LABEL_DISTANCE, distanceProvider);
      graph.addDataProvider(LabelSpacing.PORT_COST, portCostProvider);
      graph.addDataProvider(LabelSpacing.LABEL_WIDTH, widthProvider);
      graph.addDataProvider(LabelSpacing.ALIGNED, alignedProvider);
      graph.addDataProvider(LabelSpacing.OFFSET, offsetProvider);

      try {
         // Shared by all nodes; each node resets all four entries before use, either from its
         // positions or to null.
         BorderLine[] bounds = new BorderLine[4];
         LabelSpacing spacing = new LabelSpacing(this.defaultLabelWidth, this.defaultLabelHeight);
         EdgeOrderComparator comparator = new EdgeOrderComparator(graph, ldp);
         int groupIndex = 0;

         // Visits layer indices 0 to size - 1; within a layer, the list is walked cell by cell
         // until it ends, and then the next index is taken.
         groupLoop:
         while(true) {
            int state = groupIndex;

            stateLoop:
            while(state < labelGroups.size()) {
               // Elements of a layer's list are treated as Nodes.
               EdgeBend nodeCell = labelGroups.get(groupIndex).getEdges().firstCell();

               while(true) {
                  if (nodeCell != null) {
                     Node node = (Node)nodeCell.getElement();
                     NodeLayout nodeLayout = graph.getNodeLayout((Object)node);
                     // Nodes without a group are skipped without touching their location.
                     state = this.hasGroup(node) ? 1 : 0;
                     if (flag != 0) {
                        break;
                     }

                     nodeDone:
                     {
                        if (state != 0) {
                           EdgeGroup group = this.groupFor(graph, node);
                           // Sorting by EdgeOrderComparator fixes the order in which edges take
                           // slot points and reach placeLabels.
                           group.getEdges().sort(comparator);
                           // Empty groups are skipped, so the node is neither moved nor given
                           // bounds.
                           if (group.getEdges().size() >= 1) {
                              double x = nodeLayout.getX();
                              double y = nodeLayout.getY();
                              // work relative to the node's origin, restored below
                              nodeLayout.setLocation(0.0D, 0.0D);
                              LabelPositions positions = ldp.positionsOf(node);

                              boundsReady:
                              {
                                 // Bounds are built from the node's positions only when it has no
                                 // label positions; when it does, all four entries are set to null
                                 // and each addSegment and addBoxSegments call skips them.
                                 if (positions.getCount() == 0) {
                                    int side = 0;
                                    do {
                                       if (side >= 4) {
                                          break boundsReady;
                                       }

                                       bounds[side] = positions.boundsAt(side, nodeLayout);
                                       ++side;
                                       if (flag != 0) {
                                          break nodeDone;
                                       }
                                    } while(flag == 0);
                                 }

                                 int side = 0;
                                 while(side < 4) {
                                    bounds[side] = null;
                                    ++side;
                                    if (flag != 0) {
                                       break nodeDone;
                                    }

                                    if (flag != 0) {
                                       break;
                                    }
                                 }
                              }

                              EdgeBend edgeCell = group.firstCell();
                              while(edgeCell != null) {
                                 Edge edge = (Edge)edgeCell.getElement();
                                 // The prior mark is kept in marked and restored after the points
                                 // are set, as in assignSides.
                                 int marked = graph.isMarked(edge) ? 1 : 0;
                                 state = marked;
                                 if (flag != 0) {
                                    continue stateLoop;
                                 }

                                 if (state == 0) {
                                    graph.mark(edge);
                                 }

                                 LabelPosition source = this.getPrimaryPlacement(graph, ldp, edge);
                                 LabelPosition target = this.getSecondaryPlacement(graph, ldp, edge);
                                 int sourceSide = MathUtil.rotate(source.getSide(), 2);
                                 int targetSide = MathUtil.rotate(target.getSide(), 0);
                                 Point2 sourcePoint = null;
                                 Point2 targetPoint = null;
                                 int sideDelta = 4 + targetSide - sourceSide & 3;
                                 if (!source.isSet()) {
                                    // The mapping matches assignSides, so each free end reads its
                                    // point from the same slot it was added to: source 0 to first,
                                    // 1 or 2 to last, 3 to middle.
                                    switch(sideDelta) {
                                       case 0: {
                                          Slot slot = group.first(sourceSide);
                                          sourcePoint = slot.point(slot.getOffset(), 0.0D);
                                          break;
                                       }
                                       case 1:
                                       case 2: {
                                          Slot slot = group.last(sourceSide);
                                          sourcePoint = slot.point(slot.getOffset(), 0.0D);
                                          break;
                                       }
                                       case 3: {
                                          Slot slot = group.middle(sourceSide);
                                          sourcePoint = slot.point(slot.getOffset(), 0.0D);
                                          break;
                                       }
                                       default:
                                          break;
                                    }

                                    // The mask limits sideDelta to 0 to 3, so one case always
                                    // matches and a slot point is set here.
                                    graph.setSourcePoint(edge, sourcePoint);
                                 }

                                 if (!target.isSet()) {
                                    // Target mapping matches assignSides: 0 to first, 1 or 2 to
                                    // middle, 3 to last.
                                    switch(sideDelta) {
                                       case 0: {
                                          Slot slot = group.first(targetSide);
                                          targetPoint = slot.point(slot.getOffset(), 0.0D);
                                          break;
                                       }
                                       case 1:
                                       case 2: {
                                          Slot slot = group.middle(targetSide);
                                          targetPoint = slot.point(slot.getOffset(), 0.0D);
                                          break;
                                       }
                                       case 3: {
                                          Slot slot = group.last(targetSide);
                                          targetPoint = slot.point(slot.getOffset(), 0.0D);
                                          break;
                                       }
                                       default:
                                          break;
                                    }

                                    graph.setTargetPoint(edge, targetPoint);
                                 }

                                 if (marked == 0) {
                                    graph.unmark(edge);
                                 }

                                 edgeCell = edgeCell.next();
                                 if (flag != 0) {
                                    break;
                                 }
                              }

                              // Labels are placed with the bounds as they stand before this node's
                              // routes are added; the route loop below then adds to them.
                              spacing.placeLabels(graph, node, group.firstCell(), primaryProvider, secondaryProvider, bounds);
                              EdgeBend routeCell = group.firstCell();

                              // Each route is walked from its source point through each bend point
                              // to its target point, adding one segment per consecutive pair, so n
                              // bends give n + 1 segments.
                              while(routeCell != null) {
                                 Edge edge = (Edge)routeCell.getElement();
                                 EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
                                 Point2 previous = graph.getSourcePoint(edge);
                                 state = 0;
                                 if (flag != 0) {
                                    continue stateLoop;
                                 }

                                 int pointIndex = state;
                                 while(true) {
                                    if (pointIndex < edgeLayout.pointCount()) {
                                       Point2 point = edgeLayout.getPoint(pointIndex);
                                       addSegment(bounds, previous, point);
                                       previous = point;
                                       ++pointIndex;
                                       if (flag != 0) {
                                          break;
                                       }

                                       if (flag == 0) {
                                          continue;
                                       }
                                    }

                                    addSegment(bounds, previous, graph.getTargetPoint(edge));
                                    // After the route, the label boxes along its inner segments
                                    // are added as well.
                                    addLabelSegments(bounds, graph, edge, ldp);
                                    routeCell = routeCell.next();
                                    break;
                                 }

                                 if (flag != 0) {
                                    break;
                                 }
                              }

                              // Puts the node back where it was before the origin-relative work.
                              nodeLayout.setLocation(x, y);
                           }
                        }

                        nodeCell = nodeCell.next();
                     }

                     if (flag == 0) {
                        continue;
                     }
                  }

                  ++groupIndex;
                  if (flag != 0) {
                     return;
                  }

                  continue groupLoop;
               }
            }

            return;
         }
      } finally {
         // Removal mirrors the six addDataProvider calls; a key added above but not removed here
         // would stay on the graph.
         graph.removeDataProvider(LabelSpacing.LABEL_HEIGHT);
         graph.removeDataProvider(LabelSpacing.LABEL_DISTANCE);
         graph.removeDataProvider(LabelSpacing.PORT_COST);
         graph.removeDataProvider(LabelSpacing.LABEL_WIDTH);
         graph.removeDataProvider(LabelSpacing.ALIGNED);
         graph.removeDataProvider(LabelSpacing.OFFSET);
      }
   }

   /**
    * Adds the space a segment takes up to the bounds, skipping null entries. Index 0 takes
    * x-ranges at the low y and 2 at the high y; 3 takes y-ranges at the low x and 1 at the high x.
    * Diagonal segments go in as sloped BorderLines instead.
    */
   private static void addSegment(BorderLine[] bounds, Point2 start, Point2 end) {
      int flag = LayoutFlags.flag;
      // axis-parallel segment
      if (start.x == end.x || start.y == end.y) {
         double minX = Math.min(start.x, end.x);
         double maxX = Math.max(start.x, end.x);
         double minY = Math.min(start.y, end.y);
         double maxY = Math.max(start.y, end.y);
         // Wider than tall counts as horizontal. From (0,5) to (10,5), the x-range 0 to 10 at y 5
         // goes to entries 0 and 2. A zero-length segment fails the test and is treated as
         // vertical.
         if (maxX - minX > maxY - minY) {
            if (bounds[0] != null) {
               bounds[0].addRange(minX, maxX, minY);
            }

            if (bounds[2] == null) {
               return;
            }

            bounds[2].addBand(minX, maxX, maxY);
            if (flag == 0) {
               return;
            }
         }

         // Vertical case: the y-range goes to entry 3 at minX and to entry 1 at maxX.
         if (bounds[3] != null) {
            bounds[3].addRange(minY, maxY, minX);
         }

         if (bounds[1] == null) {
            return;
         }

         bounds[1].addBand(minY, maxY, maxX);
         if (flag == 0) {
            return;
         }
      }

      // Diagonal case: the line is ordered by x for entries 0 and 2. From (4,8) to (1,2), it runs
      // from x 1 to 4 with y going from 2 to 8.
      boolean startLeft = start.x < end.x;
      double fromX = startLeft ? start.x : end.x;
      double toX = startLeft ? end.x : start.x;
      double fromXy = startLeft ? start.y : end.y;
      double toXy = startLeft ? end.y : start.y;
      BorderLine horizontal = new BorderLine(fromX, toX, fromXy, toXy);
      if (bounds[0] != null) {
         bounds[0].addInterval(horizontal);
      }

      if (bounds[2] != null) {
         bounds[2].addSpan(horizontal);
      }

      // It is ordered again by y for entries 3 and 1; for the same example, y runs from 2 to 8
      // with x going from 1 to 4.
      boolean startAbove = start.y < end.y;
      double fromY = startAbove ? start.y : end.y;
      double toY = startAbove ? end.y : start.y;
      double fromYx = startAbove ? start.x : end.x;
      double toYx = startAbove ? end.x : start.x;
      BorderLine vertical = new BorderLine(fromY, toY, fromYx, toYx);
      if (bounds[3] != null) {
         bounds[3].addInterval(vertical);
      }

      if (bounds[1] != null) {
         bounds[1].addSpan(vertical);
      }

   }

   /**
    * For each label style the router gives for the edge, picks one inner route segment and adds
    * the label's box beside it. The first and last segments are never used, so a route with fewer
    * than three segments adds nothing. A null style array adds nothing.
    */
   private static void addLabelSegments(BorderLine[] bounds, LayoutGraph graph, Edge edge, LabelLookup lookup) {
      int flag = LayoutFlags.flag;
      EdgePath route = graph.getRoute(edge);
      PortRouter router = PortRouter.forGraph((GraphFlags)graph);
      LabelStyle[] styles = router.stylesOf(graph, edge);
      if (styles != null) {
         int styleIndex = 0;

         styleLoop:
         while(true) {
            int state = styleIndex;

            stateLoop:
            while(state < styles.length) {
               LabelStyle style = styles[styleIndex];
               EdgePathState pathState = style.getPathState();
               boolean reversed = router.isReversed(edge, route, lookup);
               // Unlocked, unfixed styles scan backwards from the second-to-last segment and use
               // the last match; locked or fixed styles scan forwards from segment 1 and use the
               // first match.
               if (!pathState.isLocked() && !pathState.isFixed()) {
                  // last matching inner segment
                  int segmentIndex = route.segmentCount() - 2;
                  do {
                     if (segmentIndex <= 0) {
                        break;
                     }

                     Segment segment = route.segment(segmentIndex);
                     state = segment.isHorizontal() ? 1 : 0;
                     if (flag != 0) {
                        continue stateLoop;
                     }

                     // A segment matches when it is horizontal on a reversed edge or vertical on a
                     // non-reversed one; only the first match in scan order is used.
                     if (state != 0 && reversed || segment.isVertical() && !reversed) {
                        addEdgeSegments(bounds, style, pathState, segment);
                        if (flag == 0) {
                           break;
                        }
                     }

                     --segmentIndex;
                  } while(flag == 0);
               } else {
                  // first matching inner segment
                  for(int segmentIndex = 1; segmentIndex < route.segmentCount() - 1; ++segmentIndex) {
                     Segment segment = route.segment(segmentIndex);
                     state = segment.isHorizontal() ? 1 : 0;
                     if (flag != 0) {
                        continue stateLoop;
                     }

                     if (state != 0 && reversed || segment.isVertical() && !reversed) {
                        addEdgeSegments(bounds, style, pathState, segment);
                        if (flag == 0) {
                           break;
                        }
                     }
                  }
               }

               ++styleIndex;
               if (flag != 0) {
                  return;
               }

               continue styleLoop;
            }

            return;
         }
      }
   }

   /**
    * Adds a label box next to one segment, with the box's position set by the path state and the
    * segment's direction. Horizontal segments use the style width as the box thickness, and
    * vertical ones use the style height. A null segment adds nothing.
    */
   private static void addEdgeSegments(BorderLine[] bounds, LabelStyle style, EdgePathState pathState, Segment segment) {
      int flag = LayoutFlags.flag;
      if (segment == null) {
         return;
      }

      Point2 start = segment.getStart();
      Point2 end = segment.getEnd();
      boolean startLeft = start.getX() < end.getX();
      boolean startAbove = start.getY() < end.getY();
      // Outside: the box is centered on the segment line and anchored at its left end (horizontal)
      // or top end (vertical), whichever way the segment runs. For example, a segment from (20,10)
      // to (0,10) with width 6 gives a box at x 0, from y 7 to 13, of length 20.
      if (pathState.isOutside()) {
         if (segment.isHorizontal()) {
            double width = style.getWidth();
            double length = Math.abs(segment.getDx());
            if (startLeft) {
               addBoxSegments(bounds, start.getX(), start.getY() - width * 0.5D, length, width);
               if (flag == 0) {
                  return;
               }
            }

            addBoxSegments(bounds, end.getX(), end.getY() - width * 0.5D, length, width);
            if (flag == 0) {
               return;
            }
         }

         // Vertical outside box: the style height is used as the width across the line, and the
         // box starts at the top end.
         double height = style.getHeight();
         double length = Math.abs(segment.getDy());
         if (startAbove) {
            addBoxSegments(bounds, start.getX() - height * 0.5D, start.getY(), height, length);
            if (flag == 0) {
               return;
            }
         }

         addBoxSegments(bounds, end.getX() - height * 0.5D, end.getY(), height, length);
         if (flag == 0) {
            return;
         }
      }

      // Negative margins count as zero, so the thickness never drops below the style size.
      double margin = Math.max(0.0D, pathState.getMargin());
      if (segment.isHorizontal()) {
         double thickness = style.getWidth() + margin;
         double length = Math.abs(segment.getDx());
         // Inside on a horizontal segment: left to right puts the box on the low-y side of the
         // line, right to left on the high-y side. For example, (0,10) to (20,10) with width 6 and
         // margin 2 gives a box spanning y 2 to 10.
         if (pathState.isInside()) {
            if (startLeft) {
               addBoxSegments(bounds, start.getX(), start.getY() - thickness, length, thickness);
               if (flag == 0) {
                  return;
               }
            }

            addBoxSegments(bounds, end.getX(), end.getY(), length, thickness);
            if (flag == 0) {
               return;
            }
         }

         // Otherwise the sides are swapped: left to right goes to the high-y side, right to left
         // to the low-y side.
         if (startLeft) {
            addBoxSegments(bounds, start.getX(), start.getY(), length, thickness);
            if (flag == 0) {
               return;
            }
         }

         addBoxSegments(bounds, end.getX(), end.getY() - thickness, length, thickness);
         if (flag == 0) {
            return;
         }
      }

      double length = Math.abs(segment.getDy());
      double thickness = style.getHeight() + margin;
      // Inside on a vertical segment: top to bottom puts the box on the high-x side, bottom to top
      // on the low-x side.
      if (pathState.isInside()) {
         if (startAbove) {
            addBoxSegments(bounds, start.getX(), start.getY(), thickness, length);
            if (flag == 0) {
               return;
            }
         }

         addBoxSegments(bounds, end.getX() - thickness, end.getY(), thickness, length);
         if (flag == 0) {
            return;
         }
      }

      // With isWide set, the sides are the opposite of the inside case; a vertical segment that is
      // neither inside nor wide adds no box.
      if (pathState.isWide()) {
         if (startAbove) {
            addBoxSegments(bounds, start.getX() - thickness, start.getY(), thickness, length);
            if (flag == 0) {
               return;
            }
         }

         addBoxSegments(bounds, end.getX(), end.getY(), thickness, length);
      }

   }

   /**
    * Adds the four edges of an axis-aligned box to the matching bounds: the low-y edge to entry 0,
    * the high-x edge to entry 1, the high-y edge to entry 2 and the low-x edge to entry 3. Null
    * entries are skipped.
    */
   private static void addBoxSegments(BorderLine[] bounds, double x, double y, double width, double height) {
      if (bounds[0] != null) {
         bounds[0].addRange(x, x + width, y);
      }

      if (bounds[1] != null) {
         bounds[1].addBand(y, y + height, x + width);
      }

      if (bounds[2] != null) {
         bounds[2].addBand(x, x + width, y + height);
      }

      if (bounds[3] != null) {
         bounds[3].addRange(y, y + height, x);
      }

   }

   /**
    * Adds the source node's current x and y to every bend point of each registered, marked edge.
    * This turns bend points that were set relative to the node's origin into graph coordinates.
    * Unmarked edges are left unchanged, and calling this twice would shift the points twice.
    */
   public void shiftLabelPoints(LayoutGraph graph, Layers labelGroups, LabelLookup lookup) {
      int flag = LayoutFlags.flag;
      EdgeBend cell = this.edges.firstCell();

      while(cell != null) {
         Edge edge = (Edge)cell.getElement();
         if (graph.isMarked(edge)) {
            EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
            NodeLayout sourceLayout;
            double x = (sourceLayout = graph.getNodeLayout((Object)edge.getSource())).getX();
            double y = sourceLayout.getY();

            for(int i = 0; i < edgeLayout.pointCount(); ++i) {
               Point2 point = edgeLayout.getPoint(i);
               edgeLayout.setPoint(i, point.x + x, point.y + y);
               if (flag != 0) {
                  break;
               }

               if (flag != 0) {
                  break;
               }
            }
         }

         cell = cell.next();
         if (flag != 0) {
            break;
         }
      }

   }

   /**
    * Returns the source-end placement: the stored primary placement, or else one computed from the
    * candidates. If that is missing or unknown, a side is derived from the other end: 8 when that
    * end is missing, unknown, centered or end, and 2 when it is start or middle. The set flag is
    * kept from the first result, and is false when there is none. If the other end matches none of
    * these, the first result is returned unchanged. Computing a placement can set an anchor on the
    * graph.
    */
   final LabelPosition getPrimaryPlacement(LayoutGraph graph, LabelLookup lookup, Edge edge) {
      EdgeLabelInfo info = lookup.infoOf(edge);
      LabelPosition position = info.getPrimary() != null ? info.getPrimary() : this.computePlacement(edge, info, graph, true);
      if (position == null || position.isUnknown()) {
         boolean set = position != null && position.isSet();
         LabelPosition other = info.getSecondary() != null ? info.getSecondary() : this.computePlacement(edge, info, graph, false);
         if (other == null || other.isUnknown()) {
            return LabelPosition.of((byte)8, set);
         }

         if (other.isCentered()) {
            return LabelPosition.of((byte)8, set);
         }

         if (other.isStart()) {
            return LabelPosition.of((byte)2, set);
         }

         if (other.isEnd()) {
            return LabelPosition.of((byte)8, set);
         }

         if (other.isMiddle()) {
            return LabelPosition.of((byte)2, set);
         }
      }

      return position;
   }

   /**
    * Picks the cheapest PortCost candidate for one end, or returns null when there are none. A
    * later candidate replaces the current best if it is cheaper, or if it has the same cost and is
    * valid while the best is not. For example, costs 3 (invalid), 3 (valid) and 2 (invalid) keep
    * the last one. Candidates with a NaN cost never replace an existing best.
    */
   LabelPosition computePlacement(Edge edge, EdgeLabelInfo info, LayoutGraph graph, boolean primary) {
      int flag = LayoutFlags.flag;
      Collection candidates = primary ? info.getPrimaryCandidates() : info.getSecondaryCandidates();
      if (candidates != null && !candidates.isEmpty()) {
         PortCost best = null;
         Iterator iterator = candidates.iterator();
         PortCost chosen;

         while(true) {
            if (iterator.hasNext()) {
               PortCost candidate = (PortCost)iterator.next();
               chosen = best;
               if (flag != 0) {
                  break;
               }

               if (chosen != null && !(candidate.getCost() < best.getCost()) && (candidate.getCost() != best.getCost() || !candidate.isValid() || best.isValid())) {
                  continue;
               }

               best = candidate;
               if (flag == 0) {
                  continue;
               }
            }

            chosen = best;
            break;
         }

         // Only a valid winner writes an anchor: the source anchor for the primary end, the target
         // anchor otherwise. In both cases the returned position carries the winner's side and
         // validity.
         if (chosen.isValid()) {
            double x = best.getX(this.orientation);
            double y = best.getY(this.orientation);
            if (primary) {
               graph.setSourceAnchor(edge, new Point2(x, y));
               if (flag == 0) {
                  return LabelPosition.of((byte)best.getSide(this.orientation), best.isValid());
               }
            }

            graph.setTargetAnchor(edge, new Point2(x, y));
         }

         return LabelPosition.of((byte)best.getSide(this.orientation), best.isValid());
      } else {
         return null;
      }
   }

   /**
    * Mirror of getPrimaryPlacement for the target end, with different fallback sides: 1 when the
    * other end is missing, unknown, start or middle, and 4 when it is centered or end.
    */
   final LabelPosition getSecondaryPlacement(LayoutGraph graph, LabelLookup lookup, Edge edge) {
      EdgeLabelInfo info = lookup.infoOf(edge);
      LabelPosition position = info.getSecondary() != null ? info.getSecondary() : this.computePlacement(edge, info, graph, false);
      if (position == null || position.isUnknown()) {
         boolean set = position != null && position.isSet();
         LabelPosition other = info.getPrimary() != null ? info.getPrimary() : this.computePlacement(edge, info, graph, true);
         if (other == null || other.isUnknown()) {
            return LabelPosition.of((byte)1, set);
         }

         if (other.isCentered()) {
            return LabelPosition.of((byte)4, set);
         }

         if (other.isStart()) {
            return LabelPosition.of((byte)1, set);
         }

         if (other.isEnd()) {
            return LabelPosition.of((byte)4, set);
         }

         if (other.isMiddle()) {
            return LabelPosition.of((byte)1, set);
         }
      }

      return position;
   }

   public void setDefaultLabelWidth(double width) {
      this.defaultLabelWidth = width;
   }

   public double getDefaultLabelHeight() {
      return this.defaultLabelHeight;
   }

   public void setDefaultLabelHeight(double height) {
      this.defaultLabelHeight = height;
   }

   /**
    * For each registered edge, passes a default side to the visitor for any end whose stored
    * placement is missing or unknown: side 2 for the source end, side 1 for the target end. Ends
    * that already have a known placement are not passed on.
    */
   void assignDefaultPlacements(LabelLookup lookup, LayoutFlags.PlacementVisitor visitor) {
      int flag = LayoutFlags.flag;
      LabelPosition sourceDefault = LabelPosition.ofSide((byte)2);
      LabelPosition targetDefault = LabelPosition.ofSide((byte)1);
      EdgeCursor cursor = this.edges.cursor();

      while(cursor.ok()) {
         Edge edge = cursor.edge();
         EdgeLabelInfo info;
         if ((info = lookup.infoOf(edge)).getPrimary() == null || info.getPrimary().isUnknown()) {
            visitor.place(edge, true, sourceDefault);
         }

         if (info.getSecondary() == null || info.getSecondary().isUnknown()) {
            visitor.place(edge, false, targetDefault);
         }

         cursor.next();
         if (flag != 0) {
            break;
         }
      }

   }

   /**
    * Orders a node's edges by how far the target side is rotated from the source side, using the
    * same sides and delta as assignSides. Computing the placements here may also set anchors, as
    * getPrimaryPlacement can.
    */
   final class EdgeOrderComparator implements Comparator {
      LayoutGraph graph;
      LabelLookup labeler;
      /**
       * Rank by delta: only a delta of 2 gets rank 1, so those edges sort apart from deltas 0, 1
       * and 3, which share rank 0.
       */
      final int[] rankTable = new int[]{0, 0, 1, 0};

      EdgeOrderComparator(LayoutGraph graph, LabelLookup labeler) {
         this.graph = graph;
         this.labeler = labeler;
      }

      public int compare(Object first, Object second) {
         LabelPosition firstSource = EdgeLabelPlacer.this.getPrimaryPlacement(this.graph, this.labeler, (Edge)first);
         LabelPosition secondSource = EdgeLabelPlacer.this.getPrimaryPlacement(this.graph, this.labeler, (Edge)second);
         LabelPosition firstTarget = EdgeLabelPlacer.this.getSecondaryPlacement(this.graph, this.labeler, (Edge)first);
         LabelPosition secondTarget = EdgeLabelPlacer.this.getSecondaryPlacement(this.graph, this.labeler, (Edge)second);
         int firstSourceSide = MathUtil.rotate(firstSource.getSide(), 2);
         int secondSourceSide = MathUtil.rotate(secondSource.getSide(), 2);
         int firstTargetSide = MathUtil.rotate(firstTarget.getSide(), 0);
         int secondTargetSide = MathUtil.rotate(secondTarget.getSide(), 0);
         int firstDelta = 4 + firstTargetSide - firstSourceSide & 3;
         int secondDelta = 4 + secondTargetSide - secondSourceSide & 3;
         if (firstDelta == 2 && secondDelta == 2) {
            // When both deltas are 2, the edges are compared on the smaller of their two sides,
            // with the arguments swapped compared with the other comparisons.
            return ArraySorter.compare(Math.min(secondSourceSide, secondTargetSide), Math.min(firstSourceSide, firstTargetSide));
         }

         int firstRank = this.rankTable[firstDelta];
         int secondRank = this.rankTable[secondDelta];
         // Within the same rank, ties are broken by the source side.
         if (firstRank == secondRank) {
            return ArraySorter.compare(firstSourceSide, secondSourceSide);
         }

         return ArraySorter.compare(firstRank, secondRank);
      }
   }
}
