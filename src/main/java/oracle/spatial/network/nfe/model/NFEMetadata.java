/*
 * Maps table names to the database sequences that supply their ids; the id manager looks up a
 * table's sequence here when it builds a generator.
 */
package oracle.spatial.network.nfe.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class NFEMetadata
{
  
  protected Map<String, String> tableSequenceMap   = null;

  public NFEMetadata()
  {
    super();
   
    tableSequenceMap = new HashMap<String, String>();    
  }
  
  public void setTableSequence( String tableName, String sequenceName )
  {
    // Holds one sequence per table; registering a table again replaces its sequence.
    tableSequenceMap.put( tableName, sequenceName );
  }
  
  public String getTableSequence( String tableName  )
  {
    return tableSequenceMap.get( tableName );
  }
  
  public boolean hasSequence( String tableName )
  {
    return tableSequenceMap.containsKey( tableName );
  }
  
  public Collection<String> getTablesWithSequence()
  {
    // Returns the map's live key view, so later registrations show up in it.
    return tableSequenceMap.keySet();
  }  
}
