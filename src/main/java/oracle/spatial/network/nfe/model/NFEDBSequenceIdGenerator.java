/*
 * Hands out ids from a named database sequence, fetching a batch of values in one round trip and
 * serving them from a buffer until it runs out. getNextId is synchronized, so concurrent callers
 * share one buffer and each buffered value is handed out once. A failed fetch surfaces as an
 * unchecked RuntimeException.
 */
package oracle.spatial.network.nfe.model;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.network.nfe.io.NFEDataSource;
import oracle.spatial.network.nfe.io.jdbc.JDBCUtils;
import oracle.spatial.network.nfe.util.WSUtil;

public class NFEDBSequenceIdGenerator implements NFEIdGenerator
{
  
  private String sequenceName    = null;
  private NFEDataSource dataSource  = null;
  private long[] idBuffer = null;
  /**
   * Index of the next unused buffered id; when it equals the buffer length, the buffer is empty
   * and the next call refills it.
   */
  private int currIdIndex = 0;
  private int idBufferSize = 1;

  public NFEDBSequenceIdGenerator( String sequenceName, NFEDataSource dataSource, int idBufferSize )
  {
    super();
    if( sequenceName == null )
    {
      throw new IllegalArgumentException( "null sequence name" );
    }
    
    if( dataSource == null )
    {
      throw new IllegalArgumentException( "null data source" );
    }
      
    this.sequenceName = sequenceName; 
    this.dataSource   = dataSource;
    this.idBufferSize = idBufferSize;
    // Starting at the buffer size marks the buffer empty, so the first call fetches.
    currIdIndex = this.idBufferSize;
  }

  public synchronized long getNextId()
  {
    long nextId = 0;
    if( idBuffer == null )
    {
      idBuffer = new long[ this.idBufferSize ];
      currIdIndex = idBufferSize;  
    }
      
    // Example with a buffer size of 3: the first call fetches three values and returns the first,
    // leaving the index at 1. The next two calls return the rest, and the fourth call fetches a
    // new batch.
    if( currIdIndex < idBuffer.length )
    {
      nextId = idBuffer[ currIdIndex++ ];    
    }
    else
    {
      try
      { 
        Connection conn = null; 
        try
        {   
          conn = dataSource.getConnection();
          // The batch size is read here, so a size changed through setIdBufferSize applies from
          // the next fetch; ids already buffered are still served first, because the check above
          // uses the array length.
          idBuffer = JDBCUtils.getSequenceNextValues( conn, sequenceName, idBufferSize );
        }
        finally
        {   
          if( conn != null )
          {
            try 
            {
              // return the connection to the LIVE workspace before closing it
              String workspace = dataSource.getActiveWorkspace();
              if( workspace != null && !workspace.trim().equals("") && !workspace.equals( "LIVE" ) )
                WSUtil.gotoWorkspace( conn, "LIVE" );
              conn.close(); 
            }
            catch (Exception ex ) {};        
            conn = null;              
          }
        }    

        currIdIndex = 0;
        nextId = idBuffer[ currIdIndex++ ];
      }
      catch (SQLException ex)
      {
        throw new RuntimeException( "could not retrieve next id" );
      }
    }
    
    return nextId;
  }

  /**
   * Values below 1 are rejected; the new size takes effect at the next refill.
   */
  public void setIdBufferSize( int idBufferSize )
  {
    if( idBufferSize < 1 )
    {
      throw new IllegalArgumentException( "the id buffer size cannot be less than 1" );  
    }
    
    this.idBufferSize = idBufferSize;    
  }

  public int getIdBufferSize()
  {
    return idBufferSize;
  }
}
