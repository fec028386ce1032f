package oracle.spatial.network.nfe.vis.maps.layer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.undo.UndoManager;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SpatialColumnExtent;
import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleText;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.core.DataProducer;
import oracle.spatial.network.nfe.vis.maps.core.DefaultSelectionManager;
import oracle.spatial.network.nfe.vis.maps.core.Drawable;
import oracle.spatial.network.nfe.vis.maps.core.EditChangeListener;
import oracle.spatial.network.nfe.vis.maps.core.EditableLayer;
import oracle.spatial.network.nfe.vis.maps.core.GeoDataProducer;
import oracle.spatial.network.nfe.vis.maps.core.GeoObject;
import oracle.spatial.network.nfe.vis.maps.core.HoverableLayer;
import oracle.spatial.network.nfe.vis.maps.core.LayerManagerEvent;
import oracle.spatial.network.nfe.vis.maps.core.MVThemeLayer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.core.MapRegionEvent;
import oracle.spatial.network.nfe.vis.maps.core.SelectableLayer;
import oracle.spatial.network.nfe.vis.maps.core.SelectionEvent;
import oracle.spatial.network.nfe.vis.maps.core.SelectionListener;
import oracle.spatial.network.nfe.vis.maps.geoobject.AbstractFeature;
import oracle.spatial.network.nfe.vis.maps.geoobject.WorkSpace;
import oracle.spatial.network.nfe.vis.maps.graphics.AnimatedStroke;
import oracle.spatial.network.nfe.vis.maps.index.AbstractIndexedDataSet;
import oracle.spatial.network.nfe.vis.maps.model.AbstractDataAccessObject;
import oracle.spatial.network.nfe.vis.maps.model.AbstractDataSet;
import oracle.spatial.network.nfe.vis.maps.model.AbstractDataSource;
import oracle.spatial.network.nfe.vis.maps.model.EditChangeEvent;
import oracle.spatial.network.nfe.vis.maps.model.MDSException;
import oracle.spatial.network.nfe.vis.maps.producer.AbstractDataSetProducer;
import oracle.spatial.network.nfe.vis.maps.resources.msgs.MessagesBundle;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;

import org.w3c.dom.Element;

public abstract class AbstractDataSetLayer extends BasicLayer implements EditableLayer, SelectableLayer, HoverableLayer, MVThemeLayer, ChangeListener
{
    private static final Logger log = Logger.getLogger(AbstractDataSetLayer.class.getName());
    
    protected Color hoverColor = new Color(255, 255, 0, 200);
    protected Color hoverBorderColor = Color.darkGray;
    protected Stroke simpleStroke = new BasicStroke(1.0f);
    protected Stroke hoverStroke = new BasicStroke(2.0f);
    
    protected Color boundaryColor = Color.magenta;
    protected AnimatedStroke animatedStroke = null;
    protected AnimatedStroke nontargetAnimatedStroke = null;
    
    /** animated stroke used in highlight geometry animation */
    protected AnimatedStroke highliteAnimatedStroke = new AnimatedStroke(Color.red);
    
    /** geometries for highlite animation */
    private JGeometry[] highliteGeoms = null;
    
    // Property names for the MapViewer connection settings stored in the layer's properties.
    public static final String PROPERTY_SERVERURL = "oracle.lbs.mapviewer.serverURL";
    public static final String PROPERTY_DATASOURCE = "oracle.lbs.mapviewer.dataSource"; 
    public static final String PROPERTY_EDITOR = "oracle.lbs.mapviewer.editor"; 
    public static final String PROPERTY_JSESSIONID = "oracle.lbs.mapviewer.jsessionID";
    
    /** name of the property specifying the owner of the table/view backing the layer */
    public static final String PROPERTY_OWNER = "oracle.spatial.edit.layer.AbstractDataSetLayer.owner";

    /** name of the property specifying the name of the table/view backing the layer */
    public static final String PROPERTY_BASETABLE = "oracle.spatial.edit.layer.AbstractDataSetLayer.baseTable";
    
    /** name of the property specifying the name of the key column for the layer */
    public static final String PROPERTY_KEYCOLUMN = "oracle.spatial.edit.layer.AbstractDataSetLayer.keyColumn";
    
    /** name of the property specifying the name of the spatial column for the layer */
    public static final String PROPERTY_SPATIALCOLUMN = "oracle.spatial.edit.layer.AbstractDataSetLayer.spatialColumn";
    
    /** name of the property specifying the query condition for the layer */
    public static final String PROPERTY_QUERYCONDITION = "oracle.spatial.edit.layer.AbstractDataSetLayer.queryCondition";
    
    /** name of the property specifying the sequence name for the key for the layer */
    public static final String PROPERTY_KEYSEQUENCE = "oracle.spatial.edit.layer.AbstractDataSetLayer.keySequence";
    
    /** name of the property specifying the style used to draw features */
    public static final String PROPERTY_RENDERSTYLE = "oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyle";
    
    /**
     * Name of the property specifying the style used to draw features
     * for a non-live layer.
     */
    public static final String PROPERTY_RENDERSTYLE_NONLIVE = "oracle.spatial.edit.layer.AbstractDataSetLayer.renderStyleNonLive";
    
    /** name of the property specifying the name of the column for the feature label */
    public static final String PROPERTY_LABELCOLUMN = "oracle.spatial.edit.layer.AbstractDataSetLayer.labelColumn";
    
    /** name of the property specifying the style used to draw feature labels */
    public static final String PROPERTY_LABELSTYLE = "oracle.spatial.edit.layer.AbstractDataSetLayer.labelStyle";
    
    /** name of the property that determines whether to render this layer using MapViewer renderer */
    public static final String PROPERTY_RENDER_MVNOTEDITING = "oracle.spatial.edit.layer.AbstractDataSetLayer.renderOnMapviewer";
    
    /** name of the property that specifies the minimum scale at which live data is requested */
    public static final String PROPERTY_LIVESCALE = "oracle.spatial.edit.layer.AbstractDataSetLayer.liveScale";
    
    public static final String PROPERTY_RENDER_ONZOOMOUT = "oracle.spatial.edit.layer.AbstractDataSetLayer.reRenderOnZoomOut";
    public static final String PROPERTY_RENDER_ONZOOMIN = "oracle.spatial.edit.layer.AbstractDataSetLayer.reRenderOnZoomIn";
    
    /** name of the property that determines if Java geometry operations will be optimized or not */
    public static final String PROPERTY_OPTIMIZE_GEOMOP = "oracle.spatial.edit.layer.AbstractDataSetLayer.optimizeGeometryOperation";
    
    /** the datasource used for getting features in and out */
    protected AbstractDataSource dataSource = null;
    
    protected String[] nonComplexAttrs = null;
    
    protected Boolean versionEnabled = null;
    
    protected BufferedImage liveImg = null;
    protected AbstractDataSetProducer liveProducer = null;
    protected BufferedImage mvImg = null;
    
