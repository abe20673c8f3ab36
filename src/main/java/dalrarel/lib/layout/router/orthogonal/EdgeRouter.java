package dalrarel.lib.layout.router.orthogonal;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.NodeMap2;
import dalrarel.A.G.P.partition.GridConfigurable;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * Routes edges around the nodes with the partition edge router ({@link GridConfigurable}): all
 * edges in mode 0, in mode 2 the edges that the provider under the selection key marks. Inverted
 * routes cut their corners diagonally (45 degrees) instead of keeping them square. With the grid
 * on, the bends are put on whole coordinates.
 */
public class EdgeRouter implements Layouter {
    private byte mode;
    private Object selectedKey = Layouter.SELECTED_EDGES;
    private boolean inverted;
    private boolean gridEnabled;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setSelectedKey(String key) {
        selectedKey = key;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setGridEnabled(boolean enabled) {
        gridEnabled = enabled;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        GridConfigurable router = new GridConfigurable();
        router.setScope(mode);
        router.setPolylineRoutingEnabled(inverted);
        // The provider under SELECTED_EDGES is put aside, because the chosen provider takes its
        // key while the partition router runs.
        NodeMap2 saved = graph.getDataProvider(Layouter.SELECTED_EDGES);
        NodeMap2 selected = graph.getDataProvider(selectedKey);
        // With no provider under the chosen key, the router sees whatever SELECTED_EDGES already
        // holds.
        if (selected != null) {
            graph.addDataProvider(Layouter.SELECTED_EDGES, selected);
        }
        try {
            router.doLayout(graph);
        } finally {
            if (saved != null) {
                graph.addDataProvider(Layouter.SELECTED_EDGES, saved);
            } else {
                graph.removeDataProvider(Layouter.SELECTED_EDGES);
            }
        }
        if (gridEnabled) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // Only the edges the router handled are rounded: all of them in mode 0, otherwise
                // the selected ones, and every edge when there is no selection provider.
                if (mode == 0 || selected == null || selected.getBool(e)) {
                    EdgeLayout el = graph.getEdgeLayout(e);
                    for (int i = 0; i < el.pointCount(); i++) {
                        el.setPoint(i, Math.rint(el.getPoint(i).x), Math.rint(el.getPoint(i).y));
                    }
                }
            }
        }
    }
}
