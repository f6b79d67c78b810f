/*
 * Represents one remote command as a name and a parameter string, and serializes itself to XML as
 * a single element.
 */
package synero;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class Cmd
{
	private String name;
	private String parameters;

	public static final String ALIAS = "cmd";

	public Cmd()
	{
	}
  
  public Cmd(String n, String p) {
    name = n;
    parameters = p;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getParameters()
  {
    return parameters;
  }
  
  public void setParameters(String parameters)
  {
    this.parameters = parameters;
  }

  /**
   * Builds a new serializer on each call.
   */
  public String toString()
  {
    return createXmlSerializer().toXML(this);
  }

  /**
   * Maps the class to the element name "cmd" and writes both fields as attributes, so new
   * Cmd("upload", "log") prints as <cmd name="upload" parameters="log"/>.
   */
  public static XStream createXmlSerializer()
  {
    XStream xs = new XStream(new DomDriver());

    xs.alias(ALIAS, Cmd.class);
    xs.useAttributeFor(Cmd.class, "name");
    xs.useAttributeFor(Cmd.class, "parameters");

    return xs;
  }
  
  public static void main(String[] args)
  {
    Cmd c1 = new Cmd("upload", "log");
		Cmd c2 = new Cmd("browse", "the.queue");
		System.out.println(c1);
		System.out.println(c2);
	}
}
