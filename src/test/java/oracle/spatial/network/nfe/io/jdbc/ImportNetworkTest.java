/*
 * Builds a ROADS network of nodes (0,0), (3,4) and (6,0) joined by two links and saves it. It then
 * imports that network into the edited model as VALVE point features and PIPE line features. The
 * provider's model is switched to ROADS to build and save, and back to the edited model for the
 * import, so the order of the setModel calls decides which model each service call works on. A
 * fresh load of WATER then checks counts, classes, element types, link end ordinates and how the
 * middle node is joined.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.network.lod.FeatureElement.FeatureElementType;
import oracle.spatial.network.nfe.io.service.NFEFeatureIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;

import org.junit.jupiter.api.Test;

/**
 * The nodes and links of another model's network become point and line features of the edited model.
 */
public class ImportNetworkTest {

	@Test
	public void importsNetworkAsFeatures() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEIOServiceProvider provider = m.db.getProvider();
			NFEFeatureIOService service = provider.getFeatureService();
			// ROADS is created in the same database as the edited model, so the import can find it
			// by name.
			NFEModel roads = provider.getModelService().createFromScratchModel("Roads", true, StandInDatabase.lonLat());
			provider.setModel(roads);
			NFEManipulator manipulator = roads.getManipulator();
			NFENode a = manipulator.createNode(point(0, 0));
			NFENode b = manipulator.createNode(point(3, 4));
			NFENode c = manipulator.createNode(point(6, 0));
			manipulator.createLink(a, b);
			manipulator.createLink(b, c);
			// ROADS is saved before the import, which names its source model only by name.
			service.saveModelContent();

			provider.setModel(m.model);
			NFEFeatureLayer pipes = m.pipe.getFeatureLayer();
			NFEFeatureLayer valves = m.valve.getFeatureLayer();
			// The arguments pair each layer with the class its features get: links become PIPE
			// features and nodes become VALVE features.
			service.importNetworkElementsAsFeatures("ROADS", pipes.getId(), m.pipe.getId(), valves.getId(), m.valve.getId());

			NFEModel model = provider.getModelService().loadModel("WATER");
			provider.setModel(model);
			// Features are counted only after this call has loaded the layers' content.
			service.loadFeatureLayersContent(null, null);
			// Three nodes and two links, as in ROADS, so the import neither merged nor repeated
			// elements.
			assertEquals(3, model.getNetwork().getNodes().size());
			assertEquals(2, model.getNetwork().getLinks().size());
			assertEquals(3, model.getFeatureLayer("VALVES").getFeatures().size());
			assertEquals(2, model.getFeatureLayer("PIPES").getFeatures().size());
			for (NFEFeature valve : model.getFeatureLayer("VALVES").getFeatures()) {
				assertEquals(m.valve.getId(), valve.getFeatureClass().getId());
				assertEquals(FeatureElementType.POINT_ON_NODE, valve.getFeatureElements().get(0).getType());
			}
			for (NFEFeature pipe : model.getFeatureLayer("PIPES").getFeatures()) {
				assertEquals(m.pipe.getId(), pipe.getFeatureClass().getId());
				NFEFeatureElement element = pipe.getFeatureElements().get(0);
				assertEquals(FeatureElementType.LINE, element.getType());
				NFELink link = (NFELink) element.getNetworkElement();
				// The ordinates are read as x1, y1, x2, y2; the link from (0,0) to (3,4) gives 0,
				// 0, 3, 4, which must match its start and end nodes.
				double[] ordinates = link.getGeometry().getOrdinatesArray();
				assertArrayEquals(link.getStartNode().getGeometry().getPoint(), new double[] {ordinates[0], ordinates[1]});
				assertArrayEquals(link.getEndNode().getGeometry().getPoint(), new double[] {ordinates[2], ordinates[3]});
			}
			// The middle node joins the two links and carries one valve.
			NFENode middle = model.getNetwork().getNodes().stream().filter(n -> n.getGeometry().getPoint()[0] == 3)
					.findFirst().get();
			assertArrayEquals(new double[] {3, 4}, middle.getGeometry().getPoint());
			assertEquals(1, middle.getNumberOfInLinks());
			assertEquals(1, middle.getNumberOfOutLinks());
			assertEquals(1, model.getFeaturesOnNetworkElement(middle).size());
		}
	}
}
