/*
 * Runs an orthogonal grid layout on a LayoutGraph. It prepares per-edge data, hands it to an
 * OrthogonalConfigurator driven by an OrientationData step, and then undoes the preparation.
 * doLayoutCore registers per-edge Spacing copies under settingsKey, then fills source-end and
 * target-end EdgeStyle maps in three passes: assignEdgeStyles, adjustAxisStyles and
 * adjustOrthogonalStyles, each rewriting styles the previous one stored. When hasGroupedEdges is
 * false it first reverses edge paths, swaps group-id providers and spacings, and optionally
 * rewrites label path states; the same calls run again after the layout to undo this, so they must
 * stay paired and in order.
 */
package dalrarel.graph.layout.orthogonal;

import java.util.HashMap;
import java.util.Map;

import app.collections.EdgeData;
import app.collections.EdgeCursor;
import app.collections.Edge;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import app.collections.Cursor2;
import dalrarel.layout.util.Attributes;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.shortestpath.ComponentIndexer;
import dalrarel.layout.shape.EdgeStyle;
import dalrarel.layout.shape.OrthogonalConfigurator;
import dalrarel.A.G.grouping.GroupNodeHider;
import dalrarel.layout.labeling.ComponentLayouter;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.GenericLabelLayouter;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.labeling.EdgePathState;
import dalrarel.layout.orthogonal.OrthogonalLayouter2;
import dalrarel.layout.orthogonal.Spacing;

public class OrthogonalLayouter extends AbstractGroupLayouter {
  /**
   * Shared with OrthogonalLayouter2; its provider maps edges to Spacing objects that take the
   * place of getSettings for that edge.
   */
  public final static Object settingsKey = OrthogonalLayouter2.edgeLayoutDescriptorKey;
  /**
   * Serves both as component spacing in doLayout and as grid spacing of the configurator in
   * doLayoutCore.
   */
  private int minimumDistance = 20;
  private boolean compactGrid = false;
  private boolean orthogonalRouting = true;
  private boolean labelsEnabled = false;
  private boolean labelsAlongEdges = false;
  private Layouter defaultLabelLayouter = new GenericLabelLayouter();
  /**
   * Holds each label's original path state from saveEdgeStates until restoreEdgeStates puts it
   * back and clears the map; null until the first save.
   */
  private Map savedStates = null;
  /**
   * Its provider is read with getBool per edge; an edge counts as directed only when the provider
   * exists and returns true for it.
   */
  public final static Object directedEdgeDpKey = "y.layout.orthogonal.DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY";
  private boolean treatGroupsAsNodes;
  private Spacing settings;
  private boolean labelsIntegrated;

