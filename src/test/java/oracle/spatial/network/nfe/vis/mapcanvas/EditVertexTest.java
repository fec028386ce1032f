/*
 * Uses the edit vertex tool to insert a vertex into a link, then checks the link's ordinates. The
 * first click picks the pipe's link, and the second click, on that link, adds the vertex where it
 * falls. The second test presses the selection tools before doing the same edit. It then moves a
 * node, to show that switching tools leaves both edits working.
 */
package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;

import org.junit.jupiter.api.Test;

/**
 * Editing the vertices of a link with the edit vertex tool: a click selects the pipe on the link,
 * a click on the link then adds a vertex there.
 */
public class EditVertexTest {

	@Test
	public void addsVertexToLinkOfSelectedElement() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			// The link is taken before editing and read again afterwards, so the assertion sees
			// the geometry the tool changed.
			NFENetworkElement link = e.featuresAt("PIPES", 10.005, 50.008).iterator().next().getFeatureElements().get(0)
					.getNetworkElement();
			e.press("Edit vertex");
			e.click(e.at(10.005, 50.008));
			e.click(e.at(10.004, 50.008));
			// The link runs from 10.010 to 10.000, and the vertex is expected between its two ends
			// at the clicked point.
			assertArrayEquals(new double[] {10.010, 50.008, 10.004, 50.008, 10.000, 50.008},
					link.getGeometry().getOrdinatesArray(), 0.00002);
		}
	}

	@Test
	public void editVertexAndMoveWorkAfterSelectElements() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			NFENetworkElement link = e.featuresAt("PIPES", 10.005, 50.008).iterator().next().getFeatureElements().get(0)
					.getNetworkElement();
			NFENode node = (NFENode)e.featuresAt("VALVES", 10.000, 50.008).iterator().next().getFeatureElements().get(0)
					.getNetworkElement();
			e.press("Select elements");
			e.press("Select features");
			e.press("Edit vertex");
			e.click(e.at(10.005, 50.008));
			e.click(e.at(10.004, 50.008));
			assertArrayEquals(new double[] {10.010, 50.008, 10.004, 50.008, 10.000, 50.008},
					link.getGeometry().getOrdinatesArray(), 0.00002);
			e.press("Move");
			e.click(e.at(10.000, 50.008));
			// The node must be selected by the click before it, because the drag moves what is
			// selected.
			e.drag(e.at(10.000, 50.008), e.at(10.001, 50.007), true);
			assertArrayEquals(new double[] {10.001, 50.007}, node.getGeometry().getPoint(), 0.00002);
		}
	}
}
