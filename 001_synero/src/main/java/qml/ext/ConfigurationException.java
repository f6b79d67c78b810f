package qml.ext;

/**
 * A configuration that is missing, unreadable or invalid.
 */
public class ConfigurationException extends Exception
{
  public ConfigurationException(String s)
  {
    super(s);
  }

  public ConfigurationException(String s, Throwable cause)
  {
    super(s, cause);
  }
}
