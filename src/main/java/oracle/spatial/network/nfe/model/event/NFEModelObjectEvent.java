/*
 * Model event that carries one affected model object, which may be null, next to the source handed
 * to NFEModelEvent.
 */
package oracle.spatial.network.nfe.model.event;

public class NFEModelObjectEvent extends NFEModelEvent
{
  private static final long serialVersionUID = 1246707907289056013L;

  private Object modelObject = null;

  public NFEModelObjectEvent( Object source,
                             Object modelObject )
  {
    super( source );
    this.modelObject = modelObject;
  }

  public Object getModelObject()
  {
    return this.modelObject;
  }

}
