/*
 * Reads and writes the nodes and links of a spatial network kept in database tables that the
 * network metadata describes, and calls database procedures that create, import, drop and clean up
 * that network. Table names enter SQL as :nodeTab and :linkTab markers, which the SQL validator
 * replaces. Column names from the metadata are quoted or checked before they are concatenated into
 * the SQL. Loading by area runs in stages: nodes inside the filter areas go into the model network
 * first. Links are read next; endpoint nodes not yet known are created with only an id in a shared
 * map, and a final query fills them in. Elements the edition manager's changes keeper marks as
 * deleted are skipped, and elements already in the network are not created again.
 */
package oracle.spatial.network.nfe.io.jdbc.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.NFEConstants;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.JDBCUtils;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelObject;
import oracle.spatial.network.nfe.model.edit.NFEEditionManager;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.util.NFEUtil;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

/**
 * Data access for the network of one model. Metadata comes from getModel() or from an argument.
 * Every statement is closed in a finally block, and database failures reach callers as
 * NFEIOException.
 */
public class NetworkDAO extends AbstractDAO {

	/**
	 * Localized message bundle, used only for the generic text of a failed import.
	 */
	private ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");

    /**
     * Logs SQL text at debug level in executeQueryString, and logs some failures before they are
     * rethrown.
     */
    private static Logger logger = Logger.getLogger(NetworkDAO.class.getName());

	/**
	 * The connection and model go to AbstractDAO. Most methods set the inherited conn field from
	 * getConnection() before preparing statements.
	 */
	public NetworkDAO(Connection connection, NFEModel model) {
		super(connection, model);
	}

    /**
     * Returns only the elements this call newly adds to the model network: free nodes first, then
     * endpoint nodes completed from the link query, then links. A null or empty filter collection
     * returns an empty list without touching the database. Elements already in the network, and
     * elements the changes keeper lists as deleted, are not returned.
     */
    public Collection<NFENetworkElement> loadNetworkElements(
            Collection<JGeometry> geometricFilters) throws NFEIOException {

        NFENetwork network = getModel().getNetwork();
        Collection<NFENetworkElement> networkElements = new LinkedList<NFENetworkElement>();

        NFEEditionManager editionManager = getModel().getEditionManager();

        // With no filter areas there is nothing to query, so the method returns the still-empty
        // list.
        if (geometricFilters != null && !geometricFilters.isEmpty()) {
            Map<Long, NFENode> nodesMap = null;

            // Ids of nodes deleted in the current edit session are passed in, so rows for those
            // nodes are discarded instead of coming back into the model.
            Collection<NFENode> theNodes = fetchNodes(network,
                    geometricFilters, getNetworkElementIdSet(editionManager
                            .getChangesKeeper().getDeletedNodes()));

            // These nodes are added to the network before links are fetched. fetchLinks looks
            // endpoints up in the network first, so a link touching one of these nodes reuses the
            // same object rather than creating a second, id-only copy.
            if (theNodes != null && !theNodes.isEmpty()) {
                networkElements.addAll(theNodes);
                // 1) Finding nodes (with no links) within geometricFilters.
                // ''theNodes'' will have a collection of NFENode fetched by
                // ''fetchNodes'' call.
                network.addNodes(theNodes);
            }

            // 2) Finding nodes (with links) and links within geometricFilters.
            nodesMap = new HashMap<Long, NFENode>();

            // Stays null when there is no edition manager; fetchLinks reads null as "no deleted
            // links" and keeps every row.
            Set<Long> linkDeletedIds = null;
            if (editionManager != null) {
                linkDeletedIds = getNetworkElementIdSet(editionManager
                        .getChangesKeeper().getDeletedLinks());
            }

            // Besides returning new links, this call fills nodesMap with endpoint nodes it had to
            // create with only an id.
            Collection<NFELink> linkCollection = fetchLinks(network,
                    geometricFilters, nodesMap, linkDeletedIds);

            if (linkCollection != null && !linkCollection.isEmpty()) {
                // 3) Getting the remaining information from nodesMap
                if (!nodesMap.isEmpty()) {
                    // Completes the id-only endpoint nodes with name, geometry, cost and the other
                    // columns. This must happen before they are handed to the network or the
                    // caller.
                    loadNodesInformation(network, nodesMap);
                    // ''nodesMap'' is a collection of NFENode objects fetched
                    // by ''fetchLinks'' call.
                    Collection<NFENode> nodeCollection = nodesMap.values();

                    networkElements.addAll(nodeCollection);
                    network.addNodes(nodeCollection);
                }
                // Links are added to the network only after their endpoint nodes, so every link
                // refers to nodes the network already holds.
                networkElements.addAll(linkCollection);
                network.addLinks(linkCollection);
            }
        }
        return networkElements;
    }

	/**
	 * Saves a collection of nodes in the network tables.
	 *
	 * @param nodes
	 *            a collection of NFENode objects to save.
	 * @throws NFEIOException
	 */
	public void saveNodes(Collection<NFENode> nodes) throws NFEIOException {
		// Metadata is read even for an empty collection; the insert itself runs only when there is
		// at least one node.
		NFENetworkMetadata metadata = getModel().getNetwork().getMetadata();
		PreparedStatement ps = null;
		if (nodes != null && !nodes.isEmpty()) {
			try {
				StringBuilder insert = new StringBuilder();
				// The geometry and cost column names come from the metadata and are quoted. The
				// other four columns are fixed names, and the placeholders follow the same
				// six-column order.
				insert.append("INSERT INTO :nodeTab (node_id, node_name, active, partition_id, " + Util.enquoteNameSQLName(conn, metadata.getNodeGeomColumn()) + ", " + Util.enquoteNameSQLName(conn, metadata.getNodeCostColumn()) +") ");
				insert.append("VALUES(?,?,?,?,?,?)");

				conn = getConnection();
				// The validator puts the node table name in place of :nodeTab before the statement
				// is prepared.
				insert = new StringBuilder(getSQLValidator().getValidatedQuery(conn, insert.toString(), metadata.getNodeTable()));

				ps = conn.prepareStatement(insert.toString());
				// One executeUpdate per node on the same prepared statement; a failure part way
				// through leaves the earlier rows inserted, as far as this method is concerned.
				for(NFENode entry: nodes) {
					ps.setLong(1, entry.getId());
					ps.setString(2, entry.getName());
					// Active is stored as the single character Y or N, which the readers in this
					// class map back through a not-"N" test.
					ps.setString(3, entry.isActive() ? "Y" : "N");
					ps.setLong(4, entry.getPartitionId());
					// Geometry descriptors are built again for each node and are used to turn the
					// JGeometry into a database object.
					Object[] descriptors = oracle.sdovis.util.Util.createDBGeomDescriptors(conn);
					ps.setObject(5, JGeometry.store(entry.getGeometry(),
							conn, descriptors));
					ps.setDouble(6, entry.getCost());
					executeUpdate(ps, insert.toString());
				}
			} catch (SQLException e) {
				// Any SQLException, from preparing or from any single row, stops the loop and is
				// wrapped.
				throw new NFEIOException("Problem saving nodes", e);
			} finally {
			    close(ps);
			}
		}
	}

