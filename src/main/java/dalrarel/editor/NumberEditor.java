/*
 * Edits an integer or double option item with a slider and a text field kept in step through a
 * ValueAdapter picked by the constructor. Slider moves, text commits on Enter or permanent focus
 * loss, and setValue calls all pass through ValueAdapter.update, whose source tag decides which
 * views refresh and whether the editor value changes. Doubles sit on the int slider multiplied by
 * a power of ten. Listeners extend ToggleFlag and are switched off while code writes into the
 * slider or text, so programmatic updates are not taken as user edits. Committed values pass a
 * vetoable change notification first; a veto restores the views to the old value.
 */
package dalrarel.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dalrarel.option.format.FormatModel;

/**
 * An Editor for number option items.
 */
class NumberEditor extends AbstractItemEditor
	{
		/**
		 * About 80% of the look-and-feel label font size, rounded to a whole point: 12 gives
		 * rint(9.6) = 10.
		 */
		private static final float labelFontSize = (float) Math.rint( 0.8d * LookAndFeelHelper.getFontSize( "Label.font" ) );

		// sources of a value update
		static private final byte SOURCE_SLIDER = 0;
		/**
		 * Text commits update the slider and the editor value; model updates from setValue only
		 * refresh slider and text; see ValueAdapter.update.
		 */
		static private final byte SOURCE_TEXT = 1;
		static private final byte SOURCE_MODEL = 2;

		/**
		 * IntegerAdapter or DoubleAdapter, fixed by the constructor; it maps values between the
		 * number, the slider's int positions and the text.
		 */
		private final ValueAdapter adapter;
		private final JPanel panel;
		private final JSlider slider;
		private final JTextField textField;
		private final TextFieldListener textListener;
		private final SliderChangeListener sliderListener;
		private final ResourceLocalizer localizer;
		/**
		 * When non-null this map overrides item attributes: for select-on-focus it is the only
		 * source, even when it lacks the key, while label keys fall back to item attributes.
		 */
		private final Map options;
		/**
		 * True while the item is undefined: the text field is blank and uses the undefined
		 * background.
		 */
		private boolean nullValue;
		private Number value;

		/**
		 * Creates an editor for an IntOptionItem.
		 * @param item the item with integer information.
		 * @param options an optional map of options to modify the appearence of this editor.
		 */
		public static ItemEditor create( final IntOptionItem item, final Map options, final ResourceLocalizer localizer )
		{
			return new NumberEditor( item, options, localizer );
		}

		/**
		 * Creates an editor for a DoubleOptionItem.
		 * @param item the item with double information.
		 * @param options an optional map of options to modify the appearence of this editor.
		 */
		public static ItemEditor create( final DoubleOptionItem item, final Map options, final ResourceLocalizer localizer )
		{
			return new NumberEditor( item, options, localizer );
		}

		/**
		 * Fields are assigned before they are read: options before selectTextOnFocus, localizer
		 * and adapter before setupComponents builds the labels. Both listeners stay inactive
		 * during setup so filling the slider and text does not loop back through update into
		 * setValue.
		 */
		private NumberEditor( final IntOptionItem item, final Map options, final ResourceLocalizer localizer )
		{
			super( item );
			this.localizer = localizer;
			this.adapter = new IntegerAdapter( item );
			this.panel = new JPanel( new GridBagLayout() );
			this.textField = new JTextField( 4 );
			this.slider = new JSlider();
			this.options = options;
			this.textListener = ( selectTextOnFocus() ? new SelectAllListener() : new TextFieldListener() );
			this.textListener.setActive( false );
			this.sliderListener = new SliderChangeListener();
			this.sliderListener.setActive( false );
			setupComponents();
			this.textListener.setActive( true );
			this.sliderListener.setActive( true );
		}

		/**
		 * Same steps as the integer constructor, with a DoubleAdapter.
		 */
		private NumberEditor( final DoubleOptionItem item, final Map options, final ResourceLocalizer localizer )
		{
			super( item );
			this.localizer = localizer;
			this.adapter = new DoubleAdapter( item );
			this.panel = new JPanel( new GridBagLayout() );
			this.textField = new JTextField( 4 );
			this.slider = new JSlider();
			this.options = options;
			this.textListener = ( selectTextOnFocus() ? new SelectAllListener() : new TextFieldListener() );
			this.textListener.setActive( false );
			this.sliderListener = new SliderChangeListener();
			this.sliderListener.setActive( false );
			setupComponents();
			this.textListener.setActive( true );
			this.sliderListener.setActive( true );
		}

		/**
		 * Returns the value of this editor.
		 * @return a Number instance.
		 */
		public Object getValue()
		{
			return this.value;
		}

		/**
		 * Changes the value of this editor.
		 * If the new value differs from the old one the change support will notify the propertyChange listeners.
		 * @param value either an Integer or a Double instance.
		 */
		public void setValue( final Object value )
		{
			final Number oldValue = this.value;
			if( ValueComparison.differs( oldValue, value ) )
			{
				try
				{
					fireVetoableChange( this.property, oldValue, value );
				}
				catch( final PropertyVetoException e )
				{
					// A veto puts the old value back into slider and text, which after a user edit
					// already show the rejected one.
					this.adapter.update( oldValue, SOURCE_MODEL ); //reset
					return;
				}
				// The cast requires a Number; the value is stored before the views update and
				// listeners are told.
				this.value = ( Number ) value;
				this.adapter.update( this.value, SOURCE_MODEL );
				fireValueChanged( oldValue, value );
			}
		}

		public boolean isPanelEnabled()
		{
			return this.panel.isEnabled();
		}

		public void setPanelEnabled( final boolean enabled )
		{
			final boolean oldEnabled = isPanelEnabled();
			if( oldEnabled != enabled )
			{
				this.panel.setEnabled( enabled );
				this.slider.setEnabled( enabled );
				final Color c = LookAndFeelHelper.getColor( enabled ? "Label.foreground" : "Label.disabledForeground" );

				// Each JComponent label in the slider's label table gets the label or
				// disabled-label foreground.
				final Dictionary dict = this.slider.getLabelTable();
				if( dict != null )
				{
					for( final Enumeration en = dict.keys(); en.hasMoreElements();)
					{
						final Object ev = dict.get( en.nextElement() );
						if( ev instanceof JComponent )
						{
							( ( JComponent ) ev ).setForeground( c );
						}
					}
				}
				this.textField.setEnabled( enabled );
				fireEnabledChanged( oldEnabled, enabled );
			}
		}

		/**
		 * Tells whether this item is in a "null" state.
		 */
		public boolean isNullValue()
		{
			return this.nullValue;
		}

		public void setNullValue( final boolean nullValue )
		{
			final boolean oldValue = isNullValue();
			if( oldValue != nullValue )
			{
				this.nullValue = nullValue;
				// Entering the null state blanks the text; leaving it restores only the
				// background, so the text stays empty until the next update refreshes it.
				if( nullValue )
				{
					this.textField.setBackground( LookAndFeelHelper.getUndefinedValueBackground() );
					this.textField.setText( "" );
				}
				else
				{
					this.textField.setBackground( isPanelEnabled() ? LookAndFeelHelper.getColor( "TextField.background" ) : LookAndFeelHelper.getColor( "TextField.inactiveBackground" ) );
				}
				fireNullValueChanged( oldValue, nullValue );
			}
		}

		/**
		 * Returns the editor panel of this editor.
		 */
		public JComponent getPanel()
		{
			return this.panel;
		}

		/**
		 * Defaults to false when the consulted source does not hold Boolean.TRUE.
		 */
		private boolean selectTextOnFocus()
		{
			if( this.options != null )
			{
				return Boolean.TRUE.equals( this.options.get( "ItemEditor.selectTextOnFocusGained" ) );
			}
			return Boolean.TRUE.equals( this.item.getAttribute( "ItemEditor.selectTextOnFocusGained" ) );
		}

		private void setupComponents()
		{
			// One listener object receives focus, key and mouse events; it is inactive here, as
			// the constructor switched it off.
			this.textField.addFocusListener( this.textListener );
			this.textField.addKeyListener( this.textListener );
			this.textField.addMouseListener( this.textListener );
			this.slider.setPaintLabels( true );
			// The slider moves in whole units; for a double item one unit is 1/scale, e.g. 0.01 at
			// precision 2.
			this.slider.setMinorTickSpacing( 1 );
			this.slider.setSnapToTicks( true );
			this.slider.addChangeListener( this.sliderListener );

			final GridBagConstraints sliderConstraint = new GridBagConstraints();
			sliderConstraint.gridx = 0;
			sliderConstraint.gridy = 0;
			sliderConstraint.fill = GridBagConstraints.HORIZONTAL;
			sliderConstraint.weightx = 0.5d;
			this.panel.add( this.slider, sliderConstraint );

			final GridBagConstraints textConstraint = new GridBagConstraints();
			textConstraint.insets.left = 10;
			// gridx is left at its default, RELATIVE, so the text field sits right of the slider
			// in row 0.
			textConstraint.gridy = 0;
			textConstraint.fill = GridBagConstraints.HORIZONTAL;
			textConstraint.weightx = 0.5d;
			this.panel.add( this.textField, textConstraint );

			// initSlider sets range and labels before showing the value; setNullValue then runs
			// after refreshText, so an undefined item ends with blank text.
			this.value = ( Number ) this.item.getValue();
			this.adapter.initSlider( this.value );
			setNullValue( this.item.isValueUndefined() );
			setPanelEnabled( this.item.isEnabled() );
			adjustSizes();
		}

		private void adjustSizes()
		{
			final Dimension prefSize1 = this.textField.getPreferredSize();
			// Only widths are overridden: the text field may stretch to 500 pixels at its
			// preferred height, and the slider prefers 100 pixels.
			prefSize1.width = 500;
			this.textField.setMaximumSize( prefSize1 );
			final Dimension prefSize2 = this.slider.getPreferredSize();
			prefSize2.width = 100;
			this.slider.setPreferredSize( prefSize2 );
		}

		private static Locale getLocale( final OptionItem item )
		{
			return ( Locale ) item.getAttribute( DoubleOptionItem.ATTRIBUTE_LOCALE );
		}

		// builds the resource key from the item's prefix and name
		private String localize( final String key )
		{
			// E.g. prefix "opt", name "size", key "MIN" gives "opt.size.MIN"; without a prefix
			// "size.MIN"; without prefix or name just "MIN"; after a prefix, a name already ending
			// in '.' gets no second dot.
			final StringBuffer sb = new StringBuffer( 100 );
			final String prefix = ( String ) this.item.getAttribute( OptionItem.ATTRIBUTE_I18N_PREFIX );
			if( prefix == null || prefix.length() == 0 )
			{
				sb.append( this.item.getName() );
				if( sb.length() > 0 )
				{
					sb.append( '.' );
				}
			}
			else
			{
				sb.append( prefix ).append( '.' );
				sb.append( this.item.getName() );
				if( sb.charAt( sb.length() - 1 ) != '.' )
				{
					sb.append( '.' );
				}
			}
			// Without a localizer the bare key is returned, not the built one.
			return this.localizer == null ? key : this.localizer.getString( sb.append( key ).toString() );
		}

		/**
		 * Starts active; listeners skip their work while it is off, which lets code write into the
		 * slider or text field without triggering an update.
		 */
		private static class ToggleFlag
		{
			private boolean active;

			public ToggleFlag()
			{
				this.active = true;
			}

			public boolean isActive()
			{
				return this.active;
			}

			public void setActive( final boolean active )
			{
				this.active = active;
			}
		}

		/**
		 * Selects the whole text when focus is gained unless a mouse press set the flag;
		 * focusGained always clears it, so each press suppresses at most one selection.
		 */
		private class SelectAllListener extends TextFieldListener
		{
			private boolean mouseDown;

			public SelectAllListener()
			{
				this.mouseDown = false;
			}

			public void focusGained( final FocusEvent e )
			{
				if( !this.mouseDown )
				{
					NumberEditor.this.textField.selectAll();
				}
				this.mouseDown = false;
			}

			public void mousePressed( final MouseEvent e )
			{
				this.mouseDown = true;
			}
		}

		private class TextFieldListener extends ToggleFlag implements FocusListener, //
				KeyListener, //
				MouseListener
		{
			public void focusGained( final FocusEvent e )
			{
			}

			/**
			 * Commits only when active, not in the null state, and on permanent focus loss;
			 * temporary losses, such as switching windows, leave the text as typed.
			 */
			public void focusLost( final FocusEvent e )
			{
				if( isActive() )
				{
					if( !isNullValue() )
					{
						if( !e.isTemporary() )
						{
							NumberEditor.this.adapter.update( NumberEditor.this.adapter.parseText(), SOURCE_TEXT );
							// The caret moves to the start so a long number is shown from its
							// first digit.
							NumberEditor.this.textField.setCaretPosition( 0 );
						}
					}
				}
			}

			public void keyPressed( final KeyEvent e )
			{
				if( isActive() )
				{
					if( KeyEvent.VK_ENTER == e.getKeyCode() )
					{
						// Only plain Enter commits, and unlike focus loss it does so in the null
						// state too; parseText then falls back to the slider value if the text
						// does not parse.
						if( 0 == e.getModifiers() )
						{
							NumberEditor.this.adapter.update( NumberEditor.this.adapter.parseText(), SOURCE_TEXT );
						}
					}
				}
			}

			public void keyReleased( final KeyEvent e )
			{
			}

			public void keyTyped( final KeyEvent e )
			{
			}

			public void mouseClicked( final MouseEvent e )
			{
			}

			public void mouseEntered( final MouseEvent e )
			{
			}

			public void mouseExited( final MouseEvent e )
			{
			}

			public void mousePressed( final MouseEvent e )
			{
			}

			public void mouseReleased( final MouseEvent e )
			{
			}
		}

		/**
		 * Fires on every slider change, including during a drag; update decides what to commit.
		 */
		private final class SliderChangeListener extends ToggleFlag implements ChangeListener
		{
			public void stateChanged( final ChangeEvent e )
			{
				if( isActive() )
				{
					NumberEditor.this.adapter
							.update( NumberEditor.this.adapter.getSliderValue(), SOURCE_SLIDER );
				}
			}
		}

		/**
		 * Both min and max attributes must be set, since their Numbers are unboxed without a null
		 * check.
		 */
		private final class IntegerAdapter extends ValueAdapter
		{
			final int minimum;
			final int maximum;
			final FormatModel fmodel;

			public IntegerAdapter( final IntOptionItem item )
			{
				super();
				final Number minObj = ( Number ) item.getAttribute( IntOptionItem.ATTRIBUTE_MIN_VALUE );
				final Number maxObj = ( Number ) item.getAttribute( IntOptionItem.ATTRIBUTE_MAX_VALUE );
				this.minimum = minObj.intValue();
				this.maximum = maxObj.intValue();
				this.fmodel = new IntFormatModel( this.minimum, this.maximum );
			}

			public IntegerAdapter( final int minimum, final int maximum )
			{
				super();
				this.minimum = minimum;
				this.maximum = maximum;
				this.fmodel = new IntFormatModel( this.minimum, this.maximum );
			}

			FormatModel getModel()
			{
				return this.fmodel;
			}

			void setSliderValue( final Number value )
			{
				if( value == null )
					throw new IllegalArgumentException( "Item value may not be null." );
				// The slider listener is off while the value is set, so this write is not read
				// back as a user change.
				NumberEditor.this.sliderListener.setActive( false );
				NumberEditor.this.slider.setValue( value.intValue() );
				NumberEditor.this.sliderListener.setActive( true );
			}

			Number getSliderValue()
			{
				return new Integer( NumberEditor.this.slider.getValue() );
			}

			/**
			 * Parses with the format model and rewrites the text in its formatted form; a null
			 * result or NumberFormatException falls back to the slider value, so text "abc" with
			 * the slider at 7 becomes the formatted 7 and 7 is returned. The text listener reacts
			 * only to focus, key and mouse events, so setText here does not re-enter update.
			 */
			Number parseText()
			{
				final int sliderValue = NumberEditor.this.slider.getValue();
				try
				{
					Integer testValue = ( Integer ) this.fmodel.parse( NumberEditor.this.textField
						.getText(), Integer.class );
					if( testValue == null )
					{
						// failed to parse
						testValue = new Integer( sliderValue );
					}
					NumberEditor.this.textField
							.setText( this.fmodel
									.format( testValue, Integer.class ) );
					return testValue;
				}
				catch( final NumberFormatException e )
				{
					final Integer testValue = new Integer( sliderValue );
					NumberEditor.this.textField
							.setText( this.fmodel
									.format( testValue, Integer.class ) );
					return testValue;
				}
			}

			void initSlider( final Number v )
			{
				int max, min;
				final IntegerDocument doc = new IntegerDocument();
				// Only Boolean.TRUE turns on strict input in the IntegerDocument.
				if( Boolean.TRUE.equals( NumberEditor.this.item.getAttribute( IntOptionItem.ATTRIBUTE_STRICT_INPUT ) ) )
				{
					doc.setStrict( true );
				}
				NumberEditor.this.textField.setDocument( doc );
				final JLabel min_label = new JLabel( getMinLabel(), SwingConstants.RIGHT );
				min_label.setFont( min_label.getFont().deriveFont( NumberEditor.labelFontSize ) );
				min_label.setAlignmentX( 1 );

				final JLabel max_label = new JLabel( getMaxLabel(), SwingConstants.LEFT );
				max_label.setHorizontalAlignment( SwingConstants.LEFT );
				max_label.setAlignmentX( 1 );
				max_label.setFont( min_label.getFont() );
				min = this.minimum;
				max = this.maximum;

				// Labels appear only at the two ends, keyed by the slider positions of min and
				// max.
				final Hashtable labelTable = new Hashtable( 5 );
				labelTable.put( new Integer( min ), min_label );
				labelTable.put( new Integer( max ), max_label );

				// The range is set before the value so setSliderValue is not clamped to the
				// slider's former range, 0 to 100 by default.
				NumberEditor.this.slider.setMinimum( min );
				NumberEditor.this.slider.setMaximum( max );
				NumberEditor.this.slider.setLabelTable( labelTable );
				setSliderValue( v );
				refreshText( v );
			}

			private String getMinLabel()
			{
				// Label text comes from the options map, then a String item attribute, both
				// localized, else the formatted minimum; an options value must be a String.
				if( NumberEditor.this.options != null
						&& NumberEditor.this.options.containsKey( ItemEditorAttributes.MIN_LABEL ) )
				{
					final String key = ( String ) NumberEditor.this.options
							.get( ItemEditorAttributes.MIN_LABEL );
					return NumberEditor.this.localize( key );
				}
				else if( NumberEditor.this.item.getAttribute( ItemEditorAttributes.MIN_LABEL ) instanceof String )
				{
					final String key = ( String ) NumberEditor.this.item
							.getAttribute( ItemEditorAttributes.MIN_LABEL );
					return NumberEditor.this.localize( key );
				}
				else
				{
					return this.fmodel
							.format( new Integer( this.minimum ), Integer.class );
				}
			}

			private String getMaxLabel()
			{
				// Same order as getMinLabel, using the max label key and the formatted maximum.
				if( NumberEditor.this.options != null
						&& NumberEditor.this.options.containsKey( ItemEditorAttributes.MAX_LABEL ) )
				{
					final String key = ( String ) NumberEditor.this.options
							.get( ItemEditorAttributes.MAX_LABEL );
					return NumberEditor.this.localize( key );
				}
				else if( NumberEditor.this.item.getAttribute( ItemEditorAttributes.MAX_LABEL ) instanceof String )
				{
					final String key = ( String ) NumberEditor.this.item
							.getAttribute( ItemEditorAttributes.MAX_LABEL );
					return NumberEditor.this.localize( key );
				}
				else
				{
					return this.fmodel
							.format( new Integer( this.maximum ), Integer.class );
				}
			}
		}

		/**
		 * Maps doubles to slider ints by multiplying by scale = 10^precision: precision 2 gives
		 * scale 100, so a 0.5 to 3.0 range becomes slider positions 50 to 300.
		 */
		private final class DoubleAdapter extends ValueAdapter
		{
			final double minimum;
			final double maximum;
			long scale;
			final int decimals;
			FormatModel fmodel;

			public DoubleAdapter( final DoubleOptionItem item )
			{
				super();
				final Number minObj = ( Number ) item.getAttribute( DoubleOptionItem.ATTRIBUTE_MIN_VALUE );
				final Number maxObj = ( Number ) item.getAttribute( DoubleOptionItem.ATTRIBUTE_MAX_VALUE );
				final Number decObj = ( Number ) item.getAttribute( DoubleOptionItem.ATTRIBUTE_PRECISION );
				this.minimum = minObj.doubleValue();
				this.maximum = maxObj.doubleValue();
				this.decimals = decObj.intValue();
				long s = 1;
				int d = 0;
				// Zero or negative precision leaves the scale at 1.
				while( d < this.decimals )
				{
					s = s * 10;
					d++;
				}
				this.scale = s;
				this.fmodel = new DoubleFormatModel( getLocale( item ), this.minimum, this.maximum );
			}

			public DoubleAdapter( final double minimum, final double maximum, final long scale )
			{
				super();
				this.minimum = minimum;
				this.maximum = maximum;
				this.scale = scale;
				// Uses the given scale as is, with decimals fixed at 1.
				this.decimals = 1;
				this.fmodel = new DoubleFormatModel( getLocale( NumberEditor.this.item ), minimum, maximum );
			}

			FormatModel getModel()
			{
				return this.fmodel;
			}

			void setSliderValue( final Number value )
			{
				if( value == null )
					throw new IllegalArgumentException( "Item value may not be null." );
				NumberEditor.this.sliderListener.setActive( false );
				// Rounds with rint, halves going to even: at scale 10 the value 0.25 becomes
				// slider position 2.
				NumberEditor.this.slider.setValue( ( int ) Math.rint( value.doubleValue()
						* this.scale ) );
				NumberEditor.this.sliderListener.setActive( true );
			}

			Number getSliderValue()
			{
				// Slider position divided by scale, kept inside the item's range.
				return new Double( readClampedValue() );
			}

			Number parseText()
			{
				// The clamped slider value is the fallback when the text does not parse.
				final double test = readClampedValue();
				try
				{
					Double testValue = ( Double ) this.fmodel.parse( NumberEditor.this.textField
						.getText(), Double.class );
					if( testValue == null )
					{
						// failed to parse
						testValue = new Double( test );
					}
					NumberEditor.this.textField
							.setText( this.fmodel
									.format( testValue, Double.class ) );
					return testValue;
				}
				catch( final NumberFormatException nfe )
				{
					final Double testValue = new Double( test );
					NumberEditor.this.textField
							.setText( this.fmodel
									.format( testValue, Double.class ) );
					return testValue;
				}
			}

			void initSlider( final Number v )
			{
				final DoubleDocument doc = new DoubleDocument( getLocale( NumberEditor.this.item ) );
				if( Boolean.TRUE.equals( NumberEditor.this.item.getAttribute( DoubleOptionItem.ATTRIBUTE_STRICT_INPUT ) ) )
				{
					doc.setStrict( true );
				}
				NumberEditor.this.textField.setDocument( doc );
				final JLabel min_label = new JLabel( getMinLabel(), SwingConstants.RIGHT );
				min_label.setFont( min_label.getFont().deriveFont( NumberEditor.labelFontSize ) );
				min_label.setAlignmentX( 1 );

				final JLabel max_label = new JLabel( getMaxLabel(), SwingConstants.LEFT );
				max_label.setHorizontalAlignment( SwingConstants.LEFT );
				max_label.setAlignmentX( 1 );
				max_label.setFont( min_label.getFont() );
				// Ends are rounded to whole slider positions, so the slider range may reach
				// slightly past the item range; readClampedValue pulls such positions back.
				final int min = ( int ) Math.rint( this.minimum * this.scale );
				final int max = ( int ) Math.rint( this.maximum * this.scale );

				final Hashtable labelTable = new Hashtable( 5 );
				labelTable.put( new Integer( min ), min_label );
				labelTable.put( new Integer( max ), max_label );

				NumberEditor.this.slider.setMinimum( min );
				NumberEditor.this.slider.setMaximum( max );
				NumberEditor.this.slider.setLabelTable( labelTable );
				setSliderValue( v );
				refreshText( v );
			}

			private double readClampedValue()
			{
				// E.g. minimum 0.005 at scale 100 gives slider minimum rint(0.5) = 0, and position
				// 0 reads 0.0, which is clamped up to 0.005.
				double result = ( double ) NumberEditor.this.slider.getValue() / this.scale;
				if( result < this.minimum )
				{
					result = this.minimum;
					return result;
				}
				if( result > this.maximum )
				{
					result = this.maximum;
				}
				return result;
			}

			private String getMinLabel()
			{
				// Same lookup order as the integer labels, falling back to the formatted double
				// minimum.
				if( NumberEditor.this.options != null
						&& NumberEditor.this.options.containsKey( ItemEditorAttributes.MIN_LABEL ) )
				{
					final String s = ( String ) NumberEditor.this.options
							.get( ItemEditorAttributes.MIN_LABEL );
					return NumberEditor.this.localize( s );
				}
				else if( NumberEditor.this.item.getAttribute( ItemEditorAttributes.MIN_LABEL ) instanceof String )
				{
					final String s = ( String ) NumberEditor.this.item
							.getAttribute( ItemEditorAttributes.MIN_LABEL );
					return NumberEditor.this.localize( s );
				}
				else
				{
					return this.fmodel
							.format( new Double( this.minimum ), Double.class );
				}
			}

			private String getMaxLabel()
			{
				// Mirror of getMinLabel for the max label and the formatted maximum.
				if( NumberEditor.this.options != null
						&& NumberEditor.this.options.containsKey( ItemEditorAttributes.MAX_LABEL ) )
				{
					final String s = ( String ) NumberEditor.this.options
							.get( ItemEditorAttributes.MAX_LABEL );
					return NumberEditor.this.localize( s );
				}
				else if( NumberEditor.this.item.getAttribute( ItemEditorAttributes.MAX_LABEL ) instanceof String )
				{
					final String s = ( String ) NumberEditor.this.item
							.getAttribute( ItemEditorAttributes.MAX_LABEL );
					return NumberEditor.this.localize( s );
				}
				else
				{
					return this.fmodel
							.format( new Double( this.maximum ), Double.class );
				}
			}
		}

		private abstract class ValueAdapter
		{
			/**
			 * Slider changes refresh the text on every tick but commit to setValue and clear the
			 * null state only once the drag ends; text commits move the slider, then set the value
			 * and clear the null state; model updates refresh both views and fire nothing.
			 */
			void update( final Number value, final byte source )
			{
				switch( source )
				{
					case SOURCE_SLIDER:
					{
						refreshText( value );
						if( !NumberEditor.this.slider.getValueIsAdjusting() )
						{
							NumberEditor.this.setValue( value );
							NumberEditor.this.setNullValue( false );
						}
						break;
					}
					case SOURCE_TEXT:
					{
						setSliderValue( value );
						NumberEditor.this.setValue( value );
						NumberEditor.this.setNullValue( false );
						break;
					}
					default:
					{
						setSliderValue( value );
						refreshText( value );
						break;
					}
				}
			}

			void refreshText( final Number value )
			{
				// The text listener is off while the text is replaced; a null format result shows
				// as empty text.
				NumberEditor.this.textListener.setActive( false );
				final String txt = getModel().format( value, Number.class );
				NumberEditor.this.textField.setText( txt == null ? "" : txt );
				NumberEditor.this.textListener.setActive( true );
			}

			abstract FormatModel getModel();

			/**
			 * Installs the number document, range and end labels, then shows the value; run once
			 * from setupComponents while listeners are inactive.
			 */
			abstract void initSlider( Number keyValue );

			abstract void setSliderValue( Number value );

			abstract Number getSliderValue();

			abstract Number parseText();
		}
	}
