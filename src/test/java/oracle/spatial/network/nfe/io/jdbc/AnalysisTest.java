/*
 * Builds a small water network before each test, saves it, and runs each analysis service call on
 * it. Each check looks at which pipe links a result path follows and at its cost. The expected
 * default costs match the pipe lengths, so A to B takes the detour of 10 over the direct pipe of
 * 20. A custom cost on TOLL instead takes the direct pipe at 3 over the detour's 4. Result paths
 * are features of the model's analysis layer, and saving and deleting them are checked by
 * reloading the model.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.spatial.network.lod.TSP;
import oracle.spatial.network.nfe.beans.AnalysisCost;
import oracle.spatial.network.nfe.beans.AnalysisCustomizedCost;
import oracle.spatial.network.nfe.beans.NFENearestNeighbors;
import oracle.spatial.network.nfe.beans.NFEShortestPath;
import oracle.spatial.network.nfe.beans.NFETsp;
import oracle.spatial.network.nfe.beans.NFEWithinCost;
import oracle.spatial.network.nfe.expression.ExpressionLexicalAnalyzer;
import oracle.spatial.network.nfe.io.service.NFEAnalysisIOService;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.model.EditedModel;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFENode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Network analysis on a saved model: valves A(0,0), B(8,0), C(4,-3) and D(11,4) on their nodes, joined
 * by pipes with a TOLL: a costly direct pipe A-B arching over them (length 20, toll 3), the cheaper
 * detour A-C-B (5 + 5, tolls 2 + 2) and B-D (5, toll 1).
 */
public class AnalysisTest {

	/**
	 * Recreated before each test and closed after it, so every test starts from the same saved
	 * network.
	 */
	private EditedModel m;
	private NFEIOServiceProvider provider;
	private NFEAnalysisIOService analysis;
	/**
	 * The four valve features and the four pipes joining them, each pipe named by its end valves.
	 */
	private NFEFeature a, b, c, d, ab, ac, cb, bd;

	@BeforeEach
	public void saveNetwork() throws Exception {
		m = new EditedModel();
		provider = m.db.getProvider();
		analysis = provider.getAnalysisService();
		NFEFeatureLayer pipes = m.pipe.getFeatureLayer();
		NFEAttributeDescriptor toll = m.model.getModelObjectFactory().createAttributeDescriptor();
		toll.setName("TOLL");
		toll.setType(NFEAttributeType.NUMBER);
		pipes.addAttributeDescriptor(toll);
		// TOLL is added to the pipe layer and persisted before any pipe sets it and before the
		// content is saved.
		provider.getModelService().persistFeatureLayerAttributes(pipes, Collections.singletonList(toll));
		a = valve(0, 0);
		b = valve(8, 0);
		c = valve(4, -3);
		d = valve(11, 4);
		// The direct pipe A-B bends through (0,6) and (8,6), giving 6 + 8 + 6 = 20 with toll 3;
		// the other three pipes are straight 3-4-5 segments of length 5.
		ab = pipe(a, b, 3, 0, 0, 0, 6, 8, 6, 8, 0);
		ac = pipe(a, c, 2, 0, 0, 4, -3);
		cb = pipe(c, b, 2, 4, -3, 8, 0);
		bd = pipe(b, d, 1, 8, 0, 11, 4);
		// One save writes the valves, the pipes and their network elements; every test then works
		// on this saved state.
		provider.getFeatureService().saveModelContent();
	}

	@AfterEach
	public void close() {
		m.close();
	}

	private NFEFeature valve(double x, double y) {
		return m.model.getManipulator().createPointFeature(m.valve, point(x, y), false, 0);
	}

	/**
	 * Creates a pipe with one line element on a new link between the two valves' nodes, drawn
	 * along xy read as x, y pairs, and gives it the toll.
	 */
	private NFEFeature pipe(NFEFeature from, NFEFeature to, double toll, double... xy) {
		NFEManipulator manipulator = m.model.getManipulator();
		NFEFeature pipe = manipulator.createFeature(m.pipe);
		pipe.addFeatureElement(manipulator.createLineFeatureElement(manipulator.createLink(node(from), node(to), line(xy)),
				0, 1, m.pipe.getFeatureLayer().getId(), 0));
		pipe.setAttribute("TOLL", toll);
		return pipe;
	}

