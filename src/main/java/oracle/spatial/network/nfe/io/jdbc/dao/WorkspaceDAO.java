/*
 * Keeps the links between a network model and its versioned workspaces, and runs workspace create
 * and remove operations over the JDBC connection held by AbstractDAO. Most methods follow one
 * pattern. Each builds SQL, prepares a statement and binds parameters. It then runs the statement
 * through the inherited executeQuery or executeUpdate helper and closes resources in finally,
 * wrapping failures in NFEIOException. The USER_SDO_NFE_MODEL_WORKSPACE table maps a model id to
 * workspace names, each with a bounding rectangle and Y/N lock and MBR flags, and the insert,
 * update, select and delete methods share that column layout. Conflict detection compares the rows
 * of a table's "_conf" companion between two workspaces.
 */
package oracle.spatial.network.nfe.io.jdbc.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.util.ORAWorkspaceJDBCUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.NFEConstants;
import oracle.spatial.network.nfe.beans.NFEWorkspace;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelMetadata;
import oracle.spatial.network.nfe.workspace.ConflictDescriptor;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

public class WorkspaceDAO extends AbstractDAO
{
    /**
     * One logger is shared by every instance and records each failure before it is rethrown or
     * dropped.
     */
    private static Logger logger = Logger.getLogger(WorkspaceDAO.class.getName());

    /**
     * The connection and model are stored by AbstractDAO. updateVersiongForProject reads the
     * model's metadata id, so that call needs a model with metadata.
     */
    public WorkspaceDAO(Connection connection, NFEModel model)
    {
        super(connection, model);
    }
    
