package oracle.spatial.network.nfe.vis.maps.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.mapviewer.share.Field;
import oracle.spatial.network.nfe.vis.maps.geoobject.AbstractFeature;
import oracle.spatial.network.nfe.vis.maps.layer.AbstractDataSetLayer;

/**
 * 
 * EditChangeManager manages all changes for the cached objects of the AbstractDataSet instances 
 * changes are the only things that are stored, the modified/new objects themselves are in the cache not duplicated.
 */
public class EditChangeManager {
    
    /**
     * cachedFeatures is shared with the data set. This manager changes it directly and keeps only
     * keys and events in its own tables.
     */
    private AbstractDataSet dataSet=null;
    private Hashtable<String, AbstractFeature> cachedFeatures=null;
    /**
     * These tables are used as key sets, with each key mapped to itself. A key never stays in both
     * newFeatures and removedFeatures: removing a new feature drops it instead of recording a
     * removal.
     */
    private Hashtable<String, String> newFeatures=new Hashtable<String, String>();
    private Hashtable<String, String> removedFeatures=new Hashtable<String, String>();
    private Hashtable<String, String> modifiedFeatures=new Hashtable<String, String>();
    /**
     * Per-key history of updates to pre-existing features, oldest first. Undo pops the last entry.
     */
    private Hashtable<String, Vector<EditChangeEvent>> updateChanges=new Hashtable<String, Vector<EditChangeEvent>>();
    private Hashtable<String, Integer> changeBlocks=new Hashtable<String, Integer>();
    private int changeStart=-1;
    private boolean holdLayerUpdate=false;
    
    public EditChangeManager(Hashtable<String, AbstractFeature> cachedFeatures, AbstractDataSet dataSet) {
        this.cachedFeatures=cachedFeatures;
        this.dataSet=dataSet;
    }

    /**
     * Sets the features.
     * @param cachedFeatures cached features.
     */
    public void setFeatures(Hashtable<String, AbstractFeature> cachedFeatures) {
        // Clears first, so stale keys from the previous feature table do not carry over.
        clearChanges();
        this.cachedFeatures=cachedFeatures;
    }
    
    /**
     * Clears changes.
     */
    public void clearChanges() {
        newFeatures.clear();
        removedFeatures.clear();
        modifiedFeatures.clear();
        updateChanges.clear();
        changeBlocks.clear();
    }
    
    /**
     * Gets a feature for a given key.
     * @param key feature key.
     * @return the requested feature.
     */
    public AbstractFeature getFeature(String key) {
        if (key!=null && cachedFeatures!=null)
            return cachedFeatures.get(key);
        return null;
    }
    
    /**
     * Removes feature.
     * @param key feature key.
     * @return <code>true</code> if the feature has been successfully removed.
     * @throws Exception if an error is detected.
     */
    public boolean removeFeature(String key) throws Exception {
       if (key==null)
           throw new Exception("key is null"); //$NON-NLS-1$
        //first remove feature from cache
        AbstractFeature feature=cachedFeatures.remove(key);
        if (feature==null)
            throw new Exception("feature was not in cache"); //$NON-NLS-1$
        boolean isNewFeature=false;
        boolean isModifiedFeature=false;
        //manage change table
        if (isNewFeature(key)) {
            isNewFeature=true;
            newFeatures.remove(key);
        } else {
            removedFeatures.put(key, key);
            if (isModifiedFeature(key))
            {
               isModifiedFeature=true; 
               modifiedFeatures.remove(key);
            }
        }
        EditChangeEvent cevent=
          new EditChangeEvent(EditChangeEvent.REMOVE_EVENT, EditChangeEvent.NO_UPDATE, 
              key, null, feature, isNewFeature, isModifiedFeature);
        //now create undo 
        AbstractDataSetLayer layer=dataSet.getIndexedSet().getDataSetLayer();
        // Every change is pushed to the canvas undo manager. DataSetUndoableEdit routes undo and
        // redo back through the layer.
        layer.getCanvas().getUndoManager().undoableEditHappened
                          (new UndoableEditEvent(this, (new DataSetUndoableEdit(layer, cevent))));
        // While updates are held, callers batch several edits and refresh the layer themselves.
        if (!holdLayerUpdate)
           layer.setToUpdate();
        return true;
    }

