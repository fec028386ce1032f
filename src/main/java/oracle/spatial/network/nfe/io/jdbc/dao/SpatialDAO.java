package oracle.spatial.network.nfe.io.jdbc.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.SRS;
import oracle.sdovis.style.Style;
import oracle.sdovis.util.JDBCUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.NFEGeometryDescriptor;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.SDODimElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * Data Access Object for spatial interface
 */
public class SpatialDAO extends AbstractDAO {
    private static Logger logger = Logger.getLogger( SpatialDAO.class.getName() );
    
    /**
     * @param conn
     */
    public SpatialDAO( Connection conn, NFEModel model )
    {
        super( conn, model );
    }

    /**
     * Gets the SRID and the dimension elements registered for the specified geometry column.
     * 
     * @param tableName The table name
     * @param columnName The geometry column name
     * @return The geometry descriptor
     * @throws NFEIOException
     */
    public NFEGeometryDescriptor fetchGeometryMetadata( String tableName, String columnName ) throws NFEIOException
    {
        NFEGeometryDescriptor geomDesc = null;
        
        PreparedStatement ps     = null;
        ResultSet        rs     = null;
        
        try
        {
            
            StringBuilder sql = new StringBuilder();
            // TODO: is this the best place to have the support for several dimensions ???
        	List<SDODimElement> dim = new ArrayList< SDODimElement >( 2 );

            // execute the query for getting the srid
            sql.append( "SELECT srid FROM user_sdo_geom_metadata WHERE table_name = NLS_UPPER(?) and column_name = NLS_UPPER(?)" );
            int i = 0;
            
            try
            {
                // The bound names go through NLS_UPPER on the server, so a lower-case table or
                // column name still matches an upper-case metadata entry.
                ps = getConnection().prepareStatement( sql.toString() );
                ps.setString( 1, tableName );
                ps.setString( 2, columnName );
                // A missing metadata row shows up as rs.next() returning false and is reported as
                // an NFEIOException, never as a null descriptor.
                boolean resultSet = execute( ps, sql.toString() );
                rs = ps.getResultSet();
                
                if ( resultSet && rs.next() )
                {
                    geomDesc = new NFEGeometryDescriptor( rs.getInt( 1 ), null );
                    // fetchSRS returns null instead of failing when the SRID is zero or negative,
                    // so the descriptor may carry a null SRS.
                    geomDesc.setSrs( fetchSRS( geomDesc.getSrid() ) );
                }
                else
                {
                    throw new NFEIOException( "There is no geometry metadata registered for the network specified." );
                }
            }
            finally
            {
                // These are closed here because ps and rs are reassigned for the dimension query
                // below; the outer finally closes whichever pair is current at that point.
                close( rs );
                close( ps );
            }
            
            StringBuilder sql1 = new StringBuilder();
        	SDODimElement sdoDEi = null;
        	
            // execute the query for getting the dimensions
        	sql1.append( "SELECT d.sdo_dimname, d.sdo_lb, d.sdo_ub, sdo_tolerance " ); 
        	sql1.append( "FROM user_sdo_geom_metadata m, TABLE( m.diminfo ) d " ); 
        	sql1.append( "WHERE m.table_name = NLS_UPPER(?) and m.column_name = NLS_UPPER(?)" ); 
        	
            ps = getConnection().prepareStatement( sql1.toString() );
            ps.setString( 1, tableName );
            ps.setString( 2, columnName );
            boolean r = execute( ps, sql1.toString() );
            
            if ( r )
            {
            	rs = ps.getResultSet();
            	while ( rs.next() )
            	{
                	// Columns are read by name, so their order in the SELECT list does not matter.
                	sdoDEi = new SDODimElement( rs.getString( "SDO_DIMNAME" ), rs.getDouble( "SDO_LB" ), rs.getDouble( "SDO_UB" ), rs.getDouble( "SDO_TOLERANCE" ) );
                	dim.add( sdoDEi );
            	}
            }
            else
            {
            	throw new NFEIOException( "There is no geometry metadata registered for the specified network." );
            }
            
            // Exactly two dimension elements are accepted; one, or three or more, is rejected,
            // matching the two-element requirement of createNFEGeometryMetadata.
            if ( dim.size() == 2 )
            {
            	 geomDesc.setDimensions( dim );
            }
            else
            {
            	throw new NFEIOException( "The number of dimension elements for the geometry metadata registered is incorrect." );
            }
        }
        catch ( SQLException ex )
        {
            throw new NFEIOException( "There was a problem retrieving the geom metadata from the DB server.", ex );
        }
        finally
        {
            close( rs );
            close( ps );
        }
        
        return geomDesc;
    }
    