    /**
     * Compares rows of the "<tableName>_conf" table between the current and the parent
     * workspace and returns one descriptor per differing non-key column. primaryKeysName must hold
     * upper-case column names, since column names are upper-cased before the lookup. On any
     * failure the list is cleared and an NFEIOException is thrown, so callers never get a partial
     * result.
     */
    public List<ConflictDescriptor> getWorkspaceConflicts(String tableName, String currentWorkspace, 
                                                          String parentWorkspace, List<String> primaryKeysName) throws NFEIOException
    {
        List<ConflictDescriptor> conflictDescriptors = new ArrayList<ConflictDescriptor>();
    	
        // A table name cannot be a JDBC bind parameter, so the validator puts the checked
        // "<tableName>_conf" name in place of the :tab placeholder. Only the two workspace names
        // are bound.
        String query = "select * from :tab where wm_workspace = ? or wm_workspace = ?";
        query = getSQLValidator().getValidatedQuery(getConnection(), query, tableName+"_conf");
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Rows are keyed by a map from upper-cased key column name to the key value as a string.
        // HashMap equality lets the same key values match across the two tables. A second row with
        // the same key in one workspace overwrites the first.
        Hashtable<Map<String, String>, Object[]> currentRows = new Hashtable<Map<String, String>, Object[]>();
        Hashtable<Map<String, String>, Object[]> parentRows = new Hashtable<Map<String, String>, Object[]>();
        try
        {
            ps = conn.prepareStatement(query);
            ps.setString(1, currentWorkspace);
            ps.setString(2, parentWorkspace);
            rs = executeQuery(ps, query);
    		ResultSetMetaData rsm = rs.getMetaData();
            int columns = rsm.getColumnCount();
            // These indexes are zero-based so they line up with positions in the row arrays built
            // below, while JDBC metadata is one-based.
            List<Integer> primaryKeys = new ArrayList<Integer>();
            int wsIdx = -1;
            int delIdx = -1;
            // Example: for columns (ID, WM_WORKSPACE, NAME, WM_DELETED) with primaryKeysName
            // ["ID"], this gives primaryKeys [0], wsIdx 1 and delIdx 3. The checks are else-if, so
            // a key column is never treated as a workspace or deleted column.
            for (int i = 1; i <= columns; i++)
            {
            	String colName = rsm.getColumnName(i);
            	if (primaryKeysName.contains(colName.toUpperCase()))
                    primaryKeys.add(i - 1);
            	else if (colName.equalsIgnoreCase("WM_WORKSPACE"))
                    wsIdx = i - 1;
            	else if (colName.equalsIgnoreCase("WM_DELETED"))
                    delIdx = i - 1;
            }
            // Each result row is copied into an Object array and tagged by its WM_WORKSPACE value
            // and its key values.
            while(rs.next())
            {
                Object[] row = new Object[columns];
                String ws = null;
                Map<String, String> primaryKeyValues = new HashMap<String, String>();
                for (int i = 1; i <= columns; i++)
                {
                	String colName = rsm.getColumnName(i);
                    row[i - 1] = rs.getObject(i);
                    if (primaryKeysName.contains(colName.toUpperCase()))
                    {
                        String value = row[i - 1].toString();
                        primaryKeyValues.put(colName.toUpperCase(), value);
                    }
                    else if (colName.equalsIgnoreCase("WM_WORKSPACE"))
                    	ws = row[i - 1].toString();
                }
                // A row is kept only when a workspace value and at least one key column were
                // found. The query returns only the two requested workspaces, so any row not from
                // the current workspace is filed as a parent row.
                if (ws != null && !primaryKeyValues.isEmpty())
                {
	                // The match ignores case. If both names are equal, every row lands in
	                // currentRows and no conflicts can be found.
	                if (ws.equalsIgnoreCase(currentWorkspace))
	                {
		                currentRows.put(primaryKeyValues, row);
	                }
	                else
	                {
	                    parentRows.put(primaryKeyValues, row);
	                }
                }
            }
            if (currentRows.size() > 0)
            {
                // Only keys present in both workspaces are compared, so a row that exists in just
                // one of them yields no descriptor.
                Enumeration<Map<String, String>> pks = currentRows.keys();
                while (pks.hasMoreElements())
                {
                	Map<String, String> pk = pks.nextElement();
                    Object[] row1 = currentRows.get(pk);
                    if (row1 == null)
                    	continue;
                    Object[] row2 = parentRows.get(pk);
                    if (row2 == null)
                    	continue;
                    // Key, workspace and deleted-flag columns are skipped. Two nulls count as
                    // equal, while null against a value, or values that differ by equals, count as
                    // a conflict.
                    for (int column = 0; column < columns; column++)
                    {
                        if (primaryKeys.contains(column))
                        	continue;
                        if (column == wsIdx || column == delIdx)
                        	continue;
                        
                        if ((row1[column] == null) && (row2[column] == null))
                        	continue;
                        if (((row1[column] == null) || (row2[column] == null))
                                || (!row1[column].equals(row2[column])))
                        {
                        	Object row1Corrected = null;
                        	Object row2Corrected = null;
                        	// Metadata is one-based, hence column + 1. Geometry and annotation
                        	// columns come back as STRUCTs and are loaded into JGeometry and
                        	// AnnotationText so the descriptor holds Java objects. Other values
                        	// are passed on as getObject returned them.
                        	if(rsm.getColumnTypeName(column + 1).equalsIgnoreCase("MDSYS.SDO_GEOMETRY"))
                        	{
                        		row1Corrected = JGeometry.load((STRUCT)row1[column]);
                        		row2Corrected = JGeometry.load((STRUCT)row2[column]);
                        	}
                            else if(rsm.getColumnTypeName(column + 1).equalsIgnoreCase("MDSYS.ST_ANNOTATION_TEXT"))
                            {
                            	row1Corrected = AnnotationText.load((STRUCT)row1[column]);
                            	row2Corrected = AnnotationText.load((STRUCT)row2[column]);
                            }
                            else
                            {
                        		row1Corrected = row1[column];
                        		row2Corrected = row2[column];

                            }
                        	
                            // The parent value and parent deleted flag come before the current
                            // ones. Example: ID 7 with NAME "A" in the parent and "B" in the
                            // current workspace gives ({ID=7}, "NAME", "A", "B", parentDeleted,
                            // currentDeleted).
                            conflictDescriptors.add(new ConflictDescriptor(pk, rsm.getColumnName(column + 1),
                                                                    		row2Corrected , row1Corrected, 
                                                                    		row2[delIdx].toString(), row1[delIdx].toString()));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        	// Any exception, including a failed STRUCT cast, ends here. Clearing the list keeps a
        	// partly filled list from being reused.
        	conflictDescriptors.clear();
            throw new NFEIOException(e);
        }
        finally
        {
        	close(rs);
            close(ps);
        }
        return conflictDescriptors;
    }

    /**
     * Returns the workspace names linked to the metadata's model id, in the order the database
     * returns them, or an empty list when there are none.
     */
    public List<String> getWorkspaces(NFEModelMetadata nfeModelMetadata) throws NFEIOException
    {
    	
        StringBuilder sql = new StringBuilder();
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> workspaces = new ArrayList<String>();
		
		String table = "USER_SDO_NFE_MODEL_WORKSPACE";
		sql.append("select workspace from ");
        sql.append(table);
		sql.append(" where  model_id = ?");
    	
		try
        {   
            ps = getConnection().prepareStatement(sql.toString());
            
            ps.setLong(1, nfeModelMetadata.getId());
            
            rs = executeQuery(ps, sql.toString());
            
            while(rs.next())
            {
            	workspaces.add(rs.getString(1));
            }
        }
		catch (SQLException e)
        {
			logger.error(e);
			throw new NFEIOException(e);
        }
        finally
        {
            close(rs);
            close(ps);
        }
        return workspaces;
    }
	
	
	/**
	 * Removes the named workspace and all workspaces below it through dbms_wm.RemoveWorkspaceTree.
	 * The name becomes a literal inside the PL/SQL block rather than a bind variable, so it is
	 * first checked by Util.checkSQLName against the maximum object name length. Exceptions are
	 * logged and not rethrown, so the caller gets no signal when removal fails.
	 */
	public void removeLeafWorkspace(String workspaceName) throws NFEIOException
	{
		CallableStatement ps = null;
		
		try
		{			
			
			String sql = "declare\n" + 
					"begin\n" + 
					"dbms_wm.RemoveWorkspaceTree('" + Util.checkSQLName(workspaceName, NFEConstants.MAX_LENGTH_OBJECT_NAME) + "');\n" + 
					"end;\n";
			ps = conn.prepareCall(sql);
			
			executeUpdate(ps, sql);
			
		} 
		catch (Exception e)
		{
			logger.error(e);
		}
		finally
		{
			close(ps);
		}
		
	}
    
	
	/**
	 * Deletes only the model-to-workspace link row and leaves the workspace itself in place. A
	 * delete that matches no row completes without error.
	 */
	public void deleteWorkspaceRel(NFEModelMetadata nfeModelMetadata, String workspace) throws NFEIOException
    {
    	
        StringBuilder sql = new StringBuilder();
        PreparedStatement ps = null;
		
		String table = "USER_SDO_NFE_MODEL_WORKSPACE";
		sql.append("delete from ");
        sql.append(table);
		sql.append(" where  model_id = ? and workspace = ?");
    	
		try
        {   
            ps = getConnection().prepareStatement(sql.toString());
            
            ps.setLong(1, nfeModelMetadata.getId());
            ps.setString(2, workspace);
            
            executeUpdate(ps, sql.toString());
 
        }
		catch (SQLException e)
        {
			logger.error(e);
			throw new NFEIOException(e);
        }
        finally
        {
            close(ps);
        }
    }  

	
	/**
	 * Builds one NFEWorkspace per link row of the model. JDBC getDouble returns 0 for a NULL
	 * coordinate. Each flag becomes true only when its column, trimmed, is exactly "Y", so NULL,
	 * "N" or lower-case "y" leave the bean's default.
	 */
	public List<NFEWorkspace> getModelWorkspaces(long modelId) throws NFEIOException
    {
    	
        StringBuilder sql = new StringBuilder();
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<NFEWorkspace> workspaces = new ArrayList<NFEWorkspace>();
		
		String table = "USER_SDO_NFE_MODEL_WORKSPACE";
		sql.append("select workspace, lower_x, upper_x, lower_y, upper_y, lock_ind, mbr_ind from ");
        sql.append(table);
		sql.append(" where  model_id = ?");
    	
		try
        {   
            ps = getConnection().prepareStatement(sql.toString());
            
            ps.setLong(1, modelId);
            
            rs = executeQuery(ps, sql.toString());
            
            while(rs.next())
            {
            	NFEWorkspace workspace = new NFEWorkspace();
            	workspace.setModelId(modelId);
            	workspace.setWorkspace(rs.getString(1));
            	workspace.setLowerX(rs.getDouble(2));
            	workspace.setUpperX(rs.getDouble(3));
            	workspace.setLowerY(rs.getDouble(4));
            	workspace.setUpperY(rs.getDouble(5));
            	String lockInd = rs.getString(6);
            	if(lockInd != null && lockInd.trim().equals("Y"))
            		workspace.setLockInd(true);
            	String mbrInd = rs.getString(7);
            	if(mbrInd != null && mbrInd.trim().equals("Y"))
            		workspace.setMbrInd(true);
            	
            	workspaces.add(workspace);
            }
        }
		catch (SQLException e)
        {
			logger.error(e);
			throw new NFEIOException(e);
        }
        finally
        {
            close(rs);
            close(ps);
        }
        return workspaces;
    }

	
	/**
	 * Stores the boolean as "Y" or "N" in VERSIONABLE_IND of the metadata row whose id belongs to
	 * this DAO's model.
	 */
	public void updateVersiongForProject(boolean i_projectVersioned) throws NFEIOException
    {
    	
        StringBuilder sql = new StringBuilder();
        PreparedStatement ps = null;
		
		String table = "USER_SDO_NFE_MODEL_METADATA";
		sql.append("update ");
        sql.append(table);
		sql.append(" set VERSIONABLE_IND = ?");
    	sql.append(" where id = ?");
    	
		try
        {
            ps = getConnection().prepareStatement(sql.toString());
            
			if (i_projectVersioned)
			{
				ps.setString(1, "Y");
			}
			else
			{
				ps.setString(1, "N");
			}
            ps.setLong(2, getModel().getMetadata().getId());
            executeUpdate(ps, sql.toString());
        }
        catch (SQLException e)
        {
			logger.error(e);
			throw new NFEIOException(e);
        }
        finally
        {
            close(ps);
        }
    }

	
	/**
	 * Creates newWorkspaceName as a child of parentWorkspaceName through ORAWorkspaceJDBCUtil.
	 * Database error 20023 is turned into an NFEIOException with code WS_ALREADY_EXISTS, so
	 * callers can tell a duplicate name from other failures, which are wrapped as they are.
	 */
	public void createWorkspace(String parentWorkspaceName, String newWorkspaceName) throws NFEIOException
	{
		try 
		{            
		            
            ORAWorkspaceJDBCUtil.createWorkspace(getConnection(), parentWorkspaceName, newWorkspaceName);
            logger.debug("created workspace: "+ newWorkspaceName+" with parent workspace:"+parentWorkspaceName);
            
        } 
		catch (Exception e) 
		{
			logger.error(e);
            if ((e instanceof SQLException) && ((SQLException) e).getErrorCode() == 20023)
            {            	
                throw new NFEIOException(
                        "A Workspace already exists with the same name.",
                        NFEIOException.WS_ALREADY_EXISTS);
            }
            else
            {
				throw new NFEIOException(e);
            }
		} 
	}
	
	/**
	 * Inserts one link row for the bean. The MBR and lock booleans are stored as "Y"/"N", the same
	 * form getModelWorkspaces reads back, and the rectangle is written as four doubles.
	 */
	public void createModelWorkspaceRel(NFEWorkspace nfeWorkspace) throws NFEIOException
	{		
		StringBuilder sql = new StringBuilder();		
        PreparedStatement ps = null;

		
		StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
		sb.append("USER_SDO_NFE_MODEL_WORKSPACE");
		sb.append(" (model_id, WORKSPACE, MBR_IND, LOWER_X, UPPER_X, LOWER_Y, UPPER_Y, LOCK_IND)");
        sb.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?) ");
        
        try
        {
            ps = getConnection().prepareStatement(sb.toString());
            ps.setLong(1, nfeWorkspace.getModelId());
            ps.setString(2, nfeWorkspace.getWorkspace());
			if (nfeWorkspace.isMbrInd())
			{
            	ps.setString(3, "Y");
			}
			else
			{
				ps.setString(3, "N");
			}
            ps.setDouble(4, nfeWorkspace.getLowerX());
            ps.setDouble(5, nfeWorkspace.getUpperX());
            ps.setDouble(6, nfeWorkspace.getLowerY());
            ps.setDouble(7, nfeWorkspace.getUpperY());
			if (nfeWorkspace.isLockInd())
			{
            	ps.setString(8, "Y");
			}
			else
			{
				ps.setString(8, "N");
			}
            executeUpdate(ps, sb.toString());
        }
        catch (SQLException e)
        {
			logger.error(e);
			throw new NFEIOException(e);
        }
        finally
        {
            close(ps);
        }
	}
	

	/**
	 * Removes just the named workspace through dbms_wm.RemoveWorkspace, with the same name check
	 * as removeLeafWorkspace. Database error 20164 becomes WS_NOT_LEAF, and other failures are
	 * wrapped. Unlike removeLeafWorkspace, every failure reaches the caller.
	 */
	public void removeWorkspace(String workspaceName) throws NFEIOException
	{
		CallableStatement ps = null;

		try
		{			

			String sql = "declare\n" + 
					"begin\n" + 
					"dbms_wm.RemoveWorkspace('" + Util.checkSQLName(workspaceName, NFEConstants.MAX_LENGTH_OBJECT_NAME) + "');\n" + 
					"end;\n";
			ps = conn.prepareCall(sql);

			executeUpdate(ps, sql);
		}
		catch (Exception e)
		{
			logger.error(e);
			if ((e instanceof SQLException) && ((SQLException) e).getErrorCode() == 20164)
			{            	
				throw new NFEIOException(
						"The Workspace is not a Leaf Workspace and cant be removed. \nTo prevent the occurrence of orphaned workspaces, only leaf workspaces can be deleted.", 
                        NFEIOException.WS_NOT_LEAF);
			}
			else
			{
				throw new NFEIOException(e);
			}
		}
		finally
		{
			close(ps);
		}


	}

	

	/**
	 * Rewrites the flags and rectangle of an existing link row. model_id and workspace are bound
	 * last, as parameters 7 and 8, after the six SET values. If no row matches, nothing changes
	 * and no error is raised.
	 */
	public void updateModelWorkspaceRel(NFEWorkspace nfeWorkspace) throws NFEIOException
	{
		StringBuilder sql = new StringBuilder();		
        PreparedStatement ps = null;

		
		String table = "USER_SDO_NFE_MODEL_WORKSPACE";
		sql.append("update ");
        sql.append(table);
		sql.append(" set MBR_IND = ?, LOWER_X = ?, UPPER_X = ?, LOWER_Y = ?, UPPER_Y = ?, LOCK_IND = ?");
    	sql.append(" where model_id = ? and workspace = ?");
        try
        {
            ps = getConnection().prepareStatement(sql.toString());
			if (nfeWorkspace.isMbrInd())
			{
            	ps.setString(1, "Y");
			}
			else
			{
				ps.setString(1, "N");
			}
            ps.setDouble(2, nfeWorkspace.getLowerX());
            ps.setDouble(3, nfeWorkspace.getUpperX());
            ps.setDouble(4, nfeWorkspace.getLowerY());
            ps.setDouble(5, nfeWorkspace.getUpperY());
			if (nfeWorkspace.isLockInd())
			{
            	ps.setString(6, "Y");
			}
			else
			{
				ps.setString(6, "N");
			}
            ps.setLong(7, nfeWorkspace.getModelId());
            ps.setString(8, nfeWorkspace.getWorkspace());
            executeUpdate(ps, sql.toString());
        }
        catch (SQLException e)
        {
			logger.error(e);
			throw new NFEIOException(e);
        }
        finally
        {
            close(ps);
        }
		
	}
	
	
}
