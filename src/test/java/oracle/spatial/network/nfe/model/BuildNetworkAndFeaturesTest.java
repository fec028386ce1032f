/*
 * Builds a small network and its features in a freshly loaded model through the manipulator. It
 * then checks what each call leaves behind in the network, the feature layers, the element lookups
 * and the changes keeper. Nodes and a link are made directly. Point and line features make their
 * own network elements from a geometry. Features created empty get elements attached on a node, at
 * a fraction along a link, or over a span of a link. The whole test runs inside one EditedModel
 * that try-with-resources closes, so nothing carries over from other tests.
 */
package oracle.spatial.network.nfe.model;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.spatial.network.lod.FeatureElement.FeatureElementType;
import oracle.spatial.network.nfe.model.edit.NFEChangesKeeper;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENode;

import org.junit.jupiter.api.Test;

/**
 * Building the network and features through the manipulator: nodes and links, point, stand-alone
 * point and line features, and feature elements on a node, on a link and along a link.
 */
public class BuildNetworkAndFeaturesTest {

	@Test
	public void buildsNetworkAndFeatures() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEManipulator man = m.model.getManipulator();
			NFENetwork network = m.model.getNetwork();
			NFENode n1 = man.createNode(new double[] {1, 1});
			NFENode n2 = man.createNode(point(3, 1));
			NFELink link = man.createLink(n1, n2);
			// The link runs straight between the two node points, start node first: (1,1) to (3,1)
			// gives the ordinates 1,1,3,1.
			assertArrayEquals(new double[] {1, 1, 3, 1}, link.getGeometry().getOrdinatesArray());
			// createLink(n1, n2) makes n1 the start, so the link is an out-link of n1 and an
			// in-link of n2.
			assertTrue(n1.getOutLinks().contains(link) && n2.getInLinks().contains(link));

			NFEFeature valve = man.createPointFeature(m.valve, point(5, 5), false, 0);
			// A stand-alone point feature uses the VALVE class, but the checks below show that the
			// VALVES layer does not list it.
			NFEFeature loose = man.createStandalonePointFeature(m.valve, point(6, 6));
			NFEFeature pipe = man.createLineFeature(m.pipe, line(0, 0, 2, 2, 4, 0), false, 0);
			NFEFeature onNode = man.createFeature(m.valve);
			// The element is built against the feature's layer id and becomes part of the feature
			// through addFeatureElement.
			onNode.addFeatureElement(man.createPONFeatureElement(n1, onNode.getFeatureLayer().getId(), 0));
			NFEFeature onLink = man.createFeature(m.valve);
			// The fraction 0.5 places the point halfway along the link; the resulting element has
			// the type POINT_ON_LINK.
			onLink.addFeatureElement(man.createPOLFeatureElement(link, 0.5, onLink.getFeatureLayer().getId(), 0));
			NFEFeature along = man.createFeature(m.pipe);
			// Start 0 and end 1 span the whole link.
			along.addFeatureElement(man.createLineFeatureElement(link, 0, 1, along.getFeatureLayer().getId(), 0));

			NFEFeatureLayer valves = m.model.getFeatureLayer("VALVES");
			// Sets are compared because the order of getFeatures is not checked; the plain point
			// feature and both features built on network elements are in the layer.
			assertEquals(set(valve, onNode, onLink), new HashSet<NFEFeature>(valves.getFeatures()));
			assertFalse(valves.containsFeature(loose));
			assertEquals(set(pipe, along), new HashSet<NFEFeature>(m.model.getFeatureLayer("PIPES").getFeatures()));
			NFEFeatureElement pipeElem = pipe.getFeatureElements().get(0);
			assertEquals(FeatureElementType.LINE, pipeElem.getType());
			// The link made for a line feature keeps all three vertices of the drawn line.
			assertArrayEquals(new double[] {0, 0, 2, 2, 4, 0},
					pipeElem.getNetworkElement().getGeometry().getOrdinatesArray());
			assertEquals(FeatureElementType.POINT_ON_LINK, onLink.getFeatureElements().get(0).getType());
			// The link carries both the point-on-link element and the along-link element.
			assertEquals(set(onLink.getFeatureElements().get(0), along.getFeatureElements().get(0)),
					new HashSet<NFEFeatureElement>(m.model.getFeatureElementsOnNetworkElement(link)));
			assertSame(onNode, m.model.getFeaturesOnNetworkElement(n1).iterator().next());

			// nodes of both point features, of the pipe and the two made first; ids from the sequences
			assertEquals(6, network.getNodes().size());
			// Two links: the one from createLink and the one under the pipe.
			assertEquals(2, network.getLinks().size());
			Set<Long> nodeIds = new HashSet<Long>();
			for (NFENode node : network.getNodes()) {
				nodeIds.add(node.getId());
			}
			assertEquals(6, nodeIds.size());
			// Six distinct ids in the set show that no two nodes share an id, and none of them is
			// 0.
			assertFalse(nodeIds.contains(0L));

			NFEChangesKeeper changes = m.model.getEditionManager().getChangesKeeper();
			assertTrue(m.model.getEditionManager().canSave());
			// The model started empty, so every node and link now in the network must also be
			// listed as new in the changes keeper.
			assertEquals(new HashSet<NFENode>(network.getNodes()), new HashSet<NFENode>(changes.getNewNodes()));
			assertEquals(new HashSet<NFELink>(network.getLinks()), new HashSet<NFELink>(changes.getNewLinks()));
			// loose is absent from the new features, just as it is absent from the VALVES layer.
			assertEquals(set(valve, pipe, onNode, onLink, along), new HashSet<NFEFeature>(changes.getNewFeatures()));
			for (NFEFeature feature : Arrays.asList(valve, pipe, onNode, onLink, along)) {
				// containsAll, not equality, is used: every element of each listed feature must be
				// among the new feature elements.
				assertTrue(changes.getNewFeatureElements().containsAll(feature.getFeatureElements()));
			}
		}
	}

	/**
	 * Collects the arguments into a HashSet, so duplicates collapse: set(x, x) has one member. The
	 * other tests reuse it for order-free comparisons.
	 */
	@SafeVarargs
	static <T> Set<T> set(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}
}
