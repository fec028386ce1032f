/*
 * Builds a Swing panel that edits one loaded network model on a map canvas. The constructor stacks
 * the canvas layers: the background, the network and feature renderers, the saved-path renderers,
 * then the overhead widgets. It frames the loaded area and fills a tool bar whose buttons swap a
 * single active tool layer on the canvas through the shared tool field. The feature class combo
 * pushes its choice into both add tools, and picking the add element tool also pulls the class
 * from a selected feature. The main method connects from the command-line arguments, loads the
 * model with its analysis layer and content, then shows the editor in a frame on the event thread.
 */
package oracle.spatial.network.nfe.vis.mapcanvas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.geom.Rectangle2D;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.DbConnectionData;
import oracle.spatial.network.nfe.io.jdbc.JdbcDataSource;
import oracle.spatial.network.nfe.io.jdbc.service.JDBCIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.behavior.FeatureSelectableLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFEManipulableFeatureLayerRenderer;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFENetworkRenderer;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFEPathRenderer;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFEProgressIndicatorLayer;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFEAddFeatureElementTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFEAddFeatureTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFEBoxSelectionTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFEEditVertexTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFEFeatureElementSelectionTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFEFeatureSelectionTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFEManipulateTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFENetElementSelectionTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFESelectionTool;
import oracle.spatial.network.nfe.vis.mapcanvas.tool.NFETool;
import oracle.spatial.network.nfe.vis.maps.MapConstants;
import oracle.spatial.network.nfe.vis.maps.core.Layer;
import oracle.spatial.network.nfe.vis.maps.core.MapCanvas;
import oracle.spatial.network.nfe.vis.maps.layer.ui.MapNavLayer;
import oracle.spatial.network.nfe.vis.maps.layer.ui.PointerLocationLayer;
import oracle.spatial.network.nfe.vis.maps.layer.ui.ScaleBarLayer;
import oracle.spatial.network.nfe.vis.maps.layer.ui.SimpleBGLayer;

/**
 * The editor: a map canvas showing a model (its network, feature layers and saved paths) with a
 * tool bar of the editing tools, the feature class the add tools create, Undo, Redo and Save.
 * Started with the arguments host port SID user password model.
 */
public class NFEEditor extends JPanel
{
    /**
     * The model every layer, tool and the Save button work on; its geometry descriptor gives the
     * canvas SRS and each layer's SRID.
     */
    private final NFEModel model;

    /**
     * Fixed for the panel's life; it goes into the center of the layout at the end of the
     * constructor, after every layer is in its layer manager.
     */
    private final MapCanvas canvas = new MapCanvas();

    /** The tool on the canvas. */
    private NFETool tool = null;

    /**
     * Package visible; the buttons and the combo appear in the order the constructor adds them.
     */
    final JToolBar toolBar = new JToolBar();

    /**
     * Lists every feature class of every feature layer, layer by layer, in the order the model
     * returns them.
     */
    final JComboBox<NFEFeatureClass> featureClasses = new JComboBox<NFEFeatureClass>();

