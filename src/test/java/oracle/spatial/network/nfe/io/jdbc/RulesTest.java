/*
 * Builds a water model through the model service alone: a catalog of two values, an attribute that
 * uses it, a point layer VALVES and a line layer PIPES with one class each, then line-point rules
 * between the classes and a line-line rule over two of those rules. Rules are written by
 * persistRules with three lists (new, changed, deleted), and the valve class's connection limits
 * by updateFeatureClass. After the refused deletions and the refused rule, loadModel reads
 * everything into a new model object, which is compared with the ids the saved objects received.
 */
package oracle.spatial.network.nfe.io.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFECatalog;
import oracle.spatial.network.nfe.model.feature.NFECatalogValue;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.rule.NFECardinalityRule;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule.ConnectivityRuleType;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.rule.NFERulesModel;
import oracle.spatial.network.nfe.model.spatial.interaction.BinaryInteraction;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;

import org.junit.jupiter.api.Test;

/**
 * Connectivity rules of a model created from scratch: line-point and line-line rules saved,
 * updated and deleted, a rule handler registered, a cardinality rule changed with its class, and
 * the whole structure read back by a fresh load; a line-line rule missing a side is refused, and
 * so is deleting the point class or layer that a rule names.
 */
public class RulesTest {

	@Test
	public void persistsRulesAndLoadsThemBack() throws Exception {
		try (StandInDatabase db = new StandInDatabase()) {
			NFEIOServiceProvider provider = db.getProvider();
			NFEModelIOService service = provider.getModelService();
			// The model is created as "Water" but looked up below as "WATER". setModel follows at
			// once, before anything else is persisted.
			NFEModel model = service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
			provider.setModel(model);
			NFEModelObjectFactory factory = model.getModelObjectFactory();

			NFECatalog states = factory.createCatalog();
			states.setName("STATES");
			states.setAttributeType(NFEAttributeType.VARCHAR2);
			for (String state : new String[] { "OPEN", "CLOSED" }) {
				NFECatalogValue value = factory.createCatalogValue();
				value.setValue(state);
				states.addCatalogValue(value);
			}
			// The catalog is persisted before the descriptor refers to it; the loaded VALVES layer
			// later returns it by name through its STATE attribute.
			service.persistCatalog(states);
			NFEAttributeDescriptor state = factory.createAttributeDescriptor();
			state.setName("STATE");
			state.setType(NFEAttributeType.VARCHAR2);
			state.setLength(10);
			state.setCatalog(states);
			// The last two arguments differ between the layers (1 for VALVES, 2 for PIPES), and
			// PIPES gets null instead of an attribute list.
			NFEFeatureLayer valves = service.createFeatureLayer("VALVES", "VALVES_FT", "VALVES_REL", "VALVES_HIER",
					Arrays.asList(state), 0, 1);
			NFEFeatureLayer pipes = service.createFeatureLayer("PIPES", "PIPES_FT", "PIPES_REL", "PIPES_HIER", null, 0, 2);
			// featureClass adds each class to its layer. The valve gets a visible constraint whose
			// default STATE is OPEN, and it loads back as its first constraint.
			NFEFeatureClass valve = featureClass(factory, valves, "VALVE", NFEFeatureShape.POINT);
			NFEAttributeConstraint constraint = factory.createAttributeConstraint();
			constraint.setAttributeDescriptor(state);
			constraint.setDefaultValue("OPEN");
			constraint.setVisible(true);
			valve.addAttributeConstraint(constraint);
			service.persistFeatureClass(valve);
			NFEFeatureClass pipe = featureClass(factory, pipes, "PIPE", NFEFeatureShape.LINE);
			service.persistFeatureClass(pipe);

			// registerRuleHandler returns the new handler's id. Only start uses it, so only the
			// loaded start rule is expected to report water.ValveHandler as its class name.
			long handler = service.registerRuleHandler("water.ValveHandler", ConnectivityRuleType.LINE_POINT);
			// The three rules differ only in execution order 1, 2 and 3; spare is deleted by the
			// second persistRules call.
			NFELinePointRule start = linePointRule(factory, pipe, valve, 1);
			start.setHandlerId(handler);
			NFELinePointRule end = linePointRule(factory, pipe, valve, 2);
			NFELinePointRule spare = linePointRule(factory, pipe, valve, 3);
			// crossing has start on the left and end on the right, and it is listed after both of
			// them in the call below.
			NFELineLineRule crossing = factory.createLineLineRule();
			crossing.setLeftHandSideLinePointRule(start);
			crossing.setRightHandSideLinePointRule(end);
			crossing.setInteraction(BinaryInteraction.CROSS);
			crossing.setHandlerId(NFEConnectivityRule.DEFAULT_LL_HANDLER_ID);
			crossing.addDefaultPointInitValue("STATE", "CLOSED");
			// First call: all four rules are new, and the changed and deleted lists are empty.
			service.persistRules(Arrays.asList(start, end, spare, crossing), empty(), empty());

			start.setMaxInConnections(3);
			crossing.setInteraction(BinaryInteraction.TOUCH);
			crossing.setCreatePoint(true);
			// Second call: nothing is new; start (max in 3) and crossing (TOUCH, create point) are
			// changed, and spare is deleted. The load below expects only start and end as
			// line-point rules.
			service.persistRules(empty(), Arrays.asList(start, crossing), Arrays.asList(spare));
			// The limits set on the class come back through the rules model as its cardinality
			// rule: 1 in, 4 out.
			valve.setMaxInConnections(1);
			valve.setMaxOutConnections(4);
			service.updateFeatureClass(valve);

			// The point class and point layer that rules name are kept.
			ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");
			// The refusal is wrapped: the bundle text is the message of the cause, not of the
			// NFEIOException itself.
			NFEIOException namedClass = assertThrows(NFEIOException.class, () -> service.deleteFeatureClass(valve));
			assertEquals(msgs.getString("featureClass.relate.rules"), namedClass.getCause().getMessage());
			NFEIOException namedLayer = assertThrows(NFEIOException.class, () -> service.deleteFeatureLayer(valves));
			assertEquals(msgs.getString("featLayer.relate.rules"), namedLayer.getCause().getMessage());

			// A line-line rule missing its left side is refused, and nothing of the call is saved.
			NFELineLineRule oneSided = factory.createLineLineRule();
			oneSided.setRightHandSideLinePointRule(end);
			oneSided.setInteraction(BinaryInteraction.ANY);
			NFEIOException refused = assertThrows(NFEIOException.class,
					() -> service.persistRules(Arrays.asList(linePointRule(factory, pipe, valve, 4), oneSided), empty(),
							empty()));
			// Unlike the deletion refusals, this message belongs to the exception itself and is
			// formatted with the id of the refused rule.
			assertEquals(MessageFormat.format(msgs.getString("rule.null.left.point.error"), oneSided.getId()),
					refused.getMessage());

			// The checks read a fresh load rather than the objects built above, so every value
			// below came back from the tables.
			NFEModel loaded = service.loadModel("WATER");
			// The names are sorted before comparing, so the check does not depend on the order
			// getFeatureLayers returns.
			assertEquals(Arrays.asList("PIPES", "VALVES"), loaded.getFeatureLayers().stream().map(NFEFeatureLayer::getName)
					.sorted().collect(Collectors.toList()));
			NFEFeatureClass loadedValve = loaded.getFeatureLayer("VALVES").getFeatureClass(valve.getId());
			// The styles come back as the types featureClass chose by shape: a marker for the
			// point class and a line for the line class.
			assertTrue(loadedValve.getStyle() instanceof StyleMarker);
			assertTrue(loaded.getFeatureLayer("PIPES").getFeatureClass(pipe.getId()).getStyle() instanceof StyleLine);
			assertEquals("OPEN", loadedValve.getAttributeConstraints().iterator().next().getDefaultValue());
			assertEquals("STATES", loaded.getFeatureLayer("VALVES").getAttributeDescriptor("STATE").getCatalog().getName());

			NFERulesModel rules = loaded.getRulesModel();
			assertEquals(Arrays.asList(start.getId(), end.getId()),
					rules.getLinePointRules().stream().map(NFELinePointRule::getId).sorted().collect(Collectors.toList()));
			NFELinePointRule loadedStart = rules.getLinePointRules().stream().filter(r -> r.getId() == start.getId())
					.findFirst().get();
			assertEquals(3, loadedStart.getMaxInConnections());
			assertEquals(valve.getId(), loadedStart.getPointFeatureClassId());
			assertEquals("water.ValveHandler", loadedStart.getHandlerClassName());
			assertEquals(1, rules.getLineLineRules().size());
			NFELineLineRule loadedCrossing = rules.getLineLineRules().iterator().next();
			assertEquals(BinaryInteraction.TOUCH, loadedCrossing.getInteraction());
			assertTrue(loadedCrossing.isCreatePoint());
			assertEquals(end.getId(), loadedCrossing.getRightHandSideLinePointRule().getId());
			assertEquals(Collections.singletonMap("STATE", "CLOSED"), loadedCrossing.getDefaultPointInitValues());
			// The cardinality rule is looked up by the loaded class object.
			NFECardinalityRule cardinality = rules.getCardinalityRule(loadedValve);
			assertEquals(1, cardinality.getMaxInConnections());
			assertEquals(4, cardinality.getMaxOutConnections());
		}
	}

