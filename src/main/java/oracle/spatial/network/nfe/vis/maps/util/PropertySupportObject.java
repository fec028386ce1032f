package oracle.spatial.network.nfe.vis.maps.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Properties;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <h1>Property Support Object Class </h1>
 *
 * The <code>PropertySupportObject</code> class is a set of properties backed by default properties, which fires
 * property change events when a property value changes.
 */
public class PropertySupportObject extends java.util.Properties implements PropertySupport
{

  // property change support
  protected PropertyChangeSupport propChangeSupport = null;

  /**
   * Create a new PropertySupportObject with empty default properties, using <i>objSource</i> as the event source.
   */
  public PropertySupportObject ( Object objSource )
  {
    // The defaults are created here as well, so setDefaultProperty works on any object built
    // through this constructor.
    this ( objSource, true );
  }
  
  /**
   * create is true only for the outer object. The inner defaults object passes false, so it gets
   * no defaults of its own, which stops the recursion. It also has a null source, so it fires no
   * events.
   */
  private PropertySupportObject ( Object objSource, boolean create )
  {
    super ( create ? new PropertySupportObject ( null, false ) : null );
    setChangeSupportSource ( objSource );
  }
  
  @Override
  public Properties getProperties ()
  {
    // Returns this object itself, not a copy.
    return this;
  }

  /**
   * This method allows for an object to change property and fire the change event with <i>objSource</i> set as the 
   * object source. Already registered listeners are kept, in the order they were registered in.
   */
  public void setChangeSupportSource ( Object objSource )
  {
    // A null source drops the support and every listener registered with it. After that, add calls
    // are ignored and the listener getters return null.
    if ( objSource != null )
    {
      // the new property change support
      PropertyChangeSupport psc = new PropertyChangeSupport ( objSource );
      
      if ( propChangeSupport != null )
      {
        // a property change support already exists,
        // copy all listeners to the new object.
        PropertyChangeListener[] listeners = propChangeSupport.getPropertyChangeListeners ();
        // Listeners registered for one property come back as PropertyChangeListenerProxy entries,
        // which addPropertyChangeListener registers again under their property names.
        for ( PropertyChangeListener l : listeners )
        {
          psc.addPropertyChangeListener ( l  );  
        }        
      }
      
      // save the new property change support
      propChangeSupport = psc;      
    }
    else
    {
      propChangeSupport = null;
    }    
  }


  /**
   * This getter method returns the default properties
   */
  public Properties getDefaultProperties ()
  {
    return defaults;
  }

  /**
   * This setter method sets the default properties
   */
  public void setDefaultProperties ( Properties props )
  {
    this.defaults = props;
  }
  
  /**
   * Set a simple property
   */
  @Override
  public String setProperty(String key, String value )
  {
    // The comparison uses the effective value, which may come from the defaults.
    String oldValue = getProperty ( key );

    // just check the objects are not the same
    if (    ( value == null && oldValue != null ) 
         || ( value != null && oldValue == null )   
         || ( value != null && oldValue != null && !value.equals ( oldValue ) ) )
    {
      // Only overrides are stored. A null value, or one equal to the default, removes the own
      // entry so that getProperty falls back to the default. For example, with default width=2,
      // setProperty("width", "2") removes the key.
      if ( value == null || ( defaults != null && value.equals ( defaults.getProperty ( key ) ) ) )
      {
        this.remove ( key );
      }
      else
      {
        super.setProperty( key, value );
      }
      if ( propChangeSupport != null )
      {
        // The event carries the value now in effect, so after a removal it is the default value or
        // null rather than the value passed in.
        propChangeSupport.firePropertyChange ( key, oldValue, getProperty ( key ) );
      }
    }
    // Returns the previous effective value, which may have come from the defaults.
    return oldValue;
  }

  /**
   * Modifies the default properties.
   * @param  name default property name 
   * @param  value default property value 
   * @return  the previous default properties value of this property value, or null if it did not have one.
   */
  public synchronized String setDefaultProperty( String name, String value)
  {
    // Requires non-null defaults. No change event is fired here, even when the effective value
    // changes.
    Object  old = defaults.setProperty( name, value );
    return old != null ? old.toString () : null;
  }
  

  /**
   * This method inputs the XMLElement, which contains a property element, and takes the value to populate this object 
   */
  public void fromXMLElement ( XMLElement xmlElt ) throws IOException
  {
    fromXMLElement ( xmlElt, this );
  }

  /**
   * This method inputs the XMLElement, which contains a property element, and takes the value to populate the given
   * properties
   */
  public static void fromXMLElement ( XMLElement xmlElt, Properties prop ) throws IOException
  {
    StringWriter sw = new StringWriter ( 400 );
    xmlElt.print ( new PrintWriter ( sw ) );

    // prepend the properties DOCTYPE expected by loadFromXML
    final String DBLPROPDECL = "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n";
    String propsString = DBLPROPDECL + sw.toString ();
    ByteArrayInputStream bais = new ByteArrayInputStream ( propsString.getBytes ( "UTF-8" ) );

    // update  
    prop.clear ();
    // Existing entries were cleared just above, so keys absent from the XML do not survive, while
    // the defaults are left as they are. If loading fails, the object stays empty.
    prop.loadFromXML ( bais );
  }

  /**
   * returns the XML document element of the properties XML for this object.  
   */
  public Element toXMLElement ( ) throws IOException, SAXException
  {
    return toXMLElement ( this );
  }
  
