/* Stand-in for the maker's drawing library (see README, "Stand-ins"): the error of a style that
   cannot draw what it is given. */
package oracle.sdovis.style;

/** Thrown by apply when the style cannot draw the given shape. */
public class StyleNotApplicableException extends Exception
{
  private static final long serialVersionUID = 1L;

  public StyleNotApplicableException( String message )
  {
    super( message );
  }
}
