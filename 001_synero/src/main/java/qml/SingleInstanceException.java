/*
 * A checked exception for a second running instance: the no-argument constructor supplies a
 * default message, and the others pass a message and/or cause to Exception.
 */
package qml;

public class SingleInstanceException extends Exception
{
   public SingleInstanceException()
   {
      super( "Another instance is already running." );
   }
   
   public SingleInstanceException( Throwable t )
   {
      super( t );
   }
   public SingleInstanceException( String msg )
   {
      super( msg );
   }
   
   public SingleInstanceException( String msg, Throwable t )
   {
      super( msg, t );
   }
}
