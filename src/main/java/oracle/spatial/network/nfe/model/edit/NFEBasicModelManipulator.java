package oracle.spatial.network.nfe.model.edit;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.NFEEditionMode;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.NFEWorkspaceInfo;
import oracle.spatial.network.nfe.model.SDODimElement;
import oracle.spatial.network.nfe.model.feature.NFEAttributeConstraint;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.network.nfe.model.feature.NFEFeatureShape;
import oracle.spatial.network.nfe.model.feature.NFEPredefinedConnectedPoint;
import oracle.spatial.network.nfe.model.network.NFELink;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;
import oracle.spatial.network.nfe.model.network.NFENode;
import oracle.spatial.network.nfe.model.rule.NFERulesEngine;
import oracle.spatial.network.nfe.model.spatial.interaction.NFEInteractionEngine;
import oracle.spatial.network.nfe.util.SpatialUtils;
import oracle.spatial.util.Logger;

/**
 * Basic implementation of the NFEManipulator interface.
 */
public class NFEBasicModelManipulator implements NFEManipulator {
  // ============================================================= //
  // -------------------------- "CONSTANTS" ---------------------- //
  // ============================================================= //

  private static Logger logger =
    Logger.getLogger(NFEBasicModelManipulator.class.getName());

  // ============================================================= //
  // ---------------------------- FIELDS ------------------------- //
  // ============================================================= //

  private NFEModel model = null;

  private NFEConnectionManager connManager = null;

  private NFEInteractionEngine iEngine = null;

  private NFERulesEngine rulesEngine = null;

  // ============================================================= //
  // ---------------------------- METHODS ------------------------ //
  // ============================================================= //

  /**
   * Creates a BasicModelManipulator.
   * @param model The map model to perform manipulation on.
   */
  public NFEBasicModelManipulator(NFEModel model) {
    // The connection manager, interaction engine and rules engine are all bound to this model when
    // the manipulator is created.
    this.model = model;
    this.connManager = new NFEConnectionManager(model);
    this.iEngine = new NFEInteractionEngine(model);
    this.rulesEngine = new NFERulesEngine(model.getRulesModel());
  }

  /**
   * @return The connection manager used by this manipulator.
   */
  public NFEConnectionManager getConnectionManager() {
    return this.connManager;
  }

  /**
   * @return The interaction engine used by this manipulator.
   */
  public NFEInteractionEngine getInteractionEngine() {
    return this.iEngine;
  }

  /**
   * Checks whether a point is allowed to be used by features during editing.
   * Returns true if the point is within the available extent of the
   * workspace, and outside any "locked" area.
   * @param point The point to check.
   * @return true if the point is allowed to be used by features during editing.
   */
  public boolean isAllowedPoint(Point2D point) {
    return isAllowedPoint(point.getX(), point.getY());
  }

  /**
   * Checks whether a point is allowed to be used by features during editing.
   * Returns true if the point is within the available extent of the
   * workspace, and outside any "locked" area.
   * @param x X coordinate of the point to check.
   * @param y Y coordinate of the point to check.
   * @return true if the point is allowed to be used by features during editing.
   */
  public boolean isAllowedPoint(double x, double y) {
    boolean isAllowed = isValidPoint(x, y);
    NFEWorkspaceInfo wsInfo = model.getWorkspaceInfo();

    // Without workspace info or a locked area, only the extent check applies.
    if (isAllowed && wsInfo != null && wsInfo.getLockedArea() != null) {
      isAllowed = !wsInfo.getLockedArea().contains(x, y);
    }

    return isAllowed;
  }

  /**
   * Checks whether a rectangular area is allowed to be used by features during
   * editing.
   * Returns true if the rectangle is within the available extent of the
   * workspace, and outside any "locked" area.
   * @param rect The rectangular area.
   * @return true if the rectangular area is allowed to be used by features
   * during editing.
   */
  public boolean isAllowedRectangle(Rectangle2D rect) {
    return isAllowedRectangle(rect.getX(), rect.getY(),
                              rect.getWidth(), rect.getHeight());
  }

  /**
   * Checks whether a rectangular area is allowed to be used by features during
   * editing.
   * Returns true if the rectangle is within the available extent of the
   * workspace, and outside any "locked" area.
   * @param x The X coordinate of the top-left corner of the rectangle to check.
   * @param y The Y coordinate of the top-left corner of the rectangle to check.
   * @param w The width of the rectangle to check.
   * @param h The height of the rectangle to check.
   * @return true if the rectangular area is allowed to be used by features
   * during editing.
   */
  public boolean isAllowedRectangle(double x, double y, double w, double h) {
    // Only two opposite corners are tested against the extent. Because the extent is a range per
    // axis, both corners inside means the whole rectangle is inside, provided w and h are not
    // negative.
    boolean isAllowed = isValidPoint(x, y) && isValidPoint(x + w, y + h);
    NFEWorkspaceInfo wsInfo = model.getWorkspaceInfo();

    if (isAllowed && wsInfo != null && wsInfo.getLockedArea() != null) {
      // Any overlap with the locked area rejects the rectangle, including a partial one.
      isAllowed = !wsInfo.getLockedArea().intersects(x, y, w, h);
    }

    return isAllowed;
  }

  /**
   * Checks whether a point is within the available extent for the workspace
   * associated with this map model.
   * @param x X coordinate of the point to check.
   * @param y Y coordinate of the point to check.
   * @return true if the point is within the available extent for the workspace
   * associated with this map model.
   */
  public boolean isValidPoint(double x, double y) {
    // The first two dimensions are taken as X and Y, and both bounds are inclusive. A NaN
    // coordinate fails every comparison and is rejected.
    List dims = model.getGeometryDescriptor().getDimensions();
    SDODimElement dim0 = (SDODimElement)dims.get(0);
    SDODimElement dim1 = (SDODimElement)dims.get(1);

    return (x >= dim0.getLowerBound() && x <= dim0.getUpperBound() &&
            y >= dim1.getLowerBound() && y <= dim1.getUpperBound());
  }

  /**
   * Removes dangling network elements (links and nodes) starting from a deleted
   * network element.
   * @param delNetElem The deleted network element.
   * @return The network elements that were removed.
   */
  public Collection<NFENetworkElement>
    removedDanglingNetworkElements(NFENetworkElement delNetElem) {
    // The result holds every link and node removed during the walk, not only the starting element.
    Collection<NFENetworkElement> delNetElems = new HashSet();
    removeDanglingNetElems(delNetElem, delNetElems,
                           new HashSet<NFENetworkElement>());

    return delNetElems;
  }

