/*
 * Checks how connectivity rules in the rules model shape new PIPE lines against VALVE points. The
 * first test adds a conditional line-point rule and a line-line rule that creates a point where
 * lines touch end to end. It then calls enforceRules on two lines and inspects the valve created
 * and the rule instances recorded. The other tests draw lines with createLineFeature given true
 * and 0.01, and check whether the line's end joins a valve. They cover an attribute condition that
 * matches or fails, and the VALVE limit of one incoming line.
 */
package oracle.spatial.network.nfe.model;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule;
import oracle.spatial.network.nfe.model.rule.NFEConnectivityRule.ConnectivityRuleType;
import oracle.spatial.network.nfe.model.rule.NFELineLineRule;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;
import oracle.spatial.network.nfe.model.rule.NFERulesModel;
import oracle.spatial.network.nfe.model.spatial.interaction.BinaryInteraction;

import org.junit.jupiter.api.Test;

/**
 * Enforcing the connectivity rules of the rules model on new lines: a line-line rule that creates
 * the point joining two lines, a line-point rule whose attribute condition allows or refuses, and
 * the cardinality rule of the VALVE class (one incoming line) that refuses the next one.
 */
public class ConnectivityRulesTest {

	@Test
	public void enforcesRulesOnNewLines() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEManipulator man = m.model.getManipulator();
			NFERulesModel rules = m.model.getRulesModel();
			// The limit of 1 is the max in-connections given to VALVE when EditedModel set up the
			// model.
			assertEquals(1, rules.getCardinalityRule(m.valve).getMaxInConnections());
			NFELinePointRule open = pipeToValve(m);
			open.setPointAttrCondition("STATUS = 'OPEN'");
			rules.addLinePointRule(open);
			NFELinePointRule side = pipeToValve(m);
			NFELineLineRule join = m.model.getModelObjectFactory().createLineLineRule();
			// Both sides use the same pipe-to-valve rule without a condition, so the join applies
			// to PIPE lines and the point it creates is a VALVE, as the VALVES lookup below
			// confirms.
			join.setLeftHandSideLinePointRule(side);
			join.setRightHandSideLinePointRule(side);
			join.setInteraction(BinaryInteraction.TOUCH_END_POINT);
			join.setCreatePoint(true);
			// The created valve gets STATUS OPEN, which also meets the condition of the open rule.
			join.addDefaultPointInitValue("STATUS", "OPEN");
			rules.addLineLineRule(join);

			NFEFeatureElement a = man.createLineFeature(m.pipe, line(0, 0, 2, 0), false, 0).getFeatureElements().get(0);
			NFEFeatureElement b = man.createLineFeature(m.pipe, line(2, 0, 4, 0), false, 0).getFeatureElements().get(0);
			// a ends at (2,0) and b starts there, so they touch end to end; c also ends at (2,0),
			// coming down from (2,3).
			NFEFeatureElement c = man.createLineFeature(m.pipe, line(2, 3, 2, 0), false, 0).getFeatureElements().get(0);
			Collection<NFEFeatureElement> drawn = new ArrayList<NFEFeatureElement>(b.getFeature().getFeatureElements());
			drawn.addAll(c.getFeature().getFeatureElements());
			// Only b and c are passed, yet the created valve joins a and b. c does not end on that
			// node, which keeps one in-link, the VALVE limit.
			man.enforceRules(drawn, 0.01);

