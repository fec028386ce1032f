/*
 * Static helpers shared by the data-access and analysis code. They read typed JDBC column values,
 * parse strings into attribute values, build chunked SQL IN conditions and shorten database error
 * messages. They also total customized link costs by evaluating cost expressions against the
 * features on a link, and load image resources as bytes. The cost path runs getCustCostOfLink
 * through getCostExpression, FeatureDAO and NetworkDAO, then NFEExpressionAnalyzer for each
 * feature element on the link.
 */
package oracle.spatial.network.nfe.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.spatial.network.lod.FeatureElement;
import oracle.spatial.network.nfe.beans.AnalysisCustomizedCost;
import oracle.spatial.network.nfe.expression.NFEExpressionAnalyzer;
import oracle.spatial.network.nfe.expression.ReturnValue;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.io.jdbc.dao.FeatureDAO;
import oracle.spatial.network.nfe.io.jdbc.dao.NetworkDAO;
import oracle.spatial.network.nfe.model.NFEModel;
import oracle.spatial.network.nfe.model.feature.NFEAttributeDescriptor;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.network.nfe.model.feature.NFEFeature;
import oracle.spatial.network.nfe.model.feature.NFEFeatureClass;
import oracle.spatial.network.nfe.model.feature.NFEFeatureElement;
import oracle.spatial.network.nfe.model.feature.NFEFeatureLayer;
import oracle.spatial.util.Logger;

/**
 * This class used to hold some util methods used by other classes.
 */
public class NFEUtil {

    /**
     * The logger used to trace messages in the class methods.
     */
    private static Logger logger = Logger.getLogger(NFEUtil.class.getName());

    /**
     * Check if a string is null or empty
     * @param value string
     * @return true if empty or null
     */
    public static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty.
        if (value == null || value.trim().length() == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Return String without last , (comma) character
     * @return String without last comma
     */
    public static String getStringWithoutLastComma(String value) {
        // Everything from the last comma onward is dropped, not just the comma itself: "a, b, "
        // becomes "a, b" and "a,b" becomes "a". A string with no comma is returned unchanged.
        if (value.contains(",")) {
            value = value.substring(0, value.lastIndexOf(","));
        }
        return value;
    }
    
    /**
     * Return the value of the column based on the attribute type
     * @param result
     * @param columnName
     * @param attributeType
     * @return value of the column
     * @throws SQLException
     */
    public static Object getResultSetColumnValue(ResultSet result, String columnName, NFEAttributeType attributeType)
            throws SQLException {
        Object returnValue = null;
        // The value comes back as Double, Long, String, java.sql.Date, Timestamp or the raw JDBC
        // object for geometry. Any other type yields null. Per JDBC, getDouble and getLong return
        // 0 for SQL NULL, so null numeric cells come back as 0.
        switch (attributeType) {
        case NUMBER:
            returnValue = result.getDouble(columnName);
            break;
        case INTEGER:
            returnValue = result.getLong(columnName);
            break;
        case VARCHAR2:
            returnValue = result.getString(columnName);
            break;
        case DATE:
            returnValue = result.getDate(columnName);
            break;
        case TIMESTAMP:
            returnValue = result.getTimestamp(columnName);
            break;
        case SDO_GEOMETRY:
            returnValue = result.getObject(columnName);
            break;
        default:
            break;
        }
        return returnValue;
    }
    
    /**
     * Return the value of the cell based on the attribute type
     * @param to String String of the cell value.
     * @param ad
     * @return Object whose type depends on the attribute type.
     */
    public static Object toAttributeType(String to, NFEAttributeDescriptor ad) {
        Object returnValue = null;

        // A null string gives null; parse failures are logged and also give null, so callers
        // cannot tell a bad value from a missing one.
        if (to != null) {
            switch (ad.getType()) {
            case NUMBER:
                try {
                    returnValue = Double.valueOf(to);
                } catch (NumberFormatException e) {
                    logger.error("Attribute (" + ad + ") value (" + to + ") could not be converter to " +
                            "the given type (Long). ");
                }
                break;
            case INTEGER:
                try {
                    returnValue = Long.valueOf(to);
                } catch (NumberFormatException e) {
                    logger.error("Attribute (" + ad + ") value (" + to + ") could not be converter to " +
                            "the given type (Double). ");
                }
                break;
            case VARCHAR2:
                returnValue = to;
                break;
            case DATE:
                try {
                    // The text is parsed with the default-locale medium date format, and the
                    // resulting milliseconds are wrapped in a java.sql.Date.
                    returnValue = new java.sql.Date(DateFormat.getDateInstance().parse(to).getTime());
                } catch (Exception e) {
                    logger.error("Attribute (" + ad + ") value (" + to + ") could not be converter to " +
                            "the given type (Date). ");
                }
                break;
            case TIMESTAMP:
                try {
                    // TIMESTAMP text is parsed as a whole number and returned as a Long, not as a
                    // Timestamp object.
                    returnValue = Long.valueOf(to);
                } catch (NumberFormatException e) {
                    logger.error("Attribute (" + ad + ") value (" + to + ") could not be converter to " +
                            "the given type (Long). ");
                }
                break;
            default:
                break;
            }
        }
        return returnValue;
    }
    
    /**
     * Divide the ids list based on the limit.
     * @param ids
     * @param columnName
     * @param limit
     */
    public static String getSQLInStringWithLimit(List<Long> ids, String columnName, int limit) {
        // Number of IN groups is ceil(size / limit). For ids [1,2,3,4,5] and limit 2 that gives 3
        // groups and " ( col IN (1, 2 ) OR col IN (3, 4 ) OR col IN (5 ) ) ". An empty list
        // produces an empty string.
        int div = new Double(Math.ceil(ids.size() / new Double(limit))).intValue();
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < div; i++) {
            if (i > 0) {
                sql.append(" OR ");
            }
            // Parentheses open before the first group and close after the last, so the OR chain
            // can be combined with other conditions.
            if (i == 0) {
                sql.append(" ( ");
            }
            sql.append(columnName);
            sql.append(" IN (");
            // The end index is clamped to the list size so the final, shorter group takes only the
            // remaining ids.
            int last = (i + 1) * limit;
            sql.append(getCommaSeparatedIds(ids.subList(i * limit, last > ids.size() ? ids.size() : last)));
            sql.append(" )");
            if (i == div - 1) {
                sql.append(" ) ");
            }
        }
        return sql.toString();
    }
    
