package oracle.spatial.network.nfe.vis.maps.core;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * This class enables to listen the changes of the edit status of 
 * the current editing session.
 */
public interface EditChangeListener extends EventListener {
  
  /**
   * This method is called when the edit status of the current 
   * editing session is changed.
   * @param event A <code>ChangeEvent</code> describing the change. 
   */
  public void editStateChanged(ChangeEvent event);
}
