/*
 * Callback through which a layer hands SelectionEvent notices to registered code.
 */
package oracle.spatial.network.nfe.vis.maps.core;

import java.util.EventListener;

public interface SelectionListener extends EventListener
{
  public void selectionChanged( SelectionEvent changeEvent );
}
