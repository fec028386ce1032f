/*
 * Saves a pipe, an OPEN valve and a second valve marked as the pipe's child. It then queries them
 * through the feature service, with a freshly loaded model set on the provider. The ids and the
 * link captured before the save serve as expected values, so each query is checked against what
 * the manipulator produced. A bulk update from OPEN to SHUT is then seen by the next id search and
 * by loadNodeFeatures.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.beans.NFESearchParams;
import oracle.spatial.network.nfe.io.service.NFEFeatureIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;

import org.junit.jupiter.api.Test;

/**
 * Searching saved content from a freshly loaded model: feature ids by layer, class and condition,
 * the network elements of features and links, features by id, by network element and by parent,
 * the extent of nodes, and a bulk attribute update.
 */
public class SearchFeaturesTest {

	@Test
	public void searchesSavedContent() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEIOServiceProvider provider = m.db.getProvider();
			NFEFeatureIOService service = provider.getFeatureService();
			NFEManipulator manipulator = m.model.getManipulator();
			// The pipe's link is kept so its id and its end nodes can be compared with what the
			// service returns after loading.
			NFEFeature pipe = manipulator.createLineFeature(m.pipe,
					line(0, 0, 2, 1, 4, 0), false, 0);
			NFELink link = (NFELink) pipe.getFeatureElements().get(0).getNetworkElement();
			NFEFeature valve = manipulator.createPointFeature(m.valve, point(8, 3), false, 0);
			valve.setAttribute("STATUS", "OPEN");
			long valveNode = valve.getFeatureElements().get(0).getNetworkElement().getId();
			// child lies at (2, 2) and is tied to the pipe only through the parent feature id and
			// parent layer id.
			NFEFeature child = manipulator.createPointFeature(m.valve, point(2, 2), false, 0);
			child.setParentFeatureId(pipe.getId());
			child.setParentFeatureLayerId(pipe.getFeatureLayer().getId());
			service.saveModelContent();

			NFEModel model = provider.getModelService().loadModel("WATER");
			provider.setModel(model);
			NFEFeatureLayer valves = model.getFeatureLayer("VALVES");
			NFEFeatureLayer pipes = model.getFeatureLayer("PIPES");
			NFESearchParams search = new NFESearchParams();
			search.setFeatureLayerId(valves.getId());
			// Both valves come back in the order they were created. Narrowing by class and STATUS
			// = 'OPEN' leaves only the first, since child has no STATUS set.
			assertEquals(Arrays.asList(valve.getId(), child.getId()), service.findFeaturesIds(search));
			search.setFeatureClassId(m.valve.getId());
			search.setSqlCondition("STATUS = 'OPEN'");
			assertEquals(Arrays.asList(valve.getId()), service.findFeaturesIds(search));

			assertEquals(Arrays.asList(valveNode), service.getRelatedNodeIdsForFeature(valves, valve.getId()));
			assertEquals(Arrays.asList(link.getId()), service.getRelatedLinkIdsForFeature(pipes, pipe.getId()));
			assertEquals(Arrays.asList(link.getStartNode().getId(), link.getEndNode().getId()),
					service.getRelatedNodesIdsForLink(link.getId()));
			// The extent of the pipe start (0, 0) and the valve node (8, 3) is 0,0 to 8,3. The
			// table and geometry column come from the loaded network's metadata.
			JGeometry mbr = service.getMBRForNodes(model.getNetwork().getMetadata().getNodeGeomColumn(),
					model.getNetwork().getMetadata().getNodeTable(), Arrays.asList(link.getStartNode().getId(), valveNode), null);
			assertArrayEquals(new double[] {0, 0, 8, 3}, mbr.getMBR());

			// STATUS becomes SHUT for the valve class in VALVES; the search by STATUS = 'SHUT'
			// just below finds the valve.
			service.updateAttributeForFeatures(valves, m.valve.getId(), "STATUS", "SHUT", "open");
			search.setSqlCondition("STATUS = 'SHUT'");
			assertEquals(Arrays.asList(valve.getId()), service.findFeaturesIds(search));

			NFEFeature loadedPipe = service.loadFeature(pipes.getId(), pipe.getId());
			assertEquals(m.pipe.getId(), loadedPipe.getFeatureClass().getId());
			assertEquals(link.getId(), loadedPipe.getFeatureElements().get(0).getNetworkElement().getId());
			// The node's feature carries SHUT, so the bulk update reached the saved rows.
			Collection<NFEFeature> onNode = service.loadNodeFeatures(valveNode);
			assertEquals(1, onNode.size());
			assertEquals("SHUT", onNode.iterator().next().getAttribute("STATUS"));
			// The pipe found by its link id equals the one loaded by feature id.
			assertEquals(Arrays.asList(loadedPipe), new ArrayList<NFEFeature>(service.loadLinkFeatures(link.getId())));
			List<NFEFeature> children = service.getChildFeatures(loadedPipe);
			assertEquals(1, children.size());
			// The children are compared by key, since they are objects separate from child.
			assertEquals(child.getKey(), children.get(0).getKey());
			assertEquals(m.valve.getId(), children.get(0).getFeatureClass().getId());
		}
	}
}
