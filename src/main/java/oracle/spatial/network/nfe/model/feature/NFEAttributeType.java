package oracle.spatial.network.nfe.model.feature;

import java.sql.Date;
import java.sql.Timestamp;

import oracle.spatial.geometry.JGeometry;

/**
 * Attribute Types supported.
 *
 */
public enum NFEAttributeType
{
  NUMBER( "NUMBER" ),
  INTEGER( "INTEGER" ),
  VARCHAR2( "VARCHAR2" ),
  DATE( "DATE" ),
  TIMESTAMP( "TIMESTAMP" ),
  SDO_GEOMETRY( "SDO_GEOMETRY" );

  /**
   * The type class is cached lazily on the enum constant, which is shared across the whole JVM.
   */
  private String value = null;
  private Class<?> typeClass    = null;

  NFEAttributeType( String value )
  {
    this.value = value;
  }

  /**
   * Prints this attribute type using its string representation
   * @return the attribute type string rep (constant)
   */
  @Override
  public String toString()
  {
    return this.value;
  }

  /**
   * Parses a string and interprets it as an attribute value as follows:
   * <li> NUMBER -> java.lang.Double
   * <li> INTEGER -> java.lang.Long
   * <li> VARCHAR2 -> java.lang.String
   * <li> DATE -> java.sql.Date
   * <li> TIMESTAMP -> java.sql.Timestamp
   * <li> SDO_GEOMETRY -> null
   *
   * @param value the string to be parsed
   * @return the parsed object or null if it couldn't be parsed to this type
   */
  public Object parseJavaValue( String value )
  {
    if ( value == null ) return null;

    try
    {
      switch ( this )
      {
        case NUMBER:
          // Parse failures, such as "abc" for NUMBER or "2020-13-45" for DATE, are caught below
          // and give null instead of an exception.
          return Double.parseDouble( value );
        case INTEGER:
          return Long.parseLong( value );
        case VARCHAR2:
          return value;
        case DATE:
          // Date.valueOf expects yyyy-[m]m-[d]d and Timestamp.valueOf expects yyyy-[m]m-[d]d
          // hh:mm:ss[.f...].
          return Date.valueOf( value );
        case TIMESTAMP:
         return Timestamp.valueOf( value );
        case SDO_GEOMETRY:
          // Geometry values cannot be built from text, so this type always parses to null.
          return null;
        default:
          return null;
      }
    }
    catch ( Exception e )
    {
      return null;
    }
  }

  /**
   * Parses a string and returns the enum value linked with it or null if it isn't
   *  a valid value
   * @param value the value to be parsed
   * @return the enum value linked with the input string or null if it isn't a valid attribute type
   */
  public static NFEAttributeType parseString( String value )
  {
    for ( NFEAttributeType _eType : values() )
    {
      // The match ignores case, so "varchar2" gives VARCHAR2; a null input matches nothing and
      // returns null.
      if ( _eType.value.equalsIgnoreCase( value ) )
        return _eType;
    }
    return null;
  }

  /**
   * Gets the correspondent java type for these attribute properties
   * @return the java type linked with this attribute type
   * <li> NUMBER -> java.lang.Double
   * <li> INTEGER -> java.lang.Long
   * <li> VARCHAR2 -> java.lang.String
   * <li> DATE -> java.sql.Date
   * <li> TIMESTAMP -> java.sql.Timestamp
   * <li> SDO_GEOMETRY -> oracle.spatial.geometry.JGeometry
   */
  public Class<?> getTypeClass()
  {
    if ( this.typeClass == null )
    {
      switch ( this )
      {
        case NUMBER:
          this.typeClass =  Double.class;
          break;
        case INTEGER:
          this.typeClass =  Long.class;
          break;
        case VARCHAR2:
          this.typeClass =  String.class;
          break;
        case DATE:
          this.typeClass =  Date.class;
          break;
        case TIMESTAMP:
          // For TIMESTAMP this gives java.sql.Timestamp, matching what parseJavaValue produces.
          this.typeClass =  Timestamp.class;
          break;
        case SDO_GEOMETRY:
          this.typeClass =  JGeometry.class;
          break;
        default:
          break;
      }
    }
    return this.typeClass;
  }
}
