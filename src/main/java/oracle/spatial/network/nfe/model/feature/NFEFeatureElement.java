package oracle.spatial.network.nfe.model.feature;

import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.model.NFEBasicModelObject;
import oracle.spatial.network.nfe.model.network.NFENetworkElement;

/**
 * Base for one piece of a Feature laid over a Network Element. Property changes are forwarded to
 * the owning Feature, so they reach listeners only while the element is attached to one.
 */
public abstract class NFEFeatureElement extends NFEBasicModelObject {

	/**
	 * Unknown value used for creating unique key if there is no associated
	 * Feature Class or Class Element entity.
	 */
	public static final String UNKNOWN_KEY_VAL = "[null]";

	/**
	 * Separator used for creating unique Feature Element key.
	 */
	public static final String KEY_VAL_SEPARATOR = "_";

	/**
	 * Feature Element type property.
	 * 
	 * @see #getType() 
	 * @see FeatureElement.FeatureElementType 	  
	 */
	public static final String PROP_TYPE = "TYPE";

	/**
	 * Feature Element key property.
	 * 
	 * @see #getKey() 	  
	 */
	public static final String PROP_KEY = "KEY";

	/**
	 * Feature Element start percentage value property.
	 * 
	 * @see #getStartPercentage() 	  
	 */
	public static final String PROP_START_PERCENTAGE = "START_PERCENTAGE";

	/**
	 * Feature Element end percentage value property.
	 * 
	 * @see #getEndPercentage() 	  
	 */
	public static final String PROP_END_PERCENTAGE = "END_PERCENTAGE";

	/**
	 * Feature Element associated <code>Network Element</code> property.
	 * 
	 * @see #getNetworkElement() 	  
	 */
	public static final String PROP_NETWORK_ELEMENT = "NETWORK_ELEMENT";

	/**
	 * <code>Feature Element</code>'s parent <code>Feature</code> property.
	 * 
	 * @see #getFeature() 	  
	 */
	public static final String PROP_FEATURE = "FEATURE";

	/**
	 * <code>Feature Element</code>'s parent <code>Feature</code> sequence 
	 * core property value.
	 * 
	 * @see #getSequence() 	  
	 */
	public static final String PROP_SEQUENCE = "SEQUENCE";

	/**
	 * Feature Element unique key within the Feature Layer.
	 * 
	 * The key is created using a sequence of the form of :
	 * 
	 * <i>NetworkCostClassId</i>_<i>FeatureClassId</i>_<i>
	 * FeatureId</i>_<i>Sequence</i>
	 * 
	 * @return Fetaure Element unique key
	 */
	public abstract String getKey();

	/**
	 * Associates this <code>Feature Element</code> with the given
	 * <code>Feature</code>. Intended to be used internally by API
	 * implementation.
	 * 
	 * @param feature
	 *            a <code>Feature</code> instance
	 */
	public abstract void setFeature(NFEFeature feature);

	/**
	 * <code>Feature</code> to which this <code>Feature Element</code> belongs
	 * to.
	 * 
	 * @return <code>Feature</code> instance, <code>null</code> if it doesn't
	 *         belong to any <code>Feature</code> instance
	 */
	public abstract NFEFeature getFeature();

	/**
	 * To which <code>Feature Layer</code> this <code>Feature Element</code>
	 * belongs to.
	 * 
	 * @return feature layer
	 */
	public abstract NFEFeatureLayer getFeatureLayer();

	/**
	 * Associates this <code>Feature Element</code> with the given
	 * <code>Network Element</code>. Intended to be used internally by API
	 * implementation.
	 * 
	 * @param networkElement
	 *            a <code>Network Element</code> instance
	 */
	public abstract void setNetworkElement(NFENetworkElement networkElement);

	/**
	 * <code>Network Element</code> associated to this <code>Feature Element</code>.
	 * 
	 * @return a <code>Network Element</code> instance
	 */
	public abstract NFENetworkElement getNetworkElement();

	/**
	 * Sets the <code>Type</code> for this <code>Feature Element</code>.
	 * 
	 * @param type
	 *            the feature element type
	 * @see FeatureElement.FeatureElementType
	 */
	public abstract void setType(FeatureElement.FeatureElementType type);

	/**
	 * Gets the <code>Type</code> for this <code>Feature Element</code>.
	 * 
	 * @return the feature element type
	 * @see FeatureElement.FeatureElementType
	 */
	public abstract FeatureElement.FeatureElementType getType();

