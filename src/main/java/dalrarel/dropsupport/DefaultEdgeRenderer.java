package dalrarel.dropsupport;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import app.collections.EdgeBend;
import dalrarel.graph.view.LineType;

/**
 * Default implementation of the <code>EdgeRenderer</code> interface.
 */
public class DefaultEdgeRenderer implements EdgeRendering.EdgeRenderer {

    /**
     * Hook method that subclasses may override.
     * Returns the reversed path if reversed path rendering is enabled for
     * the realizer, otherwise the given path.
     */
    protected GeneralPath reversePathIfNeeded(EdgeRealizer er,
            Snapshot view,
            GeneralPath path,
            BridgeCalculator bridgeCalculator,
            boolean hidePath) {
        if(er.isReversedPathRenderingEnabled()) {
            return EdgePathBuilder.reversePath(path);
        } else {
            return path;
        }
    }

    /**
     * Hook method that subclasses may override.
     * Returns the <code>Paint</code> used for the edge line.
     */
    protected Paint getLinePaint(EdgeRealizer er, boolean focused) {
        return er.getLineColor();
    }
    
    /**
     * Hook method that subclasses may override.
     * Returns the <code>Paint</code> used for the selection outline.
     */
    protected Paint getSelectionPaint(EdgeRealizer er, boolean focused) {
        return EdgeRealizer.getSelectionColor();
    }

    /**
     * Hook method that subclasses may override.
     * Returns the <code>Stroke</code> instance that should be used to paint the 
     * edge line.
     * <p>
     * The default implementation of this method defers a call to
     * {@link EdgeRealizer#getLineType()}.
     * </p>
     */
    protected Stroke getLineStroke(EdgeRealizer er, boolean focused) {
        return er.getLineType();
    }
    
    /**
     * Hook method that subclasses may override.
     * Returns the <code>Stroke</code> instance that should be used to paint an
     * edge outline if it is selected.
     * <p>
     * The default implementation of this method returns the 
     * <code>Stroke</code> accessible via
     * {@link EdgeRealizer#getSelectionStroke()}.
     * </p>
     */
    protected Stroke getSelectionStroke(EdgeRealizer er, boolean focused) {
        return EdgeRealizer.getSelectionStroke();
    }

    /**
     * Hook method that subclasses may override.
     * Returns the <code>Stroke</code> instance that is used by
     * {@link #paintEdgePath(EdgeRealizer, GraphView, GeneralPath, Graphics2D, boolean)}.
     * <p>The default implementation of this method returns 
     * {@link StrokeConstants#DEFAULT}.
     * </p>
     */
    protected Stroke getHighlightStroke(EdgeRealizer er, boolean focused) {
        return LineType.DEFAULT;
    }


