package layout.polyline;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.core.util.ElementFilter;
import dalrarel.editor.DependencyBinder;
import dalrarel.editor.OptionGroup;
import dalrarel.editor.OptionItem;
import dalrarel.editor.OptionTable;
import dalrarel.dropsupport.Graph2D;
import dalrarel.layout.labeling.Layouter;
import dalrarel.A.G.P.partition.Adjuster;
import dalrarel.A.G.P.partition.EdgeRoutingParameters;
import dalrarel.A.G.P.partition.GridConfigurable;
import dalrarel.A.G.P.partition.SegmentCostWeights;

/**
 * Layoutmodul für den Polyline-Kantenrouter.
 */
public class PolylineEdgeRouter extends EdgeRouter {
    /** Kennung des Routers. */
    private static final String POLYLINE_ROUTER_ID_KEY = "POLYLINE_EDGE_ROUTER";
    // Option-Keys (Stringkonstanten)

    protected static final String LAYOUT_KEY = "LAYOUT";
    protected static final String SCOPE_KEY = "SCOPE";
    protected static final String SCOPE_ALL_EDGES_KEY = "SCOPE_ALL_EDGES";
    protected static final String SCOPE_SELECTED_EDGES_KEY = "SCOPE_SELECTED_EDGES";
    protected static final String SCOPE_EDGES_AT_SELECTED_NODES_KEY = "SCOPE_EDGES_AT_SELECTED_NODES";
    protected static final String OPTIMIZATION_STRATEGY_KEY = "OPTIMIZATION_STRATEGY";
    protected static final String STRATEGY_BALANCED_KEY = "STRATEGY_BALANCED";
    protected static final String STRATEGY_MINIMIZE_BENDS_KEY = "STRATEGY_MINIMIZE_BENDS";
    protected static final String STRATEGY_MINIMIZE_CROSSINGS_KEY = "STRATEGY_MINIMIZE_CROSSINGS";
    protected static final String MONOTONIC_RESTRICTION_KEY = "MONOTONIC_RESTRICTION";
    protected static final String MONOTONIC_NONE_KEY = "MONOTONIC_NONE";
    protected static final String MONOTONIC_HORIZONTAL_KEY = "MONOTONIC_HORIZONTAL";
    protected static final String MONOTONIC_VERTICAL_KEY = "MONOTONIC_VERTICAL";
    protected static final String MONOTONIC_BOTH_KEY = "MONOTONIC_BOTH";
    protected static final String MINIMAL_DISTANCES_KEY = "MINIMAL_DISTANCES";
    protected static final String MINIMAL_EDGE_TO_EDGE_DISTANCE_KEY = "MINIMAL_EDGE_TO_EDGE_DISTANCE";
    protected static final String MINIMAL_NODE_TO_EDGE_DISTANCE_KEY = "MINIMAL_NODE_TO_EDGE_DISTANCE";
    protected static final String MINIMAL_NODE_CORNER_DISTANCE_KEY = "MINIMAL_NODE_CORNER_DISTANCE";
    protected static final String MINIMAL_FIRST_SEGMENT_LENGTH_KEY = "MINIMAL_FIRST_SEGMENT_LENGTH";
    protected static final String MINIMAL_LAST_SEGMENT_LENGTH_KEY = "MINIMAL_LAST_SEGMENT_LENGTH";
    protected static final String GRID_SETTINGS_KEY = "GRID_SETTINGS";
    protected static final String GRID_ENABLED_KEY = "GRID_ENABLED";
    protected static final String GRID_SPACING_KEY = "GRID_SPACING";
    protected static final String CONSIDER_NODE_LABELS_KEY = "CONSIDER_NODE_LABELS";
    protected static final String CONSIDER_EDGE_LABELS_KEY = "CONSIDER_EDGE_LABELS";
    protected static final String ENABLE_REROUTING_KEY = "ENABLE_REROUTING";
    protected static final String MAXIMAL_DURATION_KEY = "MAXIMAL_DURATION";
    protected static final String POLYLINE_ROUTING_KEY = "POLYLINE_ROUTING";
    protected static final String ENABLE_POLYLINE_ROUTING_KEY = "ENABLE_POLYLINE_ROUTING";
    protected static final String PREFERRED_POLYLINE_SEGMENT_LENGTH_KEY = "PREFERRED_POLYLINE_SEGMENT_LENGTH";
    // Hilfsattribute

