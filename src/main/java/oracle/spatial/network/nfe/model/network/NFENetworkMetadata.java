/*
 * Holds a network's descriptive settings: its name, id, category, geometry type and number of
 * hierarchy levels, plus the table and column names for its nodes, links and paths. Setters store
 * values as given without checks, and getters return them unchanged. Two getters instead derive
 * index names from the network name. Link direction is kept as a string, which isDirected reads
 * regardless of case. toString lists every field and adds a sequence line for each of the three
 * tables, and createCopy rebuilds an equal instance field by field.
 */
package oracle.spatial.network.nfe.model.network;

import oracle.spatial.network.nfe.model.NFEMetadata;

/**
 * This class encapsulates network model metadata information.
 * 
 * @see NFENetwork
 * @see NFEModelManager
 */
public class NFENetworkMetadata extends NFEMetadata
{

  /**
   * Network name. It is also the base of the index names built by getNodeTableIndexName and
   * getLinkTableIndexName, so while it is null both of those return null.
   */
  private String name;
  private long id;
  private String networkCategory;
  private String geometryType;
  /**
   * Stays 0 until setNoOfHierarchyLevels is called, because no constructor assigns it.
   */
  private int noOfHierarchyLevels;
  
  private String nodeTableName;
  private String nodeGeomColumn;
  private String nodeCostColumn;
  
  private String linkTableName;
  private String linkGeomColumn;
  /**
   * Free-form text. setLinkDirection stores any string, while setDirected only ever writes
   * "DIRECTED" or "UNDIRECTED".
   */
  private String linkDirection;
  private String linkCostColumn;

  private String pathTableName;
  private String pathGeomColumn;
  private String pathLinkTableName;
  
  /** 
   * Default constructor. 
   */
  public NFENetworkMetadata()
  {
  }

  /**
   * Get network name.
   * @return network name
   */
  public String getName()
  {
    return name;
  }
 
  /**
   * Set network name.
   * @param name of the network
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * Get network ID.
   * @return network ID
   */
  public long getId()
  {
    return id;
  }
 
  /**
   * Set network ID.
   * @param network id
   */
  public void setId(long id)
  {
    this.id = id;
  }  
  
  /**
   * Get network category.
   * @return network category
   */
  public String getNetworkCategory()
  {
    return networkCategory;
  }
 
  /**
   * Set network category.
   * @param networkCategory
   */
  public void setNetworkCategory(String networkCategory)
  {
    this.networkCategory = networkCategory;
  }

  /**
   * Get geometry type.
   * @return network geometry type
   */
  public String getGeometryType()
  {
    return geometryType;
  }
 
  /**
   * Set geometry type.
   * @param geometryType
   */
  public void setGeometryType(String geometryType)
  {
    this.geometryType = geometryType;
  }

  /** 
   * Get number of supported hierarchies.
   * @return number of supported hierarchies.
   */
  public int getNoOfHierarchyLevels()
  {
    return noOfHierarchyLevels;
  }
  
  /** 
   * Set number of supported hierarchies.
   * @param noOfHierarchyLevels
   */
  public void setNoOfHierarchyLevels(int noOfHierarchyLevels)
  {
    this.noOfHierarchyLevels = noOfHierarchyLevels;
  }

  /**
   * Returns the value stored by setNodeTableName; the getter and setter names differ, so search
   * for both when renaming.
   */
  public String getNodeTable()
  {
    return nodeTableName;
  }
  
  public void setNodeTableName(String name)
  {
     this.nodeTableName = name;
  }
  
  public String getNodeGeomColumn()
  {
     return nodeGeomColumn;
  }
  
  public void setNodeGeomColumn(String geomCol)
  {
     this.nodeGeomColumn = geomCol;
  }
  
  public String getNodeTableIndexName()
  {
    // Gives null when no name is set; for example, name "ROADS" gives "ROADS_nodes_idx".
    if (name == null)
      return null;
    
    return name + "_nodes_idx";
  }
  
  public String getNodeCostColumn()
  {
     return nodeCostColumn;
  }

  public void setNodeCostColumn(String costCol)
  {
     this.nodeCostColumn = costCol;
  }

  /**
   * Returns the value stored by setLinkTableName; as with the node table, the getter and setter
   * names differ.
   */
  public String getLinkTable()
  {
    return linkTableName;
  }
  
  public void setLinkTableName(String name)
  {
     this.linkTableName = name;
  }

  public String getLinkGeomColumn()
  {
    return linkGeomColumn;
  }

  public void setLinkGeomColumn(String geomColumn)
  {
    this.linkGeomColumn = geomColumn;
  }

  public String getLinkTableIndexName()
  {
    // For example, name "ROADS" gives "ROADS_links_idx".
    if (name == null)
      return null;

    return name + "_links_idx";
  }

  public String getLinkDirection()
  {
    return linkDirection;
  }

  public void setLinkDirection(String direction)
  {
    this.linkDirection = direction;
  }

