/*
 * Holds patterns for a semicolon followed by a slash ending SQL blocks, and strips comments and
 * line breaks from SQL text.
 */
package oracle.spatial.network.nfe.util;

public class StringUtils
{
  public static String SQL_BLOCK_SEPARATOR = ";([\\r\\n]|[ ])*/";
  public static String SQL_BLOCK_SEPARATOR_SEMICOLON_INCLUSIVE = "(?<=;)([\\r\\n]|[ ])*/";

  public static String escapeSQLComments( String SQLString )
  {
    String pattern = "(/\\*(.|[\\r\\n])*?\\*/)|(--.*|[\\r\\n])";
    return SQLString.replaceAll( pattern, "" );
  }
}
