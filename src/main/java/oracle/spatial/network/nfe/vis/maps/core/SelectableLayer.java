/*
 * Describes a GeoObjectLayer whose objects can be selected, with calls to test, count, read,
 * replace, extend or shrink the selection, and to register SelectionListener instances for change
 * notices.
 */
package oracle.spatial.network.nfe.vis.maps.core;

import java.util.List;

public interface SelectableLayer extends GeoObjectLayer
{
  public boolean isSelected( GeoObject o );
  
  public boolean clearSelection();
  public int numSelected();
  public List<GeoObject> getSelection();
  public List<GeoObject> getSelection( GeoObject match );
  public boolean setSelection( List<GeoObject> selection );
  public boolean select( List<GeoObject> selection );
  public boolean unselect( List<GeoObject> selection );
  
  public void addSelectionListener( SelectionListener listener );
  public void removeSelectionListener( SelectionListener listener );
}
