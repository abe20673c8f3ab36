/*
 * Builds a Swing view of an OptionTable: a three-column JTable of section and item rows,
 * optionally paired with an HTML description pane inside a split pane. The constructor first turns
 * sections and items into rows, then createPanel builds the table, its renderers and delegating
 * editor, picks the description placement and applies colours; update later repeats the row,
 * registration and colour steps for a new table. The value renderer and editor find per-item
 * renderers and editors by group-qualified item name, so registration has to happen before the
 * table paints or edits. Selecting a row shows that row's description in the pane. Placement,
 * colours and tooltip settings are read first from the optional map, then from table properties,
 * then from Theme defaults.
 */
package dalrarel.option.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;
import dalrarel.editor.OptionItem;
import dalrarel.editor.OptionTable;
import dalrarel.editor.ResourceLocalizer;

/**
 * Panel for an option table.
 */
class OptionPanel extends BaseOptionPanel
{
    /**
     * ON_ICON marks an expanded section row and OFF_ICON a collapsed one in the first column; the
     * width of OFF_ICON also sizes that column in createTable.
     */
    private static final Icon OFF_ICON = Theme.getOffIcon();
    private static final Icon ON_ICON = Theme.getOnIcon();
    private static final String GROUP_KEY = OptionItem.GROUP;
    private static final String EDITOR_KEY = OptionDisplay.EDITOR_KEY;
    private static final String RENDERER_KEY = OptionDisplay.RENDERER_KEY;
    
    /**
     * Placeholder shown whenever there is no description: a run of non-breaking spaces and two
     * line breaks, so the pane still holds text with some width and height.
     */
    private static final String EMPTY_HTML = "<html>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br><br></html>";
    
    /**
     * table, description and component are created once by createPanel; description stays null
     * when the placement is NO_DESCRIPTION, and setDescription and applyColors both check for
     * that.
     */
    private JTable table;
    private JEditorPane description;
    private JComponent component;
    private OptionTable options;
    /**
     * The renderers, editor and model are kept in fields so update can re-register per-item
     * entries, swap the text lookup and custom map, and refresh the rows without rebuilding the
     * table.
     */
    private DetailCellRenderer detailRenderer;
    private ItemCellRenderer valueRenderer;
    private ItemCellEditor valueEditor;
    private OptionTableModel tableModel;
    
    /**
     * Field initialisers run before the constructor body, so this is already set when createTable
     * reads its grid colour.
     */
    private final OptionDisplay.Colors defaultColors = createDefaultColors();
    
    /**
     * Passes no custom map, so placement, colours and tooltip settings come only from table
     * properties or defaults.
     */
    OptionPanel(final OptionTable options, final OptionDisplay display)
    {
        this(options, display, null);
    }

    /**
     * Rows are added before any table exists, then createPanel builds the table, renderers and
     * layout; the options field is set last. The map is optional and is consulted before table
     * properties for placement, colours, tooltips and editor focus behaviour.
     */
    OptionPanel(final OptionTable options, final OptionDisplay display, 
                final Map map)
    {
        addSections(options);
        createPanel(options, display, map);
        this.options = options;
    }

    /**
     * Reports the inner panel's size, which CachedSizePanel computes once and reuses until
     * setPreferredSize is called.
     */
    public Dimension getPreferredSize() {
        return component.getPreferredSize();
    }
    
    public void setPreferredSize(final Dimension size) {
        component.setPreferredSize(size);
    }
    
    public JComponent getComponent()
    {
        return component;
    }
    
    OptionTable getOptions()
    {
        return options;
    }
    
    /**
     * Returns the map held by the value editor, which is the one last passed to the constructor or
     * to update.
     */
    Map getMap()
    {
        return valueEditor.getMap();
    }
    
    /**
     * Old rows are cleared and new ones added, the text lookup (and with it the text cache) and
     * editor map are replaced, both registries are emptied and refilled, and colours are
     * reapplied. fireTableDataChanged comes last so the table re-reads rows only once everything
     * is in place. Placement and the tooltip-for-all setting are not re-read: they are fixed when
     * createPanel and createTable run.
     */
    void update(final OptionTable options, final Map map, 
                final OptionDisplay display)
    {
        clearRows();
        
        addSections(options);
        detailRenderer.setLookup(display.getLookup());
        valueEditor.setMap(map);
        resetRenderers();
        applyRenderers(options, display);
        applyColors(options, map);
        tableModel.fireTableDataChanged();
        
        this.options = options;
    }
    
    /**
     * Discards an edit in progress without committing its value; does nothing when no cell is
     * being edited.
     */
    void cancelEditing()
    {
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }
    
    void setEnabledAll(final boolean enabled)
    {
        setEnabledState(enabled, this);
    }
    
    void setVisibleAll(final boolean visible)
    {
        setVisibleState(visible, this);
    }
    