    /**
     * Opens the model on the map; its content should be loaded.
     *
     * @param model The model to edit.
     */
    public NFEEditor(NFEModel model)
    {
        super(new BorderLayout());
        this.model = model;
        // The SRS is set on the map region before any layer is added, and addLayer then gives each
        // layer the model's SRID.
        canvas.getMapRegion().setSRS(model.getGeometryDescriptor().getSrs());

        // layers, from the background up; the network elements are edited only in a model whose
        // network is made from its features
        addLayer(new SimpleBGLayer(canvas), MapConstants.POSITION_BACKGROUND_LAYERS,
            MapConstants.TAG_BACKGROUND_LAYER);
        // The network renderer is created first so that each feature layer renderer below can be
        // registered with it as well as added as a layer of its own.
        NFENetworkRenderer network = new NFENetworkRenderer(canvas, model);
        addLayer(network, MapConstants.POSITION_DATA_LAYERS, NFEMapCanvasConstants.TAG_NETWORK_LAYER,
            MapConstants.TAG_DATA_LAYER);
        if(model.getEditionMode() == NFEEditionMode.FEATURES_FROM_SCRATCH)
        {
            canvas.getLayerManager().tag(network, new String[] {NFEMapCanvasConstants.TAG_MANIPULABLE_LAYER,
                NFEMapCanvasConstants.TAG_VERTEXEDITABLE_LAYER});
        }
        for(NFEFeatureLayer featureLayer : model.getFeatureLayers())
        {
            NFEManipulableFeatureLayerRenderer renderer =
                new NFEManipulableFeatureLayerRenderer(canvas, model, featureLayer.getId());
            network.addFeatureLayerRenderer(renderer);
            // Each feature layer renderer sits at the feature layer position and is always tagged
            // manipulable, unlike the network, which gets that tag only in the
            // features-from-scratch mode.
            addLayer(renderer, NFEMapCanvasConstants.POSITION_FEATURE_LAYER, NFEMapCanvasConstants.TAG_FEATURE_LAYER,
                NFEMapCanvasConstants.TAG_MANIPULABLE_LAYER, MapConstants.TAG_DATA_LAYER);
            for(NFEFeatureClass featureClass : featureLayer.getFeatureClasses())
            {
                featureClasses.addItem(featureClass);
            }
        }
        // A model loaded without analysis has no analysis layer, so no path renderers are added;
        // load below enables analysis before the editor is built, which gives one renderer per
        // saved path.
        if(model.getAnalysisLayer() != null)
        {
            for(NFEFeature path : model.getAnalysisLayer().getFeatures())
            {
                addLayer(new NFEPathRenderer(canvas, model, path.getId()), NFEMapCanvasConstants.POSITION_FEATURE_LAYER,
                    NFEMapCanvasConstants.TAG_PATH_LAYER, MapConstants.TAG_DATA_LAYER);
            }
        }
        addLayer(new NFEProgressIndicatorLayer(canvas), MapConstants.POSITION_OVERHEAD_LAYERS,
            MapConstants.TAG_PROGRESS_LAYER);
        addLayer(new MapNavLayer(canvas), MapConstants.POSITION_OVERHEAD_LAYERS,
            MapConstants.TAG_MAPNAVIGATION_LAYER);
        addLayer(new ScaleBarLayer(canvas), MapConstants.POSITION_OVERHEAD_LAYERS, MapConstants.TAG_SCALEBAR_LAYER);
        addLayer(new PointerLocationLayer(canvas), MapConstants.POSITION_OVERHEAD_LAYERS,
            MapConstants.TAG_POINTERLOCATION_LAYER);

        // the loaded extent, with a margin
        Rectangle2D extent = model.getLoadedArea().getBounds2D();
        // An empty loaded area leaves the data window as the canvas has it.
        if(!extent.isEmpty())
        {
            // Putting the corner a tenth of the size past the maximum widens the rectangle by a
            // tenth on each side: x from 0 to 100 has its center at 50 and its corner at 110, so
            // the frame runs from -10 to 110.
            extent.setFrameFromCenter(extent.getCenterX(), extent.getCenterY(),
                extent.getMaxX() + extent.getWidth() / 10, extent.getMaxY() + extent.getHeight() / 10);
            canvas.getMapRegion().setDataWindow(extent);
        }

        // tools; the vertex and manipulate tools work on the element selected by clicking
        final NFEAddFeatureTool addFeature = new NFEAddFeatureTool(canvas, model);
        final NFEAddFeatureElementTool addElement = new NFEAddFeatureElementTool(canvas, model);
        addElement.setHoverLayer(network);
        NFEFeatureElementSelectionTool elementSelection = new NFEFeatureElementSelectionTool(canvas, model);
        addTool("Select features", new NFEFeatureSelectionTool(canvas, model));
        addTool("Select elements", elementSelection);
        addTool("Select network", new NFENetElementSelectionTool(canvas, model));
        addTool("Box select", new NFEBoxSelectionTool(canvas, model));
        addTool("Add feature", addFeature);
        addTool("Add element", addElement);
        // Edit vertex and Move each get a new element selection tool of their own, separate
        // instances from the one behind the Select elements button.
        addTool("Edit vertex", new NFEEditVertexTool(canvas, model, new NFEFeatureElementSelectionTool(canvas, model)));
        addTool("Move", new NFEManipulateTool(canvas, model, new NFEFeatureElementSelectionTool(canvas, model)));
        toolBar.addSeparator();
        featureClasses.setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focused)
            {
                // Shows each class by its name; a null value renders as blank text.
                return super.getListCellRendererComponent(list,
                    value == null ? null : ((NFEFeatureClass)value).getName(), index, selected, focused);
            }
        });
        // Runs on every selection change, including the programmatic ones below and in addTool,
        // keeping both add tools on the shown class; a null selection leaves them unchanged.
        featureClasses.addActionListener(e -> {
            NFEFeatureClass featureClass = (NFEFeatureClass)featureClasses.getSelectedItem();
            if(featureClass != null)
            {
                addFeature.setFeatureClass(featureClass);
                addElement.setFeatureClass(featureClass);
            }
        });
        // Selecting the first class fires the listener once, so the add tools have a class from
        // the start; with no classes the index is -1 and they get none here.
        featureClasses.setSelectedIndex(featureClasses.getItemCount() > 0 ? 0 : -1);
        featureClasses.setFocusable(false);
        toolBar.add(featureClasses);
        toolBar.addSeparator();
        // Undo and Redo ask the canvas undo manager first, so a click with nothing to undo or redo
        // does nothing.
        addButton("Undo", () -> {
            if(canvas.getUndoManager().canUndo())
                canvas.getUndoManager().undo();
        });
        addButton("Redo", () -> {
            if(canvas.getUndoManager().canRedo())
                canvas.getUndoManager().redo();
        });
        addButton("Save", () -> {
            try
            {
                // Saves through the model's own service provider; an I/O failure is shown in an
                // error dialog with its message.
                model.getServiceProvider().getFeatureService().saveModelContent();
            }
            catch(NFEIOException ex)
            {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
            }
        });
        // Like the buttons and the combo, the bar does not take focus, which leaves keyboard input
        // to the canvas.
        toolBar.setFocusable(false);
        add(toolBar, BorderLayout.NORTH);
        add(canvas, BorderLayout.CENTER);
    }

    public MapCanvas getCanvas()
    {
        return canvas;
    }

    /** Adds a layer in the model's SRID at a position, with its tags. */
    private void addLayer(Layer layer, Integer position, String... tags)
    {
        // The SRID is set before the layer is added and tagged, in that order for every layer,
        // tool layers included.
        layer.setSRID(model.getGeometryDescriptor().getSrid());
        canvas.getLayerManager().add(layer, position);
        canvas.getLayerManager().tag(layer, tags);
    }

    /** Adds a button that puts the tool on the canvas in place of the current one. */
    private void addTool(String name, final NFETool newTool)
    {
        addButton(name, () -> {
            // The tool is null only on the first click; otherwise the old tool is cleared unless
            // it is a selection tool, then taken off the canvas before the new one goes on, so at
            // most one tool layer is on the canvas at a time.
            if(tool != null)
            {
                // a selection tool's clear drops the selection, which the next tool works on
                if(!(tool instanceof NFESelectionTool))
                    tool.clear();
                canvas.getLayerManager().remove(tool);
            }
            tool = newTool;
            // the add element tool adds to the feature selected, if any, an element of its class
            if(tool instanceof NFEAddFeatureElementTool)
            {
                NFEFeature target = null;
                // Walks every layer tagged as a feature layer and keeps the last selected feature
                // it meets, so with several selected the one found last wins; with none selected
                // the target stays null.
                for(Layer layer : canvas.getLayerManager().filterSetByTags(
                    new String[] {NFEMapCanvasConstants.TAG_FEATURE_LAYER}))
                {
                    for(NFEFeature feature : ((FeatureSelectableLayer)layer).getSelectedFeatures())
                    {
                        target = feature;
                    }
                }
                ((NFEAddFeatureElementTool)tool).setTargetFeature(target);
                if(target != null)
                {
                    // Selecting the target's class in the combo fires its listener, which moves
                    // the add feature tool to that class as well.
                    featureClasses.setSelectedItem(target.getFeatureClass());
                }
            }
            // The new tool is itself a canvas layer, placed over the data layers and tagged as the
            // tool layer.
            addLayer(tool, MapConstants.POSITION_OVERDATA_LAYERS, MapConstants.TAG_TOOL_LAYER);
        });
    }

    private void addButton(String name, Runnable action)
    {
        JButton button = new JButton(name);
        button.setFocusable(false);
        // After the action the canvas takes focus back, and the button itself is never focusable,
        // so keyboard input reaches the canvas after every click.
        button.addActionListener(e -> {
            action.run();
            canvas.requestFocusInWindow();
        });
        toolBar.add(button);
    }

    public static void main(String[] args) throws Exception
    {
        // Loading runs on the calling thread before any frame exists; only building the frame is
        // queued on the event thread. With fewer than six arguments an
        // ArrayIndexOutOfBoundsException ends the program, from connect or from the model name
        // here.
        final NFEModel model = load(connect(args), args[5]);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(model.getName());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(new NFEEditor(model));
            frame.setSize(1200, 800);
            frame.setVisible(true);
        });
    }

    /** A service provider on the database named by the arguments: host, port, SID, user, password. */
    public static JDBCIOServiceProvider connect(String[] args) throws Exception
    {
        // Arguments 0 to 4 fill the connection data in order, the port passed on as its string;
        // the data source is initialized before it is set on the provider.
        DbConnectionData data = new DbConnectionData();
        data.setHost(args[0]);
        data.setPort(args[1]);
        data.setSid(args[2]);
        data.setUserName(args[3]);
        data.setPassword(args[4]);
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setConnectionData(data);
        dataSource.initDatasource();
        JDBCIOServiceProvider provider = new JDBCIOServiceProvider();
        provider.setDataSource(dataSource);
        return provider;
    }

    /** Loads a model through the provider, with its saved paths and its content. */
    static NFEModel load(NFEIOServiceProvider provider, String modelName) throws NFEIOException
    {
        // The provider is given the loaded model before analysis is enabled and content loaded,
        // the same order the tests use after each reload; enabling analysis gives the model the
        // path layer the editor draws saved paths from.
        NFEModel model = provider.getModelService().loadModel(modelName);
        provider.setModel(model);
        provider.getModelService().enableAnalysisInModel();
        provider.getFeatureService().loadFeatureLayersContent(null, null);
        return model;
    }
}
