package oracle.spatial.network.nfe.vis.maps.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import oracle.mapviewer.share.MVThemeMetadata;
import oracle.mapviewer.share.MVTileLayerMetadata;
import oracle.mapviewer.share.Sequence;
import oracle.mapviewer.share.SpatialTableMetadata;

/**
 * Utility class to keep Database/MapViewwer metadata cached to speed up
 * several design operations like discovering available spatial layers.
 * Among the metadata lists kept:
 * a) spatialTables : List of spatial tables/views.
 * b) themes : This list contains MapViewer predefined themes.
 * c) editSessions : MapViewer's user edit sessions.
 * Further lists hold MapViewer tile layers, base maps and DB sequences.
 *
 * The class is designed to hold metadata information of a given DataSource and
 * must be filled by the caller.
 *
 */
public class DataSourceMetadata
{

  /**
   * These lists are filled only by callers. Setters replace the list reference, so later edits the
   * caller makes to the list it passed in show up here.
   */
  private Vector<String> editSessionNames = new Vector<String>();
  private Vector<SpatialTableMetadata> spatialMetadata = new Vector<SpatialTableMetadata>();
  private Vector<MVThemeMetadata> mvPredefinedThemes = new Vector<MVThemeMetadata>();
  private Vector<MVTileLayerMetadata> mvTileLayers = new Vector<MVTileLayerMetadata>();
  private Vector<String> mvBaseMaps = new Vector<String>();
  private Vector<Sequence> dbSequences = new Vector<Sequence>();


  /**
   * Clears current metadata
   */
  public void clear()
  {
    editSessionNames.clear();
    spatialMetadata.clear();
    mvPredefinedThemes.clear();
    mvTileLayers.clear();
    mvBaseMaps.clear();
    dbSequences.clear();
  }

  /**
   * Gets the list of currently registered edit session names.
   * @return Cached edit session names
   */
  public Vector<String> getEditSessionNames()
  {
    return editSessionNames;
  }

  /**
   * Replaces the registered edit session names with the given list.
   * If null the list will be cleared.
   *
   * @param editSessionNames Edit session names to be registered
   */
  public void setEditSessionNames(Vector<String> editSessionNames)
  {
    // A null argument clears the current list in place instead of storing null, so the getters
    // never return null.
    if (editSessionNames == null)
      this.editSessionNames.clear();
    else this.editSessionNames = editSessionNames;
  }

  /**
   * Registers a new edit session name
   * @param element edit session name
   */
  public void addEditSession(String element)
  {
    if (element == null)
      return;

    if (editSessionNames == null)
      editSessionNames = new Vector<String>();
    editSessionNames.add(element);
  }

  /**
   * Removes the given session name from current registered list.
   * If not contained in the list will do nothing.
   * @param element editSession name to remove
   */
  public void removeEditSession(String element)
  {
    if (element == null || editSessionNames == null)
      return;

    editSessionNames.remove(element);
  }

  /**
   * Gets the list of current spatial metadata.
   * @return list of spatial metadata
   */
  public Vector<SpatialTableMetadata> getSpatialTableMetadata()
  {
    return spatialMetadata;
  }

  /**
   * Replaces the current spatial metadata with the given list.
   * If null the list will be cleared.
   * @param spatialMetadata List to set.
   */
  public void setSpatialTableMetadata(Vector<SpatialTableMetadata> spatialMetadata)
  {
    if (spatialMetadata == null)
      this.spatialMetadata.clear();
    else
      this.spatialMetadata = spatialMetadata;
  }


  /**
   * Gets the list of current predefined themes.
   * @return list of predefined themes present in MapViewer
   */
  public Vector<MVThemeMetadata> getMVPredefinedThemeMetadata()
  {
    return mvPredefinedThemes;
  }

  /**
   * Replaces the current predefined themes with the given list.
   * If null the list will be cleared.
   * @param mvPredefinedThemes List of MapViewer themes to set.
   */
  public void setMVPredefinedThemeMetadata(Vector<MVThemeMetadata> mvPredefinedThemes)
  {
    if (mvPredefinedThemes == null)
      this.mvPredefinedThemes.clear();
    else
      this.mvPredefinedThemes = mvPredefinedThemes;
  }

  /**
   * Gets the list of current predefined tile layers.
   * @return list of predefined tile layers present in MapViewer
   */
  public Vector<MVTileLayerMetadata> getMVTileLayerMetadata()
  {
    return mvTileLayers;
  }

  /**
   * Replaces the current predefined tile layers with the given list.
   * If null the list will be cleared.
   * @param mvTileLayers List of MapViewer tile layers to set.
   */
  public void setMVTileLayerMetadata(Vector<MVTileLayerMetadata> mvTileLayers)
  {
    if (mvTileLayers == null)
      this.mvTileLayers.clear();
    else
      this.mvTileLayers = mvTileLayers;
  }

