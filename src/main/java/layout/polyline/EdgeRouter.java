package layout.polyline;

import dalrarel.dropsupport.Graph2D;
import dalrarel.editor.OptionTable;
import dalrarel.layout.labeling.Layouter;

/**
 * A layout module: a named set of options (made by the subclass) and a run on a view graph. A
 * start runs the module's layout on the graph when the module is enabled.
 */
public abstract class EdgeRouter {
    private final String moduleName;
    private OptionTable optionTable;
    private Graph2D graph2D;
    /**
     * This starts false, so start does nothing until a subclass enables the module.
     */
    private boolean featureEnabled;

    protected EdgeRouter(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    /** The module's options; made by {@link #createOptionTable()} on first use. */
    public OptionTable getOptionTable() {
        if (optionTable == null) {
            // The table is made at most once, unless createOptionTable returns null.
            optionTable = createOptionTable();
        }
        return optionTable;
    }

    protected abstract OptionTable createOptionTable();

    /** Runs the module's layout on the graph, if the module is enabled. */
    public void start(Graph2D graph) {
        if (!featureEnabled) {
            return;
        }
        graph2D = graph;
        try {
            doLayout();
        } finally {
            graph2D = null;
        }
    }

    /** The graph of the current run. */
    protected Graph2D getGraph2D() {
        return graph2D;
    }

    protected void setFeatureEnabled(boolean enabled) {
        featureEnabled = enabled;
    }

    protected abstract void doLayout();

    /** Runs the layouter on the graph of the current run. */
    protected void runLayouter(Layouter layouter) {
        // This only reaches the graph during doLayout; outside a run it passes null.
        layouter.doLayout(graph2D);
    }
}
