package oracle.spatial.network.nfe;

import java.util.Arrays;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.nfe.io.jdbc.service.JDBCIOServiceProvider;
import oracle.spatial.network.nfe.io.service.NFEModelIOService;
import oracle.spatial.network.nfe.model.NFEGeometryDescriptor;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.SDODimElement;
import oracle.spatial.network.nfe.model.edit.NFEManipulator;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.vis.mapcanvas.NFEEditor;
import oracle.spatial.network.nfe.vis.maps.util.StyleModelUtils;

/**
 * Creates the model EXAMPLE from scratch, with a point layer VALVES (class VALVE) and a line layer
 * PIPES (class PIPE), adds nodes, links and features through the model's manipulator and saves them.
 * Arguments: host port SID user password.
 */
public class NFEExample
{
  /**
   * Arguments go to NFEEditor.connect unchanged, in the order host, port, SID, user, password.
   */
  public static void main(String[] args) throws Exception
  {
    JDBCIOServiceProvider provider = NFEEditor.connect(args);

    // the model, its layers and classes, in longitude/latitude
    NFEModelIOService service = provider.getModelService();
    // Every geometry created below uses the same SRID, 8307, so it matches the model's descriptor.
    // X spans -180 to 180, Y spans -90 to 90, and both use tolerance 0.05.
    NFEModel model = service.createFromScratchModel("Example", true,
        new NFEGeometryDescriptor(8307, Arrays.asList(new SDODimElement("X", -180, 180, 0.05),
                                                      new SDODimElement("Y", -90, 90, 0.05))));
    // The model is registered with the provider before any layer, class or content is created or
    // saved through it.
    provider.setModel(model);
    // The layer name comes first, then the names of its feature, relation and hierarchy tables.
    NFEFeatureLayer valves = service.createFeatureLayer("VALVES", "VALVES_FT", "VALVES_REL", "VALVES_HIER", null, 0, 0);
    NFEFeatureClass valve = addClass(model, valves, "VALVE", NFEFeatureShape.POINT, "marker_circle_green_black_10_255");
    NFEFeatureLayer pipes = service.createFeatureLayer("PIPES", "PIPES_FT", "PIPES_REL", "PIPES_HIER", null, 0, 0);
    NFEFeatureClass pipe = addClass(model, pipes, "PIPE", NFEFeatureShape.LINE, "line_blue_3_255");

    // a pipe drawn as a line, a pipe laid on a link, valves on the nodes at both ends, a valve on
    // its own node, and a bare link between two bare nodes
    NFEManipulator manipulator = model.getManipulator();
    // The coordinates are x,y pairs (dimension 2) giving three vertices. The first feature
    // element's network element is taken as the main link.
    NFEFeature main = manipulator.createLineFeature(pipe, JGeometry.createLinearLineString(
        new double[] {10.000, 50.000, 10.010, 50.000, 10.010, 50.008}, 2, 8307), false, 0);
    NFELink mainLink = (NFELink)main.getFeatureElements().get(0).getNetworkElement();
    // This node has the same latitude as the last vertex of the main pipe.
    NFENode north = manipulator.createNode(new double[] {10.000, 50.008});
    NFEFeature branch = manipulator.createFeature(pipe);
    // The branch lies on a new link from the main link's end node to the north node.
    branch.addFeatureElement(manipulator.createLineFeatureElement(manipulator.createLink(mainLink.getEndNode(), north),
                                                                  0, 1, pipes.getId(), 0));
    // Each valve is a point-on-network element on an existing node, so no geometry is given.
    for (NFENode node : new NFENode[] {mainLink.getStartNode(), north})
      manipulator.createFeature(valve).addFeatureElement(manipulator.createPONFeatureElement(node, valves.getId(), 0));
    // This valve is created from a geometry rather than from an existing node.
    manipulator.createPointFeature(valve, JGeometry.createPoint(new double[] {10.005, 50.004}, 2, 8307), false, 0);
    // No feature is attached to this link or to its two nodes.
    manipulator.createLink(manipulator.createNode(new double[] {10.002, 50.002}),
                           manipulator.createNode(new double[] {10.008, 50.002}));

    // This saves the nodes, links and features. The classes were already persisted one by one in
    // addClass.
    provider.getFeatureService().saveModelContent();
    System.out.println("Model " + model.getName() + " saved: " + model.getNetwork().getNodes().size() +
                       " nodes, " + model.getNetwork().getLinks().size() + " links");
  }

  /** Adds a class drawn in the named style to a layer, and persists it. */
  private static NFEFeatureClass addClass(NFEModel model, NFEFeatureLayer layer, String name,
                                          NFEFeatureShape shape, String style) throws Exception
  {
    NFEFeatureClass featureClass = model.getModelObjectFactory().createFeatureClass();
    featureClass.setName(name);
    featureClass.setShape(shape);
    // A point class needs a marker style model. Giving it the name of a line style makes the cast
    // throw ClassCastException.
    featureClass.setStyle(shape == NFEFeatureShape.POINT ?
        new StyleMarker((MarkerStyleModel)StyleModelUtils.getStyleModel(style)) :
        new StyleLine(StyleModelUtils.getStyleModel(style)));
    layer.addFeatureClass(featureClass);
    // The class is persisted as soon as it is created, independently of the final
    // saveModelContent.
    model.getServiceProvider().getModelService().persistFeatureClass(featureClass);
    return featureClass;
  }
}
