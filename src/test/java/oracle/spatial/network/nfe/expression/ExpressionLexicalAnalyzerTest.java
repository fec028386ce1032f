/*
 * Builds a one-layer model by hand with a road feature whose SPEED is 50 and NAME is Main, leaving
 * OPENED unset. It then runs arithmetic and boolean expressions on the road through one analyzer,
 * reused by calling setExpression before each build. Each result is checked for its type name and
 * value, covering truth tables and the left grouping of operator chains.
 */
package oracle.spatial.network.nfe.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.network.nfe.model.NFEBasicModel;
import oracle.spatial.network.nfe.model.NFEBasicModelObjectFactory;
import oracle.spatial.network.nfe.model.NFEModelObjectFactory;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;

import org.junit.jupiter.api.Test;

/**
 * Evaluates attribute conditions and cost expressions on a feature, as the rules engine and the
 * custom analysis cost do.
 */
public class ExpressionLexicalAnalyzerTest {

	@Test
	public void evaluatesConditionsAndCostsOnAFeature() throws Exception {
		NFEBasicModel model = new NFEBasicModel();
		NFEModelObjectFactory factory = new NFEBasicModelObjectFactory();
		model.setModelObjectFactory(factory);
		NFEFeatureLayer layer = factory.createFeatureLayer();
		layer.setId(1);
		layer.setName("ROADS");
		NFEAttributeDescriptor speed = factory.createAttributeDescriptor();
		speed.setName("SPEED");
		speed.setType(NFEAttributeType.NUMBER);
		layer.addAttributeDescriptor(speed);
		NFEAttributeDescriptor name = factory.createAttributeDescriptor();
		name.setName("NAME");
		name.setType(NFEAttributeType.VARCHAR2);
		name.setLength(20);
		layer.addAttributeDescriptor(name);
		NFEAttributeDescriptor opened = factory.createAttributeDescriptor();
		opened.setName("OPENED");
		opened.setType(NFEAttributeType.DATE);
		layer.addAttributeDescriptor(opened);
		model.addFeatureLayer(layer);
		NFEFeature road = factory.createFeature(layer.getId(), 10);
		layer.addFeature(road);
		// OPENED is never set, so the date condition below meets a missing value and yields false.
		road.setAttribute("SPEED", 50.0);
		road.setAttribute("NAME", "Main");

		ExpressionLexicalAnalyzer analyzer = new ExpressionLexicalAnalyzer();
		// cost expression
		analyzer.setExpression("speed * 2 + 1");
		// With SPEED 50, speed * 2 + 1 gives 101.0; the lower-case name still finds the SPEED
		// attribute, as 'main' matches Main below.
		ReturnValue cost = analyzer.build(road);
		assertEquals("DOUBLE", cost.getReturnType());
		assertEquals(101.0, (Double) cost.getReturnValue());
		// attribute condition
		assertEquals(true, evaluate(analyzer, road, "NAME = 'main' AND SPEED >= 50"));
		// a date the feature has no value for
		assertEquals(false, evaluate(analyzer, road, "OPENED = '2026-12-13'"));

		// truth tables of OR NOT and AND NOT
		String[] conditions = { "SPEED < 50", "SPEED > 40" }; // false, true
		// Index 0 picks the false condition and index 1 the true one, so p and q match the truth
		// of conditions[a] and conditions[b]; a=1, b=0 gives true OR NOT false, true, and true AND
		// NOT false, true.
		for (int a = 0; a < 2; a++) {
			for (int b = 0; b < 2; b++) {
				boolean p = a == 1, q = b == 1;
				assertEquals(p || !q, evaluate(analyzer, road, conditions[a] + " OR NOT " + conditions[b]),
						p + " OR NOT " + q);
				assertEquals(p && !q, evaluate(analyzer, road, conditions[a] + " AND NOT " + conditions[b]),
						p + " AND NOT " + q);
			}
		}

		// chains group to the left
		analyzer.setExpression("10 - 3 - 2");
		// Grouped left, 10 - 3 - 2 is 7 - 2 = 5, where grouping right would give 9; likewise 8 / 4
		// / 2 is 2 / 2 = 1, not 4.
		assertEquals(5.0, (Double) analyzer.build(road).getReturnValue());
		analyzer.setExpression("8 / 4 / 2");
		assertEquals(1.0, (Double) analyzer.build(road).getReturnValue());
		// With SPEED 50, grouped left this is (true AND NOT false) AND false, which is false.
		assertEquals(false, evaluate(analyzer, road, "SPEED > 40 AND NOT SPEED < 50 AND SPEED < 50"));
		// Grouped left this is (false OR NOT true) OR NOT false, which is false OR true, true.
		assertEquals(true, evaluate(analyzer, road, "SPEED < 50 OR NOT SPEED > 40 OR NOT SPEED < 50"));
	}

	/**
	 * Shared by the condition checks: replaces the analyzer's expression, asserts that the result
	 * type is BOOLEAN and unboxes its value.
	 */
	private boolean evaluate(ExpressionLexicalAnalyzer analyzer, NFEFeature feature, String condition)
			throws InvalidExpressionException {
		analyzer.setExpression(condition);
		ReturnValue value = analyzer.build(feature);
		assertEquals("BOOLEAN", value.getReturnType());
		return (Boolean) value.getReturnValue();
	}
}
