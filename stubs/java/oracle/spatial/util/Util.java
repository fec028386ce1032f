/* Stand-in for the maker's SQL-name helpers (see README, "Stand-ins"): checks names put into
   dynamic SQL and quotes identifiers. Quoted names are upper-cased, so they match the tables and
   columns the database stand-in created unquoted. */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * SQL identifier helpers.
 */
public class Util
{
  /** A plain name, or a quoted one without inner quotes; parts may be joined by dots. */
  private static final String PART = "([A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")";
  private static final Pattern SQL_NAME = Pattern.compile(PART + "(\\." + PART + ")*");

  private Util()
  {
  }

  /**
   * Returns the name when it is a valid SQL name of at most maxLength characters (per part), else
   * raises SQLException.
   */
  public static String checkSQLName(String name, int maxLength) throws SQLException
  {
    if(name == null || !SQL_NAME.matcher(name).matches())
      throw new SQLException("Invalid SQL name: " + name);
    for(String part : name.split("\\.(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
    {
      if(part.replace("\"", "").length() > maxLength)
        throw new SQLException("SQL name too long: " + name);
    }
    return name;
  }

  /**
   * The name as one quoted identifier ("NAME"); an already quoted name is kept as it is.
   */
  public static String enquoteNameSQLName(Connection conn, String name) throws SQLException
  {
    if(name == null || name.isEmpty())
      throw new SQLException("Invalid SQL name: " + name);
    if(name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")
       && name.indexOf('"', 1) == name.length() - 1)
      return name;
    if(name.indexOf('"') >= 0)
      throw new SQLException("Invalid SQL name: " + name);
    return "\"" + name.toUpperCase() + "\"";
  }

  /**
   * A table name, plain or qualified by its owner ("owner.table"), with each part quoted.
   */
  public static String enquoteTableName(Connection conn, String name) throws SQLException
  {
    if(name == null || name.isEmpty())
      throw new SQLException("Invalid table name: " + name);
    StringBuilder result = new StringBuilder();
    for(String part : name.split("\\.(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1))
    {
      if(result.length() > 0)
        result.append('.');
      result.append(enquoteNameSQLName(conn, part.trim()));
    }
    return result.toString();
  }
}
