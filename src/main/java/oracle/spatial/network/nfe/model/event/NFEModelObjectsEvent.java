/*
 * Batch event carrying several model objects and the class they share.
 */
package oracle.spatial.network.nfe.model.event;

import java.util.Collection;
import java.util.Collections;

public class NFEModelObjectsEvent extends NFEModelEvent
{
  private static final long serialVersionUID = 1L;

  private Collection<? extends Object> modelObjects = null;
  private Class<? extends Object>          modelObjectsClass = null;

  /**
   * The shared type parameter makes the compiler check that the collection and the class agree.
   */
  public <T> NFEModelObjectsEvent( Object source,
                                  Collection<T> modelObjects,
                                  Class<T> modelObjectsClass )
  {
    super( source );
    // This is a read-only view, not a copy, so later changes to the caller's collection show
    // through; a null collection throws NullPointerException.
    this.modelObjects = Collections.unmodifiableCollection( modelObjects );
    this.modelObjectsClass = modelObjectsClass;
  }

  public Collection<? extends Object> getModelObjects()
  {
    return this.modelObjects;
  }

  public Class<? extends Object> getModelObjectsClass()
  {
    return this.modelObjectsClass;
  }

}
