/*
 * Renders list and table cells holding an ImageEntry or an Icon by serving as its own Icon. Each
 * render call stores the source icon, computes a size whose longer side matches the cell size, and
 * installs this object as the icon of a shared default list or table renderer. When Swing paints
 * that renderer, paintIcon draws the stored icon through a scaled transform, so painting relies on
 * the fields set by the latest render call. Null values, empty entries and other types show text
 * or nothing instead of an image.
 */
package dalrarel.editor;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.net.URL;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer for image list and table elements.
 */
public class ImageCellRenderer implements Icon, //
		ListCellRenderer, //
		TableCellRenderer
	{
		/**
		 * Source icon of the last rendered value; paintIcon draws it, so it must stay set until
		 * the returned component is painted.
		 */
		private Icon icon;
		/**
		 * Scaled size reported through getIconWidth and getIconHeight, not the source icon's own
		 * size.
		 */
		private int iconWidth;
		private int iconHeight;
		/**
		 * Source-to-cell ratio from list rendering; paintIcon derives its own factor from
		 * iconWidth instead.
		 */
		double scale;
		private DefaultListCellRenderer listRenderer;
		private DefaultTableCellRenderer tableRenderer;
		private String noImageText;
		int cellWidth = 48;
		int cellHeight = 48;

		/**
		 * Creates an ImageCellRenderer for the given localizer.
		 */
		public ImageCellRenderer( final ResourceLocalizer localizer, final int cellWidth, final int cellHeight )
		{
			this.listRenderer = new DefaultListCellRenderer();
			this.tableRenderer = new DefaultTableCellRenderer();
			// Without a localizer the default one supplies the text shown for null or empty table
			// values.
			if( localizer == null )
			{
				this.noImageText = ResourceLocalizer.getDefault().getString( "IMAGE_OPTION_ITEM.NO_IMAGE" );
			}
			else
			{
				this.noImageText = localizer.getString( "IMAGE_OPTION_ITEM.NO_IMAGE" );
			}
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
		}

		public Component getListCellRendererComponent( final JList list, // the list
				final Object value, // value to display
				final int index, // cell index
				final boolean isSelected, // is the cell selected
				final boolean cellHasFocus ) // the list and the cell have the focus
		{
			// Passing empty text lets the base renderer apply selection colors and focus border
			// without showing the value's own string.
			this.listRenderer.getListCellRendererComponent( list, "", index, isSelected, cellHasFocus );
			if( value == null )
			{
				this.listRenderer.setIcon( null );
				this.listRenderer.setText( " " );
				this.icon = null;
				return this.listRenderer;
			}
			else
			{
				this.icon = null;
				if( value instanceof ImageEntry )
				{
					this.icon = ( ( ImageEntry ) value ).getIcon();
				}
				else if( value instanceof Icon )
				{
					this.icon = ( Icon ) value;
				}
				else if( value instanceof URL )
				{
					throw new IllegalArgumentException( "value cannot be of type URL" );
				}
			}
			if( this.icon != null )
			{
				this.iconWidth = this.icon.getIconWidth();
				this.iconHeight = this.icon.getIconHeight();
				// Fits the longer side to the cell: a 200x100 icon in a 48x48 cell gives scale
				// 200/48, width 48 and height (int)(100/4.17) = 24; a square or tall icon fits its
				// height instead.
				if( this.iconWidth > this.iconHeight )
				{
					this.scale = ( double ) this.iconWidth / this.cellWidth;
					this.iconWidth = this.cellWidth;
					this.iconHeight = ( int ) ( this.iconHeight / this.scale );
				}
				else
				{
					this.scale = ( double ) this.iconHeight / this.cellHeight;
					this.iconWidth = ( int ) ( this.iconWidth / this.scale );
					this.iconHeight = this.cellHeight;
				}
				// The label now asks this object for the scaled size and calls paintIcon, which
				// draws the source icon.
				this.listRenderer.setIcon( this );
			}
			else
			{
				this.listRenderer.setIcon( null );
				this.listRenderer.setText( "" );
			}
			return this.listRenderer;
		}

		public void paintIcon( final Component c, final Graphics g, final int x, final int y )
		{
			if( this.icon != null )
			{
				final Graphics2D g2d = ( Graphics2D ) g;
				final AffineTransform transform = g2d.getTransform();
				final double ih = this.icon.getIconHeight();
				final double iw = this.icon.getIconWidth();
				// Factor from source to scaled width, e.g. 48/200 = 0.24; a component shorter than
				// the scaled height shrinks it further by c.getHeight()/iconHeight, such as 40/48.
				double scale = this.iconWidth / iw;
				if( c.getHeight() < this.iconHeight )
				{
					scale = scale * ( ( double ) c.getHeight() / this.iconHeight );
				}
				g2d.translate( x, y );
				g2d.scale( scale, scale );
				if( c.getHeight() < this.iconHeight )
				{
					// Applied after the scale, so this vertical shift is measured in scaled units.
					g2d.translate( 0, this.iconHeight * 0.5f * ( 1 - scale ) );
				}
				this.icon.paintIcon( c, g2d, 0, 0 );
				// Restoring the saved transform keeps the scaling away from whatever the caller
				// paints next.
				g2d.setTransform( transform );
			}
		}

		public int getIconWidth()
		{
			return this.iconWidth;
		}

		public int getIconHeight()
		{
			return this.iconHeight;
		}

		public Component getTableCellRendererComponent( final JTable table, final Object value, //
				final boolean isSelected, final boolean hasFocus, final int row, final int column )
		{
			String toolTip;
			if( value != null )
			{
				this.icon = null;
				// The tooltip defaults to the value's string; an ImageEntry uses its URL instead,
				// or none when it has no URL.
				toolTip = value.toString();
				if( value instanceof ImageEntry )
				{
					final ImageEntry entry = ( ImageEntry ) value;
					if( entry.isEmpty() )
					{
						this.tableRenderer.setIcon( null );
						final JComponent comp = ( JComponent ) this.tableRenderer.getTableCellRendererComponent( table, this.noImageText, isSelected, hasFocus, row, column );
						comp.setToolTipText( null );
						return comp;
					}
					else
					{
						this.icon = entry.getIcon();
						final URL url = entry.getUrl();
						if( url == null )
						{
							toolTip = null;
						}
						else
						{
							toolTip = url.toString();
						}
					}
				}
				else if( value instanceof Icon )
				{
					this.icon = ( Icon ) value;
				}
				else if( value instanceof URL )
				{
					throw new IllegalArgumentException( "value cannot be of type URL" );
				}
				// Called before setIcon and setText below, so those settings are what the returned
				// component shows.
				final JComponent comp = ( JComponent ) this.tableRenderer.getTableCellRendererComponent( table, "", isSelected, hasFocus, row, column );
				if( this.icon != null )
				{
					this.iconWidth = this.icon.getIconWidth();
					this.iconHeight = this.icon.getIconHeight();
					double scale;
					if( this.iconWidth > this.iconHeight )
					{
						// Table cells fit the longer side to the cell size, as list cells do.
						scale = ( double ) this.iconWidth / this.cellWidth;
						this.iconWidth = this.cellWidth;
						this.iconHeight = ( int ) ( this.iconHeight / scale );
					}
					else
					{
						scale = ( double ) this.iconHeight / this.cellHeight;
						this.iconWidth = ( int ) ( this.iconWidth / scale );
						this.iconHeight = this.cellHeight;
					}
					this.tableRenderer.setIcon( this );
					this.tableRenderer.setText( "" );
				}
				else
				{
					// Types other than ImageEntry and Icon leave an empty cell with the value's
					// string as tooltip.
					this.tableRenderer.setIcon( null );
				}
				comp.setToolTipText( toolTip );
				return comp;
			}
			else
			{
				this.tableRenderer.setIcon( null );
				final JComponent comp = ( JComponent ) this.tableRenderer.getTableCellRendererComponent( table, this.noImageText, isSelected, hasFocus, row, column );
				comp.setToolTipText( null );
				return comp;
			}
		}
	}
