/*
 * Adds a pipe-to-valve rule, places a valve at (2,0), draws a pipe, and records the model as a set
 * of text lines. Inside one block it draws a second pipe ending at the valve and moves the first
 * pipe's start node. One undo on the block must restore the first snapshot, and one redo must
 * restore the second. Comparing snapshots covers ids, coordinates, link ends, feature elements and
 * rule instances at once.
 */
package oracle.spatial.network.nfe.model;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.edit.undo.NFEBlockUndoableEdit;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFERuleInstance;

import org.junit.jupiter.api.Test;

/**
 * A block of edits (a line drawn under the rules, connected to a valve, and a node moved) undone
 * and redone as one.
 */
public class UndoRedoTest {

	@Test
	public void undoesAndRedoesBlock() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEManipulator man = m.model.getManipulator();
			m.model.getRulesModel().addLinePointRule(ConnectivityRulesTest.pipeToValve(m));
			man.createPointFeature(m.valve, point(2, 0), false, 0);
			NFEFeature pipe = man.createLineFeature(m.pipe, line(0, 0, 2, 1), false, 0);
			// Taken before the block opens, so the block can move this node.
			NFENode pipeStart = ((NFELink) pipe.getFeatureElements().get(0).getNetworkElement()).getStartNode();
			Set<String> before = snapshot(m.model);

			// Edits made between openBlock and closeBlock are gathered into this one edit, so a
			// single undo reverts all of them.
			NFEBlockUndoableEdit block = new NFEBlockUndoableEdit("Create Line Feature", m.model);
			block.openBlock();
			// With true and 0.01, the new pipe's end at (2,0) joins the valve under the added
			// rule.
			man.createLineFeature(m.pipe, line(4, 0, 2, 0), true, 0.01);
			man.setNetworkElementsGeometries(new NFENetworkElement[] {pipeStart}, new JGeometry[] {point(0, 1)}, false, 0.01);
			block.closeBlock();
			Set<String> after = snapshot(m.model);
			// The new link and the moved node alone make the snapshots differ.
			assertNotEquals(before, after);

			block.undo();
			assertEquals(before, snapshot(m.model));
			block.redo();
			assertEquals(after, snapshot(m.model));
		}
	}

	/** Nodes, links, features and rule instances of the model with what ties them together. */
	private static Set<String> snapshot(NFEModel model) {
		// A TreeSet keeps the entries sorted and unique, so two snapshots compare equal whatever
		// order the collections are iterated in.
		Set<String> items = new TreeSet<String>();
		for (NFENode node : model.getNetwork().getNodes()) {
			// Each entry holds the id and the coordinates, so moving a node changes its entry.
			items.add("node " + node.getId() + Arrays.toString(node.getGeometry().getPoint()));
		}
		for (NFELink link : model.getNetwork().getLinks()) {
			// Each link entry holds its end node ids and all ordinates, so a change to its ends or
			// its geometry shows.
			items.add("link " + link.getId() + " " + link.getStartNode().getId() + "-" + link.getEndNode().getId()
					+ Arrays.toString(link.getGeometry().getOrdinatesArray()));
		}
		for (NFEFeatureLayer layer : model.getFeatureLayers()) {
			for (NFEFeature feature : layer.getFeatures()) {
				for (NFEFeatureElement elem : feature.getFeatureElements()) {
					items.add("element " + elem.getKey());
					Collection<NFERuleInstance> instances = model.getRulesModel().getRuleInstances(elem);
					// getRuleInstances returns null for an element without instances, so an empty
					// list is iterated instead.
					for (NFERuleInstance instance : instances == null ? Arrays.<NFERuleInstance>asList() : instances) {
						items.add("instance " + instance.getId() + " of " + elem.getKey());
					}
				}
			}
		}
		return items;
	}
}