    /**
     * @param ids
     * @return String comma separated list of id's
     */
    private static String getCommaSeparatedIds(List<Long> ids) {
        StringBuilder idString = new StringBuilder();
        boolean notFirst = false;
        // The ids are joined with ", ", e.g. [7, 8] becomes "7, 8".
        for (long id : ids) {
            if (notFirst) {
                idString.append(", ");
            } else {
                notFirst = true;
            }
            idString.append(id);
        }
        return idString.toString();
    }
    
    /**
     * Get error message.
     * @param error
     * @return error message
     */
    public static String getErrorMessage(String error) {
        String errorMsg = error;
        // For messages starting with "ORA", keeps the text between the first ": " and the first
        // newline, so "ORA-00942: table or view does not exist\n..." becomes "table or view does
        // not exist". If there is no newline, or the start does not come before the end, the
        // message is returned whole.
        if (error != null && error.startsWith("ORA")) {
            int start = error.indexOf(": ") + 2;
            int end = error.indexOf("\n");
            if (start != -1 && end != -1 && start < end && start <= error.length()) {
                errorMsg = error.substring(start, end);
            }
        }
        return errorMsg;
    }
    
    /**
     * Get the cost of the link using the AnalysisCustomizedCost
     * @param nfeModel
     * @param costs
     * @param nfeExAnalyzer
     */
    public static double getCustCostOfLink(Connection con, NFEModel nfeModel, List<AnalysisCustomizedCost> costs,
            Long linkId, NFEExpressionAnalyzer nfeExAnalyzer) {
        // Sums, over every customized cost, the DOUBLE results of that cost's expression evaluated
        // on each feature of its layer and class attached to the link. If no expression produced a
        // DOUBLE, it returns 0.
        FeatureDAO fdao = new FeatureDAO(con, nfeModel);
        NetworkDAO ndao = new NetworkDAO(con, nfeModel);
        double custScale = 0d;
        boolean found = false;
        boolean pointsOnlink = false;
        for (AnalysisCustomizedCost costAditional : costs) {
            NFEFeatureLayer nfeLayer = costAditional.getNFEFeatureLayer();
            NFEFeatureClass nfeClass = costAditional.getNFEFeatureClass();

            Collection<NFEAttributeDescriptor> attrDesc = new ArrayList<NFEAttributeDescriptor>(nfeLayer
                    .getAttributeDescriptors());
            // Each cost is checked against its own layer and class, so the expression is null only
            // when the cost names a class with a non-negative id that differs from its own; such
            // costs are skipped.
            String currentExpression = getCostExpression(costAditional, nfeLayer, nfeClass);
            if (currentExpression != null) {
                List<NFEFeature> features = null;
                try {
                    // The link is fetched and the layer's features on it are loaded; an I/O error
                    // is logged and treated as no features, adding nothing to the cost.
                    features = fdao.loadNetElementFeatures(nfeLayer, ndao.fetchLink(nfeModel.getNetwork(), linkId));
                } catch (NFEIOException e) {
                    features = new ArrayList<NFEFeature>();
                    logger.error(e);
                }
                if (features.size() > 0) {
                    for (NFEFeature feature : features) {
                        String expression = getCostExpression(costAditional, nfeLayer, nfeClass);
                        // Only features of the cost's class are evaluated; in each, the search
                        // stops at the first element on this link.
                        if (feature.getFeatureClass().getId() == nfeClass.getId()) {
                            List<NFEFeatureElement> listftelements = feature.getFeatureElements();
                            for (NFEFeatureElement e : listftelements) {
                                if (e.getNetworkElement().getId() == linkId) {
                                    try {
                                        nfeExAnalyzer.setExpression(expression);
                                        // The expression is evaluated against the whole feature,
                                        // and only results typed "DOUBLE" are added to the total.
                                        ReturnValue ret = nfeExAnalyzer.build(feature);
                                        String retType = ret.getReturnType();
                                        if (retType.equals("DOUBLE")) {
                                            if (pointsOnlink
                                                    && !e.getType().equals(
                                                            FeatureElement.FeatureElementType.POINT_ON_LINK)) {
                                                NFEFeatureElement pfe = null;
                                                for (NFEFeatureElement eled : listftelements) {
                                                    if (eled.getNetworkElement().getId() == linkId) {
                                                        pfe = eled;
                                                        break;
                                                    }
                                                }
                                                if (pfe != null) {
                                                    custScale += (Double) ret.getReturnValue();
                                                }
                                            } else {
                                                custScale += (Double) ret.getReturnValue();
                                            }
                                            found = true;
                                        }
                                        // Leaves the element loop after the first element on the
                                        // link, so each feature adds at most one value even if it
                                        // has several elements there.
                                        break;
                                    } catch (Exception e1) {
                                        // Any failure while evaluating the expression skips the
                                        // rest of this feature's elements; the error is not
                                        // logged.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if(found){
            return custScale;
        } else {
            return 0d;
        }
    }
    
    public static String getCostExpression(AnalysisCustomizedCost costAditional, NFEFeatureLayer nfeLayer,
            NFEFeatureClass nfeClass) {
        // An expression is returned when the layer ids match and the cost either has no class
        // (null, or a negative id, covering every class of the layer) or has the same class id.
        // For example, a cost on layer 3 with class -1 matches any class on layer 3, while class 5
        // against class 7 gives null.
        if (costAditional.getNFEFeatureLayer().getId() == nfeLayer.getId()) {
            if (costAditional.getNFEFeatureClass() == null || costAditional.getNFEFeatureClass().getId() < 0) {
                return costAditional.getExpression();
            } else if (costAditional.getNFEFeatureClass().getId() == nfeClass.getId()) {
                return costAditional.getExpression();
            }
        }
        return null;
    }
    
    /**
     * Gets a byte array of an image file located in the images directory.
     * 
     * @param fileName
     *            name of the image file within the images directory.
     * @return the content of the resource in a byte array
     */
    public static byte[] getFileAsByteArray(String fileName) {
        // The path has no leading "/" because it is resolved by a ClassLoader from the classpath
        // root.
        String fileLoc = "oracle/spatial/network/nfe/images/" + fileName;
        return getFileAsByteArrayWithPath(fileLoc);
    }
    
    private static byte[] getFileAsByteArrayWithPath(String fileLoc) {
        byte[] imgData = null;
        // The system class loader is used, so a resource it cannot see, or any read error, makes
        // the method return null.
        InputStream iss = ClassLoader.getSystemClassLoader().getResourceAsStream(fileLoc);
        if (iss != null) {
            try {
                byte[] buf = new byte[4 * 1024]; // read max 4K at a time
                int len;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads in 4 KB chunks until read reports the end of the stream, then returns the
                // collected bytes.
                while ((len = iss.read(buf, 0, buf.length)) > 0) {
                    baos.write(buf, 0, len);
                }

                imgData = baos.toByteArray();
            } catch (IOException e) {
            }
        }
        return imgData;
    }
    
}
