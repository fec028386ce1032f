/*
 * Stores and loads network-editing models through JDBC. It creates a model either with a new
 * network or over a network that already exists, and loads a stored model with its network,
 * feature layers and rules. It also creates, updates and deletes feature layers, feature classes,
 * attributes, catalogs and connectivity rules. Most public operations fetch their own connection
 * from the inherited data source, build DAOs on it, and roll back or commit before closing it.
 * Private helpers such as createNetwork, createSequence, removeSequence and deleteFeatureLayerImpl
 * open separate connections, so their work is kept apart from the caller's transaction. Almost
 * every operation acts on the model returned by getModel(), so that model must be set first; the
 * create and load methods instead return a new model built by createModel.
 */
package oracle.spatial.network.nfe.io.jdbc.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.sdovis.SRS;
import oracle.sdovis.style.StyleLine;
import oracle.spatial.network.lod.FeatureLayerMetadata;
import oracle.spatial.network.nfe.NFEConstants;
import oracle.spatial.network.nfe.beans.NFESearchParams;
import oracle.spatial.network.nfe.io.InvalidDBConnectionException;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.dao.FeatureDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.ModelDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.NetworkDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.RuleDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.SpatialDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.WorkspaceDAO;
import oracle.spatial.network.nfe.io.service.NFEFeatureIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEBasicModel;
import oracle.spatial.network.nfe.model.NFEBasicModelObjectFactory;
import oracle.spatial.network.nfe.model.NFEDBSequenceIdManager;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEGeometryDescriptor;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelMetadata;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.edit.NFEEditionManager;
import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayerMetadata;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.util.CollectionUtils;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