	/**
	 * Sets the start percentage along the <code>Network Element</code> that
	 * defines the portion of it covered by the <code>Feature Element</code>
	 * 
	 * @param startPercentage
	 *            the start percentage value, between <code>0</code> and
	 *            <code>100</code>
	 */
	public abstract void setStartPercentage(double startPercentage);

	/**
	 * Gets the start percentage along the <code>Network Element</code> that
	 * defines the portion of it covered by the <code>Feature Element</code>
	 * 
	 * @return the start percentage value, between <code>0</code> and
	 *         <code>100</code>
	 */
	public abstract double getStartPercentage();

	/**
	 * Sets the end percentage along the <code>Network Element</code> that
	 * defines the portion of it covered by the <code>Feature Element</code>
	 * 
	 * @param endPercentage
	 *            the end percentage value, between <code>0</code> and
	 *            <code>100</code>
	 */
	public abstract void setEndPercentage(double endPercentage);

	/**
	 * Gets the end percentage along the <code>Network Element</code> that
	 * defines the portion of it covered by the <code>Feature Element</code>
	 * 
	 * @return the end percentage value, between <code>0</code> and
	 *         <code>100</code>
	 */
	public abstract double getEndPercentage();

	/**
	 * Sets the sequence of the <code>Feature</code> to which the
	 * <code>Feature Element</code>.
	 * 
	 * @param sequence
	 *            the <code>Feature Element</code>'s parent
	 *            <code>Feature</code> sequence value
	 */
	public abstract void setSequence(long sequence);

	/**
	 * Gets the sequence of the <code>Feature</code> to which the
	 * <code>Feature Element</code>.
	 * 
	 * @return the <code>Feature Element</code>'s parent <code>Feature</code>
	 *         sequence value
	 */
	public abstract long getSequence();

	/**
	 * Creates a copy of this <code>Feature Element</code> with the same
	 * properties:
	 * <p>
	 * <ul>
	 * <li>Type</li>
	 * <li>Start percentage</li>
	 * <li>End percentage</li>
	 * <li><code>Feature</code>'s Sequence</li>
	 * </ul>
	 * </p>
	 * <p>
	 * <b>NOTE:</b> The <code>Feature</code>'s Sequence is not checked for NFE
	 * model validity.
	 * </p> 
	 * 
	 * @return a new instance of this <code>Feature Element</code> with the same
	 *         properties, but with <code>Feature</code> and
	 *         <code>Network Element</code> set to <code>null</code>
	 */
	public abstract NFEFeatureElement createCopy();

	/**
	 * Notifies to the client that one of the properties of this object has
	 * changed.
	 * 
	 * @param propertyName
	 *            the property name to be notified
	 * @param value
	 *            the old property value
	 */
	protected void notifyPropertyChanged(String propertyName, Object value){
		// Detached elements have no Feature to notify, so a change made before attaching is never
		// reported.
		NFEFeature feature = getFeature();
		if (feature != null) {
			feature.notifyPropertyChanged(this, propertyName, value);
		}
	}

	/**
	 * Creates a unique key for a <code>Feature Element</code> using the given
	 * parameters.
	 * 
	 * @param featureClassId
	 *            the Feature Class from which the Feature Element belongs to,
	 *            <code>-1</code> if there isn't one associated
	 * @param featureId
	 *            the Feature from which the Feature Element belongs to,
	 *            <code>-1</code> if there isn't one associated
	 * @param costClassId
	 *            the Cost Class from which the Feature Element belongs to,
	 *            <code>-1</code> if there isn't one associated
	 * @param sequence
	 *            the sequence within its associated Feature
	 * @return a unique key of the Feature Element
	 */
	public static String createKey(long featureClassId, long featureId,
			long costClassId, long sequence){
		// Produces featureClassId_featureId_costClassId_sequence. For example, ids 7, 42, 0 and
		// sequence 3 give "7_42_[null]_3".
		StringBuilder sb = new StringBuilder();

		// Any id of zero or below, not just -1, is written as UNKNOWN_KEY_VAL. This means 0 and -1
		// give the same key.
		sb.append((featureClassId > 0l) ? Long.valueOf(featureClassId)
				: UNKNOWN_KEY_VAL);
		sb.append(KEY_VAL_SEPARATOR);
		sb.append((featureId > 0l) ? Long.valueOf(featureId) : UNKNOWN_KEY_VAL);
		sb.append(KEY_VAL_SEPARATOR);
		sb.append((costClassId > 0l) ? Long.valueOf(costClassId)
				: UNKNOWN_KEY_VAL);
		sb.append(KEY_VAL_SEPARATOR);
		// The sequence is always written as a number, even when it is zero or negative.
		sb.append(sequence);

		return sb.toString();
	}	
}
