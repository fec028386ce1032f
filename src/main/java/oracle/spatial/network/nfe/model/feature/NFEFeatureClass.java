package oracle.spatial.network.nfe.model.feature;

import java.util.Collection;
import java.util.List;

import oracle.sdovis.style.Style;

/**
 * NFE <tt>Feature Class</tt> represents a <code>class</code> for a set of 
 * <code>Feature</code>s in a {@link NFEFeatureLayer}, and specifies how the 
 * <code>Feature</code>s are
 * represented. For example, points, lines, etc., and how every
 * <code>Feature</code> is connected to the network. For example
 * a <code>Node-to-node</code>, <code>Node-to-edge</code> or 
 * <code>Edge-to-edge</code> connections.
 * <p>
 * It also contains a set of {@link NFEAttributeConstraint}s, which determine
 * <code>Feature</code>'s attribute values for {@link NFEFeatureElement}s
 * of <code>Feature</code>s belonging to the <code>Feature Class</code>.
 * </p> 
 */
public abstract class NFEFeatureClass {

	/**
	 * Identifier of this <code>Feature Class</code>.
	 * 
	 * @return Feature Class identifier
	 */
	public abstract long getId();

	/**
	 * Sets the identifier of this <code>Feature Class</code>.
	 * 
	 * @param id
	 *            Feature Class id
	 */
	public abstract void setId(long id);

	/**
	 * To which <code>Feature Layer</code> this <code>Feature Class</code>
	 * belongs to.
	 * 
	 * @return feature layer
	 */
	public abstract NFEFeatureLayer getFeatureLayer();

	/**
	 * Sets to which <code>Feature Layer</code> this <code>Feature Class</code>
	 * belongs to.
	 * 
	 * @param featureLayer
	 *            Feature Layer
	 */
	public abstract void setFeatureLayer(NFEFeatureLayer featureLayer);

	/**
	 * The name of this <code>Feature Class</code>.
	 * 
	 * @return class name
	 */
	public abstract String getName();

	/**
	 * Sets the name of this <code>Feature Class</code>.
	 * 
	 * @param name
	 *            class name
	 */
	public abstract void setName(String name);

	/**
	 * Shape to be used for representing <code>Feature</code>s in this
	 * <code>Feature Class</code>.
	 * 
	 * @return feature shape
	 * @see NFEFeatureShape
	 */
	public abstract NFEFeatureShape getShape();

	/**
	 * Sets the Shape to be used for representing <code>Feature</code>s in this
	 * <code>Feature Class</code>.
	 * 
	 * @param shape
	 *            feature shape
	 * @see NFEFeatureShape
	 */
	public abstract void setShape(NFEFeatureShape shape);

	/**
	 * Maximun number of <i>in</i> links that <code>Feature</code>s of this
	 * <code>Feature Class</code> can have.
	 * 
	 * @return maximun number of <i>in</i> links
	 */
	public abstract int getMaxInConnections();

	/**
	 * Sets the maximun number of <i>In</i> links that <code>Feature</code>s of
	 * this <code>Feature Class</code> can have.
	 * 
	 * @param maxInConnections
	 *            maximun number of <i>in</i> links
	 */
	public abstract void setMaxInConnections(int maxInConnections);

	/**
	 * Maximun number of <i>out</i> links that <code>Feature</code>s of this
	 * <code>Feature Class</code> can have.
	 * 
	 * @return maximun number of <i>out</i> links
	 */
	public abstract int getMaxOutConnections();

	/**
	 * Sets the maximun number of <i>out</i> links that <code>Feature</code>s of
	 * this <code>Feature Class</code> can have.
	 * 
	 * @param maxOutConnections
	 *            maximun number of out links
	 */
	public abstract void setMaxOutConnections(int maxOutConnections);

	/**
	 * Name of the style to be used with this feature class.
	 * 
	 * @return style name
	 */
	public abstract String getStyleName();

	/**
	 * Sets the name of the style to be used with this feature class.
	 * 
	 * @param styleName
	 *            the name of the style
	 */
	public abstract void setStyleName(String styleName);

	/**
	 * The concrete style to be used with this feature class.
	 * 
	 * @return style
	 */
	public abstract Style getStyle();

	/**
	 * Sets the concrete style.
	 * 
	 * @param style
	 *            the style to be used
	 */
	public abstract void setStyle(Style style);

	/**
	 * {@link NFEAttributeConstraint}s, which determine
	 * <code>Feature</code>'s attribute values for {@link NFEFeatureElement}s
	 * of <code>Feature</code>s belonging to this <code>Feature Class</code>.
	 * 
	 * @return a collection of {@link NFEAttributeConstraint}
	 */
	public abstract Collection<NFEAttributeConstraint> getAttributeConstraints();

	/**
	 * Adds an attribute constraint to this <code>Feature Class</code>.
	 * 
	 * @param attributeConstraint
	 *            the attribute constraint to be added
	 */
	public abstract void addAttributeConstraint(
			NFEAttributeConstraint attributeConstraint);

	/**
	 * Removes an attribute constraint from this <code>Feature Class</code>.
	 * 
	 * @param attributeConstraint
	 *            the attribute constraint to be removed
	 * 
	 * @return <code>true</code> if the attribute constraint has been removed,
	 *         otherwise <code>false</code>
	 */
	public abstract boolean removeAttributeContraint(
			NFEAttributeConstraint attributeConstraint);

	/**
	 * A collection of {@link NFEPredefinedConnectedPoint}s.
	 * 
	 * @return a collection of {@link NFEPredefinedConnectedPoint}s, or
	 *         <code>null</code> if no pre-connected points exist for this
	 *         feature class
	 */
	public abstract List<NFEPredefinedConnectedPoint> getPredefinedConnectedPoints();

	/**
	 * Adds a predefined connected point to this feature class.
	 * 
	 * @param predefinedConnectedPoint
	 *            the predefined connected point to be added
	 */
	public abstract void addPredefinedConnectedPoint(
			NFEPredefinedConnectedPoint predefinedConnectedPoint);

	/**
	 * Removes a predefined connected point from this feature class.
	 * 
	 * @param predefinedConnectedPoint
	 *            the predefined connected point to be removed
	 * @return <code>true</code> if the predefined connected point has been
	 *         removed successfully, otherwise <code>false</code>.
	 */
	public abstract boolean removePredefinedConnectedPoint(
			NFEPredefinedConnectedPoint predefinedConnectedPoint);

	/**
	 * Creates a copy of this <code>Feature Class</code> with the same
	 * properties:
	 * <p>
	 * <ul>
	 * <li>Identifier</li>
	 * <li>Name</li>
	 * <li>Shape</li>
	 * <li>Maximun number of <i>in</i> and <i>out</i> links that can connect
	 * <code>Feature</code>s of this <code>Feature Class</code></li>
	 * <li>Style name</li>
	 * <li>Style</li>
	 * <li>Attribute constraints</li>
	 * </ul>
	 * </p>
	 * <p>
	 * <b>NOTE:</b> Constraint values are not deeply copied, instead the
	 * same reference to {@link Constraint} is used.
	 * </p> 
	 * 
	 * @return a new instance of this <code>Feature Class</code> with the same
	 *         properties, where <code>Feature Layer</code> will be
	 *         <code>null</code>
	 */
	public abstract NFEFeatureClass createCopy();
}
