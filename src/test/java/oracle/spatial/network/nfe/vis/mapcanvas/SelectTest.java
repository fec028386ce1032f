/*
 * Exercises the selection tools on the example's map and checks each renderer's selection. The
 * covered cases are hovering, clicking features, feature elements and network elements, and box
 * selection. Escape clears the selection and Delete removes the selected features from the model.
 * The steps share one editor, so each depends on the tool pressed just before it. The second test
 * checks that a click exactly on a link's first node picks the node.
 */
package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;

import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.spatial.NFEFeatureElementGeoObject;
import oracle.spatial.network.nfe.model.spatial.NFENetworkElementGeoObject;
import oracle.spatial.network.nfe.vis.mapcanvas.render.NFEFeatureLayerRenderer;

import org.junit.jupiter.api.Test;

/**
 * Selecting: the hovered feature is highlighted; a click selects a feature, a feature element or a
 * network element; a box selects the features inside it; Escape clears the selection and Delete
 * removes the features selected.
 */
public class SelectTest {

	@Test
	public void hoverClickBoxEscapeDelete() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			NFEFeatureLayerRenderer valves = e.renderer("VALVES");
			NFEFeatureLayerRenderer pipes = e.renderer("PIPES");
			NFEFeature standalone = e.featuresAt("VALVES", 10.005, 50.004).iterator().next();

			e.press("Select features");
			// Before the pointer moves there, the standalone valve must not be highlighted, so the
			// later yellow comes from hovering.
			assertFalse(e.drawn(10.005, 50.004, Color.yellow));
			e.move(e.at(10.005, 50.004));
			assertTrue(e.drawn(10.005, 50.004, Color.yellow), "hovered");
			e.click(e.at(10.010, 50.004));
			// The selection is compared as a set, so the renderer's ordering does not matter.
			assertEquals(e.featuresAt("PIPES", 10.010, 50.004), new HashSet<>(pipes.getSelectedFeatures()));
			e.key(KeyEvent.VK_ESCAPE);
			assertEquals(0, pipes.numSelected());

			e.press("Select elements");
			e.click(e.at(10.000, 50.008));
			assertEquals(1, valves.numSelected());
			// The select elements tool stores feature element geo objects, so the cast reaches the
			// node behind the selected valve.
			NFENetworkElement node = ((NFEFeatureElementGeoObject)valves.getSelection().get(0)).getFeatureElement().getNetworkElement();
			assertEquals(10.000, node.getGeometry().getPoint()[0], 1e-9);

			e.press("Select network");
			e.click(e.at(10.005, 50.002));
			assertTrue(((NFENetworkElementGeoObject)e.network().getSelection().get(0)).isLink());

			e.press("Box select");
			Point valve = e.at(10.005, 50.004);
			// A 40-pixel square centred on the standalone valve is meant to enclose only that
			// feature.
			e.drag(new Point(valve.x - 20, valve.y - 20), new Point(valve.x + 20, valve.y + 20), true);
			assertEquals(new ArrayList<>(e.featuresAt("VALVES", 10.005, 50.004)), valves.getSelectedFeatures());
			e.key(KeyEvent.VK_DELETE);
			// Deletion is checked both in the layer's feature list and in the spatial index below.
			assertFalse(e.model.getFeatureLayer("VALVES").getFeatures().contains(standalone));
			assertTrue(e.featuresAt("VALVES", 10.005, 50.004).isEmpty());
		}
	}

	@Test
	public void clickOnNodeAtEndOfHorizontalLinkSelectsNode() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			// the node or the link was taken at random: eight bare horizontal links, a click on each first node
			NFEManipulator m = e.model.getManipulator();
			for (int i = 0; i < 8; i++) {
				// Link i spans 10.001+0.001i to 10.0015+0.001i, so each link is 0.0005 long and
				// separated from the next by a gap of the same width.
				m.createLink(m.createNode(new double[] {10.001 + i * 0.001, 50.006}),
						m.createNode(new double[] {10.0015 + i * 0.001, 50.006}));
			}
			e.press("Select network");
			for (int i = 0; i < 8; i++) {
				// The click lands where a node and the end of its link overlap, and it must
				// resolve to the node each time.
				e.click(e.at(10.001 + i * 0.001, 50.006));
				assertTrue(((NFENetworkElementGeoObject)e.network().getSelection().get(0)).isNode());
			}
		}
	}
}