  /**
   * Parallel edges, self-loops and group nodes are left to the core, which keeps the groups in the
   * layout as boxes (with group node hiding switched on again, empty groups stay visible when the
   * group hider is a GroupNodeHider); the orientation step ignores labels.
   */
  public OrthogonalLayouter() {
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);
    setGroupNodeHidingEnabled(false);
    Layouter hider = getGroupNodeHider();
    if (hider instanceof GroupNodeHider) {
      ((GroupNodeHider) hider).setHideEmptyGroups(false);
    }
    // This is the orientation layouter that doLayoutCore later casts to OrientationData and
    // composes with its own orientation.
    OrientationData or = new OrientationData();
    or.setConsiderLabels(false);
    setOrientationLayouter(or);
  }

  public boolean getTreatGroupsAsNodes() {
    return treatGroupsAsNodes;
  }

  public void setTreatGroupsAsNodes(boolean treatGroupsAsNodes) {
    this.treatGroupsAsNodes = treatGroupsAsNodes;
  }

  /**
   * Called lazily by getSettings, so a subclass can supply its own default Spacing.
   */
  protected Spacing createSettings() {
    return new Spacing();
  }

  /**
   * Creates the default on first access; later calls return the same object, so changes to it
   * reach every edge without its own entry under settingsKey.
   */
  public Spacing getSettings() {
    if (settings == null)
      settings = createSettings();
    return settings;
  }

  /**
   * Null is rejected, so getSettings never has to create a default again after a value has been
   * set.
   */
  public void setSettings(Spacing settings) {
    if (settings == null)
      throw new NullPointerException();
    this.settings = settings;
  }

  /**
   * Re-running setLabelsEnabled with the current labelsEnabled value pushes the new flag into the
   * label layouter, or switches label layout off when both flags end up false.
   */
  public void setLabelsAlongEdges(boolean b) {
    labelsAlongEdges = b;
    setLabelsEnabled(labelsEnabled);
  }

  /**
   * Reads the live state from the installed label layouter rather than the field; if another
   * layouter type is installed while the field asks for along-edge placement, the mismatch is
   * reported as an IllegalStateException.
   */
  public boolean isLabelsAlongEdgesActive() {
    Layouter ll = getLabelLayouter();
    if (ll instanceof GenericLabelLayouter) {
      return ((GenericLabelLayouter) ll).isPlaceAlongEdges();
    } else {
      if (labelsAlongEdges) {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      }
    }
    return false;
  }

  public boolean getLabelsIntegrated() {
    return labelsIntegrated;
  }

  public void setLabelsIntegrated(boolean b) {
    labelsIntegrated = b;
  }

  /**
   * Either flag installs the default GenericLabelLayouter, but labeling and placement follow only
   * labelsEnabled; for example enabled false and along-edges true gives labeling and placement
   * off, along-edge placement on, and the label step enabled.
   */
  public void setLabelsEnabled(boolean b) {
    labelsEnabled = b;
    if (labelsEnabled || labelsAlongEdges) {
      setLabelLayouter(defaultLabelLayouter);
      Layouter l = getLabelLayouter();
      if (l instanceof GenericLabelLayouter) {
        ((GenericLabelLayouter) l).setLabelingEnabled(labelsEnabled);
        ((GenericLabelLayouter) l).setPlacementEnabled(labelsEnabled);
        ((GenericLabelLayouter) l).setPlaceAlongEdges(labelsAlongEdges);
      }
      setLabelLayouterEnabled(true);
      // On this path the method ends with the label layouter enabled; falling through would
      // disable it again below.
      if (Spacing.debugFlag == 0) {
        return;
      }
    }
    // Reached when both flags are false, so the label step is switched off.
    setLabelLayouterEnabled(false);
  }

  /**
   * True only when the installed GenericLabelLayouter has both labeling and placement on; a
   * different layouter type throws if labelsEnabled is set and otherwise gives false.
   */
  public boolean isLabelsEnabledActive() {
    Layouter ll = getLabelLayouter();
    if (ll instanceof GenericLabelLayouter) {
      return
          ((GenericLabelLayouter) ll).isLabelingEnabled()
              && ((GenericLabelLayouter) ll).isPlacementEnabled();
    } else {
      if (labelsEnabled) {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      }
    }
    return false;
  }

  public int getMinimumDistance() {
    return minimumDistance;
  }

  public void setMinimumDistance(int minimumDistance) {
    this.minimumDistance = minimumDistance;
  }

  public boolean getCompactGrid() {
    return compactGrid;
  }

  public void setCompactGrid(boolean compactEdgeGrid) {
    this.compactGrid = compactEdgeGrid;
  }

  public boolean getOrthogonalRouting() {
    return orthogonalRouting;
  }

  public void setOrthogonalRouting(boolean orthogonalRouting) {
    this.orthogonalRouting = orthogonalRouting;
  }

  /**
   * The cast requires the component layouter to be a ComponentLayouter, otherwise a
   * ClassCastException follows; the spacing is set before the superclass layout runs so it applies
   * to this run.
   */
  public void doLayout(LayoutGraph graph) {
    ((ComponentLayouter) getComponentLayouter()).setComponentSpacing(getMinimumDistance());
    super.doLayout(graph);
  }

  /**
   * An entry in the per-edge map wins; edges without one, or a missing map, use the shared default
   * from getSettings.
   */
  private Spacing getSettingsFor(NodeMap2 edgeMap, Edge edge) {
    if (edgeMap != null && edgeMap.get(edge) != null) {
      return (Spacing) edgeMap.get(edge);
    } else {
      return getSettings();
    }
  }

  /**
   * The order matters: the per-edge copies are registered before swapGroupKeys, which swaps
   * spacings inside whatever settingsKey provides, so the swaps act on the objects returned by
   * copy() rather than on those in the caller's map. The style maps must be filled before they are
   * registered for the configurator.
   */
  protected void doLayoutCore(LayoutGraph gs) {
    final int b = Spacing.debugFlag;
    EdgeData sourcePoints = gs.createEdgeMap();
    EdgeData targetPoints = gs.createEdgeMap();
    NodeMap2 edgeMap = gs.getDataProvider(settingsKey);
    // Each edge visited gets a copy, including edges that use the shared default, so the
    // configurator finds a Spacing per edge under settingsKey.
    EdgeData dataMap = DataMapFactory.createEdgeMap();
    EdgeCursor ec = gs.edges();
    while (true) {
      if (!ec.ok()) {
        gs.addDataProvider(settingsKey, dataMap);
        break;
      }
      Edge edge = ec.edge();
      dataMap.set(edge, getSettingsFor(edgeMap, edge).copy());
      ec.next();
      if (b != 0)
        break;
    }
    // The result both picks the orientation code of od1 and decides whether paths, group keys and
    // label states are flipped for this run.
    boolean grouped = hasGroupedEdges(gs);
    if (!grouped) {
      if (labelsEnabled) {
        saveEdgeStates(gs);
      }
      swapGroupKeys(gs);
    }
    assignEdgeStyles(gs, sourcePoints, targetPoints);
    adjustAxisStyles(gs, sourcePoints, targetPoints);
    adjustOrthogonalStyles(gs, sourcePoints, targetPoints);
    gs.addDataProvider(EdgeStyle.SOURCE_STYLE_KEY, sourcePoints);
    gs.addDataProvider(EdgeStyle.TARGET_STYLE_KEY, targetPoints);
    // Orientation code 2 when grouped and 0 otherwise; the orientation from getOrientationLayouter
    // is composed with it below.
    OrientationData od1 = new OrientationData(
        (byte) (grouped ? 2 : 0));
    od1.setConsiderLabels(false);
    // The cast requires the orientation layouter to be an OrientationData, which the constructor
    // installs.
    OrientationData od2 = (OrientationData) getOrientationLayouter();
    OrientationData od = combineOrientations(od1, od2);
    OrthogonalConfigurator oc = new OrthogonalConfigurator(od);
    oc.setSettings(getSettings());
    oc.setTreatGroupsAsNodes(getTreatGroupsAsNodes());
    oc.setNodeLabelsPresent(gs.getDataProvider(GraphKeys.NODE_LABEL_KEY) != null);
    oc.setEdgeLabelsPresent(gs.getDataProvider(GraphKeys.EDGE_LABEL_KEY) != null);
    oc.setPortStyle((short) 0);
    // Routing style 2 for orthogonal routing, 3 otherwise.
    if (orthogonalRouting) {
      oc.setRoutingStyle((short) 2);
      if (b != 0) {
        oc.setRoutingStyle((short) 3);
      }
    } else {
      oc.setRoutingStyle((short) 3);
    }
    oc.setLabelsIntegrated(labelsIntegrated);
    oc.setOptimizationEnabled(true);
    oc.setCompactGrid(getCompactGrid());
    // The grid spacing reuses minimumDistance, the same value used as component spacing in
    // doLayout.
    oc.setGridSpacing(getMinimumDistance());
    // od1, not the combined od, runs the layout; the combined orientation reaches the layout only
    // through the configurator's constructor.
    od1.setCoreLayouter(oc);
    od1.doLayout(gs);
    // The style maps are removed and disposed only after od1.doLayout, since the configurator
    // reads them during the layout.
    gs.removeDataProvider(EdgeStyle.SOURCE_STYLE_KEY);
    gs.disposeEdgeMap(sourcePoints);
    gs.removeDataProvider(EdgeStyle.TARGET_STYLE_KEY);
    gs.disposeEdgeMap(targetPoints);
    // Mirrors the preparation above: restoring label states and calling swapGroupKeys a second
    // time undoes the path reversal, group-key swap and spacing swap, while settingsKey still
    // points at the copies.
    if (!grouped) {
      if (labelsEnabled) {
        restoreEdgeStates(gs);
      }
      swapGroupKeys(gs);
    }
    // The caller's own per-edge map is put back under settingsKey, or the key is removed when the
    // caller had none, so the copies do not outlive this method.
    if (edgeMap != null) {
      gs.addDataProvider(settingsKey, edgeMap);
      if (b != 0) {
        gs.removeDataProvider(settingsKey);
      }
    } else {
      gs.removeDataProvider(settingsKey);
    }
    // A second layouter from the labeling package runs on the finished graph after all temporary
    // data has been removed.
    dalrarel.layout.labeling.OrthogonalLayouter finisher = new dalrarel.layout.labeling.OrthogonalLayouter();
    finisher.doLayout(gs);
    if (GraphFlags.mode != 0) {
      Spacing.debugFlag = b + 1;
    }
  }

  /**
   * Composes the two rotations with combineOrientation and mirrors the result only when exactly
   * one input is mirrored; the result never considers labels.
   */
  private OrientationData combineOrientations(OrientationData od1,
                                              OrientationData od2) {
    byte orientation1 = od1.getOrientation();
    byte orientation2 = od2.getOrientation();
    byte resultOrientation = combineOrientation(orientation1, orientation2);
    int orientationFlags = orientationBits(resultOrientation,
        xorFlags(od1.isMirrored(orientation1), od2.isMirrored(orientation2)));
    OrientationData result = new OrientationData(resultOrientation);
    result.setMirrorMask(orientationFlags);
    result.setConsiderLabels(false);
    return result;
  }

  /**
   * No flip gives mask 0; otherwise each orientation 0 to 3 has its own single-bit mask, and any
   * other value throws IllegalArgumentException.
   */
  private int orientationBits(byte orientation, boolean flip) {
    if (!flip) {
      return 0;
    }
    switch (orientation) {
      case 0:
        return 1;
      case 1:
        return 8;
      case 2:
        return 4;
      case 3:
        return 2;
      default:
        throw new IllegalArgumentException(Byte
            .toString(orientation));
    }
  }

  private boolean xorFlags(boolean flag1, boolean flag2) {
    return flag1 ^ flag2;
  }

  // composes two orientations given in quarter turns
  private byte combineOrientation(byte orientation1, byte orientation2) {
    // The result is the sum modulo 4: for example 3 and 2 give 1, and 1 and 3 give 0; values
    // outside 0 to 3 throw IllegalArgumentException naming the value.
    switch (orientation1) {
      case 0:
        switch (orientation2) {
          case 0:
            return 0;
          case 1:
            return 1;
          case 2:
            return 2;
          case 3:
            return 3;
          default:
            throw new IllegalArgumentException(Byte
                .toString(orientation2));
        }
      case 1:
        switch (orientation2) {
          case 0:
            return 1;
          case 1:
            return 2;
          case 2:
            return 3;
          case 3:
            return 0;
          default:
            throw new IllegalArgumentException(Byte
                .toString(orientation2));
        }
      case 2:
        switch (orientation2) {
          case 0:
            return 2;
          case 1:
            return 3;
          case 2:
            return 0;
          case 3:
            return 1;
          default:
            throw new IllegalArgumentException(Byte
                .toString(orientation2));
        }
      case 3:
        switch (orientation2) {
          case 0:
            return 3;
          case 1:
            return 0;
          case 2:
            return 1;
          case 3:
            return 2;
          default:
            throw new IllegalArgumentException(Byte
                .toString(orientation2));
        }
      default:
        throw new IllegalArgumentException(Byte
            .toString(orientation1));
    }
  }

  /**
   * For each label of each edge, the original EdgePathState object is stored in savedStates and
   * the label gets a new state built from normalizeEdgeState and then adjusted; the original
   * object is left as it was, which restoreEdgeStates relies on.
   */
  void saveEdgeStates(LayoutGraph gs) {
    final int b = Spacing.debugFlag;
    NodeMap2 edgeLabels = gs.getDataProvider(GraphKeys.EDGE_LABEL_KEY);
    savedStates = new HashMap();
    EdgeCursor ec = gs.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      if (edgeLabels != null) {
        LabelStyle[] labels = (LabelStyle[]) edgeLabels.get(e);
        if (labels != null) {
          for (int i = 0; i < labels.length; i++) {
            LabelStyle labelEntry = labels[i];
            EdgePathState labelPathState = labelEntry.getPathState();
            savedStates.put(labelEntry, labelPathState);
            // Two copies are made: state is the normalized reading of the original and is only
            // queried, while newState is installed on the label and edited below.
            final EdgePathState state = normalizeEdgeState(labelPathState);
            EdgePathState newState = new EdgePathState(state);
            labelEntry.setPathState(newState);
            // A left side switches to another side code and resets angle reference and rotation; a
            // right side switches side code and folds inversion and reversal into the angle, so
            // angle 0.5 that is both inverted and reversed becomes -0.5 + PI, about 2.64.
            if (state.isSideRelative()) {
              if (state.isLeftSide()) {
                newState.setSide((byte) 32);
                newState.setAngleReference((byte) 1);
                newState.setAngleRotation((byte) 1);
              } else if (state.isRightSide()) {
                newState.setSide((byte) 16);
                double fixedAngle = state.getAngle();
                if (state.isAngleInverted()) {
                  fixedAngle = -fixedAngle;
                }
                if (state.isAngleReversed()) {
                  fixedAngle += Math.PI;
                }
                newState.setAngle(fixedAngle);
              }
            }
            // A flipped angle offset adds a further half turn on top of any right-side adjustment.
            if (state.isAngleOffsetFlipped()) {
              newState.setAngle(newState.getAngle() + Math.PI);
            }
            // The placement code comes from the normalized state: source placement gets code 2 and
            // target placement code 1, anything else keeps the normalized code.
            if (state.isPlacementSource()) {
              newState.setPlacement((byte) 2);
            } else if (state.isPlacementTarget()) {
              newState.setPlacement((byte) 1);
            }
          }
        }
      }
      ec.next();
      if (b != 0)
        break;
    }
  }

  /**
   * Must follow saveEdgeStates in the same run, since it reads savedStates and clears it at the
   * end; each label gets back the exact object saved for it.
   */
  void restoreEdgeStates(LayoutGraph gs) {
    final int b = Spacing.debugFlag;
    NodeMap2 edgeLabels = gs.getDataProvider(GraphKeys.EDGE_LABEL_KEY);
    EdgeCursor ec = gs.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      if (b != 0)
        return;
      if (edgeLabels == null) {
        ec.next();
        continue;
      }
      LabelStyle[] labels = (LabelStyle[]) edgeLabels.get(e);
      if (labels != null) {
        for (int i = 0; i < labels.length; i++) {
          LabelStyle labelEntry = labels[i];
          labelEntry.setPathState((EdgePathState) savedStates.get(labelEntry));
          if (b != 0)
            break;
        }
      }
      ec.next();
      if (b != 0)
        break;
    }
    savedStates.clear();
  }

  /**
   * Reverses each edge's point path, swaps the source- and target-group-id providers, and swaps
   * horizontal and vertical spacing in every per-edge Spacing; each part is its own inverse, so a
   * second call restores the state before the first. The settingsKey provider must already be
   * registered, since the last loop calls get on it without a null check.
   */
  void swapGroupKeys(LayoutGraph gs) {
    final int b = Spacing.debugFlag;
    EdgeCursor ec = gs.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      NodeList2 path = new NodeList2(gs.getPath(e).getPoints());
      gs.resetPath(e);
      path.reverse();
      gs.setPath(e, path);
      ec.next();
      if (b != 0)
        break;
    }
    // Both providers are read before either is replaced; a missing one leads to the opposite key
    // being removed, so the swap also covers the one-sided case.
    NodeMap2 sourceGroups = gs.getDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
    NodeMap2 targetGroups = gs.getDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY);
    if (targetGroups != null) {
      gs.addDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY, targetGroups);
      if (b != 0)
        gs.removeDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
    } else {
      gs.removeDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
    }
    if (sourceGroups != null) {
      gs.addDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY, sourceGroups);
      if (b != 0)
        gs.removeDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY);
    } else {
      gs.removeDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY);
    }
    NodeMap2 edgeMap = gs.getDataProvider(settingsKey);
    EdgeCursor cursor = gs.edges();
    while (cursor.ok()) {
      Spacing result = (Spacing) edgeMap
          .get(cursor.edge());
      if (result != null) {
        swapSpacing(result);
      }
      cursor.next();
      if (b != 0)
        break;
    }
  }

  /**
   * For example horizontal 10 and vertical 30 become horizontal 30 and vertical 10.
   */
  private static void swapSpacing(Spacing spacing) {
    double tmp = spacing.getHorizontalSpacing();
    spacing.setHorizontalSpacing(spacing.getVerticalSpacing());
    spacing.setVerticalSpacing(tmp);
  }

  /**
   * Edges whose source and target styles both have a fixed axis are hidden first, so component
   * indexing and the later passes run without them; unhideAll at the end brings them back.
   */
  void adjustAxisStyles(LayoutGraph graph, EdgeData sourceStyleWrapper,
                        EdgeData targetStyleWrapper) {
    final int b = Spacing.debugFlag;
    GroupHider hider = new GroupHider(graph);
    EdgeCursor cursor;
    cursor = graph.edges();
    Edge edge;
    while (cursor.ok()) {
      edge = cursor.edge();
      EdgeStyle sourceStyle = (EdgeStyle) sourceStyleWrapper
          .get(edge);
      EdgeStyle targetStyle = (EdgeStyle) targetStyleWrapper
          .get(edge);
      boolean sourceAxisAutoBend = sourceStyle.isAxisAdjustable();
      if (b != 0)
        break;
      boolean targetAxisAutoBend = targetStyle.isAxisAdjustable();
      if (!sourceAxisAutoBend && !targetAxisAutoBend) {
        hider.hide(cursor.edge());
      }
      cursor.next();
      if (b != 0)
        break;
    }
    // Component indices are stored per node index, then compared per edge below.
    int nodeCount = graph.getNodeCount();
    int[] components = new int[nodeCount];
    ComponentIndexer.indexComponents(graph, components);
    Map orientationStyles = new HashMap();
    cursor = graph.edges();
    int startComponent = 0;
    // edges leading from a lower to a higher component index get
    // a replacement style, collected per original style
    while (cursor.ok()) {
      edge = cursor.edge();
      startComponent = components[edge.source().index()];
      if (b != 0)
        break;
      if (startComponent < components[edge.target().index()]) {
        EdgeStyle sourceEdgeStyle = (EdgeStyle) sourceStyleWrapper.get(cursor.edge());
        // Replacements are keyed by the style object, so edges sharing one style, such as every
        // edge of a port group, share one replacement; a style with a fixed axis gets none.
        EdgeStyle lookUpsource = (EdgeStyle) orientationStyles.get(sourceEdgeStyle);
        if (lookUpsource == null) {
          boolean sourceAxisAutoBend = sourceEdgeStyle.isAxisAdjustable();
          if (sourceAxisAutoBend)
            orientationStyles.put(sourceEdgeStyle, new EdgeStyle(sourceEdgeStyle.getAlignment(),
                sourceEdgeStyle.getDistribution(), (short) 1,
                false, (short) 1));
        }
        EdgeStyle targetEdgeStyle = (EdgeStyle) targetStyleWrapper.get(cursor.edge());
        EdgeStyle lookUptarget = (EdgeStyle) orientationStyles.get(targetEdgeStyle);
        if (lookUptarget == null) {
          boolean targetAxisAutoBend = targetEdgeStyle.isAxisAdjustable();
          if (targetAxisAutoBend)
            orientationStyles.put(targetEdgeStyle, new EdgeStyle(
                targetEdgeStyle.getAlignment(), targetEdgeStyle.getDistribution(),
                (short) 1, false, (short) 1));
        }
      }
      cursor.next();
      if (b != 0)
        break;
    }

    // The replacement goes to every edge whose style is a key, including edges that do not lead to
    // a higher component themselves but share the style.
    cursor = graph.edges();
    while (cursor.ok()) {
      edge = cursor.edge();
      EdgeStyle sourceStyle = (EdgeStyle) sourceStyleWrapper.get(edge);
      if (b != 0)
        return;
      if (sourceStyle != null) {
        if (orientationStyles.containsKey(sourceStyle)) {
          sourceStyleWrapper.set(edge,
              (EdgeStyle) orientationStyles.get(sourceStyle));
        }
      }
      EdgeStyle targetStyle = (EdgeStyle) targetStyleWrapper.get(edge);
      if (targetStyle != null) {
        if (orientationStyles.containsKey(targetStyle)) {
          targetStyleWrapper.set(edge, (EdgeStyle) orientationStyles
              .get(targetStyle));
        }
      }
      cursor.next();
      if (b != 0)
        break;
    }
    hider.unhideAll();
  }

  /**
   * Same three-pass scheme as adjustAxisStyles but based on routing adjustability: after hiding
   * edges with fixed routing at both ends, each target node keeps the styles of its first incoming
   * edge, and other incoming edges get replacements that keep alignment, distribution and routing.
   */
  void adjustOrthogonalStyles(LayoutGraph graph, EdgeData segmentStyleWrapper,
                              EdgeData transversalStyleWrapper) {
    final int b = Spacing.debugFlag;
    GroupHider hider = new GroupHider(graph);
    EdgeCursor cursor;
    cursor = graph.edges();
    Edge edge;
    while (cursor.ok()) {
      edge = cursor.edge();
      EdgeStyle aroundStyle = (EdgeStyle) segmentStyleWrapper
          .get(edge);
      EdgeStyle viaStyle = (EdgeStyle) transversalStyleWrapper
          .get(edge);
      boolean aroundAutoBend = aroundStyle.isRoutingAdjustable();
      if (b != 0)
        break;
      boolean viaAutoBend = viaStyle.isRoutingAdjustable();
      if (!aroundAutoBend && !viaAutoBend) {
        hider.hide(cursor.edge());
      }
      cursor.next();
      if (b != 0)
        break;
    }
    int edgeCount = graph.edgeCount();
    EdgeData edgeMarker = DataMapFactory.wrapEdgeFlags(new boolean[edgeCount]);
    NodeMap checkedNodes = DataMapFactory.wrapNodeFlags(new boolean[graph
        .nodeCount()]);
    cursor = graph.edges();
    // marks the first edge into each target node
    while (cursor.ok()) {
      edge = cursor.edge();
      // For example with edges a to x, b to x and c to y in cursor order, a and c are marked and
      // only b's styles are replaced.
      if (!checkedNodes.getBool(edge.target())) {
        edgeMarker.setBool(edge, true);
        checkedNodes.setBool(edge.target(), true);
      }
      cursor.next();
      if (b != 0)
        break;
    }
    Map orientationStyles = new HashMap();
    cursor = graph.edges();
    while (cursor.ok()) {
      boolean markedEdge = edgeMarker.getBool(cursor.edge());
      if (b != 0)
        break;
      // Only styles with adjustable routing get a replacement; fixed ones stay as assigned.
      if (!markedEdge) {
        EdgeStyle sourceEdgeStyle = (EdgeStyle) segmentStyleWrapper.get(cursor.edge());
        EdgeStyle lookUpsource = (EdgeStyle) orientationStyles.get(sourceEdgeStyle);
        if (lookUpsource == null) {
          boolean sourceAxisAutoBend = sourceEdgeStyle.isRoutingAdjustable();
          if (sourceAxisAutoBend) {
            orientationStyles.put(sourceEdgeStyle, new EdgeStyle(sourceEdgeStyle.getAlignment(),
                sourceEdgeStyle.getDistribution(),
                sourceEdgeStyle.getRouting(), false, (short) 1));
          }
        }
        EdgeStyle targetEdgeStyle = (EdgeStyle) transversalStyleWrapper.get(cursor.edge());
        EdgeStyle lookUptarget = (EdgeStyle) orientationStyles.get(targetEdgeStyle);
        if (lookUptarget == null) {
          boolean targetAxisAutoBend = targetEdgeStyle.isRoutingAdjustable();
          if (targetAxisAutoBend) {
            orientationStyles.put(targetEdgeStyle, new EdgeStyle(targetEdgeStyle.getAlignment(),
                targetEdgeStyle.getDistribution(),
                targetEdgeStyle.getRouting(), false, (short) 1));
          }
        }
      }
      cursor.next();
      if (b != 0)
        break;
    }
    cursor = graph.edges();
    while (cursor.ok()) {
      edge = cursor.edge();
      EdgeStyle sourceStyle = (EdgeStyle) segmentStyleWrapper.get(edge);
      if (b != 0)
        return;
      if (sourceStyle != null) {
        if (orientationStyles.containsKey(sourceStyle)) {
          segmentStyleWrapper.set(edge,
              (EdgeStyle) orientationStyles.get(sourceStyle));
        }
      }

      EdgeStyle targetStyle = (EdgeStyle) transversalStyleWrapper.get(edge);
      if (targetStyle != null) {
        if (orientationStyles.containsKey(targetStyle)) {
          transversalStyleWrapper.set(edge,
              (EdgeStyle) orientationStyles.get(targetStyle));
        }
      }
      cursor.next();
      if (b != 0)
        break;
    }
    hider.unhideAll();
  }

  /**
   * Each edge gets one fresh EdgeStyle shared by its source and target maps, with different codes
   * for directed and undirected edges; port groups then overwrite the source map for source groups
   * and the target map for target groups. The adjust passes read these styles without a null
   * check, so every edge needs one.
   */
  private void assignEdgeStyles(LayoutGraph gs, EdgeData segmentStyleWrapper,
                                EdgeData transversalStyleWrapper) {
    final int b = Spacing.debugFlag;
    NodeMap2 directedEdges = gs.getDataProvider(directedEdgeDpKey);
    NodeMap2 sourceGroups = gs.getDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
    NodeMap2 targetGroups = gs.getDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY);
    EdgeCursor ec = gs.edges();
    while (true) {
      if (!ec.ok()) {
        break;
      }
      Edge edge = ec.edge();
      if (b != 0) {
        return;
      }
      if (directedEdges == null
          || !directedEdges.getBool(edge)) {
        EdgeStyle undirected = new EdgeStyle((short) 0,
            (short) 2, (short) 1, false,
            (short) 1);
        segmentStyleWrapper.set(edge, undirected);
        transversalStyleWrapper.set(edge, undirected);
      } else {
        EdgeStyle directed = new EdgeStyle((short) 1,
            (short) 2, (short) 2, false,
            (short) 1);
        segmentStyleWrapper.set(edge, directed);
        transversalStyleWrapper.set(edge, directed);
      }
      ec.next();
      if (b != 0)
        break;
    }
    assignGroupStyles(gs, sourceGroups, true, directedEdges,
        segmentStyleWrapper);
    assignGroupStyles(gs, targetGroups, false, directedEdges,
        transversalStyleWrapper);
  }

  /**
   * With no source-group provider the result is true, and with only the target-group provider
   * missing it is false; otherwise non-null ids are counted per side and the result is true when
   * target-group edges are at least as many, so 3 and 3 gives true and 4 source with 3 target
   * gives false.
   */
  private boolean hasGroupedEdges(LayoutGraph gs) {
    final int b = Spacing.debugFlag;
    NodeMap2 gsg = gs.getDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
    NodeMap2 tgg = gs.getDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY);
    if (gsg == null) {
      return true;
    } else if (tgg == null) {
      return false;
    }
    EdgeCursor ec;
    ec = gs.edges();
    int gedges = 0;
    int tedges = 0;
    while (ec.ok()) {
      Edge e;
      e = ec.edge();
      if (b != 0)
        return false;
      if (gsg.get(e) != null)
        ++gedges;
      if (tgg.get(e) != null)
        ++tedges;
      ec.next();
      if (b != 0)
        break;
    }
    return tedges >= gedges;
  }

  /**
   * Does nothing without a group provider. Edges with a group id are bucketed by that id together
   * with the grouped end node, the source node for source groups and the target node otherwise,
   * and buckets keep first-seen order.
   */
  private void assignGroupStyles(GraphFlags graphWrapper, NodeMap2 groupWrapper,
                                 boolean sourcePortGroups, NodeMap2 directedEdges,
                                 EdgeData styleWrapper) {
    final int b = Spacing.debugFlag;
    Edge edge;
    if (groupWrapper == null) {
      return;
    }

    NodeList2 edgeGroups = new NodeList2();
    Map portMap = new HashMap();
    EdgeCursor ec = (EdgeCursor) graphWrapper.edges();

    while (true) {
      if (!ec.ok()) {
        break;
      }
      edge = ec.edge();
      Object id = groupWrapper.get(edge);
      if (b == 0) {
        if (id != null) {
          Attributes portID = new Attributes(groupWrapper
              .get(edge), sourcePortGroups ? edge.source() : edge
              .target());

          // Which edges share a bucket depends on how Attributes compares its id and node.
          EdgeList portEdges = (EdgeList) portMap.get(portID);
          if (portEdges == null) {
            portEdges = new EdgeList(edge);
            portMap.put(portID, portEdges);
            edgeGroups.add(portEdges);
            if (b != 0)
              portEdges.add(edge);
          } else {
            portEdges.add(edge);
          }
        }
        ec.next();
      }
      if (b != 0)
        break;
    }
    Cursor2 groupCur = edgeGroups.cursor();
    while (true) {
      if (!groupCur.ok()) {
        break;
      }
      EdgeList group1 = (EdgeList) groupCur.current();
      if (b == 0) {
        // A single-edge bucket keeps its style from assignEdgeStyles; larger buckets get one
        // shared style, with the directed codes when any member is directed.
        if (group1.size() > 1) {
          boolean outgoing = false;
          for (EdgeCursor ec2 = group1.edges(); ec2.ok(); ec2
              .next()) {
            if (directedEdges != null
                && directedEdges.getBool(ec2.edge())) {
              outgoing = true;
              break;
            }
            if (b != 0)
              break;
          }
          // The boolean argument is true for target-side groups and false for source-side groups.
          EdgeStyle style = new EdgeStyle(
              outgoing ? (short) 1
                  : (short) 0,
              (short) 1,
              outgoing ? (short) 2
                  : (short) 1, !sourcePortGroups,
              (short) 1);
          EdgeCursor ec2 = group1.edges();
          while (ec2.ok()) {
            styleWrapper.set(ec2.edge(), style);
            ec2.next();
            if (b != 0)
              break;
          }
        }
        groupCur.next();
      }
      if (b != 0)
        break;
    }
  }

  /**
   * Accepting every graph means the superclass always reaches doLayoutCore.
   */
  protected boolean canLayoutCore(LayoutGraph las) {
    return true;
  }

  /**
   * Works on a copy and maps each query of the input state to a code: center placement wins over
   * source placement, on-path over left side, and relative over absolute side reference, with the
   * last branch of each chain giving the default code. The input state is not changed.
   */
  private EdgePathState normalizeEdgeState(EdgePathState labelPathState) {
    final int b = Spacing.debugFlag;
    EdgePathState retval = new EdgePathState(labelPathState);
    if (labelPathState.isPlacementCenter()) {
      retval.setPlacement((byte) 4);
      if (b != 0)
        retval.setPlacement((byte) 2);
    } else if (labelPathState.isPlacementSource()) {
      retval.setPlacement((byte) 1);
      if (b != 0)
        retval.setPlacement((byte) 2);
    } else {
      retval.setPlacement((byte) 2);
    }
    if (labelPathState.isOnPath()) {
      retval.setSide((byte) 8);
      if (b != 0)
        retval.setSide((byte) 16);
    } else if (labelPathState.isLeftSide()) {
      retval.setSide((byte) 16);
      if (b != 0)
        retval.setSide((byte) 32);
    } else {
      retval.setSide((byte) 32);
    }
    if (labelPathState.isSideRelative()) {
      retval.setSideReference((byte) 1);
      if (b != 0)
        retval.setSideReference((byte) 4);
    } else if (labelPathState.isSideAbsolute()) {
      retval.setSideReference((byte) 2);
      if (b != 0)
        retval.setSideReference((byte) 4);
    } else {
      retval.setSideReference((byte) 4);
    }

    if (labelPathState.isAngleOffsetFlipped()) {
      retval.setAngleOffset((byte) 2);
      if (b != 0)
        retval.setAngleOffset((byte) 1);
    } else {
      retval.setAngleOffset((byte) 1);
    }
    if (labelPathState.isAngleRelative()) {
      retval.setAngleReference((byte) 1);
      if (b != 0)
        retval.setAngleReference((byte) 2);
    } else {
      retval.setAngleReference((byte) 2);
    }
    if (labelPathState.isAngleCoRotating()) {
      retval.setAngleRotation((byte) 1);
      if (b == 0)
        return retval;
    }
    retval.setAngleRotation((byte) 2);
    return retval;
  }

}
