/*
 * Places the ports of edge ends along the sides of nodes, either evenly or aligned to a grid.
 * routeEdges first walks every layer to record each node's layer and position, and splits selected
 * edges through temporary nodes. It then sorts each node's out-edges and in-edges, orders them
 * with sortByBend and assignSides, and files them into side slots by label position. For each of
 * four sides it derives a margin from computeSpacing and the adjustOffset methods and a gap from
 * computeGap, and applyOffsets writes the ports. Finally each split edge takes the ports and sides
 * of its two parts back, and the temporary nodes are removed.
 */
package layout.partition;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.graph.util.ArraySorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EdgeSpacingRouter implements RoutingStrategy {
   /**
    * Reset at the start of every routeEdges call, so setGraph must have been called first.
    */
   private LabelGraph graph;
   /**
    * Consulted per node for an optional EdgeGroup whose slots share each side with the node's own
    * slots. Must be set before routeEdges runs.
    */
   private EdgeLabelPlacer portModel;
   /**
    * Fallback ratio of end margin to inter-port gap, used by portSpacing when a node has no
    * AlignmentSettings.
    */
   private double spacing;

   public EdgeSpacingRouter() {
      // With the ratio 0.5, computeSpacing makes each end margin half of one gap.
      this.spacing = 0.5;
   }

   void setGraph(LabelGraph graph) {
      this.graph = graph;
   }

   void setPortModel(EdgeLabelPlacer portModel) {
      this.portModel = portModel;
   }

   /**
    * Runs in three passes: split and index, place ports per node and side, then restore split
    * edges. The side and rank arrays filled here are read by the comparators and rewritten node by
    * node, so the later nodes are sorted against the sides and ranks already given to earlier
    * ones.
    */
   public void routeEdges(LayoutGraph g, Layers groups, LabelLookup lookup, SegmentRouter router) {
      this.graph.reset();
      List splitNodes = new ArrayList(64);
      int nmax = 0;

      // Index arrays get room for every original node plus half the total label position count.
      // Temporary nodes are indexed after the originals.
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
         nmax += lookup.positionsOf(nc.current()).count();
      }
      nmax /= 2;
      nmax += g.nodeCount();
      int[] nodeGroup = new int[nmax];
      int[] nodeSlot = new int[nmax];

      int initializedOriginals = g.nodeCount();
      // Indexed by a temporary node's index minus the original node count. This relies on created
      // nodes taking indices from nodeCount upward.
      Edge[] nodesEdges = new Edge[nmax - initializedOriginals];
      // Sizes the edge buffer tmp. It starts at 2 and grows with every degree seen, so the buffer
      // holds all in-edges or all out-edges of any node processed later.
      int maxDegree = 2;
      int group = 0;

      EdgeBend mainSortSlots;
      while (group < groups.size()) {
         Layer orgGroup = groups.get(group);

         int curNode = 0;
         for (mainSortSlots = orgGroup.nodes().firstNode(); mainSortSlots != null; mainSortSlots = mainSortSlots.next()) {
            Node v = (Node)mainSortSlots.value();
            // Layer number and position within the layer, handed to EdgeOrdering.create.
            nodeGroup[v.index()] = group;
            nodeSlot[v.index()] = curNode;
            LabelPositions pos = lookup.positionsOf(v);
            if (pos.count() > 0) {
               for (EdgeBend iter = pos.edges(); iter != null; iter = iter.next()) {
                  Edge ee = (Edge)iter.value();
                  Node tmp = ee.target();
                  // Only edges that end at v are split; other edges in v's positions are left as
                  // they are.
                  if (tmp == v) {
                     // split the edge with a temporary node
                     Node tmpnode = g.createNode();
                     EdgeLabelInfo eli = lookup.infoOf(ee);
                     splitNodes.add(tmpnode);
                     // isSplit chooses which end of the original edge the temporary node is wired
                     // to. The source's degree on the side it gains a part is folded into
                     // maxDegree so that tmp can hold its edges later.
                     if (eli.isSplit()) {
                        router.connectBack(tmpnode, v, ee, false, true);
                        router.connect(tmpnode, ee.source(), ee, false, true);
                        maxDegree = Math.max(maxDegree, ee.source().inDegree());
                     } else {
                        router.connect(v, tmpnode, ee, true, false);
                        router.connectBack(ee.source(), tmpnode, ee, true, false);
                        maxDegree = Math.max(maxDegree, ee.source().outDegree());
                     }

                     maxDegree = Math.max(2, maxDegree);
                     nodeSlot[tmpnode.index()] = -1;
                     // A negative layer marks a temporary node while keeping its layer
                     // recoverable. Layer 0 becomes -1, so it never collides with a real layer 0.
                     nodeGroup[tmpnode.index()] = -(group + 1);
                     nodesEdges[tmpnode.index() - initializedOriginals] = ee;
                  }
               }
            }

            maxDegree = Math.max(maxDegree, Math.max(v.inDegree(), v.outDegree()));
            curNode++;
         }

         group++;
      }

      // Sized after splitting, so the part edges created above also have side and rank entries.
      byte[] side1 = new byte[g.edgeCount()];
      byte[] side2 = new byte[g.edgeCount()];
      int[] rank1 = new int[g.edgeCount()];
      int[] rank2 = new int[g.edgeCount()];
      // Both orderings are built over the same side and rank arrays that the per-node loop later
      // rewrites.
      EdgeOrdering ordering1 = EdgeOrdering.create(g, groups, lookup, nodeGroup, nodeSlot, side1, rank1, side2, rank2, (byte)1, (byte)0);
      Comparator comparator1 = ordering1.comparator(true, lookup);
      Comparator comparator2 = ordering1.comparator(false, lookup);
      Comparator comparator3 = ordering1.comparator(true);
      Comparator comparator4 = ordering1.comparator(false);
      EdgeOrdering ordering2 = EdgeOrdering.create(nodeGroup, nodeSlot, side1, rank1, side2, rank2, (byte)3, (byte)3);
      Comparator<Edge> hstartComp = ordering2.comparator(true);
      Comparator hendComp = ordering2.comparator(false);
      group = 0;
      LabelDefaults defaults = LabelDefaults.of(g);
      // Shared buffer for one node's out-edges or in-edges. Its size comes from the largest degree
      // seen above.
      Edge[] tmp = new Edge[maxDegree];
      // spare list cells, reused between nodes
      NodeList2 targetPorts = new NodeList2();

      Node node;
      // sourcePorts is the working list for the current node. Its cells are reused from node to
      // node, and surplus cells are parked in targetPorts.
      for (NodeList2 sourcePorts = new NodeList2(); group < groups.size(); ++group) {
         Layer orgGroup = groups.get(group);

         for (mainSortSlots = orgGroup.nodes().firstNode(); mainSortSlots != null; mainSortSlots = mainSortSlots.next()) {
            node = (Node)mainSortSlots.value();
            EdgeGroup edgeGroup = null;
            if (this.portModel.hasGroup(node)) {
               edgeGroup = this.portModel.groupFor(g, node);
            }

            LabelPositions pos = lookup.positionsOf(node);
            byte align = pos.kind();
            // Nodes whose kind is not 0, 12 or 13 get no ports placed by this pass.
            if (align == 0 || align == 12 || align == 13) {
               // Out-edges go to side index 0 when their position is default or center, to index 1
               // when it is a start, and to index 3 when it is an end.
               LabelContext context = new LabelContext(node, g, defaults);
               Slot slot0 = context.firstSlot(0);
               Slot slot1 = context.thirdSlot(1);
               Slot slot2 = context.secondSlot(3);
               int counter = 0;
               Edge ee = node.firstOutEdge();

               while (ee != null) {
                  tmp[counter++] = ee;
                  ee = ee.nextOut();
               }

               if (counter > 0) {
                  ArraySorter.sort(tmp, 0, counter, comparator2);
                  ArraySorter.sort(tmp, 0, counter, comparator4);
                  // Overwrites the existing cells in order. A fresh cell is only added once both
                  // the working list and the spare list run out.
                  EdgeBend pred = sourcePorts.firstNode();

                  for (int i = 0; i < counter; ++i) {
                     if (pred == null) {
                        if (targetPorts.isEmpty()) {
                           pred = sourcePorts.addLast(null);
                        } else {
                           pred = targetPorts.firstNode();
                           targetPorts.unlink(pred);
                           sourcePorts.linkLast(pred);
                        }
                     }

                     pred.setValue(tmp[i]);
                     pred = pred.next();
                  }

                  // cells not needed for this node go back to the spare list
                  while (pred != null) {
                     EdgeBend next = pred.next();
                     sourcePorts.unlink(pred);
                     targetPorts.linkLast(pred);
                     pred = next;
                  }

                  // Unranked edges are first merged among the ranked ones. Then the leading edges
                  // marked -2 receive a side.
                  this.sortByBend(sourcePorts, hstartComp, side2, rank2);
                  this.assignSides(router, sourcePorts, hstartComp, side2, rank2, false);
                  // Ranks start at 1, because sortByBend treats 0 as unranked.
                  int order = 0;

                  for (EdgeBend act = sourcePorts.firstNode(); act != null; act = act.next()) {
                     Edge edge = (Edge)act.value();
                     LabelPosition pos2 = lookup.infoOf(edge).position();
                     // Fixed positions keep their current port and so are left out of every slot.
                     // Their side is still recorded so that later nodes are sorted against it.
                     if (pos2 != null && !pos2.isDefault() && !pos2.isCenter()) {
                        if (pos2.isStart()) {
                           if (!pos2.isFixed()) {
                              slot1.addEdge(edge);
                           }
                           side2[edge.index()] = 1;
                        } else if (pos2.isEnd()) {
                           if (!pos2.isFixed()) {
                              slot2.insertEdge(edge);
                           }
                           side2[edge.index()] = -1;
                        }
                     } else {
                        if (pos2 == null || !pos2.isFixed()) {
                           slot0.addEdge(edge);
                        }
                        side2[edge.index()] = 0;
                     }

                     rank2[edge.index()] = ++order;
                  }
               }

               // In-edges default to side index 2 rather than 0, and read the second label
               // position.
               slot0 = context.firstSlot(2);
               slot1 = context.secondSlot(1);
               slot2 = context.thirdSlot(3);
               counter = 0;
               ee = node.firstInEdge();

               while (ee != null) {
                  tmp[counter++] = ee;
                  ee = ee.nextIn();
               }

               if (counter > 0) {
                  ArraySorter.sort(tmp, 0, counter, comparator1);
                  ArraySorter.sort(tmp, 0, counter, comparator3);
                  EdgeBend pred = sourcePorts.firstNode();

                  for (int i = 0; i < counter; ++i) {
                     if (pred == null) {
                        if (targetPorts.isEmpty()) {
                           pred = sourcePorts.addLast(null);
                        } else {
                           pred = targetPorts.firstNode();
                           targetPorts.unlink(pred);
                           sourcePorts.linkLast(pred);
                        }
                     }

                     pred.setValue(tmp[i]);
                     pred = pred.next();
                  }

                  // cells not needed for this node go back to the spare list
                  while (pred != null) {
                     EdgeBend next = pred.next();
                     sourcePorts.unlink(pred);
                     targetPorts.linkLast(pred);
                     pred = next;
                  }

                  this.sortByBend(sourcePorts, hendComp, side1, rank1);
                  this.assignSides(router, sourcePorts, hendComp, side1, rank1, true);
                  int order = 0;

                  for (EdgeBend act = sourcePorts.firstNode(); act != null; act = act.next()) {
                     Edge edge = (Edge)act.value();
                     LabelPosition pos2 = lookup.infoOf(edge).secondPosition();
                     if (pos2 != null && !pos2.isDefault() && !pos2.isMiddle()) {
                        if (pos2.isStart()) {
                           if (!pos2.isFixed()) {
                              slot1.addEdge(edge);
                           }
                           side1[edge.index()] = 1;
                        } else if (pos2.isEnd()) {
                           if (!pos2.isFixed()) {
                              slot2.insertEdge(edge);
                           }
                           side1[edge.index()] = -1;
                        }
                     } else {
                        if (pos2 == null || !pos2.isFixed()) {
                           slot0.insertEdge(edge);
                        }
                        side1[edge.index()] = 0;
                     }

                     // In-edge ranks step by two: 1, 3, 5, and so on.
                     rank1[edge.index()] = ++order;
                     ++order;
                  }
               }

               // distribute the ports on each of the four sides
               for (int i = 0; i < 4; ++i) {
                  slot0 = context.thirdSlot(i);
                  slot1 = context.firstSlot(i);
                  slot2 = context.secondSlot(i);
                  double offs = context.offset(i);
                  // k counts every port on side i, across the node's three slots and the group's
                  // three slots.
                  int k = slot0.size() + slot1.size() + slot2.size();
                  Slot slot0x = null;
                  Slot slot1x = null;
                  Slot slot2x = null;
                  if (edgeGroup != null) {
                     slot0x = edgeGroup.thirdSlot(i);
                     slot1x = edgeGroup.firstSlot(i);
                     slot2x = edgeGroup.secondSlot(i);
                     k += slot0x.size() + slot1x.size() + slot2x.size();
                  }

                  if (k > 0) {
                     // sep is the distance from a side's end to its nearest port. It becomes half
                     // the side length when only one port shares the side.
                     double sep = this.computeSpacing(g, lookup, node, i, offs, k);
                     double off1;
                     double off2;
                     // On a grid, the margin at each end is snapped separately. For sides 2 and 3
                     // the low and high results are swapped between off1 and off2.
                     if (defaults.isActive() && defaults.sideOf(node, g) != 0) {
                        if (i != 3 && i != 2) {
                           off1 = this.adjustOffsetLow(g, defaults, node, sep, offs, i, k);
                           off2 = this.adjustOffsetHigh(g, defaults, node, sep, offs, i, k);
                        } else {
                           off1 = this.adjustOffsetHigh(g, defaults, node, sep, offs, i, k);
                           off2 = this.adjustOffsetLow(g, defaults, node, sep, offs, i, k);
                        }
                     } else {
                        off1 = sep;
                        off2 = sep;
                     }

                     // The gap is computed from the mean of the two end margins.
                     sep = (off1 + off2) * 0.5;
                     double spc = this.computeGap(g, lookup, node, i, offs, k, sep);
                     slot0.setLength(spc);
                     slot1.setLength(spc);
                     slot2.setLength(spc);
                     double upby;
                     if (slot0 instanceof CountedSlot) {
                        // upby is the number of grid points between the margins. It is 1 when sep
                        // equals half the side length, as in the single-port case. Each slot's
                        // count is its share of upby, rounded up; for example k=4, upby=3 and a
                        // slot holding 2 ports gives ceil(1.5)=2.
                        upby = sep != offs * 0.5 ? Math.floor((offs - off1 - off2) / defaults.gridStep() + 1.0) : 1.0;
                        ((CountedSlot)slot0).setCount(Math.ceil((double)slot0.size() / (double)k * upby));
                        ((CountedSlot)slot1).setCount(Math.ceil((double)slot1.size() / (double)k * upby));
                        ((CountedSlot)slot2).setCount(Math.ceil((double)slot2.size() / (double)k * upby));
                        if (edgeGroup != null) {
                           // When the grid has at least as many points as ports, group slots keep
                           // their full sizes. Otherwise they get their share rounded down.
                           if (upby >= (double)k) {
                              ((CountedSlot)slot0x).setCount(Math.max(0, slot0x.size()));
                              ((CountedSlot)slot1x).setCount(Math.max(0, slot1x.size()));
                              ((CountedSlot)slot2x).setCount(Math.max(0, slot2x.size()));
                           } else {
                              ((CountedSlot)slot0x).setCount(Math.floor((double)slot0x.size() / (double)k * upby));
                              ((CountedSlot)slot1x).setCount(Math.floor((double)slot1x.size() / (double)k * upby));
                              ((CountedSlot)slot2x).setCount(Math.floor((double)slot2x.size() / (double)k * upby));
                           }
                        }
                     }

                     // Offsets are chained so that the node's slots start where the matching group
                     // slots do. slot0 and slot1 follow slot1x, which follows slot0x at off1, and
                     // slot2 follows slot2x at off2.
                     if (edgeGroup != null) {
                        slot0x.setLength(spc);
                        slot0x.setOffset(off1);
                        slot1x.setLength(spc);
                        slot1x.setOffset(slot0x.getOffset());
                        slot0.setOffset(slot1x.getOffset());
                        slot2x.setLength(spc);
                        slot2x.setOffset(off2);
                        slot2.setOffset(slot2x.getOffset());
                     } else {
                        slot0.setOffset(off1);
                        slot2.setOffset(off2);
                     }

                     applyOffsets(g, slot0, node);
                     // slot1 takes slot0's offset, so the two slots start at the same place on
                     // this side.
                     slot1.setOffset(slot0.getOffset());
                     applyOffsets(g, slot1, node);
                     applyOffsets(g, slot2, node);
                  }
               }
            }
         }
      }

      // restore the split edges and take over the ports of their parts
      for (group = 0; group < splitNodes.size(); ++group) {
         Node v = (Node)splitNodes.get(group);
         Edge orgEdge = nodesEdges[v.index() - initializedOriginals];
         // Detached before its ports and sides are rewritten from the parts, then refreshed at the
         // end of the iteration.
         g.detach(orgEdge);
         EdgeLabelInfo src = lookup.infoOf(orgEdge);
         // A temporary node either receives its two parts as in-edges or sends them as out-edges.
         // te and le are its first and last such edge.
         if (v.inDegree() > 0) {
            Edge te = v.firstInEdge();
            Edge le = v.lastInEdge();
            EdgeLabelInfo et = lookup.infoOf(te);
            EdgeLabelInfo tl = lookup.infoOf(le);
            // The part whose source is the original target decides which label position is
            // compared with which end of orgEdge. The router is only asked to reassign a side when
            // the positions differ.
            if (te.source() == orgEdge.target()) {
               if (et.position() != src.secondPosition()) {
                  src = router.assignSide(orgEdge, true, et.position());
               }

               if (tl.position() != src.position()) {
                  src = router.assignSide(orgEdge, false, tl.position());
               }

               // The ports are copied from the part edges. Which part supplies which end of
               // orgEdge follows the same test as above.
               g.setSourcePort(orgEdge, g.sourcePortOf(te));
               g.setTargetPort(orgEdge, g.sourcePortOf(le));
            } else {
               if (tl.position() != src.secondPosition()) {
                  src = router.assignSide(orgEdge, true, tl.position());
               }

               if (et.position() != src.position()) {
                  src = router.assignSide(orgEdge, false, et.position());
               }

               g.setSourcePort(orgEdge, g.sourcePortOf(le));
               g.setTargetPort(orgEdge, g.sourcePortOf(te));
            }
         } else {
            // In the out-edge case the parts' second positions and target ports are used instead.
            Edge te = v.firstOutEdge();
            Edge le = v.lastOutEdge();
            EdgeLabelInfo et = lookup.infoOf(te);
            EdgeLabelInfo tl = lookup.infoOf(le);
            if (te.target() == orgEdge.target()) {
               if (et.secondPosition() != src.secondPosition()) {
                  src = router.assignSide(orgEdge, true, et.secondPosition());
               }

               if (tl.secondPosition() != src.position()) {
                  src = router.assignSide(orgEdge, false, tl.secondPosition());
               }

               g.setSourcePort(orgEdge, g.targetPortOf(te));
               g.setTargetPort(orgEdge, g.targetPortOf(le));
            } else {
               if (tl.secondPosition() != src.secondPosition()) {
                  src = router.assignSide(orgEdge, true, tl.secondPosition());
               }

               if (et.secondPosition() != src.position()) {
                  src = router.assignSide(orgEdge, false, et.secondPosition());
               }

               g.setSourcePort(orgEdge, g.targetPortOf(le));
               g.setTargetPort(orgEdge, g.targetPortOf(te));
            }
         }

         g.refresh(orgEdge);
      }

      // Temporary nodes are removed only after every original edge has read the ports of its
      // parts.
      for (group = 0; group < splitNodes.size(); ++group) {
         node = (Node)splitNodes.get(group);
         g.removeNode(node);
      }
   }

   /**
    * Returns the margin at the low end of a side. cp1 and cp2 are the node's side ends after its
    * center, shifted by the anchor, is snapped with snapUp. With sideOf 0 the margin ospc is
    * returned unchanged.
    */
   private double adjustOffsetLow(LayoutGraph g, LabelDefaults defaults, Node v, double ospc, double len, int dir, int k) {
      if (defaults.sideOf(v, g) == 0) {
         return ospc;
      } else {
         boolean hdir = dir == 0 || dir == 2;
         Point2 dp = LabelDefaults.anchorOf(g, v);
         double base = hdir ? dp.getX() : dp.getY();
         double spc = len * 0.5;
         NodeLayout nl = g.nodeLayout((Object)v);
         double cp1 = (hdir ? nl.getX() : nl.getY()) + spc + base;
         cp1 = defaults.snapUp(cp1);
         cp1 = cp1 - spc - base;
         double cp2 = cp1 + len;
         double mid = (cp2 + cp1) * 0.5;
         double hspc = defaults.gridStep();
         if (defaults.sideOf(v, g) == 1) {
            // For sideOf 1, a side shorter than one grid step centers on the anchor when both
            // margins stop short of it, and otherwise returns half the side length. A longer side
            // snaps the margin point.
            return len < hspc ? (!(cp1 + ospc >= mid + base) && !(cp2 - ospc <= mid + base) ? mid + base - cp1 : spc) : defaults.snapUp(cp1 + ospc) - cp1;
         } else if ((cp2 - ospc - (cp1 + ospc)) / (double)k < 0.1) {
            return ospc;
         } else {
            // halve the grid step until all ports fit
            double ns = hspc;
            // Example: cp1=0, cp2=100, ospc=10, step 20, k=6. Grid points 20..80 give 4 points,
            // fewer than 6, so the step halves to 10. Points 10..90 give 9 points, so the result
            // is 10.
            double stmp1 = Math.ceil((cp1 + ospc) / hspc) * hspc;

            for (double stmp2 = Math.floor((cp2 - ospc) / hspc) * hspc; (stmp2 - stmp1) / ns + 1.0 < (double)k; stmp2 = Math.floor((cp2 - ospc) / ns) * ns) {
               ns *= 0.5;
               stmp1 = Math.ceil((cp1 + ospc) / ns) * ns;
            }

            return stmp1 - cp1;
         }
      }
   }

   /**
    * Mirror of adjustOffsetLow for the high end. It measures from cp2 back to the last usable grid
    * point.
    */
   private double adjustOffsetHigh(LayoutGraph g, LabelDefaults defaults, Node v, double ospc, double len, int dir, int k) {
      if (defaults.sideOf(v, g) == 0) {
         return ospc;
      } else {
         boolean hdir = dir == 0 || dir == 2;
         Point2 dp = LabelDefaults.anchorOf(g, v);
         double base = hdir ? dp.getX() : dp.getY();
         double spc = len * 0.5;
         NodeLayout nl = g.nodeLayout((Object)v);
         double cp1 = (hdir ? nl.getX() : nl.getY()) + spc + base;
         cp1 = defaults.snapUp(cp1);
         cp1 = cp1 - spc - base;
         double cp2 = cp1 + len;
         double mid = (cp2 + cp1) * 0.5;
         double hspc = defaults.gridStep();
         if (defaults.sideOf(v, g) == 1) {
            return len < hspc ? (!(cp1 + ospc >= mid + base) && !(cp2 - ospc <= mid + base) ? mid + base - cp1 : len * 0.5) : cp2 - defaults.snapDown(cp2 - ospc);
         } else if ((cp2 - ospc - (cp1 + ospc)) / (double)k < 0.1) {
            return ospc;
         } else {
            // halve the grid step until all ports fit
            double ns = hspc;
            double stmp1 = Math.ceil((cp1 + ospc) / hspc) * hspc;

            double stmp2;
            for (stmp2 = Math.floor((cp2 - ospc) / hspc) * hspc; (stmp2 - stmp1) / ns + 1.0 < (double)k; stmp2 = Math.floor((cp2 - ospc) / ns) * ns) {
               ns *= 0.5;
               stmp1 = Math.ceil((cp1 + ospc) / ns) * ns;
            }

            // Distance from the high end to the last grid point inside the margin. In the example
            // above, 100 minus 90 gives 10.
            return cp2 - stmp2;
         }
      }
   }

   /**
    * Fits labelCount-1 gaps plus two margins, each margin rspc times a gap, into len. Example:
    * len=100, three ports, rspc=0.5 gives a gap of 100/3, about 33.3, and returns a margin of
    * about 16.7. A single port, or a ratio of infinity, centers the port.
    */
   protected double computeSpacing(LayoutGraph g, LabelLookup lookup, Node v, int pos, double len, int labelCount) {
      if (labelCount <= 1) {
         return len * 0.5;
      } else {
         double rspc = this.portSpacing(g, lookup, v, pos, len, labelCount);
         if (rspc == Double.POSITIVE_INFINITY) {
            return len * 0.5;
         } else {
            double spc = len / ((double)(labelCount - 1) + 2.0 * rspc);
            double ospc = spc * rspc;
            return ospc;
         }
      }
   }

   /**
    * Returns the distance between neighboring ports. With one or no port it returns 0.
    */
   protected double computeGap(LayoutGraph g, LabelLookup lookup, Node v, int pos, double len, int k, double ospc) {
      if (k <= 1) {
         return 0.0;
      } else {
         LabelDefaults defaults = LabelDefaults.of(g);
         if (defaults.isActive()) {
            double hspc = defaults.gridStep();
            byte side = defaults.sideOf(v, g);
            double sz;
            // For sideOf 2 the node's own bounds are used, and the step is halved until k ports
            // fit between the margins. Example: bounds 0..100, ospc=10, step 20, k=6 settle at
            // step 10 with 9 points, giving a gap of 10 times floor(8/5), which is 10.
            if (side == 2) {
               boolean hdir = pos == 0 || pos == 2;
               NodeLayout nl = g.nodeLayout((Object)v);
               double p1 = hdir ? nl.getX() : nl.getY();
               double p2 = hdir ? p1 + nl.getWidth() : p1 + nl.getHeight();
               // A tiny span falls back to even division. This also keeps the halving loop from
               // running without end.
               if ((p2 - ospc - (p1 + ospc)) / (double)k < 0.1) {
                  return (p2 - ospc - (p1 + ospc)) / (double)(k - 1);
               }

               double ns = hspc;
               double stmp1 = Math.ceil((p1 + ospc) / hspc) * hspc;

               for (sz = Math.floor((p2 - ospc) / hspc) * hspc; (sz - stmp1) / ns + 1.0 < (double)k; sz = Math.floor((p2 - ospc) / ns) * ns) {
                  ns *= 0.5;
                  stmp1 = Math.ceil((p1 + ospc) / ns) * ns;
               }

               double oldP2 = sz;
               sz = (oldP2 - stmp1) / ns + 1.0;
               return ns * Math.floor((sz - 1.0) / (double)(k - 1));
            }

            // Whole grid steps, at least one. Example: len=100, ospc=10, step 20, k=3 gives 5
            // points and a gap of 20 times floor(4/2), which is 40.
            if (side == 1) {
               sz = len - 2.0 * ospc;
               sz = sz / hspc + 1.0;
               return Math.max(hspc, hspc * Math.floor((sz - 1.0) / (double)(k - 1)));
            }
         }

         // Even spacing. For len=100, ospc=16.7 and k=3 this gives 33.3, matching computeSpacing.
         return (len - 2.0 * ospc) / (double)(k - 1);
      }
   }

   /**
    * Uses the node's AlignmentSettings value for side pos when it has any, else the spacing field.
    */
   protected double portSpacing(LayoutGraph g, LabelLookup lookup, Node v, int pos, double len, int labelCount) {
      LabelPositions pos1 = lookup.positionsOf(v);
      AlignmentSettings sp = pos1.algorithm();
      return sp != null ? sp.valueAt(pos) : this.spacing;
   }

   /**
    * Writes a port for every edge in the slot, from slot.pointAt with the slot length. It is the
    * source port when v is the edge's source, else the target port, so a self-loop only has its
    * source port set here.
    */
   private static final void applyOffsets(LayoutGraph g, Slot slot, Node v) {
      if (slot.size() > 0) {
         EdgeBend bend = slot.edges().firstNode();

         while (bend != null) {
            Edge ee = (Edge)bend.value();
            double x = slot.length();
            double y = 0.0;
            if (ee.source() == v) {
               g.setSourcePort(ee, slot.pointAt(x, y));
            } else {
               g.setTargetPort(ee, slot.pointAt(x, y));
            }

            bend = bend.next();
         }

      }
   }

   /**
    * Maps side codes to slot indices: 1 to 0, 2 to 2, 4 to 1 and 8 to 3. Any other code gives
    * defaultIndex.
    */
   static final int sideIndex(byte side, int defaultIndex) {
      switch (side) {
         case 1:
            return 0;
         case 2:
            return 2;
         case 4:
            return 1;
         case 8:
            return 3;
         default:
            return defaultIndex;
      }
   }

   static final int sideIndexOf(LabelPosition pos, int defaultIndex) {
      return pos == null ? defaultIndex : sideIndex(pos.side(), defaultIndex);
   }

   /**
    * For side values -1, 0 and 1 in turn, each run of unranked edges (rank 0) is moved in among
    * the ranked edges of the same side that follow it. The list must already be grouped by side.
    * Entries before the current side are skipped.
    */
   private void sortByBend(NodeList2 list, Comparator comp, byte[] sideIndex, int[] nodeGroup) {
      if (list.size() > 1) {
         EdgeBend firstToKeep = list.firstNode();
         byte lastSide = -1;

         while (lastSide <= 1) {
            EdgeBend current = firstToKeep;

            while (current != null && sideIndex[((Edge)current.value()).index()] < lastSide) {
               current = current.next();
            }

            if (current == null) {
               return;
            }

            lastSide = sideIndex[((Edge)current.value()).index()];
            // A ranked edge opens this side, so the scan moves on to the next side value.
            if (nodeGroup[((Edge)current.value()).index()] > 0) {
               firstToKeep = current;
            } else {
               // unranked edges are merged into the ranked edges of the same side that follow them
               EdgeBend first = current;
               int count = 1;

               EdgeBend last;
               for (last = current.next(); last != null && sideIndex[((Edge)last.value()).index()] == lastSide && nodeGroup[((Edge)last.value()).index()] == 0; last = last.next()) {
                  ++count;
               }

               // Unranked edges at the end of the list, or followed by another side, have nothing
               // to merge with and stay put.
               if (last == null) {
                  return;
               }

               if (sideIndex[((Edge)last.value()).index()] != lastSide) {
                  firstToKeep = last;
               } else {
                  firstToKeep = last.next();

                  while (firstToKeep != null && sideIndex[((Edge)firstToKeep.value()).index()] == lastSide && nodeGroup[((Edge)firstToKeep.value()).index()] > 0) {
                     firstToKeep = firstToKeep.next();
                  }

                  while (count > 0) {
                     int nbls = 0;
                     EdgeBend pos = last;
                     int bal = 0;
                     Edge tee = (Edge)first.value();

                     // bal after a prefix equals the greater edges in it minus the lesser ones.
                     // Inserting after that prefix creates a constant plus bal out-of-order pairs,
                     // so the first minimum gives the fewest inversions. Example: comparisons
                     // less, greater, less give bal -1, 0, -1, and the edge goes after the first.
                     for (EdgeBend ee = last; ee != firstToKeep; ee = ee.next()) {
                        Edge fee = (Edge)ee.value();
                        int cmp = comp.compare(fee, tee);
                        if (cmp < 0) {
                           --bal;
                           if (bal < nbls) {
                              nbls = bal;
                              pos = ee.next();
                           }
                        } else if (cmp > 0) {
                           ++bal;
                        }
                     }

                     EdgeBend moved = first;
                     first = first.next();
                     if (pos != first) {
                        list.unlink(moved);
                        if (pos == null) {
                           list.linkLast(moved);
                        } else {
                           list.linkBefore(moved, pos);
                        }
                     }

                     // The next unranked edge searches from here, so unranked edges keep their
                     // relative order.
                     last = pos;
                     --count;
                  }
               }
            }

            lastSide = (byte)(lastSide + 1);
         }
      }

   }

   /**
    * Gives each leading edge marked -2 a side, by inserting it at the point of fewest inversions
    * in the rest of the list. The side is taken from its new neighbours: the previous edge if
    * positive, the next edge if negative, else 0. The router and sideIndex are updated to match.
    */
   private void assignSides(SegmentRouter router, NodeList2 list, Comparator comp, byte[] sideIndex, int[] nodeGroup, boolean hdir) {
      if (list.size() > 1) {
         EdgeBend firstToKeep = list.firstNode();
         int count = 0;

         // edges marked with -2 lead the list and still need a side
         while (firstToKeep != null && sideIndex[((Edge)firstToKeep.value()).index()] == -2) {
            ++count;
            firstToKeep = firstToKeep.next();
         }

         if (count != 0) {
            // If every edge is marked -2 there are no neighbours to learn from, and nothing
            // changes.
            if (count != list.size()) {
               EdgeBend first = list.firstNode();

               for (; count > 0; --count) {
                  int nbls = 0;
                  int bal = 0;
                  EdgeBend fubls = firstToKeep;
                  Edge tee = (Edge)first.value();
                  byte lastSide = -1;

                  for (EdgeBend ee = firstToKeep; ee != null; ee = ee.next()) {
                     Edge fee = (Edge)ee.value();
                     byte s = sideIndex[fee.index()];
                     int cmp = comp.compare(fee, tee);
                     if (cmp < 0) {
                        --bal;
                        if (bal < nbls) {
                           nbls = bal;
                           fubls = ee.next();
                        }
                     } else if (cmp > 0) {
                        ++bal;
                     } else if (nbls == bal && lastSide <= 0 && s >= 0) {
                        fubls = ee;
                     }

                     lastSide = s;
                  }

                  EdgeBend moved = first;
                  first = first.next();
                  int origSide = 0;
                  if (fubls != first) {
                     list.unlink(moved);
                     if (fubls == null) {
                        byte lastNodeSide = sideIndex[((Edge)list.lastNode().value()).index()];
                        if (lastNodeSide > 0) {
                           origSide = lastNodeSide;
                        }

                        list.linkLast(moved);
                     } else {
                        // A negative next side overrides a positive previous side.
                        byte prevSide = fubls.prev() != null ? sideIndex[((Edge)fubls.prev().value()).index()] : -1;
                        byte nextSide = sideIndex[((Edge)fubls.value()).index()];
                        list.linkBefore(moved, fubls);
                        if (prevSide > 0) {
                           origSide = prevSide;
                        }

                        if (nextSide < 0) {
                           origSide = nextSide;
                        }
                     }
                  } else {
                     byte nextSide = sideIndex[((Edge)fubls.value()).index()];
                     if (nextSide < 0) {
                        origSide = nextSide;
                     }
                  }

                  // Side 0 becomes code 2 for in-edges and code 1 for out-edges, which sideIndex
                  // maps to 2 and 0. Negative becomes code 8, which maps to 3, and positive
                  // becomes code 4, which maps to 1.
                  LabelPosition od = origSide == 0 ? LabelPosition.ofSide(hdir ? (byte)2 : (byte)1) : LabelPosition.ofSide(origSide < 0 ? (byte)8 : (byte)4);
                  router.assignSide(tee, hdir, od);
                  // Stored as -1, 0 or 1, so later edges of this call see it as a neighbour.
                  sideIndex[tee.index()] = (byte)origSide;
                  firstToKeep = fubls;
               }
            }

         }
      }
   }

   public double getSpacing() {
      return this.spacing;
   }

   /**
    * Takes effect only for nodes without AlignmentSettings, on the next routeEdges call.
    */
   public void setSpacing(double spacing) {
      this.spacing = spacing;
   }

}
