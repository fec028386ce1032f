package oracle.spatial.network.nfe.io.jdbc.service;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.network.nfe.io.NFEDataSource;
import oracle.spatial.network.nfe.io.service.NFEIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.util.WSUtil;

/**
 * <p>
 * an abstract base class for JDBC implementations
 * of the NFE IO services
 * </p>
 */
public abstract class JDBCAbstractIOService implements NFEIOService {

    private NFEIOServiceProvider serviceProvider = null;
    private NFEModel model = null;
    private NFEDataSource dataSource = null;

    /**
    * Creates and initializes this <class>JDBCAbstractIOService</class> instance.
    * <br>
    * Subclasses should call this super constructor to pass IO service provider.
    * 
    * @param serviceProvider a <code>NFEIOServiceProvider</code> instance
    * @exception <code>IllegalArgumentException</code> if IO service provider is null
    */
    public JDBCAbstractIOService(NFEIOServiceProvider serviceProvider) {
        // The provider is fixed at construction and never null, unlike model and data source,
        // which stay null until their setters are called.
        if (serviceProvider == null) {
            throw new IllegalArgumentException("null service provider");
        }
        this.serviceProvider = serviceProvider;
    }

    /**
    * @see NFEIOService.setModel()
    */
    @Override
    public void setModel(final NFEModel model) {
        if (model == null) {
            throw new IllegalArgumentException("null model");
        }
        this.model = model;
    }


    /**
    * @see NFEIOService.getModel()
    */
    @Override
    public NFEModel getModel() {
        return model;
    }


    /**
    * @see NFEIOService.setDataSource()
    */
    @Override
    public void setDataSource(NFEDataSource dataSource) {
        if (dataSource == null) {
            throw new IllegalArgumentException("null data source");
        }
        this.dataSource = dataSource;
    }


    /**
    * @see NFEIOService.getDataSource()
    */
    @Override
    public NFEDataSource getDataSource() {
        return this.dataSource;
    }       


    /**
    * @see NFEIOService.getServiceProvider()
    */
    @Override
    public NFEIOServiceProvider getServiceProvider() {
        return this.serviceProvider;
    }


    /**
    * Safely close connection
    *
    * @param connection a <code>Connection</code> instance
    */
    protected void close(Connection connection) {
        if (connection != null) {
            try {
                // For a versionable model the connection is switched back to the LIVE workspace
                // before closing, so the next user of a pooled connection does not inherit this
                // service's workspace.
                if (isModelVersionable()) {
                    WSUtil.gotoWorkspace(connection, "LIVE");
                }
                // Any failure, including from the workspace switch, is swallowed; if gotoWorkspace
                // throws, close is skipped and the connection stays open.
                connection.close();
            } catch (Exception any) {
            } finally {
                // Assigning null only clears the local parameter; the caller's reference is
                // unchanged and must not be reused after this call.
                connection = null;
            }
        }
    }

    private boolean isModelVersionable() {
        // A model that is unset or has no metadata counts as not versionable, so no workspace
        // switch happens.
        if (model != null && model.getMetadata() != null &&
            model.getMetadata().isVersionable()) {
            return true;
        }
        return false;
    }


    /**
    * Safely roll back connection
    *
    * @param connection a <code>Connection</code> instance
    */
    protected void rollback(Connection connection) {
        if (connection != null) {
            try {
                // SQLException is swallowed, so callers cannot tell whether the rollback happened.
                connection.rollback();
            } catch (SQLException sqle) {
            } finally {
                connection = null;
            }
        }
    }

    /**
    * Safely commit connection
    *
    * @param connection a <code>Connection</code> instance
    */
    protected void commit(Connection connection) {
        if (connection != null) {
            try {
                connection.commit();
            } catch (SQLException sqle) {
                throw new RuntimeException(sqle);
            } finally {
                connection = null;
            }
        }
    }

    /**
    * Safely commit and close connection
    *
    * @param connection a <code>Connection</code> instance
    */
    protected void commitAndClose(Connection connection) {
        if (connection != null) {
            try {
                // Commit comes before the workspace switch so the pending changes are saved in the
                // workspace they were made in.
                connection.commit();
            } catch (SQLException sqle) {
                rollbackAndClose(connection);
                throw new RuntimeException(sqle);
            }
            try {
                if (isModelVersionable()) {
                    WSUtil.gotoWorkspace(connection, "LIVE");
                }
                connection.close();
            } catch (Exception any) {
            } finally {
                connection = null;
            }
        }
    }

    /**
    * Safely roll back and close connection
    *
    * @param connection a <code>Connection</code> instance
    */
    protected void rollbackAndClose(Connection connection) {
        if (connection != null) {
            try {
                // Rollback comes first so the discarded changes belong to the current workspace; a
                // failed rollback skips the switch and close.
                connection.rollback();
                if (isModelVersionable()) {
                    WSUtil.gotoWorkspace(connection, "LIVE");
                }
                connection.close();
            } catch (Exception any) {
            } finally {
                connection = null;
            }
        }
    }
}
