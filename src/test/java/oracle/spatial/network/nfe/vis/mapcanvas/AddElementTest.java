/*
 * Drives the example editor through its tool bar and canvas to add a second element to two
 * existing features. It then checks the element's type and position in the model, and waits for
 * the canvas to repaint it. The valve is selected and given a point on the node clicked. The pipe
 * is selected and given a line between two clicks on a link. Each step leaves its tool active for
 * the clicks that follow.
 */
package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import oracle.spatial.network.lod.FeatureElement.FeatureElementType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;

import org.junit.jupiter.api.Test;

/**
 * Adding an element to the feature selected with the add element tool: a valve gets a second
 * point on a node, and a pipe a line along part of a link.
 */
public class AddElementTest {

	@Test
	public void addsPointOnNodeAndLineOnLinkToSelectedFeature() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			// The feature is fetched before editing and kept, so the later size checks read the
			// same object after the tool has changed it.
			NFEFeature valve = e.featuresAt("VALVES", 10.005, 50.004).iterator().next();
			e.press("Select features");
			e.click(e.at(10.005, 50.004));
			e.press("Add element");
			e.click(e.at(10.008, 50.002));
			// The new element is appended after the feature's original one, which is why it is
			// read at index one.
			assertEquals(2, valve.getFeatureElements().size());
			NFEFeatureElement onNode = valve.getFeatureElements().get(1);
			assertEquals(FeatureElementType.POINT_ON_NODE, onNode.getType());
			assertEquals(10.008, onNode.getNetworkElement().getGeometry().getPoint()[0], 1e-9);
			// The map repaints on its own threads, so the green mark is polled for up to ten
			// seconds rather than checked at once.
			ExampleEditor.waitFor(() -> e.drawn(10.008, 50.002, Color.green));

			NFEFeature pipe = e.featuresAt("PIPES", 10.010, 50.004).iterator().next();
			e.press("Select features");
			e.click(e.at(10.010, 50.004));
			e.press("Add element");
			// Two clicks on the same link give the line's two ends.
			e.click(e.at(10.004, 50.002));
			e.click(e.at(10.006, 50.002));
			assertEquals(2, pipe.getFeatureElements().size());
			NFEFeatureElement onLink = pipe.getFeatureElements().get(1);
			assertEquals(FeatureElementType.LINE, onLink.getType());
			// Min and max are used so that it does not matter which end the element records as its
			// start; the clicks should fall about a third and two thirds along the link.
			assertEquals(1 / 3.0, Math.min(onLink.getStartPercentage(), onLink.getEndPercentage()), 0.01);
			assertEquals(2 / 3.0, Math.max(onLink.getStartPercentage(), onLink.getEndPercentage()), 0.01);
			// The point midway between the two clicks must now find the pipe, so the new line is
			// indexed spatially as well as attached.
			assertEquals(e.featuresAt("PIPES", 10.005, 50.002).iterator().next(), pipe);
			ExampleEditor.waitFor(() -> e.drawn(10.005, 50.002, Color.blue));
		}
	}
}
