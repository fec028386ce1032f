package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;

import org.junit.jupiter.api.Test;

/**
 * Moving with the manipulate tool. In the example's model, whose network is made from its features,
 * dragging the selected valve moves its node and the end of the pipe on it, and Escape during a drag
 * leaves them where they were. In a model over the example's network, dragging a hydrant moves it
 * along its link, as one undo step.
 */
public class MoveTest {

	@Test
	public void movesNodeOrFeatureElementAndEscapeCancels() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			NFENode node = (NFENode)e.featuresAt("VALVES", 10.000, 50.008).iterator().next().getFeatureElements().get(0)
					.getNetworkElement();
			// The pipe that ends at the valve's node; its end moves with the node.
			NFELink link = node.getInLinks().iterator().next();
			e.press("Move");
			// The click selects the valve before it is dragged.
			e.click(e.at(10.000, 50.008));
			e.drag(e.at(10.000, 50.008), e.at(10.001, 50.007), true);
			assertArrayEquals(new double[] {10.001, 50.007}, node.getGeometry().getPoint(), 0.00002);
			// Only the link's end on the node moves; its start at 10.010 stays.
			assertArrayEquals(new double[] {10.010, 50.008, 10.001, 50.007}, link.getGeometry().getOrdinatesArray(), 0.00002);
			ExampleEditor.waitFor(() -> e.drawn(10.001, 50.007, Color.green));

			// Drag without releasing, press Escape, then release: the node must stay where the
			// first drag left it.
			e.drag(e.at(10.001, 50.007), e.at(10.002, 50.0065), false);
			e.key(KeyEvent.VK_ESCAPE);
			e.release(e.at(10.002, 50.0065));
			assertArrayEquals(new double[] {10.001, 50.007}, node.getGeometry().getPoint(), 0.00002);

			// a hydrant at the middle of the bare link, in a model over the example's network
			NFEModelIOService service = e.db.getProvider().getModelService();
			NFEModel overlay = service.createOverExistingNetworkModel("Overlay", "EXAMPLE");
			// The new model becomes the provider's model, so the layer and class below are created
			// in it.
			e.db.getProvider().setModel(overlay);
			NFEFeatureLayer hydrants = service.createFeatureLayer("HYDRANTS", "HYD_FT", "HYD_REL", "HYD_HIER", null, 0, 0);
			NFEFeatureClass hydrant = overlay.getModelObjectFactory().createFeatureClass();
			hydrant.setName("HYDRANT");
			hydrant.setShape(NFEFeatureShape.POINT);
			hydrant.setStyle(new StyleMarker((MarkerStyleModel)StyleModelUtils.getDefaultMarkerStyle()));
			hydrants.addFeatureClass(hydrant);
			service.persistFeatureClass(hydrant);
			// Opened anew so the editor loads the layer and class persisted above.
			try (ExampleEditor o = e.open("OVERLAY")) {
				// The link under this point, with no feature of the new model on it yet.
				NFELink bare = (NFELink)o.model.getSpatialModel().getNetworkElements(new Point2D.Double(10.005, 50.002),
						0.00001).iterator().next();
				NFEFeatureLayer layer = o.model.getFeatureLayer("HYDRANTS");
				o.model.getManipulator().createFeature(layer.getFeatureClasses().iterator().next())
						.addFeatureElement(o.model.getManipulator().createPOLFeatureElement(bare, 0.5, layer.getId(), 0));
				NFEFeatureElement element = layer.getFeatures().iterator().next().getFeatureElements().get(0);
				o.press("Move");
				o.click(o.at(10.005, 50.002));
				o.drag(o.at(10.005, 50.002), o.at(10.006, 50.002), true);
				// 4/6 is 0.5 plus a sixth, so the test takes the drag of 0.001 as a sixth of the
				// link.
				assertEquals(4 / 6.0, element.getStartPercentage(), 0.01);
				o.press("Undo");
				assertEquals(0.5, element.getStartPercentage(), 0.001);
				// A single undo leaves nothing to undo, so the whole drag was one step.
				assertFalse(o.canvas.getUndoManager().canUndo(), "one undo step for one drag");
			}
		}
	}
}
