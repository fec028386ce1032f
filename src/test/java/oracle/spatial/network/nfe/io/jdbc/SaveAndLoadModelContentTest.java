/*
 * Builds content on an EditedModel through its manipulator: a valve point, a pipe line ending on
 * it, and a spare valve. Before that, a line-point rule and a TIMESTAMP attribute are added for
 * the valve layer. saveModelContent runs twice, once for the new content and once after the valve
 * node moves, its status changes and the spare is removed. A model loaded by name is then set on
 * the provider, so the feature service searches and loads into it. An empty area loads nothing,
 * while a null area loads all content of both layers.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.spatial.network.lod.FeatureElement.FeatureElementType;
import oracle.spatial.network.nfe.beans.NFESearchParams;
import oracle.spatial.network.nfe.io.service.NFEFeatureIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;

import org.junit.jupiter.api.Test;

/**
 * Content made through the manipulator is saved, then changed and partly deleted and saved again;
 * a freshly loaded model gets it back from the area that holds it, and nothing from one that does not.
 */
public class SaveAndLoadModelContentTest {

	@Test
	public void savesAndLoadsContent() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEIOServiceProvider provider = m.db.getProvider();
			NFEFeatureIOService service = provider.getFeatureService();
			// The rule is added to the in-memory rules model and persisted, so its id is what the
			// loaded rule instance must carry.
			NFELinePointRule rule = m.model.getModelObjectFactory().createLinePointRule();
			rule.setLineFeatureLayerId(m.pipe.getFeatureLayer().getId());
			rule.setLineFeatureClassId(m.pipe.getId());
			rule.setPointFeatureLayerId(m.valve.getFeatureLayer().getId());
			rule.setPointFeatureClassId(m.valve.getId());
			m.model.getRulesModel().addLinePointRule(rule);
			List<NFEConnectivityRule> none = Collections.emptyList();
			provider.getModelService().persistRules(Collections.<NFEConnectivityRule>singletonList(rule), none, none);
			NFEAttributeDescriptor installed = m.model.getModelObjectFactory().createAttributeDescriptor();
			installed.setName("INSTALLED");
			installed.setType(NFEAttributeType.TIMESTAMP);
			// The column is persisted and also added to the in-memory VALVES layer, which the
			// valve built below belongs to.
			provider.getModelService().persistFeatureLayerAttributes(m.valve.getFeatureLayer(),
					Collections.singletonList(installed));
			m.valve.getFeatureLayer().addAttributeDescriptor(installed);
			Timestamp installedAt = Timestamp.valueOf("2026-12-13 10:30:00");

			NFEManipulator manipulator = m.model.getManipulator();
			NFEFeature valve = manipulator.createPointFeature(m.valve, point(4, 0), false, 0);
			valve.setAttribute("STATUS", "OPEN");
			valve.setAttribute("INSTALLED", installedAt);
			// The pipe ends on the valve: the rule joins them on one node.
			NFEFeature pipe = manipulator.createLineFeature(m.pipe,
					line(0, 0, 2, 1, 4, 0), true, 0.01);
			// spare lies at (20, 20), away from the pipe, and is removed before the second save,
			// so only the first valve is found later.
			NFEFeature spare = manipulator.createPointFeature(m.valve, point(20, 20), false, 0);
			service.saveModelContent();

			// The valve's first element is a node. Moving it to (5, 1) moves the pipe's end too,
			// as the loaded link geometry 0,0 2,1 5,1 shows.
			NFENode valveNode = (NFENode) valve.getFeatureElements().get(0).getNetworkElement();
			manipulator.setNetworkElementGeometry(valveNode, point(5, 1));
			valve.setAttribute("STATUS", "SHUT");
			manipulator.removeFeature(spare);
			// The second save writes the moved node, the new status and the removal of spare.
			service.saveModelContent();

			NFEModel loaded = provider.getModelService().loadModel("WATER");
			provider.setModel(loaded);
			NFEFeatureLayer valves = loaded.getFeatureLayer("VALVES");
			NFEFeatureLayer pipes = loaded.getFeatureLayer("PIPES");
			NFESearchParams allValves = new NFESearchParams();
			allValves.setFeatureLayerId(valves.getId());
			// The search reads the saved rows, so the removed spare is absent and only the valve
			// id comes back.
			assertEquals(Arrays.asList(valve.getId()), service.findFeaturesIds(allValves));
			// The persisted network extent runs from the pipe start (0, 0) to the moved node (5,
			// 1).
			assertArrayEquals(new double[] {0, 0, 5, 1}, service.calculatePersistedNetworkMBR().getMBR());

			List<Long> layerIds = Arrays.asList(valves.getId(), pipes.getId());
			// A 5 by 5 square at (30, 30) holds no content, so nothing loads into the network or
			// either layer.
			service.loadFeatureLayersContent(new Area(new Rectangle2D.Double(30, 30, 5, 5)), layerIds);
			assertTrue(loaded.getNetwork().getNodes().isEmpty());
			assertTrue(valves.getFeatures().isEmpty() && pipes.getFeatures().isEmpty());

			// With no area, both nodes load (the pipe start and the node shared with the valve),
			// along with the single valve.
			service.loadFeatureLayersContent(null, layerIds);
			assertEquals(2, loaded.getNetwork().getNodes().size());
			assertEquals(1, valves.getFeatures().size());
			NFEFeature loadedValve = valves.getFeature(valve.getId());
			assertEquals("SHUT", loadedValve.getAttribute("STATUS"));
			assertEquals(installedAt, loadedValve.getAttribute("INSTALLED"));
			assertEquals(m.valve.getId(), loadedValve.getFeatureClass().getId());
			NFEFeatureElement valveElement = loadedValve.getFeatureElements().get(0);
			assertArrayEquals(new double[] {5, 1}, valveElement.getNetworkElement().getGeometry().getPoint());

			NFEFeatureElement pipeElement = pipes.getFeature(pipe.getId()).getFeatureElements().get(0);
			assertEquals(FeatureElementType.LINE, pipeElement.getType());
			assertEquals(1, pipeElement.getEndPercentage());
			NFELink link = (NFELink) pipeElement.getNetworkElement();
			assertArrayEquals(new double[] {0, 0, 2, 1, 5, 1}, link.getGeometry().getOrdinatesArray());
			// assertSame shows that the loaded link and the valve share one node object, not two
			// equal copies.
			assertSame(valveElement.getNetworkElement(), link.getEndNode());

			// The rule instance saved for the joined pipe and valve loads back with the rule's id,
			// and the collection is equal from the valve's element and from the pipe's.
			Collection<NFERuleInstance> instances = loaded.getRulesModel().getRuleInstances(valveElement);
			assertEquals(1, instances.size());
			assertEquals(rule.getId(), instances.iterator().next().getRuleId());
			assertEquals(instances, loaded.getRulesModel().getRuleInstances(pipeElement));
		}
	}
}