    /** the view transformation matrix applicable for the current mvImg */
    protected AffineTransform mvLastViewXFM = null;
    
    /** the view transformation matrix applicable for the current liveImg */
    protected AffineTransform lastViewXFM = null;
    
    /** the data window geographic bounds of the current liveImg */
    protected Rectangle2D lastDataWindow = null;
    
    /** the most recently started render thread */
    private RenderThread renderThread = null;
    
    /**
     * Thread to rerender features on the map.
     */
    private class RenderThread extends Thread
    {
        private Graphics2D g = null;
        private AffineTransform tfm = null;
        
        private Area area = null;
        
        private int progress = 0; //work percentage completed
        private int lastReportedProgress = -1;
        
        public RenderThread(Graphics2D g, AffineTransform tfm, Area area)
        {
            this.g = g;
            this.tfm = tfm;
            this.area = area;
        }
        
        /**
         * Feature lookup takes the layer lock so the indexed set is not swapped while it is
         * queried. Drawing happens outside the lock so other threads are not blocked during
         * rendering.
         */
        public void run()
        {
            Set features = null;
            synchronized (AbstractDataSetLayer.this)
            {
                AbstractIndexedDataSet indexedSet = getIndexedDataSet();
                if (indexedSet != null)
                {
                    features = indexedSet.getFeatures(area);
                }
            }
            
            // When the area holds no features, nothing is cleared and no DONE state event is sent.
            if (features != null && features.size() > 0)
            {
                // area is in map coordinates. It is mapped to screen space so that only the newly
                // exposed pixels are cleared and drawn.
                Shape clip = tfm.createTransformedShape(area);
                
                //clear the image
                g.setColor(new Color(0,0,0, 0));
                g.fill(clip);
                
                Shape oldClip = g.getClip();
                g.setClip(clip);
                
                // canvas listeners are Swing components, so progress and state events are posted
                // to the event dispatch thread instead of being fired from this worker.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        canvas.propertyChange(new PropertyChangeEvent(RenderThread.this, "progressString", null, MessagesBundle.getMessage("Progressbar_renderfeatures")));
                    }
                });
                