  /**
   * Returns true only when this particular element was removed from the network. Any element that
   * still carries feature elements is left in place, and the walk stops there.
   */
  private boolean removeDanglingNetElems(NFENetworkElement netElem,
                                         Collection<NFENetworkElement>delNetElems,
                                         Set<NFENetworkElement> checkedNetElems) {
    if(netElem == null) {
      throw new IllegalArgumentException("null network element");
    }

    if(delNetElems == null) {
      delNetElems = new HashSet();
    }

    if(checkedNetElems == null) {
      checkedNetElems = new HashSet();
    }

    boolean ret = false;
    // The element is marked before any recursion, so the node-link-node walk never revisits an
    // element and terminates on cycles.
    checkedNetElems.add(netElem);
    Collection associatedFeatElems =
      model.getFeatureElementsOnNetworkElement(netElem);

    // if the network element is not part of any feature,
    // then it is considered to be dangling
    if(associatedFeatElems == null || associatedFeatElems.isEmpty()) {
      if(netElem.isNode()) {
        NFENode node = (NFENode)netElem;
        // A node is dangling only when every attached link has been removed, either in this call
        // or earlier in the walk. A node with no links is removed straight away.
        boolean isNodeDangling = true;

        for(NFELink link : node.getLinks()) {
          boolean isLinkDangling = false;

          if(!checkedNetElems.contains(link)) {
            isLinkDangling = removeDanglingNetElems(link, delNetElems, checkedNetElems);
          } else {
            // A link visited earlier in this walk counts as dangling only if it was actually
            // removed, not merely checked.
            isLinkDangling = delNetElems.contains(link);
          }

          isNodeDangling = isNodeDangling && isLinkDangling;
        }

        if(isNodeDangling) {
          // A non-null result from removeNode is taken as success, and only then is the node
          // reported as deleted.
          ret = (model.getNetwork().removeNode(node.getId())) != null;

          if(ret) {
            delNetElems.add(node);
          }
        }

      } else {
        NFELink link = (NFELink)netElem;
        NFENode startNode = link.getStartNode();
        NFENode endNode = link.getEndNode();

        // A link with no feature elements is removed unconditionally. Its end nodes are then
        // tested in turn, which may cascade further along the network.
        ret = (model.getNetwork().removeLink(link.getId()) != null);

        if(ret) {
          delNetElems.add(link);

          // delete start node, if it is not visited
          if(!checkedNetElems.contains(startNode)) {
            removeDanglingNetElems(startNode, delNetElems, checkedNetElems);
          }

          // delete end node, if it is not visited
          if(!checkedNetElems.contains(endNode)) {
            removeDanglingNetElems(endNode, delNetElems, checkedNetElems);
          }
        }
      }
    }

    return ret;
  }

  /**
   * Reverses the direction of a link by interchanging its coordinates, start
   * node and end node.
   * @param link The link to reverse.
   */
  public void reverseLinkDirection(NFELink link) {
    double[] coords = link.getGeometry().getOrdinatesArray();
    double[] reversedCoords = new double[coords.length];

    // Walks the X,Y pairs from both ends at once: i moves forward while j points at the Y of the
    // mirrored pair. For [x0,y0,x1,y1,x2,y2], i=0 takes indices 4 and 5, i=2 takes 2 and 3, and
    // i=4 takes 0 and 1. This assumes two ordinates per point and an even array length.
    for(int i = 0, j = coords.length - 1; i < coords.length; i += 2, j -= 2) {
      reversedCoords[i] = coords[j - 1];
      reversedCoords[i + 1] = coords[j];
    }

    link.setGeometry(JGeometry.createLinearLineString(reversedCoords,
                                                 2,
                                                 model.getGeometryDescriptor().getSrid()));

    // Both node ids are read before either change is made. After changeLinkStartNode the link's
    // start and end would both report the old end node, so the original start id would be lost.
    long auxNodeId = link.getEndNode().getId();
    long startNodeId = link.getStartNode().getId();
    model.getNetwork().changeLinkStartNode(link.getId(), auxNodeId);
    model.getNetwork().changeLinkEndNode(link.getId(), startNodeId);
  }

  /**
   * Sets the geometry of a network element.
   * Connected network elements adjust their geometry accordingly to preserve
   * connectivity.
   * @param ne The network element to change.
   * @param geometry The new geometry to assign.
   */
  public void setNetworkElementGeometry(NFENetworkElement ne, JGeometry geometry) {
    setNetworkElementGeometry(ne, geometry, new HashSet<NFENetworkElement>());
  }

  /**
   * Sets the geometry of a collection of network elements.
   * Connected network elements adjust their geometry accordingly to preserve
   * connectivity.
   * @param changedNetworkElems Network elements to change.
   * @param changedNetworkElemsGeoms The new geometries to assign for each
   * network element.
   * @param applyRules Whether rules from the rules model should be applied to
   * the affected features.
   * @param tolerance The distance tolerance to be used when applying rules.
   */
  public void setNetworkElementsGeometries(NFENetworkElement[] changedNetworkElems,
                                           JGeometry[] changedNetworkElemsGeoms,
                                           boolean applyRules,
                                           double tolerance) {
    if(changedNetworkElems == null) {
      throw new IllegalArgumentException("null network element array");
    }

    if(changedNetworkElemsGeoms == null) {
      throw new IllegalArgumentException("null changed geometries array");
    }

    if(changedNetworkElems.length != changedNetworkElemsGeoms.length) {
      throw new IllegalArgumentException("lengths of network element and changed geometries " +
                                         "arrays do not match");
    }

    /*
     * After setting the geometries for all network elements, rules should be
     * applied only on the set of affected map features. It would not suffice
     * to just apply rules on the features associated to networkElems, since
     * their adjacent features may contain connected elements different from the
     * ones in networkElems.
     */
    Set<NFENetworkElement> affectedNetElems =
      new HashSet<NFENetworkElement>(Arrays.asList(changedNetworkElems));

    // set the new geometries for each changed network element
    for(int i = 0; i < changedNetworkElems.length; i++) {
      setNetworkElementGeometry(changedNetworkElems[i], changedNetworkElemsGeoms[i],
                                affectedNetElems);
    }

    // apply rules on all affected features (only if asked to)
    Collection<NFEFeatureElement> affectedFeatElems =
      new LinkedList<NFEFeatureElement>();

    // Feature elements are collected from every affected network element, including nodes and
    // links reached through propagation, not only those passed in.
    for(NFENetworkElement affectedNetElem : affectedNetElems) {
      Collection feats = model.getFeatureElementsOnNetworkElement(affectedNetElem);

      if(feats != null && !feats.isEmpty()) {
        affectedFeatElems.addAll(feats);
      }
    }

    // Rules are skipped when no affected network element carries a feature element.
    if(applyRules && !affectedFeatElems.isEmpty()) {
      enforceRules(affectedFeatElems, tolerance);
    }
  }

