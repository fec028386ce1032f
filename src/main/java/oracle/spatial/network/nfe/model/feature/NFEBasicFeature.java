/*
 * Feature made of an id, a layer, a feature class, parent feature and layer ids, named attributes
 * and a set of elements kept in sequence order, with at most one element per sequence. Changes are
 * reported through the inherited notify methods only when something actually changed. Attribute
 * changes and element additions are reported only once the id is positive, while parent-id changes
 * and element removals are reported whatever the id.
 */
package oracle.spatial.network.nfe.model.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class NFEBasicFeature extends NFEFeature {

    /**
     * A positive id turns on key derivation and the attribute and element-addition notifications.
     */
    private                   long                         id;
    private                   String                       key;
    private                   NFEFeatureLayer              featureLayer;
    private                   Map<String, Object>          attributes;
    private                   NFEFeatureClass              featureClass; 
    private                   long                         parentFeatId; 
    private                   long                         parentFeatLayerId; 
    
    private                   Collection<NFEFeatureElement> featureElements;

    private                   Comparator<NFEFeatureElement>  featElemComparator;
    
    private  class NFEFeatureElementComparator implements Comparator<NFEFeatureElement>
    {
      /**
       * Elements that are equal by equals compare as 0; the others are ordered by sequence, so
       * sequences 3 and 7 give -1.
       */
      public int compare( NFEFeatureElement element,
                          NFEFeatureElement element2 )
      {
        long diff = 0;
        if ( element == null || element2 == null )
         throw new IllegalArgumentException( "null comparable object" );
        if ( ! element.equals( element2 ) )
        {
          diff = element.getSequence() - element2.getSequence();
          // distinct elements with the same sequence are never reported as equal,
          // so they are ordered by addition instead of being merged
          if ( diff == 0 )
            diff = -1;
        }
        // The long difference is reduced to its sign instead of being cast to int, where a large
        // difference could flip sign.
        if ( diff < 0 )
          return -1;
        if ( diff > 0 )
          return 1;
        return 0;
      }
    }
    
    public NFEBasicFeature() {
        this.featElemComparator = new NFEFeatureElementComparator();
        // The comparator keeps the set in ascending sequence order, so adding sequences 5 then 2
        // stores 2 before 5.
        this.featureElements = new TreeSet<NFEFeatureElement>( this.featElemComparator );
        this.attributes = new HashMap<String, Object>();
    }

    public void setFeatureLayer( NFEFeatureLayer featureLayer ) {
        this.featureLayer = featureLayer;
    }

    public NFEFeatureLayer getFeatureLayer() {
        return this.featureLayer;
    }

    public void setId( long id ) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Notifies with the old value only when the id actually changes; a positive feature id is not
     * required here.
     */
    public void setParentFeatureId( long parentFeatId )
    {
      if ( this.parentFeatId != parentFeatId )
      {
        long old = this.parentFeatId;
        this.parentFeatId = parentFeatId;
        notifyPropertyChanged( this,
                               "PARENT_FEATURE_ID", 
                               old );
      }
    }

    public long getParentFeatureId()
    {
      return this.parentFeatId;
    }

    public void setParentFeatureLayerId( long parentFeatLayerId )
    {
      if ( this.parentFeatLayerId != parentFeatLayerId  )
      {
        long old = this.parentFeatLayerId;
        this.parentFeatLayerId = parentFeatLayerId;
        notifyPropertyChanged( this,
                               "PARENT_FEATURE_LAYER_ID",
                               old );
      }
    }

    public long getParentFeatureLayerId()
    {
      return this.parentFeatLayerId;
    }

    public void setFeatureClass( NFEFeatureClass featureClass )
    {
      if ( featureClass == null )
      {
        throw new IllegalArgumentException( "null feature class" );
      }
      this.featureClass = featureClass;
    }

    public NFEFeatureClass getFeatureClass()
    {
      return this.featureClass;
    }

    /**
     * The key is built once from the layer name and the id, so layer "ROADS" with id 42 gives
     * "ROADS_42". It stays null, and is retried on the next call, while the id is not positive or
     * no layer is set; once built, it ignores later changes to the id or layer.
     */
    public String getKey() {
      if ( this.key == null )
      {
        if ( this.id > 0 )
        {
          if ( this.featureLayer != null )
          {
            key = this.featureLayer.getName() + "_" + this.id;
          }
        }
      }
      return this.key;
    }

    public void setAttribute( String name, Object value ) {
        if ( name == null )
            throw new IllegalArgumentException( "null attribute name");
        Object old = getAttribute( name );
        // Storing an equal value, or null for an absent name, changes nothing and sends no event.
        // Storing null over an existing value leaves the name mapped to null, which getAttribute
        // cannot tell apart from an absent name.
        if ( old != null ? ! old.equals( value ) : value != null )
        {
          this.attributes.put( name, value );
          // A feature whose id is not yet positive takes attribute values silently.
          if ( this.id > 0 ) {
            notifyPropertyChanged( this, name, old );
          }
        }
    }

    public Object getAttribute( String name )
    {
        if ( name == null )
          throw new IllegalArgumentException( "null attribute name");
        return attributes.get( name );
    }

    /**
     * Returns false without notifying when an element with the same sequence is already present.
     */
    public boolean addFeatureElement( NFEFeatureElement elem )
    {
      boolean result = addSingleFeatureElement( elem );
      if ( result )
      {
        if ( this.id > 0 ) {
          notifyModelObjectAdded( elem );
        }
      }
      return result;
    }
    
    public void addFeatureElements( List<NFEFeatureElement> elems )
    {
      if ( elems == null )
      {
        throw new IllegalArgumentException( "null list");
      }

      // Only newly added elements go into the single batch event. An element whose sequence
      // repeats one already present, including one earlier in the same list, is skipped. A null
      // element throws partway through, leaving the earlier elements added without any event.
      Collection<NFEFeatureElement> collUpdated = null;
      for ( NFEFeatureElement aElem : elems )
      {
        if ( addSingleFeatureElement( aElem ) )
        {
          if ( collUpdated == null )
          {
            collUpdated = new ArrayList<NFEFeatureElement>( elems.size() );
          }
          collUpdated.add( aElem );
        }
      }

      if ( collUpdated != null && !collUpdated.isEmpty() && this.id > 0 )
      {
        notifyModelObjectsAdded( collUpdated, NFEFeatureElement.class );
      }
    }

    /**
     * @param elem the element
     * @return true if it was added
     */
    private boolean addSingleFeatureElement( NFEFeatureElement elem )
    {
      if ( elem == null )
        throw new IllegalArgumentException( "null feature element" );
      // reject the element if its sequence is already present
      for ( NFEFeatureElement aElem : featureElements )
      {
        // The scan is needed because the comparator orders a distinct element with an equal
        // sequence as smaller instead of matching it, so the set alone would accept it.
        if ( aElem.getSequence() == elem.getSequence() )
          return false;
      }
      boolean result = featureElements.add( elem );
      if ( result )
        elem.setFeature( this );
      return result;
    }

    public List<NFEFeatureElement> getFeatureElements()
    {
      // copy to prevent "add" external changes
      return new ArrayList<NFEFeatureElement>( featureElements );
    }
    
    public boolean removeFeatureElement( NFEFeatureElement elem )
    {
      // Unlike adding, removal notifies whatever the id is, and the element keeps its
      // back-reference to this feature.
      boolean result = removeSingleFeatureElement( elem );
      if ( result )
      {
        notifyModelObjectRemoved( elem );
      }
      return result;
    }

    public void removeFeatureElements( Collection<NFEFeatureElement> elems )
    {
      if ( elems == null )
        throw new IllegalArgumentException( "null collection" );
      
      Collection<NFEFeatureElement> collUpdated = null;
      for ( NFEFeatureElement aElem : elems )
      {
        if ( removeSingleFeatureElement( aElem ) )
        {
          if ( collUpdated == null )
          {
            collUpdated = new ArrayList<NFEFeatureElement>( elems.size() );
          }
          collUpdated.add( aElem );
        }
      }

      if ( collUpdated != null && !collUpdated.isEmpty() )
      {
        notifyModelObjectsRemoved( collUpdated, NFEFeatureElement.class );
      }
    }

    /**
     * @param elem the element
     * @return true if the element existed
     */
    private boolean removeSingleFeatureElement( NFEFeatureElement elem )
    {
      if ( elem == null )
        throw new IllegalArgumentException( "null feature element" );
      // The set finds the element through the comparator, so an element whose sequence changed
      // after it was added may not be found.
      return featureElements.remove( elem );
    }
    
    public NFEFeature createCopy()
    {
      NFEBasicFeature copyFeature = new NFEBasicFeature();
      // The id is set first, so the attribute and element additions below go through the notifying
      // paths when it is positive. A null feature class makes setFeatureClass throw.
      copyFeature.setId( this.getId() );
      copyFeature.setFeatureClass( this.featureClass );
      copyFeature.setParentFeatureId( this.parentFeatId );
      copyFeature.setParentFeatureLayerId( this.parentFeatLayerId );
      
      if ( attributes != null )
      {
        for ( String aName : attributes.keySet() )
        {
          copyFeature.setAttribute( aName, attributes.get( aName ) );
        }

      }
      for ( NFEFeatureElement element : this.featureElements )
      {
        NFEFeatureElement copyElement = element.createCopy();
        copyElement.setFeature( copyFeature );
        // Elements are added in ascending sequence; the key is not copied but derived again from
        // the layer and id set on the copy.
        copyFeature.addFeatureElement( copyElement );
      }
      
      copyFeature.setFeatureLayer( this.featureLayer );
      return copyFeature;
    }
}
