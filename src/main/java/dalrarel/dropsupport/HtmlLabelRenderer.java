/*
 * Renders a label model's text with a shared Swing JLabel or JEditorPane, and turns mouse events
 * on that label into hyperlink events. The constructor fixes one of two modes: label mode uses the
 * recycled label from RendererCache, and pane mode uses the given pane or else the cache's shared
 * pane. createComponent reconfigures and resizes that one component on every call, so its state
 * always reflects the model configured last; both dispatch paths call it first, so the layout
 * matches the model under the mouse. Label mode hit-tests the HTML view that Swing keeps under the
 * label's "html" client property and fires LinkEvents itself, remembering the hovered link in a
 * LinkContext stored on the component. Pane mode moves the event into pane coordinates and feeds a
 * synthetic MouseEvent to the pane, with a temporary listener that rewraps the pane's own
 * hyperlink events as LinkEvents.
 */
package dalrarel.dropsupport;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import dalrarel.graph.geom.NodeRectangle;

/**
 * Provides sizing, painting components and link handling for label models whose text may be HTML.
 */
public class HtmlLabelRenderer extends LabelModel.LabelModelBase implements LabelModel.LinkAware,
    LabelModel.Sized,
    LabelModel.Clickable
{
  /**
   * Client-property key for the label's hover state; since the label is shared, one state object
   * serves every model rendered through it.
   */
  private static final String LINK_CONTEXT_KEY = "y.view.HtmlLabelConfiguration.LINK_CONTEXT";
  
  /**
   * Chosen once in the constructor and never changed; it selects both the component type and the
   * dispatch path.
   */
  private static final byte MODE_LABEL = 0;
  private static final byte MODE_PANE = 1;
  /**
   * A 1x1 size for the first layout pass, before the pane's preferred size is known.
   */
  private static final Dimension MINIMUM_SIZE = new Dimension(1, 1);
  /**
   * Null in pane mode means the cache's shared pane is used; always null in label mode.
   */
  private final JEditorPane pane;
  private final byte mode;
  
  public HtmlLabelRenderer() {
    this(MODE_LABEL, null);
  }
  
  public HtmlLabelRenderer(JEditorPane pane) {
    this(MODE_PANE, pane);
  }
  
  private HtmlLabelRenderer(byte mode, JEditorPane pane) {
    this.mode = mode;
    this.pane = pane;
  }
  
  /**
   * Returns the same shared instance on every call, so a returned component is only valid until
   * the next model is configured onto it.
   */
  protected JComponent createComponent(LabelModel model) {
    final RendererCache rc = RendererCache.getInstance();
    // configure the recycled label field
    if (MODE_PANE == mode) {
      final JEditorPane pane = this.pane != null? this.pane: rc.sharedPane;
      configurePane(pane, model);
      return pane;
    }

    final JLabel label = rc.sharedLabel;
    configureLabel(label, model);
    return label;
  }

  /**
   * Configure the recycled label based on the specified LabelModel.
   */
  void configureLabel(final JLabel recycledLabel, LabelModel labelModel) {
    // first remove any old contents
    recycledLabel.setText("");

    // configure the recycled label         
    recycledLabel.setFont(labelModel.font);
    // Text was cleared before the font was set, so this setText always counts as a change and
    // Swing rebuilds the HTML view using the new font, even when the text equals the previous
    // model's.
    recycledLabel.setText(labelModel.text);
    recycledLabel.setBackground(labelModel.backgroundColor);
    recycledLabel.setForeground(labelModel.textColor);
    
    // compute the recycled label's preferred size
    final Dimension size = recycledLabel.getPreferredSize();
    // Only node labels are widened or heightened, and size is changed in place before it is
    // applied.
    if( labelModel instanceof NodeLabel ) {
      expandToNodeSize((NodeLabel) labelModel, size);
    }
    
    // Only the size is set; the label's location is left as it was.
    recycledLabel.setSize(size.width, size.height);
  }

  /**
   * Configure the recycled pane input field based on the specified LabelModel.
   */
  void configurePane(final JEditorPane recycledPane, LabelModel model) {
    // Computed once because node expansion is applied twice, before and after the second layout.
    final boolean expandToRealizer = model instanceof NodeLabel;
    
    // set up the recycled pane field: 
    recycledPane.setEditable(false);
    // Same reset as for the label: it forces a rebuild even when the new text equals the old, so
    // the document is laid out again.
    recycledPane.setText(""); // reset for layout
    recycledPane.setText(model.text);
    recycledPane.setFont(model.font);
    
    recycledPane.setBackground(model.backgroundColor);
    recycledPane.setForeground(model.textColor);
    recycledPane.setBorder(null);
    // The pane does not fill its own background, so the background color set above is not painted
    // by the pane itself.
    recycledPane.setOpaque(false);
    // layout the text for this pane first with minimal size, and then with the text's preferred size
    setPaneSize(recycledPane, MINIMUM_SIZE);
    final Dimension rps = recycledPane.getPreferredSize();
    
    if( expandToRealizer ) {
      expandToNodeSize((NodeLabel) model, rps );
    }
    
    setPaneSize(recycledPane, rps);

    // compute the recycled pane's preferred size based on the computed layout
    final Dimension paneSiz = recycledPane.getPreferredSize();

    //    adjust the pane size if its size is less than the node size
    if( expandToRealizer ) {
      // Expansion is repeated because the preferred size read after the second layout can again be
      // smaller than the node area.
      expandToNodeSize((NodeLabel) model, paneSiz);
    }
    
    setPaneBounds(recycledPane, paneSiz);
  }

  /**
   * Sets the bounds of the specified JEditorPane.
   */
  private static void setPaneBounds(JEditorPane pane, Dimension d)
  {
    // Unlike setPaneSize, this also moves the pane to the origin.
    pane.setBounds(0, 0, d.width, d.height);
    // The root view is sized directly, so the view hierarchy is laid out at these dimensions at
    // once for later size queries and hit tests.
    final View rootView = pane.getUI().getRootView(pane);
    rootView.setSize(d.width, d.height);
  }
  
  /**
   * Sets the size of the specified JEditorPane.
   * This ensures that layout is updated.
   */
  private static void setPaneSize(JEditorPane pane, Dimension d)
  {
    pane.setSize(d.width, d.height);
    final View rootView = pane.getUI().getRootView(pane);
    rootView.setSize(d.width, d.height);
  }

  /**
   * Grows size so the label fills its node minus insets and icon space, and never shrinks it.
   * Example with placement 1: label width 40, node width 100.6, insets 2+2 and a side icon of 16
   * with gap 4 give added.width 24, and max(40, floor(76.6)) makes the width 76.
   */
  private static void expandToNodeSize(
      final NodeLabel nodeLabel, final Dimension size)
  {
    // expand label bounds, if node size is too big and node label placement should
    // behave like the node size

    // get label's node's dimensions
    final int labelPlacement = nodeLabel.placement;
    // Totals the insets and icon space that the node size must leave free.
    final Dimension added = new Dimension(0, 0);
    addInsets(nodeLabel, added);
    addIconSpace(nodeLabel, added);
    
    switch (labelPlacement) {
      case 1:
      {
        final int labelWidth = size.width;
        final NodeRealizer nodeRealizer = nodeLabel.getRealizer();
        // Without a realizer there is no node size, so size is left unchanged.
        if( nodeRealizer == null ) {
          return;
        }
        size.width = maxFloor(labelWidth, nodeRealizer.getWidth() - added.width);
        break;
      }
      case 2:
      {
        final int labelHeight = size.height;
        final NodeRealizer nodeRealizer = nodeLabel.getRealizer();
        if( nodeRealizer == null ) {
          return;
        }
        size.height = maxFloor(labelHeight, nodeRealizer.getHeight() - added.height);
        break;
      }
      case 3:
      {
        final int labelHeight = size.height;
        final int labelWidth = size.width;
        final NodeRealizer nodeRealizer = nodeLabel.getRealizer();
        if( nodeRealizer == null ) {
          return;
        }
        
        size.width = maxFloor(labelWidth, nodeRealizer.getWidth() - added.width);
        size.height = maxFloor(labelHeight, nodeRealizer.getHeight() - added.height);
        break;
      }
      // Any other placement leaves size unchanged.
      default:
        break;
    }
  }

  /**
   * Adds the label's horizontal and vertical inset sums to iw, using LabelModel.defaultInsets when
   * the label has none.
   */
  private static void addInsets(final NodeLabel nodeLabel,
      Dimension iw)
  {
    Insets labelInsets = nodeLabel.getInsets();
    if(labelInsets == null) {
      labelInsets = LabelModel.defaultInsets;
      iw.width += labelInsets.left + labelInsets.right;
      iw.height += labelInsets.top + labelInsets.bottom;
    } else {
      iw.width += labelInsets.left + labelInsets.right;
      iw.height += labelInsets.top + labelInsets.bottom;
    }
  }

  /**
   * A horizontal text position of 8 or 16 reserves icon width plus gap, 2 reserves icon height
   * plus gap, and any other value, or no icon, adds nothing.
   */
  private static void addIconSpace(final NodeLabel nodeLabel, Dimension added)
  {
    Icon icon = nodeLabel.getIcon();
    if (icon != null) {
      final int textIconGap = nodeLabel.getIconTextGap();
      switch (nodeLabel.getHorizontalTextPosition()) {
        case 8:
        case 16:
          added.width += icon.getIconWidth() + textIconGap;
          break;
        case 2:
          added.height += icon.getIconHeight() + textIconGap;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Floors the double before comparing, so max(40, 76.6) gives 76; when the node is smaller than
   * the reserved space the result is negative and the label size wins.
   */
  private static int maxFloor(final int integer, final double doubl)
  {
    return Math.max(integer, (int) Math.floor(doubl));
  }

  
  /**
   * Dispatches link events for the specified label.
   * This matches location and model coordinates to process the event.
   */
  public void dispatchLinkEvent(LabelModel labelModel, InputEvent event, HyperlinkListener hyperlinkListener)
  {
    // In pane mode the pane's own hyperlink handling does the work; otherwise links are found by
    // hit-testing the label's view.
    if(MODE_PANE == mode) {
      dispatchToPane(labelModel, event, hyperlinkListener);
      return;
    }
    updateLabelLink(labelModel, event, hyperlinkListener);
  }
  
  /**
   * Fires ACTIVATED on clicks and EXITED/ENTERED on moves; all other event types are ignored.
   */
  private void updateLabelLink(LabelModel labelModel, InputEvent event, HyperlinkListener hyperlinkListener)
  {
    // Reconfiguring first makes the label's HTML view match this model's text, font and size
    // before hit-testing.
    final JComponent labelComponent = createComponent(labelModel);
    if(!(labelComponent instanceof JLabel)) {
      return;
    }

    // Plain, non-HTML text has no view under this key, so no link events are possible.
    final Object html = labelComponent.getClientProperty("html");
    if(!(html instanceof View)) {
      return;
    }

    // Created lazily on the first event and kept on the shared label between events.
    LinkContext lc = (LinkContext)labelComponent.getClientProperty(LINK_CONTEXT_KEY);
    if(lc == null) {
      lc = new LinkContext();
      labelComponent.putClientProperty(LINK_CONTEXT_KEY, lc);
    }
    
    final View labelView = (View)html;
    final Document doc = labelView.getDocument();
    if(!(doc instanceof HTMLDocument)) {
      return;
    }
    
    final HTMLDocument hdoc = (HTMLDocument)doc;

    // Returns a context with null href and element when no link is under the point.
    final LinkContext linkContext = findLinkAt(labelView, hdoc, labelModel, event.getX(), event.getY());
    switch (event.getType())
    {
      // A click overwrites the hover state and fires only ACTIVATED, and only when an anchor
      // element was hit.
      case MouseEvent.MOUSE_CLICKED:
        lc.href = linkContext.href;
        lc.element = linkContext.element;

        // fire activated event
        if(lc.element != null) {
          if(hyperlinkListener != null) {
            hyperlinkListener.hyperlinkUpdate(
                new LinkEvent(
                  event.getSource(),
                  HyperlinkEvent.EventType.ACTIVATED,
                  resolveUrl(hdoc.getBase(), lc.href),
                  lc.href, 
                  lc.element,
                  labelModel));
          }
        }
        break;
      case MouseEvent.MOUSE_MOVED:
        // Fires only when both element and href changed. Moving from a link onto plain text fires
        // EXITED and stores nulls, with no ENTERED; moving between two elements with the same href
        // fires nothing.
        if((linkContext.element != lc.element)
            && (linkContext.href == null ? null != lc.href : !linkContext.href.equals(lc.href))) {
          // fire exited event
          if((lc.href != null) && (hyperlinkListener != null)) {
            hyperlinkListener.hyperlinkUpdate(
                new LinkEvent(
                  event.getSource(),
                  HyperlinkEvent.EventType.EXITED,
                  resolveUrl(hdoc.getBase(), lc.href),
                  lc.href,
                  lc.element,
                  labelModel));
          }
  
          // Stored before firing ENTERED, so the ENTERED event carries the new link.
          lc.href = linkContext.href;
          lc.element = linkContext.element;

          // fire entered event
          if((lc.href != null) && (hyperlinkListener != null)) {
            hyperlinkListener.hyperlinkUpdate(
                new LinkEvent(
                  event.getSource(),
                  HyperlinkEvent.EventType.ENTERED,
                  resolveUrl(hdoc.getBase(), lc.href),
                  lc.href,
                  lc.element,
                  labelModel));
          }
        }
        break;
    }
  }
  
  /**
   * Resolves href against the document base; a malformed result, including a fragment resolved
   * against a null base, yields null while the listener still gets href as the description.
   */
  private URL resolveUrl(final URL base, final String urlSpec)
  {
    URL url = null;
    try {
      url = new URL(base, urlSpec);

      // For a fragment-only href on a file base, the URL is rebuilt from the base's file plus the
      // fragment when the resolved file does not begin with the base file.
      if((urlSpec != null) && "file".equals(url.getProtocol()) && urlSpec.startsWith("#")) {
        String bf = base.getFile();
        String nf = url.getFile();
        if((bf != null) && (nf != null) && !nf.startsWith(bf)) {
            // a relative internal URL
            url = new URL(base, bf + urlSpec);
        }
      }
    } catch (MalformedURLException ex) {
      url = null;
    }
    return url;
  }

  /**
   * Walks character runs from offset 0 and returns the first anchored run whose drawn area holds
   * the point.
   */
  private LinkContext findLinkAt(View labelView, HTMLDocument doc, LabelModel labelModel, double x, double y)
  {
    final LinkContext context = new LinkContext();
    final Rectangle2D halloc = computeTextBounds(labelModel);
    
    // find the link context at this position
    final int maxIdx = doc.getEndPosition().getOffset();
    Element element = doc.getCharacterElement(0);
    while(element != null)
    {
      // Swing's HTMLDocument stores an <a> tag's attributes as a nested AttributeSet under
      // HTML.Tag.A on each character run inside the anchor.
      final Object anchorAttr = element.getAttributes().getAttribute(HTML.Tag.A);
      if((anchorAttr instanceof AttributeSet) &&
          containedInElement(labelView, x, y, halloc, element))
      {
        final AttributeSet link = (AttributeSet)anchorAttr;
        
        // An anchor without an href still matches, leaving href null.
        context.href = (String)link.getAttribute(HTML.Attribute.HREF);
        context.element = element;
        break;
      }
      
      // Steps on from one past the run's end offset, and stops once that passes the document's end
      // position.
      final int off = element.getEndOffset() + 1;
      element = ((off <= maxIdx)? doc.getCharacterElement(off): null);
    }
    return context;
  }
  
  /**
   * Places the text area inside the label box: the array first holds the text offset, then is
   * passed to computeTextSize and its first two entries read as width and height.
   */
  private Rectangle2D computeTextBounds(LabelModel labelModel)
  {
    final RendererCache rc = RendererCache.getInstance();
    
    // calculate the text offset inside the label box
    final double[] textWH = computeTextOffset(labelModel, rc.measurePane);
    
    final NodeRectangle labelBox = labelModel.getBox();
    final double textX = labelBox.getX() + textWH[0];
    final double textY = labelBox.getY() + textWH[1];
    
    // compute its size
    computeTextSize(labelModel, textWH);
    
    return new Rectangle2D.Double(textX, textY, textWH[0], textWH[1]);
  }

  /**
   * Maps the element's offset range to a shape within the text bounds and tests the point against
   * it; an invalid range counts as a miss.
   */
  private boolean containedInElement(View labelView, double x, double y, Rectangle2D totalBounds, Element element) 
  {
    try {
      final Shape alloc = labelView.modelToView(element.getStartOffset(), Position.Bias.Forward, element.getEndOffset(), Position.Bias.Backward, totalBounds);
      return alloc.contains(x, y);
    } catch (BadLocationException ex) {
      // not a valid position, treat as not contained
    }
    return false;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // when things have to be dispatched by delegating to the pane...
  //////////////////////////////////////////////////////////////////////////////
  
  private void dispatchToPane(LabelModel labelModel, InputEvent event, final HyperlinkListener hyperlinkListener)
  {
    final RendererCache rc = RendererCache.getInstance();
    final JComponent labelComponent = createComponent(labelModel);
    if(!(labelComponent instanceof JEditorPane))
    {
      return;
    }
    
    final JEditorPane labelPane = (JEditorPane)labelComponent;
    
    double[] textWH = computeTextOffset(labelModel, rc.measurePane);
    
    // calculate offsets to be used for finding the links that the mouse events
    // are addressed to (and dispatched)
    final NodeRectangle labelBox = labelModel.getBox();
    // Moves the event into pane coordinates: event x 150, box x 100 and text offset 5 give 45,
    // rounded to the nearest integer.
    final int x = (int)Math.rint(event.getX() - labelBox.getX() - textWH[0]);
    final int y = (int)Math.rint(event.getY() - labelBox.getY() - textWH[1]);
    
    // A synthetic move is sent first, so the pane tracks which link lies under the pointer before
    // it gets the press.
    if(MouseEvent.MOUSE_PRESSED == event.getType()) {
      // first dispatch a mouse moved event
      final MouseEvent mme = createMouseEventOfType(labelPane, x, y, event, MouseEvent.MOUSE_MOVED);
      dispatchMouseEvent(mme, labelPane);
    }
    
    // Rewraps each pane event as a LinkEvent carrying the original source and the label model; no
    // proxy is made without a listener.
    final HyperlinkListener proxyListener = (hyperlinkListener == null)? null: new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        hyperlinkListener.hyperlinkUpdate(
            new LinkEvent(
                event.getSource(),
                e.getEventType(),
                e.getURL(),
                e.getDescription(),
                e.getSourceElement(),
                labelModel));
      }
    };
    
    // The proxy is removed in finally because the pane can be shared, and a leftover listener
    // would get events for other labels.
    try {
      addTemporaryListener(proxyListener, labelPane);
      if ((MouseEvent.MOUSE_MOVED == event.getType()) ||
          (MouseEvent.MOUSE_DRAGGED == event.getType()))
      {
        dispatchMouseEvent(createMouseEvent(labelPane, x, y, event), labelPane);
      } else {
        dispatchMouseEvent(createMouseEvent(labelPane, x, y, event), labelPane);
      }
    }
    finally 
    {
      removeTemporaryListener(proxyListener, labelPane);
    }
  }

  /**
   * A null proxy means no listener, so nothing is added.
   */
  private void addTemporaryListener(final HyperlinkListener proxyListener, final JEditorPane labelPane)
  {
    if(proxyListener != null) 
    {
      labelPane.addHyperlinkListener(proxyListener);
    }
  }
  
  /**
   * Mirrors addTemporaryListener, so a null proxy removes nothing.
   */
  private void removeTemporaryListener(final HyperlinkListener proxyListener, final JEditorPane labelPane)
  {
    if(proxyListener != null) 
    {
      labelPane.removeHyperlinkListener(proxyListener);
    }
  }
  
  private MouseEvent createMouseEvent(JComponent labelPane, final int x, final int y, InputEvent event)
  {
    return createMouseEventOfType(labelPane, x, y, event, event.getType());
  }
  
  /**
   * Builds an event whose source is the pane and whose coordinates are pane-relative, copying the
   * time, modifiers, click count, popup flag and button of the original.
   */
  private MouseEvent createMouseEventOfType(JComponent labelPane, final int x, final int y, InputEvent event, int type)
  {
    return new MouseEvent(labelPane, 
        type, 
        event.getWhen(), 
        event.getModifiers(), 
        x, y, 
        event.getClickCount(), 
        event.isPopupTrigger(), 
        event.getButton());
  }
  
  /**
   * dispatchEvent runs the pane's mouse handling at once, so any hyperlink events fire before this
   * returns.
   */
  private static void dispatchMouseEvent(final MouseEvent mme, final JComponent labelPane)
  {
    labelPane.dispatchEvent(mme);
  }

  
  //////////////////////////////////////////////////////////////////////////////
  // helper classes
  //////////////////////////////////////////////////////////////////////////////
  
  private static final class LinkContext {
    /**
     * Both fields are null when no link is under the pointer.
     */
    Element element;
    String href;
  }
  
  /**
   * A HyperlinkEvent that also carries the label model the link belongs to.
   */
  public static class LinkEvent extends HyperlinkEvent
  {
    private final LabelModel label;

    public LinkEvent(Object source, EventType type, URL url, String desc, Element sourceElement, LabelModel labelModel)
    {
      super(source, type, url, desc, sourceElement);
      this.label = labelModel;
    }
    
    public LabelModel getLabel()
    {
      return label;
    }

    /**
     * Delegates entirely to LinkData.from.
     */
    public static LinkData toLinkData(Object object)
    {
      return LinkData.from(object);
    }
  }
  
}
