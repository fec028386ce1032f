/*
 * Queries the spatial model of a model that holds two parallel pipes, along y 0 and y 2, and a
 * valve at (6,6). Point queries take a tolerance, and a rectangle query can be limited to one
 * layer. Area queries take an Area, and queries that find nothing return null. The test then moves
 * the valve's node to check that the index follows. Finally it draws a vertical pipe across both
 * pipes and checks the intersections the interaction engine reports.
 */
package oracle.spatial.network.nfe.model;

import static oracle.spatial.network.nfe.model.EditedModel.line;
import static oracle.spatial.network.nfe.model.EditedModel.point;
import static oracle.spatial.network.nfe.model.BuildNetworkAndFeaturesTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.spatial.NFESpatialModel;
import oracle.spatial.network.nfe.model.spatial.interaction.Intersection;
import oracle.spatial.network.nfe.model.spatial.interaction.IntersectionMember;

import org.junit.jupiter.api.Test;

/**
 * Network and feature elements at a point, in a rectangle and in an area from the spatial model,
 * and the intersections of a new line with the lines already drawn.
 */
public class SpatialQueriesTest {

	@Test
	public void findsElementsAndIntersections() throws Exception {
		try (EditedModel m = new EditedModel()) {
			NFEManipulator man = m.model.getManipulator();
			NFESpatialModel spatial = m.model.getSpatialModel();
			NFEFeatureElement a = man.createLineFeature(m.pipe, line(0, 0, 4, 0), false, 0).getFeatureElements().get(0);
			NFEFeatureElement b = man.createLineFeature(m.pipe, line(0, 2, 4, 2), false, 0).getFeatureElements().get(0);
			NFEFeatureElement valve = man.createPointFeature(m.valve, point(6, 6), false, 0).getFeatureElements().get(0);
			NFELink linkA = (NFELink) a.getNetworkElement();

			assertEquals(set(linkA.getStartNode(), linkA),
					new HashSet<NFENetworkElement>(spatial.getNetworkElements(new Point2D.Double(0, 0.05), 0.1)));
			// At (2,0.05) only a's element is within 0.1.
			assertEquals(set(a), new HashSet<NFEFeatureElement>(spatial.getFeatureElements(new Point2D.Double(2, 0.05), 0.1)));
			// (2,1) is 1 away from both pipes, beyond 0.1, so the result is null rather than an
			// empty collection.
			assertNull(spatial.getFeatureElements(new Point2D.Double(2, 1), 0.1));
			assertEquals(set(linkA.getStartNode(), linkA),
					new HashSet<NFENetworkElement>(spatial.getNetworkElements(new Rectangle2D.Double(-1, -1, 2, 2))));
			assertEquals(set(a, b), new HashSet<NFEFeatureElement>(
					spatial.getFeatureElements(new Rectangle2D.Double(1, -1, 2, 4), m.pipe.getFeatureLayer().getId())));
			assertEquals(set(valve), new HashSet<NFEFeatureElement>(
					spatial.getFeatureElements(new Area(new Rectangle2D.Double(5, 5, 2, 2)))));

			// moving a node moves it in the index too
			man.setNetworkElementGeometry(valve.getNetworkElement(), point(8, 8));
			// (8,8) lies outside the area, so the query now finds nothing.
			assertNull(spatial.getFeatureElements(new Area(new Rectangle2D.Double(5, 5, 2, 2))));

			NFEFeature drawn = man.createLineFeature(m.pipe, line(2, -1, 2, 3), false, 0);
			NFEFeatureElement c = drawn.getFeatureElements().get(0);
			List<Intersection<NFEFeatureElement>> found =
					man.getInteractionEngine().findIntersections(c, drawn.getFeatureElements(), 0.01);
			assertEquals(2, found.size());
			assertEquals(new Point2D.Double(2, 0), found.get(0).getIntersectionPoint());
			assertEquals(new Point2D.Double(2, 2), found.get(1).getIntersectionPoint());
			assertEquals(set(c, a), members(found.get(0)));
			assertEquals(set(c, b), members(found.get(1)));
			// The owner of the intersection is c, the element whose intersections were asked for.
			assertSame(c, found.get(0).getOwner().getElement());
		}
	}

	private static Set<NFEFeatureElement> members(Intersection<NFEFeatureElement> intersection) {
		// The elements of all members go into one set, so the owner and the crossed line both
		// appear.
		Set<NFEFeatureElement> elems = new HashSet<NFEFeatureElement>();
		for (IntersectionMember<NFEFeatureElement> member : intersection.getMembers()) {
			elems.add(member.getElement());
		}
		return elems;
	}
}