    /**
     * Adds a new feature.
     * @param key feature key.
     * @param feature feature to add.
     * @return <code>true</code> if the feature has been successfully added.
     * @throws Exception if an error is detected. 
     */
    public boolean addFeature(String key, AbstractFeature feature) throws Exception {
         if (key==null || feature==null)
             throw new Exception("The key or the feature is null"); //$NON-NLS-1$
         // Any existing cache entry under this key is replaced without an error.
         newFeatures.put(key, key);
         cachedFeatures.put(key, feature);
         EditChangeEvent cevent=
          new EditChangeEvent(EditChangeEvent.NEW_EVENT, EditChangeEvent.NO_UPDATE, 
              key, feature, null, true, false);
        //now create undo 
         AbstractDataSetLayer layer=dataSet.getIndexedSet().getDataSetLayer();
         layer.getCanvas().getUndoManager().undoableEditHappened
            (new UndoableEditEvent(this, (new DataSetUndoableEdit(layer, cevent))));
        if (!holdLayerUpdate)
           layer.setToUpdate();
        return true;
    }
    
    /**
     * Updates an exiting feature.
     * @param key feature key.
     * @param newObject new object.
     * @param updateType update type, spatial attribute, etc.
     * @return <code>true</code> if the feature has been successfully updated.
     * @throws Exception if an error is detected.
     */
    public boolean updateFeature(String key, Object newObject, int updateType) throws Exception {
        if (key==null || newObject == null)
            throw new Exception("key or newobject is null"); //$NON-NLS-1$
        AbstractFeature feature=cachedFeatures.get(key);
        if (feature==null)
            throw new Exception("current feature is null"); //$NON-NLS-1$
        Object oldObject=null;
        if (updateType==EditChangeEvent.SPATIAL_UPDATE) {
            // The feature is changed before the event is built, and the prior value is kept in the
            // event for undo.
            oldObject=feature.getSpatialAttribute();
            feature.setSpatialAttribute(newObject);
        } else if (updateType==EditChangeEvent.ATTRIBUTE_UPDATE) {
            // An attribute update expects a Field array. Any other type throws ClassCastException
            // before the feature is touched. Only the named fields' old values are captured.
            Field[] fields=(Field[])newObject;
            String[] fieldNames=new String[fields.length];
            for (int i=0; i<fields.length; i++)
                fieldNames[i]=fields[i].getName();
            oldObject=feature.getAttributes(fieldNames);
            feature.setAttributes(fields);
        } else
            throw new Exception("Unknown edit update type"); //$NON-NLS-1$
        //manage change table
        boolean isNewFeature=false;
        boolean isModifiedFeature=false;
        if (!isNewFeature(key))
        {
            // The flag records whether the feature was already modified before this edit. Undo
            // uses it to decide whether to clear the modified mark.
            if (isModifiedFeature(key))   
              isModifiedFeature=true;
            modifiedFeatures.put(key, key);
        } else {
            isNewFeature=true;
            newFeatures.put(key, key);
        }
        EditChangeEvent cevent=
             new EditChangeEvent(EditChangeEvent.UPDATE_EVENT, updateType, 
                                 key, newObject, oldObject, isNewFeature, isModifiedFeature
            );
        //now create undo 
        AbstractDataSetLayer layer=dataSet.getIndexedSet().getDataSetLayer();
        layer.getCanvas().getUndoManager().undoableEditHappened
                            (new UndoableEditEvent(this, (new DataSetUndoableEdit(layer, cevent))));
        // Updates to new features are not tracked per key. The whole feature is simply new.
        if (!isNewFeature) {
            Vector<EditChangeEvent> vector = updateChanges.get(key);
            if (vector==null) {
                vector=new Vector<EditChangeEvent>();
                updateChanges.put(key, vector);
            }
            vector.add(cevent);            
        }
        if (!holdLayerUpdate)
          layer.setToUpdate();
        return true;
    }
        
    /**
     * Checks to see if a feature is new.
     * @param key feature key.
     * @return <code>true</code> if the feature is new.
     */
    public boolean isNewFeature(String key) {
        if (key==null)
            return false;
        if (newFeatures.get(key)==null)
            return false;
        else
            return true;
    }
    
    /**
     * Gets new features
     * @return new features
     */
    public String[] getNewFeatures() {
        // An empty set gives null, not an empty array. This is the same for the other getters.
        if (newFeatures.size()==0)
            return null;
        ArrayList<String> keys=new ArrayList<String>();
        for (Enumeration<String> ek=newFeatures.keys(); ek.hasMoreElements();) {
            keys.add(ek.nextElement());
        }
        if (keys.size()==0)
            return null;
        return keys.toArray(new String[keys.size()]);
    }
    
    /**
     * Checks to see if feature is removed.
     * @param key feature key.
     * @return <code>true</code> if the feature is removed.
     */
    public boolean isRemovedFeature(String key) {
        if (key==null)
           return false;
        if (removedFeatures.get(key)==null)
            return false;
         else
            return true;   
    }
    
