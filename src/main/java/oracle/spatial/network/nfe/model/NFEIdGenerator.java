/*
 * Supplies ids one at a time, with a settable number of ids fetched per batch.
 */
package oracle.spatial.network.nfe.model;

public interface NFEIdGenerator
{
  public long getNextId();
  public void setIdBufferSize( int idBufferSize );
  public int getIdBufferSize();  
    
}
