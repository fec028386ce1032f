package oracle.spatial.network.nfe.vis.mapcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.Collections;

import oracle.spatial.network.nfe.beans.AnalysisCost;
import oracle.spatial.network.nfe.beans.NFEShortestPath;
import oracle.spatial.network.nfe.io.service.NFEAnalysisIOService;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.util.PathUtil;

import org.junit.jupiter.api.Test;

/**
 * Paths: once the analysis service has saved the shortest path between the valves at the ends of
 * the two pipes, the editor opened on the model draws it over them, in the path's colour.
 */
public class PathTest {

	@Test
	public void drawsSavedPath() throws Exception {
		try (ExampleEditor e = new ExampleEditor()) {
			NFEShortestPath params = new NFEShortestPath();
			params.setAnalysisCost(new AnalysisCost());
			params.setReverseDirection(false);
			// The valves at the far ends of the two pipes.
			params.setNFEStartFeature(e.featuresAt("VALVES", 10.000, 50.000).iterator().next());
			params.setNFEEndFeature(e.featuresAt("VALVES", 10.000, 50.008).iterator().next());
			NFEAnalysisIOService analysis = e.db.getProvider().getAnalysisService();
			NFEFeature path = analysis.runShortestPath(params, false, null, null);
			// Saving stores the path, so a freshly loaded editor shows it as one path layer.
			analysis.savePaths(Collections.singletonList(path));

			try (ExampleEditor reopened = e.open("EXAMPLE")) {
				assertEquals(1, reopened.canvas.getLayerManager().filterSetByTags(
						new String[] {NFEMapCanvasConstants.TAG_PATH_LAYER}).size());
				String style = PathUtil.getPathColors().get(path.getAttribute("PATH_COLOR"));
				// Takes the seven characters after "fill:", a # and six hex digits, which
				// Color.decode reads.
				Color color = Color.decode(style.substring(style.indexOf("fill:") + 5, style.indexOf("fill:") + 12));
				// Both pipes are checked, so the path is drawn over each of them.
				ExampleEditor.waitFor(() -> reopened.drawn(10.010, 50.004, color) && reopened.drawn(10.005, 50.008, color));
			}
		}
	}
}