  /**
   * Gets the list of registered spatial tables or views.
   *
   * @param type Which object type must be retrieved.
   * @return list or null if no metadata present or type is null.
   */
  public String[] getSpatialTables(String type)
  {
    // If no metadata filled just return null, if no
    // spatial tables present in DB the same.
    if (spatialMetadata == null || spatialMetadata.size() == 0)
      return null;

    if (type == null)
      return null;

    ArrayList<String> objectNames = new ArrayList<String>();

    for (int i = 0; i < spatialMetadata.size(); i++)
    {
      SpatialTableMetadata t = spatialMetadata.get(i);
      // A getType or getName that returns null makes this throw. Duplicate names for the same type
      // are reported only once.
      if (t.getType().equalsIgnoreCase(type) &&
          !objectNames.contains(t.getName()))
        objectNames.add(t.getName());
    }

    // Never true, so when no entries match, an empty array is returned rather than null.
    if (objectNames == null)
      return null;

    // sort it
    Collections.sort(objectNames);

    return objectNames.toArray(new String[objectNames.size()]);
  }

  /**
   * Gets the columns names of the spatial columns of the given table that
   * match the object type.
   *
   * @param tableName Table to search it's spatial columns.
   * @param type Object type of the columns to be returned.
   *
   * @return Appropriate column names.
   */
  public String[] getTableSpatialColumns(String tableName,
                                         String type)
  {
    // If name is null just return null.
    if (tableName == null)
      return null;

    // If no metadata filled just return null, if no
    // spatial columns present in given table the same.
    if (spatialMetadata == null || spatialMetadata.size() == 0)
      return null;

    ArrayList<String> columns = new ArrayList<String>();

    // Duplicate column names are not removed here, unlike the table names in getSpatialTables.
    for (int i = 0; i < spatialMetadata.size(); i++)
    {
      SpatialTableMetadata c = spatialMetadata.get(i);

      // Filter by table name and type only
      if (!c.getName().equalsIgnoreCase(tableName))
        continue;

      // A null type throws NullPointerException here, unlike getSpatialTables, which returns null.
      if (!c.getType().equalsIgnoreCase(type))
        continue;

      columns.add(c.getSpatialColumn());
    }

    // Never true, so when nothing matches the result is an empty array.
    if (columns == null)
      return null;

    // sort it
    Collections.sort(columns);

    return columns.toArray(new String[columns.size()]);
  }

  /**
   * Gets the srid of the given table spatial column.
   * If name or columnName is null, 0 is returned.
   * @param tableName
   * @param columnName
   * @return SRID of the column or 0 if not found
   */
  public int getSpatialColumnSRID(String tableName, String columnName)
  {
    if ((tableName == null) || (columnName == null))
      return 0;

    // If no metadata filled just return 0, if no
    // spatial tables present in DB the same.
    if (spatialMetadata == null || spatialMetadata.size() == 0)
      return 0;

    for (int i = 0; i < spatialMetadata.size(); i++)
    {
      SpatialTableMetadata c = spatialMetadata.get(i);

      // The first match in list order wins. A real SRID of 0 cannot be told apart from the "not
      // found" result.
      if (tableName.equalsIgnoreCase(c.getName()) &&
          columnName.equalsIgnoreCase(c.getSpatialColumn()))
        return c.getSRID();
    }

    return 0;
  }

  /**
   * Gets the metadata information for the given spatial column.
   * Returns null if no column/table present.
   * @param tableName
   * @param columnName
   * @return Metadata of the column or null
   */
  public SpatialTableMetadata getSpatialTableMetadata(String tableName, String columnName)
  {
    if ((tableName == null) || (columnName == null))
      return null;

    // If no metadata filled just return null, if no
    // spatial tables present in DB the same.
    if (spatialMetadata == null || spatialMetadata.size() == 0)
      return null;

    for (int i = 0; i < spatialMetadata.size(); i++)
    {
      SpatialTableMetadata c = spatialMetadata.get(i);

      if (tableName.equalsIgnoreCase(c.getName()) &&
          columnName.equalsIgnoreCase(c.getSpatialColumn()))
        return c;
    }

    return null;
  }

  /**
   * Checks if cache contains a session with given name.
   * If the given name is null, false is returned.
   *
   * @param name edit session name to find.
   * @return true if edit session present, false otherwise
   */
  public boolean containsEditSession(String name)
  {
    if (name == null)
      return false;

    // Matching here is case-sensitive, while the other lookups ignore case.
    return editSessionNames.contains(name);
  }


