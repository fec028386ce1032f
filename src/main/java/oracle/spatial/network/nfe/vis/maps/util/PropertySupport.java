/*
 * Defines a property-bag contract: a Properties store with string lookups and setting, plus
 * registration of change listeners either for all properties or for one named property.
 */
package oracle.spatial.network.nfe.vis.maps.util;

import java.beans.PropertyChangeListener;
import java.util.Properties;

public interface PropertySupport {
    public Properties getProperties();
    public String getProperty(String key);
    public String getProperty(String key,String defaultValue);
    public String setProperty(String key,String value);
    public void addPropertyChangeListener(PropertyChangeListener listener);
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    public PropertyChangeListener[] getPropertyChangeListeners();
    /**
     * The overloads that take propertyName list, add or remove listeners for one named property
     * only.
     */
    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName);
    public void removePropertyChangeListener(PropertyChangeListener listener);
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