  private void setNetworkElementGeometry(NFENetworkElement ne, JGeometry geometry,
                                         Set<NFENetworkElement> affectedNetElems) {
    if(ne == null) {
      throw new IllegalArgumentException("null network element");
    }

    if(geometry == null) {
      throw new IllegalArgumentException("null geometry");
    }

    if(affectedNetElems == null) {
      affectedNetElems = new HashSet();
    }

    // The element is recorded before the equality check, so it still counts as affected for rule
    // application even when its geometry did not change.
    affectedNetElems.add(ne);

    // avoid infinite loops and extra work if the new geometry
    // is the same as the existing one
    if(!ne.getGeometry().equals(geometry)) {
      if(ne.isNode()) {
        // if we update the geometry of a node, we must also update the
        // first/last points of the links attached to that node
        NFENode node = (NFENode)ne;
        double[] newCoords = geometry.getPoint();
        Point2D.Double newPoint = new Point2D.Double(newCoords[0], newCoords[1]);

        for(NFELink link : node.getOutLinks()) {
          link.setGeometry(SpatialUtils.moveLinePoint(link.getGeometry(), 0, newPoint));
        }

        for(NFELink link : node.getInLinks()) {
          // This is the ordinate offset of the last point's X for a two-ordinate line: a link with
          // 3 points gives (3 - 1) * 2 = 4. Out links use offset 0, their first point.
          int pIdx = (link.getGeometry().getNumPoints() - 1) * 2;
          link.setGeometry(SpatialUtils.moveLinePoint(link.getGeometry(), pIdx, newPoint));
        }

      } else {
        // if we update the geometry of a link, we must also update the
        // geometries of its connected nodes (if different)
        NFELink link = (NFELink)ne;
        NFENode linkStartNode = link.getStartNode();
        NFENode linkEndNode = link.getEndNode();
        double[] newLinkFirstPointCoordinates = geometry.getFirstPoint();
        double[] newLinkLastPointCoordinates = geometry.getLastPoint();

        // A node is moved only when this link's end actually shifts and the node has not been
        // handled in this pass. The affected set keeps the node update from recursing back into
        // this link. Moving the node reshapes every link attached to it, this one included, before
        // this link's geometry is replaced wholesale below.
        if(!SpatialUtils.isSamePoint(link.getGeometry().getFirstPoint(),
                                     newLinkFirstPointCoordinates) &&
           !affectedNetElems.contains(linkStartNode)) {
           setNetworkElementGeometry(linkStartNode,
                               JGeometry.createPoint(newLinkFirstPointCoordinates,
                                                     2,
                                                     model.getGeometryDescriptor().getSrid()),
                               affectedNetElems);
        }

        if(!SpatialUtils.isSamePoint(link.getGeometry().getLastPoint(),
                                     newLinkLastPointCoordinates) &&
           !affectedNetElems.contains(linkEndNode)) {
          setNetworkElementGeometry(linkEndNode,
                              JGeometry.createPoint(newLinkLastPointCoordinates,
                                                    2,
                                                    model.getGeometryDescriptor().getSrid()),
                              affectedNetElems);
        }
      }

      // This is assigned after the neighbours are handled, so the node updates above worked on the
      // link's old geometry and this geometry is the one that remains.
      ne.setGeometry(geometry);
    }
  }

  /**
   * Removes a feature from the map model.
   * See <b>removeFeatureElement</b> for more info.
   * @param feature The feature to remove from the map model.
   * @return true If the removal was successful.
   */
  public boolean removeFeature(NFEFeature feature) {
    // In this first pass the flag means "at least one element is deletable". A single allowed
    // element is enough to attempt removal of the whole feature.
    boolean allDeleted = false;

    // check if the feature can be removed, in other words, check if there's
    // at least one feature element that can be deleted
    for(NFEFeatureElement featElem : feature.getFeatureElements()) {
      if(canDeleteFeatureElement(featElem)) {
        allDeleted = true;
      }
    }

    if(!allDeleted) {
      return false;
    }

    // remove each element of the feature
    allDeleted = true;
    Iterator featElemIterator = feature.getFeatureElements().iterator();

    // Removal stops at the first element that cannot be removed. Elements removed before it stay
    // removed, and the feature stays in its layer.
    while(allDeleted && featElemIterator.hasNext()) {
      allDeleted = removeFeatureElement((NFEFeatureElement)featElemIterator.next());
    }

    // The feature leaves its layer only if every one of its elements was removed.
    if(allDeleted) {
      allDeleted =
        ((feature.getFeatureLayer().removeFeature(feature.getId())) != null);
    }

    return allDeleted;
  }

  /**
   * Checks whether a feature element lies (at least partly) on an allowed
   * point.
   * @param featElem The feature element to check.
   * @return true if the feature element can be deleted.
   */
  private boolean canDeleteFeatureElement(NFEFeatureElement featElem) {
    boolean ret = false;
    NFENetworkElement ne = featElem.getNetworkElement();

    if(ne.isNode()) {
      // node is in allowed area?
      if(isAllowedPoint(ne.getGeometry().getJavaPoint())) {
        ret = true;
      }
    } else if(ne.isLink()) {
      // check link's start and end nodes
      NFELink link = (NFELink)ne;

      // For links only the start and end nodes are tested, and one allowed end is enough. Interior
      // vertices of the link geometry are not checked against the locked area.
      if(isAllowedPoint(link.getStartNode().getGeometry().getJavaPoint())) {
        ret = true;
      }

      if(isAllowedPoint(link.getEndNode().getGeometry().getJavaPoint())) {
        ret = true;
      }
    }

    return ret;
  }