    /**
     * Hook method that sets up <code>gc</code> for painting the selection
     * outline of the specified <code>EdgeRealizer</code>. If the line is at
     * least as wide as the selection stroke, a stroke 4 units wider than the
     * line is used.
     *
     * @return <code>true</code> if the selection outline should be drawn,
     *         <code>false</code> otherwise.
     */
    protected boolean paintSelection(final EdgeRealizer er, final Graphics2D gc, final boolean paintOutline) {
        // The flag is read once so that every branch below sees the same value of
        // NodeRealizer.controlFlag for the whole call.
        int flag = NodeRealizer.controlFlag;
        final Paint selectionPainter = this.getSelectionPaint(er, paintOutline);
        // A selection outline is set up only when an outline is requested and a selection paint
        // exists. Otherwise gc is left untouched and the caller skips drawing.
        if (selectionPainter != null && paintOutline) {
            final Stroke lineStroke = this.getLineStroke(er, true);
            final Stroke selectionStroke = this.getSelectionStroke(er, paintOutline);
            if (lineStroke instanceof BasicStroke && selectionStroke instanceof BasicStroke) {
                // The width difference is cast to int, which truncates toward zero. So a line
                // slightly narrower than the selection stroke still takes this branch: 3.5 - 4.0 =
                // -0.5 truncates to 0.
                if ((int) (((BasicStroke) lineStroke).getLineWidth() - ((BasicStroke) selectionStroke).getLineWidth()) >= 0) {
                    // Cap 2 and join 2 are BasicStroke.CAP_SQUARE and JOIN_BEVEL. A 6-unit line
                    // gets a 10-unit outline, so 2 units show on each side of the line.
                    gc.setStroke(new BasicStroke(((BasicStroke) lineStroke).getLineWidth() + 4.0f, 2, 2));
                    if (flag == 0) {
                        gc.setPaint(selectionPainter);
                        return true;
                    }
                }
                // This is reached when the line is narrower than the selection stroke, or when the
                // flag is non-zero. In both cases the plain selection stroke is used.
                gc.setStroke(selectionStroke);
                if (flag != 0) {
                    gc.setStroke(selectionStroke);
                }
            } else {
                // Widths of strokes other than BasicStroke cannot be compared, so the selection
                // stroke is used as is.
                gc.setStroke(selectionStroke);
            }
            gc.setPaint(selectionPainter);
            return true;
        }
        return false;
    }
    
    /**
     * Hook method that sets up <code>gc</code> for painting the edge line.
     *
     * @return <code>true</code> if the line should be drawn,
     *         <code>false</code> if there is no line paint.
     */
    protected boolean paintLine(final EdgeRealizer er, final Graphics2D gc, final boolean paintOutline) {
        final Paint linePainter = this.getLinePaint(er, paintOutline);
        if (linePainter != null) {
            // The stroke is set before the paint. Both stay on gc for drawPath and paintArrows in
            // paintEdgeBody.
            gc.setStroke(this.getLineStroke(er, paintOutline));
            gc.setPaint(linePainter);
            return true;
        }
        return false;
    }

    /**
     * Hook method that returns whether the edge path should be painted
     * with a highlight.
     * <p>
     * The default implementation of this method returns <code>false</code>.
     * </p>
     */
    protected boolean isHighlightEnabled(EdgeRealizer er, Graphics2D gc, boolean hidePath) {
        return false;
    }

    /**
     * Paints the edge path and the associated features on a copy of
     * <code>gc</code>.
     * <p>
     * This method will paint the following parts in the specified order:
     * <ol>
     * <li>
     * The selection outline, the edge line and the arrows.
     * </li>
     * <li>
     * A highlight for the path if {@link #isHighlightEnabled highlighting} is enabled.
     * </li>
     * <li>
     * The labels of the edge unless antialiasing is switched off.
     * </li>
     * <li>
     * The ports of the edge.
     * </li>
     * <li>
     * The bends of the edge.
     * </li>
     * </ol>
     * </p>
     * @param er the EdgeRealizer providing the drawing primitives for the edge.
     * @param base passed on to the hook methods.
     * @param path the path used to paint the edge.
     * @param gc the graphics context to paint on.
     * @param paintOutline whether the selection outline and highlighted bends are painted.
     */
    public void paintEdge(final EdgeRealizer er, final Snapshot base, final GeneralPath path, final Graphics2D gc, final boolean paintOutline) {
        final BridgeCalculator bridgeCalculator = BridgeCalculatorFactory.getBridgeCalculator(er, gc);
        // Drawing happens on a copy, so strokes and paints set by the hooks never reach the
        // caller's context. The finally block disposes the copy even if a hook throws.
        final Graphics2D g = (Graphics2D) gc.create();
        try {
            // The path is reversed once, before every stage. Body, highlight, ports and bends
            // therefore all see the same path.
            final GeneralPath renderPath = this.reversePathIfNeeded(er, base, path, bridgeCalculator, paintOutline);
            this.paintEdgeBody(er, base, renderPath, g, paintOutline);
            this.paintOutline(er, base, renderPath, g, paintOutline);
            // Labels are skipped only when antialiasing is explicitly switched off. An unset hint
            // counts as enabled here.
            if (isAntialiasingEnabled(g, false)) {
                this.paintEdgeLabels(er, g, paintOutline);
            }
            this.paintPorts(er, base, renderPath, g, paintOutline);
            this.paintBends(er, base, renderPath, g, paintOutline);
        } finally {
            g.dispose();
        }
    }