  public boolean isDirected()
  {
    // The value is upper-cased before it is compared, so "directed" or "Directed" both count as
    // directed. Null, "UNDIRECTED" or any other text gives false.
    return linkDirection != null && linkDirection.toUpperCase().equals("DIRECTED");
  }

  public void setDirected(boolean bDirected)
  {
     // Replaces whatever direction text was set before. After setDirected(true), getLinkDirection
     // returns "DIRECTED" and isDirected returns true.
     linkDirection = bDirected ? "DIRECTED" : "UNDIRECTED";
  }

  public String getLinkCostColumn()
  {
     return linkCostColumn;
  }
  
   public void setLinkCostColumn(String costColumn)
  {
     this.linkCostColumn = costColumn;
  }

  public String getPathTableName()
  {
    return pathTableName;
  }
  
  public void setPathTableName(String name)
  {
     this.pathTableName = name;
  }
  
  public String getPathGeomColumn()
  {
     return pathGeomColumn;
  }
  
  public void setPathGeomColumn(String geomCol)
  {
     this.pathGeomColumn = geomCol;
  }
  
  public String getPathLinkTableName()
  {
     return pathLinkTableName;
  }
  
  public void setPathLinkTableName(String pathLinkTableName)
  {
     this.pathLinkTableName = pathLinkTableName;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    
    sb.append("NDMNetworkMetadata \n");
    sb.append("[ \n");
    
    // StringBuilder.append writes the text "null" for a null String, so unset fields still get a
    // line each.
    sb.append("  networkName: "); sb.append(name);
    sb.append("\n");

    sb.append("  networkId: "); sb.append(id);
    sb.append("\n");
    
    sb.append("  networkCategory: "); sb.append(networkCategory);
    sb.append("\n");
    
    sb.append("  geometryType: "); sb.append(geometryType);
    sb.append("\n");
    
    sb.append("  noOfHierarchyLevels: ");  sb.append(noOfHierarchyLevels);
    sb.append("\n");
    
    sb.append("  nodeTableName: "); sb.append(nodeTableName);
    sb.append("\n");
    // The sequence comes from the inherited getTableSequence, which is passed the table name as it
    // stands, even when that name is null.
    sb.append("\t nodeTableSequence: "); sb.append(getTableSequence(nodeTableName));
    sb.append("\n");
    
    sb.append("  nodeGeomColumn: "); sb.append(nodeGeomColumn);
    sb.append("\n");
    
    sb.append("  nodeCostColumn: "); sb.append(nodeCostColumn);
    sb.append("\n");
    
    sb.append("  linkTableName: "); sb.append(linkTableName);
    sb.append("\n");
    sb.append("\t linkTableSequence: "); sb.append(getTableSequence(linkTableName));
    sb.append("\n");    
    
    sb.append("  linkGeomColumn: "); sb.append(linkGeomColumn);
    sb.append("\n");

    sb.append("  linkDirection: "); sb.append(linkDirection);
    sb.append("\n");

    sb.append("  linkCostColumn: "); sb.append(linkCostColumn);
    sb.append("\n");

    sb.append("  pathTableName: "); sb.append(pathTableName);
    sb.append("\n");
    sb.append("\t pathTableSequence: "); sb.append(getTableSequence(pathTableName));
    sb.append("\n");
    
    sb.append("  pathGeomColumn: "); sb.append(pathGeomColumn);
    sb.append("\n");

    sb.append("  pathLinkTableName: "); sb.append(pathLinkTableName);
    sb.append("\n");

    sb.append("]\n");
    return sb.toString();
  }
  
  /**
   * Create a copy of an <code>NFENetworkMetadata</code>,
   * with all of properties initialized to this instance properties.
   * @return a new instance of <code>NFENetworkMetadata</code> initialized
   */
  public NFENetworkMetadata createCopy()
  {
    NFENetworkMetadata copy = new NFENetworkMetadata();
    // Strings are immutable and may be null, so they are shared as they are
    copy.setName(name);
    // The boxed Long is unboxed again by setId(long), so the copy holds the same primitive value;
    // the Integer on the hierarchy-level line behaves the same way.
    copy.setId(new Long(id));
    copy.setNetworkCategory(networkCategory);
    copy.setGeometryType(geometryType);
    copy.setNoOfHierarchyLevels(new Integer(noOfHierarchyLevels));
    copy.setNodeTableName(nodeTableName);
    copy.setNodeGeomColumn(nodeGeomColumn);
    copy.setNodeCostColumn(nodeCostColumn);
    copy.setLinkTableName(linkTableName);
    copy.setLinkGeomColumn(linkGeomColumn);
    copy.setLinkDirection(linkDirection);
    copy.setLinkCostColumn(linkCostColumn);
    copy.setPathTableName(pathTableName);
    copy.setPathGeomColumn(pathGeomColumn);
    copy.setPathLinkTableName(pathLinkTableName);
    // Every field is either a primitive or an immutable String. Changing the copy through its
    // setters therefore never affects the original.
    return copy;
  }

}