  /**
   * Removes a feature element from the map model.<br/><br/>
   *
   * The following actions are performed:
   * <ul>
   *   <li> The feature element is disconnected from the network.</li>
   *   <li> The connected network elements are deleted if they are dangling
   *   after the connection removal.</li>
   *   <li> The feature element is removed from its feature.</li>
   * </ul>
   *
   * This operation can only be done on allowed points (see
   * <em>canDeleteFeatureElement</em>).
   *
   * @param featElem The feature element to remove from the model.
   * @return true If the removal was successful.
   * @see #isAllowedPoint(Point2D)
   */
  public boolean removeFeatureElement(NFEFeatureElement featElem) {
    if(!canDeleteFeatureElement(featElem)) {
      return false;
    }

    boolean deleted = false;
    NFEFeature feature = featElem.getFeature();
    NFENetworkElement netElem = featElem.getNetworkElement();
    boolean isCreationMode =
      NFEEditionMode.FEATURES_FROM_SCRATCH == model.getEditionMode();

    // if we are in FEATURES_FROM_SCRATCH mode, the network elements need to be
    // taken care of
    if(isCreationMode) {
      // geoms not available; this can be improved
      connManager.disconnect(featElem, (Collection<NFEFeatureElement>) null,
                             FeatureElement.FeatureElementType.LINE != featElem.getType());
    }

    deleted = feature.removeFeatureElement(featElem);

    // Dangling removal runs only after the feature element has left its feature, because the walk
    // treats a network element as dangling only when no feature elements are reported on it.
    // Network elements are altered only in FEATURES_FROM_SCRATCH mode.
    if(deleted && isCreationMode) {
      // now, try to delete dangling network elements. Note that we only
      // check for dangling elements starting from the network element that we
      // disconnected for this feature / feature element.
      // This operation will guarantee each network element deletion will be
      // checked only once, instead of doing it for every adjacent map feature.
      removedDanglingNetworkElements(netElem);
    }

    return deleted;
  }

  /**
   * Applies the attributes and properties of a feature class on a feature.
   * This method only applies attributes for which a default value is
   * specified; all other attributes remain unassigned.
   * @param feature The feature to apply the feature class on.
   * @param featClass The feature class to apply on the feature.
   */
  public void applyFeatureClass(NFEFeature feature, NFEFeatureClass featClass) {
    // set reference to feature class
    feature.setFeatureClass(featClass);

    // set default values on the enhanced feature object
    Collection acs = featClass.getAttributeConstraints();

    // The class reference is set even when there are no constraints. Attributes without a default
    // keep whatever value the feature already had.
    if(acs == null || acs.isEmpty()) {
      return;
    }

    // assign default attribute values
    for(NFEAttributeConstraint ac : (Collection<NFEAttributeConstraint>)acs) {
      if(ac.getDefaultValue() != null) {
        feature.setAttribute(ac.getAttributeDescriptor().getName(),
                             ac.getDefaultValue());
      }
    }
  }

  /**
   * Sets whether a feature is currently active or not.
   * This is performed by making all its associated network elements active or
   * not.
   * @param feature The feature to set the active status.
   * @param active The new active status for the feature.
   * @see NFENetworkElement#setActive(boolean)
   */
  public void setFeatureActive(NFEFeature feature, boolean active) {
    for(NFEFeatureElement feGeom : feature.getFeatureElements()) {
      feGeom.getNetworkElement().setActive(active);
    }
  }

  /**
   * Sets whether a linear feature is bidirected or not.
   * This is performed by making all its associated network elements (only
   * links) bidirected or not.
   * @param feature The feature to set the bidirection status for.
   * @param bidirected The new bidirection status for the feature.
   * @see NFELink#isBidirected()
   */
  public void setFeatureBidirected(NFEFeature feature, boolean bidirected) {
    for(NFEFeatureElement feGeom : feature.getFeatureElements()) {
      // Point elements are skipped; only LINE elements have their links changed.
      if(FeatureElement.FeatureElementType.LINE == feGeom.getType()) {
        ((NFELink)feGeom.getNetworkElement()).setBidirected(bidirected);
      }
    }
  }

  /**
   * Reverses the direction of the links associated with a linear feature.
   * This is performed by reversing the coordinates of every network element
   * (link) in the feature.
   * @param feature The feature to reverse.
   * @see #reverseLinkDirection(NFELink)
   */
  public void reverseLineFeatureDirection(NFEFeature feature) {
    for(NFEFeatureElement feGeom : feature.getFeatureElements()) {
      // Only link-based elements are reversed. Point elements and the order of elements in the
      // feature are unchanged.
      if(feGeom.getNetworkElement().isLink()) {
        reverseLinkDirection((NFELink)feGeom.getNetworkElement());
      }
    }
  }

  /**
   * Moves a feature element to another network element.
   * The network element can be a node or a link.<br/>
   * The following restrictions apply:
   * <ul>
   *   <li> Only point on node features can be moved between nodes, and only
   *   point on line features can be moved between links.</li>
   * </ul>
   * @param oldFeatElem The feature element to move to another network element.
   * @param newNetElem The new network element that the feature element will be
   * moved to.
   * @param linkPercentage If the new network element is a link, this parameter
   * specifies the position over the link for the new feature element.
   * @return The new feature element that was created for the target network
   * element.
   */
  public NFEFeatureElement
    moveFeatureElementToNetworkElement(NFEFeatureElement oldFeatElem,
                                       NFENetworkElement newNetElem,
                                       double linkPercentage) {
    if(oldFeatElem == null) {
      throw new IllegalArgumentException("null feature element");
    }

    if(newNetElem == null) {
      throw new IllegalArgumentException("null network element");
    }

    NFEFeatureElement newFeatElem = null;
    NFENetworkElement oldNetElem = oldFeatElem.getNetworkElement();

    // Nothing changes, and null is returned, when the target is the current network element or
    // when a LINE element is moved onto something other than a link. Otherwise a LINE element keeps
    // its start and end percentages on the new link, and a point element becomes POINT_ON_NODE or
    // POINT_ON_LINK depending on the target.
    if(!oldNetElem.equals(newNetElem) &&
       (FeatureElement.FeatureElementType.LINE != oldFeatElem.getType() ||
        newNetElem.isLink())) {
      // create a new feature element for the network element to insert
      if(FeatureElement.FeatureElementType.LINE == oldFeatElem.getType()) {
        newFeatElem =
          createLineFeatureElement((NFELink)newNetElem,
                                   oldFeatElem.getStartPercentage(),
                                   oldFeatElem.getEndPercentage(),
                                   oldFeatElem.getFeature().getFeatureLayer().getId(),
                                   oldFeatElem.getSequence());
      } else {
        if(newNetElem.isNode()) {
          newFeatElem =
            createPONFeatureElement((NFENode)newNetElem,
                                    oldFeatElem.getFeature().getFeatureLayer().getId(),
                                    oldFeatElem.getSequence());
        } else {
          newFeatElem =
            createPOLFeatureElement((NFELink)newNetElem, linkPercentage,
                                    oldFeatElem.getFeature().getFeatureLayer().getId(),
                                    oldFeatElem.getSequence());
        }
      }

      // The new element is fully built before the old one is removed. The network elements
      // themselves are left untouched.
      NFEFeature feat = oldFeatElem.getFeature();
      feat.removeFeatureElement(oldFeatElem);
      feat.addFeatureElement(newFeatElem);
    }

    return newFeatElem;
  }

