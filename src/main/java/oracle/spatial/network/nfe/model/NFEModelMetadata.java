/*
 * Holds the settings that describe one model: its id, name, versioning flag, edition mode,
 * geometry descriptor, network name and network metadata, the metadata of its feature layers, and
 * the names of the tables that store feature classes, user data and rules. Every field except the
 * feature layer set is plain mutable state that defaults to null, 0 or false and is set through
 * its setter without checks. Feature layer metadata goes into a set that is created with the
 * object, only through the adding method, which refuses null. Callers read that set back as a
 * copy.
 */
package oracle.spatial.network.nfe.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import oracle.spatial.network.nfe.model.feature.NFEFeatureLayerMetadata;
import oracle.spatial.network.nfe.model.network.NFENetworkMetadata;

public class NFEModelMetadata extends NFEMetadata {

    /**
     * Constants ending in _TAB give table names directly. The TTYPE_ constants are short string
     * keys, and no code in this class reads any of them.
     */
    public static final String MODEL_METADATA_TAB =             "USER_SDO_NFE_MODEL_METADATA";
    public static final String MODEL_WORKSPACE_TAB =            "USER_SDO_NFE_MODEL_WORKSPACE";
    public static final String MODEL_FEAT_LAYER_REL_TAB =       "USER_SDO_NFE_MODEL_FTLAYER_REL";
    public static final String TTYPE_FEAT_CLASS =               "FT_CLASS";
    public static final String TTYPE_FEAT_CLASS_DEF_CON_PT =    "FT_CLASS_DEF_CON_PT";
    public static final String TTYPE_FEAT_CLASS_REL =           "FT_CLASS_REL";
    public static final String TTYPE_FEAT_CLASS_ATTR_CON =      "FT_CLASS_ATTR_CSTR";
    public static final String TTYPE_FEAT_USER_DATA =           "FT_USR_DATA";
    public static final String TTYPE_FEAT_USER_DATA_CAT =       "FT_USR_DATA_CATLG";
    public static final String TTYPE_FEAT_USER_DATA_CVALUE =    "FT_USR_DATA_CVAL";

    public static final String TTYPE_LINE_LINE_RULE =           "LINE_LINE_RULE";
    public static final String TTYPE_LINE_POINT_RULE =          "LINE_POINT_RULE";
    public static final String TTYPE_RULE_INSTANCE =            "RULE_INSTANCE";
    public static final String TTYPE_FT_RULE_REL =              "FT_RULE_REL";
    public static final String TTYPE_RULE_DEC_HANDLER =         "RULE_DEC_HANDLER";

    public static final String TTYPE_POINT_CARD_RULE =          "POINT_CARD_RULE";
    public static final String TTYPE_POINT_ATTR_DEF =           "POINT_ATTR_DEF";
    
    private NFENetworkMetadata networkMetadata = null;

    /**
     * Created in the constructor and never reassigned, so it is non-null for every instance. Being
     * a HashSet, it stores only one of any entries that are equal to each other.
     */
    private Collection<NFEFeatureLayerMetadata> featureLayersMetadata = null;

    /**
     * Stays 0 until setId is called; setId accepts any long value.
     */
    private long id = 0;

    private String name = null;

    /**
     * False unless setVersionable(true) is called.
     */
    private boolean isVersionable = false;

    /**
     * Null until setEditionMode is called; nothing here guards against it staying null.
     */
    private NFEEditionMode editionMode = null;

    private String networkName = null;

    /**
     * These two registry table names, and every table name field below, start null; the unassigned
     * fields at 170-176 are null by Java's default.
     */
    private String tabRegistryTable = null;
    private String seqRegistryTable = null;

    private String featClassTable;
    private String featClassRelationTable;
    private String featClassAttributesConstraintsTable;
    private String featUserDataTable;
    private String featUserDataCatalogTable;
    private String featUserDataCatalogValueTable;
    private String featClassDefaultConnectedPointTable;

    private String featRulesRelTable = null;
    private String lineLineRuleTable = null;
    private String linePointRuleTable = null;
    private String ruleInstanceTable = null;
    private String ruleDecHandlerTable = null;
    private String pointCardRuleTable = null;
    private String pointAttrDefTable = null;

    private NFEGeometryDescriptor geometryDescriptor = null;

    /**
     * The only constructor; it makes the feature layer set empty but non-null, so
     * getFeatureLayersMetadata returns an empty list before any addition.
     */
    public NFEModelMetadata() {
        featureLayersMetadata = new HashSet<NFEFeatureLayerMetadata>();
    }

    public NFENetworkMetadata getNetworkMetadata() {
        return networkMetadata;
    }

    public void setNetworkMetadata(NFENetworkMetadata networkMetadata) {
        this.networkMetadata = networkMetadata;
    }

    /**
     * Throws IllegalArgumentException on null instead of storing it. Otherwise it returns the
     * result of Set.add, which is false for a duplicate: adding the same metadata object twice
     * returns true, then false, and it is held once.
     */
    public boolean addFeatureLayerMetadata(NFEFeatureLayerMetadata layerMetadata) {
        if ( layerMetadata == null ) {
            throw new IllegalArgumentException("null feature layer metadata");
        } else {
            return this.featureLayersMetadata.add(layerMetadata);
        } 
    }

