package oracle.spatial.network.nfe.io.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;

import oracle.spatial.network.nfe.NFEConstants;
import oracle.spatial.network.nfe.io.NFEIOException;
import oracle.spatial.network.nfe.model.feature.NFEAttributeType;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;

/**
 * JDBCUtils supports JDBC flow in NFE.
 */

public class JDBCUtils {

    /**
     * The logger
     */
    private static Logger logger = Logger.getLogger(JDBCUtils.class.getName());
    private static final String SEQUENCE_NAME_POSTFIX = "_ID_SEQ";
    private static SQLValidator sqlValidator = SQLValidator.getInstance();

    /**
     * The name is checked with a 30-character limit before it is put into the SQL text, since a
     * sequence name cannot be bound as a parameter.
     */
    static public long getSequenceNextValue(Connection connection, String sequenceName) throws NFEIOException, SQLException {
        Statement stmt = null;
        String sql = "SELECT " + Util.checkSQLName(sequenceName, NFEConstants.MAX_LENGTH_OBJECT_NAME) + ".nextval FROM dual";
        try {
            stmt = connection.createStatement();
            logger.debug(sql);
            ResultSet rs = stmt.executeQuery(sql);
            // Assumes the query returns exactly one row; the result of next() is not checked.
            rs.next();
            long val = rs.getLong(1);
            rs.close();
            return val;
        } catch (SQLException sqlEx) {
            throw sqlEx;
        } finally {
            close(stmt);
        }
    }

    /**
     * Retrieves an array of unique ids taking into account the parameterized maximum number.
     *
     * @param connection  a database connection
     * @param sequenceName the name of the sequence in the database
     * @param maxNumberValues the number of values the client needs from the database
     */
    public static long[] getSequenceNextValues(Connection connection, String sequenceName, int maxNumberValues) throws SQLException {
        // The database call reserves maxNumberValues consecutive values and returns the first one;
        // the array below is built locally without further round trips.
        String sql = "{ ? = call sdo_nfe.get_next_sequence_value(?, ?) }";
        int firstValueSequence = -1;
        CallableStatement callableStatement = null;
        try {
            callableStatement = connection.prepareCall(sql);
            callableStatement.registerOutParameter(1, Types.INTEGER);
            callableStatement.setString(2, sequenceName.trim());
            callableStatement.setInt(3, maxNumberValues);
            callableStatement.execute();
            firstValueSequence = callableStatement.getInt(1);

        } catch (SQLException e) {
            logger.error("Problem retrieving values from sequence " + sequenceName);
            throw e;
        } finally {
            close(callableStatement);
        }
        // A negative maxNumberValues throws NegativeArraySizeException here, after the database
        // call has already been made.
        long[] sequenceValues = new long[maxNumberValues];
        for (int i = 0; i < maxNumberValues; i++) {
            // Values are assumed to be contiguous, e.g. first 500 with 3 requested gives 500, 501,
            // 502. The first value is read as a 32-bit int before it is widened.
            sequenceValues[i] = firstValueSequence + i;
        }
        return sequenceValues;
    }

    /**
     * Creates an sequence starting at specified number and increasing by a specified number at a time.
     *
     * @param connection a database connection
     * @param tableName  the name of the table which will use the sequence
     * @param startAt    an integer that defines the starting number of the sequence
     * @param incrementBy an integer that defines the number to increase between numbers in the sequence
     * @return a String corresponding to sequence's name
     */
    static public String createSequenceForTable(Connection connection, String tableName,
                                                long startAt, int incrementBy) throws NFEIOException, SQLException {
        // For example, table ROADS gives the sequence ROADS_ID_SEQ.
        String sequenceName = tableName + JDBCUtils.SEQUENCE_NAME_POSTFIX;
        createSequence(connection, sequenceName, startAt, incrementBy);

        return sequenceName;
    }

