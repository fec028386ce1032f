/*
 * Looks up localized message strings in the bundle named Messages in this package, loaded once for
 * the default locale when the class initializes, and fills their placeholders with arguments; the
 * one-, two- and three-argument overloads wrap their arguments in an array and call the array
 * form.
 */
package oracle.spatial.network.nfe.vis.maps.resources.msgs;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages manager
 */

public class MessagesBundle
{
  private static ResourceBundle messages =
    ResourceBundle.getBundle(MessagesBundle.class.getPackage().getName()+".Messages",
                             Locale.getDefault());
  private static MessageFormat formatter = null;
  
  public static String getMessage(String key)
  {
    return messages.getString(key);
  }

  public static String getFormattedMessage(String key, Object[] args)
  {
    if (formatter==null)
    {
      formatter = new MessageFormat("");
      formatter.setLocale(Locale.getDefault());
    }
    // A pattern such as "Failed: {0}" with argument "timeout" becomes "Failed: timeout"; an
    // unknown key makes getString throw MissingResourceException.
    return MessageFormat.format(messages.getString(key), args);
  }

  public static String getFormattedMessage(String key, Object arg0)
  {
    return getFormattedMessage(key, new Object[]{arg0});
  }

  public static String getFormattedMessage(String key, Object arg0, Object arg1)
  {
    return getFormattedMessage(key, new Object[]{arg0, arg1});
  }

  public static String getFormattedMessage(String key, Object arg0, Object arg1, Object arg2)
  {
    return getFormattedMessage(key, new Object[]{arg0, arg1, arg2});
  }

}