    /**
     * Each colour comes from a TableEditor-specific Theme key and falls back to the matching
     * generic colour, e.g. with no TableEditor.info.background the info background becomes
     * Table.background, or white if that key is missing too. Grid and viewport colours fall back
     * to Panel.background, then gray.
     */
    private OptionDisplay.Colors createDefaultColors()
    {
        final Color panelBackground = 
            Theme.getColor("Panel.background", Color.gray);
        
        final Color tableBackground = 
            Theme.getColor("Table.background", Color.white);
        final Color tableForeground = 
            Theme.getColor("Table.foreground", Color.black);
        final Color tableSelectBackground =
            Theme.getColor("Table.selectionBackground", 
            new Color(204, 204, 255));
        final Color tableSelectForeground = 
            Theme.getColor("Table.selectionForeground", Color.black);
        
        final OptionDisplay.Colors defaults = 
            OptionDisplay.createColors();
        defaults.infoBackground = 
            Theme.getColor("TableEditor.info.background",
            tableBackground);
        defaults.infoForeground = 
            Theme.getColor("TableEditor.info.foreground",
            tableForeground);
        defaults.infoSelectionBackground = 
            Theme.getColor("TableEditor.info.selectionBackground",
            tableSelectBackground);
        defaults.infoSelectionForeground = 
            Theme.getColor("TableEditor.info.selectionForeground",
            tableSelectForeground);
        defaults.tableBackground = 
            Theme.getColor("TableEditor.table.background", 
            tableBackground);
        defaults.tableForeground = 
            Theme.getColor("TableEditor.table.foreground",
            tableForeground);
        defaults.tableSelectionBackground = 
            Theme.getColor("TableEditor.table.selectionBackground",
            tableSelectBackground);
        defaults.tableSelectionForeground = 
            Theme.getColor("TableEditor.table.selectionForeground",
            tableSelectForeground);
        defaults.gridColor = 
            Theme.getColor("TableEditor.table.gridColor",
            panelBackground);
        defaults.viewportBackground = 
            Theme.getColor("TableEditor.table.viewportBackground",
            panelBackground);
        return defaults;
    }
    
    /**
     * A table with exactly one section whose title is empty is shown flat: its items become
     * top-level rows with no header. Otherwise each section becomes a GraphView header row and its
     * items are attached under that node rather than added directly. Every item is also given a
     * reference to its row through attach. When OptionItem.FLAG is non-zero the inner loops stop
     * after the first item and the outer loop after the first section.
     */
    private void addSections(final OptionTable options)
    {
        int f = OptionItem.FLAG;
        final int sectionCount = options.getSectionCount();
        // A table with no sections takes the else branch and adds no rows at all.
        final boolean isUnsectionedTable = sectionCount == 1 
            && options.getSection(0).getTitle().length() == 0;
        if (isUnsectionedTable) {
            final OptionSection section = options.getSection(0);
            final int itemCount = section.getItemCount();
            for (int j = 0; j < itemCount; ++j) {
                final OptionItem item = section.getItem(j);
                final ItemRow row = ItemRow.wrap(item);
                addRow(row);
                item.attach(row);
                if (f != 0) { break; }
            }
        } else {
            for (int i = 0; i < sectionCount; ++i) {
                final OptionSection section = options.getSection(i);
                final GraphView node = new GraphView(section);
                addRow(node);
                
                final int itemCount = section.getItemCount();
                for (int j = 0; j < itemCount; ++j) {
                    final OptionItem item = section.getItem(j);
                    final ItemRow row = ItemRow.wrap(item);
                    node.attach(row);
                    item.attach(row);
                    if (f != 0) { break; }
                }
                
                if (f != 0) { break; }
            }
        }
    }

    /**
     * Placement is looked up in the custom map, then in the table's properties, and defaults to
     * STACKED_DESCRIPTION_LAST; at each step a value that is not a Placement is ignored. The built
     * panel is stored in component and also returned.
     */
    private JComponent createPanel(
        final OptionTable optionTable, final OptionDisplay display, 
        final Map customMap)
    {
        int f = OptionItem.FLAG;
        table = createTable(optionTable, display, customMap);
        final JScrollPane tableScroll = new JScrollPane(table);
        
        Object placeObj = null;
        if (customMap != null) {
            placeObj = customMap.get(OptionDisplay.PLACEMENT_KEY);
        }
        if (!(placeObj instanceof OptionDisplay.Placement)) {
            placeObj = optionTable.getProperty(OptionDisplay.PLACEMENT_KEY);
        }
        if (!(placeObj instanceof OptionDisplay.Placement)) {
            placeObj = OptionDisplay.Placement.STACKED_DESCRIPTION_LAST;
        }
        component = new CachedSizePanel(new BorderLayout());
        
        // With NO_DESCRIPTION only the table is shown and, when OptionItem.FLAG is zero, the
        // method returns here with description still null, so selection changes and colours leave
        // the pane alone.
        if (OptionDisplay.Placement.NO_DESCRIPTION == placeObj) {
            component.add(tableScroll, "Center");
            if (f == 0) {
                applyColors(optionTable, customMap);
                return component;
            }
        }
        
        // Starts with the placeholder; setDescription replaces the text on each selection change.
        description = new JEditorPane("text/html", EMPTY_HTML);
        description.setEditable(false);
        
        JSplitPane split;
        
        // Both side placements split left and right; both stacked placements split top and bottom.
        final boolean horizontal = 
             OptionDisplay.Placement.SIDE_DESCRIPTION_FIRST == 
                  placeObj
             || OptionDisplay.Placement.SIDE_DESCRIPTION_LAST == 
                  placeObj;
        
        final int orientation = horizontal ? JSplitPane.HORIZONTAL_SPLIT
            : JSplitPane.VERTICAL_SPLIT;

        if (OptionDisplay.Placement.SIDE_DESCRIPTION_FIRST == placeObj 
            || OptionDisplay.Placement.STACKED_DESCRIPTION_FIRST == 
                 placeObj) {
            // description is first
            
            split = new JSplitPane(orientation, new JScrollPane(description), 
                                   tableScroll);
            // A resize weight of 0 gives all extra space to the second component, which here is
            // the table.
            split.setResizeWeight(0.0d);
            if (f == 0) {
                split.setOneTouchExpandable(true);
                component.add(split, java.awt.BorderLayout.CENTER);
                applyColors(optionTable, customMap);
                return component;
            }
        }
        
        // description is last
        split = new JSplitPane(orientation, tableScroll, 
                               new JScrollPane(description));
        // A weight of 1 gives all extra space to the first component, so in both layouts the table
        // grows and the description keeps its size.
        split.setResizeWeight(1.0d);
        split.setOneTouchExpandable(true);
        component.add(split, BorderLayout.CENTER);
        applyColors(optionTable, customMap);
        return component;
    }
    