    /**
     * Builds a new ArrayList on every call, so adding to or removing from the result never changes
     * the held set. The order follows HashSet iteration, not insertion order, and can differ
     * between runs.
     */
    public Collection<NFEFeatureLayerMetadata> getFeatureLayersMetadata() {
        return new ArrayList<NFEFeatureLayerMetadata>(featureLayersMetadata);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVersionable() {
        return this.isVersionable;
    }

    public void setVersionable(boolean versionable) {
        this.isVersionable = versionable;
    }

    public NFEEditionMode getEditionMode() {
        return editionMode;
    }

    /**
     * Stores the argument as given, including null.
     */
    public void setEditionMode(NFEEditionMode editMode) {
        this.editionMode = editMode;
    }
    
    public String getFeatClassTable() {
        return featClassTable;
    }

    public void setFeatClassTable(String featClassTable) {
        this.featClassTable = featClassTable;
    }

    public String getPointAttrDefTable() {
        return pointAttrDefTable;
    }

    public void setPointAttrDefTable(String pointAttrDefTable) {
        this.pointAttrDefTable = pointAttrDefTable;
    }

    public String getFeatClassRelationTable() {
        return featClassRelationTable;
    }

    public void setFeatClassRelationTable(String featClassRelationTable) {
        this.featClassRelationTable = featClassRelationTable;
    }

    public String getFeatClassAttributesConstraintsTable() {
        return featClassAttributesConstraintsTable;
    }

    public void setFeatClassAttributesConstraintsTable(String featClassAttributesConstraintsTable) {
        this.featClassAttributesConstraintsTable = featClassAttributesConstraintsTable;
    }

    public String getFeatUserDataTable() {
        return featUserDataTable;
    }

    public void setFeatUserDataTable(String featUserDataTable) {
        this.featUserDataTable = featUserDataTable;
    }

    public String getFeatUserDataCatalogTable() {
        return featUserDataCatalogTable;
    }

    public void setFeatUserDataCatalogTable(String featUserDataCatalogTable) {
        this.featUserDataCatalogTable = featUserDataCatalogTable;
    }

    public String getFeatUserDataCatalogValueTable() {
        return featUserDataCatalogValueTable;
    }

    public void setFeatUserDataCatalogValueTable(String featUserDataCatalogValueTable) {
        this.featUserDataCatalogValueTable = featUserDataCatalogValueTable;
    }

    public String getFeatClassDefaultConnectedPointTable() {
        return featClassDefaultConnectedPointTable;
    }

    public void setFeatClassDefaultConnectedPointTable(String featClassDefaultConnectedPointTable) {
        this.featClassDefaultConnectedPointTable = featClassDefaultConnectedPointTable;
    }

    public NFEGeometryDescriptor getGeometryDescriptor() {
        return geometryDescriptor;
    }

    public void setGeometryDescriptor(NFEGeometryDescriptor geometryDescriptor) {
        this.geometryDescriptor = geometryDescriptor;
    }

    /**
     * The registry table names are kept apart from the feature and rule table names and are set
     * separately.
     */
    public String getTabRegistryTable() {
        return tabRegistryTable;
    }

    public void setTabRegistryTable(String tabRegistryTable) {
        this.tabRegistryTable = tabRegistryTable;
    }

    public String getSeqRegistryTable() {
        return seqRegistryTable;
    }

    public void setSeqRegistryTable(String seqRegistryTable) {
        this.seqRegistryTable = seqRegistryTable;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    /**
     * The rule table getters and setters are not grouped in pairs: setFeatRulesRelTable appears
     * after the line-line rule accessors.
     */
    public String getFeatRulesRelTable() {
        return featRulesRelTable;
    }

    public String getLineLineRuleTable() {
        return lineLineRuleTable;
    }

    public void setLineLineRuleTable(String lineLineRuleTable) {
        this.lineLineRuleTable = lineLineRuleTable;
    }

    public void setFeatRulesRelTable(String featRulesRelTable) {
        this.featRulesRelTable = featRulesRelTable;
    }

    public String getLinePointRuleTable() {
        return linePointRuleTable;
    }

    public void setLinePointRuleTable(String linePointRuleTable) {
        this.linePointRuleTable = linePointRuleTable;
    }

    public String getRuleInstanceTable() {
        return ruleInstanceTable;
    }

    public void setRuleInstanceTable(String ruleInstanceTable) {
        this.ruleInstanceTable = ruleInstanceTable;
    }

    public String getRuleDecHandlerTable() {
        return ruleDecHandlerTable;
    }

    public void setRuleDecHandlerTable(String ruleDecHandlerTable) {
        this.ruleDecHandlerTable = ruleDecHandlerTable;
    }

    public String getPointCardRuleTable() {
        return pointCardRuleTable;
    }

    public void setPointCardRuleTable(String pointCardRuleTable) {
        this.pointCardRuleTable = pointCardRuleTable;
    }

}
