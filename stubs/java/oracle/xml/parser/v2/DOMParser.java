/* Stand-in for the maker's XML parser (see README, "Stand-ins"): a DOM parser handing on to the
   JDK's parser. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses XML text into an XMLDocument. */
public class DOMParser
{
  private int validationMode;
  private boolean preserveWhitespace = true;
  private XMLDocument document;

  /** 0 parses without validating (and without reading the DTD); any other mode validates. */
  public void setValidationMode( int validationMode )
  {
    this.validationMode = validationMode;
  }

  /** With false, text nodes holding only whitespace are left out of the document. */
  public void setPreserveWhitespace( boolean preserveWhitespace )
  {
    this.preserveWhitespace = preserveWhitespace;
  }

  public void parse( Reader reader ) throws SAXException, IOException
  {
    Document doc;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setValidating( validationMode != 0 );
      if( validationMode == 0 )
        f.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      doc = f.newDocumentBuilder().parse( new InputSource( reader ) );
    }
    catch( ParserConfigurationException ex )
    {
      throw new SAXException( ex );
    }
    if( !preserveWhitespace )
      dropWhitespace( doc );
    document = new XMLDocument( doc );
  }

  /** The document of the last parse. */
  public XMLDocument getDocument()
  {
    return document;
  }

  private static void dropWhitespace( Node node )
  {
    Node child = node.getFirstChild();
    while( child != null )
    {
      Node next = child.getNextSibling();
      if( child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty() )
        node.removeChild( child );
      else
        dropWhitespace( child );
      child = next;
    }
  }
}