  public static Element toXMLElement ( Properties properties ) throws IOException, SAXException
  {
    StringReader sr = null;
    Element returnElement = null;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ( );
      properties.storeToXML ( baos, null );
      String s = baos.toString ( "UTF-8" );
      baos = null;

      // remove the doctype declaration
      final String DBLPROPDECL = "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">";
      // Stripping the DOCTYPE leaves the parser with no external DTD reference. The pattern is a
      // regex whose dots match any character, the literal dots included.
      s = s.replaceAll ( DBLPROPDECL, "" );

      // load up the byte array as a string reader
      sr = new StringReader ( s );

      // next create a non-validating parser
      DOMParser dp = new DOMParser ( );
      dp.setValidationMode ( 0 );
      dp.setPreserveWhitespace ( false );
      dp.parse ( sr );
      // The result is the root properties element of the document just parsed.
      returnElement = dp.getDocument ( ).getDocumentElement ( );
    }
    catch ( IOException ex )
    {
      throw ex;
    }
    catch ( SAXException se )
    {
      throw se;
    }
    finally
    {
      if ( sr != null )
      {
        sr.close ();
      }
    }
    return returnElement;
  }

  /**
   * This method uses an object stream to encode an object
   */
  public static String serialize ( Object theObject ) throws IOException
  {
    if ( theObject == null )
    {
      // A null object is written as the marker "NULL", which deserialize maps back to null. Real
      // output can never equal the marker: the stream header alone is 4 bytes, so any encoded
      // object is at least 8 characters long.
      return "NULL";
    }
    String result = null;
    ObjectOutputStream oos = null;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ( );
      // The MIME encoder breaks lines every 76 characters, and deserialize uses the matching MIME
      // decoder, which skips those breaks.
      Base64.Encoder encoder = Base64.getMimeEncoder ( );
      oos = new ObjectOutputStream ( baos );
      oos.writeObject ( theObject );
      result = encoder.encodeToString ( baos.toByteArray ( ) );
    }
    catch ( IOException ex )
    {
      throw ex;
    }
    finally
    {
      try
      {
        if ( oos != null )
        {
          oos.close ();
        }
      }
      catch ( Exception ex )
      {
        // A failure while closing is only printed and does not replace the result.
        ex.printStackTrace ();
      }
    }
    return result;
  }

  /**
   * This method uses an object stream to decode an object 
   */
  public static Object deserialize ( String theEncodedObject ) throws IOException, ClassNotFoundException
  {
    Object result = null;


    // Both null and "NULL" give null without opening a stream.
    if ( theEncodedObject != null && !theEncodedObject.equals ( "NULL" ) )
    {
      ObjectInputStream ois = null;
      try
      {
        ByteArrayInputStream bais = null;
        Base64.Decoder decoder = Base64.getMimeDecoder ( );
        // Input that is not valid Base64 makes decode throw IllegalArgumentException, which is not
        // caught here. A class named in the stream that cannot be loaded gives
        // ClassNotFoundException.
        bais = new ByteArrayInputStream ( decoder.decode ( theEncodedObject ) );
        ois = new ObjectInputStream ( bais );
        result = ois.readObject ( );
      }
      catch ( IOException ex )
      {
        throw ex;
      }
      catch ( ClassNotFoundException cnfex )
      {
        throw cnfex;
      }
      finally
      {
        try
        {
          if ( ois != null )
          {
            ois.close ();
          }
        }
        catch ( Exception ex )
        {
          ex.printStackTrace ();
        }
      }
    }
    return result;
  }

  /**
   * Adds the specified listener to the list. 
   */
  @Override
  public void addPropertyChangeListener ( java.beans.PropertyChangeListener listener )
  {
    // Without change support (a null source) the listener is dropped, not kept for later.
    if ( propChangeSupport != null )
    {
      propChangeSupport.addPropertyChangeListener ( listener );
    }
  }

  /**
   * Adds the specified listener to the list for a particular property. 
   */
  @Override
  public void addPropertyChangeListener ( String propertyName, PropertyChangeListener listener )
  {
    if ( propChangeSupport != null )
    {
      propChangeSupport.addPropertyChangeListener ( propertyName, listener );
    }
  }

  /**
   * Returns all of the PropertyChangeListeners added to this object. 
   */
  @Override
  public PropertyChangeListener[] getPropertyChangeListeners ()
  {
    if ( propChangeSupport != null )
    {
      return propChangeSupport.getPropertyChangeListeners ();
    }    
    // Returns null, not an empty array, when there is no change support.
    return null;
  }

  /**
   * Returns all of the PropertyChangeListeners added to this object with a particular property name. 
   */
  @Override
  public PropertyChangeListener[] getPropertyChangeListeners (String propertyName )
  {
    if ( propChangeSupport != null )
    {
      return propChangeSupport.getPropertyChangeListeners ( propertyName );
    }
    return null;
  }

  /**
   * Removes the specified listener from the list. 
   */
  @Override
  public void removePropertyChangeListener ( java.beans.PropertyChangeListener listener )
  {
    if ( propChangeSupport != null )
    {
      propChangeSupport.removePropertyChangeListener( listener );
    }
  }
  
  
  /**
   * Removes the specified listener from the list for a particular property.
   */
  @Override
  public void removePropertyChangeListener ( String propertyName, PropertyChangeListener listener )
  {
    if ( propChangeSupport != null )
    {
      propChangeSupport.removePropertyChangeListener( propertyName, listener );
    }    
  }
  
}