  /**
   * Inserts a node at an existing feature element on a link.
   * The link associated with the feature element is split in two, by
   * connecting the new node to the existing link, and creating a new link from
   * the node to the old link's end node. Geometries for the links are also
   * adapted accordingly.
   * A feature element for the new link is also added to the feature containing
   * the feature element provided.
   * @param linkFeatElem The link feature element where the new node will be
   * inserted.
   * @param node The new node to insert.
   * @return The new feature element that was created for the link created from
   * the new node and the link's old end node
   */
  private NFEFeatureElement insertNode(NFEFeatureElement linkFeatElem,
                                      NFENode node) {
    if(linkFeatElem == null) {
      throw new IllegalArgumentException("null line feature element");
    }

    if(node == null) {
      throw new IllegalArgumentException("null node");
    }

    if(FeatureElement.FeatureElementType.LINE != linkFeatElem.getType()) {
      throw new IllegalArgumentException("a feature element of type LINE is expected");
    }

    NFELink link = (NFELink)linkFeatElem.getNetworkElement();
    NFENode endNode = link.getEndNode();
    JGeometry linkGeom = linkFeatElem.getNetworkElement().getGeometry();
    double[] coords = linkGeom.getFirstPoint();
    double[] lastCoords = linkGeom.getLastPoint();
    Point2D.Double linkStartPoint = new Point2D.Double(coords[0], coords[1]);
    Point2D.Double linkEndPoint = new Point2D.Double(lastCoords[0], lastCoords[1]);
    Point2D newNodePoint = node.getGeometry().getJavaPoint();

    // disconnect existing link from its end node, link to the new node instead
    JGeometry newLinkGeom = SpatialUtils.getSubLine(linkGeom, linkStartPoint,
                                                newNodePoint, 0.0);
    NFELink newLink = createLink(node, endNode,
                                 SpatialUtils.getSubLine(linkGeom, newNodePoint, linkEndPoint, 0.0));
    // The new link is covered from 0 to 1, and sequence 0 lets the factory assign one.
    NFEFeatureElement newFeatElem =
      createLineFeatureElement(newLink, 0, 1, linkFeatElem.getFeature().getFeatureLayer().getId(),
                               0);
    model.getNetwork().changeLinkEndNode(link.getId(), node.getId());
    link.setGeometry(newLinkGeom);
    linkFeatElem.getFeature().addFeatureElement(newFeatElem);

    return newFeatElem;
  }

  /**
   * Connects a link feature element to an existing node.
   * The start or end node of the link is changed in the network, the link's
   * end points are adjusted to its nodes, and the node it was previously
   * attached to is removed if it became dangling.
   * @param linkFeatElem The link feature element to have its start or end node
   * modified.
   * @param node The new node to connect the link feature element to.
   * @param start If the node provided should become the start node of the link
   * feature element, false if it should become its end node.
   */
  private void connectToNode(NFEFeatureElement linkFeatElem, NFENode node,
                             boolean start) {
    NFELink link = (NFELink)linkFeatElem.getNetworkElement();
    // The old node is captured before the network change, because afterwards the link no longer
    // reports it.
    NFENode oldAuxNode = null;

    if(start) {
      oldAuxNode = link.getStartNode();
      model.getNetwork().changeLinkStartNode(link.getId(), node.getId());
    } else {
      oldAuxNode = link.getEndNode();
      model.getNetwork().changeLinkEndNode(link.getId(), node.getId());
    }

    // update link geometry if it has changed
    updateLinkGeometry(link);

    // the node disconnected from the link is removed if it is now dangling
    removedDanglingNetworkElements(oldAuxNode);
  }

  /**
   * For a link, this method updates its geometry based on the geometry of
   * its associated start and end nodes.
   * Note that this method adjusts the start/end points of the link only; the
   * rest of the geometry does not change.
   * @param link The link whose geometry needs to change.
   */
  public void updateLinkGeometry(NFELink link) {
    // update link geometry if it has changed
    double[] startNodeCoords = link.getStartNode().getGeometry().getPoint();
    double[] endNodeCoords = link.getEndNode().getGeometry().getPoint();
    double[] linkCoords = null;
    int srid = model.getGeometryDescriptor().getSrid();

    if(link.getGeometry() != null) {
      linkCoords = link.getGeometry().getOrdinatesArray();
      // Only the first and last ordinate pairs are overwritten; interior vertices stay as they
      // are. For example, link [0,0, 5,5, 10,0] with its start node at (1,1) and end node at (9,0)
      // becomes [1,1, 5,5, 9,0]. This assumes two ordinates per point.
      System.arraycopy(startNodeCoords, 0, linkCoords, 0, 2);
      System.arraycopy(endNodeCoords, 0, linkCoords, linkCoords.length - 2, 2);
    } else {
      // Without a geometry the link becomes a straight segment between its two nodes.
      linkCoords = new double[] {
        startNodeCoords[0], startNodeCoords[1],
        endNodeCoords[0], endNodeCoords[1]
      };
    }

    link.setGeometry(JGeometry.createLinearLineString(linkCoords,
                                                 2, srid));
  }

  /**
   * LINE elements fit any class whose shape is not POINT, and every other element type fits only
   * POINT classes. A null class is never compatible.
   */
  public static boolean
  isFeatureElementCompatibleWithFeatureClass(FeatureElement.FeatureElementType geomType,
                                             NFEFeatureClass featClass) {
    boolean isCompatible = false;

    if(featClass != null) {
      isCompatible =
        (geomType == FeatureElement.FeatureElementType.LINE &&
              featClass.getShape() != NFEFeatureShape.POINT) ||
             (geomType != FeatureElement.FeatureElementType.LINE &&
              featClass.getShape() == NFEFeatureShape.POINT);
    }

    return isCompatible;
  }

  /**
   * POINT_ON_NODE needs a node; every other type, including LINE, needs a link. A null network
   * element is never compatible.
   */
  public static boolean
    isFeatureElementCompatibleWithNetworkElement(FeatureElement.FeatureElementType geomType,
                                                 NFENetworkElement netElem) {
    boolean isCompatible = false;

    if(netElem != null) {
      isCompatible =
          (geomType != FeatureElement.FeatureElementType.POINT_ON_NODE &&
           netElem.isLink()) ||
          (geomType == FeatureElement.FeatureElementType.POINT_ON_NODE &&
           netElem.isNode());
    }

    return isCompatible;
  }

