package dalrarel.dropsupport;

import java.awt.geom.AffineTransform;

/**
* Backing object for the view transformation.
*/
public class ViewportState
{
  /**
   * Plain storage: setters neither validate nor notify anyone. Keeping the dirty and locked flags
   * in step with the transform is up to the callers.
   */
  private Canvas view;
  private AffineTransform transform;
  private boolean dirty;
  private boolean locked;

  /**
  * Returns the view transformation.
  * @return the view transformation.
  */
  public AffineTransform getTransform()
  {
    // Returns the stored instance itself, so changes made by the caller alter this state directly.
    return transform;
  }

  /**
  * Sets the view transformation.
  * @param transform the view transformation.
  */
  public void setTransform(AffineTransform transform)
  {
    this.transform = transform;
  }
  
  /**
  * Returns the view that this state is used in.
  * @return the view that this state is used in.
  */
  public Canvas getView()
  {
    return view;
  }

  /**
  * Sets the view that this state is used in.
  * @param view the view that this state is used in.
  */
  public void setView(Canvas view)
  {
    this.view = view;
  }

  /**
  * Specifies whether the view transformation is dirty.
  * @param dirty whether the view transformation is dirty.
  */
  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }


  /**
  * Returns whether the view transformation is dirty.
  * @return whether the view transformation is dirty.
  */
  public boolean getDirty()
  {
    return dirty;
  }
    

  /**
  * Returns the locked state of the view transformation.
  * @return the locked state of the view transformation.
  */

  public boolean getLocked() {
    return locked;
  }

  /**
  * Sets the locked state of the view transformation.
  * @param locked the locked state of the view transformation.
  */
  public void setLocked(boolean locked) {
    this.locked = locked;
  }

}
