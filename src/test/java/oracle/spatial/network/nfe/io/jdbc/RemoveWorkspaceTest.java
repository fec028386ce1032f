/*
 * Builds a tree under LIVE, with NORTH holding the children NORTH_EAST and NORTH_WEST, from the
 * bean in ModelWorkspacesTest. It then checks that removal must start from a leaf and that
 * deleting the model clears what is left.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEWorkspaceIOService;
import oracle.spatial.network.nfe.model.EditedModel;

import org.junit.jupiter.api.Test;

/**
 * Removing workspaces: a leaf goes with its link to the model, one with children is refused;
 * deleting the model removes its workspaces.
 */
public class RemoveWorkspaceTest {

	@Test
	public void removesWorkspaces() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEWorkspaceIOService service = m.db.getProvider().getWorkspaceService();
			service.enableAllVersioning();
			service.updateVersioning(true);
			long modelId = m.model.getMetadata().getId();
			service.saveWorkspace("LIVE", ModelWorkspacesTest.workspace(modelId, "NORTH"));
			service.saveWorkspace("NORTH", ModelWorkspacesTest.workspace(modelId, "NORTH_EAST"));
			service.saveWorkspace("NORTH", ModelWorkspacesTest.workspace(modelId, "NORTH_WEST"));
			assertEquals("NORTH", service.getParentWorkspace("NORTH_EAST"));

			// NORTH still has two children, so it is refused with WS_NOT_LEAF. The count of 2
			// below (NORTH and NORTH_WEST) shows that only the leaf went.
			NFEIOException notLeaf = assertThrows(NFEIOException.class, () -> service.removeWorkspace("NORTH"));
			assertEquals(NFEIOException.WS_NOT_LEAF, notLeaf.getErrorCode());
			service.removeWorkspace("NORTH_EAST");
			// Once removed, NORTH_EAST has no parent: getParentWorkspace gives null for it.
			assertNull(service.getParentWorkspace("NORTH_EAST"));
			assertEquals(2, service.getModelWorkspaces(modelId).size());

			// deleteModel takes the remaining workspaces with it: both parents become null and the
			// list for the same model id is empty.
			m.db.getProvider().getModelService().deleteModel();
			assertNull(service.getParentWorkspace("NORTH"));
			assertNull(service.getParentWorkspace("NORTH_WEST"));
			assertEquals(0, service.getModelWorkspaces(modelId).size());
		}
	}
}