    /**
     * Support method for building IN sql expressions. It assumes dml as where clause fragment.
     *
     * @param colname      the name of the column to add to the in expression
     * @param valuesSorted a collection of ids for building the in expression
     * @param hasApostrophe a boolean indicating if the method should quote the values
     * @return a String that contain the where clause for the parameterized values
     */
    static public <T> String createInSQLExpression(String colname, Collection<Long> valuesSorted, boolean hasApostrophe) {
        if (colname == null) {
            throw new IllegalArgumentException("null column name for in SQL statement");
        }
        if (valuesSorted == null) {
            throw new IllegalArgumentException("null elements for in SQL statement");
        }
        // At most 1000 values go into each IN list; longer collections are split into "col in
        // (...) OR col in (...)" groups. For example, 2500 values give three groups of 1000, 1000
        // and 500.
        int k = 1000;
        int counter = 0, cur = 0;
        StringBuilder dmlInSQLExpression = new StringBuilder();

        // An empty collection gives an empty string, not a clause, so callers must handle that
        // case before appending it to a WHERE clause.
        if (!valuesSorted.isEmpty()) {
            for (Long key : valuesSorted) {
                if (cur == 0) {
                    if (counter > 0) {
                        dmlInSQLExpression.append(" OR ");
                    }

                    dmlInSQLExpression.append(colname);
                    dmlInSQLExpression.append(" in (");
                    ++counter;
                } else {
                    dmlInSQLExpression.append(", ");
                }
                if (hasApostrophe) {
                    // Each value is wrapped in three apostrophes on each side, which suits a
                    // fragment that is itself embedded in a quoted SQL string.
                    dmlInSQLExpression.append("'''");
                    dmlInSQLExpression.append(key);
                    dmlInSQLExpression.append("'''");
                } else {
                    dmlInSQLExpression.append(key);
                }
                ++cur;

                if (cur >= k) {
                    dmlInSQLExpression.append(") ");
                    cur = 0;
                }
            }

            // Closes the last, partly filled group; when the count is a multiple of 1000 the group
            // was already closed inside the loop.
            if (cur > 0) {
                dmlInSQLExpression.append(") ");
            }
        }

        return dmlInSQLExpression.toString();
    }

    /**
     * Method for retrieving a column value based on its datatype, name and ResultSet object.
     *
     * @param rs           a resultset object
     * @param colName      the name of the column to read
     * @param colType {@link oracle.spatial.network.nfe.model.feature.NFEAttributeType} for the column name
     * @return the value of the column, or null for an unsupported type
     */
    static public Object getResultSetColumnValue(ResultSet rs, String colName, NFEAttributeType colType) throws SQLException {
        Object result = null;
        switch (colType) {
            case NUMBER:
                result = rs.getDouble(colName);
                break;
            case INTEGER:
                result = rs.getLong(colName);
                break;
            case VARCHAR2:
                result = rs.getString(colName);
                break;
            case DATE:
                result = rs.getDate(colName);
                break;
            case TIMESTAMP:
                // getTimestamp keeps both the date and the time-of-day parts of a TIMESTAMP
                // column.
                result = rs.getTimestamp(colName);
                break;
            case SDO_GEOMETRY:
                // With no break this falls through to default, which only breaks, so the result is
                // the same.
                result = rs.getObject(colName);
            default:
                break;

        }
        return result;
    }

    public static void createSequence(Connection connection, String sequenceName, long startAt, int incrementBy) throws NFEIOException, SQLException {

        Statement stmt = null;
        // An increment below 1 is raised to 1, so the sequence always ascends.
        if (incrementBy < 1) incrementBy = 1;

        String sqlCreateSeq = "CREATE SEQUENCE :seqName START WITH " + startAt + " INCREMENT BY " + incrementBy;
        // The :seqName placeholder is replaced by the enquoted sequence name; the numbers are
        // joined in directly because they are primitives.
        String validQuery = sqlValidator.getValidatedQuery(connection, sqlCreateSeq, sequenceName);
        try {
            stmt = connection.createStatement();
            logger.debug(validQuery);
            stmt.executeUpdate(validQuery);
        } catch (SQLException sqlEx) {
            throw sqlEx;
        } finally {
            close(stmt);
        }

    }

    static public boolean tableExists(Connection connection, String tableName) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet res = null;
        boolean exists = false;
        String strSQL = "select count(1) from user_tables where NLS_UPPER(table_name) = NLS_UPPER(?)";

        try {
            stmt = connection.prepareStatement(strSQL);
            stmt.setString(1, tableName);
            logger.debug(strSQL);
            res = stmt.executeQuery();
            if (res.next()) {
                int cnt = res.getInt(1);
                exists = cnt > 0;
            }
        } finally {
            close(res);
            close(stmt);
        }

        return exists;
    }

    /**
     * Model method for deleting a table from the database.
     *
     * @param connection a database connection
     * @param tableName  the name of the table to delete
     */
    static public void deleteTable(Connection connection, String tableName) throws NFEIOException, SQLException {
        Statement stmt = null;
        // The table name is enquoted by SQLValidator, because DDL cannot take a bind parameter.
        String strSQL = "DROP TABLE :tabName";
        String validQuery = sqlValidator.getValidatedQuery(connection, strSQL, tableName);
        try {
            stmt = connection.createStatement();
            logger.debug(validQuery);
            stmt.executeUpdate(validQuery);
        } finally {
            close(stmt);
        }
    }

    private static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
                // This only clears the local parameter and has no effect on the caller.
                stmt = null;
            } catch (SQLException e) {
                // Ignore
            }
        }
    }

    private static void close(ResultSet res) {
        try {
            if (res != null) {
                res.close();
            }
        } catch (SQLException e) {
            logger.error(e);
        }
    }
}
