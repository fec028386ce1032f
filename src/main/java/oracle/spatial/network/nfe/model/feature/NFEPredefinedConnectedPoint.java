package oracle.spatial.network.nfe.model.feature;

/**
 * Ties a point feature class to a position along a line feature class.
 */
public interface NFEPredefinedConnectedPoint {
	/**
	 * @return the id
	 */
	long getId();

	/**
	 * @param id
	 *            the id to set
	 */
	void setId(long id);

	/**
	 * @return the lineFeatureClass
	 */
	NFEFeatureClass getLineFeatureClass();

	/**
	 * @param lineFeatureClass
	 *            the lineFeatureClass to set
	 */
	void setLineFeatureClass(NFEFeatureClass lineFeatureClass);

	/**
	 * @return the pointFeatureClass
	 */
	NFEFeatureClass getPointFeatureClass();

	/**
	 * @param pointFeatureClass
	 *            the pointFeatureClass to set
	 */
	void setPointFeatureClass(NFEFeatureClass pointFeatureClass);

	/**
	 * @return the position
	 */
	double getPosition();

	/**
	 * @param position
	 *            the position to set
	 */
	void setPosition(double position);

	/**
	 * Creates a copy of this <code>Predefined Connected Point</code> with the
	 * same properties:
	 * <p>
	 * <ul>
	 * <li>Identifier</li>
	 * <li>Position along the line</li>
	 * </ul>
	 * </p>
	 * <p>
	 * <p>
	 * <b>NOTE:</b> Since the point identifier must be unique in the NFE model,
	 * the identifier will assigned only if it was one tracked by the NFE Model.
	 * </p> 
	 * <p>
	 * <b>NOTE:</b> The line and point feature classes are not tracked in any
	 * NFE model.
	 * </p> 
	 * 
	 * @return a new instance of this <code>Predefined Connected Point</code>
	 *         with the same properties, except the line and point feature
	 *         classes which will be <code>null</code>
	 */
	NFEPredefinedConnectedPoint createCopy();
}
