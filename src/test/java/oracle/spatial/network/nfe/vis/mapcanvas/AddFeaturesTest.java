/*
 * Places new features with the add feature tool and checks their class and geometry in the model.
 * It also checks that they are painted in their layer's colour. The feature class chosen in the
 * combo box stays selected, so the second feature needs no fresh press of the tool. A point class
 * takes one click and a line class takes two. The second test checks that a pending first click is
 * dropped when the tools are switched.
 */
package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import oracle.spatial.network.nfe.model.feature.NFEFeature;

import org.junit.jupiter.api.Test;

/**
 * Adding features with the add feature tool: a point feature of the class chosen with one click, a
 * line feature with two.
 */
public class AddFeaturesTest {

	@Test
	public void addsPointAndLineFeatureOfChosenClass() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			e.press("Add feature");
			e.choose("VALVE");
			e.click(e.at(10.007, 50.006));
			// The new valve is found through the spatial index at its click point, which proves
			// that it was both created and indexed.
			NFEFeature valve = e.featuresAt("VALVES", 10.007, 50.006).iterator().next();
			assertEquals("VALVE", valve.getFeatureClass().getName());
			ExampleEditor.waitFor(() -> e.drawn(10.007, 50.006, Color.green));

			e.choose("PIPE");
			e.click(e.at(10.002, 50.006));
			e.click(e.at(10.006, 50.007));
			// The pipe is looked up at the midpoint of its two clicks, a point that only the new
			// line covers.
			NFEFeature pipe = e.featuresAt("PIPES", 10.004, 50.0065).iterator().next();
			assertEquals("PIPE", pipe.getFeatureClass().getName());
			double[] line = pipe.getFeatureElements().get(0).getNetworkElement().getGeometry().getOrdinatesArray();
			// The tolerance allows for screen points being rounded to whole pixels when clicks are
			// converted from map coordinates.
			assertArrayEquals(new double[] {10.002, 50.006, 10.006, 50.007}, line, 0.00002);
			ExampleEditor.waitFor(() -> e.drawn(10.004, 50.0065, Color.blue));
		}
	}

	@Test
	public void lineStartedThenToolsSwitchedStartsAnew() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			e.press("Add feature");
			e.choose("PIPE");
			// This first pipe click starts a line that the tool switch below must discard.
			e.click(e.at(10.007, 50.006));
			e.press("Select features");
			e.press("Add feature");
			e.click(e.at(10.002, 50.006));
			e.click(e.at(10.006, 50.007));
			NFEFeature pipe = e.featuresAt("PIPES", 10.004, 50.0065).iterator().next();
			double[] line = pipe.getFeatureElements().get(0).getNetworkElement().getGeometry().getOrdinatesArray();
			// Had the pending click survived the switch, the ordinates would begin at 10.007
			// rather than 10.002.
			assertArrayEquals(new double[] {10.002, 50.006, 10.006, 50.007}, line, 0.00002);
		}
	}
}
