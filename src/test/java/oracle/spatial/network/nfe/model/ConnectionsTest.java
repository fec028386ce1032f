/*
 * Exercises the connection manager on a pipe from (0,0) to (4,0), with one valve just off its
 * middle and one at its end. Connecting the middle valve through a descriptor splits the pipe
 * element in two and puts the valve's node on the split point. The map that connect returns gives
 * the new tail element under the original element's key. The end valve is then connected at the
 * last point, which replaces the tail's old end node. Last, the middle valve is disconnected and
 * the two halves are merged back.
 */
package oracle.spatial.network.nfe.model;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Map;

import oracle.spatial.network.nfe.model.edit.NFEConnectableEdge;
import oracle.spatial.network.nfe.model.edit.NFEConnectionDescriptor;
import oracle.spatial.network.nfe.model.edit.NFEConnectionManager;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetwork;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionLocation;

import org.junit.jupiter.api.Test;

/**
 * Connecting a point in the middle of a line (the line is split) and at its end, counting the
 * connections, disconnecting, and merging the split line back.
 */
public class ConnectionsTest {

	@Test
	public void connectsDisconnectsAndMerges() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEManipulator man = m.model.getManipulator();
			NFEConnectionManager connections = man.getConnectionManager();
			NFENetwork network = m.model.getNetwork();
			NFEFeature pipe = man.createLineFeature(m.pipe, line(0, 0, 4, 0), false, 0);
			NFEFeatureElement pipeElem = pipe.getFeatureElements().get(0);
			// The valve sits 0.001 above the line, inside the 0.01 tolerance set on the
			// descriptor.
			NFEFeatureElement valve = man.createPointFeature(m.valve, point(2, 0.001), false, 0).getFeatureElements().get(0);
			NFEFeatureElement tail = man.createPointFeature(m.valve, point(4, 0), false, 0).getFeatureElements().get(0);
			// Kept so the test can check that connecting at the end removes this node from the
			// network.
			NFENode oldEnd = ((NFELink) pipeElem.getNetworkElement()).getEndNode();

			NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement> desc =
					new NFEConnectionDescriptor<NFEFeatureElement, NFEFeatureElement>();
			desc.setConnectableVertex(valve);
			// The valve's node ends up at this connection point, (2,0), not at its drawn (2,
			// 0.001).
			desc.setConnectionSpatilPoint(new Point2D.Double(2, 0));
			desc.setTolerance(0.01);
			desc.addConnectableEdge(new NFEConnectableEdge<NFEFeatureElement>(pipeElem, new Point2D.Double(2, 0),
					IntersectionLocation.MID_POINT));
			Map<String, NFEFeatureElement> split = connections.connect(desc);
			// pipeElem keeps the first half, and the map holds the second half under pipeElem's
			// key.
			NFEFeatureElement pipeTail = split.get(pipeElem.getKey());
			assertEquals(2, pipe.getFeatureElements().size());
			assertArrayEquals(new double[] {2, 0}, valve.getNetworkElement().getGeometry().getPoint());
			assertArrayEquals(new double[] {0, 0, 2, 0}, pipeElem.getNetworkElement().getGeometry().getOrdinatesArray());
			assertArrayEquals(new double[] {2, 0, 4, 0}, pipeTail.getNetworkElement().getGeometry().getOrdinatesArray());
			// After the split, the valve has one incoming connection, from the first half, and one
			// outgoing connection, to the tail.
			assertEquals(1, connections.getInConnectionsCount(valve));
			assertEquals(1, connections.getOutConnectionsCount(valve));
			assertTrue(connections.inConnectionExists(valve, pipeElem) && connections.outConnectionExists(valve, pipeTail));

			// Connecting at LAST_POINT returns null. The tail's end node becomes the valve's node,
			// and the old end node leaves the network.
			assertNull(connections.connect(tail, new NFEConnectableEdge<NFEFeatureElement>(pipeTail,
					new Point2D.Double(4, 0), IntersectionLocation.LAST_POINT), 0.01));
			assertSame(tail.getNetworkElement(), ((NFELink) pipeTail.getNetworkElement()).getEndNode());
			assertNull(network.getNode(oldEnd.getId()));
			assertEquals(1, connections.getInConnectionsCount(tail));

			// The cast picks the collection overload of disconnect; with null, the valve's in and
			// out counts both fall to zero.
			assertTrue(connections.disconnect(valve, (Collection<NFEFeatureElement>) null, false));
			assertEquals(0, connections.getInConnectionsCount(valve));
			assertEquals(0, connections.getOutConnectionsCount(valve));
			// merge returns the first element, which takes back the whole geometry and the tail
			// valve's node as its end node.
			assertSame(pipeElem, connections.merge(pipeElem, pipeTail));
			assertEquals(1, pipe.getFeatureElements().size());
			assertArrayEquals(new double[] {0, 0, 2, 0, 4, 0}, pipeElem.getNetworkElement().getGeometry().getOrdinatesArray());
			assertSame(tail.getNetworkElement(), ((NFELink) pipeElem.getNetworkElement()).getEndNode());
			assertEquals(1, network.getLinks().size());
			assertEquals(3, network.getNodes().size());
		}
	}
}
