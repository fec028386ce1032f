/*
 * Switches versioning on and off through the workspace service step by step, checking after each
 * step which tables show as versioned. The steps cover the feature layer tables, then the general
 * tables (rule instances, feature-rule relations, class relations, links and nodes), then all
 * tables at once. updateVersioning sets the model's flag, which a fresh load reports.
 * assertVersioned opens its own connection from the data source and judges each table by its _CONF
 * view.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.network.nfe.io.service.NFEWorkspaceIOService;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

import org.junit.jupiter.api.Test;

/**
 * Versioning a model drawn from scratch: its feature layers, its general tables (with link and
 * node tables) and all of them, enabled (twice, harmlessly) and disabled; the model's flag.
 */
public class VersioningTest {

	@Test
	public void enablesAndDisablesVersioning() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEWorkspaceIOService service = m.db.getProvider().getWorkspaceService();
			NFEModel model = m.model;
			// These are the three tables of each layer that EditedModel creates, for VALVES and
			// PIPES.
			String[] layerTables = { "VALVES_FT", "VALVES_REL", "VALVES_HIER", "PIPES_FT", "PIPES_REL", "PIPES_HIER" };
			// These names are taken from the model and network metadata rather than written out.
			String[] generalTables = { model.getMetadata().getRuleInstanceTable(), model.getMetadata().getFeatRulesRelTable(),
					model.getMetadata().getFeatClassRelationTable(), model.getNetwork().getMetadata().getLinkTable(),
					model.getNetwork().getMetadata().getNodeTable() };

			service.enableVersioningForFeatureLayers(new ArrayList<NFEFeatureLayer>(model.getFeatureLayers()));
			assertVersioned(m, layerTables, true);
			// Enabling the layers leaves the general tables unversioned; in the disabling steps,
			// the reverse holds.
			assertVersioned(m, generalTables, false);
			service.enableVersioningForGeneralTables();
			assertVersioned(m, generalTables, true);
			// Called with both groups already versioned; the layers stay versioned.
			service.enableAllVersioning();
			assertVersioned(m, layerTables, true);
			service.updateVersioning(true);
			assertTrue(m.db.getProvider().getModelService().loadModel("WATER").getMetadata().isVersionable());

			service.disableVersioningForFeatureLayers(new ArrayList<NFEFeatureLayer>(model.getFeatureLayers()));
			assertVersioned(m, layerTables, false);
			assertVersioned(m, generalTables, true);
			service.disableVersioningForGeneralTables();
			assertVersioned(m, generalTables, false);
			// All tables are enabled again first, so that disableAllVersioning has versioned
			// tables in both groups to undo.
			service.enableAllVersioning();
			service.disableAllVersioning();
			assertVersioned(m, layerTables, false);
			assertVersioned(m, generalTables, false);
			service.updateVersioning(false);
			assertFalse(m.db.getProvider().getModelService().loadModel("WATER").getMetadata().isVersionable());
		}
	}

	/** A versioned table has its conflict view, which holds no rows: every workspace shares the rows. */
	private static void assertVersioned(EditedModel m, String[] tables, boolean versioned) throws Exception {
		try (Connection conn = m.db.getDataSource().getConnection(); Statement st = conn.createStatement()) {
			for (String table : tables) {
				boolean readable;
				try {
					// The name is upper-cased and quoted, so it is matched exactly. A view holding
					// rows counts as not versioned, and a failed query means the view does not
					// exist.
					readable = !st.executeQuery("SELECT * FROM \"" + table.toUpperCase() + "_CONF\"").next();
				} catch (SQLException e) {
					readable = false;
				}
				// The table name serves as the assertion message, so a failure names the table.
				assertEquals(versioned, readable, table);
			}
		}
	}
}
