/*
 * Unchecked exception for a rejected channel definition, with optional message.
 */
package qml.ext;

public class MQChannelDefinitionException extends IllegalArgumentException
{
	public MQChannelDefinitionException()
	{
		super();
	}
	
	public MQChannelDefinitionException (String s)
	{
		super (s);
	}
}