	/**
	 * Inserts each link with its endpoint node ids, active flag, geometry and a cost. For directed
	 * networks it also inserts the bidirected flag. Both endpoint nodes must be non-null, and the
	 * geometry must be set, since its ordinates are read.
	 */
	public void saveLinks(Collection<NFELink> links) throws NFEIOException {
		NFENetworkMetadata metadata = getModel().getNetwork().getMetadata();
		PreparedStatement ps = null;
		if (links != null && !links.isEmpty()) {
			try {

				StringBuilder insert = new StringBuilder();
				insert.append("INSERT INTO :linkTab ");
				insert.append(" (link_id, link_name, start_node_id, end_node_id, active, link_level, " + Util.enquoteNameSQLName(conn, metadata.getLinkGeomColumn()) + ", " + Util.enquoteNameSQLName(conn, metadata.getLinkCostColumn()));
				// A directed network adds the bidirected column and a ninth placeholder: eight
				// values otherwise, nine when directed. The statement text and the setString for
				// index 9 must change together.
				insert.append(metadata.isDirected() ? ", bidirected" : "");
				insert.append(") values(?,?,?,?,?,?,?,?");
				insert.append(metadata.isDirected() ? ",?)" : ")");

				conn = getConnection();
				insert = new StringBuilder(getSQLValidator().getValidatedQuery(conn, insert.toString(), metadata.getLinkTable()));

				ps = conn.prepareStatement(insert.toString());
				for(NFELink entry: links) {
					ps.setLong(1, entry.getId());
					ps.setString(2, entry.getName());
					ps.setLong(3, entry.getStartNode().getId());
					ps.setLong(4, entry.getEndNode().getId());
					ps.setString(5, entry.isActive() ? "Y" : "N");
					// Every inserted link gets level 1, whatever the link object holds.
					ps.setInt(6, 1);
					ps.setObject(7, JGeometry.store(entry.getGeometry(),
							conn, oracle.sdovis.util.Util.createDBGeomDescriptors(conn)));
					// The stored cost is computed from the geometry's ordinates as a line length,
					// not taken from the link's own cost value.
					ps.setDouble(8, SpatialUtils.getLineLength(entry.getGeometry().getOrdinatesArray()));

					// The same isDirected test that shaped the SQL decides whether index 9 is
					// bound, so placeholder count and bindings always agree.
					if (metadata.isDirected()) {
						ps.setString(9, entry.isBidirected() ? "Y" : "N");
					}

					executeUpdate(ps, insert.toString());
				}
			} catch (SQLException e) {
				throw new NFEIOException("Problem saving links",e);
			} finally {
			    close(ps);
			}
		}
	}

	/**
	 * Overwrites name, active flag, partition, geometry and cost of each node row matched by
	 * node_id. Any exception, not only SQLException, is wrapped.
	 */
	public void updateNodes(Collection<NFENode> nodes) throws NFEIOException {
        NFENetworkMetadata metadata = getModel().getNetwork().getMetadata();
		PreparedStatement ps = null;
		if (nodes != null && !nodes.isEmpty()) {
			try {
				StringBuilder update = new StringBuilder();
				update.append(" UPDATE :nodeTab ");
				update.append(" SET node_name = ?, active = ?, partition_id = ?, " + Util.enquoteNameSQLName(conn, metadata.getNodeGeomColumn()) + " = ?, " + Util.enquoteNameSQLName(conn, metadata.getNodeCostColumn()) + " = ? ");
				update.append(" WHERE node_id = ? ");

                conn = getConnection();
                update = new StringBuilder(getSQLValidator().getValidatedQuery(conn, update.toString(), metadata.getNodeTable()));

				ps = conn.prepareStatement(update.toString());
				for(NFENode entry: nodes) {
					ps.setString(1, entry.getName());
					ps.setString(2, entry.isActive() ? "Y" : "N");
					ps.setLong(3, entry.getPartitionId());
					Object[] descriptors = oracle.sdovis.util.Util.createDBGeomDescriptors(conn);
					ps.setObject(4,JGeometry.store(entry.getGeometry(),conn, descriptors));
					ps.setDouble(5, entry.getCost());
					// The id is bound last because it feeds the WHERE clause that follows the five
					// SET placeholders.
					ps.setLong(6, entry.getId());
					executeUpdate(ps, update.toString());
				}
			} catch (Exception e) {
				throw new NFEIOException("Problem updating nodes",e);
			} finally {
			    close(ps);
			}
		}

	}

	/**
	 * Rewrites each link row by link_id, recomputing cost from the geometry as in saveLinks. The
	 * level column is not touched here.
	 */
	public void updateLinks(Collection<NFELink> links) throws NFEIOException {
		NFENetworkMetadata metadata = getModel().getNetwork().getMetadata();
		PreparedStatement ps = null;
		if (links != null && !links.isEmpty()) {
			try {
				StringBuilder update = new StringBuilder();
				update.append(" UPDATE :linkTab ");
				update.append(" SET link_name = ?, start_node_id = ?, end_node_id = ?, active = ?, " + Util.enquoteNameSQLName(conn, metadata.getLinkGeomColumn()) + " = ?, " + Util.enquoteNameSQLName(conn, metadata.getLinkCostColumn()) + " = ? ");
				// For a directed network the bidirected assignment comes before WHERE, which
				// shifts the link_id placeholder from 7 to 8.
				update.append(metadata.isDirected() ? ", bidirected = ? " : "");
				update.append(" WHERE link_id = ? ");

                conn = getConnection();
                update = new StringBuilder(getSQLValidator().getValidatedQuery(conn, update.toString(), metadata.getLinkTable()));

				ps = conn.prepareStatement(update.toString());
				for(NFELink entry: links) {
					ps.setString(1, entry.getName());
					ps.setLong(2, entry.getStartNode().getId());
					ps.setLong(3, entry.getEndNode().getId());
					ps.setString(4, entry.isActive() ? "Y" : "N");
					ps.setObject(5, JGeometry.store(entry.getGeometry(),conn, oracle.sdovis.util.Util.createDBGeomDescriptors(conn)));
					// As on insert, cost is the geometry's line length rather than the link's
					// stored cost.
					ps.setDouble(6, SpatialUtils.getLineLength(entry.getGeometry().getOrdinatesArray()));
					// Example: directed gives bidirected at 7 and link_id at 8; undirected gives
					// link_id at 7. This must match the SQL built above.
					if (metadata.isDirected()) {
						ps.setString(7, entry.isBidirected() ? "Y" : "N");
						ps.setLong(8, entry.getId());
					} else {
						ps.setLong(7, entry.getId());
					}

					executeUpdate(ps, update.toString());
				}
			} catch (Exception e) {
				throw new NFEIOException("Problem updating links ", e);
			} finally {
			    close(ps);
			}
		}
	}

	/**
	 * Deletes nodes through the sdo_net.delete_node procedure, one call per node, passing the
	 * network name and the node id. Whatever else the procedure removes or checks happens in the
	 * database.
	 */
	public void deleteNodes(Collection<NFENode> nodes) throws NFEIOException {
		NFENetworkMetadata metadata = getModel().getNetwork().getMetadata();
        PreparedStatement ps = null;
        if (nodes != null && !nodes.isEmpty()) {
            // The connection is fetched before the try block, and the call text is the same for
            // every node, so it is prepared once.
            conn = getConnection();
            String callSdoDeleteNodeStr = " { call sdo_net.delete_node(?, ?) } ";
            try {
                ps = conn.prepareCall(callSdoDeleteNodeStr);
                for (NFENode entry: nodes) {
                    ps.setString(1, metadata.getName());
                    ps.setLong(2, entry.getId());
                    execute(ps, callSdoDeleteNodeStr);
                }
            } catch (Exception e) {
                throw new NFEIOException("Problem deleting nodes ", e);
            } finally {
                close(ps);
            }
        }
	}

	/**
	 * Link counterpart of deleteNodes: one sdo_net.delete_link call per link, with the network
	 * name and the link id.
	 */
	public void deleteLinks(Collection<NFELink> links) throws NFEIOException {
	    NFENetworkMetadata metadata = getModel().getNetwork().getMetadata();
        PreparedStatement ps = null;
        if (links != null && !links.isEmpty()) {
            String deleteLinkStr = " { call sdo_net.delete_link(?, ?) } ";
            try {
                conn = getConnection();
                ps = conn.prepareCall(deleteLinkStr);
                for (NFELink entry: links) {
                    ps.setString(1, metadata.getName());
                    ps.setLong(2, entry.getId());
                    execute(ps, deleteLinkStr);
                }
            } catch (Exception e) {
                throw new NFEIOException("Problem deleting links ", e);
            } finally {
                close(ps);
            }
        }
	}

	// Collects the ids of the given network elements; null if the collection is null.
	private Set<Long> getNetworkElementIdSet(
			Collection<? extends NFENetworkElement> collection) {
		Set<Long> idSet = null;

		// A null collection yields null, not an empty set. Callers test for null first and then
		// keep every row.
		if (collection != null) {
			idSet = new HashSet<Long>(collection.size());
			for (NFENetworkElement networkElement : collection) {
				idSet.add(networkElement.getId());
			}
		}
		return idSet;
	}