	private static NFENode node(NFEFeature valve) {
		// A valve's node is the network element of its first feature element.
		return (NFENode) valve.getFeatureElements().get(0).getNetworkElement();
	}

	/** The ids of the links a path runs along, in order. */
	private static List<Long> links(NFEFeature path) {
		// Collects the network element id of each path element in order, so that paths compare as
		// lists of link ids.
		List<Long> ids = new ArrayList<Long>();
		for (NFEFeatureElement element : path.getFeatureElements()) {
			ids.add(element.getNetworkElement().getId());
		}
		return ids;
	}

	private static List<Long> links(NFEFeature... pipes) {
		// Takes each pipe's first element, its only one here, giving the expected link ids in the
		// order the pipes are passed.
		List<Long> ids = new ArrayList<Long>();
		for (NFEFeature pipe : pipes) {
			ids.add(pipe.getFeatureElements().get(0).getNetworkElement().getId());
		}
		return ids;
	}

	private NFEFeature shortestPath(NFEFeature from, NFEFeature to, AnalysisCost cost) throws Exception {
		NFEShortestPath shortestPath = new NFEShortestPath();
		shortestPath.setNFEStartFeature(from);
		shortestPath.setNFEEndFeature(to);
		// Searches from the start to the end feature, not reversed; the analyzer is handed over
		// for custom cost expressions such as TOLL.
		shortestPath.setReverseDirection(false);
		shortestPath.setAnalysisCost(cost);
		return analysis.runShortestPath(shortestPath, false, new ExpressionLexicalAnalyzer(), null);
	}

	@Test
	public void enablesAnalysis() throws Exception {
		provider.getModelService().enableAnalysisInModel();
		NFEFeatureLayer created = m.model.getAnalysisLayer();
		// The path layer is named after the model's metadata id and has a class of PATH shape.
		assertEquals("PFL$_" + m.model.getMetadata().getId(), created.getName());
		assertEquals(NFEFeatureShape.PATH, created.getFeatureClasses().iterator().next().getShape());

		NFEModel loaded = provider.getModelService().loadModel("WATER");
		provider.setModel(loaded);
		// A freshly loaded model has no analysis layer until analysis is enabled again, which then
		// finds the layer already made: the same id, one class and five attribute descriptors.
		assertNull(loaded.getAnalysisLayer());
		provider.getModelService().enableAnalysisInModel();
		assertEquals(created.getId(), loaded.getAnalysisLayer().getId());
		assertEquals(1, loaded.getAnalysisLayer().getFeatureClasses().size());
		assertEquals(5, loaded.getAnalysisLayer().getAttributeDescriptors().size());
	}

	@Test
	public void shortestPathTakesTheDetour() throws Exception {
		provider.getModelService().enableAnalysisInModel();
		NFEFeature path = shortestPath(a, b, new AnalysisCost());
		// A-C-B costs 5 + 5 = 10 against 20 for the direct pipe; the cost comes back as a string
		// with five decimals.
		assertEquals(links(ac, cb), links(path));
		assertEquals("10.00000", path.getAttribute("COST_VALUE"));
		// The returned path is the very object now held by the model's analysis layer.
		assertSame(path, m.model.getAnalysisLayer().getFeature(path.getId()));
	}

	@Test
	public void findsNearestNeighbours() throws Exception {
		provider.getModelService().enableAnalysisInModel();
		NFENearestNeighbors nearest = new NFENearestNeighbors();
		nearest.setNFEStartFeature(a);
		nearest.setNFEFeatureLayer(m.valve.getFeatureLayer());
		nearest.setNumberOfNeighbors(2);
		nearest.setAnalysisCost(new AnalysisCost());
		List<NFEFeature> paths = analysis.runNearestNeighbors(nearest, false, null, null);
		// From A, C is nearest at 5 and B next at 10 through C; D, at 15, would be third and falls
		// outside the limit of two.
		assertEquals(2, paths.size());
		assertEquals(links(ac), links(paths.get(0)));
		assertEquals("5.00000", paths.get(0).getAttribute("COST_VALUE"));
		assertEquals(links(ac, cb), links(paths.get(1)));
		assertEquals("10.00000", paths.get(1).getAttribute("COST_VALUE"));
	}

