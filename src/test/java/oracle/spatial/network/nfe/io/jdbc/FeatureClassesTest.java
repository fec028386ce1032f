/*
 * Builds VALVES and PIPES layers on a from-scratch WATER model, then a point class VALVE and a
 * line class PIPE with a DIAMETER constraint. Each class is linked to its layer both ways before
 * persistFeatureClass. PIPE's name, style and constraint flags are then changed and written with
 * updateFeatureClass, and its DIAMETER default with updateAttributeConstraints; a fresh loadModel
 * checks all of these. A nameless class is refused with featureClass.name.null.error. Deleting
 * PIPE after raw network rows are inserted leaves only the node of a saved standalone valve and
 * only VALVE's style. The column helper reads one column of a query as strings.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;

import org.junit.jupiter.api.Test;

/**
 * Feature classes of a model created from scratch: created with their styles and attribute
 * constraints, updated, their default values changed, and deleted with the links and nodes of
 * the network no feature refers to; a class without a name is refused.
 */
public class FeatureClassesTest {

	@Test
	public void createsUpdatesAndDeletesClasses() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			NFEIOServiceProvider provider = db.getProvider();
			NFEModelIOService service = provider.getModelService();
			NFEModel model = service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
			provider.setModel(model);
			NFEModelObjectFactory factory = model.getModelObjectFactory();
			// VALVES is created with no attributes (null); DIAMETER is given only to PIPES.
			NFEAttributeDescriptor diameter = factory.createAttributeDescriptor();
			diameter.setName("DIAMETER");
			diameter.setType(NFEAttributeType.NUMBER);
			NFEFeatureLayer valves = service.createFeatureLayer("VALVES", "VALVES_FT", "VALVES_REL", "VALVES_HIER",
					null, 0, 1);
			NFEFeatureLayer pipes = service.createFeatureLayer("PIPES", "PIPES_FT", "PIPES_REL", "PIPES_HIER",
					Arrays.asList(diameter), 0, 2);

			// The class is tied to its layer both through setFeatureLayer and addFeatureClass
			// before it is persisted.
			NFEFeatureClass valve = factory.createFeatureClass();
			valve.setName("VALVE");
			valve.setShape(NFEFeatureShape.POINT);
			valve.setStyle(new StyleMarker((MarkerStyleModel) StyleModelUtils.getDefaultMarkerStyle()));
			valve.setFeatureLayer(valves);
			valves.addFeatureClass(valve);
			service.persistFeatureClass(valve);
			NFEFeatureClass pipe = factory.createFeatureClass();
			pipe.setName("PIPE");
			pipe.setShape(NFEFeatureShape.LINE);
			pipe.setStyle(new StyleLine(StyleModelUtils.getDefaultLineStyle()));
			pipe.setFeatureLayer(pipes);
			// The constraint starts visible and writable, and both flags are flipped before the
			// update.
			NFEAttributeConstraint constraint = factory.createAttributeConstraint();
			constraint.setAttributeDescriptor(diameter);
			constraint.setVisible(true);
			constraint.setReadOnly(false);
			pipe.addAttributeConstraint(constraint);
			pipes.addFeatureClass(pipe);
			service.persistFeatureClass(pipe);

			// The name, fill colour and constraint flags change only in memory until
			// updateFeatureClass writes them.
			pipe.setName("MAIN PIPE");
			((LineStyleModel) pipe.getStyle().getModel()).setFillColor(Color.BLUE);
			constraint.setVisible(false);
			constraint.setReadOnly(true);
			service.updateFeatureClass(pipe);
			// The attribute name is given lowercase and the default as padded text; the reload
			// reads it on the DIAMETER constraint as the number 300.0.
			service.updateAttributeConstraints(pipe.getId(), "diameter", " 300 ");