    /**
     * The tooltip-for-all setting comes from the map, then table properties; only Boolean.TRUE
     * turns it on. Model, renderers and editor are created and stored in fields before columns are
     * configured, and per-item entries are registered before the table is returned. Columns are
     * taken by index from the model: 0 holds the expand icon, 1 the label, 2 the value.
     */
    private JTable createTable(final OptionTable optionTable, 
                               final OptionDisplay display, final Map map)
    {
        Object forAll = null;
        if (map != null) {
            forAll = map.get(OptionDisplay.TOOLTIP_KEY);
        }
        if (!(forAll instanceof Boolean)) {
            forAll = optionTable.getProperty(OptionDisplay.TOOLTIP_KEY);
        }
        
        tableModel = new OptionTableModel(this);
        valueRenderer = 
            new ItemCellRenderer(defaultColors.gridColor);
        valueEditor = new ItemCellEditor(map);
        detailRenderer = 
            new DetailCellRenderer(display.getLookup(), 
                                   Boolean.TRUE.equals(forAll));
        final JTable table = new OptionGrid(tableModel);
        
        table.getSelectionModel().addListSelectionListener(
            new SelectionHandler());
        applyRenderers(optionTable, display);
        
        // The icon column is the larger of the icon width plus two pixels and the row height, e.g.
        // a 16-pixel icon and 16-pixel rows give 18; min, preferred and max are all set to it and
        // resizing is off, so the column width stays fixed.
        final int maxHeight = Math.max(OFF_ICON.getIconWidth() + 2, 
                                       table.getRowHeight());
        
        final TableColumnModel columnModel = table.getColumnModel();
        
        final TableColumn iconColumn = columnModel.getColumn(0);
        iconColumn.setMinWidth(maxHeight);
        iconColumn.setPreferredWidth(maxHeight);
        iconColumn.setMaxWidth(maxHeight);
        iconColumn.setResizable(false);
        iconColumn.setCellRenderer(new IconCellRenderer(defaultColors.gridColor));

        final TableColumn detailColumn = columnModel.getColumn(1);
        detailColumn.setCellRenderer(detailRenderer);

        final TableColumn valueColumn = columnModel.getColumn(2);
        valueColumn.setCellRenderer(valueRenderer);
        valueColumn.setCellEditor(valueEditor);
        return table;
    }
    
    /**
     * Empties both per-item registries so items absent from a new table leave no stale entries
     * behind.
     */
    private void resetRenderers()
    {
        valueRenderer.clearRenderers();
        valueEditor.clearEditors();
    }
    
    /**
     * For each item, a renderer or editor set in the item's own properties wins over the one the
     * OptionDisplay returns; an item with neither gets no entry. When OptionItem.FLAG is non-zero
     * only the first item of the first section is registered.
     */
    private void applyRenderers(final OptionTable optionTable, 
                                final OptionDisplay display)
    {
        int f = OptionItem.FLAG;
        final int sectionCount = optionTable.getSectionCount();
        for (int i = 0; i < sectionCount; ++i) {
            final OptionSection section = optionTable.getSection(i);
            final int itemCount = section.getItemCount();
            for (int j = 0; j < itemCount; ++j) {
                final OptionItem item = section.getItem(j);
                valueRenderer.registerRenderer(item, 
                                               display.getRenderer(item));
                valueEditor.registerEditor(item, display.getEditor(item));
                if (f != 0) { break; }
            }
            if (f != 0) {
                break;
            }
        }
    }
    
    /**
     * HTML text, as recognised by BasicHTML.isHTMLString, is shown as it is; plain text is wrapped
     * in html tags; null or empty text shows the placeholder. Moving the caret to 0 scrolls the
     * pane back to the top for the new text. Does nothing when no description pane exists.
     */
    private void setDescription(final String description)
    {
        int f = OptionItem.FLAG;
        if (this.description != null) {
            if (description != null && description.length() > 0) {
                if (BasicHTML.isHTMLString(description)) {
                    this.description.setText(description);
                    if (f == 0) {
                        this.description.setCaretPosition(0);
                        return;
                    }
                }
                this.description.setText("<html>" + description + "</html>");
                if (f != 0) {
                    this.description.setText(EMPTY_HTML);
                }
            } else {
                this.description.setText(EMPTY_HTML);
            }
            this.description.setCaretPosition(0);
        }
    }
    
