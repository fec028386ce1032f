package oracle.spatial.network.nfe.model;

import java.awt.geom.Area;
import java.util.Collection;

import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.edit.NFEEditionManager;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.event.NFEEventDispatcher;
import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.rule.NFERulesModel;
import oracle.spatial.network.nfe.model.spatial.NFESpatialModel;

/**
 * The NFEModel interface is the main interface of the NFE model and defines the
 * API to access/update the model.
 */
public interface NFEModel {

    /**
     * Replaces the metadata object wholesale; the interface defines no merge with an earlier
     * value.
     */
    public void setMetadata(NFEModelMetadata modelMetadata);

    public NFEModelMetadata getMetadata();

    public long getId();

    public String getName();

    public NFEEditionMode getEditionMode();

    public NFEGeometryDescriptor getGeometryDescriptor();

    public void setWorkspaceInfo(NFEWorkspaceInfo workspaceInfo);

    public NFEWorkspaceInfo getWorkspaceInfo();
    
    public void setModelObjectFactory(NFEModelObjectFactory factory);
    
    public NFEModelObjectFactory getModelObjectFactory();
    
    public void setIdManager(NFEIdManager idManager);
    
    public NFEIdManager getIdManager();
    
    public NFEIOServiceProvider getServiceProvider();

    public void setServiceProvider(NFEIOServiceProvider serviceProvider);

    public void setNetwork(NFENetwork network);

    public NFENetwork getNetwork();

    public void addFeatureLayer(NFEFeatureLayer featureLayer);

    /**
     * Each layer added through addFeatureLayer can be found again by its numeric id or by its
     * name.
     */
    public Collection<NFEFeatureLayer> getFeatureLayers();

    public NFEFeatureLayer getFeatureLayer(long layerId);

    public NFEFeatureLayer getFeatureLayer(String layerName);

    /**
     * Returns the removed layer, so a caller can still inspect or re-add it after removal.
     */
    public NFEFeatureLayer removeFeatureLayer(long layerId);

    /**
     * The loaded area is kept as one java.awt.geom.Area, so the region already read from storage
     * can be tested with plain shape operations.
     */
    public Area getLoadedArea();

    /**
     * Meant to grow the loaded region by the given area rather than replace it; a caller that
     * wants to shrink it has no matching method here.
     */
    public void addLoadedArea(Area newArea);

    /**
     * This method retrieves all the <code>NFEFeatureElement</code> that are
     * related to the given <code>NFENetworkElement</code>.
     *
     * @param networkElement the network element
     * @return the collection of <code>NFEFeatureElement</code>.
     */
    public Collection<NFEFeatureElement> getFeatureElementsOnNetworkElement(NFENetworkElement networkElement);

    /**
     * This method retrieves all the <code>NFEFeatureElement</code> that are
     * related to the given <code>NFENetworkElement</code> and of a specific
     * type.
     *
     * @param networkElement the network element
     * @param geometryType the type of the element geometry
     * @return the collection of <code>NFEFeatureElement</code>.
     */
    public Collection<NFEFeatureElement> getFeatureElementsOnNetworkElement(
            NFENetworkElement networkElement,
            int geometryType);

    /**
     * Counts the feature elements related to the given network element, without building the
     * collection.
     */
    public int getFeatureElementsCount(NFENetworkElement networkElement);

    /**
     * Returns whole features rather than feature elements, so one feature with several elements on
     * the same network element is one result.
     */
    public Collection<NFEFeature> getFeaturesOnNetworkElement(NFENetworkElement networkElement);

    public void setEditionManager(NFEEditionManager editionManager);

    public NFEEditionManager getEditionManager();
    
    public void setEventDispatcher(NFEEventDispatcher<NFEModelListener> dispatcher);
    
    public NFEEventDispatcher<NFEModelListener> getDispatcher();
    
    /**
     * The analysis layer is held apart from the layers returned by getFeatureLayers.
     */
    public NFEFeatureLayer getAnalysisLayer();
    
    public void setAnalysisLayer(NFEFeatureLayer analysisLayer);

    public void addModelListener(NFEModelListener listener);

    public void removeModelListener(NFEModelListener listener);
    
    public NFESpatialModel getSpatialModel();
    
    public NFEManipulator getManipulator();

    public NFERulesModel getRulesModel();
    
}
