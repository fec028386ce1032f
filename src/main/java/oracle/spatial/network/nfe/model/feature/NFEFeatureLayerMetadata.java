package oracle.spatial.network.nfe.model.feature;

import oracle.spatial.network.lod.FeatureLayerMetadata;
import oracle.spatial.network.nfe.model.NFEMetadata;

/**
 * Represents metadata for the NFE Feature Layer
 */
public class NFEFeatureLayerMetadata extends NFEMetadata {
	/**
	 * Plain holder of names and ids. The setters store values exactly as given, and only some
	 * getters normalise them.
	 */
	private String networkName = null;
	private String featureLayerName = null;
	private long featureLayerId = 0;
	private FeatureLayerMetadata.FeatureLayerType featureLayerType = null;

	// NFE Feature Layer in relational tables
	private String featureTable = null;
	private String relationTable = null;
	private String hierarchyTable = null;

	/**
	 * Returns the Name of the network associated with the NFE Feature Layer. In
	 * file base NFE Feature Layer, the network name is NULL. In database based
	 * NFE Feature Layer, the network name is the network name that this Feature
	 * Layer is associated with.
	 * 
	 * @return the networkName of the associated Network
	 */
	public String getNetworkName() {
		return networkName;
	}

	/**
	 * Sets the Name of the network associated with the NFE Feature Layer. In
	 * file base NFE Feature Layer, the network name is NULL. In database based
	 * NFE Feature Layer, the network name is the network name that this Feature
	 * Layer is associated with.
	 * 
	 * @param networkName
	 *            the networkName of the associated Network to set
	 */
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	/**
	 * Gets the name of the NFEFeatureLayer
	 * 
	 * @return the NFEFeatureLayerName
	 */
	public String getFeatureLayerName() {
		// A non-null name comes back trimmed and upper-cased, so " roads " reads as "ROADS". A
		// null name stays null.
		return featureLayerName != null ? featureLayerName.trim().toUpperCase()
				: featureLayerName;
	}

	/**
	 * Sets the name of the NFEFeatureLayer
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setFeatureLayerName(String name) {
		this.featureLayerName = name;
	}

	/**
	 * Gets the ID of the NFEFeatureLayer
	 * 
	 * @return the NFEFeatureLayerId
	 */
	public long getFeatureLayerId() {
		return featureLayerId;
	}

	/**
	 * Sets the ID of the NFEFeatureLayer
	 * 
	 * @param id
	 *            the NFEFeatureLayerId to set
	 */
	public void setFeatureLayerId(long id) {
		this.featureLayerId = id;
	}

	/**
	 * Gets the type of the NFEFeatureLayer
	 * 
	 * @return the NFEFeatureLayerType
	 */
	public FeatureLayerMetadata.FeatureLayerType getFeatureLayerType() {
		return featureLayerType;
	}

	/**
	 * Sets the type of the NFEFeatureLayer
	 * 
	 * @param type
	 *            the NFEFeatureLayerType to set
	 */
	public void setFeatureLayerType(FeatureLayerMetadata.FeatureLayerType type) {
		this.featureLayerType = type;
	}

	// NFE Feature Layer in relational tables
	/**
	 * Returns the physical name of the table that stores the Features of the
	 * database based NFE Feature Layer. The table columns correspond to the
	 * NFEAttributeDescriptors of the NFE Feature Layer and they are described
	 * in FeatureTableColumns attribute.
	 * 
	 * @return the featureTable the physical table containing the NFE's
	 *         Features. The value is null for file base NFE Feature Layers
	 */
	public String getFeatureTable() {
		// Normalised like the layer name, so table names compare the same whatever case or padding
		// was stored.
		return featureTable != null ? featureTable.trim().toUpperCase()
				: featureTable;
	}

	/**
	 * Set the physical name of the table that stores the Features of the
	 * database based NFE Feature Layer. The table columns correspond to the
	 * NFEAttributeDescriptors of the NFE Feature Layer and they are described
	 * in FeatureTableColumns attribute.
	 * 
	 * @param featureTable
	 *            the featureTable to set
	 */
	public void setFeatureTable(String featureTable) {
		this.featureTable = featureTable;
	}

	/**
	 * Returns the physical name of the table that stores the relations for the
	 * Features of the database based NFE Feature Layer. This table is empty if
	 * there are no associations between the Features and the Network.
	 * 
	 * @return the relationTable the physical name of table containing the
	 *         Feature Relations. The value is null for file based NFE Feature
	 *         Layers
	 */
	public String getRelationTable() {
		// Same trimming and upper-casing as getFeatureTable. A null value is returned unchanged.
		return relationTable != null ? relationTable.trim().toUpperCase()
				: relationTable;
	}

	/**
	 * Set the physical name of the table that stores the relations for the
	 * Features of the database based NFE Feature Layer. This table is empty if
	 * there are no associations between the Features and the Network.
	 * 
	 * @param relationTable
	 *            the relationTable to set
	 */
	public void setRelationTable(String relationTable) {
		this.relationTable = relationTable;
	}

	/**
	 * Returns the physical name of the table that stores the hierarchy
	 * information for the Features of the database based NFE Feature Layer.
	 * 
	 * @return the hierarchyTable the physical name of the table containing
	 *         hierarchy information. The value is null for file based NFE
	 *         Feature Layers
	 */
	public String getHierarchyTable() {
		// Same trimming and upper-casing as getFeatureTable. A null value is returned unchanged.
		return hierarchyTable != null ? hierarchyTable.trim().toUpperCase()
				: hierarchyTable;
	}

	/**
	 * Sets the physical name of the table that stores the hierarchy
	 * information for the Features of the database based NFE Feature Layer.
	 * 
	 * @param hierarchyTable
	 *            the hierarchyTable to set
	 */
	public void setHierarchyTable(String hierarchyTable) {
		this.hierarchyTable = hierarchyTable;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Prints the raw stored values, not the normalised ones the getters return. The layer type
		// is not printed.
		sb.append(this.getClass().getName() + "{");
		sb.append(" featureLayerId=[" + featureLayerId + "]");
		sb.append(", featureLayerName=[" + featureLayerName + "]");
		sb.append(", networkName=[" + networkName + "]");
		sb.append(", featureTable=[" + featureTable + "]");
		sb.append(", relationTable=[" + relationTable + "]");
		sb.append(", hierarchyTable=[" + hierarchyTable + "]");
		sb.append("}");						

		return sb.toString();
	}
	
	/**
	 * Copies the raw fields, so the copy's getters normalise them exactly as the original's do.
	 * The type enum reference is shared.
	 */
	public NFEFeatureLayerMetadata createCopy() {
		NFEFeatureLayerMetadata copy = new NFEFeatureLayerMetadata();
		
		copy.setNetworkName(this.networkName);
		copy.setFeatureLayerName(this.featureLayerName);
		copy.setFeatureLayerId(this.featureLayerId);
		copy.setFeatureLayerType(this.featureLayerType);
		copy.setFeatureTable(this.featureTable);
		copy.setRelationTable(this.relationTable);
		copy.setHierarchyTable(this.hierarchyTable);
		
		return copy;
	}
}