	/**
	 * Loads one node by id into the network unless it is already there or marked deleted, then
	 * returns the network's node with that id. It returns null when neither the database nor the
	 * network has one.
	 */
	public NFENode fetchNode(NFENetwork network, Long id) throws NFEIOException {
		NFENetworkMetadata metadata = network.getMetadata();
		Set<Long> nodeIdSet = null;

		NFEEditionManager editionManager = getModel().getEditionManager();

		NFENode node = null;
		// Deleted-node ids are taken from the edition manager's changes keeper, so a node deleted
		// in the current session is never re-created from its stale row.
		nodeIdSet = getNetworkElementIdSet(editionManager.getChangesKeeper()
				.getDeletedNodes());

		// The statement is bound with the id rather than concatenating it, so the SQL text is the
		// same for every id.
		String nodesQueryString = "SELECT * FROM :nodeTab WHERE node_id = ?";
		PreparedStatement st = null;
		ResultSet rs = null;
		nodesQueryString = getSQLValidator().getValidatedQuery(getConnection(), nodesQueryString, metadata.getNodeTable()) ;

		try {
			conn = getConnection();
			st = conn.prepareStatement(nodesQueryString);
			st.setLong(1, id);
			rs = executeQuery(st, nodesQueryString);
			// Each returned row either creates the node or, when the network already holds it and
			// it is not deleted, picks up the existing object.
			while (rs.next()) {
				// If network does not already have the Node then create it.
				if (network.getNode(id) == null) {
					// If the id is not among the deleted nodes, it can be added
					// to the
					// network. Otherwise it is discarded.
					if (nodeIdSet == null || !nodeIdSet.contains(id)) {
						// Created nodes carry EFLAG_EXISTING, marking them as read from the
						// database rather than newly drawn.
						NFENode nodeTmp = getModel().getModelObjectFactory()
								.createNode(id);
						nodeTmp.addEditionFlag(NFEModelObject.EFLAG_EXISTING);
						fillNodeInformation(nodeTmp, network.getMetadata(), rs);
						network.addNode(nodeTmp);
					}
				} else if (nodeIdSet == null || !nodeIdSet.contains(id)) {
					node = network.getNode(id);
				}
			}
		} catch (SQLException e) {
			throw new NFEIOException("Problem loading network nodes", e);
		} finally {
		    close(rs);
		    close(st);
		}

		// The result is finally taken from the network's own node list, so a node created in the
		// loop above is also returned.
		for (NFENode nodeTmp : network.getNodes()) {
			if (nodeTmp.getId() == id) {
				node = nodeTmp;
				break;
			}
		}

		return node;
	}

	/**
	 * Loads one link by id, completes any endpoint nodes created for it, adds them and the link to
	 * the network, and returns the network's link with that id. If the edition manager is null, no
	 * links count as deleted.
	 */
	public NFELink fetchLink(NFENetwork network, Long id)
			throws NFEIOException {
		NFELink theLink = null;
		Set<Long> linkIdSet = null;
		Map<Long, NFENode> nodesMap = new HashMap<Long, NFENode>();

		NFEEditionManager editionManager = getModel().getEditionManager();

		if (editionManager != null) {
			linkIdSet = getNetworkElementIdSet(editionManager
					.getChangesKeeper().getDeletedLinks());
		}

		// The private overload does the query and fills nodesMap with endpoint nodes not yet in
		// the network.
		theLink = fetchLink(network, id, nodesMap, linkIdSet);

		if (theLink != null) {
			// Endpoints are completed and added before the link, matching the order used by
			// loadNetworkElements.
			if (!nodesMap.isEmpty()) {
				loadNodesInformation(network, nodesMap);
				// ''nodesMap'' is a collection of NFENode objects fetched by
				// ''fetchLink'' call.
				network.addNodes(nodesMap.values());
			}
			// Adds whatever the query returned. When the network already held the link, the
			// overload returned that same object.
			network.addLink(theLink);
		}
		// As in fetchNode, the returned object comes from a scan of the network's links. A link
		// already present is returned even if no row or a deleted marker stopped the query from
		// producing one.
		for (NFELink linkTmp : network.getLinks()) {
			if (linkTmp.getId() == id) {
				theLink = linkTmp;
				break;
			}
		}

		return theLink;
	}

	/**
	 * Runs one spatial-filter query on the node geometry column. It returns new node objects for
	 * rows whose id is neither in the network nor in deassociatedNodes, and does not add them to
	 * the network itself.
	 */
	private Collection<NFENode> fetchNodes(NFENetwork network,
			Collection<JGeometry> geometricFilters, Set<Long> deassociatedNodes)
			throws NFEIOException {

		String nodesQueryString = null;
		NFENetworkMetadata metadata = network.getMetadata();

		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM :nodeTab WHERE ");
		// The WHERE clause is the OR of one SDO_FILTER test per filter geometry. See
		// generateQueryFilterCondition.
		query.append(generateQueryFilterCondition(metadata.getNodeGeomColumn(), geometricFilters));

		nodesQueryString = query.toString();
		Statement st = null;
		ResultSet rs = null;

		// Uses the conn field as already set by an earlier call instead of calling getConnection()
		// here.
		String validatedSql = getSQLValidator().getValidatedQuery(conn, nodesQueryString, metadata.getNodeTable());
		try {
			st = conn.createStatement();
			rs = executeQueryString(st, validatedSql);
			// A HashSet collects the nodes, so the returned collection has no defined order.
			Collection<NFENode> nodeCollection = new HashSet<NFENode>();

			while (rs.next()) {
				// Read by column name, so the query's SELECT * must include NODE_ID.
				long nodeId = rs.getLong("NODE_ID");

				// If network does not already have the NFENode then create it.
				if (network.getNode(nodeId) == null) {
					// If the nodeId is not among the deleted nodes, it can be
					// added to the
					// list. Otherwise it is discarded.
					if (deassociatedNodes == null
							|| !deassociatedNodes.contains(nodeId)) {
						NFENode nodeTmp = getModel().getModelObjectFactory()
								.createNode(nodeId);
						nodeTmp.addEditionFlag(NFEModelObject.EFLAG_EXISTING);
						fillNodeInformation(nodeTmp, network.getMetadata(), rs);

						// The node is fully filled from this row, so it needs no later pass
						// through loadNodesInformation.
						nodeCollection.add(nodeTmp);
					}
				}
			}

			return nodeCollection;
		} catch (SQLException e) {
			throw new NFEIOException("Problem loading network nodes", e);
		} finally {
		    close(rs);
		    close(st);
		}
	}

