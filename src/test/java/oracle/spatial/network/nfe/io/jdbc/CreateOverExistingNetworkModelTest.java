/*
 * Creates PIPES on the network of a WATER model made from scratch. It then checks that the new
 * model records that network by name, uses the over-existing-network edition mode and ends up with
 * SRID 8307 in two dimensions.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;

import org.junit.jupiter.api.Test;

/**
 * Creating a model over a network that stands in the database already: the network of a model
 * created from scratch.
 */
public class CreateOverExistingNetworkModelTest {

	@Test
	public void createsModelOverTheNetwork() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			NFEModelIOService service = db.getProvider().getModelService();
			// The network is passed on by name alone; the WATER model itself is not kept.
			String network = service.createFromScratchModel("Water", true, StandInDatabase.lonLat()).getNetwork().getName();

			NFEModel model = service.createOverExistingNetworkModel("Pipes", network);

			assertEquals("PIPES", model.getMetadata().getName());
			assertEquals(NFEEditionMode.FEATURES_OVER_EXISTING_NETWORK, model.getMetadata().getEditionMode());
			// The model metadata and the loaded network both carry the name that was passed in.
			assertEquals(network, model.getMetadata().getNetworkName());
			assertEquals(network, model.getNetwork().getMetadata().getName());
			assertEquals(8307, model.getMetadata().getGeometryDescriptor().getSrid());
			assertEquals(2, model.getMetadata().getGeometryDescriptor().getDimensions().size());
		}
	}
}
