/*
 * Creates WATER, loads it, makes it the provider's model and deletes it. deleteModel takes no
 * argument and is called only after setModel. Afterwards the name no longer lists, the
 * feature-class and link tables are gone, and WATER can be created again.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEModel;

import org.junit.jupiter.api.Test;

/**
 * Deleting a model: its tables and network go, it no longer lists, and its name can be used again.
 */
public class DeleteModelTest {

	@Test
	public void deletesModel() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			NFEModelIOService service = db.getProvider().getModelService();
			service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
			NFEModel model = service.loadModel("WATER");
			db.getProvider().setModel(model);

			service.deleteModel();

			assertFalse(service.getModelsIdentificators().containsValue("WATER"));
			try (Connection conn = db.getDataSource().getConnection()) {
				// The table names come from the model loaded before the delete, which still holds
				// them in memory.
				assertFalse(JDBCUtils.tableExists(conn, model.getMetadata().getFeatClassTable()));
				assertFalse(JDBCUtils.tableExists(conn, model.getNetwork().getMetadata().getLinkTable()));
			}
			// Creating the same name again succeeds, so deletion also clears the model's
			// registration.
			service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
			assertTrue(service.getModelsIdentificators().containsValue("WATER"));
		}
	}
}
