package oracle.spatial.network.nfe.vis.maps.layer.ui;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.EventObject;

import oracle.mapviewer.share.ScaleBar;
import oracle.sdovis.ScaleBarRenderer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.layer.BasicLayer;

/**
 * ScaleBarLayer--Displays a scale bar in a lower corner using the ScaleBarRenderer.
 */
public class ScaleBarLayer extends BasicLayer {
  protected ScaleBar scbar = null;  // defines the scale bar metrics (style)
  protected ScaleBarRenderer scbarRender = null; // the renderer for the interface
  protected BufferedImage img = null; // the cached image for rendering repeatedly
  /**
   * While false, render draws nothing; reload sets it only after a full image has been drawn.
   */
  protected boolean isReady = false;  // the cache is current or dirty
  
  
  /**
   * Creates a new ScaleBarLayer which will occupy the same pixel region as its
   * MapCanvas parent.
   * 
   * @param canvas the MapCanvas associated with this layer
   */
  public ScaleBarLayer(MapCanvas canvas) {
    super(canvas);
    properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.Layer.name","Scale Bar Layer");
    scbar = new ScaleBar();
    scbar.setMode("DUAL_MODES");
    scbar.setPosition("SOUTH_EAST");
    scbar.setLabelHaloSize(2.5f);
  }


  public boolean handleEvent(EventObject evt) {
    return (true);
  }


  public long render(Graphics2D g) {
    // No cached image, e.g. because the map has no SRS or SRID 0, means nothing to draw.
    if (!isReady) return (0);
    long t0 = System.currentTimeMillis();
    g.drawImage(img,0,0,null);
    return (System.currentTimeMillis() - t0);
  }

  
  public void setVisible(boolean t) {
    // Rebuilt before becoming visible so the first render after showing has an image.
    if (t && !isReady) // attempt to load the scale bar then
      reload();
    
    super.setVisible(t);
  }


  public void mapRegionChanged(MapRegionEvent mre) {
    reload();
  }
  
  
  /**
   * Rebuilds the scale bar using the current information
   */
  private void reload() {
    // Cleared first, so an early return leaves the layer blank rather than showing a stale bar.
    isReady = false;
    img = null;
    
    if (canvas.getMapRegion() == null || 
        canvas.getMapRegion().getSRS() == null || 
        canvas.getMapRegion().getSRS().getSRID() == 0) 
      return;  // cannot build
    
    int w = canvas.getWidth(), h = canvas.getHeight();   
    if (w <= 0 || h <= 0)
      return;  // cannot build
    scbarRender = new ScaleBarRenderer(scbar,canvas.getMapRegion().getSRS(),
                                       canvas.getMapRegion().getDataWindow(),
                                       new Rectangle2D.Double(0,0,canvas.getWidth(),
                                       canvas.getHeight()),
                                       null);
    // The image covers the whole canvas; the renderer positions the bar within it, south-east by
    // default.
    img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    scbarRender.renderScaleBar(g);
    g.dispose();
    isReady = true;
  }

  
}