  /**
   * The feature is added to its layer with no elements, carrying only the class's default
   * attribute values. A null featClass or feature layer fails with a NullPointerException.
   */
  public NFEFeature createFeature(NFEFeatureClass featClass) {
    NFEFeatureLayer featureLayer = featClass.getFeatureLayer();
    NFEFeature feat = model.getModelObjectFactory().createFeature(featureLayer.getId());
    feat.setFeatureLayer(featureLayer);
    feat.setFeatureClass(featClass);
    applyFeatureClass(feat, featClass);

    // add feature to its layer
    featureLayer.addFeature(feat);

    return feat;
  }

  /**
   * Creates a new point feature and adds it to the map model.
   * @param featClass The feature class to use for the new feature.
   * @param location The location of the new feature.
   * @return The new feature that was created and added to the map model.
   */
  public NFEFeature
    createPointFeature(NFEFeatureClass featClass,
                       JGeometry location,
                       boolean applyRules,
                       double tolerance) {
    NFEFeature feat = createStandalonePointFeature(featClass, location);
    // Rules are enforced only on the new feature's own elements.
    feat.getFeatureLayer().addFeature(feat);

    if(applyRules) {
      enforceRules(feat.getFeatureElements(), tolerance);
    }

    return feat;
  }

  /**
   * Creates a new point feature of a given feature class on a new node at the
   * given location, without adding the feature to its feature layer.
   * @param featClass The feature class of the point feature to create.
   * @param location The location of the point feature to create.
   * @return The new point feature.
   */
  public NFEFeature createStandalonePointFeature(NFEFeatureClass featClass,
                                                 JGeometry location) {
    if(featClass == null) {
      throw new IllegalArgumentException("null feature class");
    }

    if(featClass.getFeatureLayer() == null) {
      throw new IllegalArgumentException("null feature class' feature layer");
    }

    if(location == null) {
      throw new IllegalArgumentException("null point geometry");
    }

    if(location.getPoint() == null) {
      throw new IllegalArgumentException("invalid point geometry");
    }

    NFEFeatureLayer featureLayer = featClass.getFeatureLayer();
    // The node is added to the network here, even though the feature itself is not added to any
    // layer.
    NFEFeatureElement featElem =
           createPONFeatureElement(createNode(location), featureLayer.getId(), 0);
    NFEFeature feat = model.getModelObjectFactory().createFeature(featureLayer.getId());
    feat.setFeatureLayer(featureLayer);
    applyFeatureClass(feat, featClass);
    feat.addFeatureElement(featElem);

    return feat;
  }

  /**
   * Creates a new line feature from a provided linear geometry.
   * This makes sure that any predefined connected point is taken into account.
   * The new nodes created on the line geometry comprise the network
   * representation for the new feature.<br/>
   * Rule enforcement is available.
   * @param featClass The feature class of the line feature to create.
   * @param lineGeom The geometry of the line feature to create.
   * @param enforceRules Whether rules should be enforced on the new feature.
   * @param rulesTolerance The distance tolerance to be used when applying
   * rules.
   * @return The new feature that was created and added to the map model.
   */
  public NFEFeature createLineFeature(NFEFeatureClass featClass,
                                      JGeometry lineGeom,
                                      boolean enforceRules,
                                      double rulesTolerance) {
    if(featClass == null) {
      throw new IllegalArgumentException("null feature class");
    }

    if(featClass.getFeatureLayer() == null) {
      throw new IllegalArgumentException("null feature class' feature layer");
    }

    if(lineGeom == null) {
      throw new IllegalArgumentException("null line geometry");
    }

    NFEFeature feat = null;
    Collection affectedFeatureElements = new LinkedList();
    NFEFeatureLayer featureLayer = featClass.getFeatureLayer();
    double[] lineStartPoint = lineGeom.getFirstPoint();
    double[] lineEndPoint = lineGeom.getLastPoint();
    NFENode newFirstNode = null;
    NFENode newLastNode = null;

    // create a feature for the newly digitized geometry
    feat = model.getModelObjectFactory().createFeature(featureLayer.getId());
    feat.setFeatureLayer(featureLayer);
    applyFeatureClass(feat, featClass);
    Collection<NFEPredefinedConnectedPoint> predefConPoints =
      featClass.getPredefinedConnectedPoints();
    // The point features are created and added to their own layers without rule enforcement. The
    // list comes back sorted by position, or null when the class has no predefined points.
    List<NFEFeature> predefinedConPointFeats = createPredefinedConnectedPointFeatures(predefConPoints, lineGeom);

    if(predefinedConPointFeats != null && !predefinedConPointFeats.isEmpty()) {
      for(NFEFeature predefinedConPointFeat : predefinedConPointFeats) {
        // retrieve the network element of the feature, it should be a node
        NFEFeatureElement netFeatElem = predefinedConPointFeat.getFeatureElements().get(0);
        NFENode node = (NFENode)netFeatElem.getNetworkElement();
        JGeometry nodeGeom = node.getGeometry();
        double[] nodeCoords = nodeGeom.getPoint();
        affectedFeatureElements.add(netFeatElem);

        // is the new predefined point the first node?
        if(newFirstNode == null &&
           SpatialUtils.isSamePoint(lineStartPoint, nodeCoords)) {
          newFirstNode = node;

        // not the first node, intermediate nodes
        } else {
          // the line starts at a new node placed before this intermediate node
          if(newFirstNode == null) {
            // For the first intermediate point, when no point lies on the start, a new node is
            // created at the line's start.
            newFirstNode = createNode(lineStartPoint);
          }

          // Each segment runs from the current first node to this point's node, and is cut from
          // the digitized geometry.
          feat.addFeatureElement(
                  createLineFeatureElement(createLink(newFirstNode, node,
                                                      SpatialUtils.getSubLine(lineGeom,
                                                                              newFirstNode.getGeometry().getJavaPoint(),
                                                                              nodeGeom.getJavaPoint(), 0.0)),
                                           0, 1, feat.getFeatureLayer().getId(), 0));

          // is the new predefined point the last node?
          if(SpatialUtils.getDistance(lineEndPoint[0], lineEndPoint[1],
                                      nodeCoords[0], nodeCoords[1]) < 1E-5) {
            newLastNode = node;
          } else {
            newFirstNode = node;
          }
        }
      }

      // create an additional node and feature element if the last new
      // predefined point does not correspond to the last point of the
      // digitized geometry
      if(newLastNode == null) {
        // If no predefined point lies at the line's end, a final node and segment are added to
        // close the line.
        newLastNode = createNode(lineEndPoint);
        feat.addFeatureElement(
                createLineFeatureElement(createLink(newFirstNode, newLastNode,
                                                    SpatialUtils.getSubLine(lineGeom,
                                                                            newFirstNode.getGeometry().getJavaPoint(),
                                                                            newLastNode.getGeometry().getJavaPoint(), 0.0)),
                                         0, 1, feat.getFeatureLayer().getId(), 0));
      }

    // no point features, just create the first and last nodes
    } else {
      // With no predefined points, the whole digitized geometry becomes a single link between two
      // new nodes.
      NFELink newLink = createLink(createNode(lineStartPoint), createNode(lineEndPoint),
                                   lineGeom);
      feat.addFeatureElement(createLineFeatureElement(newLink, 0, 1, feat.getFeatureLayer().getId(), 0));
    }

    // add the new feature to the map model
    featureLayer.addFeature(feat);

    if(enforceRules) {
      // The predefined points' elements were gathered above, so rules are checked on them together
      // with the line's own elements.
      affectedFeatureElements.addAll(feat.getFeatureElements());
      enforceRules(affectedFeatureElements, rulesTolerance);
    }

    return feat;
  }

