package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEWorkspaceIOService;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;

import org.junit.jupiter.api.Test;

/**
 * Working in a workspace: with a child workspace active, the data source takes every connection
 * there first, and edits are saved and read back there; a workspace that does not exist cannot
 * be worked in.
 */
public class ActiveWorkspaceTest {

	@Test
	public void editsAndSavesInActiveWorkspace() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEIOServiceProvider provider = m.db.getProvider();
			NFEWorkspaceIOService service = provider.getWorkspaceService();
			// Versioning is switched on before the child workspace NORTH is saved under LIVE for
			// this model.
			service.enableAllVersioning();
			service.updateVersioning(true);
			service.saveWorkspace("LIVE", ModelWorkspacesTest.workspace(m.model.getMetadata().getId(), "NORTH"));

			m.model.getManipulator().createLineFeature(m.pipe, EditedModel.line(0, 0, 2, 0), false, 0);
			// SOUTH was never created, so saving there must fail.
			m.db.getDataSource().setActiveWorkspace("SOUTH");
			assertThrows(NFEIOException.class, () -> provider.getFeatureService().saveModelContent());

			// The pipe left unsaved by the failed attempt is now saved in NORTH.
			m.db.getDataSource().setActiveWorkspace("NORTH");
			provider.getFeatureService().saveModelContent();
			m.model.getEditionManager().clearChanges();

			// A fresh load, with NORTH still active, reads the one pipe back.
			NFEModel loaded = provider.getModelService().loadModel("WATER");
			provider.setModel(loaded);
			provider.getFeatureService().loadFeatureLayersContent(null,
					Arrays.asList(loaded.getFeatureLayer("PIPES").getId()));
			assertEquals(1, loaded.getFeatureLayer("PIPES").getFeatures().size());
		}
	}
}
