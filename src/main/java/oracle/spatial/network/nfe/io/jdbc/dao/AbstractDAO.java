package oracle.spatial.network.nfe.io.jdbc.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.spatial.network.nfe.io.jdbc.SQLValidator;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.util.Logger;

/**
 * Abstract Data Access Object Pattern
 */
public class AbstractDAO
{
    private static Logger logger = Logger.getLogger( AbstractDAO.class.getName() );
    
    /**
     * Protected so subclasses can use the connection directly; getConnection returns this same
     * reference.
     */
    protected Connection conn = null;
    
    private NFEModel              model  = null;
    private SQLValidator         sqlValidator = null;
    
	/**
     * @param conn
     */
    public AbstractDAO( Connection conn, NFEModel model )
    {
        // Only the connection is required; the model may be null and is handed back unchanged by
        // getModel.
        if ( conn  == null )
            throw new NullPointerException( "Connection cannot be null" );
          
        this.conn = conn;
        this.model = model;
        this.sqlValidator = SQLValidator.getInstance();
    }
    
    public Connection getConnection()
    {
        return conn;
    }
    
    public NFEModel getModel()
    {
        return this.model;
    }
    
    public SQLValidator getSQLValidator()
    {
    	return this.sqlValidator;
    }
    
	/**
	 * @param statement
	 */
	protected void close( Statement statement )
	{
		// Null-safe, and a failure to close is logged instead of thrown, so this can sit in a
		// finally block without hiding an exception that is already propagating.
		try
		{
			if ( statement != null )
			{
				statement.close();
			}
		}
		catch ( SQLException e )
		{
			logger.error( e );
		}
	}
	
	/**
	 * @param rs
	 */
	protected void close( ResultSet rs )
	{
		try
		{
			if ( rs != null )
			{
				rs.close();
			}
		}
		catch ( SQLException e )
		{
			logger.error( e );
		}
	}
	
	/**
	 * Execute an update.
	 * 
	 * @param statement The statement to execute.
	 * @param sql The SQL to execute.
	 * @return The number of rows updated.
	 * 
	 * @throws SQLException if anything goes wrong.
	 */
	protected int executeUpdate(PreparedStatement statement, String sql) throws SQLException {
	    // The sql argument is only written to the debug log; the statement runs as it was
	    // prepared, so pass the same text that was used to prepare it.
	    logger.debug(sql);
	    return statement.executeUpdate();
	}
	
	/**
	 * Execute an stored procedure.
	 * 
	 * @param statement The statement to execute.
	 * @param sql The SQL to execute.
	 * 
	 * @throws SQLException if anything goes wrong.
	 */
	protected void execute(CallableStatement statement, String sql) throws SQLException {
	    logger.debug(sql);
	    statement.execute();
	}
	
	/**
	 * Execute a statement.
	 * 
	 * @param statement The statement to execute.
	 * @param sql The SQL to execute.
	 * @return Whether the statement returned a resultset
	 * 
	 * @throws SQLException if anything goes wrong.
	 */
	protected boolean execute(PreparedStatement statement, String sql) throws SQLException {
	    logger.debug(sql);
	    return statement.execute();
	}
	
	/**
	 * Execute a query.
	 * 
	 * @param statement The statement to execute.
	 * @param sql The SQL to execute.
	 * @return The result of the query.
	 * 
	 * @throws SQLException if anything goes wrong.
	 */
	protected ResultSet executeQuery(PreparedStatement statement, String sql) throws SQLException {
	    logger.debug(sql);
	    return statement.executeQuery();
	}
}
