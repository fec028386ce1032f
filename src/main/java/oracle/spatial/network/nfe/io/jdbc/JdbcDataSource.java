/*
 * Builds an Oracle JDBC data source from connection settings held in static fields, so every
 * JdbcDataSource instance shares one OracleDataSource and one DbConnectionData. setConnectionData
 * stores the settings, and initDatasource validates them, builds the JDBC URL and configures the
 * OracleDataSource. getConnectionWihoutWorkspaceHandling initializes lazily and hands out
 * connections with auto-commit off, while the inherited getConnection then moves them to the
 * active workspace. testConnection runs a trivial query and returns the connection to LIVE before
 * closing it.
 */
package oracle.spatial.network.nfe.io.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.nfe.io.InvalidDBConnectionException;
import oracle.spatial.network.nfe.util.NFEUtil;
import oracle.spatial.network.nfe.util.WSUtil;
import oracle.spatial.util.Logger;

/**
 * JdbcDataSource holds references to the database connection parameters. Its connection is implemented and
 * managed by OracleDataSource.
 */

public class JdbcDataSource extends NFEAbstractDataSource implements NFEConnectionDataSource {
    private static Logger logger = Logger.getLogger(JdbcDataSource.class.getName());
    private static ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");

    /**
     * Both fields are static, so settings stored or cleared through one instance affect all
     * instances.
     */
    private static OracleDataSource ods = null;
    private static DbConnectionData connData = null;

    @Override
    public void initDatasource() throws InvalidDBConnectionException {
        // Settings are validated before anything is built; missing settings fail at once instead
        // of producing a malformed URL.
        if (connData != null) {
            DbConnectionValidator.validate(connData);
        } else {
            throw new InvalidDBConnectionException(msgs.getString("connection.noData.error"));
        }
        try {
            // SQLException from configuring the OracleDataSource is wrapped so callers only see
            // InvalidDBConnectionException.
            String URL = getURL();
            ods = new OracleDataSource();
            ods.setURL(URL);
            ods.setUser(connData.getUserName());
            ods.setPassword(connData.getPassword());
        } catch (SQLException e) {
            throw new InvalidDBConnectionException(msgs.getString("connection.invalidInit.error"), e);
        }
    }

    /**
     * The stored connection data is kept, so the next connection request rebuilds the data source
     * from the current settings.
     */
    public void closeDataSource() {
        ods = null;
    }

    /**
     * Returns a connection from Oracle Database.
     *
     * @return The connection for Database operations.
     * @throws InvalidDBConnectionException in the case it is not possible to get connection by data source variable.
     */
    @Override
    public Connection getConnectionWihoutWorkspaceHandling() throws InvalidDBConnectionException {
        Connection conn;
        // Lazy initialization means the first connection request also triggers validation of
        // connData.
        if (ods == null) {
            initDatasource();
        }
        try {
            conn = ods.getConnection();
            // Auto-commit is off, so callers must commit or roll back their own work.
            conn.setAutoCommit(false);
        } catch (Exception e) {
            logger.error(e);
            // The message comes from at most two cause levels down: with no cause, e's own message
            // is used; with a cause that has no cause, that cause's message is used; otherwise the
            // innermost message is used and the middle exception becomes the cause.
            Throwable cause = e.getCause();

            if (cause == null) {
                throw new InvalidDBConnectionException(NFEUtil.getErrorMessage(e.getMessage()), e);
            }
            if (cause.getCause() == null) {
                throw new InvalidDBConnectionException(NFEUtil.getErrorMessage(cause.getMessage()), e);
            } else {
                throw new InvalidDBConnectionException(NFEUtil.getErrorMessage(cause.getCause().getMessage()), cause);
            }
        }

        return conn;
    }

    public DbConnectionData getConnectionData() {
        return connData;
    }

