package oracle.spatial.network.nfe.io.jdbc;

import java.sql.Connection;

import oracle.spatial.network.nfe.io.InvalidDBConnectionException;
import oracle.spatial.network.nfe.io.NFEDataSource;
import oracle.spatial.network.nfe.util.WSUtil;

public abstract class NFEAbstractDataSource implements NFEDataSource {

    /**
     * The name of the active Workspace. It will be used to handle all SQL-based interactions.
     */
    private String workspaceName;

    @Override
    public Connection getConnection() throws InvalidDBConnectionException {
        // Every connection from this source is switched to the active workspace before it is
        // returned, unless the workspace is blank or LIVE.
        Connection connection = getConnectionWihoutWorkspaceHandling();
        // Goto the active workspace unless it is LIVE
        if (workspaceName != null && !workspaceName.trim().equals("") && !workspaceName.equals("LIVE")) {
            try {
                WSUtil.gotoWorkspace(connection, workspaceName);
            } catch (Exception e) {
                // A workspace switch failure is reported as a connection failure, and the
                // connection that was just opened is closed first.
                try {
                    connection.close();
                } catch (Exception closeException) {
                    e.addSuppressed(closeException);
                }
                throw new InvalidDBConnectionException(e.getMessage(), e);
            }
        }
        return connection;
    }

    @Override
    public void setActiveWorkspace(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    @Override
    public String getActiveWorkspace() {
        // Returns the name trimmed and upper-cased, or null if none was set.
        return this.workspaceName != null ? this.workspaceName.trim().toUpperCase() : workspaceName;
    }

    public abstract Connection getConnectionWihoutWorkspaceHandling() throws InvalidDBConnectionException;

}
