/*
 * Creates WATER from scratch and PIPES over its network, and lists both by id. It then loads WATER
 * by name and compares it with the created instance: metadata id, link table and node-table
 * sequence. It also checks SRID 8307, two dimensions with the first named X and the second bounded
 * above by 90, and that no feature layers exist yet.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEGeometryDescriptor;
import oracle.spatial.network.nfe.model.NFEModel;

import org.junit.jupiter.api.Test;

/**
 * Listing the models and loading one with its metadata, network metadata and geometry descriptor.
 */
public class LoadModelTest {

	@Test
	public void listsAndLoadsModels() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			NFEModelIOService service = db.getProvider().getModelService();
			NFEModel created = service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
			service.createOverExistingNetworkModel("Pipes", created.getNetwork().getName());

			// The map is keyed by model id, so the names are checked as values.
			Map<Long, String> models = service.getModelsIdentificators();
			assertEquals(2, models.size());
			assertTrue(models.containsValue("WATER") && models.containsValue("PIPES"));

			NFEModel model = service.loadModel("WATER");
			assertEquals(created.getMetadata().getId(), model.getMetadata().getId());
			assertEquals(created.getNetwork().getMetadata().getLinkTable(), model.getNetwork().getMetadata().getLinkTable());
			// Each sequence is looked up by that model's own node table name, so the
			// table-to-sequence mapping must survive the load.
			assertEquals(created.getMetadata().getTableSequence(created.getNetwork().getMetadata().getNodeTable()),
					model.getMetadata().getTableSequence(model.getNetwork().getMetadata().getNodeTable()));
			NFEGeometryDescriptor geometry = model.getMetadata().getGeometryDescriptor();
			assertEquals(8307, geometry.getSrid());
			assertEquals(2, geometry.getDimensions().size());
			// The dimensions keep the order given by StandInDatabase.lonLat(): index 0 is X, and
			// index 1 has the upper bound 90.
			assertEquals("X", geometry.getDimensions().get(0).getDimName());
			assertEquals(90, geometry.getDimensions().get(1).getUpperBound());
			assertTrue(model.getFeatureLayers().isEmpty());
		}
	}
}