			// The VALVES layer was empty, so the first feature found is the one the join created.
			NFEFeature valve = m.model.getFeatureLayer("VALVES").getFeatures().iterator().next();
			assertEquals("OPEN", valve.getAttribute("STATUS"));
			NFEFeatureElement valveElem = valve.getFeatureElements().get(0);
			NFENode node = (NFENode) valveElem.getNetworkElement();
			assertSame(node, end(a));
			assertSame(node, ((NFELink) b.getNetworkElement()).getStartNode());
			assertNotSame(node, end(c));
			assertEquals(1, node.getNumberOfInLinks());
			Set<NFEFeatureElement> related = new HashSet<NFEFeatureElement>();
			List<NFERuleInstance> joins = new ArrayList<NFERuleInstance>();
			for (NFERuleInstance instance : rules.getRuleInstances(valveElem)) {
				related.addAll(instance.getRelatedFeatureElements());
				// The loop gathers the related elements of every instance on the valve, and also
				// counts the instances of the join rule.
				if (instance.getRuleType() == ConnectivityRuleType.LINE_LINE && instance.getRuleId() == join.getId()) {
					joins.add(instance);
				}
			}
			// Taken together, the instances on the valve relate only the valve, a and b; c is in
			// none of them.
			assertEquals(BuildNetworkAndFeaturesTest.set(valveElem, a, b), related);
			assertEquals(1, joins.size());
			assertEquals(related, new HashSet<NFEFeatureElement>(joins.get(0).getRelatedFeatureElements()));
			// Every rule instance on the valve is also listed among the changes keeper's new rule
			// instances.
			assertTrue(m.model.getEditionManager().getChangesKeeper().getNewRuleInstances()
					.containsAll(rules.getRuleInstances(valveElem)));
		}
	}

	@Test
	public void ruleWithConditionMetAllows() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFELinePointRule rule = openValves(m);
			// The status is lowercase while the condition compares with 'OPEN'; the pipe still
			// connects below, so the condition matches regardless of case here.
			NFEFeatureElement valve = valve(m, "open");
			// With true and a 0.01 tolerance, the pipe's end at (2,0) lands on the valve's node.
			NFEFeatureElement pipe = m.model.getManipulator().createLineFeature(m.pipe, line(0, 0, 2, 0), true, 0.01)
					.getFeatureElements().get(0);
			assertSame(valve.getNetworkElement(), end(pipe));
			// The single instance on the pipe is a LINE_POINT instance of this rule and relates
			// the pipe and the valve.
			NFERuleInstance instance = m.model.getRulesModel().getRuleInstances(pipe).iterator().next();
			assertEquals(rule.getId(), instance.getRuleId());
			assertEquals(ConnectivityRuleType.LINE_POINT, instance.getRuleType());
			assertEquals(BuildNetworkAndFeaturesTest.set(valve, pipe),
					new HashSet<NFEFeatureElement>(instance.getRelatedFeatureElements()));
		}
	}

	@Test
	public void ruleWithConditionUnmetRefuses() throws Exception {
		try (EditedModel m = new EditedModel()) {
			openValves(m);
			NFEFeatureElement valve = valve(m, "CLOSED");
			NFEFeatureElement pipe = m.model.getManipulator().createLineFeature(m.pipe, line(0, 0, 2, 0), true, 0.01)
					.getFeatureElements().get(0);
			// A CLOSED valve fails the condition, so the pipe keeps its own end node.
			// getRuleInstances returns null, not an empty collection.
			assertNotSame(valve.getNetworkElement(), end(pipe));
			assertNull(m.model.getRulesModel().getRuleInstances(pipe));

			NFELinePointRule anyPoint = pipeToValve(m);
			// A line-line rule refuses a right side whose point class is ANY when the left side
			// names VALVE; the refusal is an IllegalArgumentException thrown by the setter.
			anyPoint.setPointFeatureClassId(NFEConnectivityRule.ANY_FEATURE_CLASS_ID);
			NFELineLineRule mixed = m.model.getModelObjectFactory().createLineLineRule();
			mixed.setLeftHandSideLinePointRule(pipeToValve(m));
			assertThrows(IllegalArgumentException.class, () -> mixed.setRightHandSideLinePointRule(anyPoint));
		}
	}

	@Test
	public void cardinalityLimitReachedRefuses() throws Exception {
		try (EditedModel m = new EditedModel()) {
			m.model.getRulesModel().addLinePointRule(pipeToValve(m));
			NFEFeatureElement valve = valve(m, "OPEN");
			NFEManipulator man = m.model.getManipulator();
			// first ends at (2,0) and connects, using the one incoming line VALVE allows.
			NFEFeatureElement first = man.createLineFeature(m.pipe, line(0, 0, 2, 0), true, 0.01).getFeatureElements().get(0);
			// second also ends at (2,0), from the other side; it is refused and keeps its own end
			// node.
			NFEFeatureElement second = man.createLineFeature(m.pipe, line(4, 0, 2, 0), true, 0.01).getFeatureElements().get(0);
			// out starts at (2,0); the valve's limit on incoming lines does not stop an outgoing
			// one.
			NFEFeatureElement out = man.createLineFeature(m.pipe, line(2, 0, 2, 3), true, 0.01).getFeatureElements().get(0);
			NFENode node = (NFENode) valve.getNetworkElement();
			assertSame(node, end(first));
			assertNotSame(node, end(second));
			assertSame(node, ((NFELink) out.getNetworkElement()).getStartNode());
			// One incoming connection, from first, and one outgoing connection, to out.
			assertEquals(1, man.getConnectionManager().getInConnectionsCount(valve));
			assertEquals(1, man.getConnectionManager().getOutConnectionsCount(valve));
		}
	}

	/** A rule connecting PIPE lines to VALVE points, not yet in the rules model. */
	static NFELinePointRule pipeToValve(EditedModel m) {
		// Each layer id is read from the class's own layer, so each side names a class together
		// with the layer that holds it.
		NFELinePointRule rule = m.model.getModelObjectFactory().createLinePointRule();
		rule.setLineFeatureLayerId(m.pipe.getFeatureLayer().getId());
		rule.setLineFeatureClassId(m.pipe.getId());
		rule.setPointFeatureLayerId(m.valve.getFeatureLayer().getId());
		rule.setPointFeatureClassId(m.valve.getId());
		return rule;
	}

	/** A pipe-to-valve rule for valves whose STATUS is OPEN, added to the rules model. */
	private static NFELinePointRule openValves(EditedModel m) {
		NFELinePointRule rule = pipeToValve(m);
		rule.setPointAttrCondition("STATUS = 'OPEN'");
		m.model.getRulesModel().addLinePointRule(rule);
		return rule;
	}

	/** The element of a new valve at (2, 0) with the given status. */
	private static NFEFeatureElement valve(EditedModel m, String status) {
		// Created with false and 0, so the valve stays at (2,0), where every line in these tests
		// ends or starts.
		NFEFeature valve = m.model.getManipulator().createPointFeature(m.valve, point(2, 0), false, 0);
		valve.setAttribute("STATUS", status);
		return valve.getFeatureElements().get(0);
	}

	private static NFENode end(NFEFeatureElement line) {
		// The cast holds only for line elements, whose network element is a link; an element on a
		// node would throw ClassCastException.
		return ((NFELink) line.getNetworkElement()).getEndNode();
	}
}