			NFEModel loaded = service.loadModel("WATER");
			NFEFeatureClass loadedValve = loaded.getFeatureLayer("VALVES").getFeatureClass(valve.getId());
			assertEquals("VALVE", loadedValve.getName());
			// Style names are built from the layer id, the class id and _STYLE; layer 1 and class
			// 2 would give 1_2_STYLE.
			assertEquals(valves.getId() + "_" + valve.getId() + "_STYLE", loadedValve.getStyleName());
			assertTrue(loadedValve.getStyle() instanceof StyleMarker);
			NFEFeatureClass loadedPipe = loaded.getFeatureLayer("PIPES").getFeatureClass(pipe.getId());
			assertEquals("MAIN PIPE", loadedPipe.getName());
			assertEquals(NFEFeatureShape.LINE, loadedPipe.getShape());
			assertEquals(Color.BLUE, ((LineStyleModel) loadedPipe.getStyle().getModel()).getFillColor());
			NFEAttributeConstraint loadedConstraint = loadedPipe.getAttributeConstraints().iterator().next();
			assertEquals("DIAMETER", loadedConstraint.getAttributeDescriptor().getName());
			assertEquals(300.0, loadedConstraint.getDefaultValue());
			assertFalse(loadedConstraint.isVisible());
			assertTrue(loadedConstraint.isReadOnly());

			// A class without a name is refused.
			NFEFeatureClass unnamed = factory.createFeatureClass();
			unnamed.setShape(NFEFeatureShape.POINT);
			unnamed.setFeatureLayer(valves);
			NFEIOException refused = assertThrows(NFEIOException.class, () -> service.persistFeatureClass(unnamed));
			ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
			assertEquals(msgs.getString("featureClass.name.null.error"), refused.getCause().getMessage());

			// Deleting a class also clears the links and nodes no feature refers to, and keeps the node a
			// standalone valve stands on.
			NFEFeature standalone = model.getManipulator().createPointFeature(valve, EditedModel.point(1, 1), false, 0);
			provider.getFeatureService().saveModelContent();
			long node = standalone.getFeatureElements().get(0).getNetworkElement().getId();
			NFENetworkMetadata network = model.getNetwork().getMetadata();
			try (Connection conn = db.getDataSource().getConnection(); Statement st = conn.createStatement()) {
				// Rows are written straight to the tables: nodes 101 to 103, link 110 from 101 to
				// 102, and link 111 from 102 to 104, which is never inserted. No feature refers to
				// any of them.
				st.executeUpdate("INSERT INTO " + network.getNodeTable() + " (NODE_ID) VALUES (101), (102), (103)");
				st.executeUpdate("INSERT INTO " + network.getLinkTable()
						+ " (LINK_ID, START_NODE_ID, END_NODE_ID) VALUES (110, 101, 102), (111, 102, 104)");
			}
			// Node 103 has no link at all and still goes, as do nodes 101 and 102 and both links,
			// so unreferenced nodes are cleared whether or not a link uses them.
			service.deleteFeatureClass(pipe);
			NFEModel reloaded = service.loadModel("WATER");
			assertNull(reloaded.getFeatureLayer("PIPES").getFeatureClass(pipe.getId()));
			// The valve is read back through the reloaded model, which is set on the provider
			// first.
			provider.setModel(reloaded);
			assertEquals(node, provider.getFeatureService().loadFeature(valves.getId(), standalone.getId())
					.getFeatureElements().get(0).getNetworkElement().getId());
			try (Connection conn = db.getDataSource().getConnection()) {
				// Ids are cast to INT so their text matches String.valueOf of the long node id.
				assertEquals(Arrays.asList(String.valueOf(node)),
						column(conn, "SELECT CAST(NODE_ID AS INT) FROM " + network.getNodeTable() + " ORDER BY 1"));
				assertEquals(Arrays.asList(), column(conn, "SELECT CAST(LINK_ID AS INT) FROM " + network.getLinkTable()));
				assertEquals(Arrays.asList(valve.getStyleName()), column(conn, "SELECT NAME FROM USER_SDO_STYLES"));
			}
		}
	}

	/**
	 * Collects the first column of each row as text, in the order the query returns them.
	 */
	private static List<String> column(Connection conn, String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}
}
