/*
 * Stores and loads network features for a JDBC model: feature rows, their feature class links,
 * hierarchy rows, feature elements that tie features to network nodes and links, rule instances,
 * and class, style and attribute metadata. Writes cache one prepared statement per feature layer
 * id for the length of a call and close them all in finally. Deletes and loads split id sets into
 * chunks of at most 1000 and inline the ids as literal IN lists run through plain statements. SQL
 * templates name tables with :placeholders and are passed with the real table names to the
 * inherited SQL validator, whose returned text is what runs. A feature's hierarchy row lives in
 * its parent layer's hierarchy table, so writes look that table up by parent layer id through
 * getHierarchiesTables.
 */
package oracle.spatial.network.nfe.io.jdbc.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.lod.FeatureLayerMetadata;
import oracle.spatial.network.lod.LODNetworkManager;
import oracle.spatial.network.nfe.beans.NFESearchParams;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.JDBCUtils;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelMetadata;
import oracle.spatial.network.nfe.model.NFEModelObject;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.edit.NFEEditionManager;
import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFECatalogValue;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayerMetadata;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.feature.NFEPredefinedConnectedPoint;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;
import oracle.spatial.network.nfe.model.rule.NFERuleInstanceRelation;
import oracle.spatial.network.nfe.model.rule.NFERulesModel;
import oracle.spatial.network.nfe.util.NFEFeatureUtils;
import oracle.spatial.network.nfe.util.NFEUtil;
import oracle.spatial.network.nfe.workspace.FeatureAttributeDescriptor;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class FeatureDAO extends AbstractDAO
{
    /**
     * Used to log SQL text at debug level before plain statements run, and to log warnings when a
     * style font cannot be loaded.
     */
    private static Logger logger = Logger.getLogger( FeatureDAO.class.getName() );

	public FeatureDAO( Connection connection, NFEModel model )
	{
		super( connection, model );
	}
	/**
	 * Inserts each new feature in three steps: its row in the layer's feature table, a hierarchy
	 * row when it has a parent, and its feature class link row. Null or empty input does nothing.
	 * Every statement lives only for this call and is closed in finally even after a failure. Any
	 * exception comes out as NFEIOException, and rows already inserted by earlier iterations are
	 * not undone by this method.
	 */
	public void saveFeatures( Collection<NFEFeature> features ) throws NFEIOException
	{
		if( features != null && !features.isEmpty() )
		{
            // Insert statements keyed by feature layer id, so features of one layer reuse a single
            // prepared statement; hierStmts is keyed by parent layer id instead, because the
            // hierarchy row goes into the parent layer's table.
            Map<Long, PreparedStatement> statements = new HashMap<Long, PreparedStatement>( getModel().getFeatureLayers().size() );
			Map<Long, PreparedStatement> hierStmts = new HashMap<Long, PreparedStatement>( getModel().getFeatureLayers().size() );
			PreparedStatement ftsmtp = null;
			// Child row template for a hierarchy table; the sequence column is always written as
			// null.
			String hierSql = "INSERT INTO :ftHierTab (parent_id, child_layer_id, child_id, sequence) VALUES (?, ?, ?, null)";
			String ftvalSQL = getSQLValidator().getValidatedQuery( conn, 
					"INSERT INTO :ftClassRelTab (feature_class_id, feature_id) VALUES(?,?)", 
					getModel().getMetadata().getFeatClassRelationTable() );
			// Layer id to hierarchy table name, read once from the database before the loop and
			// used for every feature.
			Map<Long, String> tablesMap = getHierarchiesTables();
			try
			{
				ftsmtp = conn.prepareStatement( ftvalSQL );
				for( NFEFeature f : features )
				{
					NFEFeatureLayer fplayer = f.getFeatureLayer();
					PreparedStatement ps = statements.get( fplayer.getId() );
					StringBuilder sql = null;
					// First feature of this layer: the INSERT gets the three fixed columns, then
					// one column per attribute descriptor. For a layer with attributes A and B it
					// reads INSERT INTO T (feature_id, NFE_PARENT$, NFE_PARENT_LAYER$, A, B )
					// values(?, ?, ?, ?, ?). The table name is enquoted here directly instead of
					// going through the validator.
					if( ps == null )
					{
						NFEFeatureLayerMetadata flymeta = fplayer.getMetadata();
						sql = new StringBuilder();
						StringBuilder aux = new StringBuilder();
						sql.append( " INSERT INTO " );
						sql.append( Util.enquoteTableName( conn, flymeta.getFeatureTable() ) );
						sql.append( " (feature_id, " );
						sql.append( "NFE_PARENT$" );
						sql.append( ", " );
						sql.append( "NFE_PARENT_LAYER$" );
						for( NFEAttributeDescriptor attrds : fplayer.getAttributeDescriptors() )
						{
							sql.append( ", " ).append( Util.enquoteNameSQLName( conn, attrds.getName() ) );
							aux.append( ", ?" );
						}
						sql.append( " ) values(?, ?, ?" ).append( aux );
						sql.append( ")" );
						ps = conn.prepareStatement( sql.toString() );
						statements.put( fplayer.getId(), ps );
					}
					// Parameters 1 to 3 are the feature id, parent id and parent layer id;
					// attributes follow from index 4 in the same descriptor order used to build
					// the column list, so both loops must iterate the descriptors identically.
					ps.setLong( 1, f.getId() );
					ps.setLong( 2, f.getParentFeatureId() );
					ps.setLong( 3, f.getParentFeatureLayerId() );
					int paramIdx = 4;
					for( NFEAttributeDescriptor attrds : fplayer.getAttributeDescriptors() )
					{
						ps.setObject( paramIdx++, f.getAttribute( attrds.getName() ) );
					}
					// The SQL text is handed over only on the call that built the statement;
					// reused statements get an empty string.
					executeUpdate( ps, sql != null ? sql.toString() : "" );
					// A hierarchy row is written only when both parent ids are positive; 0 in
					// either one means the feature has no parent.
					if( f.getParentFeatureLayerId() > 0 && f.getParentFeatureId() > 0 )
					{
						PreparedStatement ps1 = hierStmts.get( f.getParentFeatureLayerId() );
						String sql1 = null;
						if( ps1 == null )
						{
							// The hierarchy table is chosen by the parent's layer id, not the
							// child's, and the statement is cached under that id.
							String ht = tablesMap.get( f.getParentFeatureLayerId() );
							sql1 = getSQLValidator().getValidatedQuery( conn, hierSql, ht );

							ps1 = conn.prepareStatement( sql1 );
							hierStmts.put( f.getParentFeatureLayerId(), ps1 );
						}
						ps1.setLong( 1, f.getParentFeatureId() );
						ps1.setLong( 2, f.getFeatureLayer().getId() );
						ps1.setLong( 3, f.getId() );
						executeUpdate( ps1, sql1 != null ? sql1 : "" );
					}
					// Every saved feature gets a class link row, so each feature must carry a
					// feature class.
					ftsmtp.setLong( 1, f.getFeatureClass().getId() );
					ftsmtp.setLong( 2, f.getId() );
					executeUpdate( ftsmtp, ftvalSQL );
				}
			}
			catch( Exception ex )
			{
				throw new NFEIOException( "Problem persisting features", ex );
			}
			finally
			{
				for( PreparedStatement ps : statements.values() )
					close( ps );
				for( PreparedStatement ps : hierStmts.values() )
					close( ps );
				close( ftsmtp );
			}
		}
	}
	/**
	 * Rewrites the parent columns and attributes of existing features and rebuilds their hierarchy
	 * membership: the feature's child row is deleted from every hierarchy table known to
	 * getHierarchiesTables and then re-inserted into the parent layer's table when a parent is
	 * set. A feature therefore ends with at most one child row. Class link rows are not touched.
	 * Null or empty input does nothing; failures become NFEIOException and every cached statement
	 * is closed.
	 */
	public void updateFeatures( Collection<NFEFeature> features ) throws NFEIOException
	{
		if( features != null && !features.isEmpty() )
		{
            Map<Long, PreparedStatement> psMap = new HashMap<Long, PreparedStatement>( getModel().getFeatureLayers().size() );
			Map<Long, PreparedStatement> psDelMap = new HashMap<Long, PreparedStatement>( getModel().getFeatureLayers().size() );
			Map<Long, PreparedStatement> psHierMap = new HashMap<Long, PreparedStatement>( getModel().getFeatureLayers().size() );
            // Layer ids of all hierarchy tables; for each feature the delete loop walks this list,
            // running one prepared DELETE per table.
            Collection<Long> deleleAllHierLayers = new LinkedList<Long>();
			String delHier = "DELETE FROM " +
					":ftHierTab " +
					"WHERE (child_layer_id = ? " +
					"AND child_id = ?)";
			String insertHier = "INSERT INTO :ftHierTab (parent_id, child_layer_id, child_id, sequence) VALUES (?, ?, ?, null)";
			Map<Long, String> hiers = getHierarchiesTables();
			Set<Long> delLayerKeys = hiers.keySet();
			try
			{
				// Prepare statements to delete records from hierarchies
				for( Long key : delLayerKeys )
				{
					psDelMap.put( key, conn.prepareStatement( getSQLValidator().getValidatedQuery( conn, delHier, hiers.get( key ) ) ) );
					deleleAllHierLayers.add( key );
				}
				for( NFEFeature f : features )
				{
					NFEFeatureLayer fplayer = f.getFeatureLayer();
					PreparedStatement ps = psMap.get( fplayer.getId() );
					String s = null;
					// The UPDATE is built once per layer: parent columns first, then one SET per
					// attribute, feature_id last. With attributes A and B it reads UPDATE :ftTab
					// SET NFE_PARENT$ = ?, NFE_PARENT_LAYER$ = ? , A = ?, B = ? WHERE feature_id =
					// ?.
					if( ps == null )
					{
						NFEFeatureLayerMetadata flymeta = fplayer.getMetadata();
						ArrayList<String> tables = new ArrayList<String>();
						StringBuilder sql = new StringBuilder();
						sql.append( " UPDATE " ).append( ":ftTab SET " );
						tables.add( flymeta.getFeatureTable() );
						sql.append( "NFE_PARENT$" );
						sql.append( " = ?, " );
						sql.append( "NFE_PARENT_LAYER$" );
						sql.append( " = ? " );
						for( NFEAttributeDescriptor attrds : fplayer.getAttributeDescriptors() )
						{
							sql.append( ", " + Util.enquoteNameSQLName( conn, attrds.getName() ) + " = ?" );
						}
						sql.append( " WHERE feature_id = ? " );
						s = getSQLValidator().getValidatedQuery( conn, sql.toString(), tables.toArray( new String[tables.size()] ) );
						ps = conn.prepareStatement( s );
						psMap.put( fplayer.getId(), ps );
					}
					// Bind order follows the SQL: 1 parent id, 2 parent layer id, attributes from
					// 3, and feature_id at 3 plus the attribute count, which is 5 for two
					// attributes.
					ps.setLong( 1, f.getParentFeatureId() );
					ps.setLong( 2, f.getParentFeatureLayerId() );
					int paramidx = 3;
					for( NFEAttributeDescriptor attrDesc : fplayer.getAttributeDescriptors() )
					{
						ps.setObject( paramidx++, f.getAttribute( attrDesc.getName() ) );
					}
					ps.setLong( paramidx, f.getId() );
					executeUpdate( ps, s != null ? s : "" );

					// clean the old information of hierarchies of the persisting feature
					for( Long key : deleleAllHierLayers )
					{
						PreparedStatement del = psDelMap.get( key );
						// Child rows are matched by the feature's own layer and id, so the feature
						// is removed from whichever parent table held it, whether or not its
						// parent changed.
						del.setLong( 1, f.getFeatureLayer().getId() );
						del.setLong( 2, f.getId() );
						executeUpdate( del, delHier );
					}

					// Re-insert only when both parent ids are positive; otherwise the feature is
					// left with no hierarchy row at all.
					if( f.getParentFeatureLayerId() > 0 && f.getParentFeatureId() > 0 )
					{
						PreparedStatement psh = psHierMap.get( f.getParentFeatureLayerId() );
						String sql1 = null;
						if( psh == null )
						{
							String ht = hiers.get( f.getParentFeatureLayerId() );
							sql1 = getSQLValidator().getValidatedQuery( conn, insertHier, ht );
							psh = conn.prepareStatement( sql1 );
							psHierMap.put( f.getParentFeatureLayerId(), psh );
						}
						psh.setLong( 1, f.getParentFeatureId() );
						psh.setLong( 2, f.getFeatureLayer().getId() );
						psh.setLong( 3, f.getId() );
						executeUpdate( psh, sql1 != null ? sql1 : "" );
					}
				}
			}
			catch( Exception e )
			{
				throw new NFEIOException( "Problem updating features", e );
			}
			finally
			{
				for( PreparedStatement s : psMap.values() )
					close( s );
				for( PreparedStatement s : psDelMap.values() )
					close( s );
				for( PreparedStatement s : psHierMap.values() )
					close( s );
			}
		}
	}

	/**
	 * Deletes features in batches of at most 1000 so each inlined IN list stays within Oracle's
	 * limit of 1000 expressions per list. For 2500 features deleteFeaturesInList is called with
	 * 1000, 1000 and 500. A null collection does nothing and an empty one skips the loop.
	 */
	public void deleteFeatures( Collection<NFEFeature> features ) throws NFEIOException
	{
		if( features != null )
		{
			final int MAX_IN = 1000;
			List<NFEFeature> list = new ArrayList<NFEFeature>( features );
			int start = 0, sz = list.size();
			while( start < sz )
			{
				List<NFEFeature> l = new ArrayList<NFEFeature>();
				int max = start + MAX_IN;
				while( start < max && start < sz )
					l.add( list.get( start++ ) );
				deleteFeaturesInList( l );
			}
		}
	}
	/**
	 * For each feature layer in the batch, deletes the feature rows by id and their class link
	 * rows, then cleans up the hierarchy for the whole batch. The EXISTS subquery limits the link
	 * delete to classes of the same layer, so equal feature ids in other layers keep their links.
	 * A failure on one layer stops the loop with earlier layers already deleted.
	 */
	private void deleteFeaturesInList( Collection<NFEFeature> features ) throws NFEIOException
	{
		if( features != null && !features.isEmpty() )
		{
			Map<Long, Collection<NFEFeature>> featuresByFl = featuresByFeatLayer( features );
			for( long flId : featuresByFl.keySet() )
			{
				NFEFeatureLayer fl = getModel().getFeatureLayer( flId );
				// if getFeatureLayer returns null, it means that we are trying to delete a feature in the analysisLayer
				if( fl == null && getModel().getAnalysisLayer() != null && getModel().getAnalysisLayer().getId() == flId )
					fl = getModel().getAnalysisLayer();

				NFEFeatureLayerMetadata metadata = fl.getMetadata();
				// Distinct ids of this layer's features; they are written into the SQL as
				// literals, not bound.
				Set<Long> inf = getFeatureIdSet( featuresByFl.get( flId ) );
				String delSQL = "DELETE FROM :ftTab " +
						"WHERE " +
						JDBCUtils.createInSQLExpression( "feature_id", inf, false );
				String validateddelSQL = getSQLValidator().getValidatedQuery( getConnection(), delSQL, metadata.getFeatureTable() );

				String delRel = "DELETE FROM :ftClassRelTab f "
						+ "WHERE EXISTS ( "
						+ "SELECT 1 FROM :ftClassTab fc "
						+ "WHERE f.feature_class_id = fc.ID "
						+ "AND fc.feature_layer_id = ? "
						+ "AND " + JDBCUtils.createInSQLExpression( "f.feature_id", inf, false ) + " )";
				delRel = getSQLValidator().getValidatedQuery( getConnection(), delRel,
															  getModel().getMetadata().getFeatClassRelationTable(),
				                                               getModel().getMetadata().getFeatClassTable() );

				// a plain statement is used because the IN expression holds many values
				Statement stmt = null;
				PreparedStatement psRel = null;
				try
				{
					stmt = getConnection().createStatement();
					executeUpdateString( stmt, validateddelSQL );
					// Only the layer id is bound; the feature id list is already inlined in the
					// text.
					psRel = getConnection().prepareStatement( delRel );
					psRel.setLong( 1, flId );
					executeUpdate( psRel, delRel );
				}
				catch( Exception ex )
				{
					throw new NFEIOException( "Problem deleting features", ex );
				}
				finally
				{
					close( stmt );
					close( psRel );
				}
			}

			// Hierarchy cleanup runs once, after the rows of every layer are gone, on the whole
			// batch.
			deleteFeaturesHierarchy( features );
		}
	}


        /**
         * Removes deleted features from the hierarchy in both roles. As parents, it reads their
         * children from each layer's hierarchy table, deletes those rows and resets the children's
         * parent columns to 0 in the child layers' feature tables. As children, it deletes their
         * own row from the parent layer's hierarchy table. Features whose layer is not in the
         * model, such as the analysis layer, are skipped in the parent step only. Null or empty
         * input does nothing.
         */
        private void deleteFeaturesHierarchy( Collection<NFEFeature> features ) throws NFEIOException
        {
            if( features != null && !features.isEmpty() )
            {
                // FIRST - get the hierarchy tables
                Map<Long, String> ht = getHierarchiesTables();
                Map<Long, String> fht = getFeatureTables();
                	Map<Long, Collection<NFEFeature>> featuresByFl = featuresByFeatLayer( features );
                // SECOND - delete the rows / erase the parent fields of the deleted features
                //  or features that have as parent one of the deleted features
                Map<Long, Set<Long>> childLayerAffectedIds = new HashMap<Long, Set<Long>>( getModel().getFeatureLayers().size() );
                    // %parentIdCond is replaced by a literal parent_id IN list before the text
                    // goes to the validator.
                    String delSql = "DELETE FROM :ftHierTab WHERE %parentIdCond";
                String selectChildrenSql = "SELECT child_layer_id, child_id FROM :ftHierTab WHERE %parentIdCond";
                        for( long flId : featuresByFl.keySet() )
                        {
                    NFEFeatureLayer fl = getModel().getFeatureLayer( flId );
                    if( fl != null )
                    {
                        NFEFeatureLayerMetadata metadata = fl.getMetadata();
                                Set<Long> inf = getFeatureIdSet( featuresByFl.get( flId ) );
                                String selectChildrenSQL = selectChildrenSql.replace( "%parentIdCond",
                                                                                      JDBCUtils.createInSQLExpression( "parent_id", inf, false ) );
                                selectChildrenSQL = getSQLValidator().getValidatedQuery( getConnection(), selectChildrenSQL, metadata.getHierarchyTable() );
                                String delSQL = delSql.replace( "%parentIdCond",
                                                                JDBCUtils.createInSQLExpression( "parent_id", inf, false ) );
                                delSQL = getSQLValidator().getValidatedQuery(  getConnection(), delSQL, metadata.getHierarchyTable() );
                        Statement stm = null;
                        Statement stm1 = null;
                        ResultSet rs = null;
                        try
                        {
                            // Children are read before the hierarchy rows are deleted; running the
                            // delete first would leave nothing to find for the UPDATE step.
                            stm = getConnection().createStatement();
                                    rs = executeQueryString( stm, selectChildrenSQL );
                                    // collect the children of the deleted features, grouped by child layer
                            while( rs.next() )
                            {
                                long chllid = rs.getLong( "CHILD_LAYER_ID" );
                                Set<Long> idslst = childLayerAffectedIds.get( chllid );
                                if( idslst == null )
                                {
                                    idslst = new HashSet<Long>();
                                    childLayerAffectedIds.put( chllid, idslst );
                                }
                                idslst.add( rs.getLong( "CHILD_ID" ) );
                            }
                            // delete the hierarchy records
                                    stm1 = getConnection().createStatement();
                                    executeUpdateString( stm1, delSQL );
                        }
                        catch( Exception e )
                        {
                            throw new NFEIOException( "Problem deleting parent features hierarchy registry", e );
                        }
                        finally
                        {
                            close( rs );
                            close( stm );
                            close( stm1 );
                        }
                    }
                        }
                // we need to update the affected children features
                        for( long chlDelLyId : childLayerAffectedIds.keySet() )
                        {
                            // The children's feature table is looked up by child layer id, as
                            // children may belong to a different layer than their parent.
                            String tn = fht.get( chlDelLyId );
                    StringBuilder sql = new StringBuilder();
                    sql.append( " UPDATE " ).append( ":ftTab SET " );
                    sql.append( "NFE_PARENT$" );
                    sql.append( " = ?, " );
                    sql.append( "NFE_PARENT_LAYER$" );
                    sql.append( " = ? WHERE " );
                    // Every affected child gets parent id and parent layer id 0, the no-parent
                    // value that saveFeatures and updateFeatures test with greater than 0.
                    sql.append( JDBCUtils.createInSQLExpression( "feature_id", childLayerAffectedIds.get( chlDelLyId ), false ) );
                    PreparedStatement ps = null;
                    try
                    {
                        String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), tn );
                        ps = getConnection().prepareStatement( vsql );
                        ps.setLong( 1, 0 );//the parent feature id = 0
                        ps.setLong( 2, 0 );//the parent layer id = 0
                        executeUpdate( ps, vsql );
                    }
                    catch( SQLException ex )
                    {
                        throw new NFEIOException( "Problem deleting parent features records from children features" );
                    }
                    finally
                    {
                        close( ps );
                    }
                        }

                // THIRD - delete the rows of the deleted features as children
                // delete the features as parent from the hierarchies of other features
                Map<Long, Collection<NFEFeature>> featuresByPLayer = featuresByParentFeatLayer( features );
                // featuresByParentFeatLayer returns null for empty input and leaves out features
                // without a parent layer, so this step touches only deleted features that were
                // children.
                if( featuresByPLayer != null && !featuresByPLayer.isEmpty() )
                {
                    // One prepared DELETE per parent layer table, run once per child with the
                    // child's own layer id and id.
                    String dpSql = "DELETE FROM :ftHierTab WHERE child_layer_id = ? AND child_id = ?";
                    for( long pflId : featuresByPLayer.keySet() )
                    {
                        String tableName = ht.get( pflId );
                        Collection<NFEFeature> mchild = featuresByPLayer.get( pflId );
                        PreparedStatement hsmtp = null;
                        String vdpSql = getSQLValidator().getValidatedQuery( getConnection(), dpSql, tableName );
                        try
                        {
                            hsmtp = getConnection().prepareStatement( vdpSql );
                            for( NFEFeature f : mchild )
                            {
                                hsmtp.setLong( 1, f.getFeatureLayer().getId() );
                                hsmtp.setLong( 2, f.getId() );
                                executeUpdate( hsmtp, vdpSql );
                            }
                        }
                        catch( SQLException ex )
                        {
                            throw new NFEIOException( "Problem deleting child features hierarchy registry", ex );
                        }
                        finally
                        {
                            close( hsmtp );
                        }
                    }
                }
            }
        }


	/**
	 * Inserts one relation table row per feature element, linking the feature to a node or link
	 * with start and end percentages and a sequence. Statements are cached by the owning feature's
	 * layer id because each layer has its own relation table. The element type is stored as the
	 * integer from NFEFeatureUtils.getFeatureElementType; integerToFeatureElementType reads 1 back
	 * as a point on a node and 2 and 3 as link kinds.
	 */
	public void saveFeatureElements( Collection<NFEFeatureElement> featureElements ) throws NFEIOException
	{
		if( featureElements != null && !featureElements.isEmpty() )
		{
            Map<Long, PreparedStatement> statements = new HashMap<Long, PreparedStatement>( getModel().getFeatureLayers().size() );
			String sql = "INSERT INTO :relTab " +
					"(feature_id, " +
					"feat_elem_type, " +
					"net_elem_id, " +
					"start_percentage, " +
					"end_percentage, " +
					"sequence) " +
					"values(?, ?, ?, ?, ?, ?)";

			try
			{
				for( NFEFeatureElement el : featureElements )
				{
					NFEFeature feature = el.getFeature();
					NFEFeatureLayer fl = feature.getFeatureLayer();
					NFEFeatureLayerMetadata metadata = fl.getMetadata();
					PreparedStatement ps = statements.get( fl.getId() );
					String vsql = null;
					if( ps == null )
					{
						vsql = getSQLValidator().getValidatedQuery( getConnection(), sql, metadata.getRelationTable() );
						ps = getConnection().prepareStatement( vsql.toString() );
						statements.put( fl.getId(), ps );
					}
					ps.setLong( 1, feature.getId() );
					ps.setInt( 2, NFEFeatureUtils.getFeatureElementType( el.getType() ) );
					ps.setLong( 3, el.getNetworkElement().getId() );
					ps.setDouble( 4, el.getStartPercentage() );
					ps.setDouble( 5, el.getEndPercentage() );
					ps.setLong( 6, el.getSequence() );
					execute( ps, vsql != null ? vsql : "" );
				}
			}
			catch( Exception e )
			{
				throw new NFEIOException( "Problem persisting feature elements", e );
			}
			finally
			{
				for( PreparedStatement s : statements.values() )
					close( s );
			}
		}
	}
	/**
	 * Updates the type and percentages of existing relation rows, matching each on feature id,
	 * network element id and sequence. An element with no matching row changes nothing, as the
	 * statement result is not inspected.
	 */
	public void updateFeatureElements( Collection<NFEFeatureElement> featureElements ) throws NFEIOException
	{
		if( featureElements != null && !featureElements.isEmpty() )
		{
            Map<Long, PreparedStatement> statements = new HashMap<Long, PreparedStatement>( getModel().getFeatureLayers().size() );
			String sql = "UPDATE :relTab " +
					"SET feat_elem_type = ?, " +
					"start_percentage = ?, " +
					"end_percentage = ? " +
					"WHERE feature_id = ? " +
					"AND net_elem_id = ? " +
					"AND sequence = ?";

			try
			{
				for( NFEFeatureElement el : featureElements )
				{
					NFEFeature feature = el.getFeature();
					NFEFeatureLayer fl = feature.getFeatureLayer();
					NFEFeatureLayerMetadata metadata = fl.getMetadata();
					PreparedStatement ps = statements.get( fl.getId() );
					String vsql = null;
					if( ps == null )
					{
						vsql = getSQLValidator().getValidatedQuery( getConnection(), sql, metadata.getRelationTable() );
						ps = getConnection().prepareStatement( vsql.toString() );
						statements.put( fl.getId(), ps );
					}
					// Parameters follow the SET list (1 to 3) and then the WHERE key (4 to 6), an
					// order different from saveFeatureElements.
					ps.setInt( 1, NFEFeatureUtils.getFeatureElementType( el.getType() ) );
					ps.setDouble( 2, el.getStartPercentage() );
					ps.setDouble( 3, el.getEndPercentage() );
					ps.setLong( 4, feature.getId() );
					ps.setLong( 5, el.getNetworkElement().getId() );
					ps.setLong( 6, el.getSequence() );
					execute( ps,  vsql != null ? vsql : "" );
				}
			}
			catch( Exception e )
			{
				throw new NFEIOException( "Problem updating feature elements", e );
			}
			finally
			{
				for( PreparedStatement s : statements.values() )
					close( s );
			}
		}
	}
	/**
	 * Deletes relation rows one layer at a time with a single statement whose WHERE ORs one
	 * condition per element, using literal ids. There is no batching here, so the statement text
	 * grows with the number of elements in a layer.
	 */
	public void deleteFeatureElements( Collection<NFEFeatureElement> featureElements ) throws NFEIOException
	{
		if( featureElements != null && !featureElements.isEmpty() )
		{
			Map<Long, Collection<NFEFeatureElement>> featureElementsByFl = featElementsByFeatLayer( featureElements );
			for( long flId : featureElementsByFl.keySet() )
			{
				NFEFeatureLayer fl = getModel().getFeatureLayer( flId );
				// if getFeatureLayer returns null, it means that we are trying to delete a feature in the analysisLayer
				if( fl == null && getModel().getAnalysisLayer() != null && getModel().getAnalysisLayer().getId() == flId )
					fl = getModel().getAnalysisLayer();

				NFEFeatureLayerMetadata metadata = fl.getMetadata();
				Collection<NFEFeatureElement> cfes = featureElementsByFl.get( flId );
				StringBuilder sql = new StringBuilder();
				sql.append( "DELETE FROM :relTab WHERE " );

				// isFirst becomes true once a condition is written, and every later condition is
				// prefixed with OR. Two elements give ( feature_id = 5 AND net_elem_id = 9 AND
				// sequence =  0 ) OR ( feature_id = 5 AND net_elem_id = 10 AND sequence =  1 ).
				boolean isFirst = false;
				for( NFEFeatureElement fem : cfes )
				{
					if( isFirst )
						sql.append( " OR " );
					else
						isFirst = true;
					sql.append( "( feature_id = " );
					sql.append( fem.getFeature().getId() );
					sql.append( " AND net_elem_id = " );
					sql.append( fem.getNetworkElement().getId() );
					sql.append( " AND sequence =  " );
					sql.append( fem.getSequence() );
					sql.append( " ) " );
				}

				Statement stmt = null;
				try
				{
					stmt = getConnection().createStatement();
					executeUpdateString( stmt, getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), metadata.getRelationTable() ) ) ;
				}
				catch( Exception ex )
				{
					throw new NFEIOException( "Problem deleting feature elements", ex );
				}
				finally
				{
					close( stmt );
				}
			}
		}
	}

	/**
	 * Groups features by their own layer id, keeping input order within each group. Returns null,
	 * not an empty map, for null or empty input; the callers here pass only non-empty collections.
	 */
	private Map<Long, Collection<NFEFeature>> featuresByFeatLayer( Collection<NFEFeature> features )
	{
		Map<Long, Collection<NFEFeature>> featuresByFl = null;
		if( features != null && !features.isEmpty() )
		{
			featuresByFl = new HashMap<Long, Collection<NFEFeature>>( getModel().getFeatureLayers().size() );
			for( NFEFeature feat : features )
			{
				NFEFeatureLayer fl = feat.getFeatureLayer();
				Collection<NFEFeature> cf = featuresByFl.get( fl.getId() );
				if( cf == null )
				{
					cf = new LinkedList<NFEFeature>();
					featuresByFl.put( fl.getId(), cf );
				}
				cf.add( feat );
			}
		}
		return featuresByFl;
	}
        /**
         * Groups features by parent layer id, leaving out any feature whose parent layer id is 0
         * or negative. Returns null for null or empty input and an empty map when no feature has a
         * parent.
         */
        private Map<Long, Collection<NFEFeature>> featuresByParentFeatLayer( Collection<NFEFeature> features )
        {
            Map<Long, Collection<NFEFeature>> featuresByFl = null;
            if( features != null && !features.isEmpty() )
            {
                featuresByFl = new HashMap<Long, Collection<NFEFeature>>();
                for( NFEFeature feat : features )
                {
                    long lyId = feat.getParentFeatureLayerId();
                    if( lyId > 0 )
                    {
                        Collection<NFEFeature> cf = featuresByFl.get( lyId );
                        if( cf == null )
                        {
                            cf = new LinkedList<NFEFeature>();
                            featuresByFl.put( lyId, cf );
                        }
                        cf.add( feat );
                    }
                }
            }
            return featuresByFl;
        }

	/**
	 * Groups feature elements by the layer of the feature each one belongs to; null for null or
	 * empty input.
	 */
	private Map<Long, Collection<NFEFeatureElement>> featElementsByFeatLayer( Collection<NFEFeatureElement> features )
	{
		Map<Long, Collection<NFEFeatureElement>> map = null;
		if( features != null && !features.isEmpty() )
		{
			map = new HashMap<Long, Collection<NFEFeatureElement>>( getModel().getFeatureLayers().size() );
			for( NFEFeatureElement feat : features )
			{
				NFEFeatureLayer fl = feat.getFeature().getFeatureLayer();
				Collection<NFEFeatureElement> cf = map.get( fl.getId() );
				if( cf == null )
				{
					cf = new LinkedList<NFEFeatureElement>();
					map.put( fl.getId(), cf );
				}
				cf.add( feat );
			}
		}
		return map;
	}

	/**
	 * Loads into fl the features touching the given nodes and links. Relation rows give feature
	 * elements, features first met this way are completed from the feature table, and rule
	 * instances are attached last. Features and elements the edition manager records as deleted
	 * are skipped, so pending deletes do not come back. Null arguments throw
	 * IllegalArgumentException and an empty collection loads nothing.
	 */
	public void loadFeatureLayerContent( NFEFeatureLayer fl, Collection<NFENetworkElement> elements ) throws NFEIOException
	{
		if( fl == null )
			throw new IllegalArgumentException( "null feature layer" );
		if( elements == null )
			throw new IllegalArgumentException( "null network element collection" );
		if( !elements.isEmpty() )
		{
			// Updating the deleted feature elements
			NFEEditionManager emanager = getModel().getEditionManager();
			Set<Long> idsToIgnore = null;
			Set<String> keysToIgnore = null;
			if( emanager != null )
			{
				// Deleted features are ignored by id and deleted elements by key; both sets stay
				// null without an edition manager, and the loaders treat null as nothing to
				// ignore.
				idsToIgnore = getFeatureIdSet( emanager.getChangesKeeper().getDeletedFeatures() );
				keysToIgnore = getFeatureElementKeySet( emanager.getChangesKeeper().getDeletedFeatureElements() );
			}
			// Features not yet in the layer are created by the element loader and gathered here by
			// id, to be completed with attributes and class in one pass afterwards.
			Map<Long, NFEFeature> partiallyLoaded = new HashMap<Long, NFEFeature>();
			Collection<NFEFeatureElement> loadedElements = loadFeatureElements( fl, elements, partiallyLoaded, idsToIgnore, keysToIgnore );
			if( partiallyLoaded != null && !partiallyLoaded.isEmpty() )
			{
				// Fills parent, class and attributes; only after that is each feature added to the
				// layer.
				loadPartiallyLoadedFeatures( fl, partiallyLoaded );
				for( NFEFeature f : partiallyLoaded.values() )
				{// one partially loaded feature can be incomplete, 
					// thats why we check it has feature class definition
					if( f != null && f.getFeatureClass() != null )
						fl.addFeature( f );
				}
			}
			// Rule instances are looked up only for the elements newly attached above.
			loadRuleInstances( fl, loadedElements );
		}
	}

	/**
	 * Collects distinct feature ids; returns null for null or empty input.
	 */
	private Set<Long> getFeatureIdSet( Collection<NFEFeature> features )
	{
		Set<Long> idslst = null;
		if( features != null && !features.isEmpty() )
		{
			idslst = new HashSet<Long>( features.size() );
			for( NFEFeature f : features )
				idslst.add( f.getId() );
		}
		return idslst;
	}
	/**
	 * Collects the keys of feature elements as returned by getKey; null for null or empty input.
	 */
	private Set<String> getFeatureElementKeySet( Collection<NFEFeatureElement> features )
	{
		Set<String> keys = null;
		if( features != null && !features.isEmpty() )
		{
			keys = new HashSet<String>( features.size() );
			for( NFEFeatureElement f : features )
				keys.add( f.getKey() );
		}
		return keys;
	}

	/**
	 * Splits the network elements into node ids and link ids, then queries the relation table in
	 * chunks of at most 1000 ids per kind, nodes first. Each call passes an empty list for the
	 * other kind, so each query has exactly one IN condition. 1500 nodes and 200 links give three
	 * queries: 1000 nodes, 500 nodes, then 200 links. Returns only the elements newly added to
	 * their features.
	 */
	private Collection<NFEFeatureElement> loadFeatureElements( NFEFeatureLayer fl, Collection<NFENetworkElement> elements, Map<Long, NFEFeature> partiallyLoaded, 
			Set<Long> idsToIgnore, Set<String> keysToIgnore ) throws NFEIOException
	{
		if( fl == null )
			throw new IllegalArgumentException( "null feature layer" );
		if( elements == null )
			throw new IllegalArgumentException( "null network element collection" );
		Collection<NFEFeatureElement> elemsAll = new LinkedList<NFEFeatureElement>();
		List<Long> netLinkIds = new ArrayList<Long>();
		List<Long> netNodeIds = new ArrayList<Long>();
		// extract the links and the nodes of the input collection of network element
		for( NFENetworkElement el : elements )
		{
			if( el.isNode() )
				netNodeIds.add( el.getId() );
			else
				netLinkIds.add( el.getId() );
		}
		final int MAX_IN = 1000;
		int start = 0, sz = netNodeIds.size();
		while( start < sz )
		{
			List<Long> ids = new ArrayList<Long>();
			int max = start + MAX_IN;
			while( start < max && start < sz )
				ids.add( netNodeIds.get( start++ ) );
			fillFeatureElementsList( elemsAll, fl, new ArrayList<Long>(), ids, idsToIgnore, keysToIgnore, partiallyLoaded );
		}
		start = 0;
		sz = netLinkIds.size();
		while( start < sz )
		{
			List<Long> ids = new ArrayList<Long>();
			int max = start + MAX_IN;
			while( start < max && start < sz )
				ids.add( netLinkIds.get( start++ ) );
			fillFeatureElementsList( elemsAll, fl, ids, new ArrayList<Long>(), idsToIgnore, keysToIgnore, partiallyLoaded );
		}
		return elemsAll;
	}
	/**
	 * Reads the relation rows of one chunk and turns each into a feature element attached to its
	 * feature. A row is dropped when its feature id or element key is on an ignore list, or when
	 * its node or link is not loaded in fl's network. The feature is looked for in the layer, then
	 * in partiallyLoaded, and otherwise created with the existing flag and put into
	 * partiallyLoaded; the last feature found is reused while consecutive rows share its id.
	 */
	private void fillFeatureElementsList(Collection<NFEFeatureElement> list, NFEFeatureLayer fl, List<Long> netLinkIds, List<Long> netNodeIds,
			Set<Long> idsToIgnore, Set<String> keysToIgnore, Map<Long, NFEFeature> partiallyLoaded ) throws NFEIOException
	{
		Statement stmt = null;
		ResultSet rst = null;
		NFEFeatureLayerMetadata flmeta = fl.getMetadata();
		NFENetwork network = fl.getNetwork();
		// create the correct query associated to the number of nodes and links, to have as input parameters
		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT * " );
		sql.append( "FROM :relTab " );
		sql.append( "WHERE " );
		// Type 1 rows sit on nodes and types above 1 sit on links, matching
		// integerToFeatureElementType. With both lists set the conditions would be joined as (
		// feat_elem_type = 1 AND ( ... ) ) OR ( feat_elem_type > 1 AND ( ... ) ).
		if( !netNodeIds.isEmpty() )
		{
			sql.append( "( feat_elem_type = 1 AND ( " );
			sql.append( JDBCUtils.createInSQLExpression( "net_elem_id", netNodeIds, false ) );
			sql.append( " ) )" );
		}
		if( !netLinkIds.isEmpty() )
		{
			sql.append( !netNodeIds.isEmpty() ? " OR " : "" );
			sql.append( "( feat_elem_type > 1 AND ( " );
			sql.append( JDBCUtils.createInSQLExpression( "net_elem_id", netLinkIds, false ) );
			sql.append( " ) )" );
		}
		try
		{
			// conn is the inherited connection field, refreshed from getConnection before use as
			// in the other loaders here.
			conn = getConnection();
			stmt = conn.createStatement();
			String nqry = getSQLValidator().getValidatedQuery( conn, sql.toString(), flmeta.getRelationTable() );
			rst = executeQueryString( stmt, nqry );
			NFEFeature feat = null;
			while( rst.next() )
			{
				long fid = rst.getLong( "FEATURE_ID" );
				if( idsToIgnore != null && idsToIgnore.contains( fid ) )
					continue;
				long neid = rst.getLong( "NET_ELEM_ID" );
				int seq = rst.getInt( "SEQUENCE" );
				double startp = rst.getDouble( "START_PERCENTAGE" );
				double endp = rst.getDouble( "END_PERCENTAGE" );
				FeatureElement.FeatureElementType type = integerToFeatureElementType( rst.getInt( "FEAT_ELEM_TYPE" ) );
				// The key from createKey is compared with keysToIgnore, which holds the getKey
				// values of pending deleted elements.
				String feKey = NFEFeatureElement.createKey( fl.getId(), fid, neid, seq );
				//ignore if the featureelement is deleted
				if( keysToIgnore != null && keysToIgnore.contains( feKey ) )
					continue;
				NFENetworkElement networkElement = null;

				// Any type other than POINT_ON_NODE, including null for an unknown code, is looked
				// up as a link.
				if( FeatureElement.FeatureElementType.POINT_ON_NODE == type )
					networkElement = network.getNode( neid );
				else
					// Point on link and line are on links
					networkElement = network.getLink( neid );
				if( networkElement != null )
				{
					if( feat == null || feat.getId() != fid )
					{
						feat = fl.getFeature( fid );
						if( feat == null && partiallyLoaded != null )
							feat = partiallyLoaded.get( fid );
						if( feat == null )
						{
							feat = getModel().getModelObjectFactory().createFeature( fl.getId(), fid );
							feat.addEditionFlag( NFEModelObject.EFLAG_EXISTING );
							partiallyLoaded.put( fid, feat );
						}
					}
					NFEFeatureElement fem = getModel().getModelObjectFactory().createFeatureElement( fl.getId(), seq );
					fem.addEditionFlag( NFEModelObject.EFLAG_EXISTING );
					fem.setNetworkElement( networkElement );
					fem.setType( type );
					fem.setStartPercentage( startp );
					fem.setEndPercentage( endp );
					// if the object is not already in the feature, add it
					if( feat.addFeatureElement( fem ) )
					{
						list.add( fem );
					}
					// setFeature runs even when addFeatureElement reports the element already
					// present, so the rejected element still points at its feature but is not
					// returned.
					fem.setFeature( feat );
				}
			}
		}
		catch( Exception ex )
		{
			logger.debug( "Error loading feature elements. SQL:\n" + sql );
			throw new NFEIOException( "Problem loading feature elements for feature layer " + fl.getName(), ex );
		}
		finally
		{
			close( rst );
			close( stmt );
		}
	}
	/**
	 * Loads rule instances in chunks of up to 1000 elements, but only when the model has a rules
	 * model and its edition mode is FEATURES_FROM_SCRATCH; otherwise it returns at once. The
	 * chunks are never empty, which fillRuleInstances relies on to build its WHERE clause.
	 */
	private void loadRuleInstances( NFEFeatureLayer fl, Collection<NFEFeatureElement> elements ) throws NFEIOException
	{
		if( getModel().getRulesModel() == null
				|| getModel().getEditionMode() != NFEEditionMode.FEATURES_FROM_SCRATCH )
			return;
		if( elements != null && elements.size() > 0 )
		{
			if( elements != null )
			{
				final int MAX_IN = 1000;
				List<NFEFeatureElement> list = new ArrayList<NFEFeatureElement>( elements );
				int start = 0, sz = list.size();
				while( start < sz )
				{
					List<NFEFeatureElement> l = new ArrayList<NFEFeatureElement>();
					int max = start + MAX_IN;
					while( start < max && start < sz )
						l.add( list.get( start++ ) );
					fillRuleInstances( fl, l );
				}
			}
		}
	}
	/**
	 * Joins the rule instance table with the feature rule relation table and matches each element
	 * of the chunk by layer id, feature id, network element id and type code. Each result row
	 * attaches a relation from its rule instance to the matching element, reusing instances
	 * already in the rules model or created earlier in this call. Instances that are new are added
	 * to the rules model at the end.
	 */
	private void fillRuleInstances( NFEFeatureLayer fl, Collection<NFEFeatureElement> elementsL ) throws NFEIOException
	{
		NFERulesModel model = getModel().getRulesModel();
		Statement stmt = null;
		ResultSet rst = null;

		Map<String, NFEFeatureElement> keyElements = new HashMap<String, NFEFeatureElement>( elementsL.size() );

		StringBuilder sql = new StringBuilder( "SELECT ri.id, ri.rule_id, ri.rule_type, " )
				.append( "rir.feature_layer_id, rir.feature_id, " )
				.append( "rir.net_elem_id, rir.feat_elem_type " )
				.append( "FROM :ruleInstTab ri, :ftRuleRelTab rir " )
				.append( "WHERE ri.id = rir.rule_instance_id AND (" );
		for( NFEFeatureElement fe : elementsL )
		{
			long fllId = fl.getId();
			long fid = fe.getFeature().getId();
			long nelId = fe.getNetworkElement().getId();
			int fetp = NFEFeatureUtils.getFeatureElementType( fe.getType() );

			// Key layout is layer_feature_netElement_type, for example 3_17_42_1; the same string
			// is rebuilt from each result row to find the element again.
			String key = fllId + "_" + fid + "_" + nelId + "_" + fetp;

			sql.append( "( rir.feature_layer_id = " ).append( fllId ).append( " AND " );
			sql.append( "rir.feature_id = " ).append( fid ).append( " AND " );
			sql.append( "rir.net_elem_id = " ).append( nelId ).append( " AND " );
			sql.append( "rir.feat_elem_type = " ).append( fetp ).append( " ) OR " );
			keyElements.put( key, fe );
		}
		// Cuts the trailing "OR " of the last condition, keeping its leading space, before closing
		// the parenthesis; the chunk must hold at least one element for this to land on an OR.
		sql.replace( sql.length() - 3, sql.length(), "" );
		sql.append( ")" );

		try
		{
			conn = getConnection();
			String s = getSQLValidator().getValidatedQuery( conn, sql.toString(), getModel().getMetadata().getRuleInstanceTable(),
														   getModel().getMetadata().getFeatRulesRelTable() );
			stmt = conn.createStatement();
			rst = executeQueryString( stmt, s );
			Map<Long, NFERuleInstance> fetched = new HashMap<Long, NFERuleInstance>();
			while( rst.next() )
			{
				long riid = rst.getLong( 1 );
				long rid = rst.getLong( 2 );
				NFEConnectivityRule.ConnectivityRuleType ruleType = null;
				String rt = rst.getString( 3 );
				// Rule type code P, in any case, means a line-point rule; every other value, null
				// included, is read as line-line.
				if( "P".equalsIgnoreCase( rt ) )
					ruleType = NFEConnectivityRule.ConnectivityRuleType.LINE_POINT;
				else
					ruleType = NFEConnectivityRule.ConnectivityRuleType.LINE_LINE;

				long fllId = rst.getLong( 4 );
				long fid = rst.getLong( 5 );
				long nelId = rst.getLong( 6 );
				int fetp = rst.getInt( 7 );

				String key = fllId + "_" + fid + "_" + nelId + "_" + fetp;

				NFERuleInstance ruleInstance = null;

				// An instance already in the rules model comes first, then one created earlier in
				// this call, so all rows of the same instance share one object.
				ruleInstance = model.getRuleInstance( riid );
				if( ruleInstance == null )
					ruleInstance = fetched.get( riid );

				if( ruleInstance == null )
				{
					ruleInstance = getModel().getModelObjectFactory().createRuleInstance( riid );
					ruleInstance.setId( riid );
					ruleInstance.setRuleId( rid );
					ruleInstance.setRuleType( ruleType );
					ruleInstance.addEditionFlag( NFEModelObject.EFLAG_EXISTING );

					fetched.put( riid, ruleInstance );
				}

				// A row whose key matches no element in the chunk still creates the instance but
				// adds no relation to it.
				if( keyElements.containsKey( key ) && ruleInstance != null )
				{
					NFEFeatureElement nfeel = keyElements.get( key );
					NFERuleInstanceRelation riInstRel = new NFERuleInstanceRelation( ruleInstance, nfeel );
					riInstRel.addEditionFlag( NFEModelObject.EFLAG_EXISTING );
					ruleInstance.addRelation( riInstRel );
				}
			}
			// Only instances missing from the rules model are added; instances already there got
			// their new relations in place.
			for( NFERuleInstance ri : fetched.values() )
			{
				if( model.getRuleInstance( ri.getId() ) == null )
					model.addRuleInstance( ri );
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Problem loading rule instances", ex );
		}
		finally
		{
			close( stmt );
			close( rst );
		}
	}
	/**
	 * Completes partially loaded features in chunks of up to 1000 ids, each chunk passed on as its
	 * own id-to-feature map.
	 */
	private void loadPartiallyLoadedFeatures( NFEFeatureLayer fl, Map<Long, NFEFeature> pllFeats ) throws NFEIOException
	{
		if( pllFeats != null )
		{
			final int MAX_IN = 1000;
			Set<Long> set = pllFeats.keySet();
			List<Long> list = new ArrayList<Long>( set );
			int start = 0, sz = list.size();
			while( start < sz )
			{
				Map<Long, NFEFeature> l = new HashMap<Long, NFEFeature>();
				int max = start + MAX_IN;
				while( start < max && start < sz )
					l.put( list.get( start ), pllFeats.get( list.get( start++ ) ) );
				fillListPartiallyLoadedFeature( fl, l );
			}
		}
	}

	/**
	 * Reads parent columns, class id and every attribute column for a chunk of features and writes
	 * them onto the existing feature objects. Because of the WHERE on c.feature_layer_id, a
	 * feature without a class link in this layer returns no row despite the LEFT JOINs; it keeps
	 * no class, and loadFeatureLayerContent leaves it out. Attributes whose value is null are not
	 * set.
	 */
	private void fillListPartiallyLoadedFeature( NFEFeatureLayer fl, Map<Long, NFEFeature> pllFeats ) throws NFEIOException
	{
		NFEModelMetadata model_metadata = getModel().getMetadata();
		NFEFeatureLayerMetadata flmeta = fl.getMetadata();
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder();
		ArrayList<String> tables = new ArrayList<String>();

		sql.append( "SELECT f.feature_id AS feature_id, f." ).append( "NFE_PARENT$" );
		sql.append( ", f." ).append( "NFE_PARENT_LAYER$" );
		sql.append( ", r.feature_class_id AS feature_class_id" );

		for( NFEAttributeDescriptor ad : fl.getAttributeDescriptors() )
		{
			try
			{
				// Attribute columns are selected in descriptor order and read back by name below.
				sql.append( ", f." + Util.enquoteNameSQLName( conn, ad.getName() ) );
			}
			catch( Exception e )
			{
				throw new NFEIOException( "Problem loading features", e );
			}
		}
		sql.append( " FROM :ftTab f LEFT JOIN :ftClassRelTab r " );
		// Table names are listed in the order their placeholders appear: :ftTab, :ftClassRelTab,
		// :ftClassTab.
		tables.add( flmeta.getFeatureTable() );
		tables.add( model_metadata.getFeatClassRelationTable() );
		sql.append( "ON f.feature_id = r.feature_id " );
		sql.append( "LEFT JOIN :ftClassTab c " );
		tables.add( model_metadata.getFeatClassTable() );
		sql.append( "ON c.id = r.feature_class_id " );
		sql.append( "WHERE " );
		sql.append( "c.feature_layer_id = ? AND " );
		sql.append( JDBCUtils.createInSQLExpression( "f.feature_id", pllFeats.keySet(), false ) );

		try
		{
			conn = getConnection();

			String vsql = getSQLValidator().getValidatedQuery( conn, sql.toString(), tables.toArray( new String[tables.size()] ) );
			ps = conn.prepareStatement( vsql );
			ps.setLong( 1, fl.getId() );
			rs = executeQuery( ps, vsql );
			while( rs.next() )
			{
				// Every returned feature_id comes from the inlined IN list, so the map lookup
				// finds a feature object.
				NFEFeature f = pllFeats.get( rs.getLong( "feature_id" ) );
				f.setParentFeatureId( rs.getLong( "NFE_PARENT$" ) );
				f.setParentFeatureLayerId( rs.getLong( "NFE_PARENT_LAYER$" ) );
				f.setFeatureClass( fl.getFeatureClass( rs.getLong( "feature_class_id" ) ) );

				for( NFEAttributeDescriptor ad : fl.getAttributeDescriptors() )
				{
					String adname = ad.getName();
					Object value = JDBCUtils.getResultSetColumnValue( rs, adname, ad.getType() );
					if( value != null )
						f.setAttribute( adname, value );
				}
				f.setFeatureLayer( fl );
			}
		}
		catch( Exception e )
		{
			throw new NFEIOException( "Problem loading features", e );
		}
		finally
		{
			close( rs );
			close( ps );
		}
	}
	/**
	 * Reads the network's metadata once through LODNetworkManager and copies name, id, type and
	 * the feature, relation and hierarchy table names of each requested layer into new
	 * NFEFeatureLayerMetadata objects, in layerIds order. Any failure, including an unknown layer
	 * id, is wrapped in NFEIOException.
	 */
	public Collection<NFEFeatureLayerMetadata> fetchFeatureLayersMetadata( NFEModelMetadata nfemodelMetadata,
			Collection<Long> layerIds )
			throws NFEIOException
	{
		NetworkMetadata nmd = null;
		try
		{
			conn = getConnection();
			nmd = LODNetworkManager.readMetadata( conn, nfemodelMetadata.getNetworkName() );
			Collection<NFEFeatureLayerMetadata> ret = new LinkedList<NFEFeatureLayerMetadata>();
			for( Long id : layerIds )
			{
				// The layer id is narrowed to int for this lookup.
				FeatureLayerMetadata flmd = nmd.getFeatureMetadata().getFeatureLayerMetadata( id.intValue() );
				NFEFeatureLayerMetadata nfemeta = new NFEFeatureLayerMetadata();
				nfemeta = new NFEFeatureLayerMetadata();
				nfemeta.setNetworkName( nfemodelMetadata.getNetworkName() );
				nfemeta.setFeatureLayerName( flmd.getFeatureLayerName() );
				nfemeta.setFeatureLayerId( flmd.getFeatureLayerId() );
				nfemeta.setFeatureLayerType( flmd.getFeatureLayerType() );
				nfemeta.setFeatureTable( flmd.getFeatureTableName() );
				nfemeta.setRelationTable( flmd.getRelationTableName() );
				nfemeta.setHierarchyTable( flmd.getHierarchyTableName() );

				ret.add( nfemeta );
			}
			return ret;
		}
		catch( Exception ex )
		{
			throw new NFEIOException( "Problem retrieving feature layers metadata", ex );
		}
	}

	/**
	 * Reads a layer's attribute descriptors from user_sdo_network_user_data, filtered by network
	 * name and by table_type equal to the layer's feature table name. For each descriptor it also
	 * loads its catalog, one more query per attribute and a second one when a catalog exists.
	 */
	public Collection<NFEAttributeDescriptor> fetchFeatureLayerAttributeDescriptors( NFEFeatureLayerMetadata metadata ) throws NFEIOException
	{
		List<NFEAttributeDescriptor> list = new LinkedList<NFEAttributeDescriptor>();
		String network = metadata.getNetworkName();
		String feattbl = metadata.getFeatureTable();
		long leyerid = metadata.getFeatureLayerId();
		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT data_name, data_type, data_length, category_id " );
		sql.append( "FROM user_sdo_network_user_data " );
		sql.append( "WHERE network = ? AND table_type = ?" );
		PreparedStatement ps = null;
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement( sql.toString() );
			ps.setString( 1, network );
			ps.setString( 2, feattbl );
			ResultSet rst = executeQuery( ps, sql.toString() );
			while( rst.next() )
			{
				NFEAttributeDescriptor nfeAD = getModel().getModelObjectFactory().createAttributeDescriptor();
				nfeAD.setName( rst.getString( "DATA_NAME" ) );
				nfeAD.setType( NFEAttributeType.parseString( rst.getString( "DATA_TYPE" ) ) );
				// Length is kept only when the attribute type maps to String, and is 0 for every
				// other type.
				nfeAD.setLength( String.class.equals( nfeAD.getType().getTypeClass() ) 
						? rst.getInt( "DATA_LENGTH" )
						: 0 );
				nfeAD.setCategory( rst.getInt( "CATEGORY_ID" ) );
				nfeAD.setCatalog( fetchFeatureLayerAttributeCatalog( leyerid, nfeAD.getName() ) );
				list.add( nfeAD );
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error reading attribute descriptors", ex );
		}
		finally
		{
			close( ps );
		}
		return list;
	}
	/**
	 * Returns null when the attribute has no catalog definition; otherwise the catalog with all
	 * its values loaded.
	 */
	private NFECatalog fetchFeatureLayerAttributeCatalog( long featLayerId, String attributeName ) throws NFEIOException
	{
		NFECatalog cat = null;
		cat = fetchCatalogDefinition( featLayerId, attributeName );
		if( cat != null )
			loadCatalogValues( cat );
		return cat;
	}
	/**
	 * Looks up the catalog of one attribute of one layer, comparing attribute names
	 * case-insensitively through NLS_UPPER on both sides. Only the first row is used, and no row
	 * yields null.
	 */
	private NFECatalog fetchCatalogDefinition( long flid, String aname )
			throws NFEIOException
	{
		NFECatalog theCatalog = null;

		NFEModelMetadata mmeta = getModel().getMetadata();

		PreparedStatement stmt = null;
		ResultSet rst;
		StringBuilder sql = new StringBuilder();
		sql.append( " SELECT dat.catalog_id, cat.name, cat.data_type" );
		sql.append( " FROM :ftUsrDataTab dat" );
		sql.append( " LEFT JOIN :ftUsrDataCatTab cat" );
		sql.append( " ON dat.catalog_id = cat.id" );
		sql.append( " WHERE dat.feature_layer_id = ? AND NLS_UPPER(dat.attribute_name) = NLS_UPPER(?)" );
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(),
															 mmeta.getFeatUserDataTable(),
															 mmeta.getFeatUserDataCatalogTable() );
		try
		{
			stmt = getConnection().prepareStatement( vsql );
			stmt.setLong( 1, flid );
			stmt.setString( 2, aname );
			boolean exec = execute( stmt, vsql );
			if( exec )
			{
				rst = stmt.getResultSet();
				if( rst.next() )
				{
					theCatalog = getModel().getModelObjectFactory().createCatalog( rst.getLong( "CATALOG_ID" ) );
					theCatalog.setName( rst.getString( "NAME" ) );
					theCatalog.setAttributeType( NFEAttributeType.parseString( rst.getString( "DATA_TYPE" ) ) );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error reading attribute descriptor catalog", ex );
		}
		finally
		{
			close( stmt );
		}
		return theCatalog;
	}
	/**
	 * Adds one NFECatalogValue per stored row, converting the stored text with the catalog's
	 * attribute type. A null catalog throws NFEIOException.
	 */
	private void loadCatalogValues( NFECatalog catalog ) throws NFEIOException
	{
		if( catalog == null )
			throw new NFEIOException( "Catalog is null" );

		Connection conn = getConnection();
		NFEModelMetadata mmeta = getModel().getMetadata();

		PreparedStatement ps = null;
		String sqlval = "SELECT id, value " +
				"FROM :ftUsrDataCatValTab " +
				"WHERE catalog_id = ?";
		String vsqlval = getSQLValidator().getValidatedQuery( conn, sqlval, mmeta.getFeatUserDataCatalogValueTable() );
		try
		{
			ps = conn.prepareStatement( vsqlval );
			ps.setLong( 1, catalog.getId() );
			boolean exec = execute( ps, vsqlval );
			if( exec )
			{
				ResultSet rsval = ps.getResultSet();
				while( rsval.next() )
				{
					NFECatalogValue value = new NFECatalogValue();
					value.setId( rsval.getLong( "ID" ) );
					value.setValue( catalog.getAttributeType().parseJavaValue( rsval.getString( "VALUE" ) ) );
					catalog.addCatalogValue( value );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error reading attribute's catalog values" );
		}
		finally
		{
			close( ps );
		}
	}
	/**
	 * Loads every feature class of the layer, ordered by shape code, and adds each one to the
	 * layer. Styles come from ALL_SDO_STYLES by style name, and generateFeatureClass issues
	 * further queries per class. The layer's attribute descriptors must already be loaded, since
	 * constraints are matched against them.
	 */
	public void loadFeatureClasses( NFEFeatureLayer featureLayer ) throws NFEIOException
	{
		if( featureLayer == null )
			throw new NFEIOException( "feature layer is null" );
		if( featureLayer.getAttributeDescriptors() == null )
			throw new NFEIOException( "feature layer attributes descriptors is null" );

		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuilder sql = new StringBuilder();
		sql.append( " SELECT c.ID, c.NAME, c.SHAPE, c.STYLE, s.TYPE, s.DESCRIPTION, s.DEFINITION, s.IMAGE " );
		sql.append( " FROM :ftClassTab c " );
		sql.append( " LEFT JOIN ALL_SDO_STYLES s " ).append( "ON c.style = s.name" );
		sql.append( " WHERE c.FEATURE_LAYER_ID = ? " );
		sql.append( " ORDER BY c.shape" );
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), getModel().getMetadata().getFeatClassTable() );

		try
		{
			ps = getConnection().prepareStatement( vsql );
			ps.setLong( 1, featureLayer.getId() );
			boolean exec = execute( ps, vsql );
			if( exec )
			{
				rs = ps.getResultSet();
				while( rs.next() )
				{
					NFEFeatureClass fc = generateFeatureClass( rs, featureLayer );
					featureLayer.addFeatureClass( fc );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error loading feature classes from feature layer " + featureLayer.getId(), ex );
		}
		finally
		{
			close( rs );
			close( ps );
		}
	}
	/**
	 * Loads one feature class by id for the given layer, or returns null when no row has that id;
	 * used when a connected point names a point class its layer does not hold yet.
	 */
	private NFEFeatureClass fetchFeatureClass( NFEFeatureLayer featureLayer, long ftClassId )
			throws NFEIOException
	{
		NFEFeatureClass fc = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder();
		sql.append( " SELECT c.ID, c.FEATURE_LAYER_ID, c.NAME, c.SHAPE, c.STYLE, s.TYPE, s.DESCRIPTION, s.DEFINITION, s.IMAGE " );
		sql.append( " FROM :ftClassTab c " );
		sql.append( " LEFT JOIN ALL_SDO_STYLES s " ).append( "ON c.style = s.name" );
		sql.append( " WHERE c.ID = ? " );
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), getModel().getMetadata().getFeatClassTable() );
		try
		{
			ps = getConnection().prepareStatement( vsql );
			ps.setLong( 1, ftClassId );
			rs = executeQuery( ps, vsql );
			if( rs.next() )
				fc = generateFeatureClass( rs, featureLayer );
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error loading feature class " + ftClassId );
		}
		finally
		{
			close( rs );
			close( ps );
		}
		return fc;
	}

	/**
	 * Builds a feature class from the current row: name, shape, style and style name, then
	 * attribute constraints, then predefined connected points for LINE and COMPLEX_LINE shapes or
	 * cardinality limits for POINT shapes. The row must carry the ID, NAME, SHAPE, STYLE, TYPE,
	 * DESCRIPTION, DEFINITION and IMAGE columns that both callers select.
	 */
	private NFEFeatureClass generateFeatureClass( ResultSet rst, NFEFeatureLayer featLayer ) 
			throws SQLException, NFEIOException
	{
		NFEFeatureClass fc = null;
		long fcId = rst.getLong( "ID" );
		fc = getModel().getModelObjectFactory().createFeatureClass( fcId );
		fc.setName( rst.getString( "NAME" ) );
		fc.setFeatureLayer( featLayer );
		// The stored integer is turned into a shape through NFEFeatureShape.valueOf.
		fc.setShape( NFEFeatureShape.valueOf( rst.getInt( "SHAPE" ) ) );
		String styleName = rst.getString( "STYLE" );
		fc.setStyle( getStyle( styleName, rst.getString( "TYPE" ), rst.getString( "DESCRIPTION" ), 
				   			rst.getString( "DEFINITION" ), rst.getBytes( "IMAGE" ) ) );
		fc.setStyleName( styleName );
		Collection<NFEAttributeConstraint> attConstrList = fetchFeatureClassAttrConstraints( fcId, featLayer );
		if( attConstrList != null )
			for( NFEAttributeConstraint attc : attConstrList )
				fc.addAttributeConstraint( attc );
		if( NFEFeatureShape.LINE == fc.getShape() || NFEFeatureShape.COMPLEX_LINE == fc.getShape() )
		{
			Collection<NFEPredefinedConnectedPoint> cpts = fetchFeatLinePredefinedConnectedPoints( featLayer, fc );
			if( cpts != null )
				for( NFEPredefinedConnectedPoint c : cpts )
					fc.addPredefinedConnectedPoint( c );
		}
		if( fc.getShape().equals( NFEFeatureShape.POINT ) )
			addPointCardRule( fc, featLayer );
		return fc;
	}

	/**
	 * Loads a TrueType font stored as a style image, looked up by name. Returns null when no row
	 * is found or on any error, logging a warning in the error case, so a missing font does not
	 * stop class loading.
	 */
	private TruetypeFont loadStyleFont( String fontName )
	{
		PreparedStatement prst = null;
		ResultSet rs = null;
		StringBuilder sql = new StringBuilder();
		try
		{
			sql.append( " SELECT IMAGE " );
			sql.append( " FROM " );
			sql.append( " ALL_SDO_STYLES " );
			sql.append( " WHERE name=?" );
			prst = getConnection().prepareStatement( sql.toString() );
			prst.setString( 1, fontName );
			boolean exec = execute( prst, sql.toString() );
			if( exec )
			{
				rs = prst.getResultSet();
				if( !rs.next() )
					// no rows resulted.
					return null;
				byte[] image = rs.getBytes( "IMAGE" );
				TruetypeFont tt = new TruetypeFont();
				tt.setFontData( image );
				tt.refreshFont();
				return tt;
			}
			else
			{
				return null;
			}
		}
		catch( Exception ex )
		{
			logger.warn( "unable to load style font: " + fontName );
			return null;
		}
		finally
		{
			close( rs );
			close( prst );
		}
	}
	/**
	 * Builds the style from its XML definition. Image markers receive the stored image bytes, font
	 * markers receive their font from loadStyleFont, and line styles receive the arrow marker size
	 * and position from NFEFeatureUtils. The style model is then named after the style
	 * description, not the style name.
	 */
	private Style getStyle( String styleName, String styleType, String description, String definition, byte[] image )
	{
		Style newStyle = StyleFactory.createStyleFromXML( definition );
		if( newStyle.getModel() instanceof MarkerStyleModel )
		{
			MarkerStyleModel pointStyleModel = ( MarkerStyleModel ) newStyle.getModel();

			if( pointStyleModel.getMarkerType() == MarkerStyleModel.MARKER_IMAGE )
			{
				pointStyleModel.setMarkerImageBinary( image );
				( ( StyleMarker ) newStyle ).refreshThis();
			}
			else if( pointStyleModel.getMarkerType() == MarkerStyleModel.MARKER_FONT )
			{
				try
				{
					pointStyleModel.setTruetypeFont( loadStyleFont( pointStyleModel.getTruetypeFontName() ) );
					( ( StyleMarker ) newStyle ).refreshThis();
				}
				catch( Exception e )
				{
					// A failure while applying the font is logged and does not stop loading the
					// class.
					logger.warn( e );
				}
			}
		}
		else if( newStyle.getModel() instanceof LineStyleModel )
		{
			LineStyleModel lineStyleModel = ( LineStyleModel ) newStyle.getModel();
			lineStyleModel.setMarkerHeight( NFEFeatureUtils.ARROW_MARKER_HEIGHT );
			lineStyleModel.setMarkerWidth( NFEFeatureUtils.ARROW_MARKER_WIDTH );
			lineStyleModel.setMarkerPosition( NFEFeatureUtils.ARROW_MARKER_POSITION );
			lineStyleModel.setMarkerStyleName( "ARROW_MARKER_NAME" );
		}

		newStyle.getModel().setName( description );
		return newStyle;
	}
	/**
	 * Returns null when no constraints table is configured, otherwise a set with one constraint
	 * per row. Attribute names are upper-cased in SQL before lookup among the layer's descriptors.
	 * VISIBLE equal to Y makes a constraint visible; EDITABLE with any value other than Y, null
	 * included, makes it read-only.
	 */
	private Collection<NFEAttributeConstraint> fetchFeatureClassAttrConstraints( long featClassId, NFEFeatureLayer fl ) throws NFEIOException
	{
		Collection<NFEAttributeConstraint> attrcList = null;

		// Fetching attr. constraints is an optional operation if the corresponding table
		// is not defined we dont look for attributes' constraints
		String tname = getModel().getMetadata().getFeatClassAttributesConstraintsTable();
		if( tname == null || tname.isEmpty() )
			return attrcList;

		PreparedStatement stmt = null;
		ResultSet rst = null;

		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT id, NLS_UPPER(attribute_name) as attribute_name, default_value, visible, editable" );
		sql.append( " FROM :attrConstrTab WHERE feature_class_id = ?" );
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), tname );
		try
		{
			stmt = getConnection().prepareStatement( vsql );
			stmt.setLong( 1, featClassId );
			boolean exec = execute( stmt, vsql );
			if( exec )
			{
				attrcList = new HashSet<NFEAttributeConstraint>();
				rst = stmt.getResultSet();
				while( rst.next() )
				{
					NFEAttributeConstraint constraint = getModel().getModelObjectFactory().createAttributeConstraint( rst.getInt( "ID" ) );
					constraint.setAttributeDescriptor( fl.getAttributeDescriptor( rst.getString( "ATTRIBUTE_NAME" ) ) );
					String dv = rst.getString( "DEFAULT_VALUE" );
					if( dv != null )
						constraint.setDefaultValue( NFEUtil.toAttributeType( dv, constraint.getAttributeDescriptor() ) );
					constraint.setVisible( "Y".equals( rst.getString( "VISIBLE" ) ) );
					constraint.setReadOnly( !"Y".equals( rst.getString( "EDITABLE" ) ) );
					attrcList.add( constraint );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error loading attributes constraints for feature class " + featClassId, ex );
		}
		finally
		{
			close( rst );
			close( stmt );
		}

		return attrcList;
	}
	/**
	 * Sets the maximum incoming and outgoing connections of a point class from the point
	 * cardinality table when that table is configured and has a row for this layer and class;
	 * otherwise the class is left as it was.
	 */
	private void addPointCardRule( NFEFeatureClass featClass, NFEFeatureLayer fl ) throws NFEIOException
	{
		// Fetching point cardinality rules is an optional operation
		// IF the corresponding table is not defined, we dont look for point cardinality rules'
		String tname = getModel().getMetadata().getPointCardRuleTable();
		if( tname == null || tname.isEmpty() )
			return;

		PreparedStatement stmt = null;
		ResultSet rst = null;
		StringBuilder sql = new StringBuilder();

		sql.append( "SELECT max_in_conn, max_out_conn " )
				.append( "FROM :ptCardRuleTab WHERE feature_layer_id = ? and feature_class_id = ?" );
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), tname );
		try
		{
			stmt = getConnection().prepareStatement( vsql );
			stmt.setLong( 1, fl.getId() );
			stmt.setLong( 2, featClass.getId() );
			boolean exec = execute( stmt, vsql );
			if( exec )
			{
				rst = stmt.getResultSet();
				if( rst.next() )
				{
					featClass.setMaxInConnections( rst.getInt( 1 ) );
					featClass.setMaxOutConnections( rst.getInt( 2 ) );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "error in addPointCardRule", ex );
		}
		finally
		{
			close( rst );
			close( stmt );
		}
	}
	/**
	 * Loads the predefined connected points of a line class. The join with the class table
	 * supplies each point class's layer, so the point class can be taken from that model layer or
	 * fetched from the database when the layer does not hold it yet.
	 */
	private Collection<NFEPredefinedConnectedPoint> fetchFeatLinePredefinedConnectedPoints( NFEFeatureLayer fl, NFEFeatureClass featClass ) throws
			NFEIOException
	{
		Collection<NFEPredefinedConnectedPoint> rectPpcs = null;

		PreparedStatement stmt = null;
		ResultSet rst = null;

		StringBuilder sql = new StringBuilder();

		sql.append( " SELECT dcp.id, point_feature_class_id, position_percentage, feature_layer_id AS point_feature_layer_id" );
		sql.append( " FROM :ftClassDefConnPtTab dcp" );
		sql.append( " JOIN :ftClassTab fc" );
		sql.append( " ON dcp.point_feature_class_id = fc.id" );
		sql.append( " WHERE line_feature_class_id = ? " );

		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), getModel().getMetadata().getFeatClassDefaultConnectedPointTable(),
															 getModel().getMetadata().getFeatClassTable() );
		try
		{
			stmt = getConnection().prepareStatement( vsql );
			stmt.setLong( 1, featClass.getId() );
			boolean exec = execute( stmt, vsql );
			if( exec )
			{
				rst = stmt.getResultSet();
				rectPpcs = new HashSet<NFEPredefinedConnectedPoint>();
				while( rst.next() )
				{
					NFEPredefinedConnectedPoint ppc = getModel().getModelObjectFactory().createPredefinedConnectedPoint( rst.getLong( "ID" ) );
					ppc.setLineFeatureClass( featClass );
					long pointFtClId = rst.getLong( "POINT_FEATURE_CLASS_ID" );
					long pointFeatLyId = rst.getLong( "POINT_FEATURE_LAYER_ID" );

					// The point class's layer must be present in the model.
					NFEFeatureLayer pointFeatureLayer = getModel().getFeatureLayer( pointFeatLyId );
					NFEFeatureClass pointFeatureClass = pointFeatureLayer.getFeatureClass( pointFtClId );
					if( pointFeatureClass == null )
					{
						pointFeatureClass = fetchFeatureClass( pointFeatureLayer, pointFtClId );
					}

					ppc.setPointFeatureClass( pointFeatureClass );
					ppc.setPosition( rst.getDouble( "POSITION_PERCENTAGE" ) );

					rectPpcs.add( ppc );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error loading default connected points for line feature class " + featClass.getId(), ex );
		}
		finally
		{
			close( rst );
			close( stmt );
		}
		return rectPpcs;
	}

	/**
	 * Get the Feature class id of the Feature with specified id.
	 *
	 * @param model_metadata
	 * @param featureId
	 * @param fclasses
	 * @return
	 */
	public Long getFeatureClassIdOfFeature( NFEModelMetadata model_metadata, Long featureId, Collection<NFEFeatureClass> fclasses ) throws NFEIOException
	{
		PreparedStatement pstmt = null;
		ResultSet rst = null;
		List<NFEFeatureClass> fl = new ArrayList<NFEFeatureClass>( fclasses );
		try
		{
			conn = getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append( "select feature_class_id from :ftClassRelTab " )
					.append( " where feature_id = ? and feature_class_id in(" );
			// One placeholder per candidate class: three classes give in(?,?,?), bound at indexes
			// 2, 3 and 4 after the feature id at 1.
			for( int i = 0; i < fl.size(); i++ )
			{
				sql.append( "?" );
				if( i < fl.size() - 1 )
					sql.append( "," );
			}
			sql.append( ")" );
			String vsql = getSQLValidator().getValidatedQuery( conn, sql.toString(), model_metadata.getFeatClassRelationTable() );
			pstmt = conn.prepareStatement( vsql );
			pstmt.setLong( 1, featureId );
			for( int i = 0; i < fl.size(); i++ )
			{
				pstmt.setLong( i + 2, fl.get( i ).getId() );
			}
			rst = executeQuery( pstmt, vsql );
			// Only the first matching row is returned; null means the feature is linked to none of
			// the given classes.
			if( rst.next() )
			{
				return rst.getLong( 1 );
			}
			else
			{
				return null;
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getFeatureClassIdOfFeature", ex );
		}
		finally
		{
			close( rst );
			close( pstmt );
		}
	}
	/**
	 * Get all the node ids related with specified feature.
	 *
	 * @param featureId
	 * @return
	 * @throws NFEIOException
	 */
	public List<Long> getRelatedNodeIdsForFeature( NFEFeatureLayer layer, Long featureId ) throws NFEIOException
	{
		NFEFeatureLayerMetadata metadata = layer.getMetadata();
		PreparedStatement ps = null;
		ResultSet rst = null;
		List<Long> relatedNodeIds = new ArrayList<Long>();
		// Type 1 is a point on a node, so these are node ids.
		String sql = "SELECT net_elem_id FROM :relTab WHERE feat_elem_type = 1 AND feature_id = ?";
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql, metadata.getRelationTable() );
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement( vsql );
			ps.setLong( 1, featureId );
			rst = executeQuery( ps, vsql );
			while( rst.next() )
			{
				relatedNodeIds.add( rst.getLong( "NET_ELEM_ID" ) );
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getRelatedNodeIdsForFeature", ex );
		}
		finally
		{
			close( ps );
			close( rst );
		}
		return relatedNodeIds;
	}
	/**
	 * Get all the link ids related with specified feature.
	 *
	 * @param featureId
	 * @return
	 * @throws NFEIOException
	 */
	public List<Long> getRelatedLinkIdsForFeature( NFEFeatureLayer layer, Long featureId ) throws NFEIOException
	{
		NFEFeatureLayerMetadata metadata = layer.getMetadata();
		PreparedStatement ps = null;
		ResultSet rst = null;
		List<Long> relatedLinkIds = new ArrayList<Long>();
		// Types above 1 are the link kinds, point on link and line.
		String sql = "SELECT net_elem_id FROM :relTab WHERE feat_elem_type > 1 AND feature_id = ?";
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql, metadata.getRelationTable() );
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement( vsql );
			ps.setLong( 1, featureId );
			rst = executeQuery( ps, vsql );
			while( rst.next() )
			{
				relatedLinkIds.add( rst.getLong( "NET_ELEM_ID" ) );
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getRelatedLinkIdsForFeature", ex );
		}
		finally
		{
			close( ps );
			close( rst );
		}
		return relatedLinkIds;
	}
	/**
	 * Get the linked features with specified network node/link.
	 *
	 * @param layer
	 * @param element
	 * @return
	 * @throws NFEIOException
	 */
	public List<NFEFeature> loadNetElementFeatures( NFEFeatureLayer layer, NFENetworkElement element ) throws NFEIOException
	{
		Collection<NFENetworkElement> elements = new ArrayList<NFENetworkElement>();
		elements.add( element );
		// Loads the layer's features for this one element first; the scan below then covers every
		// feature the layer holds, including ones loaded earlier.
		loadFeatureLayerContent( layer, elements );

		List<NFEFeature> list = new ArrayList<NFEFeature>();
		for( NFEFeature feature : layer.getFeatures() )
		{
			boolean added = false;
			for( NFEFeatureElement fe : feature.getFeatureElements() )
			{
				NFENetworkElement el = fe.getNetworkElement();
				// Both the id and the kind must match, so a node and a link with the same id are
				// kept apart.
				if( el.isLink() && element.isLink() && ( el.getId() == element.getId() ) )
				{
					added = true;
					break;
				}
				if( el.isNode() && element.isNode() && ( el.getId() == element.getId() ) )
				{
					added = true;
					break;
				}
			}
			if( added )
			{
				list.add( feature );
			}
		}

		return list;
	}

	/**
	 * Returns each layer attribute of one feature as a name with a text value, in descriptor
	 * order, with null values shown as an empty string. A feature with no row yields an empty
	 * list.
	 */
	public List<FeatureAttributeDescriptor> getAttributesPerFeature( NFEFeatureLayer layer, Long featureId ) throws NFEIOException
	{
		List<FeatureAttributeDescriptor> attributeDescriptors = new ArrayList<FeatureAttributeDescriptor>();
		NFEFeatureLayerMetadata metadata = layer.getMetadata();
		PreparedStatement ps = null;
		ResultSet rst = null;
		String sql = "SELECT * FROM :ftTab f WHERE f.feature_id = ?";
		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql, metadata.getFeatureTable() );
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement( vsql );
			ps.setLong( 1, featureId );
			rst = executeQuery( ps, vsql );
			if( rst.next() )
			{
				for( NFEAttributeDescriptor ad : layer.getAttributeDescriptors() )
				{
					String adname = ad.getName();
					Object value = NFEUtil.getResultSetColumnValue( rst, adname, ad.getType() );
					FeatureAttributeDescriptor fad = new FeatureAttributeDescriptor();
					fad.setAttributeName( adname );
					if( value != null )
						fad.setAttributeParentValue( value.toString() );
					else
						fad.setAttributeParentValue( "" );
					attributeDescriptors.add( fad );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getAttributesPerFeature", ex );
		}
		finally
		{
			close( rst );
			close( ps );
		}
		return attributeDescriptors;
	}

	/**
	 * Returns the parent as layerId-featureId, for example 4-120, or an empty string when there is
	 * no row or either id is not positive. getLong reads a NULL column as 0, so a missing parent
	 * also gives an empty string.
	 */
	public String getParentForFeature( NFEFeatureLayer layer, Long featureId ) throws NFEIOException
	{
		NFEFeatureLayerMetadata metadata = layer.getMetadata();
		PreparedStatement ps = null;
		ResultSet rst = null;
		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT " ).append( "NFE_PARENT_LAYER$" ).append( ", " ).append(
				"NFE_PARENT$" ).append( " FROM :ftTab f " );
		sql.append( " WHERE f.feature_id = ?" );

		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), metadata.getFeatureTable() );
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement( vsql );
			ps.setLong( 1, featureId );
			rst = executeQuery( ps, vsql );
			if( rst.next() )
			{
				Long parentLayerId = rst.getLong( 1 );
				Long parentFeatureId = rst.getLong( 2 );
				if( parentLayerId != null && parentLayerId > 0 && parentFeatureId != null && parentFeatureId > 0 )
				{
					return parentLayerId + "-" + parentFeatureId;
				}
				else
				{
					return "";
				}
			}
			else
			{
				return "";
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getParentForFeature", ex );
		}
		finally
		{
			close( rst );
			close( ps );
		}
	}
	/**
	 * Detaches a feature from the hierarchy in both directions. It deletes the feature's child row
	 * from every hierarchy table and, in its own layer's table, also the rows where it is the
	 * parent. Then in every feature table it sets NFE_PARENT$ and NFE_PARENT_LAYER$ to NULL for
	 * rows pointing at it, whereas deleteFeaturesHierarchy writes 0 for the same case.
	 */
	public void deleteFeatureParentRelationship( NFEFeature feat ) throws NFEIOException
	{
		PreparedStatement ps = null;
		// FIRST - get the hierarchy tables
		Map<Long, String> ht = getHierarchiesTables();
		Map<Long, String> fht = getFeatureTables();

		// SECOND - delete the hierarchical relationship from hierarchy tables
		// delete the features as parent from the hierarchies of other features
		// or eliminate the rows of the deleted feature
		String delete = "DELETE FROM :hierTab " +
				"WHERE (child_layer_id = ? " +
				"AND child_id = ?)";
		for( Long cc : ht.keySet() )
		{
			StringBuilder delSQL = new StringBuilder();
			delSQL.append( delete );
			if( cc == feat.getFeatureLayer().getId() )
				delSQL.append( " OR parent_id = ? " );
			// conn was set from getConnection by getHierarchiesTables and getFeatureTables above.
			String vdelSQL = getSQLValidator().getValidatedQuery( conn, delSQL.toString(), ht.get( cc ) );
			try
			{
				ps = conn.prepareStatement( vdelSQL );
				ps.setLong( 1, feat.getFeatureLayer().getId() );
				ps.setLong( 2, feat.getId() );
				if( cc == feat.getFeatureLayer().getId() )
					ps.setLong( 3, feat.getId() );

				executeUpdate( ps, vdelSQL );
			}
			catch( SQLException ex )
			{
				throw new NFEIOException(
						"Error trying to delete hierarchy record of feature " + feat.getId()
						+ " on table " + ht.get( cc ),
						ex );
			}
			finally
			{
				close( ps );
			}
		}
		// THIRD - set the parent columns of the children of this feature to null
		for( Long cc : fht.keySet() )
		{
			StringBuilder updFttab = new StringBuilder();
			updFttab.append( " UPDATE :ftTab SET " );
			updFttab.append( "NFE_PARENT$" );
			updFttab.append( " = ?, " );
			updFttab.append( "NFE_PARENT_LAYER$" );
			updFttab.append( " = ? " );
			updFttab.append( " WHERE " );
			updFttab.append( "NFE_PARENT$" );
			updFttab.append( " = ? AND " );
			updFttab.append( "NFE_PARENT_LAYER$" );
			updFttab.append( " = ? " );
			String vupdFttab = getSQLValidator().getValidatedQuery( conn, updFttab.toString(), fht.get( cc ) );
			try
			{
				ps = conn.prepareStatement( vupdFttab );
				ps.setNull( 1, Types.VARCHAR );
				ps.setNull( 2, Types.VARCHAR );
				ps.setLong( 3, feat.getId() );
				ps.setLong( 4, feat.getFeatureLayer().getId() );
				executeUpdate( ps, vupdFttab );
			}
			catch( SQLException ex )
			{
				throw new NFEIOException( "Error trying to erase the hierarchy parent from all its children (parent feature id: " 
											+ feat.getId(), ex );
			}
			finally
			{
				close( ps );
			}
		}
	}

	/**
	 * Writes the feature's current parent into its feature table row, then rebuilds its child row:
	 * it deletes the row from every hierarchy table and inserts a new one into the parent layer's
	 * table when both parent ids are positive. A parent with either id not positive is stored as 0
	 * and 0.
	 */
	public void updateFeatureHierarchy( NFEFeature feat ) throws NFEIOException
	{
		PreparedStatement ps = null;
		// FIRST - update the feature layer and feature id field
		try
		{
			String ftname = feat.getFeatureLayer().getMetadata().getFeatureTable();
			String fttabsql = getSQLValidator().getValidatedQuery( conn, "update :ftTab set "
					+ "NFE_PARENT_LAYER$" + " = ?," + "NFE_PARENT$" + " = ? where feature_id = ?", ftname );
			ps = conn.prepareStatement( fttabsql );
			Long parentLayerId = 0L;
			Long parentFeatureId = 0L;
			if( feat.getParentFeatureLayerId() > 0 && feat.getParentFeatureId() > 0 )
			{
				parentLayerId = feat.getParentFeatureLayerId();
				parentFeatureId = feat.getParentFeatureId();
			}
			ps.setLong( 1, parentLayerId );
			ps.setLong( 2, parentFeatureId );
			ps.setLong( 3, feat.getId() );
			executeUpdate( ps, fttabsql );
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error trying to update hierarchy record of feature " + feat.getId()
					+ " on table "
					+ feat.getFeatureLayer().getMetadata().getFeatureTable(), ex );
		}
		finally
		{
			close( ps );
		}


		// SECOND - delete the hierarchical relationship from hierarchy tables and add new information to
		// the correct hierarchy table
		// delete the old information
		Map<Long, String> fht = getHierarchiesTables();
		String delete = "DELETE FROM :hierTab "
				+ "WHERE (child_layer_id = ? "
				+ "AND child_id = ?)";
		for( String tn : fht.values() )
		{
			String vdelsql = getSQLValidator().getValidatedQuery( conn, delete, tn );
			try
			{
				ps = conn.prepareStatement( vdelsql );
				ps.setLong( 1, feat.getFeatureLayer().getId() );
				ps.setLong( 2, feat.getId() );
				executeUpdate( ps, vdelsql );
			}
			catch( SQLException e )
			{
				throw new NFEIOException( "Error trying to delete hierarchy record of feature " + feat.getId()
						+ " on table " + tn, e );
			}
			finally
			{
				close( ps );
			}
		}
		// insert the new one if is bigger than 0
		long pid = feat.getParentFeatureId();
		long plid = feat.getParentFeatureLayerId();

		if( pid > 0 && plid > 0 )
		{
			String ht = fht.get( plid );
			String sql = "INSERT INTO :hierTab (parent_id, child_layer_id, child_id, sequence) VALUES (?, ?, ?, null)";
			String vsql = getSQLValidator().getValidatedQuery( conn, sql, ht );
			try
			{
				ps = conn.prepareStatement( vsql );
				ps.setLong( 1, pid );
				ps.setLong( 2, feat.getFeatureLayer().getId() );
				ps.setLong( 3, feat.getId() );
				executeUpdate( ps, vsql );
			}
			catch( SQLException ex )
			{
				throw new NFEIOException( "Error saving hierarchy for feature " + feat.getId(), ex );
			}
			finally
			{
				close( ps );
			}
		}
	}
	/**
	 * Maps layer id to hierarchy table name for every feature layer listed in
	 * USER_SDO_NFE_MODEL_FTLAYER_REL, read again on each call. The query does not filter by model,
	 * so every layer listed there is included.
	 */
	private Map<Long, String> getHierarchiesTables() throws NFEIOException
	{
		Map<Long, String> ret = new HashMap<Long, String>();
		PreparedStatement stmt = null;
		ResultSet rst = null;
		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT feature_layer_id, hierarchy_table_name FROM user_SDO_NETWORK_FEATURE" );
		sql.append( " where feature_layer_id in (select feature_layer_id from " );
		sql.append( "USER_SDO_NFE_MODEL_FTLAYER_REL" );
		sql.append( ")" );
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement( sql.toString() );
			rst = executeQuery( stmt, sql.toString() );
			while( rst.next() )
			{
				ret.put( rst.getLong( 1 ), rst.getString( 2 ) );
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getHierarchiesTables", ex );
		}
		finally
		{
			close( rst );
			close( stmt );
		}
		return ret;
	}
	/**
	 * Like getHierarchiesTables, but maps each layer id to its feature table name.
	 */
	private Map<Long, String> getFeatureTables() throws NFEIOException
	{
		Map<Long, String> ret = new HashMap<Long, String>();
		PreparedStatement stmt = null;
		ResultSet rst = null;
		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT feature_layer_id, feature_table_name from user_SDO_NETWORK_FEATURE unf where feature_layer_id in (select feature_layer_id from " );
		sql.append( "USER_SDO_NFE_MODEL_FTLAYER_REL" );
		sql.append( ")" );
		try
		{
			conn = getConnection();
			stmt = conn.prepareStatement( sql.toString() );
			rst = executeQuery( stmt, sql.toString() );
			while( rst.next() )
			{
				ret.put( rst.getLong( 1 ), rst.getString( 2 ) );
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getFeatureTables", ex );
		}
		finally
		{
			close( rst );
			close( stmt );
		}
		return ret;
	}

	/**
	 * Get child features of specified feature.
	 *
	 * @param model
	 * @param feature
	 * @return
	 * @throws NFEIOException
	 */
	public List<NFEFeature> getChildFeatures( NFEModel model, NFEFeature feature ) throws NFEIOException
	{
		PreparedStatement ps = null;
		ResultSet rst = null;
		List<NFEFeature> childFeatures = new ArrayList<NFEFeature>();
		Collection<NFEFeatureLayer> flayers = model.getFeatureLayers();
		NFEModelObjectFactory factory = model.getModelObjectFactory();
		// Children are read from the parent feature's own layer hierarchy table, the table
		// saveFeatures writes their rows into.
		String sql = "SELECT child_layer_id, child_id FROM :hierTab WHERE parent_id = ?";
		try
		{
			conn = getConnection();
			String vsql = getSQLValidator().getValidatedQuery( conn, sql, feature.getFeatureLayer().getMetadata().getHierarchyTable() );
			ps = conn.prepareStatement( vsql );
			ps.setLong( 1, feature.getId() ); //set parent id
			rst = executeQuery( ps, vsql );
			while( rst.next() )
			{
				Long childLayerId = rst.getLong( 1 );
				Long childId = rst.getLong( 2 );
				NFEFeatureLayer childLayer = null;
				// Linear scan for the child's layer among the model's layers.
				for( NFEFeatureLayer layer : flayers )
				{
					if( layer.getId() == childLayerId )
					{
						childLayer = layer;
						break;
					}
				}
				if( childLayer != null )
				{
					// One more query per child finds its class among the layer's classes.
					Long fclassId = getFeatureClassIdOfFeature( model.getMetadata(), childId, childLayer.getFeatureClasses() );
					NFEFeature child = factory.createFeature( childLayer.getId(), childId );
					child.setFeatureLayer( childLayer );
					child.setFeatureClass( childLayer.getFeatureClass( fclassId ) );
					childFeatures.add( child );
				}
				else
				{
					// A child in a layer the model does not hold gets a bare layer object carrying
					// only its id, and no class.
					NFEFeatureLayer fl = factory.createFeatureLayer();
					fl.setId( childLayerId );
					NFEFeature child = factory.createFeature( childLayerId, childId );
					child.setFeatureLayer( fl );
					childFeatures.add( child );
				}
			}
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in getChildFeatures", ex );
		}
		finally
		{
			close( ps );
			close( rst );
		}
		return childFeatures;
	}
	/**
	 * Returns the ids of features in one layer, ordered by id, filtered by an optional feature id,
	 * feature class id and free SQL condition. The layer's table comes from getFeatureTables. Bind
	 * values are set in the order their clauses are appended, feature id before class id; the SQL
	 * condition is inserted as text and binds nothing.
	 */
	public List<Long> findFeaturesIds( NFEModelMetadata metadata, NFESearchParams params ) throws NFEIOException
	{
		List<Long> featureIds = new ArrayList<Long>();
		Long featureLayerId = params.getFeatureLayerId();
		Long featureClassId = params.getFeatureClassId();
		Long featureId = params.getFeatureId();
		String sqlCondition = params.getSqlCondition();
		Map<Long, String> ftTables = getFeatureTables();
		PreparedStatement ps = null;
		ResultSet rst = null;
		try
		{
			conn = getConnection();
			StringBuilder sql = new StringBuilder();
			ArrayList<String> tables = new ArrayList<String>();
			sql.append( "SELECT ft.feature_id FROM :ftTab ft " );
			tables.add( ftTables.get( featureLayerId ) );
			if( featureClassId != null )
			{
				sql.append( ", :ftClassRelTab fcrt " );
				tables.add( metadata.getFeatClassRelationTable() );
			}
			// With no feature id, class 7 and condition x > 1 the text becomes SELECT
			// ft.feature_id FROM :ftTab ft , :ftClassRelTab fcrt WHERE fcrt.feature_class_id= ?
			// AND ft.feature_id = fcrt.feature_id AND x > 1 ORDER BY ft.feature_id, with 7 bound
			// at index 1.
			boolean addedWhereClause = false;
			if( featureId != null )
			{
				sql.append( " WHERE " );
				sql.append( " ft.feature_id = ? " );
				addedWhereClause = true;
			}
			if( featureClassId != null )
			{
				if( addedWhereClause )
				{
					sql.append( " AND " );
				}
				else
				{
					sql.append( " WHERE " );
				}
				sql.append( " fcrt.feature_class_id= ? AND ft.feature_id = fcrt.feature_id " );
				addedWhereClause = true;
			}
			if( sqlCondition != null )
			{
				if( addedWhereClause )
				{
					sql.append( " AND " );
				}
				else
				{
					sql.append( " WHERE " );
				}
				sql.append( sqlCondition );
				addedWhereClause = true;
			}
			sql.append( " ORDER BY ft.feature_id" );
			String vsql = getSQLValidator().getValidatedQuery( conn, sql.toString(), tables.toArray( new String[tables.size()] ) );
			ps = conn.prepareStatement( vsql );
			int index = 1;
			if( featureId != null )
			{
				ps.setLong( index, featureId );
				index++;
			}
			if( featureClassId != null )
			{
				ps.setLong( index, featureClassId );
				index++;
			}

			rst = executeQuery( ps, vsql );
			while( rst.next() )
			{
				featureIds.add( rst.getLong( 1 ) );
			}
		}
		catch( Exception ex )
		{
			logger.debug( ex );
			throw new NFEIOException( "Error in findFeaturesIds", ex );
		}
		finally
		{
			// Use the auxiliar method to release the system resources
			close( ps );
			close( rst );
		}
		return featureIds;
	}
	/**
	 * Removes relation rows whose feature id has no row in the feature table. Each orphan row
	 * found leads to a delete of all rows with that feature id, so a feature with three orphan
	 * rows is deleted once and then twice more with no effect.
	 */
	public void deleteDanglingFeatureElements( NFEFeatureLayerMetadata metadata ) throws NFEIOException
	{
		String featureTable = metadata.getFeatureTable();
		String relTable = metadata.getRelationTable();

		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT rt.feature_id ");
		sql.append( "FROM :relTab rt " );
		sql.append( "LEFT OUTER JOIN :ftTab ft " );
		sql.append( "ON ft.feature_id = rt.feature_id " );
		sql.append( "WHERE ft.feature_id IS NULL");

		String vsql = getSQLValidator().getValidatedQuery( getConnection(), sql.toString(), relTable, featureTable );

		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			conn = getConnection();
			ps = conn.prepareStatement( vsql );
			rs = executeQuery( ps, vsql );

			String delSql = "delete from :relTab where feature_id = ?";

			while( rs.next() )
			{
				Long feat_Id = rs.getLong( 1 );

				PreparedStatement delp = null;

				String vdelSql = getSQLValidator().getValidatedQuery( conn, delSql, relTable );

				try
				{
					delp = getConnection().prepareStatement( vdelSql );
					delp.setLong( 1, feat_Id );
					executeUpdate( delp, vdelSql );
				}
				finally
				{
					close( delp );
				}
			}
		}
		catch( Exception e )
		{
			throw new NFEIOException( "Error in deleteDanglingFeatureElements", e );
		}
		finally
		{
			close( rs );
			close( ps );
		}
	}

	/**
	 * Update the attribute of features under a specific feature layer with specified feature class.
	 *
	 * @param metadata
	 * @param layer
	 * @param featureClassId
	 * @param attributeName
	 * @param newAttributeValue
	 * @param matchAttributeValue
	 * @throws NFEIOException
	 */
	public void updateAttributeForFeatures( NFEModelMetadata metadata, NFEFeatureLayer layer, Long featureClassId,
			String attributeName, String newAttributeValue, String matchAttributeValue ) throws NFEIOException
	{
		PreparedStatement pstmt = null;
		StringBuilder sql = new StringBuilder();
		NFEFeatureLayerMetadata flmeta = layer.getMetadata();
		try
		{
			String attName = Util.enquoteNameSQLName( conn, attributeName );
			sql.append( " update :ftTab " );
			// Matching is case-insensitive through upper on both sides, and only features linked
			// to featureClassId change; new and matching values are bound as strings.
			sql.append( " set " + attName + " = ? where upper( " + attName + " ) = upper(?) and feature_id in ( " );
			sql.append( "   select ft.feature_id from :ftTab ft, :ftClassRelTab fcrt  " );
			sql.append( "   where fcrt.feature_class_id= ? and ft.feature_id = fcrt.feature_id )" );
			// The feature table name is passed twice because :ftTab appears twice in the template.
			String vsql = getSQLValidator().getValidatedQuery(
					conn,
					sql.toString(),
					layer.getMetadata().getFeatureTable(),
					flmeta.getFeatureTable(),
					metadata.getFeatClassRelationTable() );
			pstmt = conn.prepareStatement( vsql );
			pstmt.setString( 1, newAttributeValue );
			pstmt.setString( 2, matchAttributeValue );
			pstmt.setLong( 3, featureClassId );
			executeUpdate( pstmt, vsql );
		}
		catch( SQLException ex )
		{
			throw new NFEIOException( "Error in updateAttributeForFeatures", ex );
		}
		finally
		{
			close( pstmt );
		}
	}

	/**
	 * Decodes the stored type code: 1 point on node, 2 point on link, 3 line; any other code gives
	 * null.
	 */
	private FeatureElement.FeatureElementType integerToFeatureElementType( int i )
	{
		FeatureElement.FeatureElementType result = null;
		switch( i )
		{
			case 1:
				result = FeatureElement.FeatureElementType.POINT_ON_NODE;
				break;
			case 2:
				result = FeatureElement.FeatureElementType.POINT_ON_LINK;
				break;
			case 3:
				result = FeatureElement.FeatureElementType.LINE;
				break;
		}
		return result;
	}
	/**
	 * Logs the query at debug level and runs it as plain text; used wherever IN lists are inlined
	 * as literals.
	 */
	private ResultSet executeQueryString( Statement stmt, String sqlNativeSTR ) throws SQLException
	{
        logger.debug( sqlNativeSTR );
		return stmt.executeQuery( sqlNativeSTR );
	}

	/**
	 * Logs the statement at debug level and runs it as plain text; the update count is not
	 * returned.
	 */
	private void executeUpdateString( Statement stmt, String sqlNativeSTR ) throws SQLException
	{
        logger.debug( sqlNativeSTR );
		stmt.executeUpdate( sqlNativeSTR );
	}
}
