package oracle.spatial.network.nfe.vis.mapcanvas.behavior;

import java.util.Collection;

import oracle.spatial.network.nfe.model.feature.NFEFeature;

/**
 * Layer whose features can be selected by feature id, adding to the current selection or replacing
 * it.
 */
public interface FeatureSelectableLayer extends BehavioralLayer {

    /**
     * Selects given features from layer. Previously selected features are NOT cleared from selection.
     *
     * @param featureIds collection of features to be selected
     */
    public void selectFeatures(Collection<Long> featureIds);

    /**
     * Sets given features as selected. Previous selection of features is cleared.
     *
     * @param featureIds collection of features to be selected. If null all features are selected.
     */
    public void setFeatureSelection(Collection<Long> featureIds);

    /**
     * Gets collection of all currently selected features.
     *
     * @return collection of all currently selected features
     */
    public Collection<NFEFeature> getSelectedFeatures();
}