  /**
   * Creates point features for predefined connected points over a line
   * geometry.
   * @param predefinedConPts The set of predefined connected points.
   * @param lineGeom The parent line geometry.
   * @return The collection of point features.
   */
  public List<NFEFeature>
  createPredefinedConnectedPointFeatures(Collection<NFEPredefinedConnectedPoint> predefinedConPts,
                                         JGeometry lineGeom) {
    // This stays null, not empty, when no predefined points are given.
    List<NFEFeature> predefPtFeats = null;

    if(predefinedConPts != null && !predefinedConPts.isEmpty()) {
      double[] lineCoords = lineGeom.getOrdinatesArray();
      predefPtFeats = new ArrayList(predefinedConPts.size());
      List<NFEPredefinedConnectedPoint> sortedPredefConPts = new ArrayList(predefinedConPts);
      sortPredefinedConnectedPoints(sortedPredefConPts);

      for(NFEPredefinedConnectedPoint predefinedConnectedpoint : sortedPredefConPts) {
        Point2D pointOnLine = SpatialUtils.getPointOnLine(lineCoords,
                                                    predefinedConnectedpoint.getPosition() / 100.0);

        predefPtFeats.add(createPointFeature(predefinedConnectedpoint.getPointFeatureClass(),
                                JGeometry.createPoint(new double[] { pointOnLine.getX(), pointOnLine.getY() },
                                                      2, lineGeom.getSRID()),
                                 false, 0));
      }
    }

    return predefPtFeats;
  }

  private void sortPredefinedConnectedPoints(List<NFEPredefinedConnectedPoint> predefinedConPts) {
    Collections.sort(predefinedConPts, new Comparator<NFEPredefinedConnectedPoint>() {
      public int compare(NFEPredefinedConnectedPoint object1, NFEPredefinedConnectedPoint object2) {
        // The position difference is truncated to an int, so positions less than 1 apart, such as
        // 10.2 and 10.7, compare as equal. Because Collections.sort is stable, such points keep
        // their input order.
        return (int)(object1.getPosition() - object2.getPosition());
      }
    });
  }

  /**
   * Creates a collection of feature elements that can be reached given the
   * network supporting a certain feature element.
   * @param featElem The feature element to use to get adjacent feature
   * elements.
   * @param range The maximum number of hops from the network element in
   * <em>featElem</em> to build a list of feature elements.
   * @return A list of adjacent feature elements
   */
  public Collection<NFEFeatureElement>
  getAdjacentFeatureElements(NFEFeatureElement featElem, int range) {
    Set ret = new HashSet();
    Set visitedNetElems = new HashSet();
    gatherAdjacentFeatureElements(featElem.getNetworkElement(), ret,
                                  visitedNetElems, range);

    return ret;
  }

  private void
  gatherAdjacentFeatureElements(NFENetworkElement netElem,
                                Set<NFEFeatureElement> adjacentFeatElems,
                                Set<NFENetworkElement> checkedNetElems,
                                int range) {
    // The visited set guards only recursion. Feature elements on neighbours are still added even
    // when those neighbours were already visited.
    checkedNetElems.add(netElem);
    Collection feats = null;
    // The range is spent before neighbours are collected, so immediate neighbours are always
    // gathered, even for a range of 0 or less. Recursion goes one hop further only while at least
    // 1 remains. From a node, range 1 gathers the elements on its links, and range 2 also gathers
    // those on the far nodes of those links.
    range--;

    if(netElem.isNode()) {
      NFENode node = (NFENode)netElem;

      for(NFELink link : node.getLinks()) {
        feats = model.getFeatureElementsOnNetworkElement(link);

        if(feats != null && !feats.isEmpty()) {
          adjacentFeatElems.addAll(feats);
        }

        if(range >= 1 && !checkedNetElems.contains(link)) {
          gatherAdjacentFeatureElements(link, adjacentFeatElems,
                                        checkedNetElems, range);
        }
      }
    } else {
      NFELink link = (NFELink)netElem;
      NFENode startNode = link.getStartNode();
      NFENode endNode = link.getEndNode();
      Collection startNodeFeats = model.getFeatureElementsOnNetworkElement(startNode);
      Collection endNodeFeats = model.getFeatureElementsOnNetworkElement(endNode);

      if(startNodeFeats != null && !startNodeFeats.isEmpty()) {
        adjacentFeatElems.addAll(startNodeFeats);
      }

      if(endNodeFeats != null && !endNodeFeats.isEmpty()) {
        adjacentFeatElems.addAll(endNodeFeats);
      }

      if(range >= 1) {
        if(!checkedNetElems.contains(startNode)) {
          gatherAdjacentFeatureElements(startNode, adjacentFeatElems,
                                        checkedNetElems, range);
        }

        if(!checkedNetElems.contains(endNode)) {
          gatherAdjacentFeatureElements(endNode, adjacentFeatElems,
                                        checkedNetElems, range);
        }
      }
    }
  }

  /**
   * Creates a node at a given location in the current map model.
   * @param location The location of the new node.
   * @return The new node.
   */
  public NFENode createNode(double[] location) {
    return createNode(JGeometry.createPoint(location, 2,
                                            model.getGeometryDescriptor().getSrid()));
  }

