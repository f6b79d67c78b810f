/*
 * Scratch driver that renames its own jar and prints port numbers drawn from 1505 to 1510. The
 * draws record used ports so that picks do not repeat within a round.
 */
package synero;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import qml.ext.Util;

public class TestBed
{

  /**
   * Moves the jar that holds this class to the same name plus ".old" in the same directory.
   * File.renameTo reports failure by returning false rather than by throwing.
   */
  public void renameSelf()
  {
    String path = Util.getPathOf(getClass());
    String jar = Util.getJarName(getClass());
    File file = new File(path,jar);
    System.out.println("self: "+path);
    System.out.println("self: "+jar);
    System.out.println("self: "+file.getAbsolutePath());
    
    File dest = new File(path,jar+".old");
    
    if(!file.renameTo(dest))
    {
      System.out.println("renaming failed");
    }
    
  }

  /**
   * Ports already handed out by doRawRandomNumber, kept across calls as Integer values.
   */
  static ArrayList usedPorts = new ArrayList();
  
  private static void doRawRandomNumber()
  {
    Random rand  = new Random(System.currentTimeMillis());
    int lo = 1505;
    int hi = 1510;
    int randomNumber=0;
    // Cleared once all hi - lo + 1 = 6 ports are recorded.
    if(usedPorts.size()==hi-lo+1) usedPorts.clear();
    // Only one random try is made. On a repeat, randomNumber is reset to 0, so the scan below
    // takes the lowest unused port.
    for(int i=0;i<1;i++)
    {
      // nextDouble lies in [0,1), so scaling by 6 and adding 1505 gives 1505 to 1510. For example,
      // 0.99 * 6 + 1505 = 1510.94, which truncates to 1510.
      randomNumber= (int) ((rand.nextDouble() * (hi - lo + 1)) + lo);
      if(!usedPorts.contains(new Integer(randomNumber)))
      {
        usedPorts.add(new Integer(randomNumber));
        break;
      }
      randomNumber=0;
    }
    if(randomNumber==0)
    {
      for(int i=lo;i<=hi;i++)
      {
        if(!usedPorts.contains(new Integer(i)))
        {
          randomNumber=i;
          usedPorts.add(new Integer(randomNumber));
          break;
        }
      }
    }
    System.out.println("Using port: " + randomNumber);
  }
  
  public static void main(String[] arg)
  {
    // Twenty calls against six ports. The seventh call finds the list full and clears it, so picks
    // repeat in rounds of six. Calls within the same millisecond seed Random alike and draw the
    // same number, so many picks come from the scan.
    for(int j=0;j<20;j++)
    {
      doRawRandomNumber();
      
    }
    System.out.println("===============");
    ArrayList usedPorts = new ArrayList();
    Random rand  = new Random(System.currentTimeMillis());
    int lo = 1505;
    int hi = 1510;
    int randomNumber=0;
    if(usedPorts.size()==hi-lo) usedPorts.clear();
    for(int i=0;i<10;i++)
    {
      randomNumber= (int) ((rand.nextDouble() * (hi - lo + 1)) + lo);
      if(!usedPorts.contains(new Integer(randomNumber)))
      {
        usedPorts.add(new Integer(randomNumber));
        break;
      }
    }
    if(randomNumber==0)
    {
      for(int i=lo;i<=hi;i++)
      {
        if(!usedPorts.contains(new Integer(i)))
        {
          randomNumber=i;
          usedPorts.add(new Integer(randomNumber));
          break;
        }
      }
    }
    System.out.println("Using port: " + randomNumber);

    System.out.println("===============");
    int randomNumber2=0;
    for(int i=0;i<10;i++)
    {
      // Uses the same 1505 to 1510 range with no record of used ports, so values can recur.
      randomNumber2 =  (int) ((Math.random() * (hi - lo + 1)) + lo);
      System.out.println("Random number : " + randomNumber2);
    }

  }

}