    /**
     * Indikator, ob bereits ein neuer Edgefilter eingefügt wurde.
     */
    private boolean addedEdgeFilter;
    /**
     * Indikator, ob bereits ein neuer Nodefilter eingefügt wurde.
     */
    private boolean addedNodeFilter;

    // Konstruktoren

    /**
     * Standardkonstruktor.
     */
    public PolylineEdgeRouter() {
        super(POLYLINE_ROUTER_ID_KEY);
        setFeatureEnabled(true);
    }

    // Überladene Methoden aus der Super-Klasse

    protected OptionTable createOptionTable() {
        // Neue Parametertabelle erzeugen
        OptionTable table = new OptionTable(getModuleName());
        // The binder enables the grid-spacing field only while the grid checkbox is on, and the
        // segment-length field only while polyline routing is on.
        DependencyBinder binder = new DependencyBinder(table);

        // Defaultwerte der Konfigurationsklasse abfragen
        GridConfigurable defaults = new GridConfigurable();
        // Defaultwerte der Parameterklasse abfragen
        EdgeRoutingParameters erp = defaults.getEdgeRoutingParameters();
        // Defaultwerte des Adjusters abfragen
        Adjuster adjuster = defaults.getAdjuster();

        // Neuen Abschnitt für die Layouteinstellungen hinzufügen
        table.addSection(LAYOUT_KEY);
        // Neue Combobox für die Auswahl des zu layoutenden Scopes hinzufügen
        byte scope = defaults.getScope();
        // The initial index is 0 only when the default scope is 0; any other default preselects
        // index 1, the selected-edges entry. The order of the three keys therefore has to stay as
        // listed.
        table.addEnum(SCOPE_KEY,
                new String[] {SCOPE_ALL_EDGES_KEY, SCOPE_SELECTED_EDGES_KEY, SCOPE_EDGES_AT_SELECTED_NODES_KEY},
                scope == 0 ? 0 : 1);
        // Neue Combobox für die Auswahl der Optimierungsstrategie hinzufügen
        table.addEnum(OPTIMIZATION_STRATEGY_KEY,
                new String[] {STRATEGY_BALANCED_KEY, STRATEGY_MINIMIZE_BENDS_KEY, STRATEGY_MINIMIZE_CROSSINGS_KEY}, 0);
        // Neue Combobox für die Auswahl der gewünschten Monotoniebedingungen hinzufügen
        table.addEnum(MONOTONIC_RESTRICTION_KEY,
                new String[] {MONOTONIC_NONE_KEY, MONOTONIC_HORIZONTAL_KEY, MONOTONIC_VERTICAL_KEY, MONOTONIC_BOTH_KEY},
                erp.getMonotonicRestriction());

        // Neue Gruppe für die Mindestabstände
        OptionGroup md = new OptionGroup();
        // The group title is the option key itself, not display text.
        md.setAttribute("OptionGroup.title", MINIMAL_DISTANCES_KEY);
        // Mindestabstand zwischen zwei Kanten ändern
        md.addItem(table.addDouble(MINIMAL_EDGE_TO_EDGE_DISTANCE_KEY, erp.getMinimalEdgeToEdgeDistance()));
        // Mindestabstand zwischen Knoten und Kanten ändern
        md.addItem(table.addDouble(MINIMAL_NODE_TO_EDGE_DISTANCE_KEY, defaults.getMinimalNodeToEdgeDistance()));
        // Mindestabstand zwischen Knoten und Knickpunkten von Kanten ändern
        md.addItem(table.addDouble(MINIMAL_NODE_CORNER_DISTANCE_KEY, erp.getMinimalNodeCornerDistance()));
        // Die Länge des ersten/letzten Kantensegments ändern
        md.addItem(table.addDouble(MINIMAL_FIRST_SEGMENT_LENGTH_KEY, erp.getMinimalFirstSegmentLength()));
        md.addItem(table.addDouble(MINIMAL_LAST_SEGMENT_LENGTH_KEY, erp.getMinimalLastSegmentLength()));

        // Neue Gruppe für den Grid-Bereich
        final OptionGroup gs = new OptionGroup();
        gs.setAttribute("OptionGroup.title", GRID_SETTINGS_KEY);
        // Adjuster verwenden
        final OptionItem gse = gs.addItem(table.addBool(GRID_ENABLED_KEY, adjuster != null));
        // Anzuwendende Gridabstände ändern
        final OptionItem oi = gs.addItem(table.addDouble(GRID_SPACING_KEY, adjuster != null ? adjuster.getGridSpacing() : 10.0));
        // Dependency binden, Zustand des TextFields des Gridabstands hängt vom Checkbox-Status ab
        binder.bindEnabledState(gse, Boolean.TRUE, oi);

        // Einstellit für die Einbeziehung von Knotenbeschriftungen in den Layoutprozess
        table.addBool(CONSIDER_NODE_LABELS_KEY, defaults.isConsiderNodeLabels());
        // Option die die Einbeziehung von Kantenbeschriftungen in den Layoutprozess einstellt
        table.addBool(CONSIDER_EDGE_LABELS_KEY, defaults.isConsiderEdgeLabels());
        // Einstellung, ob Rerouting verwendet wird
        table.addBool(ENABLE_REROUTING_KEY, defaults.isReroutingEnabled());
        // maximale Zeitspanne für den Layoutprozess in Sekunden, 0 für unbegrenzt
        table.addInt(MAXIMAL_DURATION_KEY, 0);

        // Neuer Abschnitt für den Polyline-Routing-Modus
        table.addSection(POLYLINE_ROUTING_KEY);
        // Option, die das spezielle Polyline-Routing freischaltet
        final OptionItem epr = table.addBool(ENABLE_POLYLINE_ROUTING_KEY, true);
        // bevorzugte Polyline-Segmentlänge
        final OptionItem pl = table.addDouble(PREFERRED_POLYLINE_SEGMENT_LENGTH_KEY, defaults.getPreferredPolylineSegmentLength());
        // Dependency binden, Zustand des TextFields der bevorzugten Segmentänge ist abhängig vom Polyline-Status
        binder.bindEnabledState(epr, Boolean.TRUE, pl);

        return table;
    }

