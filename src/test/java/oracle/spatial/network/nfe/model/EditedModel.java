/*
 * Sets up a fresh model for each test and exposes the loaded model with its two feature classes.
 * The constructor creates a model in StandInDatabase and sets it on the provider before the layer
 * and class calls. It then loads the model by name and sets the loaded one on the provider in its
 * place. Tests use the loaded model and the classes found on its layers; close releases the
 * database. The static helpers build 2D points and line strings with one shared SRID value.
 */
package oracle.spatial.network.nfe.model;

import java.util.Collections;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.io.jdbc.StandInDatabase;
import oracle.spatial.network.nfe.io.service.NFEIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.rule.NFELinePointRule;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;

/**
 * A model created from scratch in the database stand-in and loaded through the service provider,
 * as the program opens a model to edit: a point layer VALVES (attribute STATUS, class VALVE that
 * takes at most one incoming line) and a line layer PIPES (class PIPE).
 */
public class EditedModel implements AutoCloseable {

	public final StandInDatabase db;
	public final NFEModel model;
	public final NFEFeatureClass valve;
	public final NFEFeatureClass pipe;

	public EditedModel() throws Exception {
		db = new StandInDatabase();
		NFEIOServiceProvider provider = db.getProvider();
		NFEModelIOService service = provider.getModelService();
		NFEModel created = service.createFromScratchModel("Water", true, StandInDatabase.lonLat());
		provider.setModel(created);
		NFEAttributeDescriptor status = created.getModelObjectFactory().createAttributeDescriptor();
		status.setName("STATUS");
		status.setType(NFEAttributeType.VARCHAR2);
		// STATUS holds up to 10 characters, which fits the OPEN and CLOSED values the tests write.
		status.setLength(10);
		NFEFeatureLayer valves = service.createFeatureLayer("VALVES", "VALVES_FT", "VALVES_REL", "VALVES_HIER",
				Collections.singletonList(status), 0, 0);
		// VALVE takes at most 1 incoming connection; PIPE below is given -1.
		persistClass(created, valves, "VALVE", NFEFeatureShape.POINT, 1);
		NFEFeatureLayer pipes = service.createFeatureLayer("PIPES", "PIPES_FT", "PIPES_REL", "PIPES_HIER", null, 0, 0);
		persistClass(created, pipes, "PIPE", NFEFeatureShape.LINE, -1);
		// Tests work on the model as read back from the database, not on the object created above.
		model = service.loadModel("WATER");
		provider.setModel(model);
		// Each layer was given one class, so the first one from the iterator is VALVE or PIPE.
		valve = model.getFeatureLayer("VALVES").getFeatureClasses().iterator().next();
		pipe = model.getFeatureLayer("PIPES").getFeatureClasses().iterator().next();
	}

	/** Adds a class to a layer and persists it; its connection limits become a cardinality rule. */
	static NFEFeatureClass persistClass(NFEModel model, NFEFeatureLayer layer, String name, NFEFeatureShape shape,
			int maxInConnections) throws Exception {
		NFEFeatureClass featureClass = model.getModelObjectFactory().createFeatureClass();
		featureClass.setName(name);
		featureClass.setShape(shape);
		featureClass.setMaxInConnections(maxInConnections);
		// POINT shapes get the default marker style; every other shape gets the default line
		// style.
		featureClass.setStyle(shape == NFEFeatureShape.POINT
				? new StyleMarker((MarkerStyleModel) StyleModelUtils.getDefaultMarkerStyle())
				: new StyleLine(StyleModelUtils.getDefaultLineStyle()));
		layer.addFeatureClass(featureClass);
		model.getServiceProvider().getModelService().persistFeatureClass(featureClass);
		return featureClass;
	}

	public static JGeometry point(double x, double y) {
		// Uses the same dimension and SRID as line, so points and lines built here can be compared
		// and connected.
		return JGeometry.createPoint(new double[] {x, y}, 2, 8307);
	}

	public static JGeometry line(double... xy) {
		// The ordinates are x,y pairs: line(0, 0, 2, 1, 4, 0) has three vertices.
		return JGeometry.createLinearLineString(xy, 2, 8307);
	}

	@Override
	public void close() {
		// Runs at the end of each test's try-with-resources block.
		db.close();
	}
}
