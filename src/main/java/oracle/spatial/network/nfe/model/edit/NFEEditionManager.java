/*
 * Listens to network model events and records each added, removed or changed node, link, feature,
 * feature element, rule instance and rule instance relation in an NFEChangesKeeper, then tells
 * registered ChangeListeners that the pending change set has moved. Each handler picks its branch
 * from the runtime type of the event's object, and it skips features and feature elements whose
 * feature class shape is PATH. Each handler ends with fireStateChange, so listeners hear one
 * notification per event even when nothing was recorded. The keeper is created once in the
 * constructor and is also returned by getChangesKeeper, so edits made on it directly raise no
 * notification.
 */
package oracle.spatial.network.nfe.model.edit;

import java.util.Collection;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import oracle.spatial.network.nfe.model.event.NFEModelListener;
import oracle.spatial.network.nfe.model.event.NFEModelObjectEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectPropertyChangedEvent;
import oracle.spatial.network.nfe.model.event.NFEModelObjectsEvent;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;

public class NFEEditionManager implements NFEModelListener{
        
    /**
     * Single change store for this manager; the constructor replaces the null initializer, and
     * every handler, canSave and clearChanges go through it.
     */
    private NFEChangesKeeper changesKeeper = null;
    /**
     * Holds only ChangeListener entries, added and removed through addChangeListener and
     * removeChangeListener, and read by fireStateChange.
     */
    private EventListenerList listenerList;
    
    /**
     * Empties the keeper and then notifies listeners, so anything that queried canSave earlier is
     * told the answer may have changed.
     */
    public void clearChanges(){
        changesKeeper.clearChanges();
        fireStateChange();
    }
    
    public NFEEditionManager(){
        changesKeeper = new NFEChangesKeeper();  
        listenerList = new EventListenerList();
    }

    public NFEChangesKeeper getChangesKeeper() {
        return changesKeeper;
    }
    