    /**
     * A fresh configuration is built from the options on every run, so no settings carry over from
     * an earlier layout. Filters are added only after the options have been applied.
     */
    protected void doLayout() {
        GridConfigurable cfg = new GridConfigurable();
        OptionTable table = getOptionTable();
        applyOptions(cfg, table);
        Graph2D graph2D = getGraph2D();
        // Einen ggf. benötigten Selektionsfilter im Lauf der Arbeit einfügen
        addSelectionFilters(graph2D, table);
        // The finally block removes the temporary selection filters even when the layouter throws,
        // so the graph never keeps them after a failed run.
        try {
            // Router ausführen
            runLayouter(cfg);
        } finally {
            // Einen ggf. benötigten Selektionsfilter im Anschluss wieder entfernen
            removeSelectionFilters(graph2D, table);
        }
    }

    // Hilfsmethoden

    /**
     * Fügt ggf. einen Filter ein, der nur selektiert Kanten bzw. Kanten an
     * selektierten Knoten berücksichtigt.
     * @param graph2D diejenige Instanz von Graph2D, zu der ggf. der Filter eingefügt werden soll
     * @param options die persistierten Einstellungen
     */
    protected void addSelectionFilters(final Graph2D graph2D, OptionTable options) {
        // A filter is installed only if the graph has no provider under this key yet. The flag
        // records that this class owns it, so a provider registered by someone else is never
        // replaced or removed here.
        if (SCOPE_SELECTED_EDGES_KEY.equals(options.getString(SCOPE_KEY))) {
            // Selektionsfilter für Kanten einfügen
            addedEdgeFilter = graph2D.getDataProvider(Layouter.SELECTED_EDGES) == null;

            if (addedEdgeFilter) {
                ElementFilter filter =
                    new ElementFilter() {
                            // Selection is read each time the layouter asks, not copied when the
                            // filter is added, so it reflects the selection state during the run.
                            public boolean getBool(Object o) {
                                return graph2D.isEdgeSelected((Edge)o);
                            }
                        };

                graph2D.addDataProvider(Layouter.SELECTED_EDGES, filter);
            }
        }

        if (SCOPE_EDGES_AT_SELECTED_NODES_KEY.equals(options.getString(SCOPE_KEY))) {
            // Selektionsfilter für Knoten einfügen
            addedNodeFilter = graph2D.getDataProvider(Layouter.SELECTED_NODES) == null;

            if (addedNodeFilter) {
                ElementFilter filter =
                    new ElementFilter() {
                            public boolean getBool(Object o) {
                                return graph2D.isNodeSelected((Node)o);
                            }
                        };

                graph2D.addDataProvider(Layouter.SELECTED_NODES, filter);
            }
        }
    }