    /**
     * Gets removed features.
     * @return removed features list.
     */
    public String[] getRemovedFeatures() {
        if (removedFeatures.size()==0)
            return null;
        ArrayList<String> keys=new ArrayList<String>();
        for (Enumeration<String> ek=removedFeatures.keys(); ek.hasMoreElements();) {
            keys.add(ek.nextElement());
        }
        return keys.toArray(new String[keys.size()]);
    }
    
    /**
     * Gets modified features 
     * Modified anything found in modified features that is not an new feature and 
     * is not in the removed features list.
     * @return modified features list.
     */
    public String[] getModifiedFeatures() {
        if (modifiedFeatures.size()==0)
            return null;
        ArrayList<String> keys=new ArrayList<String>();
        for (Enumeration<String> ek=modifiedFeatures.keys(); ek.hasMoreElements();) {
            keys.add(ek.nextElement());
        }
        return keys.toArray(new String[keys.size()]);
    }
    
    /**
     * Checks to see if an existing feature is been modified.
     * @param key feature key.
     * @return <code>true</code> if the labeled feature is modified.
     */
    public boolean isModifiedFeature(String key) {
        if (key==null)
           return false;
        if (modifiedFeatures.get(key)==null)
            return false;
         else
            return true;        
    }
    
    /**
     * Checks to see if a feature is modified, added or removed.
     * @return <code>true</code> if any of the features are modified, new or removed.
     */
    public boolean hasChanges() {
        // updateChanges is not checked. A feature with history is always also in modifiedFeatures.
        if (modifiedFeatures.size()>0 || newFeatures.size()>0 ||
            removedFeatures.size()>0)
            return true;
        else
            return false;
    }
    
    /**
     * Performs undo change.
     * @param change edit change.
     */
    public void undo(EditChangeEvent change) {
        if (change==null)
            return;
        String key=change.getKey();
        int eventType=change.getEventType();
        if (eventType==EditChangeEvent.NEW_EVENT) {
            // Undoing an add drops the feature from the cache and the new set.
            cachedFeatures.remove(key);
            newFeatures.remove(key);
        } else if (eventType==EditChangeEvent.UPDATE_EVENT) {
            //revert to old value 
            AbstractFeature feature=cachedFeatures.get(key);
            if (feature==null)
                return;
            int updateType=change.getUpdateType();
            if (updateType==EditChangeEvent.SPATIAL_UPDATE)
                feature.setSpatialAttribute(change.getOldObject());
            else if (updateType==EditChangeEvent.ATTRIBUTE_UPDATE) {
                // The old object is the Field array captured by getAttributes in updateFeature.
                feature.setAttributes((Field[])change.getOldObject());
            }
            //update changes so far
          if (!change.isNewFeature()) {
              Vector<EditChangeEvent> vector = updateChanges.get(key);
              if (vector!=null && vector.size()>0) {
                 // Undo runs in reverse order, so the event being undone is the last one in the
                 // history.
                 vector.remove(vector.size()-1);
                 if (vector.size()==0)
                   updateChanges.remove(key);
              }
              // The modified mark is cleared only if the feature was unmodified before this edit.
              if (!change.isModifiedFeature())
                  modifiedFeatures.remove(key);
          }
        } else if (eventType==EditChangeEvent.REMOVE_EVENT) {
            //put the object back in cache
            AbstractFeature feature=(AbstractFeature)change.getOldObject();
            // The original feature object is restored under the same key.
            cachedFeatures.put(key, feature);
            //update changes so far
            if (!change.isNewFeature()) {
               removedFeatures.remove(key);
               if (change.isModifiedFeature()) 
                  modifiedFeatures.put(key, key);
            } else { 
                // Undoing the delete of an unsaved feature makes it new again.
                newFeatures.put(key, key);
            }
        }
    }