    /**
     * Spatial-filter query on the link geometry column. It builds links for rows that are neither
     * already in the network nor in deletedLinksIds. Endpoint nodes missing from the network are
     * created with only an id and recorded in partiallyLoadedNodes, which the caller must
     * complete. The map must not be null.
     */
    private Collection<NFELink> fetchLinks(NFENetwork network,
            Collection<JGeometry> geometricFilters,
            Map<Long, NFENode> partiallyLoadedNodes, Set<Long> deletedLinksIds)
            throws NFEIOException {
        NFENetworkMetadata metadata = network.getMetadata();
        String linksQueryString = null;
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM :linkTab WHERE ");
        query.append(generateQueryFilterCondition(metadata.getLinkGeomColumn(),
                geometricFilters));
        linksQueryString = query.toString();
        PreparedStatement st = null;
        ResultSet rs = null;
        String validatedSql = getSQLValidator().getValidatedQuery(conn, linksQueryString, metadata.getLinkTable());
        try {
            st = conn.prepareStatement(validatedSql);
            rs = executeQuery(st, validatedSql);
            // Column metadata is read once and used for every row, so the mapping below follows
            // whatever columns the link table actually has.
            ResultSetMetaData mdata = rs.getMetaData();
            int columnCount = mdata.getColumnCount();
            Collection<NFELink> linkCollection = new LinkedList<NFELink>();


            while (rs.next()) {
               long linkId = rs.getLong("LINK_ID");

                // If the network does not already have the NFELink then create
                // it.
                if (network.getLink(linkId) == null) {
                    // If linkId is not among the deleted links, it can be added
                    // to the list.
                    // Otherwise it is discarded.
                    if (deletedLinksIds == null
                            || !deletedLinksIds.contains(linkId)) {
                        long startNodeId = rs.getLong("START_NODE_ID");
                        long endNodeId = rs.getLong("END_NODE_ID");
                        // Endpoints are looked up in the network first, then in the partial map,
                        // and created only as a last resort. Example: links 10 and 11 both end at
                        // node 7, which the network lacks. Link 10 creates node 7 and stores it in
                        // the map, and link 11 finds and shares that same object.
                        NFENode startNode = network.getNode(startNodeId);
                        NFENode endNode = network.getNode(endNodeId);
                        if (startNode == null) {
                            startNode = partiallyLoadedNodes.get(startNodeId);
                            if (startNode == null) {
                                startNode = getModel().getModelObjectFactory()
                                        .createNode(startNodeId);
                                startNode
                                        .addEditionFlag(NFEModelObject.EFLAG_EXISTING);
                                partiallyLoadedNodes.put(startNodeId, startNode);
                            }
                        }
                        if (endNode == null) {
                            endNode = partiallyLoadedNodes.get(endNodeId);
                            if (endNode == null) {
                                endNode = getModel().getModelObjectFactory()
                                        .createNode(endNodeId);
                                endNode
                                        .addEditionFlag(NFEModelObject.EFLAG_EXISTING);
                                partiallyLoadedNodes.put(endNodeId, endNode);
                            }
                        }
                        // The link is created with its resolved endpoint objects before its
                        // columns are read, so the endpoints are fixed even when later columns
                        // fail to map.
                        NFELink linkTmp = getModel().getModelObjectFactory()
                                .createLink(linkId, startNode, endNode);
                        linkTmp.addEditionFlag(NFEModelObject.EFLAG_EXISTING);

                        // Only recognized columns are copied. Columns the table lacks, such as
                        // BIDIRECTED in an undirected network, leave the factory's default on the
                        // link.
                        for (int i = 1; i <= columnCount; i++) {
                            String columnName = mdata.getColumnName(i);
                            if ("LINK_NAME".equalsIgnoreCase(columnName)) {
                                String linkName = rs.getString(columnName);
                                // A null link name becomes an empty string.
                                linkTmp.setName(linkName != null ? linkName : "");
                            } else if ("ACTIVE".equalsIgnoreCase(columnName)) {
                                // active default is TRUE
                                String active = rs.getString(columnName);
                                // Any value other than N or n, null included, sets the link
                                // active. A null column therefore still reads as active.
                                linkTmp
                                        .setActive(!"N".equalsIgnoreCase(active));
                            } else if ("BIDIRECTED".equalsIgnoreCase(columnName)) {
                                String bidirected = rs.getString(i);
                                // Unlike ACTIVE, only Y or y turns bidirected on, so a null value
                                // gives false.
                                linkTmp.setBidirected("Y"
                                        .equalsIgnoreCase(bidirected));
                            } else if ("LINK_LEVEL".equalsIgnoreCase(columnName)) {
                                linkTmp.setLevel(rs.getInt(columnName));
                            } else if ("PARENT_LINK_ID"
                                    .equalsIgnoreCase(columnName)) {
                                // With getLong, an SQL NULL parent id comes back as 0.
                                linkTmp.setParentLinkId(rs.getLong(columnName));
                            } else if (columnName.equalsIgnoreCase(metadata
                                    .getLinkGeomColumn())) {
                                // The geometry column's value is cast to STRUCT before
                                // JGeometry.load converts it.
                                linkTmp.setGeometry(JGeometry
                                        .load((STRUCT) rs.getObject(columnName)));
                            } else if (columnName.equalsIgnoreCase(metadata
                                    .getLinkCostColumn())) {
                                linkTmp.setCost(rs.getDouble(columnName));
                            }
                        }

                        linkCollection.add(linkTmp);
                    }
                }
            }
            return linkCollection;
        } catch (SQLException e) {
            throw new NFEIOException("Problem loading links", e);
        } finally {
            close(rs);
            close(st);
        }

    }

	/**
	 * Single-link form of fetchLinks, bound by id. It resolves endpoints the same way and uses the
	 * same column mapping. It returns the link built from the row, or the network's existing link
	 * when it is present and not deleted, and null otherwise.
	 */
	private NFELink fetchLink(NFENetwork network, Long id,
	        Map<Long, NFENode> partiallyLoadedNodes, Set<Long> deletedLinksIds)
	        throws NFEIOException {
	    NFENetworkMetadata metadata = network.getMetadata();

		NFELink linkTmp = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String linkQueryString = "SELECT * FROM :linkTab WHERE link_id = ?";
		String validatedSql = getSQLValidator().getValidatedQuery(conn, linkQueryString, metadata.getLinkTable()) ;
		try {
			st = conn.prepareStatement(validatedSql);
			st.setLong(1, id);
			rs = executeQuery(st, validatedSql);
			ResultSetMetaData mdata = rs.getMetaData();
			int n = mdata.getColumnCount();

			// Endpoint and column handling repeat fetchLinks, so a change to one mapping has to be
			// made in both.
			while (rs.next()) {
				// If the network does not already have the NFELink then create
				// it.
				if (network.getLink(id) == null) {
					// If id is not among the deleted links, it can be added.
					// Otherwise it is discarded.
					if (deletedLinksIds == null
							|| !deletedLinksIds.contains(id)) {
						long startNodeId = rs.getLong("START_NODE_ID");
						long endNodeId = rs.getLong("END_NODE_ID");
						NFENode startNode = network.getNode(startNodeId);
						NFENode endNode = network.getNode(endNodeId);
						if (startNode == null) {
							startNode = partiallyLoadedNodes.get(startNodeId);
							if (startNode == null) {
								startNode = getModel().getModelObjectFactory()
										.createNode(startNodeId);
								startNode
										.addEditionFlag(NFEModelObject.EFLAG_EXISTING);
								partiallyLoadedNodes
										.put(startNodeId, startNode);
							}
						}
						if (endNode == null) {
							endNode = partiallyLoadedNodes.get(endNodeId);
							if (endNode == null) {
								endNode = getModel().getModelObjectFactory()
										.createNode(endNodeId);
								endNode
										.addEditionFlag(NFEModelObject.EFLAG_EXISTING);
								partiallyLoadedNodes.put(endNodeId, endNode);
							}
						}
						linkTmp = getModel().getModelObjectFactory()
								.createLink(id, startNode, endNode);
						linkTmp.addEditionFlag(NFEModelObject.EFLAG_EXISTING);

						for (int i = 1; i <= n; i++) {
							String columnName = mdata.getColumnName(i);
							if ("LINK_NAME".equalsIgnoreCase(columnName)) {
								String linkName = rs.getString(columnName);
								linkTmp
										.setName(linkName != null ? linkName
												: "");
							} else if ("ACTIVE".equalsIgnoreCase(columnName)) {
								// active default is TRUE
								String active = rs.getString(columnName);
								linkTmp
										.setActive(!"N"
												.equalsIgnoreCase(active));
							} else if ("BIDIRECTED"
									.equalsIgnoreCase(columnName)) {
								String bidirected = rs.getString(i);
								linkTmp.setBidirected("Y"
										.equalsIgnoreCase(bidirected));
							} else if ("LINK_LEVEL"
									.equalsIgnoreCase(columnName)) {
								linkTmp.setLevel(rs.getInt(columnName));
							} else if ("PARENT_LINK_ID"
									.equalsIgnoreCase(columnName)) {
								linkTmp.setParentLinkId(rs.getLong(columnName));
							} else if (columnName.equalsIgnoreCase(metadata
									.getLinkGeomColumn())) {
								linkTmp
										.setGeometry(JGeometry
												.load((STRUCT) rs
														.getObject(columnName)));
							} else if (columnName.equalsIgnoreCase(metadata
									.getLinkCostColumn())) {
								linkTmp.setCost(rs.getDouble(columnName));
							}
						}
					}
				} else if (deletedLinksIds == null
						|| !deletedLinksIds.contains(id)) {
					linkTmp = network.getLink(id);
				}

			}
		} catch (SQLException e) {
			throw new NFEIOException("Problem loading links", e);
		} finally {
		    close(rs);
		    close(st);
		}

		return linkTmp;
	}

