/*
 * Enables versioning and creates NORTH under LIVE. It then builds a pipe and two valves in memory,
 * saves them while NORTH is the active workspace and switches back to LIVE before merging NORTH
 * into LIVE. The active workspace on the data source decides where saveModelContent writes, so it
 * must be NORTH during the save and LIVE again before the merge. After the merge the test checks
 * for zero conflicts and the parent link. It then resolves the moved valve's STATUS in favour of
 * the child value SHUT and reloads WATER to check the merged network and that value.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEWorkspaceIOService;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.workspace.FeatureAttributeDescriptor;
import oracle.spatial.network.nfe.workspace.FeatureClassDescriptor;
import oracle.spatial.network.nfe.workspace.FeatureDescriptor;
import oracle.spatial.network.nfe.workspace.FeatureLayerDescriptor;

import org.junit.jupiter.api.Test;

/**
 * Merging a child workspace into LIVE after saving edits there; its conflicts (none, as every
 * workspace of the stand-in shares the rows) and resolving an attribute in favour of the child.
 */
public class MergeWorkspaceTest {

	@Test
	public void mergesChildIntoParent() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEIOServiceProvider provider = m.db.getProvider();
			NFEWorkspaceIOService service = provider.getWorkspaceService();
			// Versioning is switched on before any workspace is created.
			service.enableAllVersioning();
			service.updateVersioning(true);
			// ModelWorkspacesTest.workspace builds the NORTH descriptor for this model's id, saved
			// with LIVE as its parent.
			service.saveWorkspace("LIVE", ModelWorkspacesTest.workspace(m.model.getMetadata().getId(), "NORTH"));
			NFEManipulator manipulator = m.model.getManipulator();
			// The line from (0,0) to (2,0) ends where the valve is placed at (2,0).
			NFEFeature pipe = manipulator.createLineFeature(m.pipe, EditedModel.line(0, 0, 2, 0), false, 0);
			NFEFeature valve = manipulator.createPointFeature(m.valve, EditedModel.point(2, 0), false, 0);
			valve.setAttribute("STATUS", "OPEN");
			// the valve goes onto the pipe's end, leaving its own node dangling for the merge to remove
			manipulator.moveFeatureElementToNetworkElement(valve.getFeatureElements().get(0),
					((NFELink) pipe.getFeatureElements().get(0).getNetworkElement()).getEndNode(), 0);
			// a standalone valve on its own node, which no link uses, stays with its node
			NFEFeature standalone = manipulator.createPointFeature(m.valve, EditedModel.point(5, 5), false, 0);
			m.db.getDataSource().setActiveWorkspace("NORTH");
			provider.getFeatureService().saveModelContent();
			// Clearing the edition manager after the save leaves no pending edits while LIVE is
			// active again.
			m.model.getEditionManager().clearChanges();
			m.db.getDataSource().setActiveWorkspace("LIVE");

			service.mergeWorkspace("NORTH", "LIVE", true);
			assertEquals(0, service.getWorkspaceConflicts("NORTH", "LIVE").getConflictsNumber());
			assertEquals("LIVE", service.getParentWorkspace("NORTH"));

			// LIVE is named as parent and NORTH as child, with the layer.attribute key
			// VALVES.STATUS; the descriptor carries the child's SHUT, which the reload then reads.
			service.resolveConflicts(Collections.singletonList(attribute(m.model.getFeatureLayer("VALVES"), valve, "SHUT")),
					"LIVE", "NORTH", "VALVES.STATUS");
			NFEModel loaded = provider.getModelService().loadModel("WATER");
			provider.setModel(loaded);
			NFEFeatureLayer valves = loaded.getFeatureLayer("VALVES");
			provider.getFeatureService().loadFeatureLayersContent(null,
					Arrays.asList(valves.getId(), loaded.getFeatureLayer("PIPES").getId()));
			assertEquals(1, loaded.getFeatureLayer("PIPES").getFeatures().size());
			// Three nodes remain: the pipe's two ends, one of which holds the moved valve, and the
			// standalone valve's node.
			assertEquals(3, loaded.getNetwork().getNodes().size());
			assertEquals(standalone.getFeatureElements().get(0).getNetworkElement().getId(),
					valves.getFeature(standalone.getId()).getFeatureElements().get(0).getNetworkElement().getId());
			assertEquals("SHUT", valves.getFeature(valve.getId()).getAttribute("STATUS"));
		}
	}

	/** The STATUS attribute of a valve as the conflicts tree holds it, keeping the child's value. */
	private static FeatureAttributeDescriptor attribute(NFEFeatureLayer layer, NFEFeature feature, String childValue) {
		// The descriptors are linked upward from attribute to layer, and the class descriptor
		// carries only its layer. The parent value OPEN matches what the valve was saved with.
		FeatureLayerDescriptor layerDesc = new FeatureLayerDescriptor();
		layerDesc.setNfeFeatureLayer(layer);
		FeatureClassDescriptor classDesc = new FeatureClassDescriptor();
		classDesc.setFeatureLayerDescriptor(layerDesc);
		FeatureDescriptor featureDesc = new FeatureDescriptor();
		featureDesc.setFeatureId(feature.getId());
		featureDesc.setFeatureClassDescriptor(classDesc);
		FeatureAttributeDescriptor attribute = new FeatureAttributeDescriptor();
		attribute.setAttributeName("STATUS");
		attribute.setAttributeParentValue("OPEN");
		attribute.setAttributeChildValue(childValue);
		attribute.setFeatureDescriptor(featureDesc);
		return attribute;
	}
}
