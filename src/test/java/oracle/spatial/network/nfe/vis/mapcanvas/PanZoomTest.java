package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/**
 * Panning and zooming: the wheel zooms about the pointer, a drag pans, the navigation buttons pan
 * (dial) and zoom in and out, and the zoom box shows the box drawn; the map is drawn anew.
 */
public class PanZoomTest {

	@Test
	public void wheelDragButtonsAndZoomBox() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			Rectangle2D window = e.canvas.getMapRegion().getDataWindow();
			double width = window.getWidth();

			Point corner = e.at(10.010, 50.000);
			// One notch away from the user zooms in to two thirds of the width and keeps the
			// pointed-at point under the pointer.
			e.wheel(corner, -1);
			assertEquals(width * 2 / 3, e.canvas.getMapRegion().getDataWindow().getWidth(), width / 1000);
			assertTrue(e.at(10.010, 50.000).distance(corner) < 2, "the corner stays under the pointer");
			// One notch the other way brings back the original width.
			e.wheel(corner, 1);
			assertEquals(width, e.canvas.getMapRegion().getDataWindow().getWidth(), width / 1000);

			// A drag pans by the pointer's movement, so the map point follows the pointer.
			e.drag(corner, new Point(corner.x - 300, corner.y - 200), true);
			assertTrue(e.at(10.010, 50.000).distance(corner.x - 300, corner.y - 200) < 2);
			ExampleEditor.waitFor(() -> e.drawn(10.010, 50.004, Color.blue));

			Point before = e.at(10.010, 50.000);
			e.click(new Point(46, 31)); // the east side of the dial
			// The east button moves the map 100 pixels left.
			assertEquals(new Point(before.x - 100, before.y), e.at(10.010, 50.000));
			e.click(new Point(21, 86)); // zoom in
			assertEquals(width * 2 / 3, e.canvas.getMapRegion().getDataWindow().getWidth(), width / 1000);
			e.click(new Point(21, 107)); // zoom out
			assertEquals(width, e.canvas.getMapRegion().getDataWindow().getWidth(), width / 1000);

			e.click(new Point(21, 65)); // zoom box, then the box around the standalone valve
			Point valve = e.at(10.005, 50.004);
			// A 160x120 box has the canvas's 800:600 shape, so the new window is 160/800 of the
			// old width.
			e.drag(new Point(valve.x - 80, valve.y - 60), new Point(valve.x + 80, valve.y + 60), true);
			assertEquals(width * 160 / 800, e.canvas.getMapRegion().getDataWindow().getWidth(), width / 100);
			// The box's centre moves to the canvas centre, (400, 300).
			assertTrue(e.at(10.005, 50.004).distance(400, 300) < 3, "the box is centred");
			ExampleEditor.waitFor(() -> e.drawn(10.005, 50.004, Color.green));
		}
	}
}
