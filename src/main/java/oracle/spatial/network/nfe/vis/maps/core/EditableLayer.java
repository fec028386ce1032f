package oracle.spatial.network.nfe.vis.maps.core;

/**
 * The <code>EditableLayer</code> interface extends the {@link GeoObjectLayer}
 * interface with the ability to edit the spatial objects in this layer.
 */
public interface EditableLayer extends GeoObjectLayer {

  /**
   * This property indicate if the current edit session is disabled or enabled.
   */
  public final static String PROPERTY_EDITABLE = "oracle.spatial.network.nfe.vis.maps.core.EditableLayer.editable";

  /**
   * Updates the specified geo object of this layer .
   * @param key The key of the geo object to be updated.
   * @param object The new value of the geo object to be updated.
   * @return The updated object.
   */
  public GeoObject updateObject(Object key, GeoObject object);

  /**
   * Deletes the specified geo object of this layer .
   * @param key The key of the geo object to be deleted.
   * @return The deleted object.
   */
  public GeoObject deleteObject(Object key);

  /**
   * Inserts a spatial object to the specified position in this layer.
   * @param position The position at which the object is to be inserted.
   * @param object The object to be inserted.
   * @return <code>true</code> if this object was inserted at the 
   *             specified position, <code>false</code> otherwise.
   */
  public boolean insertObject(Object position,
                              GeoObject object) throws Exception;
  /**
   * Builds a new object for the given position from column values. Implementations may throw.
   */
  public GeoObject newObject(Object position, 
     Object[] columnValues) throws Exception;
  /**
   * Appends obj to the object with the given key. Both argument types are left open as Object.
   */
  public boolean appendToObject(Object key, Object obj) throws Exception;

  /**
   * Sets the edit mode of this layer.
   * @param enabled If <tt>true</tt> the edit mode is enabled.
   */
  public void setEditable(boolean enabled);

  /**
   * Checks if this layer can be edited.
   * @return <tt>true</tt> if this layer can be edited, 
   *              <tt>false</tt> otherwise.
   */
  public boolean isEditable();

  /**
   * Checks if this layer is modified.
   * @return <tt>true</tt> if this layer is modified, 
   *              <tt>false</tt> otherwise.
   */
  public boolean isModified();

  /**
   * Saves the current modified object. 
   * @return <code>true</code> if the save done, <code>false</code> otherwise.
   */
  public boolean save();

  /**
   * Clears the changed or edited data.
   */
  public void clearChanges();

  /**
   * Listeners are told through editStateChanged when the edit status changes.
   */
  public void addEditChangeListener(EditChangeListener editChangeListener);

  public void removeEditChangeListener(EditChangeListener editChangeListener);
}