    /**
     * Builds the key that the value renderer and editor registries use: e.g. group net and name
     * port give net.port, while no group or an empty group gives just port. Two items with the
     * same group and name share one key, so the later registration replaces the earlier one in the
     * HashMap.
     */
    private static String qualifiedName(final OptionItem item)
    {
        final String group = (String) item.getProperty(GROUP_KEY);
        return (group != null && group.length() > 0) 
                ? (group + "." + item.getName()) : item.getName();
    }

    /**
     * The Colors object comes from the map, then table properties, then defaultColors; within the
     * chosen set each null field falls back separately to the default, so a partial Colors object
     * overrides only the fields it sets.
     */
    private void applyColors(final OptionTable optionTable, Map map)
    {
        int f = OptionItem.FLAG;
        final String key = OptionDisplay.COLORS_KEY;
        Object colorsObj = null;
        if (map != null) {
            colorsObj = map.get(key);
        }
        if (!(colorsObj instanceof OptionDisplay.Colors)) {
            colorsObj = optionTable.getProperty(key);
        }
        final OptionDisplay.Colors colors = 
            colorsObj instanceof OptionDisplay.Colors
                ? (OptionDisplay.Colors) colorsObj 
                : defaultColors;
        
        Color color;
        color = colors.tableBackground != null
            ? colors.tableBackground : defaultColors.tableBackground;
        table.setBackground(color);
        
        color = colors.tableForeground != null
            ? colors.tableForeground : defaultColors.tableForeground;
        table.setForeground(color);
        
        color = colors.tableSelectionBackground != null 
            ? colors.tableSelectionBackground 
            : defaultColors.tableSelectionBackground;
        table.setSelectionBackground(color);
        
        color = colors.tableSelectionForeground != null 
            ? colors.tableSelectionForeground 
            : defaultColors.tableSelectionForeground;
        table.setSelectionForeground(color);
        
        color = colors.gridColor != null
            ? colors.gridColor : defaultColors.gridColor;
        table.setGridColor(color);
        
        color = colors.viewportBackground != null
            ? colors.viewportBackground : defaultColors.viewportBackground;
        // By the time this runs the table is inside a JScrollPane, so its parent is that pane's
        // viewport, whose background fills the area below the last row.
        Container parent;
        while ((parent = table.getParent()) != null) {
            if (parent instanceof JViewport) {
                parent.setBackground(color);
                if (f == 0) { break; }
            }
            if (parent instanceof JScrollPane) {
                ((JScrollPane) parent).getViewport().setBackground(color);
                if (f != 0) { return; }
                break;
            }
        }
        
        if (description != null) {
            Color background;
            background = colors.infoBackground != null
                ? colors.infoBackground : defaultColors.infoBackground;
            description.setBackground(background);
            
            Color foreground;
            foreground = colors.infoForeground != null
                ? colors.infoForeground : defaultColors.infoForeground;
            description.setForeground(foreground);
            
            // For an HTML pane, setForeground alone does not colour rendered text, so a body
            // rule with the same foreground is added to this pane's document style sheet.
            final StyleSheet styleSheet = 
                ((HTMLDocument) description.getDocument()).getStyleSheet();
            // getRGB includes an alpha byte; masking with 0xFFFFFF drops it and %06x pads to six
            // hex digits, e.g. Color(0, 0, 255) gives #0000ff. Each call adds one more rule to the
            // pane's style sheet.
            styleSheet.addRule("body { color: " + String.format("#%06x",
                Integer.valueOf(foreground.getRGB() & 0xFFFFFF)) + "; }");
            
            color = colors.infoSelectionBackground != null
                ? colors.infoSelectionBackground 
                : defaultColors.infoSelectionBackground;
            description.setSelectionColor(color);
            
            color = colors.infoSelectionForeground != null
                ? colors.infoSelectionForeground 
                : defaultColors.infoSelectionForeground;
            description.setSelectedTextColor(color);
        }
    }
    
    /**
     * Panel that caches its minimum and preferred sizes.
     */
    private static final class CachedSizePanel extends JPanel
    {
        /**
         * Each size is computed on first request and then returned unchanged; the minimum is never
         * recomputed, and the preferred size only after setPreferredSize clears it.
         */
        private Dimension cachedMinimum;
        private Dimension cachedPreferred;
        
        public CachedSizePanel()
        {
        }
        
        public CachedSizePanel(boolean dbl)
        {
            super(dbl);
        }
        
        public CachedSizePanel(LayoutManager manager)
        {
            super(manager);
        }
        
        public CachedSizePanel(LayoutManager manager, boolean dbl)
        {
            super(manager, dbl);
        }
        
        /**
         * Marks the panel as a validate root, so revalidate requests from its children stop at
         * this panel instead of going further up the hierarchy.
         */
        public boolean isValidateRoot()
        {
            return true;
        }
        
