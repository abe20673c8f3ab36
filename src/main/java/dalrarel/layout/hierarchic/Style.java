package dalrarel.layout.hierarchic;

import java.awt.Color;
import java.awt.Stroke;

import dalrarel.dropsupport.NodeRealizer;

/**
 * How {@link TableNodePainter} paints a table, a column or a row of the given table realizer:
 * the colours and stroke of the inset border and, as the defaults, those of the inner area. A
 * null value leaves that part unpainted.
 */
public interface Style {
    /**
     * A null from any getter leaves that part unpainted; the first three serve the inset border,
     * the default ones the inner area.
     */
    Color getFillColor(NodeRealizer table);

    Color getLineColor(NodeRealizer table);

    Stroke getLineStroke(NodeRealizer table);

    Color getDefaultFillColor(NodeRealizer table);

    Color getDefaultLineColor(NodeRealizer table);

    Stroke getDefaultLineStroke(NodeRealizer table);
}