public class JDBCModelIOService extends JDBCAbstractIOService implements
		NFEModelIOService {
	/**
	 * Localized message bundle; its keys supply the texts of most exceptions thrown here, so a
	 * missing key surfaces as a MissingResourceException at the throw site.
	 */
	private ResourceBundle msgs = ResourceBundle
			.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
	/**
	 * Shared across instances; errors are logged here before being wrapped or rethrown.
	 */
	private static Logger logger = Logger.getLogger(JDBCModelIOService.class
			.getName());
	/**
	 * Appended to a table name to form that table's default sequence name, e.g. feature table
	 * ROADS gives ROADS_SEQ.
	 */
	private static final String SEQUENCE_POSTFIX = "_SEQ";

	/**
	 * Passes the provider to the base class; createModel and enableAnalysisInModel later read it
	 * back through getServiceProvider().
	 */
	public JDBCModelIOService(NFEIOServiceProvider serviceProvider) {
		super(serviceProvider);
	}

	/**
	 * Creates a new model in FEATURES_FROM_SCRATCH mode together with a new network whose name is
	 * derived from the model name, and returns the model. The model tables are built on this
	 * method's connection, while createNetwork builds the network on one of its own. If an
	 * NFEIOException occurs, the connection is rolled back and cancelModelCreation removes the
	 * model record, and the network too if it did not exist before. A failure before the model
	 * tables exist leaves nothing to cancel.
	 */
	@SuppressWarnings({ "PMD.CloseResource", "PMD.NcssMethodCount" })
	public NFEModel createFromScratchModel(String modelName,
			boolean createInPlaceCapabilities,
			NFEGeometryDescriptor geometryDescriptor) throws NFEIOException {
		// Both arguments are required; nulls are rejected before any connection is opened.
		if (modelName == null) {
			throw new IllegalArgumentException(msgs
					.getString("modelName.null.error"));
		}
		if (geometryDescriptor == null) {
			throw new IllegalArgumentException(msgs
					.getString("geometryDesc.null.error"));
		}

		// Model names are stored upper-cased, so "roads" and "ROADS" refer to the same model; the
		// duplicate check in createNewModelTables receives this form.
		String normalizedModelName = modelName.toUpperCase();

		Connection conn = null;
		// the network is always created with point feature class support
		boolean enablePointFeatureClass = true;
		NFEModel model = null;
		// model object metadata, used to undo changes if anything goes wrong.
		NFEModelMetadata modelMetadata = null;
		NFENetworkMetadata ntkMetadata = null;
		// true only when the network did not exist before this creation
		boolean dropNetworkOnFailure = false;

		// Computed before the try so that the failure handler can still name the network to drop.
		String networkName = deduceNetworkName(normalizedModelName);
		try {
			conn = getDataSource().getConnection();

			// Throws an NFEIOException if a model of this name already exists; modelMetadata then
			// stays null and cancelModelCreation is skipped, so the existing model is left alone.
			model = buildModel(conn, normalizedModelName,
					NFEEditionMode.FEATURES_FROM_SCRATCH);
			modelMetadata = model.getMetadata();

			// One hierarchy level is passed, and point feature class support is always on for models built
			// from scratch.
			dropNetworkOnFailure = !new NetworkDAO(conn, getModel())
					.networkExistsTest(networkName);
			// createNetwork rejects a network name that is already taken. With
			// dropNetworkOnFailure false, the cleanup then removes only the new model and leaves
			// the existing network in place.
			ntkMetadata = createNetwork(modelMetadata, networkName,
					1, createInPlaceCapabilities,
					enablePointFeatureClass, geometryDescriptor);
			// Wraps the stored network metadata in a network object and links both sides: the
			// network holds the metadata, and the model metadata holds the network name and
			// metadata.
			NFENetwork network = model.getModelObjectFactory().createNetwork();
			network.setId(ntkMetadata.getId());
			network.setName(ntkMetadata.getName());
			modelMetadata.setNetworkName(networkName);
			network.setMetadata(ntkMetadata);
			modelMetadata.setNetworkMetadata(ntkMetadata);
			model.setNetwork(network);
			// Commits the model work on this connection. The SRS lookup below runs after the
			// commit and only fills in the caller's descriptor; getSrs returns null on failure, so
			// the SRS can still be unset afterwards.
			conn.commit();
			// get the NFE SRS which holds a set of useful information to
			// provide what-if features
			if (geometryDescriptor.getSrs() == null) {
				// the srs is not set we set it here
				geometryDescriptor.setSrs(getSrs(conn, geometryDescriptor
						.getSrid()));
			}
		} catch (InvalidDBConnectionException e) {
			// For a connection failure, neither a rollback nor cancelModelCreation is attempted.
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("datasource.connection.error"), e);
		} catch (SQLException e) {
			// Only this connection is rolled back; cancelModelCreation is not called for an
			// SQLException.
			rollback(conn);
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("transaction.operation.error"), e);
		} catch (NFEIOException e) {
			// Undoes uncommitted work on this connection before the helpers on other connections
			// remove the model and maybe the network.
			rollback(conn);

			// If fails creating the network, delete all created artifacts
			if (modelMetadata != null) {
				// A null network name makes cancelModelCreation skip the network step, so a
				// network that existed before creation is never dropped.
				cancelModelCreation(modelMetadata.getId(),
						dropNetworkOnFailure ? networkName : null);
			}

			// The original exception is rethrown; cancelModelCreation only logs its own failures.
			throw e;
		} finally {
			// Runs on every path, including after the rethrow.
			close(conn);
		}

		return model;
	}

	/**
	 * Creates a model in FEATURES_OVER_EXISTING_NETWORK mode that edits features over a network
	 * already in the database, and returns it. If the network is missing, an NFEIOException is
	 * thrown before any model table is created. The network definition and the geometry metadata
	 * of its link table are loaded into the model, the network is related to the model, and
	 * everything commits at once. An NFEIOException after the model tables exist triggers
	 * cancelModelCreation with a null network name, so the pre-existing network is never dropped.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public NFEModel createOverExistingNetworkModel(String modelName,
			String networkName) throws NFEIOException {
		if (modelName == null) {
			throw new IllegalArgumentException(msgs
					.getString("modelName.null.error"));
		}
		if (networkName == null) {
			throw new IllegalArgumentException(msgs
					.getString("networkName.null.error"));
		}

		// Upper-cased as in createFromScratchModel, so both creation paths store names the same
		// way.
		String normalizedModelName = modelName.toUpperCase();

		Connection conn = null;
		NFEModel model = null;
		NFEModelMetadata modelMetadata = null;

		try {
			conn = getDataSource().getConnection();
			// check the network really exists.
			NetworkDAO ntkDAO = new NetworkDAO(conn, getModel());
			// This check runs on the same connection as the rest of the creation, before
			// buildModel creates any table.
			if (!ntkDAO.networkExistsTest(networkName)) {
				throw new NFEIOException(msgs
						.getString("network.existance.error"));
			}

			// Throws an NFEIOException when the model name is already taken.
			model = buildModel(conn, normalizedModelName,
					NFEEditionMode.FEATURES_OVER_EXISTING_NETWORK);
			modelMetadata = model.getMetadata();
			// set the name of the network
			modelMetadata.setNetworkName(networkName);

			// complete the network definition.
			loadNetworkDefinition(conn, model);

			// The model's geometry descriptor is read from the link table and its geometry column;
			// the node table is not consulted.
			SpatialDAO spDAO = new SpatialDAO(conn, getModel());
			NFENetworkMetadata dbNet = model.getNetwork().getMetadata();
			NFEGeometryDescriptor geomDesc = spDAO.fetchGeometryMetadata(dbNet
					.getLinkTable(), dbNet.getLinkGeomColumn());
			modelMetadata.setGeometryDescriptor(geomDesc);

			// relate the model with the existing network
			ModelDAO modelDAO = new ModelDAO(conn, getModel());
			// Done last so that the relation is written only after the network and geometry
			// metadata have loaded without error.
			modelDAO.relateNetworkToModel(modelMetadata.getId(), networkName);

			conn.commit();
		} catch (InvalidDBConnectionException e) {
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("datasource.connection.error"), e);
		} catch (SQLException e) {
			rollback(conn);
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("transaction.operation.error"), e);
		} catch (NFEIOException e) {
			rollback(conn);

			// If fails creating the network, delete all created artifacts
			if (modelMetadata != null) {
				// Passing null keeps the pre-existing network; only the model record is removed.
				cancelModelCreation(modelMetadata.getId(), null);
			}

			throw e;
		} finally {
			close(conn);
		}

		return model;
	}

	/**
	 * Creates a COLLECTION feature layer on the current model's network, writes it to the
	 * database, and adds it to the model. The feature table and relation table each get a sequence
	 * named after the table plus _SEQ, e.g. feature table PARCELS uses PARCELS_SEQ and relation
	 * table PARCEL_REL uses PARCEL_REL_SEQ. The database work and its undo on failure are done by
	 * the private createFeatureLayer.
	 */
	public NFEFeatureLayer createFeatureLayer(String featLayerName,
			String featTable, String relationTable, String hierarchyTable,
			Collection<NFEAttributeDescriptor> attrDescs, int hierarchyLevel,
			int zOrder) throws NFEIOException {
		// Names of all four tables are required; each null is rejected before any database work.
		if (featLayerName == null) {
			throw new IllegalArgumentException("null feature layer name");
		}
		if (featTable == null) {
			throw new IllegalArgumentException("null feature table");
		}

		// Names longer than 12 characters are rejected, e.g. a 13-character table name throws
		// IllegalArgumentException before anything is written.
		if (featTable.length() > 12) {
			throw new IllegalArgumentException(
					"feature table name maximum size is 12 characters");
		}

		if (relationTable == null) {
			throw new IllegalArgumentException("null relation table");
		}

		if (hierarchyTable == null) {
			throw new IllegalArgumentException("null hierarchy table");
		}

		if (attrDescs == null) {
			// A null descriptor collection means a layer with no extra attributes.
			attrDescs = new ArrayList<NFEAttributeDescriptor>(0);
		}

		// the single default feature layer type supported
		FeatureLayerMetadata.FeatureLayerType featLayerType = FeatureLayerMetadata.FeatureLayerType.COLLECTION;

		NFENetwork network = getModel().getNetwork();

		NFEFeatureLayer featureLayer = null;

		// the feature sequence name is relatedFeatureTable_SEQ
		String featSequenceName = featTable + JDBCModelIOService.SEQUENCE_POSTFIX;
		String relSequenceName = relationTable
				+ JDBCModelIOService.SEQUENCE_POSTFIX;

		// create the metadata
		NFEFeatureLayerMetadata metadata = new NFEFeatureLayerMetadata();
		metadata.setFeatureLayerName(featLayerName);
		metadata.setFeatureLayerType(featLayerType);
		metadata.setFeatureTable(featTable);
		metadata.setRelationTable(relationTable);
		metadata.setHierarchyTable(hierarchyTable);
		// The layer is tied to the network of the model returned by getModel(), so a model with a
		// loaded network must be set.
		metadata.setNetworkName(network.getName());
		metadata.setTableSequence(featTable, featSequenceName);
		metadata.setTableSequence(relationTable, relSequenceName);

		// isPath is false here; only createPathFeatureLayer passes true, and the flag is handed on
		// to addFeatureLayerToModel.
		featureLayer = createFeatureLayer(metadata, attrDescs, hierarchyLevel,
				zOrder, false);

		// Reached only when creation threw nothing, so a failed creation leaves the model's layer
		// list unchanged.
		getModel().addFeatureLayer(featureLayer);

		// return the feature layer
		return featureLayer;
	}

	/**
	 * Sets the model's analysis layer, reusing the stored path layer when the database has one and
	 * creating it otherwise. For a stored layer, every feature id found by a search on its layer
	 * id is loaded through the feature service, and the layer's features are then added to the
	 * analysis layer. Otherwise a new layer with names based on the model id gets one path feature
	 * class with five attributes. Its attribute columns and feature class are then persisted, and
	 * the layer is read back from the database.
	 */
	public void enableAnalysisInModel() throws NFEIOException {
		NFEModel model = getModel();
		// Returns null when the model has no stored path layer, which selects the creation branch
		// below.
		NFEFeatureLayer pathFeatLayer = getPathLayerFromDB();
		NFEFeatureIOService featureSvc = getServiceProvider().getFeatureService();
		if (pathFeatLayer != null) {
			model.setAnalysisLayer(pathFeatLayer);
			Collection<Long> featIDCollection = new ArrayList<Long>();
			featIDCollection.add(pathFeatLayer.getId());
			NFESearchParams searchParams = new NFESearchParams();
			searchParams.setFeatureLayerId(pathFeatLayer.getId());

			// Searches only by layer id, so all features of the layer are found.
			Collection<Long> foundIds = featureSvc
					.findFeaturesIds(searchParams);
			// The feature returned by loadFeature is not kept; the next loop reads the features
			// from pathFeatLayer itself.
			for (Long id : foundIds) {
				@SuppressWarnings("unused")
				NFEFeature feat = featureSvc.loadFeature(pathFeatLayer.getId(),
						id);
			}
			// The analysis layer was just set from pathFeatLayer, so the features are added back
			// to the object they came from.
			for (NFEFeature feat : pathFeatLayer.getFeatures()) {
				model.getAnalysisLayer().addFeature(feat);
			}
		} else {
			// Creates the layer's tables, metadata and sequences through the private
			// createFeatureLayer, with isPath true.
			NFEFeatureLayer featLayer = createPathFeatureLayer();
			// Adds the class and its five attribute descriptors to the in-memory layer only; the
			// following steps write them to the database.
			createNFEFeatureClassForPath(featLayer, model);
			// persist the layer
			persistFeatureLayerAttributes(featLayer, featLayer
					.getAttributeDescriptors());
			// Runs after the attributes are persisted, so the layer's attribute columns are
			// registered before each class and its constraints are written.
			for (NFEFeatureClass nfefc : featLayer.getFeatureClasses()) {
				persistFeatureClass(nfefc);
			}
			try {
				// Reads the new layer back so that the analysis layer carries the stored id,
				// metadata, attributes and classes; getPathLayerFromDB also sets the analysis
				// layer itself.
				model.setAnalysisLayer(getPathLayerFromDB());
			}
			catch(Exception e){
				// Wraps anything thrown during the read-back, checked or not.
				throw new NFEIOException(e);
			}
		}
	}

	/**
	 * Creates the model's path layer. Its names join fixed prefixes to the model id, e.g. model id
	 * 42 gives layer PFL$_42, feature table P_TAB$_42, hierarchy table P_HIER$_42 and relation
	 * table P_REL$_42. Only the feature table's sequence name is set here; if the metadata holds
	 * none for the relation table, the private createFeatureLayer falls back to P_REL$_42_SEQ. The
	 * layer is created with hierarchy level 1, z-order 1, no attributes and isPath true.
	 */
	@SuppressWarnings("PMD.UnusedLocalVariable")
	private NFEFeatureLayer createPathFeatureLayer() throws NFEIOException {
		NFENetwork network = getModel().getNetwork();
		// the single default type feature layer type supported
		FeatureLayerMetadata.FeatureLayerType featLayerType = FeatureLayerMetadata.FeatureLayerType.COLLECTION;
		long modelId = getModel().getMetadata().getId();
		String featLayerName = "PFL$_" + modelId;
		String featTableName = "P_TAB$_" + modelId;
		String hierTableName = "P_HIER$_" + modelId;
		String relTableName = "P_REL$_" + modelId;
		String featSequenceName = featTableName
				+ JDBCModelIOService.SEQUENCE_POSTFIX;
		int zOrder = 1;
		int hierLevel = 1;
		NFEFeatureLayerMetadata metadata = new NFEFeatureLayerMetadata();
		metadata.setFeatureLayerName(featLayerName);
		metadata.setFeatureLayerType(featLayerType);
		metadata.setFeatureTable(featTableName);
		metadata.setRelationTable(relTableName);
		metadata.setHierarchyTable(hierTableName);
		metadata.setNetworkName(network.getName());
		metadata.setTableSequence(featTableName, featSequenceName);

		return createFeatureLayer(metadata, null, hierLevel, zOrder, true);
	}

	/**
	 * Adds one feature class named Path Feature Class, with PATH shape and a style copied from the
	 * default line style, to the path layer. The class gets five attributes, each added both as a
	 * layer attribute descriptor and as a class constraint. All five use category 0 and length
	 * 100; COST_VALUE is a NUMBER and the other four are VARCHAR2. Nothing is written to the
	 * database here, and the class and layer are linked both ways at the end.
	 */
	@SuppressWarnings("PMD")
	private void createNFEFeatureClassForPath(NFEFeatureLayer featLayer,
			NFEModel model) throws NFEIOException {
		NFEModelObjectFactory nfemof = model.getModelObjectFactory();

		NFEFeatureClass nfefc = nfemof.createFeatureClass();
		// set the name
		nfefc.setName("Path Feature Class");
		// we are adding linear shapes to the path feature layer
		nfefc.setShape(NFEFeatureShape.PATH);
		// create a default path style
		StyleLine style = new StyleLine(StyleModelUtils.getDefaultLineStyle());
		nfefc.setStyle(style);
		// Default attribute designated to hold the relevant path's description
		NFEAttributeConstraint constraint = nfemof
				.createAttributeConstraint();
		// Each attribute follows the same steps: create a descriptor, add it to the layer, bind it
		// to a new constraint, and add that constraint to the class.
		NFEAttributeDescriptor ad = nfemof.createAttributeDescriptor();
		ad.setName("DESCRIPTION");
		ad.setCategory(0);
		ad.setLength(100);
		ad.setType(NFEAttributeType.VARCHAR2);
		featLayer.addAttributeDescriptor(ad);
		constraint.setAttributeDescriptor(ad);
		// DESCRIPTION is the only attribute left editable; the other four are read-only.
		constraint.setReadOnly(false);
		constraint.setVisible(true);
		nfefc.addAttributeConstraint(constraint);

		// creation date attribute
		NFEAttributeConstraint dateCreated = nfemof
				.createAttributeConstraint();
		NFEAttributeDescriptor ad1 = nfemof.createAttributeDescriptor();
		ad1.setName("CREATION_DATE");
		ad1.setCategory(0);
		ad1.setLength(100);
		ad1.setType(NFEAttributeType.VARCHAR2);
		featLayer.addAttributeDescriptor(ad1);
		dateCreated.setAttributeDescriptor(ad1);
		dateCreated.setReadOnly(true);
		dateCreated.setVisible(true);
		nfefc.addAttributeConstraint(dateCreated);

		// Network cost description
		NFEAttributeConstraint costDescConstraint = nfemof
				.createAttributeConstraint();
		NFEAttributeDescriptor ad2 = nfemof.createAttributeDescriptor();
		ad2.setName("COST_DESCRIPTION");
		ad2.setCategory(0);
		ad2.setLength(100);
		ad2.setType(NFEAttributeType.VARCHAR2);
		featLayer.addAttributeDescriptor(ad2);
		costDescConstraint.setAttributeDescriptor(ad2);
		costDescConstraint.setReadOnly(true);
		costDescConstraint.setVisible(true);
		nfefc.addAttributeConstraint(costDescConstraint);

		// Network cost value
		NFEAttributeConstraint costValConstraint = nfemof
				.createAttributeConstraint();
		NFEAttributeDescriptor ad3 = nfemof.createAttributeDescriptor();
		ad3.setName("COST_VALUE");
		ad3.setCategory(0);
		ad3.setLength(100);
		ad3.setType(NFEAttributeType.NUMBER);
		featLayer.addAttributeDescriptor(ad3);
		costValConstraint.setAttributeDescriptor(ad3);
		costValConstraint.setReadOnly(true);
		costValConstraint.setVisible(true);
		nfefc.addAttributeConstraint(costValConstraint);

		// Path color
		NFEAttributeConstraint pathColorConstraint = nfemof
				.createAttributeConstraint();
		NFEAttributeDescriptor ad4 = nfemof.createAttributeDescriptor();
		ad4.setName("PATH_COLOR");
		ad4.setCategory(0);
		ad4.setLength(100);
		ad4.setType(NFEAttributeType.VARCHAR2);
		featLayer.addAttributeDescriptor(ad4);
		pathColorConstraint.setAttributeDescriptor(ad4);
		pathColorConstraint.setReadOnly(true);
		// PATH_COLOR is the only hidden attribute; the other four are visible.
		pathColorConstraint.setVisible(false);
		nfefc.addAttributeConstraint(pathColorConstraint);

		// Both directions are set so that persistFeatureClass can reach the layer through
		// getFeatureLayer().
		featLayer.addFeatureClass(nfefc);
		nfefc.setFeatureLayer(featLayer);
	}

	/**
	 * Reads the layer related to the model that fetchModelFeatureLayersRelations returns when
	 * called with true, and returns it, or null when there is none. The call passes false instead
	 * in loadFeatLayerDefinitions. The layer is built from its stored metadata, z-order and
	 * hierarchy level, given its attribute descriptors and feature classes, and set as the model's
	 * analysis layer before being returned. Any exception, checked or not, is logged and rewrapped
	 * as NFEIOException.
	 */
	@SuppressWarnings( { "PMD.CloseResource", "PMD.NcssMethodCount" })
	private NFEFeatureLayer getPathLayerFromDB() throws NFEIOException {

		Connection conn = null;
		NFEModel model = getModel();
		NFEFeatureLayer featLayer = null;
		try {
			conn = getDataSource().getConnection();

			NFEModelMetadata modelMetadata = model.getMetadata();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			Collection<ModelDAO.ModelFeatLayerRelation> relations = modelDAO
					.fetchModelFeatureLayersRelations(modelMetadata, true);
			if (relations != null && !relations.isEmpty()) {
				// When several relations are returned, only the one at index 0 is used.
				ModelDAO.ModelFeatLayerRelation currRel = CollectionUtils.pickElement(
						relations, 0);
				FeatureDAO featureDAO = new FeatureDAO(conn, getModel());

				Collection<Long> featLayersId = new ArrayList<Long>(1);
				featLayersId.add(currRel.getFeatureLayerId());
				// Only that one layer id is requested, so the element at index 0 below is its
				// metadata.
				Collection<NFEFeatureLayerMetadata> metadatas = featureDAO
						.fetchFeatureLayersMetadata(modelMetadata, featLayersId);
				NFEFeatureLayerMetadata currParentMetadata = CollectionUtils
						.pickElement(metadatas, 0);
				featLayer = model.getModelObjectFactory().createFeatureLayer();
				featLayer.setId(currParentMetadata.getFeatureLayerId());
				featLayer.setNetwork(model.getNetwork());
				featLayer.setMetadata(currParentMetadata);
				featLayer.setType(currParentMetadata.getFeatureLayerType());
				featLayer.setName(currParentMetadata.getFeatureLayerName());
				featLayer.setZOrder(currRel.getzOrder());
				featLayer.setHierarchyLevel(currRel.getHierarchyLevel());

				// load the attribute descriptors
				Collection<NFEAttributeDescriptor> nfeAttribDescs = featureDAO
						.fetchFeatureLayerAttributeDescriptors(currParentMetadata);
				for (NFEAttributeDescriptor ad : nfeAttribDescs) {
					featLayer.addAttributeDescriptor(ad);
				}

				// load the feature classes
				featureDAO.loadFeatureClasses(featLayer);
				// Set here as well as in enableAnalysisInModel, so both of its branches end with
				// this layer as the analysis layer.
				model.setAnalysisLayer(featLayer);
			}
		} catch (Exception e) {
			logger.error(e);
			throw new NFEIOException(e);
		} finally {
			close(conn);
		}

		return featLayer;
	}

	/**
	 * Loads a stored model by name, or returns null if no model of that name exists. The metadata
	 * is fetched first and a new model is built around it. Then the network definition, the link
	 * table's geometry metadata, and the feature layers with their classes are loaded, all on one
	 * connection. Rules are loaded only for FEATURES_FROM_SCRATCH models. Unlike the create
	 * methods, the name is used as given and not upper-cased.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public NFEModel loadModel(String modelName) throws NFEIOException {
		if (modelName == null) {
			throw new IllegalArgumentException("null model name");
		}

		Connection conn = null;
		NFEModelMetadata modelMetadata = null;
		NFEModel model = null;

		try {
			conn = getDataSource().getConnection();
			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelMetadata = modelDAO.fetchModelMetadata(modelName);
		} catch (InvalidDBConnectionException idbce) {
			// Only a connection failure is wrapped here; the message key differs from the one used
			// by the create methods.
			throw new NFEIOException(msgs
					.getString("connection.failed.error"), idbce);
		}

		// The connection stays open after the first try so that the loading below reuses it, so
		// this early return must close it itself.
		if (modelMetadata == null) {
			close(conn);
			return null;
		}

		// Builds the in-memory model only; the steps below fill in its network and feature layers.
		model = createModel(modelMetadata);

		try {
			// Must run before the geometry lookup, which reads the link table name from the
			// network it sets.
			loadNetworkDefinition(conn, model);

			// load the queryable metadata
			SpatialDAO spDAO = new SpatialDAO(conn, this.getModel());
			NFENetworkMetadata dbNet = model.getNetwork().getMetadata();
			NFEGeometryDescriptor geomDesc = spDAO.fetchGeometryMetadata(dbNet
					.getLinkTable(), dbNet.getLinkGeomColumn());
			modelMetadata.setGeometryDescriptor(geomDesc);

			// Runs after the network is set, because each layer is linked to model.getNetwork().
			loadFeatLayerDefinitions(conn, model);
			// Models over an existing network load no rules.
			if (modelMetadata.getEditionMode() == NFEEditionMode.FEATURES_FROM_SCRATCH) {
				loadRules(conn, model);
			}
		} catch (NFEIOException nfeioe) {
			throw nfeioe;
		} finally {
			close(conn);
		}

		return model;
	}

	/**
	 * Loads the model's rules into its rules model in a fixed order: line-point, then line-line,
	 * then cardinality. The order matters because getLineLineRules is given the line-point rules
	 * already added to the rules model, so adding the line-point rules later would leave it
	 * without them.
	 */
	private void loadRules(Connection conn, NFEModel model)
			throws NFEIOException {
		RuleDAO dao = new RuleDAO(conn, model);
		// 1 - line-point
		Collection<NFELinePointRule> linePointRs = dao.getLinePointRules();
		model.getRulesModel().addConnectivityRules(linePointRs);
		// 2 - line-Line
		model.getRulesModel().addConnectivityRules(
				dao.getLineLineRules(model.getRulesModel().getLinePointRules()));
		// 3 cardinality
		model.getRulesModel().addCardinalityRules(dao.getCardinalityRules());
	}

	/**
	 * Writes a feature class and, if it has a style, that style, and commits both together or
	 * rolls both back. A class without a style name gets one built from the layer id and class id,
	 * e.g. layer 7 and class 12 give 7_12_STYLE. That name stays set on the object even if the
	 * write then fails. Any exception is wrapped as NFEIOException.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void persistFeatureClass(NFEFeatureClass featureClass)
			throws NFEIOException {
		if (featureClass == null) {
			throw new IllegalArgumentException("null feature class");
		}
		if (featureClass.getFeatureLayer() == null) {
			throw new IllegalArgumentException(
					"null feature class' feature layer");
		}
		if (featureClass.getStyleName() == null) {
			NFEFeatureLayer featureLayer = featureClass.getFeatureLayer();
			featureClass.setStyleName(featureLayer.getId() + "_"
					+ featureClass.getId() + "_STYLE");
		}

		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			// The two boolean flags are passed on to ModelDAO.createFeatureClass unchanged.
			modelDAO.createFeatureClass(this.getModel().getMetadata(),
					featureClass, true, true);

			if (featureClass.getStyle() != null) {
				SpatialDAO spatialDAO = new SpatialDAO(conn, this.getModel());

				spatialDAO.createStyle(featureClass.getStyle(), featureClass
						.getStyleName());
			}

			commitAndClose(conn);
		} catch (Exception e) {
			rollbackAndClose(conn);
			throw new NFEIOException("Error persisting feature class", e);
		}
	}

	/**
	 * Adds attribute columns to a layer's feature table and then registers them in the model, in
	 * two steps on one connection. If adding the columns fails, the connection is rolled back and
	 * closed, and undoPersistFeatureLayerAttributes drops the columns on a new connection. If the
	 * registration fails, only a rollback runs and no column is dropped.
	 */
	@SuppressWarnings("PMD.AvoidCatchingGenericException")
	public void persistFeatureLayerAttributes(
			NFEFeatureLayer featureLayer,
			Collection<NFEAttributeDescriptor> attributeDescriptors)
			throws NFEIOException {

		if (featureLayer == null) {
			throw new IllegalArgumentException("null feature layer");
		}

		if (attributeDescriptors == null) {
			throw new IllegalArgumentException(
					"null attribute descriptor collection");
		}

		NFEFeatureLayerMetadata metadata = featureLayer.getMetadata();
		NFEModelMetadata modelMetadata = getModel().getMetadata();

		Connection conn = null;
		// Declared outside the first try so that the second step can reuse the same DAO and its
		// connection.
		ModelDAO modelDAO = null;

		try {
			conn = getDataSource().getConnection();
			modelDAO = new ModelDAO(conn, this.getModel());

			modelDAO.addAttributesToFeatureTable(metadata, attributeDescriptors);
		} catch (Exception e) {
			rollbackAndClose(conn);

			// undo the table operation
			undoPersistFeatureLayerAttributes(metadata, attributeDescriptors);

			throw new NFEIOException(
					"Problem adding attributes to feature table", e);
		}

		try {
			modelDAO.registerFeatureLayerAttributes(modelMetadata, metadata,
					attributeDescriptors);

			commitAndClose(conn);
		} catch (Exception e) {
			rollbackAndClose(conn);

			throw new NFEIOException(
					"Problem registering feature layer attributes", e);
		}
	}

	/**
	 * Saves a catalog for the current model in a single transaction; any failure is rolled back
	 * and rethrown as NFEIOException.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void persistCatalog(NFECatalog catalog) throws NFEIOException {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelDAO.saveCatalog(this.getModel().getMetadata(), catalog);

			commit(conn);
		} catch (Exception e) {
			rollback(conn);
			throw new NFEIOException(e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Writes the z-order of each given layer for the current model. All updates commit together,
	 * so one failure rolls back every update in the batch. An empty collection writes nothing.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void updateFeatureLayersZOrder(Collection<NFEFeatureLayer> featLayers)
			throws NFEIOException {
		if (featLayers == null) {
			throw new IllegalArgumentException("null feature layer collection");
		}

		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, getModel());
			for (NFEFeatureLayer featLayer : featLayers) {
				modelDAO.updateFeatureLayerZOrder(getModel().getMetadata(),
						featLayer);
			}

			commitAndClose(conn);
		} catch (Exception e) {
			rollbackAndClose(conn);
			throw new NFEIOException("Problem updating z orders", e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Updates a feature class's stored record and then its style under the class's style name.
	 * Both run in one transaction that commits only if both succeed.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void updateFeatureClass(NFEFeatureClass featureClass)
			throws NFEIOException {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			// update the surrogate fc table
			modelDAO.updateFeatureClass(getModel(), featureClass, true, true);

			// update the style
			SpatialDAO spatialDAO = new SpatialDAO(conn, this.getModel());
			spatialDAO.updateStyle(featureClass.getStyle(), featureClass
					.getStyleName());

			commit(conn);
		} catch (Exception e) {
			rollback(conn);
			throw new NFEIOException("Problem updating feature class", e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Updates, for one feature class identified by id, the constraint of the named attribute with
	 * the given default value, and commits; failures are rolled back, logged and wrapped.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void updateAttributeConstraints(Long featureClassId, String attributeName,
			String defaultValue) throws NFEIOException {
		Connection conn = null;
		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelDAO.updateAttributeConstraints(this.getModel().getMetadata(),
					featureClassId, attributeName, defaultValue);

			commitAndClose(conn);
		} catch (Exception e) {
			rollbackAndClose(conn);
			logger.error(e);
			logger.error(e);
			throw new NFEIOException(e);
		}
	}

	/**
	 * Writes the catalog's current values under its id for the current model, committing both or
	 * rolling back as one unit.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void updateCatalog(NFECatalog catalog) throws NFEIOException {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelDAO.updateCatalogValues(this.getModel().getMetadata(),
					catalog.getId(), catalog.getCatalogValues());

			commit(conn);
		} catch (Exception e) {
			rollback(conn);
			throw new NFEIOException("Problem updating catalog", e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Deletes the current model and what belongs to it. That covers its workspace links, each
	 * feature layer, the analysis layer, the network when the model was built from scratch, and
	 * finally the model record. Workspaces other than LIVE are removed as leaves, while every
	 * workspace's link to the model is deleted, LIVE included. Each layer is deleted through
	 * deleteFeatureLayerImpl, which commits on its own connection, so those deletions stay in
	 * place if a later step fails.
	 */
	@SuppressWarnings({ "unchecked", "PMD.CloseResource" })
	public void deleteModel() throws NFEIOException {
		Connection conn = null;
		NFEModel model = getModel();
		NFEModelMetadata modelMetadata = model.getMetadata();
		Collection<NFEFeatureLayer> layers = model.getFeatureLayers();

		// Read before the try, so a model without a loaded network fails here, outside the
		// rollback handling.
		NFENetworkMetadata networkMetadata = model.getNetwork().getMetadata();

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			NetworkDAO networkDAO = new NetworkDAO(conn, this.getModel());

			WorkspaceDAO workspaceDAO = new WorkspaceDAO(conn, this.getModel());
			Collection<String> workspaces = workspaceDAO.getWorkspaces(modelMetadata);
			for (String name : workspaces) {
				// drop only leaf
				if (name != null
						&& !name.trim().toUpperCase().equals("LIVE")) {
					workspaceDAO.removeLeafWorkspace(name);
				}
				// delete the model workspace relationship
				workspaceDAO.deleteWorkspaceRel(modelMetadata, name);
			}

			for (NFEFeatureLayer currFeatLayer : layers) {
				deleteFeatureLayerImpl(currFeatLayer);
			}

			if (model.getAnalysisLayer() != null) {
				// The analysis layer is not in getFeatureLayers(), so it is deleted separately.
				deleteFeatureLayerImpl(model.getAnalysisLayer());
			}

			// Models over an existing network leave that network in place.
			if ((model != null)
					&& model.getEditionMode().equals(
							NFEEditionMode.FEATURES_FROM_SCRATCH)) {
				networkDAO.deleteNetwork(networkMetadata.getName());
			}

			// The model record is deleted last, after everything that refers to it.
			modelDAO.deleteModel(modelMetadata.getId());

			commitAndClose(conn);
		} catch (Exception e) {
			rollbackAndClose(conn);
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("datasource.connection.error"), e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Deletes a feature layer only when its feature table has no rows and no rules refer to it;
	 * otherwise an NFEIOException with a bundle message is thrown. The checks run on this method's
	 * connection, while the deletion runs and commits in deleteFeatureLayerImpl on a separate one.
	 */
	public void deleteFeatureLayer(NFEFeatureLayer featureLayer)
			throws NFEIOException {
		if (featureLayer == null) {
			throw new IllegalArgumentException("null feature layer");
		}

		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			// check if there are destruction restrictions
			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			// Checked before rules, so a layer that has both features and rules reports the
			// features message.
			if (!modelDAO.isFeatureTableEmpty(featureLayer)) {
				throw new NFEIOException(msgs
						.getString("featLayer.relate.features"));
			}

			if (modelDAO.hasRelatedRules(featureLayer)) {
				throw new NFEIOException(msgs
						.getString("featLayer.relate.rules"));
			}

			deleteFeatureLayerImpl(featureLayer);
		} catch (Exception e) {
			logger.error(e);
			throw new NFEIOException(e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Removes a feature layer's database entries in this order: point cardinality rule, registered
	 * attributes, styles, class relations, classes, the layer-to-model relation, and the layer
	 * metadata. After that it drops the registry entries of its two sequences. Sequence names come
	 * from the model's registry and fall back to the table name plus _SEQ. A failure in the main
	 * steps is logged, rolled back and wrapped, and the finally block commits and closes the
	 * connection on every path.
	 */
	@SuppressWarnings({ "PMD.CloseResource", "PMD.NcssMethodCount" })
	private void deleteFeatureLayerImpl(NFEFeatureLayer featureLayer)
			throws NFEIOException {
		if (featureLayer == null) {
			throw new IllegalArgumentException("null feature layer");
		}

		Connection conn = null;
		NFEFeatureLayerMetadata metadata = featureLayer.getMetadata();
		NFEModel model = getModel();
		NFEModelMetadata modelMetadata = model.getMetadata();
		try {
			conn = getDataSource().getConnection();

			SpatialDAO spatialDAO = new SpatialDAO(conn, this.getModel());
			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());

			modelDAO.removePointCardRule(modelMetadata, featureLayer);
			modelDAO.deleteFeatureLayerAttributes(modelMetadata, featureLayer,
					featureLayer.getAttributeDescriptors());

			spatialDAO.deleteStyles(featureLayer);

			// remove feature classes relationship
			modelDAO.deleteFeatureClassRel(modelMetadata, featureLayer);

			// delete feature classes information
			modelDAO.deleteFeatureClasses(modelMetadata, featureLayer);

			// remove relationship with the model
			modelDAO.deleteFeatureLayerToProject(featureLayer, modelMetadata);

			// the feature layer metadata
			modelDAO.deleteFeatureLayer(metadata);

			// The registry is filled by createSequence through setTableSequence, so layers created
			// in this session find their names there.
			String featTableSeqName = modelMetadata.getTableSequence(metadata
					.getFeatureTable());
			if (featTableSeqName == null) { // this shouldn't happen but let's
											// be careful.
				featTableSeqName = metadata.getFeatureTable()
						+ SEQUENCE_POSTFIX;
			}
			String relTableSeqName = modelMetadata.getTableSequence(metadata
					.getRelationTable());
			if (relTableSeqName == null) { // this shouldn't happen but let's
											// be careful.
				relTableSeqName = metadata.getRelationTable() + SEQUENCE_POSTFIX;
			}

			// remove sequences from registry
			try {
				// removeSequence opens and commits its own connection, separate from the deletion
				// above.
				removeSequence(modelMetadata, featTableSeqName);
			} catch (Exception e) {
				/* sequence may not exists e.g. path features layer */
			}
			try {
				removeSequence(modelMetadata, relTableSeqName);
			} catch (Exception e) {
				/* sequence may not exists e.g. path features layer */
			}
			if (model.getEditionMode().equals(
					NFEEditionMode.FEATURES_FROM_SCRATCH)) {
			}
			commit(conn);
		} catch (Exception e) {
			logger.error(e);
			rollback(conn);
			throw new NFEIOException(e);
		} finally {
			commitAndClose(conn);
		}
	}

	/**
	 * Deletes a feature class only when it has no features and no related rules; otherwise an
	 * NFEIOException with a bundle message is thrown. It then removes the class's hierarchy
	 * references, point cardinality rule, style, class relations, the class itself and its
	 * attribute constraints. All of this runs on one connection that commits once at the end. For
	 * models built from scratch, links and nodes left dangling are deleted in the same
	 * transaction.
	 */
	public void deleteFeatureClass(NFEFeatureClass featClass)
			throws NFEIOException {
		if (featClass == null) {
			throw new IllegalArgumentException("null feature class");
		}
		if (featClass.getFeatureLayer() == null) {
			throw new IllegalArgumentException(
					"null feature class' feature layer");
		}
		Connection conn = null;
		NFEModelMetadata modelMetadata = getModel().getMetadata();
		NFENetworkMetadata ntkMetadata = getModel().getNetwork().getMetadata();
		Collection<NFEFeatureLayerMetadata> featLayers = modelMetadata
				.getFeatureLayersMetadata();

		try {
			conn = getDataSource().getConnection();

			// check if there are destruction restrictions
			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			NetworkDAO ntkDAO = new NetworkDAO(conn, this.getModel());
			SpatialDAO spDAO = new SpatialDAO(conn, this.getModel());

			if (!modelDAO.isFeatureTableEmpty(featClass)) {
				throw new NFEIOException(msgs
						.getString("featureClass.relate.features"));
			}

			if (modelDAO.hasRelatedRules(featClass)) {
				throw new NFEIOException(msgs
						.getString("featureClass.relate.rules"));
			}

			// removing references of feature class in hierarchy table
			modelDAO.deleteFeatureClassHierarchyRelationship(modelMetadata,
					featClass, featLayers);

			modelDAO.removePointCardRule(modelMetadata, featClass);

			spDAO.deleteStyle(featClass);

			// remove feature classes relationship
			modelDAO.deleteFeatureClassRel(modelMetadata, featClass);

			// delete feature class
			modelDAO.deleteFeatureClass(modelMetadata, featClass);
			// The constraint cleanup takes a collection, so the single class is wrapped in a
			// one-element list.
			Collection<NFEFeatureClass> nfeFClasses = new ArrayList<NFEFeatureClass>(
					1);
			nfeFClasses.add(featClass);
			modelDAO.deleteFeatureClassesAttributesConstraints(modelMetadata,
					nfeFClasses);

			// Only models built from scratch own their network, so only their links and nodes are
			// cleaned up.
			if (NFEEditionMode.FEATURES_FROM_SCRATCH == getModel()
					.getEditionMode()) {
				// delete dangling links and nodes
				ntkDAO.deleteDanglingLinks(ntkMetadata);
				ntkDAO.deleteDanglingNodes(ntkMetadata);
			}

			// commit
			commit(conn);
		} catch (Exception e) {
			rollback(conn);
			throw new NFEIOException(e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Unregisters the given attributes from the model, then drops each one's column from the
	 * layer's feature table, committing once at the end or rolling back.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void deleteFeatureLayerAttributes(
			NFEFeatureLayer featureLayer,
			Collection<NFEAttributeDescriptor> attributeDescriptors)
			throws NFEIOException {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelDAO.deleteFeatureLayerAttributes(
					this.getModel().getMetadata(), featureLayer,
					attributeDescriptors);

			// Columns are dropped only after the registration entries are gone.
			for (NFEAttributeDescriptor attributeDescriptor : attributeDescriptors) {
				modelDAO.dropAttributeFromFeatureTable(featureLayer
						.getMetadata(), attributeDescriptor);
			}

			commit(conn);
		} catch (Exception e) {
			rollback(conn);
			throw new NFEIOException(e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Deletes the catalog with the given id from the current model and commits; failures are
	 * rolled back, logged and wrapped.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public void deleteCatalog(long catalogId) throws NFEIOException {
		Connection conn = null;
		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, getModel());
			modelDAO.deleteCatalog(this.getModel().getMetadata(), catalogId);

			commitAndClose(conn);
		} catch (Exception e) {
			rollbackAndClose(conn);
			logger.error(e);
			logger.error(e);
			throw new NFEIOException(e);
		}
	}

	/**
	 * Returns the map that fetchModelIdentificators builds. Nothing is written, so the connection
	 * is only closed, and only connection failures are wrapped here.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public Map<Long, String> getModelsIdentificators() throws NFEIOException {
		Connection conn = null;
		Map<Long, String> info = null;
		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			info = modelDAO.fetchModelIdentificators();
		} catch (InvalidDBConnectionException e) {
			throw new NFEIOException("Problem retrieving existing models information",
					e);
		} finally {
			close(conn);
		}

		return info;
	}

	/**
	 * Returns the catalogs the DAO reads for the current model; any failure is wrapped as
	 * NFEIOException.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public Collection<NFECatalog> getCatalogs() throws NFEIOException {
		Connection conn = null;
		Collection<NFECatalog> catalogs = null;
		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			catalogs = modelDAO.getCatalogs(getModel());
		} catch (Exception e) {
			throw new NFEIOException("Problem retrieving catalogs", e);
		} finally {
			close(conn);
		}

		return catalogs;
	}

	/**
	 * Returns the map the DAO builds for the given catalog id within the current model; any
	 * failure is wrapped as NFEIOException.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public Map<Long, Collection<String>> getFeatureLayersAttributesUsingCatalog(
			long catalogId) throws NFEIOException {
		Map<Long, Collection<String>> map = null;
		Connection conn = null;
		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			map = modelDAO.fetchFeatLayersAttributesUsingCatalog(getModel()
					.getMetadata(), catalogId);
		} catch (Exception e) {
			throw new NFEIOException("Problem retrieving attributes using catalog",
					e);
		} finally {
			close(conn);
		}

		return map;
	}

	/**
	 * Derives a network name by trimming the model name, turning each space into an underscore,
	 * and keeping at most the first 18 characters. For example, "MY ROAD NETWORK MODEL 2" becomes
	 * "MY_ROAD_NETWORK_MO". Null or empty input returns null.
	 */
	private String deduceNetworkName(String modelName) {
		String netName = null;

		if (modelName != null && !modelName.isEmpty()) {
			// the name must be limited to 30 characters.
			// From those, 12 characters are preserved for postfixes like
			// _RPT_NODE$ or _PK_IND for example. The max. size of the network
			// name is set to 18 characters.
			int maxPrefix = 18;

			// Only space characters are replaced; tabs and other characters pass through
			// unchanged.
			String cleanName = modelName.trim().replaceAll(" ", "_");
			int maxSize = (cleanName.length() > maxPrefix) ? maxPrefix
					: cleanName.length();
			netName = cleanName.substring(0, maxSize);
		}

		return netName;
	}

	/**
	 * Creates the tables for a new model, initializes them, and wraps the resulting metadata in a
	 * new model object. It uses the caller's connection and does not commit itself.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private NFEModel buildModel(Connection conn, String modelName,
			NFEEditionMode editMode) throws NFEIOException {
		if (modelName == null) {
			throw new IllegalArgumentException(msgs
					.getString("modelName.null.error"));
		}
		if (editMode == null) {
			throw new IllegalArgumentException(msgs
					.getString("editionMode.null.error"));
		}

		NFEModelMetadata modelMetadata = createNewModelTables(conn, modelName,
				editMode);

		// fill the table stats
		ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
		modelDAO.initializeTables(modelMetadata);

		return createModel(modelMetadata);
	}

	/**
	 * Throws an NFEIOException with the duplicity message if a model of that name exists;
	 * otherwise it returns the metadata of the newly created tables.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private NFEModelMetadata createNewModelTables(Connection conn,
			String modelName, NFEEditionMode editMode) throws NFEIOException {
		ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
		if (modelDAO.modelExists(modelName)) {
			throw new NFEIOException(msgs
					.getString("model.duplicity.error"));
		}
		// the last boolean is set to false, a created basic model does not come
		// associated to a model project
		return modelDAO.createNewModelTables(modelName, editMode, false);
	}

	/**
	 * Cleanup after a failed model creation. It drops the network when a name is given, then
	 * deletes the model record, each on its own connection. Both failures are only logged, so the
	 * caller's original exception is the one that propagates.
	 */
	private void cancelModelCreation(long modelId, String networkName) {
		if (networkName != null) {
			try {
				deleteNetwork(networkName);
			} catch (NFEIOException e1) {
				logger.error("Couldn't delete the network [" + networkName
						+ "]");
				logger.error(e1);
			}
		}

		try {
			deleteModel(modelId);
		} catch (NFEIOException e2) {
			logger.error("Couldn't delete the model with id [" + modelId + "]");
			logger.error(e2);
		}
	}

	/**
	 * Deletes the model record with the given id on a new connection; it does not commit itself,
	 * and every failure is logged and wrapped.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private void deleteModel(long modelId) throws NFEIOException {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelDAO.deleteModel(modelId);
		} catch (InvalidDBConnectionException e) {
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("datasource.connection.error"), e);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new NFEIOException(e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Creates a network for the model on its own connection and returns its stored metadata. It
	 * rejects a name that already exists or that Util.checkSQLName refuses for
	 * MAX_LENGTH_OBJECT_NAME. It then creates the network, registers geometry metadata and a
	 * spatial index for both the node and link tables, stores the descriptor on the model
	 * metadata, and records the node, link and path table sequences in the model's registry. Every
	 * other exception is logged and wrapped, so the caller's cleanup handler sees an
	 * NFEIOException.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private NFENetworkMetadata createNetwork(NFEModelMetadata modelMetadata,
			String networkName, int hierarchyLevel, boolean createInPlace,
			boolean enablePointFeatureClass,
			NFEGeometryDescriptor geometryDescriptor) throws NFEIOException {
		NFENetworkMetadata ntkMetadata = null;
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			NetworkDAO networkDAO = new NetworkDAO(conn, this.getModel());
			SpatialDAO spatialDAO = new SpatialDAO(conn, this.getModel());
			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());

			// Checked again here even though createFromScratchModel tested existence, so this
			// helper is self-contained.
			if (networkDAO.networkExistsTest(networkName)) {
				throw new NFEIOException(MessageFormat.format(msgs
						.getString("network.name.duplicity.error"), networkName));
			}

			// validate network name
			try {
				// Validated before any database object is created, so a bad name leaves nothing to
				// clean up.
				Util.checkSQLName(networkName, NFEConstants.MAX_LENGTH_OBJECT_NAME);
			} catch (InvalidDBConnectionException idbce) {
				throw new NFEIOException(MessageFormat.format(msgs
						.getString("network.name.invalid.error"), networkName));
			}

			// The network's table and index names are not chosen here; they are read back from the
			// stored metadata below.
			networkDAO.createNetwork(modelMetadata.getId(), networkName, hierarchyLevel,
					createInPlace, enablePointFeatureClass);
			ntkMetadata = networkDAO.fetchNetworkMetadata(networkName);
			String nodeTable = ntkMetadata.getNodeTable();
			String linkTable = ntkMetadata.getLinkTable();
			String pathTable = ntkMetadata.getPathTableName();

			// create the queryable metadata
			spatialDAO.createNFEGeometryMetadata(nodeTable, ntkMetadata
					.getNodeGeomColumn(), geometryDescriptor);
			spatialDAO.createNFEGeometryMetadata(linkTable, ntkMetadata
					.getLinkGeomColumn(), geometryDescriptor);
			// Both tables use the same descriptor, and the model keeps it as its own.
			modelMetadata.setGeometryDescriptor(geometryDescriptor);

			// Indexes are created after the geometry metadata is registered for each table.
			spatialDAO.createSpatialIndex(ntkMetadata.getNodeTableIndexName(),
					nodeTable, ntkMetadata.getNodeGeomColumn());
			spatialDAO.createSpatialIndex(ntkMetadata.getLinkTableIndexName(),
					linkTable, ntkMetadata.getLinkGeomColumn());

			// load the sequences
			ArrayList<String> tables = new ArrayList<String>();
			tables.add(nodeTable);
			tables.add(linkTable);
			tables.add(pathTable);
			// The path table gets a registry entry as well, alongside the node and link tables.
			modelDAO.loadSequencesRegistry(tables, modelMetadata);
		} catch (InvalidDBConnectionException e) {
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("datasource.connection.error"), e);
		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error(e);
			throw new NFEIOException(e);
		} finally {
			close(conn);
		}
		return ntkMetadata;
	}

	/**
	 * Drops a network by name on its own connection; any failure is wrapped as NFEIOException.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private void deleteNetwork(String networkName) throws NFEIOException {
		if (networkName == null) {
			throw new IllegalArgumentException(msgs
					.getString("networkName.null.error"));
		}

		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			NetworkDAO networkDAO = new NetworkDAO(conn, this.getModel());
			networkDAO.deleteNetwork(networkName);
		} catch (Exception e) {
			throw new NFEIOException("Error while deleting the network", e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Registers a sequence for a table in the model and commits. The table-to-sequence pair is
	 * recorded in the model metadata only after commit returns, so a failed registration leaves
	 * the in-memory registry unchanged.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private void createSequence(NFEModelMetadata modelMetadata,
			String tableName, String sequenceName) throws NFEIOException {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelDAO.createModelSequence(modelMetadata.getId(), tableName,
					sequenceName);

			commit(conn);

			modelMetadata.setTableSequence(tableName, sequenceName);
		} catch (InvalidDBConnectionException e) {
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("datasource.connection.error"), e);
		} catch (NFEIOException e) {
			logger.error(e.getMessage());
			throw e;
		} finally {
			close(conn);
		}
	}

	/**
	 * Removes a sequence registration by name and commits. Unlike createSequence, it does not
	 * touch the model metadata's in-memory registry.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private void removeSequence(NFEModelMetadata modelMetadata,
			String sequenceName) throws NFEIOException {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());
			modelDAO.removeModelSequence(modelMetadata.getId(), sequenceName);

			commit(conn);
		} catch (InvalidDBConnectionException e) {
			logger.error(e.getMessage());
			throw new NFEIOException(msgs
					.getString("datasource.connection.error"), e);
		} catch (NFEIOException e) {
			logger.error(e.getMessage());
			throw e;
		} finally {
			close(conn);
		}
	}

	/**
	 * Fetches the metadata of the network named in the model metadata, stores it there, and sets
	 * on the model a new network object with that metadata, name and id. The model metadata must
	 * already hold the network name.
	 */
	private void loadNetworkDefinition(Connection conn, NFEModel model)
			throws NFEIOException {
		NFEModelMetadata modelMetadata = model.getMetadata();

		// we have to complete the name of the network and network metadata
		NetworkDAO networkDAO = new NetworkDAO(conn, this.getModel());
		NFENetworkMetadata networkMetadata = networkDAO
				.fetchNetworkMetadata(modelMetadata.getNetworkName());
		modelMetadata.setNetworkMetadata(networkMetadata);

		NFENetwork network = model.getModelObjectFactory().createNetwork();
		network.setMetadata(networkMetadata);
		network.setName(networkMetadata.getName());
		network.setId(networkMetadata.getId());

		model.setNetwork(network);
	}

	/**
	 * Builds every feature layer related to the model from its stored metadata and relation, in
	 * two passes. The first pass creates each layer with its z-order, hierarchy level and
	 * attribute descriptors, then adds its metadata to the model metadata and the layer to the
	 * model. The second pass loads feature classes, looking each layer up again in the model by
	 * id, so every layer is already present when classes load.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private void loadFeatLayerDefinitions(Connection conn, NFEModel model)
			throws NFEIOException {
		NFEModelMetadata modelMetadata = model.getMetadata();

		ModelDAO modelDAO = new ModelDAO(conn, model);
		Collection<ModelDAO.ModelFeatLayerRelation> relations = modelDAO
				.fetchModelFeatureLayersRelations(modelMetadata, false);
		if (relations != null && !relations.isEmpty()) {
			// <FeatLayerID, ModelFeatureLayerRelation>
			Map<Long, ModelDAO.ModelFeatLayerRelation> relPerFeatLayerId = new HashMap<Long, ModelDAO.ModelFeatLayerRelation>(
					relations.size());
			for (ModelDAO.ModelFeatLayerRelation featRel : relations) {
				relPerFeatLayerId.put(featRel.getFeatureLayerId(), featRel);
			}

			FeatureDAO featureDAO = new FeatureDAO(conn, model);

			// prepare structures to complete the feature layers
			Collection<NFEFeatureLayerMetadata> metadatas = featureDAO
					.fetchFeatureLayersMetadata(modelMetadata, relPerFeatLayerId
							.keySet());

			for (NFEFeatureLayerMetadata metadata : metadatas) {
				NFEFeatureLayer featLayer = model.getModelObjectFactory()
						.createFeatureLayer();
				featLayer.setId(metadata.getFeatureLayerId());
				featLayer.setNetwork(model.getNetwork());
				featLayer.setMetadata(metadata);
				featLayer.setType(metadata.getFeatureLayerType());
				featLayer.setName(metadata.getFeatureLayerName());
				ModelDAO.ModelFeatLayerRelation featRel = relPerFeatLayerId.get(metadata
						.getFeatureLayerId());
				// z-order and hierarchy level come from the model-to-layer relation, not from the
				// layer metadata.
				featLayer.setZOrder(featRel.getzOrder());
				featLayer.setHierarchyLevel(featRel.getHierarchyLevel());

				// load the attribute descriptors
				Collection<NFEAttributeDescriptor> nfeAttribDescs = featureDAO
						.fetchFeatureLayerAttributeDescriptors(metadata);
				for (NFEAttributeDescriptor ad : nfeAttribDescs) {
					featLayer.addAttributeDescriptor(ad);
				}
				modelMetadata.addFeatureLayerMetadata(metadata);
				model.addFeatureLayer(featLayer);
			}

			// load the feature classes
			for (NFEFeatureLayerMetadata metadata : metadatas) {
				NFEFeatureLayer featLayer = model.getFeatureLayer(metadata
						.getFeatureLayerId());
				featureDAO.loadFeatureClasses(featLayer);
			}
		}
	}

	/**
	 * Builds an in-memory basic model around the metadata. It sets the service provider, an id
	 * manager backed by sequences on the same data source, a basic object factory and a new
	 * edition manager. Registering the edition manager as a model listener makes it receive the
	 * model's events.
	 */
	private NFEModel createModel(NFEModelMetadata modelMetadata) {
		NFEModel model = new NFEBasicModel();
		model.setMetadata(modelMetadata);
		model.setServiceProvider(getServiceProvider());
		model.setIdManager(new NFEDBSequenceIdManager(getDataSource()));

		NFEModelObjectFactory objFactory = new NFEBasicModelObjectFactory();
		model.setModelObjectFactory(objFactory);

		NFEEditionManager editManager = new NFEEditionManager();
		model.setEditionManager(editManager);

		// Attach the edition manager as model listener
		model.addModelListener(model.getEditionManager());

		return model;
	}

	/**
	 * Creates a feature layer's records, sequences and attribute registrations in the database and
	 * returns the new layer object without adding it to the model. Required metadata fields are
	 * checked, a missing layer type becomes COLLECTION, and missing sequence names fall back to
	 * the table name plus _SEQ. The layer row and attributes are written on one connection
	 * committed at the end, while createSequence creates and commits the two sequences separately.
	 * On failure the connection is rolled back, and undoFeatureLayerCreation drops what was made
	 * unless the error code excludes it.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private NFEFeatureLayer createFeatureLayer(NFEFeatureLayerMetadata metadata,
			Collection<NFEAttributeDescriptor> attributeDescriptors,
			int hierarchyLevel, int zOrder, boolean isPath)
			throws NFEIOException {
		if (metadata == null) {
			throw new IllegalArgumentException("null feature layer metadata");
		}
		if (metadata.getFeatureLayerName() == null) {
			throw new IllegalArgumentException("null feature layer name");
		}
		if (metadata.getFeatureTable() == null) {
			throw new IllegalArgumentException("null feature table");
		}
		if (metadata.getRelationTable() == null) {
			throw new IllegalArgumentException("null relation table");
		}
		if (metadata.getHierarchyTable() == null) {
			throw new IllegalArgumentException("null hierarchy table");
		}
		if (metadata.getFeatureLayerType() == null) {
			metadata.setFeatureLayerType(FeatureLayerMetadata.FeatureLayerType.COLLECTION);
		}

		if (attributeDescriptors == null) {
			attributeDescriptors = new ArrayList<NFEAttributeDescriptor>(0);
		}

		Connection conn = null;

		NFEModelMetadata modelMetadata = getModel().getMetadata();
		NFENetwork network = getModel().getNetwork();
		NFEFeatureLayer featureLayer = null;

		// Stays 0 until the DAO assigns an id.
		long featureLayerId = 0; // not yet assigned

		String featSequenceName = metadata.getTableSequence(metadata
				.getFeatureTable());
		if (featSequenceName == null) {
			featSequenceName = metadata.getFeatureTable() + SEQUENCE_POSTFIX;
		}

		String relSequenceName = metadata.getTableSequence(metadata
				.getRelationTable());
		if (relSequenceName == null) {
			relSequenceName = metadata.getRelationTable() + SEQUENCE_POSTFIX;
		}

		// The layer always belongs to the current model's network, whatever network name the
		// metadata held before.
		metadata.setNetworkName(network.getName());

		try {
			conn = getDataSource().getConnection();

			ModelDAO modelDAO = new ModelDAO(conn, getModel());
			// create the metadata
			featureLayerId = modelDAO.createFeatureLayer(metadata,
					attributeDescriptors);
			// The assigned id is written back into the metadata before the layer object is built
			// from it.
			metadata.setFeatureLayerId(featureLayerId);

			// create the model object
			featureLayer = getModel().getModelObjectFactory()
					.createFeatureLayer();
			featureLayer.setId(featureLayerId);
			featureLayer.setMetadata(metadata);
			featureLayer.setName(metadata.getFeatureLayerName());
			featureLayer.setType(metadata.getFeatureLayerType());
			featureLayer.setNetwork(network);
			featureLayer.setHierarchyLevel(hierarchyLevel);
			featureLayer.setZOrder(zOrder);

			// create the sequences
			createSequence(modelMetadata, metadata.getFeatureTable(),
					featSequenceName);
			createSequence(modelMetadata, metadata.getRelationTable(),
					relSequenceName);

			// if there are attributes, fill the surrogate model tables
			if (attributeDescriptors != null
					&& !attributeDescriptors.isEmpty()) {
				modelDAO.registerFeatureLayerAttributes(modelMetadata,
						metadata, attributeDescriptors);

				for (NFEAttributeDescriptor attribDesc : attributeDescriptors) {
					featureLayer.addAttributeDescriptor(attribDesc);
				}
			}

			// Done last, so the layer is related to the model only after its sequences and
			// attributes are in place.
			modelDAO.addFeatureLayerToModel(featureLayer, modelMetadata,
					isPath);

			commitAndClose(conn);
		} catch (Exception e) {
			logger.error("Problem creating feature layer. Undoing changes...");
			logger.error(e);
			rollbackAndClose(conn);

			// if the error belongs to duplicate name or there is another table
			// with the same name as the feature table specified, then we should
			// not undo this creation
			boolean undoCreation = true;
			// Any other exception type always triggers the undo; e.g. an NFEIOException coded
			// TABLE_ALREADY_EXISTS skips it, while a wrapped SQLException does not.
			if (e instanceof NFEIOException) {
				NFEIOException nfee = (NFEIOException) e;
				int code = nfee.getErrorCode();
				undoCreation = !((code == NFEIOException.DUPLICATE_LAYER)
						|| (code == NFEIOException.WRONG_TABLE_NAME) || (code == NFEIOException.TABLE_ALREADY_EXISTS));
			}

			if (undoCreation) {
				undoFeatureLayerCreation(metadata);
			}

			// The caller's exception wraps the original, which keeps its error code available as
			// the cause.
			throw new NFEIOException("problem creating feature layer", e);
		}

		return featureLayer;
	}

	/**
	 * Undoes a layer creation. It drops the feature table and the layer metadata and commits, then
	 * removes the registrations of the two sequences named after the feature and relation tables
	 * plus _SEQ. Those are always the default names, even when the metadata held others. Any
	 * failure is logged as a warning and not rethrown.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private void undoFeatureLayerCreation(NFEFeatureLayerMetadata metadata) {

		Connection conn = null;

		try {
			conn = getDataSource().getConnection();
			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());

			modelDAO.dropFeatureTable(metadata.getFeatureTable());

			modelDAO.deleteFeatureLayer(metadata);

			commit(conn);

			// Each removeSequence call uses and commits its own connection; if the first fails,
			// the second is skipped.
			removeSequence(getModel().getMetadata(), metadata.getFeatureTable()
					+ SEQUENCE_POSTFIX);
			removeSequence(getModel().getMetadata(), metadata
					.getRelationTable()
					+ SEQUENCE_POSTFIX);

			commit(conn);
		} catch (Exception e) {
			logger.warn("proble undoing feature layer creation");
			logger.warn(e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Drops the given attribute columns from the feature table and commits; failures are logged as
	 * warnings and swallowed.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private void undoPersistFeatureLayerAttributes(
			NFEFeatureLayerMetadata metadata,
			Collection<NFEAttributeDescriptor> attributeDescriptors) {
		Connection conn = null;

		try {
			conn = getDataSource().getConnection();
			ModelDAO modelDAO = new ModelDAO(conn, this.getModel());

			// drop attributes. Catching and error in here is a managed risk
			modelDAO
					.dropAttributesFromFeatureTable(metadata,
							attributeDescriptors);

			commit(conn);
		} catch (Exception e) {
			logger.warn("Could not undo feature layer's attributes creation");
			logger.warn(e);
		} finally {
			close(conn);
		}
	}

	/**
	 * Fetches the SRS for an SRID on the given connection; any failure is logged and null is
	 * returned.
	 */
	@SuppressWarnings("PMD.CloseResource")
	private SRS getSrs(Connection conn, int srid) {
		SRS result = null;
		SpatialDAO spatialDAO;
		try {
			spatialDAO = new SpatialDAO(conn, this.getModel());
			result = spatialDAO.fetchSRS(srid);
		} catch (Exception e) {
			logger.error("problem getting the SRS");
			logger.error(e);
		}

		return result;
	}

	/**
	 * Saves, updates and deletes connectivity rules in one transaction. It first refuses to delete
	 * or update any rule that already has rule instances associated, then checks the line-line
	 * rules among those to save or update. The first failing check throws before anything is
	 * written. All three collections are iterated, so none may be null, and writes run in the
	 * order save, update, delete.
	 */
	public void persistRules(Collection<NFEConnectivityRule> toSave,
			Collection<NFEConnectivityRule> toUpdate,
			Collection<NFEConnectivityRule> toDelete) throws NFEIOException {
		// First check if there are related rule instances... throw exception if
		// yes
		Connection conn = null;
		RuleDAO rDAO = null;
		try {
			conn = getDataSource().getConnection();

			rDAO = new RuleDAO(conn, this.getModel());
			for (NFEConnectivityRule rule : toDelete) {
				if (rDAO.hasAnyRuleInstanceAssociated(rule)) {
					throw new NFEIOException(MessageFormat.format(msgs
							.getString("rule.delete.error"), rule.getId()));
				}
			}
			for (NFEConnectivityRule rule : toUpdate) {
				if (rDAO.hasAnyRuleInstanceAssociated(rule)) {
					throw new NFEIOException(MessageFormat.format(msgs
							.getString("rule.update.error"), rule.getId()));
				}
			}
			// check rules for consistency
			checkLineLineRules(toSave);
			// Rules being deleted are not consistency-checked; only their associated instances
			// matter.
			checkLineLineRules(toUpdate);

			// if constraints look fine, save, update and delete.
			rDAO.saveRules(toSave);
			rDAO.updateRules(toUpdate);
			rDAO.deleteRules(toDelete);
			// commit the changes
			commitAndClose(conn);
		} catch (SQLException e) {
			rollbackAndClose(conn);
			throw new NFEIOException(e);
		} catch (NFEIOException e) {
			rollbackAndClose(conn);
			throw e;
		}
	}

	/**
	 * Registers a rule handler class name for a rule type, commits, and returns the id from the
	 * DAO; on failure it rolls back and throws, so the initial -1 is never returned.
	 */
	@SuppressWarnings("PMD.CloseResource")
	public long registerRuleHandler(String className,
			NFEConnectivityRule.ConnectivityRuleType ruleType) throws NFEIOException {
		Connection conn = null;
		RuleDAO rDAO = null;
		long handlerId = -1;
		try {
			conn = getDataSource().getConnection();

			rDAO = new RuleDAO(conn, this.getModel());
			handlerId = rDAO.registerRuleHandler(className, ruleType);
			// commit the changes
			commitAndClose(conn);
		} catch (SQLException e) {
			rollbackAndClose(conn);
			throw new NFEIOException(e);
		} catch (NFEIOException e) {
			rollbackAndClose(conn);
			throw e;
		}
		return handlerId;
	}

	/**
	 * Validates each LINE_LINE rule in the collection, skipping null entries and other rule types.
	 * Both line-point ends must be set, refer to the same point feature layer and class, and carry
	 * attribute conditions that are either both null or equal by equals. When the rule creates a
	 * point, all four layer and class ids must be zero or more; e.g. a right-hand class id of -1
	 * throws the specify-point-feature-class error.
	 */
	private void checkLineLineRules(Collection<NFEConnectivityRule> rules)
			throws NFEIOException {
		for (NFEConnectivityRule rule : rules) {
			if (rule != null && rule.getType() == NFEConnectivityRule.ConnectivityRuleType.LINE_LINE) {
				NFELineLineRule llRule = (NFELineLineRule) rule;
				NFELinePointRule lpRule1 = llRule.getLeftHandSideLinePointRule();
				NFELinePointRule lpRule2 = llRule
						.getRightHandSideLinePointRule();
				// first, check both point rules are not null
				if (lpRule1 == null) {
					throw new NFEIOException(MessageFormat.format(msgs
							.getString("rule.null.left.point.error"), llRule
							.getId()));
				}
				if (lpRule2 == null) {
					throw new NFEIOException(MessageFormat.format(msgs
							.getString("rule.null.right.point.error"), llRule
							.getId()));
				}

				// the feature layer should be the same
				if (lpRule1.getPointFeatureLayerId() != lpRule2
						.getPointFeatureLayerId()
						|| lpRule1.getPointFeatureClassId() != lpRule2
								.getPointFeatureClassId()) {
					throw new NFEIOException(MessageFormat.format(msgs
							.getString("rule.different.point.error"), llRule
							.getId()));
				}
				// the attribute conditions of both ends must match
				if (lpRule1.getPointAttrCondition() == null
						&& lpRule2.getPointAttrCondition() != null) {
					// Together with the two checks below, this rejects a condition present on one
					// end only, e.g. left "TYPE=1" and right null.
					throw new NFEIOException(MessageFormat.format(msgs
							.getString("rule.different.point.error"), llRule
							.getId()));
				}
				if (lpRule1.getPointAttrCondition() != null
						&& lpRule2.getPointAttrCondition() == null) {
					throw new NFEIOException(MessageFormat.format(msgs
							.getString("rule.different.point.error"), llRule
							.getId()));
				}
				if (lpRule1.getPointAttrCondition() != null
						&& lpRule2.getPointAttrCondition() != null) {
					if (!lpRule1.getPointAttrCondition().equals(
							lpRule2.getPointAttrCondition())) {
						throw new NFEIOException(MessageFormat.format(msgs
								.getString("rule.different.point.error"),
								llRule.getId()));
					}
				}
				// if the rule is in creation mode, make sure the point layer
				// ids and point class ids has been set.
				if (llRule.isCreatePoint()) {
					// Checked last, so a rule whose ends differ reports that error before any
					// negative id is noticed.
					if (lpRule1.getPointFeatureLayerId() < 0
							|| lpRule1.getPointFeatureClassId() < 0
							|| lpRule2.getPointFeatureLayerId() < 0
							|| lpRule2.getPointFeatureClassId() < 0) {
						throw new NFEIOException(MessageFormat.format(msgs
								.getString("rule.specify.point.feature.class"),
								llRule.getId()));
					}
				}
			}

		}
	}
}