        public Dimension getMinimumSize()
        {
            if (cachedMinimum == null) {
                cachedMinimum = super.getMinimumSize();
            }
            return cachedMinimum;
        }
        
        public Dimension getMaximumSize()
        {
            return super.getMaximumSize();
        }
        
        public Dimension getPreferredSize()
        {
            if (cachedPreferred == null) {
                cachedPreferred = super.getPreferredSize();
            }
            return cachedPreferred;
        }
        
        public void setPreferredSize(final Dimension preferred)
        {
            // The cache is cleared before the new size is stored, so the next getPreferredSize
            // asks super, which then returns the size set here.
            this.cachedPreferred = null;
            super.setPreferredSize(preferred);
        }
    }

    /**
     * Renderer for column 0: a section row shows its expanded or collapsed icon, any other row an
     * empty cell; both use the table's grid colour and ignore selection, so this column is never
     * highlighted.
     */
    private static final class IconCellRenderer implements TableCellRenderer
    {
        final DefaultTableCellRenderer plainRenderer = 
            new DefaultTableCellRenderer();
        final DefaultTableCellRenderer iconRenderer = 
            new DefaultTableCellRenderer();
        
        public IconCellRenderer(final Color backgroundColor)
        {
            iconRenderer.setText("");
            iconRenderer.setBackground(backgroundColor);
            iconRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        }
            
        public Component getTableCellRendererComponent(
            final JTable table, final Object value, final boolean isSelected, 
            final boolean hasFocus, final int row, final int column)
        {
            if (value instanceof GraphView) {
                iconRenderer.setIcon(((GraphView) value).isExpanded()
                        ? ON_ICON : OFF_ICON);
                iconRenderer.setBackground(table.getGridColor());
                return iconRenderer;
            }
            // Passing null as the value keeps text from an earlier cell off the shared plain
            // renderer.
            plainRenderer.getTableCellRendererComponent(table, null, false, 
                                                        false, row, column);
            plainRenderer.setBackground(table.getGridColor());
            return plainRenderer;
        }
    }
    
    /**
     * Renderer for column 1: section rows show translated text in bold on the grid colour unless
     * selected; item rows show plain translated text with a tooltip. Both labels are reused for
     * every cell, so each call sets again everything it changes, the tooltip included.
     */
    private static final class DetailCellRenderer 
        implements TableCellRenderer
    {
        private ResourceLocalizer lookup;
        private final boolean tooltipsForAll;
        private final DefaultTableCellRenderer sectionLabel;
        private final DefaultTableCellRenderer itemLabel;
        /**
         * Maps a full lookup key to its resolved text; setLookup clears it because every entry
         * depends on the lookup that produced it.
         */
        private final Map textCache;
        private Font boldFont;
        
        public DetailCellRenderer(final ResourceLocalizer lookup, 
                                  final boolean tooltipsForAll)
        {
            this.lookup = lookup;
            this.tooltipsForAll = tooltipsForAll;
            this.sectionLabel = new DefaultTableCellRenderer();
            itemLabel = new DefaultTableCellRenderer();
            textCache = new HashMap();
            
            // Bold variant of the default label font at the same size, applied to every section
            // label.
            final Font font = sectionLabel.getFont();
            boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
        }
        
        public ResourceLocalizer getLookup()
        {
            return lookup;
        }
        
        public void setLookup(final ResourceLocalizer lookup)
        {
            this.lookup = lookup;
            textCache.clear();
        }
        
        public Component getTableCellRendererComponent(
                final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus,
                final int row, final int column)
        {
            if (value != null) {
                // The model supplies OptionRow values in this column; isSection tells header rows
                // from item rows.
                final OptionRow optionRow = (OptionRow) value;
                
                final String text;
                if (optionRow.isSection()) {
                    text = keyFor(optionRow);
                    sectionLabel.getTableCellRendererComponent(table, text,
                            isSelected, false, row, column);
                    if (!isSelected) {
                        sectionLabel.setBackground(table.getGridColor());
                    }
                    sectionLabel.setFont(boldFont);
                    return sectionLabel;
                } 
                
                text = keyFor(optionRow);
                itemLabel.getTableCellRendererComponent(table, text,
                        isSelected, false, row, column);
                setTooltip((ItemRow) optionRow);
                return itemLabel;
            }
            // An empty cell renders with no tooltip, so one left from an earlier item row does not
            // linger.
            itemLabel.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            itemLabel.setToolTipText(null);
            return itemLabel;
        }
        
        /**
         * Precedence: the item's own tooltip, then a lookup of the qualified name plus .TOOLTIP,
         * then, only if tooltips are enabled for this item, a lookup of the qualified name itself
         * or the item's own name. A MissingResourceException at either lookup counts as no text.
         */
        private void setTooltip(final ItemRow row)
        {
            final OptionItem item = row.getItem();
            final String qualifiedName = OptionNames.qualifiedName(item);
            
            String tooltip = item.getTooltip();
            if (tooltip == null && lookup != null) {
                try {
                    tooltip = lookup.lookup(qualifiedName + ".TOOLTIP");
                } catch (MissingResourceException drop) {
                    tooltip = null;
                }
                // A result that is empty or ends with TOOLTIP is discarded, so a key returned
                // unresolved never appears as a tooltip text.
                if (tooltip != null && (tooltip.length() == 0 
                    || tooltip.endsWith("TOOLTIP"))) {
                    tooltip = null;
                }
            }
            if (tooltip == null && isTooltipEnabled(item)) {
                if (lookup != null) {
                    try {
                        tooltip = lookup.lookup(qualifiedName);
                    } catch (MissingResourceException drop) {
                        tooltip = null;
                    }
                }
                // If the lookup is absent, empty or returns the qualified name unchanged, the
                // item's own name is used instead.
                if (tooltip == null || tooltip.length() == 0 
                    || tooltip.equals(qualifiedName)) {
                    tooltip = item.getName();
                }
            }
            // With no own tooltip, no TOOLTIP entry and tooltips not enabled, this sets null and
            // clears the tooltip left from an earlier row.
            itemLabel.setToolTipText(tooltip);
        }
        
        /**
         * True when tooltips are enabled for every row of this panel or when the item's own
         * TOOLTIP_KEY property is Boolean.TRUE.
         */
        private boolean isTooltipEnabled(final OptionItem item)
        {
            final String key = OptionDisplay.TOOLTIP_KEY;
            return tooltipsForAll || Boolean.TRUE.equals(item.getProperty(key));
        }
        
        /**
         * A string context property is prefixed with a dot, e.g. context net and key port give
         * net.port; a missing, empty or non-string context leaves the key unchanged. Section and
         * item rows read different context properties.
         */
        private String keyFor(final OptionRow optionRow)
        {
            final String contextKey = optionRow.isSection() 
                ? "OptionSection.context" : "OptionItem.context";
            String prefix = "";
            Object contextObj = optionRow.getProperty(contextKey);
            if (contextObj instanceof String) {
                prefix = (String) contextObj;
                if (prefix.length() > 0) {
                    prefix += ".";
                }
            }
            return textFor(prefix, optionRow.getKey());
        }
        
        /**
         * Looks a full key up once and caches the result. When the lookup returns the full key
         * itself, or null, the bare key is cached and shown, e.g. an unresolved net.port shows
         * port. With no lookup set, the bare key is returned and nothing is cached.
         */
        private String textFor(final String prefix, final String key)
        {
            int f = OptionItem.FLAG;
            
            final String fullKey = prefix + key;
            String text = (String) textCache.get(fullKey);
            if (text == null) {
                if (lookup != null) {
                    text = lookup.lookup(fullKey);
                    if (text != null) {
                        if (text.equals(fullKey)) {
                            text = key;
                        }
                        textCache.put(fullKey, text);
                        if (f == 0) { return text; }
                    }
                    
                    textCache.put(fullKey, key);
                    if (f == 0) { return key; }
                }
                text = key;
            }
            return text;
        }
    }
    