    /**
     * Creates the geometry metadata for the specified table.
     * Note that only works with 2D geometry metadata.
     * 
     * @param table
     * @param column
     * @param desc
     */
    public void createNFEGeometryMetadata( String table, String column, NFEGeometryDescriptor desc ) 
		throws NFEIOException
    {   
    	
    	// Only 2D metadata is supported: the descriptor must carry exactly two elements.
    	if ( desc == null || desc.getDimensions() == null || desc.getDimensions().size() != 2 )
    	{
    		throw new NFEIOException( "Dimension array elements must be defined" );
    	}
    	
    	String[] dimAry = new String[ 2 ];
    	dimAry[ 0 ] = desc.getDimensions().get( 0 ).getDimName();
    	dimAry[ 1 ] = desc.getDimensions().get( 1 ).getDimName();
    	
    	double[] lb = new double[ 2 ];
    	lb[ 0 ] = desc.getDimensions().get( 0 ).getLowerBound();
    	lb[ 1 ] = desc.getDimensions().get( 1 ).getLowerBound();
    	
    	double[] ub = new double[ 2 ];
    	ub[ 0 ] = desc.getDimensions().get( 0 ).getUpperBound();
    	ub[ 1 ] = desc.getDimensions().get( 1 ).getUpperBound();
    	
    	double[] tl = new double[ 2 ];
    	tl[ 0 ] = desc.getDimensions().get( 0 ).getTolerance();
    	tl[ 1 ] = desc.getDimensions().get( 1 ).getTolerance();
    	
        try
        {
            // Any exception from the metadata creation, checked or unchecked, is wrapped in
            // NFEIOException.
            JDBCUtil.createGeometryMetadata( getConnection(), table, column, dimAry, lb, ub, tl, desc.getSrid() );
        }
        catch ( Exception ex )
        {
            throw new NFEIOException( "There was a problem in the creation of the geometry metadata", ex );
        }
    }

    /**
     * Creates a spatial index for the specified table.
     * 
     * @param indexName
     * @param table
     * @param column
     */
    public void createSpatialIndex( String indexName, String table, String column ) 
	throws NFEIOException
    {
        try
        {
            JDBCUtil.createSpatialIndex( getConnection(), indexName, table, column );
        }
        catch ( Exception e )
        {
            throw new NFEIOException( "There was a problem in the creation of the spatial index for table " + table, e );
        }
    }
    
    /**
     * @param style
     * @param url
     * @throws NFEIOException
     */
    public void createStyle( Style style, String url )
        throws NFEIOException
    {   
        PreparedStatement  statement = null;
        StyleModel         model     = style.getModel();
        
        try
        {
            // checks of the marker is image type and converts the CLOB to byte array
            boolean isImageMarker = false;
            
            if ( model instanceof MarkerStyleModel )
            {
                MarkerStyleModel  mm  = (MarkerStyleModel)model;
                
                // Only a marker style of type 5 sends image bytes; every other style, including
                // non-marker ones, writes NULL into the image column.
                if ( MarkerStyleModel.MARKER_IMAGE == mm.getMarkerType() )
                    isImageMarker = true;
            }
            
            String query = "INSERT INTO user_sdo_styles (name, type, definition, image, description) VALUES(?, ?, ?, ?, ?)";
            
            statement = getConnection().prepareStatement( query );
            // The url is stored as the style name, and the model's name goes into the description
            // column.
            statement.setString( 1, url );
            statement.setString( 2, model.getTypeName() );
            statement.setString( 3, style.getDefinition() );
            
            if ( isImageMarker )
            {
                statement.setBytes( 4, ((MarkerStyleModel)model).getMarkerImageBinary() );
            }
            else
            {
                statement.setBytes( 4, null );
            }
            
            statement.setString( 5, style.getModel().getName() );
            executeUpdate( statement, query );
        }
        catch ( SQLException ex )
        {
            throw new NFEIOException( "Error creating style [" + style + "]", ex );
        }
        finally
        {
            close( statement );
        }
    }
     
    /**
     * @param style
     * @param url
     * @throws NFEIOException
     */
    public void updateStyle( Style style, String url )
        throws NFEIOException
    {   
        PreparedStatement  statement = null;
        StyleModel         model     = style.getModel();
        
        try
        {
            // checks of the marker is image type and converts the CLOB to byte array
            boolean isImageMarker = false;
            
            if ( model instanceof MarkerStyleModel )
            {
                MarkerStyleModel  mm  = (MarkerStyleModel)model;
                
                if ( MarkerStyleModel.MARKER_IMAGE == mm.getMarkerType() )
                    isImageMarker = true;
            }
            
            // The row is matched by name = url; if no row matches, the update affects zero rows
            // and no error is raised.
            String query = "UPDATE user_sdo_styles set type=?, definition=?, image=?, description=? where name=?";
            
            statement = getConnection().prepareStatement( query );
            statement.setString( 1, model.getTypeName() );
            statement.setString( 2, style.getDefinition() );
            
            if ( isImageMarker )
            {
                statement.setBytes( 3, ((MarkerStyleModel)model).getMarkerImageBinary() );
            }
            else
            {
                statement.setBytes( 3, null );
            }
            
            statement.setString( 4, style.getModel().getName() );
            statement.setString( 5, url );
            executeUpdate( statement, query );
        }
        catch ( SQLException ex )
        {
            throw new NFEIOException( "Error updating style [" + style + "]", ex );
        }
        finally
        {
            close( statement );
        }
    }
    