	/**
	 * Creates a class and links it both ways with its layer. POINT gets a default marker style and
	 * any other shape a default line style.
	 */
	private static NFEFeatureClass featureClass(NFEModelObjectFactory factory, NFEFeatureLayer layer, String name,
			NFEFeatureShape shape) {
		NFEFeatureClass featureClass = factory.createFeatureClass();
		featureClass.setName(name);
		featureClass.setShape(shape);
		featureClass.setStyle(shape == NFEFeatureShape.POINT
				? new StyleMarker((MarkerStyleModel) StyleModelUtils.getDefaultMarkerStyle())
				: new StyleLine(StyleModelUtils.getDefaultLineStyle()));
		featureClass.setFeatureLayer(layer);
		layer.addFeatureClass(featureClass);
		return featureClass;
	}

	/**
	 * Copies the layer and class ids of both classes and sets the default handler. It is called
	 * only after both classes are persisted, so the ids it copies are the saved ones.
	 */
	private static NFELinePointRule linePointRule(NFEModelObjectFactory factory, NFEFeatureClass line,
			NFEFeatureClass point, int order) {
		NFELinePointRule rule = factory.createLinePointRule();
		rule.setLineFeatureLayerId(line.getFeatureLayer().getId());
		rule.setLineFeatureClassId(line.getId());
		rule.setPointFeatureLayerId(point.getFeatureLayer().getId());
		rule.setPointFeatureClassId(point.getId());
		rule.setHandlerId(NFEConnectivityRule.DEFAULT_LP_HANDLER_ID);
		rule.setExecutionOrder(order);
		return rule;
	}

	/**
	 * A typed empty list for the unused lists of persistRules.
	 */
	private static List<NFEConnectivityRule> empty() {
		return Collections.emptyList();
	}
}
