/* Stand-in for the map client library (see README, "Stand-ins"): the description of a map theme,
   only named as a result type by the code. */
package oracle.lbs.mapclient;

/** Description of a map theme; the code only names the type. */
public class ThemeDescriptor
{
}