                //set clip and style
                Style style = StyleFactory.createStyleFromXML(StyleModelUtils.getStyleModel(getProperty(PROPERTY_RENDERSTYLE)).toXMLString());
                int i = 0;
                for (Object obj : features)
                {
                    // interrupted() also clears the flag. After a break the clip is still restored
                    // and DONE is still reported.
                    if(interrupted())
                    {
                        break;
                    }
                    
                    AbstractFeature f = (AbstractFeature)obj;
                    renderFeature(g, f, tfm, style);
                    
                    i ++;
                    // progress runs from 1 to 100; for example, 3 of 12 features gives 25. Integer
                    // division is avoided by casting to double first.
                    progress = (int)(100 * (double)i / (double)features.size());
                    
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Posted runnables may run after later ones have raised the progress,
                            // so only increases are reported. progress is read when the runnable
                            // runs, not when it was posted.
                            if(progress > lastReportedProgress)
                            {
                                canvas.propertyChange(new PropertyChangeEvent(RenderThread.this, "progress", 0, progress));
                                lastReportedProgress = progress;
                            }
                        }
                    }); 
                }
                
                //reset
                g.setClip(oldClip);
                
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        canvas.propertyChange(new PropertyChangeEvent(RenderThread.this, "state", null, SwingWorker.StateValue.DONE));
                    }
                });
            }
        } 
    }
    
    /**
     * Constructs and initializes the layer.
     * 
     * @param canvas the canvas to associate with this layer
     */
    protected AbstractDataSetLayer(MapCanvas canvas)
    {
        super(canvas);

        highliteAnimatedStroke.setDash(new float[] { 4f, 4f });
        highliteAnimatedStroke.setWidth(3.0f);
        
        properties.setDefaultProperty("oracle.spatial.network.nfe.vis.maps.core.EditableLayer.editable", Boolean.toString(false));
        properties.setDefaultProperty(PROPERTY_LABELSTYLE, "text_Dialog_black_12_false_false");
        properties.setDefaultProperty(PROPERTY_LIVESCALE, Double.toString(Double.NaN));
        properties.setDefaultProperty(PROPERTY_RENDER_MVNOTEDITING, Boolean.toString(true));
        properties.setDefaultProperty(PROPERTY_RENDERSTYLE_NONLIVE, "color_gray_black_155");
        properties.setDefaultProperty(PROPERTY_RENDER_ONZOOMOUT, Boolean.toString(true));
        properties.setDefaultProperty(PROPERTY_RENDER_ONZOOMIN, Boolean.toString(true));
        properties.setDefaultProperty(PROPERTY_OPTIMIZE_GEOMOP, Boolean.toString(true));
        
        StyleModel style = StyleModelUtils.getDefaultRenderStyle();
        properties.setDefaultProperty(PROPERTY_RENDERSTYLE, style.getName());

        // Edit changes and selection changes both repaint the live image, because selection
        // outlines and edited features are drawn from it.
        addEditChangeListener(new EditChangeListener()
        {
            public void editStateChanged(ChangeEvent e)
            {
                mapRegionChanged(null);
            }
        });

        addSelectionListener(new SelectionListener()
        {
            @Override
            public void selectionChanged(SelectionEvent e)
            {
                mapRegionChanged(null);
            }
            
        });
        
        addPropertyChangeListener(new PropertyChangeListener()
        {
            private boolean supressEvent = false;
            public void propertyChange(PropertyChangeEvent evt)
            {
                // While fromXMLElement is loading properties, change handling is skipped so that
                // each loaded property does not start a re-render or dataset update.
                if (loadingProps)
                {
                    return;
                }
                
                String key = evt.getPropertyName();
                
                if (key.equals(PROPERTY_RENDERSTYLE)
                    || key.equals(PROPERTY_LABELCOLUMN)
                    || key.equals(PROPERTY_LABELSTYLE))
                {
                    mapRegionChanged(null);
                }
                
                String value = null;
                if (evt.getNewValue() != null)
                {
                    value = evt.getNewValue().toString();
                }
                
                // supressEvent stops re-entry when handling an editable or key-column change
                // itself sets one of those properties.
                if (!supressEvent &&  
                    (key.equals("oracle.spatial.network.nfe.vis.maps.core.EditableLayer.editable")
                     || key.equals(PROPERTY_KEYCOLUMN)))
                {
                    if(isEditable())
                    {
                        supressEvent = true;
                        supressEvent = false;
                    }
                    mapRegionChanged(null);
                }
                
                // Only a change to visible starts a render; becoming hidden needs none, since
                // mapRegionChanged returns early for a hidden layer.
                if (key.equals("oracle.spatial.network.nfe.vis.maps.core.Layer.visible") && Boolean.parseBoolean(value))
                {
                    mapRegionChanged(null);
                }
                
                if (key.equals(AbstractDataSetLayer.PROPERTY_DATASOURCE))
                {
                }
                
                if (key.equals(AbstractDataSetLayer.PROPERTY_EDITOR))
                {
                }
                
                if (key.equals(AbstractDataSetLayer.PROPERTY_SERVERURL))
                {
                }
                
                // Any change to the table, key, spatial column, query or sequence is copied into
                // the dataset right away. The key column also triggers a re-render above.
                if (key.equals(PROPERTY_BASETABLE)
                        || key.equals(PROPERTY_KEYCOLUMN)
                        || key.equals(PROPERTY_SPATIALCOLUMN)
                        || key.equals(PROPERTY_QUERYCONDITION)
                        || key.equals(PROPERTY_KEYSEQUENCE))
                {
                    updateDataSetSpatialInfo();
                }
            }
        });

        animatedStroke = new AnimatedStroke(Color.magenta);
        animatedStroke.setDash(new float[] { 4f, 4f });
        animatedStroke.setWidth(2.0f);
        
        nontargetAnimatedStroke = new AnimatedStroke(Color.yellow);
        nontargetAnimatedStroke.setDash(new float[] { 4f, 4f });
        nontargetAnimatedStroke.setWidth(2.0f);
    }
    
    /**
     * Sync the spatial properties defined for the layer with the ones
     * in the associated dataset.
     * @return true if the workspace name could be determined; false otherwise
     */
    protected boolean updateDataSetSpatialInfo()
    {
        boolean rtn = true;
        String baseTable = getProperty(PROPERTY_BASETABLE);
        String keyColumn = getProperty(PROPERTY_KEYCOLUMN);
        String spatialColumn = getProperty(PROPERTY_SPATIALCOLUMN);
        String queryCondition = getProperty(PROPERTY_QUERYCONDITION);
        String sequenceName = getProperty(PROPERTY_KEYSEQUENCE);
        
        // "LIVE" is kept when the workspace cannot be determined; the method then returns false,
        // but the dataset is still updated.
        String wsName = "LIVE";
        try
        {
            wsName = getWorkspace().getName();
        }
        catch(Exception ex)
        {
            log.warning("Unable to get workspace name for layer ["+getName()+"].");
            rtn = false;
        }
        
        AbstractDataSet dataSet = getDataSet();
        if (dataSet != null)
        {            
            dataSet.setSpatialInfo(baseTable, keyColumn, spatialColumn);
            // The key column is marked non-null in the dataset every time this runs.
            dataSet.addToNonNullAttributes(keyColumn);
            dataSet.setQueryCondition(queryCondition);
            dataSet.setSequenceName(sequenceName);
            dataSet.setWorkspace(wsName);
        }
        return rtn;
    }
    
    /**
     * Returns the model string of the layer, "geometry" by default.
     * 
     * Subclasses may override this method to provide their own
     * model string.
     * 
     * @return String
     */
    protected String getModelString()
    {
       
        return "geometry";
    }
    
    /**
     * @see Layer#fromXMLElement(Element)
     */
    public void fromXMLElement(Element e)
    {
        // The session id is read before loading, because super.fromXMLElement may overwrite it
        // with the saved value. A blank saved id is stored as null.
        String savedSessionId = getProperty(AbstractDataSetLayer.PROPERTY_JSESSIONID);
        
        // Suppress property change handling while the properties are loaded
        loadingProps = true;
        
        super.fromXMLElement(e);
        
        if (savedSessionId != null && !savedSessionId.trim().isEmpty())
        {
            setProperty(PROPERTY_JSESSIONID, savedSessionId);
        }
        else
        {
            setProperty(PROPERTY_JSESSIONID, null);
        }
        // A loaded layer always starts out not editable, whatever the XML contains.
        setProperty("oracle.spatial.network.nfe.vis.maps.core.EditableLayer.editable", Boolean.toString(false));
        
        // Reset the flag
        loadingProps = false;
        
        // This runs after loadingProps is reset, so setting the key column found from the table
        // fires the normal change handling.
        if(getProperty(AbstractDataSetLayer.PROPERTY_KEYCOLUMN) == null)
        {
            getTableKeyColumn();
        }
    }
   
    /**
     * @see Layer#setCanvas(MapCanvas)
     */
    public void setCanvas(MapCanvas canvas)
    {
        super.setCanvas(canvas);
        if (canvas != null)
        {
            // The layer listens to layer manager events so that selection-layer tag changes
            // re-render it.
            canvas.getLayerManager().addChangeListener(this);
            
            // This renders at once when the layer is attached to a canvas that already has a data
            // window.
            if (isVisible() && canvas.getMapRegion().getDataWindow() != null)
            {
                mapRegionChanged(null);
            }
        }
    }
    
    public void getTableKeyColumn()
    {
        AbstractDataAccessObject oracleDao = null;
        try
        {
            //getting PrimaryKey Column
            oracleDao = dataSource.getDataAccessObject();
            oracleDao.openConnection();
            
            // Tables without a primary key fall back to ROWID as the feature key.
            String key = oracleDao.getTablePrimaryKey(getProperty(AbstractDataSetLayer.PROPERTY_BASETABLE));
            if(key == null)
            {
                key = "ROWID";
            }
            
            setProperty(AbstractDataSetLayer.PROPERTY_KEYCOLUMN, key);
        }
        catch(oracle.spatial.network.nfe.vis.maps.model.MDSException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (oracleDao != null)
                {
                    oracleDao.closeConnection();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Updates any geoms with animated strokes
     * @param time the global time
     * @see System#currentTimeMillis()
     */
    public void update(long time)
    {
        animatedStroke.update(time);
        nontargetAnimatedStroke.update(time);
    }
    
    /**
     * Returns the workspace that this layer is associated with.
     * @return the Workspace object
     */
    public WorkSpace getWorkspace() throws Exception
    {
        String wsName = "LIVE";
        
        return new WorkSpace(getVersionedWorkspace());
    }
    
    private String getVersionedWorkspace()
    {
        return null;
    }

    /**
     * Returns true if the layer should be re-rendered on each zoom out.
     * @return true if zoom out render is enabled
     */
    public boolean getRenderOnZoomOut()
    {
        return Boolean.parseBoolean(getProperty(PROPERTY_RENDER_ONZOOMOUT));
    }
    
    /**
     * Sets the rendering behavior on map zoom out.
     * @param reRender re-render on zoom out if true; render buffered instead if false
     */
    public void setRenderOnZoomOut(boolean reRender)
    {
        setProperty(PROPERTY_RENDER_ONZOOMOUT, Boolean.toString(reRender));
    }
    
    /**
     * Returns true if the layer should be re-rendered on each zoom in.
     * @return true if zoom in render is enabled
     */
    public boolean getRenderOnZoomIn()
    {
        return Boolean.parseBoolean(getProperty(PROPERTY_RENDER_ONZOOMIN));
    }
    
    /**
     * Sets the rendering behavior on map zoom in.
     * @param reRender re-render on zoom in if true; render buffered instead if false
     */
    public void setRenderOnZoomIn(boolean reRender)
    {
        setProperty(PROPERTY_RENDER_ONZOOMIN, Boolean.toString(reRender));
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Implementation of EditableLayer interface.
    ///////////////////////////////////////////////////////////////////////
    
    /** The dataset used in this layer */
    protected AbstractIndexedDataSet indexedSet = null;
    
    /**
     * Returns the IndexedDataSet used in this feature layer.
     * @return the IndexedDataSet object
     */
    public AbstractIndexedDataSet getIndexedDataSet()
    {
        return indexedSet;
    }
    
    /**
     * Sets the indexed dataset for this layer
     */
    public void setIndexedDataSet(AbstractIndexedDataSet indexedSet)
    {
        this.indexedSet = indexedSet;
        
        if (indexedSet != null)
        {
            indexedSet.setDataSetLayer(this);
        }
    }
    
    /**
     * Gets the non-complex attributes in the base table
     * @return an array of attribute names
     */
    public String[] getNonComplexAttributes()
    {
        // Attribute names are looked up once and cached. A failed lookup leaves the cache null, so
        // the next call tries again.
        if (nonComplexAttrs == null)
        {
            AbstractDataAccessObject oracleDao = dataSource.getDataAccessObject();
            try
            {
                oracleDao.openConnection();
                nonComplexAttrs = oracleDao.getNonComplexAttributes(getProperty(AbstractDataSetLayer.PROPERTY_BASETABLE));
            }
            catch(oracle.spatial.network.nfe.vis.maps.model.MDSException ex)
            {
                System.out.println(MessagesBundle.getMessage("Exception") + ": " + ex.getMessage()); 
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                System.out.println(MessagesBundle.getMessage("Exception") + ": " + ex.getMessage()); 
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    if (oracleDao != null)
                    {
                        oracleDao.closeConnection();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return nonComplexAttrs;
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Implementation of MapInputListener interface.
    ///////////////////////////////////////////////////////////////////////
    
    
    /**
     * @see Layer#handleEvent(EventObject)
     * @return false if event is consumed, true otherwise
     */
    public boolean handleEvent(EventObject e)
    {
        // Leaving the canvas clears the hover. The event is never consumed.
        if ((e instanceof MouseEvent) && ((MouseEvent)e).getID() == MouseEvent.MOUSE_EXITED)
        {
            clearHover();
        }
        return true;
    }
    
    
    //get the dataset for this layer
    public AbstractDataSet getDataSet()
    {
        AbstractIndexedDataSet indexedDataSet = getIndexedDataSet();
        if (indexedDataSet != null)
            return indexedDataSet.getDataSet();
        
        return null;
    }
    
    /**
     * @see Layer#getFullExtent()
     */

    public Rectangle2D getFullExtent()
    {
        String owner = getProperty(PROPERTY_OWNER);
        String table = getProperty(PROPERTY_BASETABLE);
        String spatialColumn = getProperty(PROPERTY_SPATIALCOLUMN);
        // A layer without a table or spatial column has no extent.
        if(table == null || spatialColumn == null)
            return null;
        
        AbstractDataAccessObject oracleDao = null;
        Rectangle2D extent = null;
        try
        {
            oracleDao = dataSource.getDataAccessObject();
            oracleDao.openConnection();
            // The extent array is read as xmin, ymin, xmax, ymax. For example, [0,0,10,5] gives a
            // 10 by 5 rectangle at the origin.
            SpatialColumnExtent columnExtent = oracleDao.getSpatialColumnExtent(owner, table, spatialColumn, "geometry");
            double[] minmax = columnExtent.getExtent();
            double xmin = minmax[0];
            double ymin = minmax[1];
            double xmax = minmax[2];
            double ymax = minmax[3];
            extent = new Rectangle2D.Double(xmin, ymin, xmax-xmin, ymax-ymin);
        }
        catch(oracle.spatial.network.nfe.vis.maps.model.MDSException mdse)
        {
            extent = null;
        }
        catch(Exception e)
        {
            extent = null;
        }
        finally
        {
            try
            {
                oracleDao.closeConnection();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return extent;
    }

    /**
     * @see EditableLayer#setEditable
     */
    public void setEditable(boolean editable)
    {
        setProperty("oracle.spatial.network.nfe.vis.maps.core.EditableLayer.editable", Boolean.toString(editable));
    }
 
    /**
     * @see EditableLayer#isEditable()
     */
    public boolean isEditable()
    {
        return Boolean.parseBoolean(getProperty("oracle.spatial.network.nfe.vis.maps.core.EditableLayer.editable"));
    }
    
    /**
     * @see EditableLayer#isModified()
     */
    public boolean isModified()
    {
        AbstractDataSet dataset = getDataSet();
        if (dataset == null)
        {
            return false;
        }
        else
        {
            return dataset.isModified();
        }
    }
    
    /**
     * @see EditableLayer#save()
     */
    public boolean save()
    {
        boolean success = false;
        Throwable realException = null;
        try
        {
            success = getDataSet().save(dataSource.getDataAccessObject());
        }
        catch(MDSException | Exception ex)
        {
            realException = ex;
        }
        return success;
    }

    /**
     * @see EditableLayer#clearChanges()
     */
    public void clearChanges()
    {
        getDataSet().clearChanges();
    }
    
    /**
     * @see EditableLayer#getObjects()
     */
    public GeoObject[] getObjects()
    {
        return getDataSet().getFeatures().toArray(new GeoObject[getDataSet().getFeatures().size()]);
    }
    
    /**
     * @see EditableLayer#getObject(Object)
     */
    public GeoObject getObject(Object id)
    {
        return getDataSet().getFeature(id.toString());
    }
    
    /**
     * @see EditableLayer#newObject(Object, Object[])
     */
    public GeoObject newObject(Object id, Object[] geom) throws Exception
    {
        throw new UnsupportedOperationException("Not supported");
    }
     
    /**
     * Adds another geometry to the object. Not supported by this layer.
     * @param key the key or id of the object
     * @param geom the {@link Drawable} object
     */
    public boolean appendToObject(Object key, Object geom) throws Exception
    {
        throw new UnsupportedOperationException("Not supported");
    }

    private int size()
    {
        int nobjs = 0;
        if (getDataSet() != null)
            nobjs = getDataSet().size();
        return nobjs;
        
    }
    
    //returns a list with the object hit at x,y, or an empty list
    public List<GeoObject> hitTest(int x, int y, int dist)
    {
        List<GeoObject> result = new Vector<GeoObject>();
        
        // Nothing is searched when the dataset is empty and no new objects are pending.
        if (size() == 0 && myNewObjects.size() == 0)
        {
            return result;
        }
        
        //make inverse transform
        AffineTransform inverse;
        AffineTransform viewportTransform = canvas.getMapRegion().getViewportTransform();
        try
        {
            inverse = viewportTransform.createInverse();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return result;
        }
        
        //convert screen x,y to world coords
        double tolerance = 3.0d;
        Point2D mapPos = new Point2D.Double();
        inverse.transform(new Point2D.Double(x, y), mapPos);
        
        Point2D mapPos2 = new Point2D.Double();
        inverse.transform(new Point2D.Double(x-tolerance,y-tolerance), mapPos2);
        
        //getworld tolerance
        double epsilon = Math.max(mapPos.getX()-mapPos2.getX(), mapPos2.getY()-mapPos.getY()); 
        
        //try to find a hit in the dataset
        GeoObject result_o1 = indexedSet.identify(mapPos, epsilon, dist);
        if (result_o1 != null)
        {
            result.add(result_o1);
        }
        
        return result;
    }
    
    /**
     * if object intersects the given area => objects are returned.
     * @param area the area to search
     * @return objects in the specified area
     */
    public List<GeoObject> hitTest(Rectangle2D area, int searchCase)
    {
        List<GeoObject> result = new Vector<GeoObject>();
        
        if (myNewObjects.size() == 0)
        {
            if (size() == 0)
            {
                return result;
            }
        }
        
        try
        {
            AffineTransform viewportTransform = canvas.getMapRegion().getViewportTransform();
            
            AffineTransform inverse = viewportTransform.createInverse();
            // The screen rectangle is turned into map bounds; under a rotated view this bounding
            // box covers more than the original rectangle.
            Rectangle2D area2 = inverse.createTransformedShape(area).getBounds2D();
            
            for (Object obj : indexedSet.getFeatures(area2))
            {
                result.add((AbstractFeature)obj);
            }
        }
        catch(NoninvertibleTransformException e)
        {
            e.printStackTrace();
        }
            
        return result;
    }
    
    public void setGeoDataProducer(AbstractDataSetProducer producer)
    {
        liveProducer = producer;
        if (liveProducer != null)
        {
            liveProducer.setLayer(this);
        }
    }
    
    public GeoDataProducer getGeoDataProducer()
    {
        return liveProducer;
    }
    
    public void onDataException(DataProducer producer, Throwable t)
    {
        if (t == null)
        {
            return;
        }
    
        log.severe(t.getMessage());
        t.printStackTrace();
    }
    
    /**
     * Not implemented; always returns null.
     */
    public GeoObject updateObject(Object key, GeoObject g)
    {
        return null;
    }
    
    /**
     * Updates the object's attributes with the given fields of the given name.
     * Returns true if successfully updated
     * @param name the object's key
     * @param fields attributes
     * @return true if objects's attributes have successfully been updated
     */
    public boolean updateObjectAttributes(String name, Field[] fields) throws Exception
    {
        if (indexedSet != null)
        {
            if (indexedSet.getDataSet() != null)
            {
                return indexedSet.getDataSet().updateFeatureAttributes(name, fields);
            }
        }

        return false;
    }
    
    /**
     * Not implemented; always returns null.
     */
    public GeoObject deleteObject(Object key)
    {
        return null;
    }
    
    /**
     * Inserts the object into the layer under the given key.
     * if object is inserted=> true is returned, otherwise exception is thrown
     */
    protected Hashtable<String, AbstractFeature> myNewObjects = new Hashtable<String, AbstractFeature>(); 
    public boolean insertObject(Object key, GeoObject geo) throws Exception
    {
        if (key == null)
        {
            throw new Exception("key is null");
        }
        
        if (!(geo instanceof AbstractFeature))
        {
            throw new Exception("AbstractFeature type expected");
        }
        
        
        try
        {
            // The key is recorded first and removed again if adding to the index fails, so
            // myNewObjects only holds features that the index accepted.
            myNewObjects.put(key.toString(), (AbstractFeature)geo);
            
            indexedSet.addFeature((AbstractFeature)geo);
            
            return true;
        }
        catch(Exception e)
        {
            myNewObjects.remove(key.toString());
            throw e;
        }
    }
    
    protected Hashtable<String, AbstractFeature> myDeleteObjects = new Hashtable<String, AbstractFeature>(); 
    protected EventListenerList listenerList = new EventListenerList();
    
    /**
     * performs undo (=rollback) 
     */
    public void undo(EditChangeEvent undoEvent) throws Exception
    {
        // The indexed set is rolled back first, then the local new and deleted maps are updated,
        // and listeners are told last. This lets listeners see a consistent state.
        indexedSet.undo(undoEvent);
    
        //for myNewObjects, myDeletedObjects
        String keyColumn = indexedSet.getDataSet().getKeyColumn();
        
        if (undoEvent.getEventType() == EditChangeEvent.NEW_EVENT)
        {
            AbstractFeature obj = (AbstractFeature) undoEvent.getCurrentObject();
            Object key = obj.getAttribute(keyColumn).getValue();
            myNewObjects.remove(key.toString());
            
            //remove the object from the selection
            List<GeoObject> currentSel = new Vector<GeoObject>(1);
            currentSel.add(obj);
            unselect(currentSel);
        }
        else if (undoEvent.getEventType() == EditChangeEvent.REMOVE_EVENT)
        {
            Object key = ((AbstractFeature)undoEvent.getOldObject()).getAttribute(keyColumn).getValue();
            myDeleteObjects.remove(key.toString());
        }
    
        fireStateChanged();
    }
    
    /**
     * redoes undo (=rollback) 
     */
    public void redo(EditChangeEvent undoEvent) throws Exception
    {
        // Redo mirrors undo: it puts the key back into the new or deleted map that undo removed it
        // from.
        indexedSet.redo(undoEvent);
        
        String keyColumn = indexedSet.getDataSet().getKeyColumn();
         
        if (undoEvent.getEventType() == EditChangeEvent.NEW_EVENT)
        {
            AbstractFeature obj = (AbstractFeature) undoEvent.getCurrentObject();
            Object key = obj.getAttribute(keyColumn).getValue();
            myNewObjects.put(key.toString(), obj);
        }
        else if (undoEvent.getEventType() == EditChangeEvent.REMOVE_EVENT)
        {
            AbstractFeature obj = (AbstractFeature)undoEvent.getOldObject();
            Object key = obj.getAttribute(keyColumn).getValue();
            myDeleteObjects.put(key.toString(), obj);
        }
        
        fireStateChanged();
    }
    
    /**
     * Returns true if the mapviewer image is to be used for rendering
     * @return true if mapviewer image is to be used for rendering
     */
    private boolean useMVRendering()
    {
        // MV rendering is used for layers not tagged as selection layer when either
        // the data window height reaches the live scale, or the layer is not
        // editable and PROPERTY_RENDER_MVNOTEDITING is true
        boolean rtn = false;
        // Any failure here, such as a missing data window or a livescale value that is not a
        // number, falls back to live rendering.
        try
        {
            String livescaleStr = getProperty(PROPERTY_LIVESCALE);
            String renderOnMVStr = getProperty(PROPERTY_RENDER_MVNOTEDITING);
            
            if (livescaleStr == null || renderOnMVStr == null)
                return false;
            
            // Layers tagged "selectionLayer" are always rendered live.
            if (!canvas.getLayerManager().getTags(this).contains("selectionLayer"))
            {
                // The default livescale is NaN. Any comparison with NaN is false, so by default
                // only the not-editable rule can switch to MapViewer rendering.
                if (canvas.getMapRegion().getDataWindow().getHeight() >= Double.parseDouble(livescaleStr) || (!isEditable() && Boolean.parseBoolean(renderOnMVStr)))
                {
                    rtn = true;
                }
            }
        }
        catch(Exception ex)
        {
        }
        return rtn;
    }
    
    /**
     * Re-renders the live image for the current data window.
     * @param e the map region event
     */
    public void mapRegionChanged(MapRegionEvent e)
    {
        // Nothing is rendered for a hidden layer or a zero-sized canvas; for example, a 0-wide
        // BufferedImage would throw.
        if (!isVisible())
        {
            return;
        }
        
        if (canvas == null || !canvas.isVisible() || canvas.getWidth() == 0 || canvas.getHeight() == 0)
        {
            return;
        }
        
        Rectangle2D dw = canvas.getMapRegion().getDataWindow();
        if (dw == null || dw.isEmpty())
            return;
        
        boolean useMVRendering = useMVRendering();
        Area area = new Area(dw);
        // true: reuse the previous image and render only the newly exposed area; a render thread
        // stopped part way leaves its area undrawn, so the whole window is then drawn again
        boolean reuseImage = !stopRenderThread();
        
        // Incremental render: when a previous window exists, only the part of the new window not
        // covered by it is redrawn. If the new window lies inside the old one (zoom in) or
        // contains it (zoom out) and the matching re-render flag is on, the whole window is
        // redrawn from scratch and the old pixels are not reused.
        if(reuseImage && lastDataWindow != null)
        {
            area.subtract(new Area(lastDataWindow));
            // The && binds tighter than ||, so each zoom case pairs with its own flag. Panning
            // gives a non-empty remainder that the new window does not contain, so only the
            // uncovered strip is rendered.
            if((area.isEmpty() && getRenderOnZoomIn())//zoom in
                || dw.contains(lastDataWindow) && getRenderOnZoomOut())//zoom out
            {
                area = new Area(dw);
                reuseImage = false;
            }
        }
        
        // This is stored before rendering starts, so the next call diffs against this window even
        // if the render thread for it has not finished.
        lastDataWindow = dw;
        
        Raster rastData = null;
        // The old pixels are taken before liveImg may be replaced by a resized image. Without this
        // copy they would be lost on a canvas resize.
        if(reuseImage && liveImg != null)
        {
            rastData = liveImg.getData();
        }
            
        if (liveImg == null
            || canvas.getWidth() != liveImg.getWidth()
            || canvas.getHeight() != liveImg.getHeight())
        {
            liveImg = new BufferedImage(canvas.getWidth(),
                                        canvas.getHeight(),
                                        BufferedImage.TYPE_INT_ARGB);
        }
            
        // Live data is requested only when the layer is not drawn from the MapViewer image.
        // Features arrive later through onDataReady, which paints them straight into liveImg.
        if (!useMVRendering && liveProducer != null)
        {
            liveProducer.loadData(dw, getSRID());
        }
    
        // liveImg is cleared to transparent, then the old raster is re-projected into it, and the
        // render thread repaints only the region in area. This order must hold, or the thread's
        // output would be wiped or overwritten.
        final Graphics2D g = liveImg.createGraphics();
        g.setBackground(new Color(0,0,0, 0)); // transparent color
        g.clearRect(0, 0, liveImg.getWidth(), liveImg.getHeight());
    
        //copy the previous image into the new view
        final AffineTransform tfm = canvas.getViewportTransform();
    
        if(reuseImage && rastData != null)
        {
            AffineTransform newXFM = null;
        
            // The mapping from old screen pixels to new ones is inverse(old view) followed by the
            // new view. For example, if the old view scaled by 2 and the new one scales by 4, the
            // old image is drawn at twice its size.
            if(lastViewXFM != null && !tfm.equals(lastViewXFM))
            {
                try
                {
                    newXFM = new AffineTransform(lastViewXFM.createInverse());
                    newXFM.preConcatenate(tfm);
                }
                catch(NoninvertibleTransformException ex)
                {
                }
            }
            // This is used when the view is unchanged or the old transform cannot be inverted. The
            // old image is simply centred; for example, a 800-wide canvas and a 600-wide raster
            // give an x offset of 100.
            if(newXFM == null)
            {
                newXFM = AffineTransform.getTranslateInstance((canvas.getWidth() - rastData.getWidth()) / 2, (canvas.getHeight() - rastData.getHeight()) / 2);
            }
            AffineTransformOp op = new AffineTransformOp(newXFM, AffineTransformOp.TYPE_BILINEAR);
            op.filter(rastData, liveImg.getRaster());
        }
        
        // A copy is stored so that later changes to the canvas transform object do not alter the
        // reference used for the next re-projection.
        lastViewXFM = new AffineTransform(tfm);
        
        // Each call starts a new thread, once the previous one has ended. Each thread
        // draws through its own Graphics2D on the shared liveImg.
        renderThread = new RenderThread(g, tfm, area);
        renderThread.start();
    }

    /**
     * Interrupts the render thread if it is still drawing and waits for it to end.
     * @return true if the render thread was still drawing
     */
    private boolean stopRenderThread()
    {
        if (renderThread == null || !renderThread.isAlive())
        {
            return false;
        }
        renderThread.interrupt();
        try
        {
            renderThread.join();
        }
        catch(InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public void onDataReady(DataProducer producer, List<AbstractFeature> features)
    {
        // Only batches from this layer's own live producer are accepted. Features are drawn with
        // the current viewport transform straight onto liveImg.
        if (producer == liveProducer)
        {
            Graphics2D g = liveImg.createGraphics();
            Style style = StyleFactory.createStyleFromXML(StyleModelUtils.getStyleModel(getProperty(PROPERTY_RENDERSTYLE)).toXMLString());
            
            for (AbstractFeature feature : features)
            {
                feature.setLayer(this);
                String key = feature.getKey().toString();
                
                //skip features removed or already present in the dataset
                if (!getDataSet().isRemovedFeature(key) && getDataSet().getFeature(key) == null)
                {
                    try
                    {
                        getIndexedDataSet().appendFeature(feature);
                        renderFeature(g, feature, canvas.getViewportTransform(), style);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            
            // Once fresh data has arrived, features inserted during the session are no longer
            // tracked as new.
            myNewObjects.clear();
        }
    }

    /**
     * Render the shape of a feature on the graphics
     * @param g the graphics
     * @param feature the feature to draw
     * @param newTfm the tfm to render in
     * @param style the style to use
     */
    protected abstract void renderFeature(Graphics2D g, AbstractFeature feature, AffineTransform newTfm, Style style);
    
    /**
     * Renders this layer.
     * @param g the graphics to draw on
     * @return the time spent rendering in milliseconds
     */
    public long render(Graphics2D g)
    {
        if(canvas == null)
        {
            return 0;
        }
        
        long start = System.currentTimeMillis();
        
        AffineTransform viewportTfm = canvas.getViewportTransform();
        boolean useMVRendering = useMVRendering();
        // Only one of the two images is drawn, depending on the same rule used when rendering, so
        // the two never overlap.
        if (mvImg != null && useMVRendering)
        {
            AffineTransform newXFM = null;
        
            // The cached image is re-projected to the current view until a fresh render replaces
            // it. This keeps pan and zoom responsive.
            if(mvLastViewXFM != null && !viewportTfm.equals(mvLastViewXFM))
            {
                try
                {
                    newXFM = new AffineTransform(mvLastViewXFM.createInverse());
                    newXFM.preConcatenate(viewportTfm);
                }
                catch(NoninvertibleTransformException ex)
                {
                }
            }
            if(newXFM == null)
            {
                newXFM = AffineTransform.getTranslateInstance((canvas.getWidth() - mvImg.getWidth()) / 2, (canvas.getHeight() - mvImg.getHeight()) / 2);
            }
            
            g.drawImage(mvImg, newXFM, null);
        }
        
        if (liveImg != null && !useMVRendering)
        {
            AffineTransform newXFM = null;
        
            if (lastViewXFM != null && !viewportTfm.equals(lastViewXFM))
            {
                try
                {
                    newXFM = new AffineTransform(lastViewXFM.createInverse());
                    newXFM.preConcatenate(viewportTfm);
                }
                catch(NoninvertibleTransformException ex)
                {
                }
            }
            if (newXFM == null)
            {
                newXFM = AffineTransform.getTranslateInstance((canvas.getWidth() - liveImg.getWidth()) / 2,
                                                              (canvas.getHeight() - liveImg.getHeight()) / 2);
            }
            
            g.drawImage(liveImg, newXFM, null);
        }
        
        if (numHovered() > 0)
        {
         
            // Only the first hovered object is drawn, and only when it belongs to this layer and
            // is not already selected. Selected objects get the animated outline instead.
            GeoObject hoverObj = getHover().get(0);
            if (hoverObj.getLayer() == this && !isSelected(hoverObj))
            {
                Drawable current = hoverObj.getDrawable(viewportTfm);
                while (current != null)
                {
                    Shape a = current.getShape();
                    Point2D p = current.getPoint();
                    if (a != null)
                    {
                        renderHoverShape(hoverObj, a, g, viewportTfm);
                    }
                    else if (p != null)
                    {
                        renderHoverPoint(p, g);
                    }
                    
                    // The label is drawn once per part of a multi-part drawable.
                    labelFeature(g, viewportTfm, (AbstractFeature)hoverObj);
                    
                    current = current.getNext();
                }
            }
        }
        
        // Selections on the layer tagged "targetLayer" use the magenta stroke; all other layers
        // use the yellow one.
        boolean isTarget = canvas.getLayerManager().getTags(this).contains("targetLayer");
        
        for (GeoObject obj : getSelection())
        {
            
            if(isTarget)
            {
                g.setColor(animatedStroke.getColor());
                g.setStroke(animatedStroke.getStroke());
            }
            else
            {
                g.setColor(nontargetAnimatedStroke.getColor());
                g.setStroke(nontargetAnimatedStroke.getStroke());
            }
            
            Drawable selDrawable = obj.getDrawable(viewportTfm);
            if (selDrawable != null)
            {
                selDrawable.draw(g);
            }
        }
        
        // Highlighted geometries are drawn with a red dashed stroke, 3 px wide, set up in the
        // constructor.
        if (highliteGeoms != null && highliteGeoms.length > 0)
        {
            g.setColor(highliteAnimatedStroke.getColor());
            g.setStroke(highliteAnimatedStroke.getStroke());

            for (int i = 0; i < highliteGeoms.length; i++)
            {
                Drawable selDrawable = Drawable.createDrawable(highliteGeoms[i], viewportTfm);
                if (selDrawable != null)
                {
                    selDrawable.draw(g);
                }
            }
        }
        
        //If we have a non-null loadingArea then paint a translucent stripey area so it looks ok
        Shape loadArea = null;
        //The loading area is not shown when MV rendering is used
        if (!useMVRendering && liveProducer != null && !liveProducer.getLoadingArea().isEmpty())
        {
            loadArea = viewportTfm.createTransformedShape(liveProducer.getLoadingArea());
        }
        
        if (loadArea != null)
        {
            Shape origClip = g.getClip();
            Composite origComp = g.getComposite();
            // SRC_ATOP at 35% tints only pixels that are already painted, so the stripes show over
            // features and not over transparent areas.
            Composite newComp = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.35f);
            Color fillCol = new Color(115, 115, 115);
            
            //draw border
            g.setComposite(newComp);
            g.setColor(fillCol);
            g.draw(loadArea);
            
            //and stripey fill
            g.setClip(loadArea);
            
            // The spacing must stay larger than the stripe width of 3, or the fill becomes solid.
            final int spacing = 6;
            for (int i=0; i<canvas.getWidth(); i+=spacing)
            {
                // Stripes are 3 px wide every 6 px. The shift by the animated stroke's phase makes
                // them move as update(time) advances.
                g.fillRect((int)(i + animatedStroke.getPhase()), 0, 3, canvas.getHeight());
            }

            //reset g
            g.setClip(origClip);
            g.setComposite(origComp);
        }

        
        return System.currentTimeMillis() - start;
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Implementation of Layer abstract methods.
    ///////////////////////////////////////////////////////////////////////
    
    protected abstract void doRealRendering();
    
    protected void labelFeature(Graphics2D g, AffineTransform tfm, AbstractFeature f)
    {
        String labelColumn = getProperty(PROPERTY_LABELCOLUMN);
        String labelStyleName = getProperty(PROPERTY_LABELSTYLE);
        
        if (labelColumn != null && labelStyleName != null)
        {
            Field labelColumnF = f.getAttribute(labelColumn);
            
            if (labelColumnF != null)
            {
                StyleText style = (StyleText)StyleFactory.createStyleFromXML(StyleModelUtils.getStyleModel(labelStyleName).toXMLString());
                // A drawable with zero width and height is treated as a point. Its label is offset
                // 5 px right and 12 px down so it does not cover the symbol.
                Rectangle2D rect = f.getDrawable(tfm).getBounds2D();
                Point2D labelCoord = new Point2D.Double(rect.getCenterX(), rect.getCenterY());     
        
                //For points, the label is placed with a [5 12] offset from (x,y)
                if (rect.getWidth() == 0.0 && rect.getHeight() == 0.0)
                {
                    labelCoord.setLocation(labelCoord.getX() + 5.0, labelCoord.getY() + 12.0);
                }

                try
                {
                    if (labelCoord != null)
                    {
                        style.apply(g,
                                    (float)labelCoord.getX(),
                                    (float)labelCoord.getY(),
                                    labelColumnF.getValue().toString(),
                                    null);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    protected abstract void renderHoverShape(GeoObject hover, Shape shape, Graphics2D g, AffineTransform tfm);
    
    protected void renderHoverPoint(Point2D point, Graphics2D g)
    {
        Color oldColor = g.getColor();
        g.setColor(hoverColor);
        // A 13 px circle centred on the point; the offset of 6.5 is half of the 13 px diameter.
        g.fillOval((int)(point.getX()-6.5), (int)(point.getY()-6.5), 13, 13);
        g.setColor(oldColor);
    }
    
    public void addEditChangeListener(EditChangeListener l)
    {
        listenerList.add(EditChangeListener.class, l);
    }
    
    public void removeEditChangeListener(EditChangeListener l)
    {
        listenerList.remove(EditChangeListener.class, l);
    }
    
    //@see EditChangeSource
    protected void fireStateChanged()
    {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent e = null;
        // EventListenerList stores pairs of class and listener, so the loop steps by 2 and goes
        // backwards to notify the last-added listener first. The event is built lazily, only once.
        for (int i = listeners.length-2; i >= 0; i -= 2)
        {
            if (listeners[i] == EditChangeListener.class)
            {
                if (e == null)
                {
                    e = new ChangeEvent(this);
                }
                ((EditChangeListener)listeners[i+1]).editStateChanged(e);
            }
        }
    }
    
    public AbstractFeature[] getCurrentDeletedFeatures()
    {
        // This returns null, not an empty array, when nothing is deleted.
        if(myDeleteObjects.size() == 0)
            return null;
        
        ArrayList features = new ArrayList();
        Enumeration en = myDeleteObjects.elements();
        while(en.hasMoreElements())
        {
            features.add((AbstractFeature) en.nextElement());
        }
        // The array order follows Hashtable enumeration, not the order of deletion.
        return (AbstractFeature[])features.toArray(new AbstractFeature[features.size()]);
    }
   
    public void setToUpdate()
    {
        mapRegionChanged(null);
    }
    
    /**
     * Applies an AffineTransformation to the given GeoObjects.
     * @param objects the array of features be transformated
     * @param tfm the AffineTransformation to be applied on
     */
    public abstract int transformFeatures(GeoObject[] objects, AffineTransform tfm) throws Exception;
    
    ///////////////////////////////////////////////////////////////////////
    // Implementation of SelectableLayer interface
    ///////////////////////////////////////////////////////////////////////
    

    /** the selection manager used with the layer */
    protected DefaultSelectionManager selectionManager = new DefaultSelectionManager<AbstractFeature>(this);
    
    /** the hover geoobject */
    protected DefaultSelectionManager hoverManager = new DefaultSelectionManager<AbstractFeature>(this);
    
    /**
     * Returns true if object is selected.
     * @param obj the object in question
     * @return true if object is selected
     */
    public boolean isSelected(GeoObject obj)
    {
        return selectionManager.isSelected(obj);
    }
    
    /**
     * Clears the current selection.
     */    
    public boolean clearSelection()
    {
        return selectionManager.clear();
    }
    
    public int numSelected()
    {
        return selectionManager.size();
    }
    
    // get a list of geoobjects
    public List<GeoObject> getSelection()
    {
        return selectionManager.getSelection();
    }
    
    //returns the selection for the given geoobject
    public List<GeoObject> getSelection(GeoObject obj)
    {
        return selectionManager.getSelection(obj);
    }
    
    //sets list of geoobjects
    public boolean setSelection(List<GeoObject> objs)
    {
        return selectionManager.setSelection(objs);
    }
    
    //adds geoobjects to the selection
    public boolean select(List<GeoObject> obj)
    {
        return selectionManager.select(obj);
    }
    
    //removes geoobjects from the selection
    public boolean unselect(List<GeoObject> obj)
    {
        return selectionManager.unselect(obj);
    }
    
    //listener for selection change
    public void addSelectionListener(SelectionListener listener)
    {
        selectionManager.addSelectionListener(listener);
    }
    
    public void removeSelectionListener(SelectionListener listener)
    {
        selectionManager.removeSelectionListener(listener);
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Implementation of HoverableLayer interface.
    ///////////////////////////////////////////////////////////////////////
	
    public boolean setHover(List<GeoObject> h)
    {
        return hoverManager.setSelection(h);
    }
    
    public boolean clearHover()
    {
        return hoverManager.clear();
    }
       
    public List<GeoObject> getHover()
    {
        return hoverManager.getSelection();
    }

    // if given obj is not hovered, false is returned. Otherwise true
    public boolean isHover(GeoObject obj)
    {
        return hoverManager.isSelected(obj);
    }
    
    public int numHovered()
    {
        return hoverManager.size();
    }

    ///////////////////////////////////////////////////////////////////////
    // Implementation of ChangeListener interface.
    ///////////////////////////////////////////////////////////////////////
    
    // called on undo manager changes and layer manager events
    public void stateChanged(ChangeEvent e)
    {
        // An undo manager change re-renders the whole layer; layer manager events are filtered by
        // type.
        if (e.getSource() instanceof UndoManager)
        {
            setToUpdate();
        }
    	else if (e instanceof LayerManagerEvent)
        {
            LayerManagerEvent lme = (LayerManagerEvent)e;
            // Event types 3 and 4 from the layer manager trigger a re-render, but only when the
            // affected layer carries the "selectionLayer" tag.
            if (lme.getType() == LayerManagerEvent.LAYER_UNTAGGED || lme.getType() == LayerManagerEvent.LAYER_TAGGED)
            {
                if (lme.getTags().contains("selectionLayer"))
                {
                    mapRegionChanged(null);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Accessor methods
    ///////////////////////////////////////////////////////////////////////
    public AbstractDataSource getDataSource()
    {
        return dataSource;
    }
    
    public void setDataSource(AbstractDataSource dataSource)
    {
        this.dataSource = dataSource;
    }
    
    private boolean loadingProps = false;
    
    /**
     * load layer metadata
     */
    protected void loadMetadata()
    {
        try
        {
            getDataSet().loadMetaData(dataSource.getDataAccessObject());
        }
        catch(oracle.spatial.network.nfe.vis.maps.model.MDSException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the geometries to use in highlight animation
     * @param geoms an array of geometries
     */
    public void setHighliteGeometries(JGeometry[] geoms)
    {
        highliteGeoms = geoms;
    }
}