  /**
   * Creates a node with a given geometry in the current map model.
   * @param nodeGeom The geometry of the new node.
   * @return The new node.
   */
  public NFENode createNode(JGeometry nodeGeom) {
    NFENode netNode = model.getModelObjectFactory().createNode();
    netNode.setGeometry(nodeGeom);
    model.getNetwork().addNode(netNode);

    return netNode;
  }

  /**
   * Creates a link between two nodes in the current map model.
   * @param startNode The link's start node.
   * @param endNode The link's end node.
   * @return The new link.
   */
  public NFELink createLink(NFENode startNode, NFENode endNode) {
    return createLink(startNode, endNode, null);
  }

  /**
   * Creates a link between two nodes in the current map model.<br/>
   * The geometry for the link has to describe a line that passes through the
   * geometries of the nodes provided. If no geometry is given, one is built
   * from the nodes' locations.
   * @param startNode The link's start node.
   * @param endNode The link's end node.
   * @param linkGeom The geometry of the new link.
   * @return The new link.
   */
  public NFELink createLink(NFENode startNode, NFENode endNode, JGeometry linkGeom) {
    // The link is created with its nodes first, so that updateLinkGeometry can read their
    // locations.
    NFELink link = model.getModelObjectFactory().createLink(startNode, endNode);

    // A given geometry is used as is; it is not checked against the node locations.
    if(linkGeom != null) {
      link.setGeometry(linkGeom);
    } else {
      updateLinkGeometry(link);
    }

    model.getNetwork().addLink(link);

    return link;
  }

  /**
   * Creates a <tt>NFEFeatureElement</tt> for a <em>POINT_ON_NODE</em>
   * geometry over a <tt>NFENode</tt> in a network.
   * @param node The node associated to the new <tt>NFEFeatureElement</tt>.
   * @return A <tt>NFEFeatureElement</tt> for a <em>POINT_ON_NODE</em> geometry
   * over the node provided.
   */
  public NFEFeatureElement
    createPONFeatureElement(NFENode node, long featureLayerId, long sequence) {
    if(node == null) {
      throw new IllegalArgumentException("null node");
    }

    // Point-on-node elements carry both percentages as 0.
    return createFeatElem(node, FeatureElement.FeatureElementType.POINT_ON_NODE, 0, 0, featureLayerId, sequence);
  }

  /**
   * Creates a <tt>NFEFeatureElement</tt> for POINT_ON_LINK geometry over a
   * given link at a percentage of the link's length.
   * @param link The link associated to the new <tt>NFEFeatureElement</tt>.
   * @param percentage The percentage over <em>link</em>'s length to mark the
   * location of the <tt>NFEFeatureElement</tt> to create.
   * @return A <tt>NFEFeatureElement</tt> for POINT_ON_LINK geometry over a
   * given link at a percentage of the link's length.
   * @throws IllegalArgumentException if <em>percentage</em> is beyond the link
   * limits; i.e., not between 0 and 1.
   */
  public NFEFeatureElement
    createPOLFeatureElement(NFELink link, double percentage, long featureLayerId, long sequence) {
    if(link == null) {
      throw new IllegalArgumentException("null link");
    }

    // Both bounds are inclusive: 0 is the link's start and 1 its end.
    if(percentage < 0 || percentage > 1) {
      throw new IllegalArgumentException("position must be between 0 and 1");
    }

    return createFeatElem(link, FeatureElement.FeatureElementType.POINT_ON_LINK, percentage, 0, featureLayerId, sequence);
  }

  /**
   * Creates a <tt>NFEFeatureElement</tt> for LINE geometry over a given link
   * at a start and end percentage of the link's length.
   * @param link The link associated to the new <tt>NFEFeatureElement</tt>.
   * @param startPosition The start percentage over <em>link</em>'s length to
   * mark the start location of the <tt>NFEFeatureElement</tt> to create.
   * @param endPosition The end percentage over <em>link</em>'s length to
   * mark the end location of the <tt>NFEFeatureElement</tt> to create.
   * @return A <tt>NFEFeatureElement</tt> for a line geometry between percentages
   * start and end over a link.
   * @throws IllegalArgumentException if either start or the end position are
   * beyond the link limits; i.e., not between 0 and 1.
   */
  public NFEFeatureElement
    createLineFeatureElement(NFELink link, double startPosition,
                             double endPosition, long featureLayerId, long sequence) {
    if(link == null) {
      throw new IllegalArgumentException("null link");
    }

    if(startPosition < 0 || startPosition > 1) {
      throw new IllegalArgumentException("start position must be between 0 and 1");
    }

    if(endPosition < 0 || endPosition > 1) {
      throw new IllegalArgumentException("position position must be between 0 and 1");
    }

    return createFeatElem(link, FeatureElement.FeatureElementType.LINE, startPosition, endPosition, featureLayerId, sequence);
  }

  private NFEFeatureElement
    createFeatElem(NFENetworkElement netElem,
                   FeatureElement.FeatureElementType geomType,
                   double startPerc,
                   double endPerc,
                   long featureLayerId,
                   long sequence) {
    NFEFeatureElement featElem = null;

    // A positive sequence is passed to the factory; with zero or a negative value the factory
    // chooses one.
    if(sequence > 0) {
      featElem = model.getModelObjectFactory().createFeatureElement(featureLayerId, sequence);
    } else {
      featElem = model.getModelObjectFactory().createFeatureElement(featureLayerId);
    }

    featElem.setType(geomType);
    featElem.setStartPercentage(startPerc);
    featElem.setEndPercentage(endPerc);
    featElem.setNetworkElement(netElem);

    return featElem;
  }

  /**
   * @return The rules engine used by this manipulator.
   */
  public NFERulesEngine getRulesEngine() {
    return this.rulesEngine;
  }

  /**
   * Enforces rules on a collection of feature elements.
   * @param featureElements The feature elements to apply rules on.
   * @param rulesTolerance The distance tolerance to be used when applying
   * rules.
   */
  public void enforceRules(Collection<NFEFeatureElement> featureElements,
                           double rulesTolerance) {
    // Each element is tested for intersections against the whole collection it came from. Rules
    // are applied once for every element that has intersections.
    for(NFEFeatureElement fe : featureElements) {
      List intersections =
        iEngine.findIntersections(fe, featureElements,
                                  rulesTolerance);

      if(intersections != null && !intersections.isEmpty()) {
        rulesEngine.applyConnectivityRules(intersections);
      }
    }
  }
}
