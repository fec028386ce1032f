package oracle.spatial.network.nfe.vis.maps.resources.icons;

import javax.swing.ImageIcon;

/**
 * Utility class to load icons
 */
public class Icons
{

  /**
   * Retrieves the ImageIcon for the given icon name
   * @param resourceName Icon name to be retrieved
   * @return The icon loaded from the resource
   */
  public static ImageIcon getIcon(String resourceName)
  {
    // getResource returns null for a missing resource, and the ImageIcon constructor then throws,
    // so names must resolve relative to this package.
    return new ImageIcon(Icons.class.getResource(resourceName));
  }
}