    /**
     * Entfernt im Bedarfsfalle den Selektionsfilter.
     * @param graph2D diejenige Instanz von Graph2D, aus der ggf. der Filter ausgfügt werden soll
     * @param options persistierte Einstellungen
     */
    protected void removeSelectionFilters(Graph2D graph2D, OptionTable options) {
        // Removal checks the same scope string as addSelectionFilters. It relies on the option
        // table keeping the same scope between the two calls within one doLayout.
        if (SCOPE_SELECTED_EDGES_KEY.equals(options.getString(SCOPE_KEY))) {
            // Selektionsfilter für Kanten entfernen
            if (addedEdgeFilter) {
                // The flag is cleared before removal, so a second call without a new add does
                // nothing.
                addedEdgeFilter = false;
                graph2D.removeDataProvider(Layouter.SELECTED_EDGES);
            }
        }

        if (SCOPE_EDGES_AT_SELECTED_NODES_KEY.equals(options.getString(SCOPE_KEY))) {
            // Selektionsfilter für Knoten entfernen
            if (addedNodeFilter) {
                addedNodeFilter = false;
                graph2D.removeDataProvider(Layouter.SELECTED_NODES);
            }
        }
    }

    /**
     * Überträgt die Einstellung der Layoutoptionen auf die Konfigurationsklasse.
     * @param cfg das Konfigurationsobjekt
     * @param options die verwendete Parametertabelle
     */
    protected void applyOptions(GridConfigurable cfg, OptionTable options) {
        // Fixation des Scopes
        String strVal = options.getString(SCOPE_KEY);

        // Selected edges, and any string not matched here, fall through to scope code 2.
        if (SCOPE_EDGES_AT_SELECTED_NODES_KEY.equals(strVal)) {
            cfg.setScope((byte) 4);
        } else if (SCOPE_ALL_EDGES_KEY.equals(strVal)) {
            cfg.setScope((byte) 0);
        } else {
            cfg.setScope((byte) 2);
        }

        // Fixation der Kantenkosten in der Gesamtbewertung
        EdgeRoutingParameters erp = cfg.getEdgeRoutingParameters();
        strVal = options.getString(OPTIMIZATION_STRATEGY_KEY);

        SegmentCostWeights costFnc = erp.getSegmentCostWeights();

        // Bend cost stays 3.0 in every strategy, so only the crossing weight changes: 1.0 for
        // balanced (3:1), 0.0 for minimal bends, so crossings are not weighed at all, and 5.0 for
        // minimal crossings (3:5).
        if (strVal.equals(STRATEGY_BALANCED_KEY)) {
            costFnc.setBendCost(3.0);
            costFnc.setCrossingCost(1.0);
        } else if (strVal.equals(STRATEGY_MINIMIZE_BENDS_KEY)) {
            // Bewertung der Knickpunkte relativ zu Kreuzungen stark anheben
            costFnc.setBendCost(3.0);
            costFnc.setCrossingCost(0.0);
        } else { // Annahme: STRATEGY_MINIMIZE_CROSSINGS_KEY
            // Any unrecognized strategy string also gets the crossing-minimizing weights.
            costFnc.setBendCost(3.0);
            costFnc.setCrossingCost(5.0);
        }

        // Fixation der gewählten Monotoniebeschränkungen
        byte restrictionFlags;

        strVal = options.getString(MONOTONIC_RESTRICTION_KEY);

        // Both directions map to 3, which equals horizontal 2 OR vertical 1. Any unmatched string
        // falls back to 0.
        if (strVal.equals(MONOTONIC_BOTH_KEY)) {
            restrictionFlags = 3;
        } else if (strVal.equals(MONOTONIC_HORIZONTAL_KEY)) {
            restrictionFlags = 2;
        } else if (strVal.equals(MONOTONIC_VERTICAL_KEY)) {
            restrictionFlags = 1;
        } else { // Annahme: MONOTONIC_NONE_KEY
            restrictionFlags = 0;
        }

        erp.setMonotonicRestriction(restrictionFlags);

        erp.setMinimalEdgeToEdgeDistance(options.getDouble(MINIMAL_EDGE_TO_EDGE_DISTANCE_KEY));
        // This distance is set on the configuration itself, not on the routing parameters,
        // matching where its default value is read.
        cfg.setMinimalNodeToEdgeDistance(options.getDouble(MINIMAL_NODE_TO_EDGE_DISTANCE_KEY));
        erp.setMinimalNodeCornerDistance(options.getDouble(MINIMAL_NODE_CORNER_DISTANCE_KEY));
        erp.setMinimalFirstSegmentLength(options.getDouble(MINIMAL_FIRST_SEGMENT_LENGTH_KEY));
        erp.setMinimalLastSegmentLength(options.getDouble(MINIMAL_LAST_SEGMENT_LENGTH_KEY));

        // Grid spacing is read only when the grid is enabled. A null adjuster marks the grid as
        // off, matching how the default checkbox state is derived from defaults.getAdjuster() !=
        // null.
        if (options.getBool(GRID_ENABLED_KEY)) {
            double gridSpacing = options.getDouble(GRID_SPACING_KEY);
            // The grid origin is fixed at (0, 0); only the spacing comes from the options.
            cfg.setAdjuster(new Adjuster(0.0, 0.0, gridSpacing));
        } else {
            cfg.setAdjuster(null);
        }

        cfg.setConsiderNodeLabels(options.getBool(CONSIDER_NODE_LABELS_KEY));
        cfg.setConsiderEdgeLabels(options.getBool(CONSIDER_EDGE_LABELS_KEY));
        cfg.setReroutingEnabled(options.getBool(ENABLE_REROUTING_KEY));
        // The preferred segment length is passed on even when polyline routing is disabled.
        cfg.setPolylineRoutingEnabled(options.getBool(ENABLE_POLYLINE_ROUTING_KEY));
        cfg.setPreferredPolylineSegmentLength(options.getDouble(PREFERRED_POLYLINE_SEGMENT_LENGTH_KEY));

        // Fixation der maximal zugelassenen Ausführungsdauer
        int maxDuration = options.getInt(MAXIMAL_DURATION_KEY);

        // Zero means no limit and becomes Long.MAX_VALUE; other values are seconds multiplied by
        // 1000 in int arithmetic before widening, so 30 becomes 30000 ms.
        if (maxDuration == 0) {
            cfg.setMaximalDuration(Long.MAX_VALUE);
        } else {
            // Umwandlung von Sekunden in Millisekunden
            cfg.setMaximalDuration(maxDuration * 1000);
        }
    }
}
