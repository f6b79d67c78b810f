package qml;

/** Compares the line numbers of PIT results (take out the first 3 chars then compare). */
public class PITResultLineNumberComparator implements java.util.Comparator
{
   
   public int compare( Object o1, Object o2 )
   {
      // Compares only the first three characters, as text; both strings must have at least 3
      // characters.
      return ((String) o1).substring( 0, 3 ).compareTo( ((String) o2).substring( 0, 3 ) );
   }
   
}
