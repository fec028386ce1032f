/* Stand-in for the maker's drawing library (see README, "Stand-ins"): the error of a style that
   cannot be built from its definition. */
package oracle.sdovis.style;

/** Thrown when a style cannot be built from its XML definition. */
public class StyleException extends Exception
{
  private static final long serialVersionUID = 1L;

  public StyleException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
