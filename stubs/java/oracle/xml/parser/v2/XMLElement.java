/* Stand-in for the maker's XML parser (see README, "Stand-ins"): a DOM element that prints itself
   as XML text. The elements are the JDK's own, seen through this interface. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A DOM element that can print itself. Every element reached from an XMLDocument or a DOMParser
 * (created, parsed, or found below one) is an XMLElement handing on to the JDK's DOM.
 */
public interface XMLElement extends Element
{
  /** Writes the element and its content as XML text, without an XML declaration. */
  void print( PrintWriter out ) throws IOException;
}
