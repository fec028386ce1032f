/*
 * Records one edit to a cached feature: its kind (new, update or remove), the update kind for
 * updates, the feature key, the new and previous values, and two flags about the feature's state
 * before the edit. EditChangeManager builds these events and replays them in undo and redo,
 * getDescriptionString supplies the undo menu text, and getAffectedSpatialArea gives the map
 * region to repaint. All fields are set only in the constructor.
 */
package oracle.spatial.network.nfe.vis.maps.model;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.text.AnnotationText;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.vis.maps.geoobject.AbstractFeature;
import oracle.spatial.network.nfe.vis.maps.resources.msgs.MessagesBundle;

/**
 * 
 * A Class to hold changes of edits
 *
 */
public class EditChangeEvent {

    /**
     * Event kinds held in eventType; getDescriptionString and getAffectedSpatialArea branch on
     * them.
     */
    public static int NO_EVENT=0;
    public static int NEW_EVENT=1;
    public static int UPDATE_EVENT=2;
    public static int REMOVE_EVENT=3;
    
    /**
     * Update kinds, meaningful only when eventType is UPDATE_EVENT.
     */
    public static int NO_UPDATE=0;
    public static int SPATIAL_UPDATE=1;
    public static int ATTRIBUTE_UPDATE=2;
    
    private int eventType=NO_EVENT;
    private int updateType=NO_UPDATE;
    private String key=null;
    /**
     * For NEW_EVENT this is the added feature; for UPDATE_EVENT it is the new geometry, annotation
     * or Field array. Removals leave it null.
     */
    private Object current=null;
    /**
     * For REMOVE_EVENT this is the removed feature, so undo can put it back in the cache; for
     * updates it is the value being replaced.
     */
    private Object old=null;
    /**
     * Both flags capture the feature's status in the change tables before the edit, so undo and
     * redo can restore those tables.
     */
    private boolean isNewFeature=false;
    private boolean isModifiedFeature=false;

    public EditChangeEvent(int eventType, int updateType, String key, Object current, Object old, 
                           boolean isNewFeature, boolean isModifiedFeature) {
        this.eventType=eventType;
        this.updateType=updateType;
        this.key=key;
        this.current=current;
        this.old=old;
        this.isNewFeature=isNewFeature;
        this.isModifiedFeature=isModifiedFeature;
    }

   /**
    * Returns a string describing event.
    * @return event description.
    */
   public String getDescriptionString() {
        // A NO_EVENT, or an update whose updateType is neither spatial nor attribute, falls
        // through to the literal "No update".
        if (eventType==NEW_EVENT)
            return MessagesBundle.getFormattedMessage("Change_new_feature", key); //$NON-NLS-1$
        else if (eventType==this.REMOVE_EVENT)
            return MessagesBundle.getFormattedMessage("Change_delete_feature", key); //$NON-NLS-1$
        else if (eventType==UPDATE_EVENT) {
            if (updateType==this.SPATIAL_UPDATE) 
                return MessagesBundle.getFormattedMessage("Change_update_spatial_single", key); //$NON-NLS-1$
            else if (updateType==this.ATTRIBUTE_UPDATE) 
                return MessagesBundle.getFormattedMessage("Change_update_attr_single", key); //$NON-NLS-1$
        }
        return "No update"; //$NON-NLS-1$
    }

    public int getEventType() {
        return eventType;
        
    }
    
    public int getUpdateType() {
        return updateType;
    }
    
    public String getKey() {
        return key;
    }

    public Object getCurrentObject() {
        return current;
    }

    public Object getOldObject() {
        return old;
    }
    
    public boolean isNewFeature() {
        return isNewFeature;
    }

    public boolean isModifiedFeature() {
        return isModifiedFeature;
    }

    /**
     * Returns an affected area. 
     * @return affect spatial area.
     */
    public Rectangle2D getAffectedSpatialArea() {
        // Attribute-only updates move nothing on the map, so there is no area.
        if (eventType==UPDATE_EVENT && updateType!=SPATIAL_UPDATE)
           return null;
        AbstractFeature f = null;
        if (eventType==NEW_EVENT) {
            // A value that is null or not an AbstractFeature throws here; the exception is printed
            // and null returned.
            try {
                f=(AbstractFeature)current;
                return f.getMBR();
            } catch (Exception e) {
                System.out.println("Expecting AbstractFeature object.\n"+e.getMessage()); //$NON-NLS-1$
                return null;
            }
        } else if (eventType==REMOVE_EVENT) {
            try {
                f=(AbstractFeature)old;
                return f.getMBR();
            } catch (Exception e) {
                System.out.println("Expecting AbstractFeature object.\n"+e.getMessage()); //$NON-NLS-1$
                return null;
            }
        } else if (eventType==UPDATE_EVENT && updateType==SPATIAL_UPDATE) {
            JGeometry tmp=null;
            double [] mbr=null;
            Rectangle2D result=null;
            // A null current value fails this test and the method returns null.
            if (current instanceof JGeometry) {
                try {
                    JGeometry old2=(JGeometry)old;
                    if (old2!=null)
                    {
                        // The array is read as minX, minY, maxX, maxY; for example [1,2,4,6]
                        // yields a rectangle at (1,2) with width 3 and height 4.
                        mbr=old2.getMBR();
                        result = new Rectangle2D.Double(mbr[0],mbr[1],mbr[2]-mbr[0],mbr[3]-mbr[1]);
                    }
                    tmp=(JGeometry)current;
                    if (tmp!=null) {
                        mbr=tmp.getMBR();
                        Rectangle2D result2=new Rectangle2D.Double(mbr[0],mbr[1],mbr[2]-mbr[0],mbr[3]-mbr[1]);
                        // Joins the old and new boxes so both the old and the new position are
                        // repainted; old (0,0,2,2) and new (5,5,1,1) give (0,0,6,6).
                        if (result==null)
                           result=result2;
                        else
                            result.add(result2);
                    }
                    return result;
                } catch (Exception e1) {
                    System.out.println("Expecting JGeometry object.\n"+e1.getMessage()); //$NON-NLS-1$
                    return null;          
                }
            } else if (current instanceof AnnotationText) {
                try {
                    AnnotationText atnew;
                    AnnotationText atold=(AnnotationText)old;
                    if (atold!=null)
                    {
                        // For annotations, each text's own MBR is used directly, with no
                        // conversion from an array.
                        result=atold.getMBR();
                    }
                    atnew=(AnnotationText)current;
                    if (atnew!=null) {
                        Rectangle2D result2=atnew.getMBR();
                        if (result==null)
                            result=result2;
                        else
                            result.add(result2);
                    }
                    return result;
                } catch (Exception e1) {
                    System.out.println("Expecting AnnotationText object.\n"+e1.getMessage()); //$NON-NLS-1$
                    return null;          
                }
            } else 
              return null;
        } else 
            return null;
    }
}