    /**
     * Deletes the styles of all the feature classes in the layer
     * @param layer
     * @throws NFEIOException
     */
    public void deleteStyles( NFEFeatureLayer layer ) throws NFEIOException
    {
    	conn = getConnection();
        // Each class is deleted in its own statement; the first failure stops the loop, so later
        // classes keep their styles.
        for ( NFEFeatureClass fc : layer.getFeatureClasses() )
        {
        	deleteStyle( fc );
        }
    }
    
    /**
     * 
     * @param fc
     * @throws NFEIOException
     */
    public void deleteStyle( NFEFeatureClass fc ) throws NFEIOException
    {
    	PreparedStatement ps = null;
    	ResultSet resultSet = null;
    	try {
    		Connection conn = getConnection();
        	StringBuilder sb = new StringBuilder( "delete from user_sdo_styles where name = ?" );
        	
        	ps = conn.prepareStatement( sb.toString() );
        		
        	// The style name is built as layerId_classId_STYLE, e.g. layer "L1" and class id 7
        	// give "L1_7_STYLE"; deleting a name with no row is not an error.
        	ps.setString( 1, fc.getFeatureLayer().getId() + "_" + fc.getId() + "_STYLE" );
        	executeUpdate( ps, sb.toString() );
        	close( ps );
    	}
    	catch(SQLException sqle) {
    		throw new NFEIOException("Error in deleteImageStyles", sqle);
    	}
    	finally {
    		close(resultSet);
            close(ps);
        }
    }
    
    /**
     * Gets the MBR for the specified geometry layer in a JGeometry.
     * 
     * @param tableName
     * @param geomColumnName
     * @return
     * @throws NFEIOException
     */
    public JGeometry fetchGeometryLayerMBR( String tableName, String geomColumnName ) throws NFEIOException
    {
    	Connection conn = getConnection();
        Statement st = null;
        JGeometry mbr = null;

        ResultSet rs = null;
        
        try
        {
            // The column name is quoted into the SQL text itself, since an identifier cannot be
            // supplied as a bind value.
            String enclosedColumnName = Util.enquoteNameSQLName(conn, geomColumnName);
            
            // :tab placeholders are replaced by the validated table name
            StringBuilder query = new StringBuilder( "SELECT * FROM " );
            query.append( "(SELECT MIN(SDO_GEOM.SDO_MIN_MBR_ORDINATE(" + enclosedColumnName + ", 1)) xmin FROM :tab), " );
        	query.append( "(SELECT MIN(SDO_GEOM.SDO_MIN_MBR_ORDINATE(" + enclosedColumnName + ", 2)) ymin FROM :tab), " );
        	query.append( "(SELECT MAX(SDO_GEOM.SDO_MAX_MBR_ORDINATE(" + enclosedColumnName + ", 1)) xmax FROM :tab), " );
        	query.append( "(SELECT MAX(SDO_GEOM.SDO_MAX_MBR_ORDINATE(" + enclosedColumnName + ", 2)) ymax from :tab)" );

        	// Four tableName arguments are passed, one for each :tab placeholder in order; the
        	// count must change if a subquery is added or removed.
        	String queryStr = getSQLValidator().getValidatedQuery( conn, query.toString(), 
       			 tableName, tableName, tableName, tableName );
            
            st = conn.createStatement();
            
            rs = executeQueryString( st, queryStr );
            // If no row comes back, or the table holds no geometry (the aggregates are NULL), the
            // method returns null instead of throwing.
            if ( rs.next() && rs.getObject( 1 ) != null )
            {
            	double xmin = rs.getDouble( 1 );
            	double ymin = rs.getDouble( 2 );
            	double xmax = rs.getDouble( 3 );
            	double ymax = rs.getDouble( 4 );

            	// The last argument is the SRID, passed as 0 here.
            	mbr = new JGeometry (xmin, ymin, xmax, ymax, 0);
            }
        }
        catch ( SQLException ex )
        {
            throw new NFEIOException( "error retrieving MBR for geometry layer " + tableName, ex );
        }
        finally
        {   
        	close( rs );
            close( st );
        }
        return mbr;
    }

    /**
     * Gets the SRS for the specified SRID using a JDBC connection.
     * 
     * @param srsid
     * @return
     * @throws NFEIOException
     */
    public SRS fetchSRS( long srsid ) throws NFEIOException
    {
        SRS srs = null;
        
        try
        {
            // The long SRID is narrowed to int for WKTtoSRS, while the full value goes to getWKT.
            srs = oracle.sdovis.util.Util.WKTtoSRS( (int)srsid, JDBCUtil.getWKT( getConnection(), srsid ) );
        }
        catch ( Exception e )
        {
            // Lookup failures are swallowed for an SRID of zero or below, returning null; only
            // positive SRIDs raise NFEIOException.
            if ( srsid > 0 )
                throw new NFEIOException( "Error getting WKT for SRID:" + srsid, e );
        }
        
        return srs;
    }
       
    private ResultSet executeQueryString( Statement st, String query ) throws SQLException
    {
        logger.debug( query );
        // Unlike the PreparedStatement helpers, this runs the given text directly, so the query
        // must already be fully built and validated.
        return st.executeQuery( query );
    }  
}
