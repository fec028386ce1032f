/* Stand-in for the map server's shared metadata classes (see README, "Stand-ins"): one named, typed
   attribute value of a feature. */
package oracle.mapviewer.share;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * One named attribute value of a feature. A field is made from the text of its value and the name
 * of its Java type ("String", "Integer", "java.lang.Double", "long", ...), which gives the type of
 * getValue().
 */
public class Field implements Cloneable
{
  private String name;
  private Object value;

  private Field( Object value )
  {
    this.value = value;
  }

  /**
   * Makes an unnamed field holding the value of the given text converted to the named Java type;
   * an unknown type keeps the text. Returns null when the text does not convert.
   */
  public static Field createField( String value, String javaType )
  {
    if( value == null )
      return new Field( null );
    String t = javaType == null ? "string" : javaType.trim().toLowerCase();
    if( t.startsWith( "java.lang." ) || t.startsWith( "java.math." ) )
      t = t.substring( 10 );
    try
    {
      switch( t )
      {
        case "int":
        case "integer":
          return new Field( Integer.valueOf( value.trim() ) );
        case "long":
          return new Field( Long.valueOf( value.trim() ) );
        case "short":
          return new Field( Short.valueOf( value.trim() ) );
        case "byte":
          return new Field( Byte.valueOf( value.trim() ) );
        case "float":
          return new Field( Float.valueOf( value.trim() ) );
        case "double":
          return new Field( Double.valueOf( value.trim() ) );
        case "bigdecimal":
          return new Field( new BigDecimal( value.trim() ) );
        case "boolean":
          return new Field( Boolean.valueOf( value.trim() ) );
        default:
          return new Field( value );
      }
    }
    catch( NumberFormatException ex )
    {
      return null;
    }
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public Object getValue()
  {
    return value;
  }

  /**
   * Orders by value: values of one comparable type by their own order, others by their text; a
   * null value comes first.
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public int compareTo( Field other )
  {
    Object v = other == null ? null : other.value;
    if( value == null || v == null )
      return value == null ? ( v == null ? 0 : -1 ) : 1;
    if( value instanceof Comparable && value.getClass().equals( v.getClass() ) )
      return ( (Comparable) value ).compareTo( v );
    if( value instanceof Number && v instanceof Number )
      return new BigDecimal( value.toString() ).compareTo( new BigDecimal( v.toString() ) );
    return value.toString().compareTo( v.toString() );
  }

  @Override
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch( CloneNotSupportedException ex )
    {
      throw new IllegalStateException( ex );
    }
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !( obj instanceof Field ) )
      return false;
    Field f = (Field) obj;
    return Objects.equals( name, f.name ) && Objects.equals( value, f.value );
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( name, value );
  }
}
