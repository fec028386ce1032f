/* Stand-in for the maker's XML parser (see README, "Stand-ins"): shows the JDK's DOM nodes through
   the DOM interfaces, elements as XMLElement. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a JDK DOM object in a proxy of its org.w3c.dom interfaces (plus XMLElement for an element).
 * Calls hand on to the JDK object; node arguments are unwrapped and DOM results wrapped, so the
 * code only ever sees wrapped nodes.
 */
class DOMNodes implements InvocationHandler
{
  private final Object target;

  private DOMNodes( Object target )
  {
    this.target = target;
  }

  /** The wrapped form of a JDK DOM object; other objects and null are returned as they are. */
  @SuppressWarnings( "unchecked" )
  static <T> T wrap( Object o )
  {
    if( o == null || unwrap( o ) != o )
      return (T) o;
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    for( Class<?> c = o.getClass(); c != null; c = c.getSuperclass() )
      collect( c, interfaces );
    if( interfaces.isEmpty() )
      return (T) o;
    // In the real parser XMLElement is a class. Here it is an interface on a proxy, whose print is
    // answered in invoke.
    if( o instanceof Element )
      interfaces.add( XMLElement.class );
    return (T) Proxy.newProxyInstance( XMLElement.class.getClassLoader(), interfaces.toArray( new Class<?>[ 0 ] ),
                                       new DOMNodes( o ) );
  }

  /** The JDK object behind a wrapped one; other objects are returned as they are. */
  static Object unwrap( Object o )
  {
    if( o != null && Proxy.isProxyClass( o.getClass() ) && Proxy.getInvocationHandler( o ) instanceof DOMNodes )
      return ( (DOMNodes) Proxy.getInvocationHandler( o ) ).target;
    return o;
  }

  private static void collect( Class<?> c, Set<Class<?>> interfaces )
  {
    for( Class<?> i : c.getInterfaces() )
    {
      if( i.getName().startsWith( "org.w3c.dom." ) )
        interfaces.add( i );
      collect( i, interfaces );
    }
  }

  @Override
  public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
  {
    if( method.getDeclaringClass() == XMLElement.class )
    {
      print( (Node) target, (PrintWriter) args[ 0 ] );
      return null;
    }
    if( method.getDeclaringClass() == Object.class )
    {
      if( method.getName().equals( "equals" ) )
        return target.equals( unwrap( args[ 0 ] ) );
      return method.invoke( target, args );
    }
    if( args != null )
      for( int i = 0; i < args.length; i++ )
        args[ i ] = unwrap( args[ i ] );
    try
    {
      return wrap( method.invoke( target, args ) );
    }
    catch( InvocationTargetException ex )
    {
      throw ex.getCause();
    }
  }

  private static void print( Node node, PrintWriter out ) throws IOException
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
      t.transform( new DOMSource( node ), new StreamResult( out ) );
      out.flush();
    }
    catch( TransformerException ex )
    {
      throw new IOException( ex );
    }
  }
}