	/**
	 * Load nodes that were partially loaded (i.e. Load all the information
	 * related to a node that was partially loaded).
	 * 
	 * @param network
	 * @param partiallyLoadedNodes
	 */
	private void loadNodesInformation(NFENetwork network,
			Map<Long, NFENode> partiallyLoadedNodes) throws NFEIOException {
		NFENetworkMetadata metadata = network.getMetadata();
		StringBuilder nodeQueryString = new StringBuilder();
		Statement st = null;

		nodeQueryString.append("SELECT * FROM :nodeTab WHERE ");
		// A single IN condition over every id in the map; the map must not be empty for the
		// condition to list any id.
		nodeQueryString.append(JDBCUtils.createInSQLExpression("node_id",
				partiallyLoadedNodes.keySet(), false));
		// Uses getConnection() directly, unlike the fetch methods, which read the conn field.
		String validatedSql = getSQLValidator().getValidatedQuery(getConnection(), nodeQueryString.toString(), metadata.getNodeTable() );

		try {
			st = getConnection().createStatement();
			ResultSet rs = executeQueryString(st, validatedSql);

			while (rs.next()) {
				// Each row is matched back to the map entry by NODE_ID, and that same object is
				// filled in place, so links that already refer to it see the completed data.
				long nodeId = rs.getLong("NODE_ID");
				NFENode node = partiallyLoadedNodes.get(nodeId);
				if (node != null) {
					fillNodeInformation(node, network.getMetadata(), rs);
				} else {
					// A row whose id has no map entry is only logged at debug level and does not
					// interrupt the loop.
					logger
							.debug("WARNING: partially loaded node not found when loading remaining information. Node id = ["
									+ nodeId + "]");
				}
			}
		} catch (SQLException e) {
			throw new NFEIOException("Problem loading nodes information", e);
		} finally {
		    close(st);
		}
	}

	/**
	 * Builds the WHERE text for the area queries: one SDO_FILTER comparison per filter geometry,
	 * joined by OR. Example: two filters give "SDO_FILTER(...) = 'TRUE'  OR  SDO_FILTER(...) =
	 * 'TRUE'". An empty collection returns an empty string.
	 */
	private String generateQueryFilterCondition(String geometryColumn,
			Collection<JGeometry> filters) throws NFEIOException {
		StringBuilder queryFilter = new StringBuilder();

		boolean firstTime = true;

		try {
			for (JGeometry geom : filters) {
				// The separator goes before every filter but the first, so the text never starts
				// or ends with OR.
				queryFilter.append(!firstTime ? " OR " : "");
				firstTime = false;

				// Only ordinates 0 to 3 of each filter are written into the literal, so every
				// filter geometry must have at least four ordinates.
				double[] ordinatesArray = geom.getOrdinatesArray();

				int srid = geom.getSRID();
				// checkSQLName validates the column name against the maximum object-name length.
				// Its SQLException is wrapped as NFEIOException below.
				queryFilter.append(" SDO_FILTER( "+Util.checkSQLName(geometryColumn, NFEConstants.MAX_LENGTH_OBJECT_NAME)+", SDO_GEOMETRY(2003,");
				// An SRID of 0 is written as null: the ternary yields a null Integer, which
				// StringBuilder appends as the text "null", leaving the literal's SRID as SQL
				// NULL.
				queryFilter.append((srid == 0 ? null : srid)).append(
						", NULL, SDO_ELEM_INFO_ARRAY(1,1003,3), "
								+ "SDO_ORDINATE_ARRAY(").append(ordinatesArray[0])
						.append(",").append(ordinatesArray[1]).append(",").append(
								ordinatesArray[2]).append(",").append(
								ordinatesArray[3]).append(") ) ) = 'TRUE' ");
			}
		} catch (SQLException e) {
			throw new NFEIOException(e);
		}
		return queryFilter.toString();
	}

	/**
	 * Compares ''networkName'' against the existing network names in the
	 * database.
	 * 
	 * @param networkName
	 *            the name of the network to look for.
	 * @return <code>true</code> if such network exists, <code>false</code> if
	 *         not.
	 * @throws NFEIOException
	 */
	public boolean networkExistsTest(String networkName) throws NFEIOException {
        ResultSet resultSet = null;
        PreparedStatement st = null;
        // NLS_UPPER uppercases the argument in SQL, so a lowercase name still matches the
        // uppercase network name in the metadata view.
        String sqlStr = "SELECT count(*) FROM user_sdo_network_metadata WHERE network = NLS_UPPER(?)";

        try {
            st = getConnection().prepareStatement(sqlStr);
            st.setString(1, networkName);
            // execute returns true only when the statement produced a result set. Otherwise
            // existsNetwork stays false.
            boolean hasResults = execute(st, sqlStr);
            boolean existsNetwork = false;
            if (hasResults) {
                resultSet = st.getResultSet();
                if (resultSet.next()) {
                    // A count of 1 or more counts as existing.
                    existsNetwork = resultSet.getInt(1) > 0;
                }
            }
            return existsNetwork;
        } catch (SQLException e) {
            logger.error(e);
            throw new NFEIOException(
                    "There was a problem verifying the existance of a network name",
                    e);
        } finally {
        	close(resultSet);
			close(st);
        }
    }

	/**
	 * Calls sdo_nfe.create_model_underlying_net with the model id, network name, hierarchy level
	 * and the two direction flags. Any work it does happens in the database.
	 */
	public void createNetwork(long id, String name, Integer hierarchyLevel,
			boolean directed, boolean bidirected) throws NFEIOException {
		CallableStatement stmt = null;
		StringBuilder callSql = new StringBuilder();

		callSql.append("{ call sdo_nfe.create_model_underlying_net(?, ?, ?, ?, ?) }");

		try {
			stmt = getConnection().prepareCall(callSql.toString());
			stmt.setLong(1, id);
			stmt.setString(2, name);
			// hierarchyLevel is unboxed by setInt, so it must not be null.
			stmt.setInt(3, hierarchyLevel);
			// The booleans are sent as the strings "true" and "false", not as Y/N as in the table
			// columns.
			stmt.setString(4, String.valueOf(directed));
			stmt.setString(5, String.valueOf(bidirected));

			execute(stmt, callSql.toString());
		} catch (SQLException e) {
			throw new NFEIOException(
					"There was a problem creating the underlying network in the DB server.",
					e);
		} finally {
			close(stmt);
		}
	}

	/**
	 * Reads one row of user_sdo_network_metadata for the name, matched after NLS_UPPER. It returns
	 * null when execute produces no result set. It returns a metadata object with unset fields
	 * when no row matches, so callers cannot tell a missing network by a null result alone.
	 */
	public NFENetworkMetadata fetchNetworkMetadata(String networkName)
			throws NFEIOException {
		NFENetworkMetadata m = null;
		PreparedStatement ps = null;
    String query = null;
		try {
			StringBuilder statement = new StringBuilder();
      statement.append("SELECT ");
      statement.append(
          " network, network_id, network_category, geometry_type, no_of_hierarchy_levels, node_table_name, node_geom_column, ");
      statement.append(
          " node_cost_column, link_table_name, link_geom_column, link_direction, link_cost_column, path_table_name, ");
      statement.append(
          " path_geom_column, path_link_table_name ");

      statement.append("FROM ");
      statement.append(" user_sdo_network_metadata ");

      statement.append("WHERE ");
      statement.append("\tnetwork =  NLS_UPPER(?) ");
      query = statement.toString();

			ps = getConnection().prepareStatement(query);
			ps.setString(1, networkName);
			if (execute(ps, query)) {
				m = new NFENetworkMetadata();

				ResultSet rs = ps.getResultSet();

				// Only the first matching row is read.
				if (rs.next()) {
                    m.setName(rs.getString("NETWORK"));
                    m.setId(rs.getInt("NETWORK_ID"));
                    m.setNetworkCategory(rs.getString("NETWORK_CATEGORY"));
                    m.setGeometryType(rs.getString("GEOMETRY_TYPE"));
                    m.setNoOfHierarchyLevels(rs
                            .getInt("NO_OF_HIERARCHY_LEVELS"));
                    m.setNodeTableName(rs.getString("NODE_TABLE_NAME"));
                    m.setNodeGeomColumn(rs.getString("NODE_GEOM_COLUMN"));
                    m.setNodeCostColumn(rs.getString("NODE_COST_COLUMN"));
                    m.setLinkTableName(rs.getString("LINK_TABLE_NAME"));
                    m.setLinkGeomColumn(rs.getString("LINK_GEOM_COLUMN"));
                    m.setLinkDirection(rs.getString("LINK_DIRECTION"));
                    m.setLinkCostColumn(rs.getString("LINK_COST_COLUMN"));
                    m.setPathTableName(rs.getString("PATH_TABLE_NAME"));
                    m.setPathGeomColumn(rs.getString("PATH_GEOM_COLUMN"));
                    m.setPathLinkTableName(rs
                            .getString("PATH_LINK_TABLE_NAME"));
                }
			}
		} catch (SQLException e) {
			throw new NFEIOException(
					"There was a problem retreaving network metadata for network ["
							+ networkName + "].", e);
		} finally {
		    close(ps);
		}

		return m;
	}