    /**
     * Performs a redo.
     * @param change edit change.
     */
    public void redo(EditChangeEvent change) {
        if (change==null)
            return;
        String key=change.getKey();
        int eventType=change.getEventType();
        if (eventType==EditChangeEvent.NEW_EVENT) {
            newFeatures.put(key, key);
            // The same feature instance that undo removed is reinserted.
            cachedFeatures.put(key, (AbstractFeature)change.getCurrentObject());
        } else if (eventType==EditChangeEvent.UPDATE_EVENT) {
            AbstractFeature feature=cachedFeatures.get(key);
            if (feature==null)
                return;
            int updateType=change.getUpdateType();
            if (updateType==EditChangeEvent.SPATIAL_UPDATE)
                feature.setSpatialAttribute(change.getCurrentObject());
            else if (updateType==EditChangeEvent.ATTRIBUTE_UPDATE)
                feature.setAttributes((Field[])change.getCurrentObject());
            if (!change.isNewFeature()) {
               Vector<EditChangeEvent> vector = updateChanges.get(key);
               if (vector==null) {
                   vector=new Vector<EditChangeEvent>();
                   updateChanges.put(key, vector);
               }
               // Redo appends the event again, restoring the history undo trimmed.
               vector.add(change);
               if (!change.isModifiedFeature()) 
                  modifiedFeatures.put(key, key);   
            } else
               newFeatures.put(key, key);
        } else if (eventType==EditChangeEvent.REMOVE_EVENT) {
            //take the object out of the cache again
            cachedFeatures.remove(key);
            if (!change.isNewFeature()) {
                removedFeatures.put(key, key);
                if (change.isModifiedFeature())
                    modifiedFeatures.remove(key);
            } else
                newFeatures.remove(key);
        }
    }
    
    /**
     * Checks to see if the spatial attribute of an existing feature is modified.
     * @param key feature key.
     * @return <code>true</code> if spatial attribute is modified.
     */
    public boolean hasSpatialAttributeChanged(String key) {
        if (key==null)
            return false;
        // Only pre-existing, modified features have a history to inspect.
        if (!isModifiedFeature(key))
            return false;
        Vector<EditChangeEvent> vector = updateChanges.get(key);
        if (vector==null || vector.size()==0)
            return false;
        for (int i=0; i<vector.size(); i++) {
            if (vector.get(i).getUpdateType()==EditChangeEvent.SPATIAL_UPDATE)
                    return true;
        }            
        return false;
    }
    
    /**
     * Get changed attributes of an existing features.
     * @param key feature key.
     * @return a string array of changed attributes. 
     */
    public String[] getChangedAttributesOfModifiedFeature(String key) {
        if (key==null)
            return null;
        if (!isModifiedFeature(key))
            return null;
        Vector<EditChangeEvent> vector = updateChanges.get(key);
        if (vector==null || vector.size()==0)
            return null;
        Field[] fields=null;
        ArrayList<String> attributes=new ArrayList<String>();
        EditChangeEvent cev=null;
        // Field names are collected across all attribute updates, without duplicates, in
        // first-seen order.
        for (int i=0; i<vector.size(); i++) {
            cev=vector.get(i);
            if (cev.getUpdateType()==EditChangeEvent.ATTRIBUTE_UPDATE) {
                fields=(Field[])cev.getCurrentObject();
                if (fields==null || fields.length<=0)
                    continue;
                for (int j=0; j<fields.length; j++) {
                    if (fields[j]==null)
                        continue;
                     if (!attributes.contains(fields[j].getName()))
                               attributes.add(fields[j].getName());
                }
             }
          }
          if (attributes.size()==0)
              return null;
          return attributes.toArray(new String[attributes.size()]);
    }
    
    /**
     * Requests or turn off holding editing  
     * @param holdLayerUpdate <code>true</code> to hold layer updates.
     */
    public void setHoldLayerUpdate(boolean holdLayerUpdate) {
        this.holdLayerUpdate=holdLayerUpdate;
    }
    
    /**
     * Checks to see if edit is on hold.
     * @return <code>true</code> if edit is on hold.
     */
    public boolean isHoldLayerUpdate() {
        return this.holdLayerUpdate;
    }
    
    private class DataSetUndoableEdit extends AbstractUndoableEdit {
         private AbstractDataSetLayer layer=null;
         private EditChangeEvent change=null;
         
         public DataSetUndoableEdit(AbstractDataSetLayer layer, EditChangeEvent change) {
             this.layer=layer;
             this.change=change;
         }
         
         public String getPresentationName() {
              if (change!=null)
              return change.getDescriptionString();
             else
               return "DataSet change"; //$NON-NLS-1$
         }
         
         /**
          * super.undo() first checks and updates the edit's undo state and throws if undo is not
          * allowed. Any failure in the layer is turned into CannotUndoException for the undo
          * manager.
          */
         public void undo() throws CannotUndoException {
             super.undo();
             try {
                 layer.undo(change);
             } catch (Exception e) {
                 e.printStackTrace();
                 throw new CannotUndoException();
             }
         }
         
         /**
          * super.redo() first checks and updates the edit's redo state, in the same way as undo.
          */
         public void redo() throws CannotRedoException {
             super.redo();
             try {
                 layer.redo(change);
             } catch (Exception e) {
                 e.printStackTrace();
                 throw new CannotRedoException();
             }
         }
     }
}
