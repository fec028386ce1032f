/*
 * Drives one model through the model I/O service from creation to deletion, and checks each result
 * two ways: directly in the database through JDBC, and in a model reloaded by name. Each service
 * call that changes stored attributes is paired with the same change on the in-memory layer, so
 * the reload can be compared with what the test kept. The steps depend on their order: the
 * duplicate-name check needs VALVES_REL to exist already, and the deletion checks rely on the
 * valve row inserted beforehand.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import oracle.sdovis.style.StyleLine;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;

import org.junit.jupiter.api.Test;

/**
 * Feature layers of a model created from scratch: a point and a line layer with their tables and
 * attributes, attributes added and dropped, z-order, deleting an empty layer and refusing one that
 * holds features or whose table name is taken.
 */
public class FeatureLayersTest {

	@Test
	public void createsChangesAndDeletesLayers() throws Exception {
		// Try-with-resources closes the database when the test ends, including when an assertion
		// fails.
		try (StandInDatabase db = new StandInDatabase()) {
			NFEIOServiceProvider provider = db.getProvider();
			NFEModelIOService service = provider.getModelService();
			NFEModel model = service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
			provider.setModel(model);

			NFEFeatureLayer valves = service.createFeatureLayer("VALVES", "VALVES_FT", "VALVES_REL", "VALVES_HIER",
					Arrays.asList(attribute(model, "DIAMETER", NFEAttributeType.NUMBER, 0)), 0, 1);
			// The PIPES table names are passed in lower case, but the checks below look for
			// PIPES_FT and PIPES_REL, so table names are expected to be stored in upper case.
			NFEFeatureLayer pipes = service.createFeatureLayer("PIPES", "pipes_ft", "pipes_rel", "pipes_hier",
					Arrays.asList(attribute(model, "MATERIAL", NFEAttributeType.VARCHAR2, 20)), 0, 2);
			NFEAttributeDescriptor owner = attribute(model, "OWNER", NFEAttributeType.VARCHAR2, 40);
			// The persist call and the in-memory add go together so that the layer object stays in
			// step with the PIPES_FT columns.
			service.persistFeatureLayerAttributes(pipes, Arrays.asList(owner));
			pipes.addAttributeDescriptor(owner);
			NFEAttributeDescriptor material = pipes.getAttributeDescriptor("MATERIAL");
			// MATERIAL is removed the same way: the stored column first, then the descriptor. Both
			// the column check and the reload expect it to be gone.
			service.deleteFeatureLayerAttributes(pipes, Arrays.asList(material));
			pipes.removeAttributeDescriptor("MATERIAL");
			// a name given in lower case is registered and dropped under one stored name
			NFEAttributeDescriptor colour = attribute(model, "colour", NFEAttributeType.VARCHAR2, 10);
			service.persistFeatureLayerAttributes(pipes, Arrays.asList(colour));
			service.deleteFeatureLayerAttributes(pipes, Arrays.asList(colour));
			// The feature class is linked both ways, layer on the class and class on the layer,
			// before it is persisted. Its line style is what puts rows in USER_SDO_STYLES, which
			// are later expected to vanish together with PIPES.
			NFEFeatureClass pipe = model.getModelObjectFactory().createFeatureClass();
			pipe.setName("PIPE");
			pipe.setShape(NFEFeatureShape.LINE);
			pipe.setStyle(new StyleLine(StyleModelUtils.getDefaultLineStyle()));
			pipe.setFeatureLayer(pipes);
			pipes.addFeatureClass(pipe);
			service.persistFeatureClass(pipe);
			// The z-orders are set so that valves sit above pipes; the reload expects PIPES back
			// at 1.
			valves.setZOrder(2);
			pipes.setZOrder(1);
			service.updateFeatureLayersZOrder(Arrays.asList(valves, pipes));

			try (Connection conn = db.getDataSource().getConnection()) {
				for (String table : new String[] { "VALVES_FT", "VALVES_REL", "VALVES_HIER", "PIPES_FT", "PIPES_REL" }) {
					assertTrue(JDBCUtils.tableExists(conn, table), table);
				}
				// The next value can only be read if the sequence that the metadata records for
				// PIPES_REL was actually created.
				assertTrue(JDBCUtils.getSequenceNextValue(conn, model.getMetadata().getTableSequence("PIPES_REL")) > 0);
				assertTrue(hasColumn(conn, "PIPES_FT", "OWNER"));
				assertFalse(hasColumn(conn, "PIPES_FT", "MATERIAL"));
			}
			// The model was created as "Water" and is loaded as "WATER", so the stored model name
			// is looked up in upper case.
			NFEModel loaded = service.loadModel("WATER");
			assertEquals(Arrays.asList("PIPES", "VALVES"), loaded.getFeatureLayers().stream()
					.map(NFEFeatureLayer::getName).sorted().collect(Collectors.toList()));
			NFEFeatureLayer loadedPipes = loaded.getFeatureLayer("PIPES");
			assertEquals(1, loadedPipes.getZOrder());
			// One attribute is left: OWNER stays, MATERIAL was dropped, and colour was both added
			// and dropped.
			assertEquals(1, loadedPipes.getAttributeDescriptors().size());
			assertEquals(40, loadedPipes.getAttributeDescriptor("OWNER").getLength());
			assertNull(loadedPipes.getAttributeDescriptor("MATERIAL"));
			assertEquals(NFEAttributeType.NUMBER,
					loaded.getFeatureLayer("VALVES").getAttributeDescriptor("DIAMETER").getType());

			// A layer whose relation table name is taken is refused.
			NFEIOException duplicated = assertThrows(NFEIOException.class, () -> service.createFeatureLayer("HYDRANTS",
					"HYDRANTS_FT", "VALVES_REL", "HYDRANTS_HIER", null, 0, 3));
			ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
			assertEquals(MessageFormat.format(msgs.getString("tableName.duplicated.error"), "VALVES_REL"),
					duplicated.getCause().getMessage());

			// A layer holding a feature is kept; an empty one goes with its tables.
			try (Connection conn = db.getDataSource().getConnection(); Statement st = conn.createStatement()) {
				// The row is inserted directly, bypassing the service, so that VALVES holds a
				// feature when deletion is tried.
				st.executeUpdate("INSERT INTO VALVES_FT (FEATURE_ID, DIAMETER) VALUES (1, 150)");
			}
			NFEIOException holding = assertThrows(NFEIOException.class, () -> service.deleteFeatureLayer(valves));
			assertEquals(msgs.getString("featLayer.relate.features"), holding.getCause().getMessage());
			service.deleteFeatureLayer(pipes);
			try (Connection conn = db.getDataSource().getConnection()) {
				assertFalse(JDBCUtils.tableExists(conn, "PIPES_FT"));
				assertFalse(JDBCUtils.tableExists(conn, "PIPES_REL"));
				assertTrue(JDBCUtils.tableExists(conn, "VALVES_FT"));
				try (Statement st = conn.createStatement();
						ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM USER_SDO_STYLES")) {
					assertTrue(rs.next() && rs.getInt(1) == 0);
				}
				// Once PIPES is deleted its sequence is gone, so reading a value from it raises
				// SQLException, while the VALVES sequence still works.
				assertThrows(SQLException.class, () -> JDBCUtils.getSequenceNextValue(conn, "PIPES_FT_SEQ"));
				assertTrue(JDBCUtils.getSequenceNextValue(conn, "VALVES_FT_SEQ") > 0);
			}
			assertEquals(Collections.singletonList("VALVES"), service.loadModel("WATER").getFeatureLayers().stream()
					.map(NFEFeatureLayer::getName).collect(Collectors.toList()));
		}
	}

	/**
	 * Uses DatabaseMetaData.getColumns with null catalog and schema; the table and column names
	 * act as patterns. Any matching row counts as present.
	 */
	private static boolean hasColumn(Connection conn, String table, String column) throws SQLException {
		try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, column)) {
			return rs.next();
		}
	}

	/**
	 * Builds a descriptor through the model's factory without storing it; NUMBER attributes are
	 * given length 0.
	 */
	private static NFEAttributeDescriptor attribute(NFEModel model, String name, NFEAttributeType type, int length) {
		NFEAttributeDescriptor attribute = model.getModelObjectFactory().createAttributeDescriptor();
		attribute.setName(name);
		attribute.setType(type);
		attribute.setLength(length);
		return attribute;
	}
}
