package dalrarel.dropsupport;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import app.collections.EdgeCursor;
import app.collections.NodeCursor;
import dalrarel.graph.anim.Animation;
import dalrarel.graph.motion.AxisSetter;
import dalrarel.graph.motion.Positions;

/**
 * Makes the animations of a view from the parts in {@link AnimationUtil}: moving the view
 * (zoom to a point, zoom to fit) and morphing a graph from its layout to another one. Every
 * animation repaints the view after each frame; play them with an {@link AnimationPlayer}.
 */
public class ViewAnimationFactory {
    private final Canvas view;
    private final AnimationObserver observer;

    public ViewAnimationFactory(final Canvas view) {
        this.view = view;
        // Begin and end of realizers are ignored; attaching or detaching a drawable and every
        // frame update repaint the whole view.
        this.observer = new AnimationObserver() {
            public void begin(NodeRealizer realizer) {
            }

            public void end(NodeRealizer realizer) {
            }

            public void begin(EdgeRealizer realizer) {
            }

            public void end(EdgeRealizer realizer) {
            }

            public void attach(Highlight drawable) {
                view.updateView();
            }

            public void detach(Highlight drawable) {
                view.updateView();
            }

            public void update() {
                view.updateView();
            }
        };
    }

    public Canvas getView() {
        return view;
    }

    /**
     * Zooms to the zoom level (which must be positive) and moves the centre to the world point;
     * the zoom changes by the same factor each frame and the centre follows it.
     */
    public Animation createZoomAnimation(double zoom, Point2D center, long duration) {
        return new AnimationUtil.ZoomAnimation(view, zoom, Positions.copyOf(center), duration, observer);
    }

    /** Zooms and moves the view so that the whole drawing fits it, as {@link Canvas#fitContent()}. */
    public Animation createFitContentAnimation(long duration) {
        Rectangle box = view.getGraph2D().getBoundingBox();
        // A negative width marks an empty bounding box; the animation then stays at the current
        // zoom and centre for the duration.
        if (box.width < 0) {
            return createZoomAnimation(view.getZoom(), view.getCenter(), duration);
        }
        return createZoomAnimation(view.getFitZoom(), new Point2D.Double(box.getCenterX(), box.getCenterY()), duration);
    }

    /**
     * Morphs the graph into the layout of the target, a graph with as many nodes and edges in the
     * same order (such as a laid out copy of it): the boxes and colours of the nodes move to those
     * of their counterparts, and bends move on straight lines to theirs. An edge whose bend count
     * changes is hidden while the nodes move. At the end every node and edge has the box, bends
     * and ends of its counterpart.
     */
    public Animation createMorphAnimation(Graph2D graph, Graph2D target, final long duration) {
        // The cursors of both graphs advance in step, so counterparts are matched by position;
        // unequal counts would run one cursor past its end.
        if (graph.nodeCount() != target.nodeCount() || graph.edgeCount() != target.edgeCount()) {
            throw new IllegalArgumentException("the target graph has other nodes or edges");
        }
        final List parts = new ArrayList();
        final List edges = new ArrayList();
        final List hidden = new ArrayList();
        NodeCursor tc = target.nodes();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), tc.next()) {
            // with a listener the animation keeps its last frame instead of tearing down to the start
            parts.add(new AnimationUtil.FillAnimation(graph.getRealizer(nc.node()),
                    target.getRealizer(tc.node()), true, new AnimationUtil.NoOpAnimation(), duration, observer));
        }
        EdgeCursor tec = target.edges();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next(), tec.next()) {
            EdgeRealizer er = graph.getRealizer(ec.edge());
            EdgeRealizer to = target.getRealizer(tec.edge());
            edges.add(new EdgeRealizer[] {er, to});
            // Bends cannot be paired when the counts differ, so the edge is hidden and only gets
            // its new bends when the animation is disposed.
            if (er.bendCount() != to.bendCount()) {
                hidden.add(new AnimationUtil.EdgeVisibilityToggle(er, er.isVisible()));
                continue;
            }
            for (int i = 0; i < er.bendCount(); i++) {
                final Bend b = er.getBend(i);
                // The coordinates are cast to float, so the path can end slightly off the target;
                // disposeAnimation sets the exact bends.
                GeneralPath line = new GeneralPath();
                line.moveTo((float) b.getX(), (float) b.getY());
                line.lineTo((float) to.getBend(i).getX(), (float) to.getBend(i).getY());
                // Each setter writes one axis into the bend and keeps the other coordinate.
                parts.add(new AnimationUtil.PathAnimation(line, false, new AxisSetter() {
                    public void setX(double x) {
                        b.setLocation(x, b.getY());
                    }

                    public void setY(double y) {
                        b.setLocation(b.getX(), y);
                    }
                }, AnimationUtil.NO_OP_LISTENER, new AnimationUtil.NoOpAnimation(), duration));
            }
        }
        return new Animation() {
            public void initAnimation() {
                // Edges with a changed bend count are hidden before any part starts.
                for (int i = 0; i < hidden.size(); i++) {
                    ((AnimationUtil.AnimationListener) hidden.get(i)).beforeAnimation();
                }
                for (int i = 0; i < parts.size(); i++) {
                    ((Animation) parts.get(i)).initAnimation();
                }
            }

            public void calcFrame(double fraction) {
                for (int i = 0; i < parts.size(); i++) {
                    ((Animation) parts.get(i)).calcFrame(fraction);
                }
                // One repaint per frame, after all parts have moved.
                observer.update();
            }

            public void disposeAnimation() {
                for (int i = 0; i < parts.size(); i++) {
                    ((Animation) parts.get(i)).disposeAnimation();
                }
                // Hidden edges come back only after every part has been disposed.
                for (int i = 0; i < hidden.size(); i++) {
                    ((AnimationUtil.AnimationListener) hidden.get(i)).afterAnimation();
                }
                // Every edge, hidden or not, takes the exact bends and end points of its
                // counterpart, so float rounding in the paths and changed bend counts leave no
                // trace.
                for (int i = 0; i < edges.size(); i++) {
                    EdgeRealizer er = ((EdgeRealizer[]) edges.get(i))[0];
                    EdgeRealizer to = ((EdgeRealizer[]) edges.get(i))[1];
                    er.clearBends();
                    for (BendCursor bc = to.bends(); bc.ok(); bc.next()) {
                        er.appendBend(bc.bend().getX(), bc.bend().getY());
                    }
                    er.setSourcePoint(to.getSourcePoint());
                    er.setTargetPoint(to.getTargetPoint());
                }
                observer.update();
            }

            public long preferredDuration() {
                return duration;
            }
        };
    }
}