    /**
     * Set the values for this connection data source from the <code>connData</code> data.
     * To create the appropriate connection object, invoke {@link #initDatasource()}.
     *
     * @param connData the new connection data
     */
    @Override
    public void setConnectionData(DbConnectionData connData) {
        // An existing data source is not rebuilt here, so new settings take effect only after
        // initDatasource is called again or closeDataSource clears it.
        JdbcDataSource.connData = connData;
    }

    /**
     * Test the connection.
     *
     * @throws Exception when passing values does not make connection success
     */
    @Override
    public void testConnection() throws Exception {
        Connection conn = null;
        try {
            // getConnection may already have switched this connection to the active workspace,
            // which the finally block undoes.
            conn = getConnection();
            String sql = "select 1 from dual";
            execSimpleStatement(conn, sql);
        } finally {
            if (conn != null) {
                // if working with workspaces, make sure to go back to LIVE
                String wsName = getActiveWorkspace();
                // This test matches the one in getConnection, so the switch back to LIVE happens
                // only when a switch away from LIVE was made.
                if (wsName != null && !wsName.trim().equals("") && !wsName.equals("LIVE")) {
                    WSUtil.gotoWorkspace(conn, "LIVE");
                }
                conn.close();
            }
        }
    }

    private static String getURL() {
        // jdbc type (mode) : thin or oci
        String URL = "jdbc:oracle:" + connData.getJdbcDriverMode() + ":@";
        String url;
        if (connData.getServiceName() != null && !connData.getServiceName().isEmpty()) {
            // using service name
            if (connData.getJdbcDriverMode().equals("thin")) {
                URL = URL + "//";
            }
            url = URL + connData.getHost() + ":" + connData.getPort() + "/" + connData.getServiceName();
        } else {
            // using sid
            url = URL + connData.getHost() + ":" + connData.getPort() + ":" + connData.getSid();
        }
        logger.debug(">> DB URL: " + url);
        return url;
    }

    private static class DbConnectionValidator {
        private static ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
        private static int MIN_PORT_VALUE = 0, MAX_PORT_VALUE = 65535;

        /**
         * Checks run in order and the first failure throws; either a SID or a service name is
         * enough.
         */
        public static void validate(DbConnectionData newData) throws InvalidDBConnectionException {
            if (NFEUtil.isEmpty(newData.getHost())) {
                throw new InvalidDBConnectionException(msgs.getString("connection.host.error"));
            }
            if (NFEUtil.isEmpty(newData.getPort())) {
                throw new InvalidDBConnectionException(msgs.getString("connection.port.error"));
            } else {
                validatePort(newData.getPort());
            }
            if (NFEUtil.isEmpty(newData.getSid()) && NFEUtil.isEmpty(newData.getServiceName())) {
                throw new InvalidDBConnectionException(msgs.getString("connection.sid-serviceName.error"));

            }
            if (NFEUtil.isEmpty(newData.getUserName())) {
                throw new InvalidDBConnectionException(msgs.getString("connection.userName.error"));

            }
            if (NFEUtil.isEmpty(newData.getPassword())) {
                throw new InvalidDBConnectionException(msgs.getString("connection.password.error"));
            }
        }

        /**
         * The port must parse as an int within 0 to 65535 inclusive: "abc" fails the format check
         * and "70000" fails the range check.
         */
        private static void validatePort(String port) throws InvalidDBConnectionException {
            // If can not convert to integer, display exception message
            int portNumber = -1;
            try {
                portNumber = Integer.parseInt(port);
            } catch (NumberFormatException nfe) {
                throw new InvalidDBConnectionException(msgs.getString("connection.format.port.error"));
            }

            if (portNumber < MIN_PORT_VALUE || portNumber > MAX_PORT_VALUE) {
                throw new InvalidDBConnectionException(msgs.getString("connection.range.port.error"));
            }
        }

    }

    /**
     * Runs the SQL and always closes the statement, ignoring any error from close so that it
     * cannot hide an error from execute.
     */
    private static void execSimpleStatement(Connection conn, String sql) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            logger.debug(sql);
            stmt.execute(sql);
        } catch (SQLException sqlEx) {
            throw sqlEx;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                }
            }
        }
    }

}
