/*
 * Selection tool that searches network layers as well as feature layers, and keeps its parent's
 * priority and selection logic.
 */
package oracle.spatial.network.nfe.vis.mapcanvas.tool;

import java.util.ArrayList;
import java.util.Collection;

import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.LayerManager;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;

public class NFENetElementSelectionTool extends NFEFeatureElementSelectionTool 
{
  
  public NFENetElementSelectionTool(MapCanvas canvas, NFEModel model) 
  {
    super(canvas,model);
  }

  @Override
  protected Collection<Layer> getSelectableLayers() 
  {
    // Feature layers are added before network layers, and a tag group that comes back null is
    // skipped. The order matters because ties go to the earlier layer in getSelectableObject.
    LayerManager featLayerGrp = this.canvas.getLayerManager().filterSetByTags(new String[]{"featureLayer"});
    LayerManager netLayerGrp = this.canvas.getLayerManager().filterSetByTags(new String[]{"networkLayer"});
    
    Collection<Layer> layers = new ArrayList<Layer>();
    if (featLayerGrp != null)
      layers.addAll(featLayerGrp);
    
    if (netLayerGrp != null)
      layers.addAll(netLayerGrp);
    
    return layers;
  }
  
}
