package oracle.spatial.network.nfe.io;

import java.sql.Connection;

/**
 * Defines a generic way to access NFE storage.
 */

public interface NFEDataSource {
    /**
     * Creates a connection with the data source.
     *
     * @return a Connection object
     * @throws InvalidDBConnectionException if a connection with the data source cannot be created.
     */
    public Connection getConnection()
            throws InvalidDBConnectionException;

    /**
     * Defines the workspace for the connections which have been or will be created by this data source.
     * The shared connections might have been associated with a different workspace and will need to be activated.
     *
     * @param workspaceName is the name of the active workspace
     */
    public void setActiveWorkspace(String workspaceName);

    /**
     * Retrieves the name of the workspace associated with this data source.
     *
     * @return the name of the workspace being used in this data source
     */
    public String getActiveWorkspace();
}