    protected void paintEdgeBody(EdgeRealizer er, Snapshot base, GeneralPath path, Graphics2D gc, boolean paintOutline) {
        // The selection outline is drawn first, so the narrower line painted afterwards sits on
        // top of it.
        if (this.paintSelection(er, gc, paintOutline)) {
            this.drawPath(er, gc, path, true);
        }
        if (this.paintLine(er, gc, paintOutline)) {
            this.drawPath(er, gc, path, false);
            // Arrows are painted only when a line paint exists. They use the stroke and paint that
            // paintLine left on gc.
            this.paintArrows(er, base, path, gc);
        }
    }

    /**
     * @see #isHighlightEnabled(EdgeRealizer, Graphics2D, boolean)
     */
    protected void paintOutline(EdgeRealizer er, Snapshot base, GeneralPath path, Graphics2D gc, boolean paintOutline) {
        if (this.isHighlightEnabled(er, gc, paintOutline)) {
            this.drawPath(er, gc, path, paintOutline);
        }
    }

    /**
     * Hook method that subclasses may override.
     * Paints the specified <code>path</code> with the current settings of
     * <code>gc</code>.
     */
    protected void drawPath(EdgeRealizer er, Graphics2D gc, GeneralPath path, boolean paintOutline) {
        gc.draw(path);
    }

    /**
     * Hook method that subclasses may override. Paints the edge labels.
     */
    protected void paintEdgeLabels(EdgeRealizer er, final Graphics2D gc, final boolean paintOutline) {
        er.paintLabels(gc);
    }

    /**
     * Hook method that subclasses may override. Paints the edge ports.
     */
    protected void paintPorts(EdgeRealizer er, Snapshot base, GeneralPath path, Graphics2D gc, boolean paintOutline) {
        er.paintPorts(gc);
    }

    /**
     * Hook method that subclasses may override. Paints all highlighted 
     * edge bends.
     */
    protected void paintHighlightedBends(final EdgeRealizer er, final Snapshot base, final GeneralPath path, final Graphics2D gc) {
        er.paintHighlightedBends(gc);
    }

    /**
     * Hook method that subclasses may override. Paints the edge bends,
     * preceded by the highlighted bends if <code>paintOutline</code> is set.
     */
    protected void paintBends(final EdgeRealizer er, final Snapshot base, final GeneralPath path, final Graphics2D gc, final boolean paintOutline) {
        if (paintOutline) {
            this.paintHighlightedBends(er, base, path, gc);
        }
        er.paintBends(gc);
    }

    /**
     * Hook method that subclasses may override. Paints the edge arrows.
     */
    public void paintArrows(final EdgeRealizer er, final Snapshot base, final GeneralPath path, final Graphics2D gc) {
        er.paintArrows(gc);
    }

