/*
 * Checks the workspace service on a model built by EditedModel. Versioning is switched on for all
 * tables and flagged on the model before any workspace is saved. One workspace is then saved under
 * LIVE, read back through getModelWorkspaces, changed in place with updateWorkspace, and saved a
 * second time under the same name. The helper workspace builds the bean for each save;
 * RemoveWorkspaceTest reuses it.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import oracle.spatial.network.nfe.beans.NFEWorkspace;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEWorkspaceIOService;
import oracle.spatial.network.nfe.model.EditedModel;

import org.junit.jupiter.api.Test;

/**
 * Workspaces of a model: one saved as a child of LIVE with its MBR and lock flag, listed,
 * changed, its parent named; saving it again is reported as an existing workspace.
 */
public class ModelWorkspacesTest {

	@Test
	public void savesListsAndUpdatesWorkspace() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEWorkspaceIOService service = m.db.getProvider().getWorkspaceService();
			service.enableAllVersioning();
			service.updateVersioning(true);
			long modelId = m.model.getMetadata().getId();

			NFEWorkspace workspace = workspace(modelId, "NORTH");
			service.saveWorkspace("LIVE", workspace);
			List<NFEWorkspace> saved = service.getModelWorkspaces(modelId);
			assertEquals(1, saved.size());
			assertEquals("NORTH", saved.get(0).getWorkspace());
			// These values come from the helper's MBR. Upper Y was set with the int 41 and is read
			// back as the double 41.0.
			assertEquals(-2.5, saved.get(0).getLowerX());
			assertEquals(41.0, saved.get(0).getUpperY());
			assertTrue(saved.get(0).isMbrInd());
			assertTrue(saved.get(0).isLockInd());
			assertEquals("LIVE", service.getParentWorkspace("NORTH"));

			// Only upper X (1.5 to 3) and the lock flag change, on the same bean whose name stays
			// NORTH. The list still holds one entry, so get(0) reads that workspace.
			workspace.setUpperX(3);
			workspace.setLockInd(false);
			service.updateWorkspace(workspace);
			NFEWorkspace updated = service.getModelWorkspaces(modelId).get(0);
			assertEquals(3.0, updated.getUpperX());
			assertFalse(updated.isLockInd());

			// A fresh bean with an existing name is refused with WS_ALREADY_EXISTS. The count
			// stays at 1, so the failed save adds no workspace.
			NFEIOException e = assertThrows(NFEIOException.class, () -> service.saveWorkspace("LIVE", workspace(modelId, "NORTH")));
			assertEquals(NFEIOException.WS_ALREADY_EXISTS, e.getErrorCode());
			assertEquals(1, service.getModelWorkspaces(modelId).size());
		}
	}

	/**
	 * Builds an unsaved bean with a fixed MBR from (-2.5, 40) to (1.5, 41) and both flags set;
	 * only the model id and name vary between calls.
	 */
	static NFEWorkspace workspace(long modelId, String name) {
		NFEWorkspace workspace = new NFEWorkspace();
		workspace.setModelId(modelId);
		workspace.setWorkspace(name);
		workspace.setLowerX(-2.5);
		workspace.setUpperX(1.5);
		workspace.setLowerY(40);
		workspace.setUpperY(41);
		workspace.setMbrInd(true);
		workspace.setLockInd(true);
		return workspace;
	}
}
