package dalrarel.layout.label;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Places the labels of a finished drawing (the {@link LabelStyle}s under
 * {@link GraphKeys#NODE_LABEL_KEY} and {@link GraphKeys#EDGE_LABEL_KEY}); nodes and edges stay.
 * A node's labels go above it, centred, the node distance away and the label distance apart; an
 * edge's labels go beside the middle of its longest piece (above a horizontal one, right of a
 * vertical one), the edge distance away. In {@link #MODE_CORE} every label is placed; in mode 0
 * nothing is. With placed labels kept, labels that already have a position keep it.
 */
public abstract class CoreLayouter extends AbstractGroupLayouter {
    /**
     * Any mode other than MODE_CORE makes doLayoutCore return without touching a label.
     */
    private byte mode = MODE_CORE;
    private int minNodeDistance = 10;
    private int minEdgeDistance = 5;
    private int minLabelDistance = 5;
    private boolean keepPlaced;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setMinNodeDistance(int distance) {
        this.minNodeDistance = distance;
    }

    public void setMinEdgeDistance(int distance) {
        this.minEdgeDistance = distance;
    }

    public void setMinLabelDistance(int distance) {
        this.minLabelDistance = distance;
    }

    public void setKeepPlaced(boolean keep) {
        this.keepPlaced = keep;
    }

    protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    protected void doLayoutCore(LayoutGraph graph) {
        if (mode != MODE_CORE) {
            return;
        }
        NodeMap2 nodeLabels = graph.getDataProvider(GraphKeys.NODE_LABEL_KEY);
        NodeMap2 edgeLabels = graph.getDataProvider(GraphKeys.EDGE_LABEL_KEY);
        if (nodeLabels != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                LabelStyle[] labels = (LabelStyle[]) nodeLabels.get(n);
                // y grows downward, so "above" means smaller y, and bottom is where the next
                // label's lower edge goes. Example: node y 100, node distance 10, label distance
                // 5, heights 20 and 15 give labels at y 70 to 90 and 50 to 65.
                double bottom = graph.getY(n) - minNodeDistance;
                for (int i = 0; labels != null && i < labels.length; i++) {
                    // A kept label leaves no gap: bottom is not moved, so the next placed label
                    // takes its slot.
                    if (keepPlaced && labels[i].isPlaced()) {
                        continue;
                    }
                    labels[i].setPosition(graph.getCenterX(n) - labels[i].getWidth() / 2, bottom - labels[i].getHeight());
                    bottom -= labels[i].getHeight() + minLabelDistance;
                }
            }
        }
        if (edgeLabels != null) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                LabelStyle[] labels = (LabelStyle[]) edgeLabels.get(e);
                if (labels == null || labels.length == 0) {
                    continue;
                }
                Point2[] p = graph.getPath(e).getPoints();
                // longest is the index of a segment's end point; the path is assumed to have at
                // least two points.
                int longest = 1;
                for (int i = 1; i < p.length; i++) {
                    // The strict comparison keeps the first of several equally long segments.
                    if (Point2.distance(p[i - 1], p[i]) > Point2.distance(p[longest - 1], p[longest])) {
                        longest = i;
                    }
                }
                Point2 a = p[longest - 1];
                Point2 b = p[longest];
                // Equal x and y extents, including a zero-length segment, count as flat.
                boolean flat = Math.abs(a.y - b.y) <= Math.abs(a.x - b.x);
                double mx = (a.x + b.x) / 2;
                double my = (a.y + b.y) / 2;
                // next is the label's near side: its bottom for a flat segment, its left side for
                // a vertical one.
                double next = flat ? my - minEdgeDistance : mx + minEdgeDistance;
                for (int i = 0; i < labels.length; i++) {
                    if (keepPlaced && labels[i].isPlaced()) {
                        continue;
                    }
                    if (flat) {
                        labels[i].setPosition(mx - labels[i].getWidth() / 2, next - labels[i].getHeight());
                        next -= labels[i].getHeight() + minLabelDistance;
                    } else {
                        labels[i].setPosition(next, my - labels[i].getHeight() / 2);
                        next += labels[i].getWidth() + minLabelDistance;
                    }
                }
            }
        }
    }
}
