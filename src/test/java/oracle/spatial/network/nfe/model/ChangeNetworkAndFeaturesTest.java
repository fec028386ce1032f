/*
 * Edits a model that holds a pipe line feature and a valve on the pipe's start node, checking the
 * effect of each manipulator call. The valve element is moved between nodes and onto the link, and
 * the pipe element is moved to another link and back. Node and link geometries are then changed,
 * and the test checks that link vertices and end nodes stay consistent. Finally it reverses the
 * link, sets active and bidirected on the pipe, reclassifies the valve, and removes an element and
 * a feature, checking which network elements remain.
 */
package oracle.spatial.network.nfe.model;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.FeatureElement.FeatureElementType;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;

import org.junit.jupiter.api.Test;

/**
 * Changing what was built: moving feature elements, node and link geometries (the other ends
 * follow), reversing a link, active and bidirected features, another class, and removals that take
 * the dangling network elements with them; a node that links still use is not removed.
 */
public class ChangeNetworkAndFeaturesTest {

	@Test
	public void changesNetworkAndFeatures() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEManipulator man = m.model.getManipulator();
			NFENetwork network = m.model.getNetwork();
			NFEFeature pipe = man.createLineFeature(m.pipe, line(0, 0, 2, 1, 4, 0), false, 0);
			NFEFeatureElement pipeElem = pipe.getFeatureElements().get(0);
			// The link made for the line feature carries its first element; the link's end nodes
			// sit at the drawn line's first and last vertices.
			NFELink link = (NFELink) pipeElem.getNetworkElement();
			NFENode start = link.getStartNode();
			NFENode end = link.getEndNode();
			NFEFeature valve = man.createFeature(m.valve);
			valve.addFeatureElement(man.createPONFeatureElement(start, valve.getFeatureLayer().getId(), 0));

			// The test keeps using the returned element; once the valve leaves start, start
			// carries no elements.
			NFEFeatureElement onEnd = man.moveFeatureElementToNetworkElement(valve.getFeatureElements().get(0), end, 0);
			assertSame(end, onEnd.getNetworkElement());
			assertEquals(0, m.model.getFeatureElementsCount(start));
			NFEFeatureElement onLink = man.moveFeatureElementToNetworkElement(onEnd, link, 0.25);
			assertEquals(FeatureElementType.POINT_ON_LINK, onLink.getType());
			// Moving onto a link at 0.25 turns the point-on-node element into a POINT_ON_LINK
			// element a quarter of the way along, and the feature still has exactly one element.
			assertEquals(0.25, onLink.getStartPercentage());
			assertEquals(1, valve.getFeatureElements().size());
			NFELink other = man.createLink(man.createNode(point(0, 5)), man.createNode(point(4, 5)));
			NFEFeatureElement moved = man.moveFeatureElementToNetworkElement(pipeElem, other, 0);
			assertSame(other, moved.getNetworkElement());
			// Moving a line element onto a node returns null; the next call still moves moved back
			// to the original link.
			assertNull(man.moveFeatureElementToNetworkElement(moved, start, 0));
			man.moveFeatureElementToNetworkElement(moved, link, 0);
			assertSame(link, pipe.getFeatureElements().get(0).getNetworkElement());

			// a node moved as the network layer moves it, then one alone: the link ends follow
			man.setNetworkElementsGeometries(new NFENetworkElement[] {start}, new JGeometry[] {point(0, 1)}, false, 0.01);
			man.setNetworkElementGeometry(end, point(4, 1));
			// Moving both end nodes rewrites only the end vertices, (0,0) to (0,1) and (4,0) to
			// (4,1), while the middle vertex (2,1) is kept: 0,1,2,1,4,1.
			assertArrayEquals(new double[] {0, 1, 2, 1, 4, 1}, link.getGeometry().getOrdinatesArray());
			man.setNetworkElementGeometry(link, line(0, 2, 2, 2, 4, 2));
			// Setting the link geometry works the other way: the end nodes move to its new first
			// and last vertices, (0,2) and (4,2).
			assertArrayEquals(new double[] {0, 2}, start.getGeometry().getPoint());
			assertArrayEquals(new double[] {4, 2}, end.getGeometry().getPoint());

			man.reverseLinkDirection(link);
			assertSame(end, link.getStartNode());
			assertSame(start, link.getEndNode());
			// Reversing swaps the start and end nodes and also reverses the vertex order.
			assertArrayEquals(new double[] {4, 2, 2, 2, 0, 2}, link.getGeometry().getOrdinatesArray());

			man.setFeatureActive(pipe, false);
			man.setFeatureBidirected(pipe, true);
			// The flags are set on the feature but read from its link, so they carry through to
			// the network element.
			assertFalse(link.isActive());
			assertTrue(link.isBidirected());
			// The new class goes into the VALVES layer with -1 as its max in-connections, the same
			// value PIPE is given.
			NFEFeatureClass hydrant = EditedModel.persistClass(m.model, m.valve.getFeatureLayer(), "HYDRANT",
					NFEFeatureShape.POINT, -1);
			man.applyFeatureClass(valve, hydrant);
			assertSame(hydrant, valve.getFeatureClass());

			assertTrue(man.removeFeatureElement(onLink));
			// Removing the valve's only element leaves the feature with none.
			assertTrue(valve.getFeatureElements().isEmpty());
			assertTrue(man.removeFeature(pipe));
			assertFalse(m.model.getFeatureLayer("PIPES").containsFeature(pipe));
			// Removing the pipe takes its link and both of its end nodes with it; only other and
			// its two nodes remain, as the counts below show.
			assertNull(network.getLink(link.getId()));
			assertNull(network.getNode(start.getId()));
			assertNull(network.getNode(end.getId()));
			assertEquals(1, network.getLinks().size());
			assertEquals(2, network.getNodes().size());
			// a node with only out-links is refused, as one with in-links
			assertThrows(IllegalStateException.class, () -> network.removeNode(other.getStartNode().getId()));
			// After the refused removal, the network still holds the same node object.
			assertSame(other.getStartNode(), network.getNode(other.getStartNode().getId()));
		}
	}
}