	/**
	 * Runs sdo_nfe.import_network to import a source network into the current model, with the line
	 * and point feature layer and class ids. Database errors are turned into a readable message
	 * when NFEUtil can translate them.
	 */
	public void importNetwork(String srcNetworkName, long linesFeatureLayerId,
			long linesFeatureClassId, long pointsFeatureLayerId,
			long pointsFeatureClassId) throws NFEIOException {
		String importNetworkPLSQL = "{ call sdo_nfe.import_network(?, ?, ?, ?, ?, ?) }";
		CallableStatement stmt = null;

		logger.debug("modelId: " + getModel().getId());
		logger.debug("srcNetworkName: " + srcNetworkName);
		logger.debug("linesFeatureLayerId: " + linesFeatureLayerId);
		logger.debug("linesFeatureClassId: " + linesFeatureClassId);
		logger.debug("pointsFeatureLayerId: " + pointsFeatureLayerId);
		logger.debug("pointsFeatureClassId: " + pointsFeatureClassId);

		try {
			stmt = getConnection().prepareCall(importNetworkPLSQL);
			// The target model id comes from getModel(), not from an argument.
			stmt.setLong(1, getModel().getId());
			stmt.setString(2, srcNetworkName);
			stmt.setLong(3, linesFeatureLayerId);
			stmt.setLong(4, linesFeatureClassId);
			stmt.setLong(5, pointsFeatureLayerId);
			stmt.setLong(6, pointsFeatureClassId);

			// The procedure is run through executeQuery; no result set is read afterwards.
			executeQuery(stmt, importNetworkPLSQL);
		} catch (SQLException e) {
			logger.error(e);
			String errorMessage = NFEUtil.getErrorMessage(e.getMessage());

			// NFEUtil returning the raw message unchanged means it could not translate the error.
			// In that case the localized generic message from the bundle is used instead.
			if(errorMessage.equals(e.getMessage())){
				//no se pudo resolver el error asi que me quedo con el genérico
				throw new NFEIOException(msgs.getString("network.import.accion.error"), e);
			}else{
				throw new NFEIOException(errorMessage, e);
			}
		} finally {
		    close(stmt);
		}
	}

	/**
	 * Returns the distinct start and end node ids of the link rows with this id, in the order
	 * found. A link whose start and end are the same node gives a one-element list, and no
	 * matching row gives an empty list.
	 */
	public List<Long> getRelatedNodesIdsForLink(Long linkId,
			NFENetworkMetadata metadata) throws NFEIOException {
		PreparedStatement ps = null;
		ResultSet rst = null;
		List<Long> relatedNodesId = new ArrayList<Long>();
		conn = getConnection();
		String query = "SELECT start_node_id, end_node_id FROM :linkTab WHERE link_id = ?";
		query = getSQLValidator().getValidatedQuery(conn, query, metadata.getLinkTable()) ;

		try {
			ps = conn.prepareStatement(query);
			ps.setLong(1, linkId);

			rst = executeQuery(ps, query);
			while (rst.next()) {
				long startNodeId = rst.getLong("START_NODE_ID");
				long endNodeId = rst.getLong("END_NODE_ID");

				// contains on the list keeps each id once: start 4 and end 4 give [4], while start
				// 4 and end 9 give [4, 9].
				if (!relatedNodesId.contains(startNodeId)) {
					relatedNodesId.add(startNodeId);
				}
				if (!relatedNodesId.contains(endNodeId)) {
					relatedNodesId.add(endNodeId);
				}
			}
		} catch (SQLException e) {
			throw new NFEIOException("Error in getRelatedNodeIdsForFeature", e);
		} finally {
		    close(ps);
		    close(rst);
		}

		return relatedNodesId;
	}

	/**
	 * Returns the ids of every link row that starts or ends at the node. A loop link from the node
	 * to itself is one row and appears once. The same id is bound to both placeholders.
	 */
	public List<Long> getLinksIdsByNodeId(long nodeId,
			NFENetworkMetadata metadata) throws NFEIOException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Long> linkIds = new ArrayList<Long>();
		conn = getConnection();
		String query = "SELECT link_id FROM :linkTab WHERE start_node_id = ? or end_node_id = ?";
		query = getSQLValidator().getValidatedQuery(conn, query, metadata.getLinkTable());

		try {
			ps = conn.prepareStatement(query);
			ps.setLong(1, nodeId);
			ps.setLong(2, nodeId);
			rs = executeQuery(ps, query);

			while (rs.next()) {
				linkIds.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			throw new NFEIOException("Error in getLinksIdsByNodeId", e);
		} finally {
		    close(ps);
		    close(rs);
		}

		return linkIds;
	}

	/**
	 * Builds detached link objects for the given ids. It does not add them to the network or check
	 * deletions. Each endpoint is a new node holding only an id, so two links to the same node get
	 * separate node objects.
	 */
	public List<NFELink> getLinkInformation(NFEModel model,
			List<Long> linksIds) throws NFEIOException {
		List<NFELink> linksList = new ArrayList<NFELink>();
		NFENetworkMetadata metadata = model.getNetwork().getMetadata();
		PreparedStatement st = null;
		ResultSet rs = null;

		StringBuilder linkQuery = new StringBuilder();
		linkQuery.append("SELECT * FROM :linkTab WHERE ");
		// The IN condition comes from NFEUtil with a limit argument of 1000. How it splits longer
		// lists is decided there.
		linkQuery.append(NFEUtil.getSQLInStringWithLimit(linksIds, "link_id",
				1000));

		// Reads the conn field as already set instead of calling getConnection().
		String validatedSql = getSQLValidator().getValidatedQuery(conn, linkQuery.toString(), metadata.getLinkTable());
		try {
			st = conn.prepareStatement(validatedSql);
			rs = executeQuery(st, validatedSql);
			ResultSetMetaData mdata = rs.getMetaData();

			while (rs.next()) {
				long linkId = rs.getLong("LINK_ID");
				long startNodeId = rs.getLong("START_NODE_ID");
				long endNodeId = rs.getLong("END_NODE_ID");

				// The start node is created with its id, and the end node is created empty and
				// given its id afterwards. Both end up holding only an id.
				NFENode startNode = model.getModelObjectFactory().createNode(
						startNodeId);
				NFENode endNode = model.getModelObjectFactory().createNode();
				endNode.setId(endNodeId);
				NFELink linkTmp = model.getModelObjectFactory().createLink(
						linkId, startNode, endNode);

				linksList.add(linkTmp);

				for (int i = 1; i <= mdata.getColumnCount(); i++) {
					String columnName = mdata.getColumnName(i);
					if ("LINK_NAME".equalsIgnoreCase(columnName)) {
						String name = rs.getString(columnName);
						// Unlike fetchLinks, a null name is skipped, leaving the factory's default
						// name rather than an empty string.
						if (name != null) {
							linkTmp.setName(name);
						}
					} else if ("ACTIVE".equalsIgnoreCase(columnName)) {
						// active default is TRUE
						String active = rs.getString(columnName);
						linkTmp.setActive(!"N".equalsIgnoreCase(active));
					} else if ("BIDIRECTED".equalsIgnoreCase(columnName)) {
						String bidirected = rs.getString(i);
						linkTmp.setBidirected("Y".equalsIgnoreCase(bidirected));
					} else if ("LINK_LEVEL".equalsIgnoreCase(columnName)) {
						linkTmp.setLevel(rs.getInt(columnName));
					} else if ("PARENT_LINK_ID".equalsIgnoreCase(columnName)) {
						linkTmp.setParentLinkId(rs.getLong(columnName));
					} else if (columnName.equalsIgnoreCase(metadata
							.getLinkGeomColumn())) {
						linkTmp.setGeometry(JGeometry.load((STRUCT) rs
								.getObject(columnName)));
					} else if (columnName.equalsIgnoreCase(metadata
							.getLinkCostColumn())) {
						linkTmp.setCost(rs.getDouble(columnName));
					}
				}
			}
		} catch (SQLException e) {
			throw new NFEIOException("error in getLinkInformation", e);
		} finally {
		    close(st);
		    close(rs);
		}

		return linksList;
	}