    /**
     * Paints the edge path with the selection or line paint and the
     * {@link #getHighlightStroke(EdgeRealizer, boolean) highlight stroke}.
     * If {@link GraphicsUtil#isAntialiased(Graphics2D)} holds, straight lines
     * from the source port over the bends to the target port are drawn;
     * otherwise the path is drawn, extended to the source and target
     * intersections where the edge has arrows.
     * Paint and stroke of <code>gc</code> are restored afterwards and the
     * labels are painted if antialiasing is switched on.
     */
    public void paintEdgePath(final EdgeRealizer er, final Snapshot base, final GeneralPath path, final Graphics2D gc, final boolean paintOutline) {
        int flag = NodeRealizer.controlFlag;
        // The caller's paint and stroke are kept so they can be restored after the path is drawn.
        final Paint paint = gc.getPaint();
        final Stroke stroke = gc.getStroke();
        if (paintOutline) {
            final Paint selectionPainter = this.getSelectionPaint(er, paintOutline);
            if (selectionPainter == null) {
                return;
            }
            gc.setPaint(selectionPainter);
            if (flag != 0) {
                return;
            }
        } else {
            final Paint linePainter = this.getLinePaint(er, paintOutline);
            if (linePainter == null) {
                return;
            }
            gc.setPaint(linePainter);
            if (flag != 0) {
                return;
            }
        }
        gc.setStroke(this.getHighlightStroke(er, paintOutline));
        // In the antialiased branch the path argument is not used. Segments run from the source
        // port through each bend to the target port.
        if (GraphicsUtil.isAntialiased(gc)) {
            final NodeRealizer source = er.getSourceRealizer();
            double lastX = er.getSourcePort().getX(source);
            double lastY = er.getSourcePort().getY(source);
            // The bends come from the view passed as base, not from the realizer.
            EdgeBend eb = base.getBends();
            while (true) {
                if (eb != null) {
                    final Bend bend = (Bend) eb.getBend();
                    final double bx = bend.getX();
                    final double by = bend.getY();
                    // The int casts truncate toward zero, so a bend at 10.9 is drawn at 10.
                    gc.drawLine((int) lastX, (int) lastY, (int) bx, (int) by);
                    lastX = bx;
                    lastY = by;
                    eb = eb.getNext();
                    if (flag != 0) {
                        break;
                    }
                    continue;
                }
                final NodeRealizer target = er.getTargetRealizer();
                gc.drawLine((int) lastX, (int) lastY, (int) er.getTargetPort().getX(target), (int) er.getTargetPort().getY(target));
                break;
            }
        } else {
            // drawArrows refers to the source arrow and drawFront to the target arrow. Each one
            // extends the drawn path to the matching intersection point.
            final boolean drawArrows = er.getSourceArrow() != ArrowStyle.NONE;
            final boolean drawFront = er.getTargetArrow() != ArrowStyle.NONE;
            if (drawArrows || drawFront) {
                // The new path keeps the original winding rule, so the appended segments fill and
                // stroke the same way.
                final GeneralPath tp = new GeneralPath(path.getWindingRule());
                if (drawArrows) {
                    final Point2D p = er.getSourceIntersection();
                    tp.moveTo((float) p.getX(), (float) p.getY());
                }
                // With a source arrow, connect=true joins the path's first point to the source
                // intersection. Without one, the path starts at its own first point.
                tp.append(path, drawArrows);
                if (drawFront) {
                    final Point2D p = er.getTargetIntersection();
                    tp.lineTo((float) p.getX(), (float) p.getY());
                }
                gc.draw(tp);
                if (flag != 0) {
                    gc.draw(path);
                }
            } else {
                gc.draw(path);
            }
        }
        gc.setStroke(stroke);
        gc.setPaint(paint);
        // Unlike paintEdge, labels here require antialiasing to be explicitly on. An unset hint
        // does not paint them.
        if (isAntialiasingEnabled(gc, true)) {
            this.paintEdgeLabels(er, gc, paintOutline);
        }
    }

    /**
     * With <code>wantsAntialias</code> set, returns whether antialiasing is
     * switched on; otherwise returns whether it is not switched off.
     */
    static boolean isAntialiasingEnabled(final Graphics2D gc, final boolean wantsAntialias) {
        // For an unset (null) hint this returns false when wantsAntialias is set and true
        // otherwise.
        final Object antialiasing = gc.getRenderingHint(GraphicsUtil.KEY_ANTIALIASING);
        if (wantsAntialias) {
            return GraphicsUtil.ANTIALIAS_ON.equals(antialiasing);
        }
        return !GraphicsUtil.ANTIALIAS_OFF.equals(antialiasing);
    }
}