	@Test
	public void findsFeaturesWithinCost() throws Exception {
		provider.getModelService().enableAnalysisInModel();
		NFEWithinCost withinCost = new NFEWithinCost();
		withinCost.setNFEStartFeature(a);
		withinCost.setNFEFeatureLayer(m.valve.getFeatureLayer());
		withinCost.setCostRange(12);
		withinCost.setAnalysisCost(new AnalysisCost());
		List<NFEFeature> paths = analysis.runWithinCost(withinCost, false, null, null);
		// Within 12 of A lie C at 5 and B at 10; D, at 5 + 5 + 5 = 15, is beyond the range.
		assertEquals(2, paths.size());
		assertEquals(links(ac), links(paths.get(0)));
		assertEquals(links(ac, cb), links(paths.get(1)));
	}

	@Test
	public void toursTheStops() throws Exception {
		provider.getModelService().enableAnalysisInModel();
		NFETsp tsp = new NFETsp();
		tsp.setFeatureList(Arrays.asList(a, d, c));
		tsp.setTourFlag(TSP.TourFlag.OPEN);
		tsp.setAnalysisCost(new AnalysisCost());
		List<NFEFeature> legs = analysis.runTSP(tsp, false, null, null);
		// An open tour over A, D and C visits A, C, D in two legs: A to C for 5, then C through B
		// to D for 5 + 5 = 10.
		assertEquals(2, legs.size());
		assertEquals(links(ac), links(legs.get(0)));
		assertEquals("5.00000", legs.get(0).getAttribute("COST_VALUE"));
		assertEquals(links(cb, bd), links(legs.get(1)));
		assertEquals("10.00000", legs.get(1).getAttribute("COST_VALUE"));
	}

	@Test
	public void customCostChangesThePath() throws Exception {
		provider.getModelService().enableAnalysisInModel();
		AnalysisCustomizedCost toll = new AnalysisCustomizedCost();
		toll.setNFEFeatureLayer(m.pipe.getFeatureLayer());
		toll.setNFEFeatureClass(m.pipe);
		toll.setExpression("TOLL");
		AnalysisCost cost = new AnalysisCost();
		cost.setCostOption(AnalysisCost.CUSTOM);
		cost.setAnalysisCustomizedCosts(Collections.singletonList(toll));
		NFEFeature path = shortestPath(a, b, cost);
		// Costed by TOLL, the direct pipe's 3 beats the detour's 2 + 2 = 4, and the cost
		// description names the expression.
		assertEquals(links(ab), links(path));
		assertEquals("3.00000", path.getAttribute("COST_VALUE"));
		assertEquals("TOLL", path.getAttribute("COST_DESCRIPTION"));
	}

	@Test
	public void savesAndDeletesPaths() throws Exception {
		provider.getModelService().enableAnalysisInModel();
		NFEFeature toB = shortestPath(a, b, new AnalysisCost());
		NFEFeature toD = shortestPath(a, d, new AnalysisCost());
		analysis.savePaths(Arrays.asList(toB, toD));

		NFEModel loaded = provider.getModelService().loadModel("WATER");
		provider.setModel(loaded);
		provider.getModelService().enableAnalysisInModel();
		NFEFeatureLayer paths = loaded.getAnalysisLayer();
		// Both saved paths come back after a reload; the path to D runs A-C-B-D for 15 and is read
		// back as a number, where the fresh path held a string.
		assertEquals(2, paths.getFeatures().size());
		NFEFeature savedToD = paths.getFeature(toD.getId());
		assertEquals(links(ac, cb, bd), links(savedToD));
		assertEquals(15.0, ((Number) savedToD.getAttribute("COST_VALUE")).doubleValue());
		assertEquals(toD.getAttribute("DESCRIPTION"), savedToD.getAttribute("DESCRIPTION"));

		provider.getAnalysisService().deletePath(paths.getFeature(toB.getId()));
		// Deleting takes the path out of the loaded layer at once, and a second reload shows the
		// deletion was stored, leaving only the path to D.
		assertEquals(1, paths.getFeatures().size());
		loaded = provider.getModelService().loadModel("WATER");
		provider.setModel(loaded);
		provider.getModelService().enableAnalysisInModel();
		assertEquals(1, loaded.getAnalysisLayer().getFeatures().size());
		assertEquals(toD.getId(), loaded.getAnalysisLayer().getFeatures().iterator().next().getId());
	}
}