    /**
     * Editor for column 2 that delegates to the editor registered for each item, keyed by
     * qualifiedName like the value renderer. The JTable only talks to this wrapper; the forwarder
     * relays the active delegate's stop and cancel events to the wrapper's own listeners with the
     * wrapper as event source.
     */
    private static final class ItemCellEditor 
        implements TableCellEditor
    {
        /**
         * editors maps qualified item names to editors; map holds panel-wide settings and may be
         * null.
         */
        final Map editors;
        Map map;
        final dalrarel.option.i18n.Localizer localizer;
        /**
         * The delegate for the edit in progress; it is detached from the forwarder and replaced at
         * the start of every edit.
         */
        TableCellEditor activeEditor;
        
        /**
         * Listeners registered on the wrapper itself; they receive events relayed from the active
         * delegate through forwarder.
         */
        private List listeners = new ArrayList();
        private CellEditorListener forwarder;
        
        public ItemCellEditor(final Map map)
        {
            this.map = map;
            editors = new HashMap();
            localizer = dalrarel.option.i18n.Localizers.getInstance();
            activeEditor = new TextItemEditor();
            
            forwarder = new CellEditorListener()
            {
                public void editingCanceled(final ChangeEvent evt)
                {
                    fireEditingCanceled();
                }

                public void editingStopped(final ChangeEvent evt)
                {
                    fireEditingStopped();
                }
            };
        }
 
        /**
         * Same precedence as the renderer: the item's EDITOR_KEY property if it holds a
         * TableCellEditor, else the OptionDisplay fallback, else nothing is registered.
         */
        public void registerEditor(final OptionItem item, 
                                   final TableCellEditor fallback) {
            final String key = OptionPanel.qualifiedName(item);
            final Object editorObj = item.getProperty(EDITOR_KEY);
            TableCellEditor editor = null;
            if (editorObj instanceof TableCellEditor) {
                editor = (TableCellEditor) editorObj;
            } else if (fallback != null) {
                editor = fallback;
            }
            if (editor != null) {
                editors.put(key, editor);
            }
        }

        public void clearEditors() {
            editors.clear();
        }
        
        /**
         * Returns null, with no active editor left set, for section rows, non-editable items and
         * items with no registered editor.
         */
        public Component getTableCellEditorComponent(
            final JTable table, final Object value, 
            final boolean isSelected, final int row, final int column)
        {
            int f = OptionItem.FLAG;
            if (activeEditor != null) {
                // Detaching first keeps a previous delegate from firing events into this wrapper
                // during the new edit.
                activeEditor.removeCellEditorListener(forwarder);
                activeEditor = null;
            }
            
            final OptionRow optionRow = (OptionRow) value;
            if (optionRow.isItem() && optionRow.isEditable()) {
                final ItemRow itemRow = (ItemRow) optionRow;
                final String key = 
                    OptionPanel.qualifiedName(itemRow.getItem());
                if (key != null) {
                    final TableCellEditor editor = 
                        (TableCellEditor) editors.get(key);
                    if (editor != null) {
                        activeEditor = editor;
                        activeEditor.addCellEditorListener(forwarder);
                        
                        // A bindable editor is given the row before its component is requested.
                        if (editor instanceof OptionDisplay.ItemBindable) {
                            ((OptionDisplay.ItemBindable) editor).bind(itemRow);
                        }
                        
                        Object tableCellValue = itemRow.getValue();
                        final OptionItem item = itemRow.getItem();
                        // A null value on an EdgeLabel item is replaced by that item's own null
                        // value before it reaches the editor.
                        if (itemRow.isNullValue() && item instanceof EdgeLabel) {
                            final EdgeLabel edgeLabel = (EdgeLabel) item;
                            tableCellValue = edgeLabel.getNullValue();
                        }

                        final Component component = 
                            editor.getTableCellEditorComponent(
                                table, tableCellValue, isSelected, row, column);
                        
                        // Selecting all text on focus follows the map's
                        // ItemEditor.selectTextOnFocusGained when a map exists (and
                        // OptionItem.FLAG is zero), otherwise the row's property of the same name;
                        // only Boolean.TRUE enables it.
                        boolean focusHandlerEnabled;
                        if (map != null) {
                            final Object forAll = 
                                map.get(
                                "ItemEditor.selectTextOnFocusGained");
                            focusHandlerEnabled = Boolean.TRUE.equals(forAll);
                            if (f != 0) {
                                final Object specific = 
                                    itemRow.getProperty(
                                    "ItemEditor.selectTextOnFocusGained");
                                focusHandlerEnabled = 
                                    Boolean.TRUE.equals(specific);
                            }
                            
                        } else {
                            final Object specific = 
                                itemRow.getProperty(
                                "ItemEditor.selectTextOnFocusGained");
                            focusHandlerEnabled = Boolean.TRUE.equals(specific);
                        }
                        
                        if (focusHandlerEnabled) {
                            // Only editable text components get their text selected; components
                            // implementing SelectableEditor are asked to select themselves
                            // instead.
                            if (component instanceof JTextComponent) {
                                final JTextComponent textComponent = 
                                    (JTextComponent) component;
                                if (textComponent.isEditable()) {
                                    textComponent.selectAll();
                                    if (f != 0) {
                                        component.requestFocus();
                                        return component;
                                    }
                                }
                                component.requestFocus();
                                return component;
                            }
                            if (component instanceof OptionDisplay.SelectableEditor) {
                                ((OptionDisplay.SelectableEditor) 
                                    component).select();
                            }
                        }
                        component.requestFocus();
                        return component;
                    }
                }
            }
            return null;
        }
        
        /**
         * Listeners are copied into an array first, so one can remove itself while being notified
         * without disturbing the loop; with no listeners no event object is created.
         */
        private void fireEditingCanceled() {
            int f = OptionItem.FLAG;
            if (!listeners.isEmpty()) {
                final ChangeEvent changeEvent = new ChangeEvent(this);
                final CellEditorListener[] editorListeners =
                    new CellEditorListener[listeners.size()];
                listeners.toArray(editorListeners);
                for (int i = 0; i < editorListeners.length; ++i) {
                    editorListeners[i].editingCanceled(changeEvent);
                    if (f != 0) { break; }
                }
            }
        }
        
        private void fireEditingStopped() {
            int f = OptionItem.FLAG;
            if (!listeners.isEmpty()) {
                final ChangeEvent changeEvent = new ChangeEvent(this);
                final CellEditorListener[] editorListeners =
                    new CellEditorListener[listeners.size()];
                listeners.toArray(editorListeners);
                for (int i = 0; i < editorListeners.length; ++i) {
                    editorListeners[i].editingStopped(changeEvent);
                    if (f != 0) { break; }
                }
            }
        }
        
        /**
         * These calls go straight to the current delegate, so they depend on
         * getTableCellEditorComponent having found an editor for the current cell.
         */
        public void cancelCellEditing() {
            activeEditor.cancelCellEditing();
        }

        public boolean stopCellEditing() {
            return activeEditor.stopCellEditing();
        }

        public Object getCellEditorValue() {
            return activeEditor.getCellEditorValue();
        }

        /**
         * Never vetoes an edit here; which rows can be edited is decided in
         * getTableCellEditorComponent.
         */
        public boolean isCellEditable(final EventObject evt) {
            return true;
        }

        public boolean shouldSelectCell(final EventObject evt) {
            return true;
        }

        public void addCellEditorListener(final CellEditorListener l) {
            listeners.add(l);
        }

        public void removeCellEditorListener(final CellEditorListener l) {
            listeners.remove(l);
        }
        
        /**
         * Read by OptionPanel.getMap; update replaces it through setMap when a new table is shown.
         */
        Map getMap() {
            return map;
        }
        
        void setMap(final Map map) {
            this.map = map;
        }
    }
    