    public boolean canSave(){
        return changesKeeper.canSave();
    }
    
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }   
    
    /**
     * Delivers one shared ChangeEvent, whose source is this manager, to every registered
     * ChangeListener; with no listeners registered, no event object is created.
     */
    private void fireStateChange() {
        Object[] listeners = listenerList.getListenerList();
        // Each listener occupies two elements - the first is the listener class
        // and the second is the listener instance
        ChangeEvent changeEvent = null;    
        // The Swing listener array stores class/instance pairs, so stepping back by 2 from
        // length-2 visits each class slot; walking backwards notifies the most recently added
        // listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] ==ChangeListener.class) {
               // Initialize ChangeEvent instance
               changeEvent = (changeEvent == null) ? new ChangeEvent(this) : changeEvent;
               // Fire state change
               ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);             
            }
        }
    }
    
    /**
     * Records one newly added model object; rule instances and features also bring their contained
     * relations or elements into the keeper in the same call.
     */
    @Override
    public void modelObjectAdded(NFEModelObjectEvent event) {
        Object object = event.getModelObject();
        if (object instanceof NFENode) {
            changesKeeper.nodeAdded((NFENode)object);
        }
        else if (object instanceof NFELink) {
            changesKeeper.linkAdded((NFELink)object);
        }
        else if (object instanceof NFEFeature) {
            NFEFeature feature = (NFEFeature)object;
            // Features of a PATH-shaped class are left out of the change set entirely, together
            // with their elements.
            if (NFEFeatureShape.PATH != feature.getFeatureClass().getShape()) {
                changesKeeper.featureAdded(feature);
                // A feature's existing elements are recorded right after the feature itself, so an
                // added feature and its elements land in the change set in one step.
                for (NFEFeatureElement featureElement : feature.getFeatureElements()) {
                    changesKeeper.featureElementAdded(featureElement);
                }
            }
        }
        else if (object instanceof NFEFeatureElement) {
            NFEFeatureElement featureElement = (NFEFeatureElement)object;
            if (NFEFeatureShape.PATH != featureElement.getFeature().getFeatureClass().getShape()) {
                changesKeeper.featureElementAdded(featureElement);
            }
        }
        else if (object instanceof NFERuleInstance) {
            NFERuleInstance ruleInstance = (NFERuleInstance)object;
            changesKeeper.ruleInstanceAdded(ruleInstance);
            
            Collection<NFERuleInstanceRelation> relations = ruleInstance.getRelations();
            // A rule instance may have a null or empty relation collection; both cases record just
            // the instance.
            if (null != relations && !relations.isEmpty()) {
                for (NFERuleInstanceRelation ruleInstanceRelation : relations) {
                    changesKeeper.ruleInstanceRelAdded(ruleInstanceRelation);
                }
            }
        }
        else if (object instanceof NFERuleInstanceRelation) {
            NFERuleInstanceRelation ruleInstanceRelation = (NFERuleInstanceRelation)object;
            changesKeeper.ruleInstanceRelAdded(ruleInstanceRelation);
        }

        // Fires even when the object matched no branch or was skipped as PATH-shaped.
        fireStateChange();
    }

    /**
     * Bulk variant that handles only nodes, links, features and feature elements; rule instances
     * and relations in the collection are ignored, and a feature's elements are recorded only if
     * they appear in the collection themselves.
     */
    @Override
    public void modelObjectsAdded(NFEModelObjectsEvent event) {        
        for (Object object : event.getModelObjects()) {
            if (object instanceof NFENode) {
                changesKeeper.nodeAdded((NFENode)object);
            }
            else if (object instanceof NFELink) {
                changesKeeper.linkAdded((NFELink)object);
            }
            else if (object instanceof NFEFeature) {
                NFEFeature feature = (NFEFeature)object;
                if (NFEFeatureShape.PATH != feature.getFeatureClass().getShape()) {
                    changesKeeper.featureAdded(feature);
                }
            }
            else if (object instanceof NFEFeatureElement) {
                NFEFeatureElement featureElement = (NFEFeatureElement)object;
                if (NFEFeatureShape.PATH != featureElement.getFeature().getFeatureClass().getShape()) {
                    changesKeeper.featureElementAdded(featureElement);
                }
            }
        }
        // One notification for the whole batch rather than one per object.
        fireStateChange();
    }

    /**
     * Records removal of one model object; a removed feature is recorded alone, while a removed
     * rule instance also records removal of each of its relations.
     */
    @Override
    public void modelObjectRemoved(NFEModelObjectEvent event) {
        Object object = event.getModelObject();
        if (object instanceof NFENode) {
            changesKeeper.nodeDeleted((NFENode)object);
        }
        else if (object instanceof NFELink) {
            changesKeeper.linkDeleted((NFELink)object);
        }
        else if (object instanceof NFEFeature) {
            NFEFeature feature = (NFEFeature)object;
            if (NFEFeatureShape.PATH != feature.getFeatureClass().getShape()) {
                changesKeeper.featureDeleted(feature);
            }
        }
        else if (object instanceof NFEFeatureElement) {
            NFEFeatureElement featureElement = (NFEFeatureElement)object;
            if (NFEFeatureShape.PATH != featureElement.getFeature().getFeatureClass().getShape()) {
                changesKeeper.featureElementDeleted(featureElement);
            }
        }
        else if (object instanceof NFERuleInstance) {
            NFERuleInstance ruleInstance = (NFERuleInstance)object;
            changesKeeper.ruleInstanceRemoved(ruleInstance);
            
            // Relations are read from the instance after the instance removal was recorded, so
            // they must still be attached to the removed instance.
            Collection<NFERuleInstanceRelation> relations = ruleInstance.getRelations();
            if (null != relations && !relations.isEmpty()) {
                for (NFERuleInstanceRelation ruleInstanceRelation : relations) {
                    changesKeeper.ruleInstanceRelRemoved(ruleInstanceRelation);
                }
            }
        }
        else if (object instanceof NFERuleInstanceRelation) {
            NFERuleInstanceRelation ruleInstanceRelation = (NFERuleInstanceRelation)object;
            changesKeeper.ruleInstanceRelRemoved(ruleInstanceRelation);
        }
    
        fireStateChange();
    }

    /**
     * Bulk removal with the same four-type limit as modelObjectsAdded; rule instances and
     * relations in the batch are not recorded.
     */
    @Override
    public void modelObjectsRemoved(NFEModelObjectsEvent event) {
        for (Object object : event.getModelObjects()) {
            if (object instanceof NFENode) {
                changesKeeper.nodeDeleted((NFENode)object);
            }
            else if (object instanceof NFELink) {
                changesKeeper.linkDeleted((NFELink)object);
            }
            else if (object instanceof NFEFeature) {
                NFEFeature feature = (NFEFeature)object;
                if (NFEFeatureShape.PATH != feature.getFeatureClass().getShape()) {
                    changesKeeper.featureDeleted(feature);
                }
            }
            else if (object instanceof NFEFeatureElement) {
                NFEFeatureElement featureElement = (NFEFeatureElement)object;
                if (NFEFeatureShape.PATH != featureElement.getFeature().getFeatureClass().getShape()) {
                    changesKeeper.featureElementDeleted(featureElement);
                }
            }
        }

        fireStateChange();
    }

    /**
     * Records property changes only for nodes, links and non-PATH features and feature elements;
     * changes on rule instances or relations reach the keeper only as the final state-change
     * notification.
     */
    @Override
    public void modelObjectPropertyChanged(NFEModelObjectPropertyChangedEvent event) {
        Object object = event.getModelObject();
        if (object instanceof NFENode) {
            changesKeeper.nodeModified((NFENode)object);
        }
        else if (object instanceof NFELink) {
            changesKeeper.linkModified((NFELink)object);
        }
        else if (object instanceof NFEFeature) {
            NFEFeature feature = (NFEFeature)object;
            if (NFEFeatureShape.PATH != feature.getFeatureClass().getShape()) {
                changesKeeper.featureModified(feature);
            }
        }
        else if (object instanceof NFEFeatureElement) {
            NFEFeatureElement featureElement = (NFEFeatureElement)object;
            if (NFEFeatureShape.PATH != featureElement.getFeature().getFeatureClass().getShape()) {
                changesKeeper.featureElementModified(featureElement);
            }
        }

        fireStateChange();
    }
}