	/**
	 * Calls sdo_net.DELETE_DANGLING_LINKS for the named network; what counts as dangling is
	 * decided by the database procedure.
	 */
	public void deleteDanglingLinks(NFENetworkMetadata metadata)
			throws NFEIOException {
		PreparedStatement st = null;

		try {
			StringBuilder sqlStr = new StringBuilder();
			sqlStr.append("{call sdo_net.DELETE_DANGLING_LINKS(?)}");

			conn = getConnection();
			st = conn.prepareCall(sqlStr.toString());
			st.setString(1, metadata.getName());

			execute(st, sqlStr.toString());
		} catch (Exception e) {
			throw new NFEIOException(e);
		} finally {
		    close(st);
		}
	}

	/**
	 * Runs an anonymous PL/SQL block: it gets the dangling node ids from
	 * sdo_net.get_dangling_nodes and deletes each one from the node table, but only if no link row
	 * still uses it as a start or end node.
	 */
	public void deleteDanglingNodes(NFENetworkMetadata metadata)
			throws NFEIOException {
		PreparedStatement st = null;
		try {
			StringBuilder dlNodes= new StringBuilder();
			dlNodes.append("declare myVar SDO_NUMBER_ARRAY; ");
			dlNodes.append("begin ");
			dlNodes.append("myVar := sdo_net.get_dangling_nodes(?); ");
			dlNodes.append("for elem in 1 .. myVar.count loop ");
			dlNodes.append("delete from :nodeTab ");
			// The two NOT IN subqueries guard each delete, so a node the procedure reports is kept
			// while any link still refers to it.
			dlNodes.append(" where node_id = myVar(elem) and node_id not in (select start_node_id from :linkTab) ");
			dlNodes.append("   and node_id not in (select end_node_id from :linkTab); ");
			dlNodes.append("end loop; ");
			dlNodes.append("end;");

			conn = getConnection();
			// Table names are passed in the same order as their markers appear in the block: the
			// node table once, then the link table for each of its two uses.
			String validatedSql = getSQLValidator().getValidatedQuery(conn, dlNodes.toString(), metadata.getNodeTable(), metadata.getLinkTable(), metadata.getLinkTable());
			st = conn.prepareCall(validatedSql);
			st.setString(1, metadata.getName());

			execute(st, validatedSql);
		} catch(SQLException e){
            throw new NFEIOException(e);
        }
		finally {
		    close(st);
		}
	}

    /**
     * For each link id, runs a PL/SQL block that moves the link geometry's end vertices onto its
     * nodes' point coordinates. The first ordinate pair becomes the start node's point and the
     * last pair the end node's point. Interior vertices are unchanged. Each link runs as its own
     * block, and the first failure stops the loop.
     */
    public void updateLinksGeometry(NFENetworkMetadata metadata,
            List<Long> linksIds) throws NFEIOException {
        PreparedStatement st = null;
        String lTab = metadata.getLinkTable();
        String nTab = metadata.getNodeTable();
        String lGeom = metadata.getLinkGeomColumn();
        String nGeom = metadata.getNodeGeomColumn();

        for (Long id : linksIds) {
                try {
                    StringBuilder strSb = new StringBuilder();
                    strSb.append("declare ");
                    // The cursor reads the link row with its geometry. The same link id is bound
                    // here and again in the final UPDATE.
                    strSb.append("cursor c1 is select rowid, start_node_id, end_node_id, " + Util.enquoteNameSQLName(conn, lGeom) + " " + "from :linkTab  where link_id = ?; ");
                    strSb.append("i number; ");
                    strSb.append("start_x number; ");
                    strSb.append("start_y number; ");
                    strSb.append("end_x number; ");
                    strSb.append("end_y number; ");
                    strSb.append("begin ");
                    strSb.append("for r in c1 loop ");
                    // Node coordinates are read from the sdo_point part of the node geometry, so
                    // nodes must store their location there.
                    strSb.append("SELECT pn." + Util.enquoteNameSQLName(conn, nGeom) + ".sdo_point.x, pn." + Util.enquoteNameSQLName(conn, nGeom) + ".sdo_point.y INTO start_x, start_y ");
                    strSb.append("FROM :nodeTab pn ");
                    strSb.append("WHERE pn.node_id=r.start_node_id; ");
                    strSb.append("SELECT pn." + Util.enquoteNameSQLName(conn, nGeom) + ".sdo_point.x, pn." + Util.enquoteNameSQLName(conn, nGeom) + ".sdo_point.y INTO end_x, end_y ");
                    strSb.append("FROM :nodeTab pn ");
                    strSb.append("WHERE pn.node_id=r.end_node_id; ");
                    // Example: link ordinates (0,0, 5,5, 10,0), start node at (1,1) and end node
                    // at (9,9) give (1,1, 5,5, 9,9). Using count-1 and count sets the last pair
                    // whatever the vertex count.
                    strSb.append("r." + Util.enquoteNameSQLName(conn, lGeom) + ".sdo_ordinates(1) := start_x; ");
                    strSb.append("r." + Util.enquoteNameSQLName(conn, lGeom) + ".sdo_ordinates(2) := start_y; ");
                    strSb.append("r." + Util.enquoteNameSQLName(conn, lGeom)
                            + ".sdo_ordinates(r." + Util.enquoteNameSQLName(conn, lGeom) + ".sdo_ordinates.count-1) := end_x; ");
                    strSb.append("r." + Util.enquoteNameSQLName(conn, lGeom)
                            + ".sdo_ordinates(r." + Util.enquoteNameSQLName(conn, lGeom) + ".sdo_ordinates.count) := end_y; ");
                    strSb.append("update :linkTab set " + Util.enquoteNameSQLName(conn, lGeom) + " = r." + Util.enquoteNameSQLName(conn, lGeom)
                            + " " + "where link_id = ?; ");
                    strSb.append("end loop; ");
                    strSb.append("end; ");

                    // Table names follow the marker order in the block: link table for the cursor,
                    // node table twice for the two point queries, then link table for the update.
                    String linkQuery = getSQLValidator().getValidatedQuery(
                            getConnection(), strSb.toString(), lTab, nTab,
                            nTab, lTab);
                    st = getConnection().prepareStatement(linkQuery);
                    // Both placeholders take the same id: the cursor selects the link and the
                    // UPDATE writes the modified geometry back to that link.
                    st.setLong(1, id);
                    st.setLong(2, id);

                    executeUpdate(st, linkQuery);
                } catch (Exception e) {
                    logger.error(e);
                    throw new NFEIOException(e);
                } finally {
                	close(st);
                }
        }
    }

