package oracle.spatial.network.nfe.io.jdbc;

import oracle.spatial.network.nfe.io.InvalidDBConnectionException;
import oracle.spatial.network.nfe.io.NFEDataSource;

/**
 * NFEConnectionDataSource defines how to manage Oracle Database in order to set and retrieve connection data,
 * create a datasource, and, test connection.
 */
public interface NFEConnectionDataSource extends NFEDataSource {
    /**
     * Set the values for this connection data source from the parameter data. To create the appropriate connection
     * object, invoke {@link #initDatasource()}
     *
     * @param connData the new connection data
     */
    public void setConnectionData(DbConnectionData connData);

    /**
     * Creates a datasource upon performing a connection validation with information defined by {@link #setConnectionData}.
     *
     * @throws InvalidDBConnectionException if the connection data is invalid or the datasource cannot be created.
     */
    public void initDatasource() throws InvalidDBConnectionException;

    /**
     * Test the connection.
     *
     * @throws Exception if the connection test fails
     */
    public void testConnection() throws Exception;

}