    /**
     * Renderer for column 2: section rows show a blank cell in the grid colour, items with a
     * registered renderer are painted through it, and any other cell falls back to defaultRenderer
     * with the row object as its value.
     */
    private static final class ItemCellRenderer implements TableCellRenderer {
        /**
         * Background for item cells whose value is null, replaced by the selection background
         * while the row is selected.
         */
        private static final Color NULL_BACKGROUND = Theme.getNullBackground();
        
        final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
        final DefaultTableCellRenderer sectionRenderer = new DefaultTableCellRenderer();
        final DefaultTableCellRenderer nullRenderer = new DefaultTableCellRenderer();
        final Map renderers;
        
        public ItemCellRenderer(final Color backgroundColor)
        {
            sectionRenderer.setText("");
            sectionRenderer.setIcon(null);
            sectionRenderer.setBackground(backgroundColor);
            
            nullRenderer.setText("");
            nullRenderer.setIcon(null);
            nullRenderer.setBackground(NULL_BACKGROUND);
            
            renderers = new HashMap();
        }
        
        /**
         * The item's RENDERER_KEY property wins over the OptionDisplay fallback; with neither,
         * nothing is registered and the item is painted by defaultRenderer.
         */
        public void registerRenderer(final OptionItem item, 
                final TableCellRenderer fallback) {
            final String key = OptionPanel.qualifiedName(item);
            final Object rendererObj = item.getProperty(RENDERER_KEY);
            if (rendererObj instanceof TableCellRenderer) {
                renderers.put(key, rendererObj);
                return;
            }
            if (fallback != null) {
                renderers.put(key, fallback);
            }
        }
        
