/* Stand-in for the maker's XML parser (see README, "Stand-ins"): a DOM document handing on to the
   JDK's DOM. */
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** A DOM document; its elements are XMLElements. */
public class XMLDocument
{
  /**
   * Unlike the real parser's XMLDocument, this class is not itself a Document; it hands calls on
   * to this JDK document.
   */
  private final Document doc;

  /** An empty document. */
  public XMLDocument()
  {
    try
    {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
    catch( ParserConfigurationException ex )
    {
      throw new IllegalStateException( ex );
    }
  }

  XMLDocument( Document doc )
  {
    this.doc = doc;
  }

  public void setXmlVersion( String version )
  {
    doc.setXmlVersion( version );
  }

  public Element getDocumentElement()
  {
    return DOMNodes.wrap( doc.getDocumentElement() );
  }

  public Element createElement( String tagName )
  {
    return DOMNodes.wrap( doc.createElement( tagName ) );
  }

  public Text createTextNode( String data )
  {
    return DOMNodes.wrap( doc.createTextNode( data ) );
  }

  /** Moves a node of another document, with its content, into this one. */
  public Node adoptNode( Node node )
  {
    return DOMNodes.wrap( doc.adoptNode( (Node) DOMNodes.unwrap( node ) ) );
  }

  public void appendChild( Node node )
  {
    doc.appendChild( (Node) DOMNodes.unwrap( node ) );
  }
}
