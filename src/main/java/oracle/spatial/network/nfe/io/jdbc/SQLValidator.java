package oracle.spatial.network.nfe.io.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.util.Util;

/**
 * Validates SQL queries from the model and prevent injection.
 *
 */
public class SQLValidator {
    /**
     * A singleton instance
     */
    private static SQLValidator sqlValidator = null;

    /**
     * Never read or written after construction.
     */
    private Map<String, String> validatedTokens = null;

    /**
     * The Resource Bundle to initialize the message string
     */
    private ResourceBundle msgs = ResourceBundle.getBundle("oracle.spatial.network.nfe.resources.LabelsBundle");

    private SQLValidator() {
        this.validatedTokens = new HashMap<String, String>();
    }

    /**
     * Gets the SQLValidator This class is implemented using the Singleton pattern.
     */
    public static SQLValidator getInstance() {
        // The lazy creation is not synchronized, so concurrent first calls can each build their
        // own instance.
        if (sqlValidator == null) {
            sqlValidator = new SQLValidator();
        }

        return sqlValidator;
    }

    /**
     * Replaces each named placeholder of the query, in order, with the enquoted (i.e., canonical) form of the
     * corresponding token.
     *
     * @param connection a database connection
     * @param query      the query containing named placeholders
     * @param sqlTokens  A list of tokens to validate and quote,
     *                   a list of objects to be qualified/checked
     * @return A validated and trusted SQL char with the correct table names
     * @throws NFEIOException if a token cannot be enquoted
     */

    public String getValidatedQuery(Connection connection, String query, String... sqlTokens) throws NFEIOException {
        try {
            for (String token : sqlTokens) {
                // Each token replaces the next remaining ":name" placeholder in order, regardless
                // of the placeholder's name. quoteReplacement stops "$" or "\" in the enquoted
                // name from being treated as group references.
                query = query.replaceFirst(":[a-zA-Z0-9_]+", Matcher.quoteReplacement(Util.enquoteTableName(connection, token)));
            }
        } catch (SQLException sqlEx) {
            // Enquoting failures come out as NFEIOException with the default general error code.
            throw new NFEIOException(sqlEx);
        }

        return query;
    }

}