  /**
   * Gets from cache the referenced MapViewer theme metadata
   * Returns null if themeName is null or no themes are present.
   * @param themeName
   * @return Theme metadata or null
   */
  public MVThemeMetadata getPredefinedThemeMetadata(String themeName)
  {
    if (themeName == null)
      return null;

    // If no metadata filled just return null, if no
    // themes present in mapviewer
    if (mvPredefinedThemes == null || mvPredefinedThemes.size() == 0)
      return null;

    for (int i = 0; i < mvPredefinedThemes.size(); i++)
    {
      MVThemeMetadata t = mvPredefinedThemes.get(i);

      // Matched case-insensitively; the first match in list order wins.
      if (t.getName().equalsIgnoreCase(themeName))
        return t;
    }

    return null;
  }

  /**
   * Gets the SRID of the referenced theme.
   * If no theme present will return SRID 0 .
   * @param themeName
   * @return SRID of the theme or 0
   */
  public int getPredefinedThemeSRID(String themeName)
  {
    MVThemeMetadata theme = getPredefinedThemeMetadata(themeName);
    if (theme == null)
      return 0;

    // An SRID of 0 from a theme cannot be told apart from the "not found" result.
    return theme.getSRID();
  }

  /**
   * Gets form cache the given tilelayer metadata
   * Returns null if no tilelayer present with give name
   * @param name
   * @return Tile layer metadata or null
   */
  public MVTileLayerMetadata getTileLayerMetadata(String name)
  {
    if (name == null)
      return null;

    // If no metadata filled just return null, if no
    // tile layers present in mapviewer
    if (mvTileLayers == null || mvTileLayers.size() == 0)
      return null;

    for (int i = 0; i < mvTileLayers.size(); i++)
    {
      MVTileLayerMetadata t = mvTileLayers.get(i);

      // Matched case-insensitively; the first match wins.
      if (t.getName().equalsIgnoreCase(name))
        return t;
    }

    return null;

  }

  /**
   * Registers a new SpatialMetadata entry in the cache
   * @param sm SpatialMetada to add
   */
  public void addSpatialTableMetadata(SpatialTableMetadata sm)
  {
    if (sm == null)
      return;

    spatialMetadata.add(sm);
  }

  /**
   * Gets the list of current pre-defined base-maps in MapViewer.
   * @return list of base-maps present in MapViewer
   */
  public Vector<String> getMapViewerBaseMaps()
  {
    return mvBaseMaps;
  }


  /**
   * Replaces the current base-maps with the given list.
   * If null the list will be cleared.
   * @param mvBaseMaps List of MapViewer base-maps to set.
   */
  public void setMVBaseMaps(Vector<String> mvBaseMaps)
  {
    if (mvBaseMaps == null)
      this.mvBaseMaps.clear();
    else
      this.mvBaseMaps = mvBaseMaps;
  }

  /**
   * Registers a new MapViewer based <code>Sequence</code> entry in the cache
   *
   * @param s MapViewer based  <code>Sequence</code> to add
   */
  public void addSequence(Sequence s)
  {
    if (s == null)
      return;

    dbSequences.add(s);
  }

  /**
   * Gets the <code>Sequence</code> metadata corresponding to the name.
   */
  public Sequence getSequence(String name)
  {
    // If no name given or no sequences registered just return null
    if (name == null || dbSequences.size() == 0)
      return null;

    for (int i = 0; i < dbSequences.size(); i++)
    {
      Sequence seq = dbSequences.get(i);

      // Matched case-insensitively; the first registered sequence with the name wins.
      if (name.equalsIgnoreCase(seq.getName()))
        return seq;
    }

    return null;

  }

  /**
   * Sets the list of DB object sequences.
   * If null is passed, all sequences are removed.
   *
   * @param dbSequences Sequences to set in cache.
   */
  public void setSequences(Vector<Sequence> dbSequences)
  {
    if (dbSequences == null)
      this.dbSequences.clear();
    else
      this.dbSequences = dbSequences;
  }

  /**
   * Gets a list of current registered sequences
   * @return current registered sequence names.
   */
  public String[] getSequences()
  {
    // Returns null rather than an empty array when no sequences are registered.
    if (dbSequences == null || dbSequences.size() == 0)
      return null;

    ArrayList<String> seqnames = new ArrayList<String>();

    for (int i = 0; i < dbSequences.size(); i++)
    {
      seqnames.add(dbSequences.get(i).getName());
    }

    // Sorted by name alphabetically, so the order does not follow registration order.
    Collections.sort(seqnames);

    return seqnames.toArray(new String[seqnames.size()]);
  }

}