        public void clearRenderers() {
            renderers.clear();
        }
        
        public Component getTableCellRendererComponent(
                final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus,
                final int row, final int column) {

            if (value != null) {
                final OptionRow optionRow = (OptionRow) value;
                if (optionRow.isSection()) {
                    final String sectionTitle = ""; 
                    sectionRenderer.getTableCellRendererComponent(
                            table, sectionTitle, isSelected, false, row, 
                            column);
                    if (!isSelected) {
                        sectionRenderer.setBackground(table.getGridColor());
                    }
                    return sectionRenderer;
                }
                
                final ItemRow itemRow = (ItemRow) optionRow;
                final String key = 
                    OptionPanel.qualifiedName(itemRow.getItem());
                if (key != null) {
                    final TableCellRenderer renderer = 
                        (TableCellRenderer) renderers.get(key);
                    if (renderer != null) {
                        // A bindable renderer is bound to the row and, when OptionItem.FLAG is
                        // zero, paints the value itself, null values included; other renderers get
                        // the shared blank null cell for null values.
                        if (renderer instanceof OptionDisplay.ItemBindable) {
                            ((OptionDisplay.ItemBindable) renderer).bind(itemRow);
                            if (OptionItem.FLAG == 0) {
                                return renderer.getTableCellRendererComponent(
                                    table, itemRow.getValue(), isSelected, 
                                    false, row, column);
                            }
                        }
                        // Selected null cells take the table's selection background so the
                        // selection stays visible on them.
                        if (itemRow.isNullValue()) {
                            nullRenderer.setBackground(
                                isSelected ? table.getSelectionBackground()
                                        : NULL_BACKGROUND);
                            return nullRenderer;
                        }
                        return renderer.getTableCellRendererComponent(
                            table, itemRow.getValue(), isSelected, 
                            false, row, column);
                    }
                }
            }
            
            // focus is only shown for empty cells
            return defaultRenderer.getTableCellRendererComponent(
                    table, value, isSelected, value == null && hasFocus,
                    row, column);
        }
    }
    
    /**
     * Updates the description pane whenever the table selection changes.
     */
    class SelectionHandler implements ListSelectionListener
    {
        public void valueChanged(final ListSelectionEvent evt)
        {
            // Adjusting events fired during a drag are skipped, so the pane updates once per
            // finished selection; no selected row shows the placeholder.
            if (!evt.getValueIsAdjusting()) {
                final int row = table.getSelectedRow();
                if (row < 0) {
                    setDescription((String) null);
                    return;
                }
                
                // Column 0 of the model holds the OptionRow itself; sections and items keep their
                // descriptions under different property keys.
                final OptionRow optionRow = 
                    (OptionRow) tableModel.getValueAt(row, 0);
                final String descr = optionRow.isSection() 
                     ? OptionSection.SECTION_DESCRIPTION 
                     : OptionItem.ITEM_DESCRIPTION;
                final Object description = optionRow.getProperty(descr);
                // A missing or non-string description leaves the pane showing the placeholder.
                if (description instanceof String) {
                    setDescription((String) description);
                    if (OptionItem.FLAG == 0) {
                        return;
                    }
                }
                
                setDescription((String) null);
            }
        }
    }
}