    /**
     * Sets each listed link's cost column to sdo_geom.sdo_length of its geometry column, computed
     * in the database with 0.5 as the tolerance argument, one UPDATE per id.
     */
    public void updateLinkCostAsLenght(NFENetworkMetadata metadata,
            List<Long> linkIdsList) throws NFEIOException {
        PreparedStatement ps = null;

        for (Long id : linkIdsList) {
            try {
                // The cost column is quoted, and the geometry column goes through checkSQLName,
                // before both are concatenated.
                String query = " UPDATE :linkTab SET "
                        + Util.enquoteNameSQLName(conn, metadata.getLinkCostColumn()) + " = sdo_geom.sdo_length("
                        + Util.checkSQLName(metadata.getLinkGeomColumn(), NFEConstants.MAX_LENGTH_OBJECT_NAME)
                        + ", 0.5) where link_id = ? ";
                String validatedSql = getSQLValidator().getValidatedQuery(conn,
                        query, metadata.getLinkTable());
                ps = conn.prepareStatement(validatedSql);
                ps.setLong(1, id);

                executeUpdate(ps, validatedSql);
            } catch (SQLException e) {
                throw new NFEIOException("Error updating links' cost", e);
            } finally {
            	close(ps);
            }
        }
    }

    /**
     * Returns the aggregate bounding rectangle of the geometries of the listed nodes in the given
     * table. It returns null when the aggregate comes back null, for example when no listed id has
     * a row.
     */
    public JGeometry getMBRForNodes(String geomColumnName,
            String nodeTableName, List<Long> nodeIdsList) throws NFEIOException {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            StringBuffer qBuf = new StringBuffer("SELECT SDO_AGGR_MBR(" + Util.checkSQLName(geomColumnName, NFEConstants.MAX_LENGTH_OBJECT_NAME)
                    + ") FROM :tab WHERE node_id IN(");

            // One placeholder per id, comma-separated: three ids give "IN(?,?,?)". They are bound
            // in list order starting at index 1.
            for (int i = 0; i < nodeIdsList.size(); i++) {
                qBuf.append("?");

                if (i < nodeIdsList.size() - 1) {
                    qBuf.append(",");
                }
            }
            qBuf.append(")");
            String query = getSQLValidator().getValidatedQuery(getConnection(),
                    qBuf.toString(), nodeTableName);
            ps = getConnection().prepareStatement(query);
            for (int i = 0; i < nodeIdsList.size(); i++) {
                ps.setLong((i + 1), nodeIdsList.get(i));
            }
            rs = executeQuery(ps, query);
            // The result is loaded only when a row exists and its value is not SQL NULL; otherwise
            // the method falls through to return null.
            if (rs.next() && rs.getObject(1) != null) {
                return JGeometry.load((STRUCT) rs.getObject(1));
            }
        } catch (SQLException e) {
            logger.error(e);
            throw new NFEIOException(e);
        } finally {
        	close(rs);
        	close(ps);
        }

        return null;
    }

    /**
     * Builds detached node objects for the given ids from the node table and does not add them to
     * the network. The column mapping here differs from fillNodeInformation: PARTITION_ID is not
     * read, and a null name is set as null rather than an empty string.
     */
    public List<NFENode> getNodeInformation(NFEModel model,
            List<Long> nodesIdsList) throws NFEIOException {
        NFENetworkMetadata metadata = model.getNetwork().getMetadata();
        List<NFENode> nodesList = new ArrayList<NFENode>();
        StringBuilder nodeQuery = new StringBuilder();
        Statement st = null;
        ResultSet rs = null;

        nodeQuery.append("SELECT * FROM :nodeTab WHERE ");
        nodeQuery.append(NFEUtil.getSQLInStringWithLimit(nodesIdsList,
                "node_id", 1000));

        String validatedSql = getSQLValidator().getValidatedQuery(
                getConnection(), nodeQuery.toString(), metadata.getNodeTable());
        try {
            st = getConnection().createStatement();
            rs = executeQueryString(st, validatedSql);
            ResultSetMetaData mdata = rs.getMetaData();
            while (rs.next()) {
                long nodeId = rs.getLong("NODE_ID");
                NFENode node = model.getModelObjectFactory().createNode(nodeId);

                nodesList.add(node);

                for (int i = 1; i <= mdata.getColumnCount(); i++) {
                    String columnName = mdata.getColumnName(i);

                    if ("NODE_NAME".equalsIgnoreCase(columnName)) {
                        node.setName(rs.getString(columnName));
                    } else if ("ACTIVE".equalsIgnoreCase(columnName)) {
                        String active = rs.getString(columnName);
                        // As elsewhere, anything but N or n, including null, counts as active.
                        node.setActive(!"N".equalsIgnoreCase(active));
                    } else if ("HIERARCHY_LEVEL".equalsIgnoreCase(columnName)) {
                        node.setHierarchyLevel(rs.getInt(columnName));
                    } else if ("PARENT_NODE_ID".equalsIgnoreCase(columnName)) {
                        node.setParentNodeId(rs.getLong(columnName));
                    } else if (columnName.equalsIgnoreCase(metadata
                            .getNodeGeomColumn())) {
                        node.setGeometry(JGeometry.load((STRUCT) rs
                                .getObject(columnName)));
                    } else if (columnName.equalsIgnoreCase(metadata
                            .getNodeCostColumn())) {
                        node.setCost(rs.getDouble(columnName));
                    }

                }
            }
        } catch (SQLException e) {
            throw new NFEIOException("Error getNodeInformation", e);
        } finally {
            close(st);
            close(rs);
        }
        return nodesList;
    }


    /**
     * Calls sdo_nfe.drop_model_underlying_network for the named network; what is dropped is
     * decided by that procedure.
     */
    public void deleteNetwork(String networkName)
            throws NFEIOException {
        CallableStatement stmt = null;
        StringBuilder callSql = new StringBuilder();

        callSql.append("{ call sdo_nfe.drop_model_underlying_network(?) }");

        try {
            stmt = getConnection().prepareCall(callSql.toString());
            stmt.setString(1, networkName);

            execute(stmt, callSql.toString());
        } catch (SQLException e) {
            throw new NFEIOException("There was a problem deleting the underlying network of a NFE project.", e);
        } finally {
            close(stmt);
        }
    }


   // Utility methods

    private void fillNodeInformation(NFENode node, NFENetworkMetadata metadata, ResultSet rs) throws SQLException {
        // Copies the current row into the node by matching each column name, case-insensitively,
        // against the fixed node columns and the metadata's geometry and cost columns. Unmatched
        // columns are ignored, and the caller must already have moved the result set onto the row.
        ResultSetMetaData mdata= rs.getMetaData();
        int n = mdata.getColumnCount();
        for (int i = 1; i <= n; i++) {
            String columnName = mdata.getColumnName(i);

            if ("NODE_NAME".equalsIgnoreCase(columnName)) {
                // A null name becomes an empty string, so nodes loaded through this path never
                // have a null name.
                node.setName(rs.getString(columnName) != null ? rs
                        .getString(columnName) : "");
            } else if ("ACTIVE".equalsIgnoreCase(columnName)) {
                // active default is TRUE
                String active = rs.getString(columnName);
                // Example: "Y", "y" or a null column make the node active, and only "N" or "n"
                // make it inactive.
                node.setActive(!"N".equalsIgnoreCase(active));
            } else if ("HIERARCHY_LEVEL".equalsIgnoreCase(columnName)) {
                node.setHierarchyLevel(rs.getInt(columnName));
            } else if ("PARENT_NODE_ID".equalsIgnoreCase(columnName)) {
                // With getLong, an SQL NULL parent id is stored as 0.
                node.setParentNodeId(rs.getLong(columnName));
            } else if ("PARTITION_ID".equalsIgnoreCase(columnName)) {
                node.setPartitionId(rs.getLong(columnName));
            } else if (columnName.equalsIgnoreCase(metadata
                    .getNodeGeomColumn())) {
                node.setGeometry(JGeometry.load((STRUCT) rs
                        .getObject(columnName)));
            } else if (columnName.equalsIgnoreCase(metadata
                    .getNodeCostColumn())) {
                node.setCost(rs.getDouble(columnName));
            }
        }
    }

    /**
     * Logs the SQL text at debug level and runs it as a plain, unbound query. It is used where the
     * text is fully built, IN lists and filter literals included.
     */
    private ResultSet executeQueryString(Statement st, String str) throws SQLException {
        logger.debug(str);
        return st.executeQuery(str);
    }

}
