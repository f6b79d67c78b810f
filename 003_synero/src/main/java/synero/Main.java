package synero;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qml.ext.Util;

public class Main
{

  public static final String APP_NAME = "SyneRo";

  public void update(File i_svFile)
  {
    System.err.println("Update using files in [" + i_svFile + "]");

    BufferedReader inputFile = null;
    try
    {
      inputFile = new BufferedReader(new FileReader(i_svFile));
      // svFile contain line with source file and destination file separated by tab
      String sLine = "";
      while((sLine = inputFile.readLine()) != null)
      {
        // Each line must hold exactly two tab-separated fields, source then destination; blank
        // lines or lines with other field counts are logged and skipped.
        String[] asFileSpec = sLine.split("\t");
        if (asFileSpec.length != 2)
        {
          System.err.println("Invalid update file specifcation [" + sLine + "]");
          continue;
        }
        File svSource = new File(asFileSpec[0]);
        File svDestination = new File(asFileSpec[1]);

        if (!svSource.exists())
        {
          System.err.println("Source file not found [" + svSource + "]. Skipping.");
          continue;
        }

        // backup current file
        if (svDestination.exists())
        {
          // The current file is kept beside the new one as <destination>.bk.
          File svBackup = new File(svDestination.toString() + ".bk" );
          if (!svDestination.renameTo(svBackup))
          {
            System.err.println("Error backin up file [" + svDestination + "]. Continue anyway.");
            // continue anyway
          }
        }

        // file should be unlocked at this point
        svDestination.delete();

        // move new file into place
        if (!svSource.renameTo(svDestination))
        {
          System.err.println("Error updating file [" + svDestination + "]. Continue anyway.");
          // continue anyway
        }
      }
    }
    catch(IOException ioExp)
    {
      System.err.println("Error reading file [" + i_svFile + "]");
      ioExp.printStackTrace();
    }
    catch(Exception exp)
    {
      System.err.println("Error while updating files.");
      exp.printStackTrace();
    }
    finally
    {
      if (inputFile != null)
      {
        try
        {
          inputFile.close();
        }
        catch(Exception exp){};
      }
    }
  }

  public void stopSyneRo()
  {
    File svFile = getControlScript();
    if (svFile.exists())
    {
      String[] asCommands = {
          svFile.toString(),
          "-schedule",
          "-exit"
        };

      try
      {
        // The script's output goes to this process's own, so a full pipe cannot block it.
        Process pProcess = new ProcessBuilder(asCommands).inheritIO().start();
        // Blocks until the script exits; an interruption is only printed and the update still goes
        // ahead.
        pProcess.waitFor();
      }
      catch(IOException ioExp)
      {
        ioExp.printStackTrace();
      }
      catch(InterruptedException iExp)
      {
        iExp.printStackTrace();
      }
    }
    else
    {
      System.err.println("Can't stop " + APP_NAME + ". Control script not found [" + svFile.toString() + "].");
    }
  }

  public void startSyneRo()
  {
    File svFile = getControlScript();
    if (svFile.exists())
    {
      String[] asCommands = {
          svFile.toString(),
          "-schedule",
        };

      System.err.println("Restarting " + APP_NAME + "...");
      try
      {
        // Not waited for, so this process can exit while the started application keeps running.
        Runtime.getRuntime().exec(asCommands);
      }
      catch(IOException ioExp)
      {
        ioExp.printStackTrace();
      }
    }
    else
    {
      System.err.println("Can't start " + APP_NAME + ". Control script not found [" + svFile.toString() + "].");
    }
  }

  public static File getControlScript()
  {
    String sControlScript = Main.APP_NAME;
    if (Util.isWindowsOS())
    {
      sControlScript += ".bat";
    }

    // Example: on Windows with base dir C:\MQLink this gives C:\MQLink\bin\SyneRo.bat; elsewhere
    // the script name has no extension.
    return new File(new File(getBaseDir(), "bin").toString(), sControlScript);
  }

  /**
   * Determines the base directory.
   * Looks first for a System property, then for an ancestor directory
   * of the class location named after the application, and finally
   * falls back to the class location itself.
   */
  public static String getBaseDir()
  {
    String sCodeBase = System.getProperty("basedir");
    if (sCodeBase == null)
    {
      sCodeBase = System.getProperty("base.dir");
    }

    if (sCodeBase == null)
    {
      // Try another approc
      URL url = Util.getClassLocation(Main.class);
      String svCodeBase = url.getFile();
      File parent = new File(svCodeBase);
      // Walks up from the class location to the nearest ancestor named SyneRo, ignoring case; e.g.
      // /opt/synero/lib/app.jar gives /opt/synero.
      while(parent != null && !parent.getName().toLowerCase().equals(Main.APP_NAME.toLowerCase()))
      {
        String svParent = parent.getParent();
        parent = svParent == null ? null : new File(svParent);
      }
      if (parent != null && parent.getName().toLowerCase().equals(Main.APP_NAME.toLowerCase()))
      {
        sCodeBase = parent.toString();
      }
    }

    if (sCodeBase == null)
    {
      // just return class location
      URL url = Util.getClassLocation(Main.class);
      // Reached only when neither property is set and no ancestor has the application name.
      sCodeBase = url.getFile();
    }

    return sCodeBase;
  }

  public static void main(String[] args)
  {
    File svUpdateFile;
    if (args.length > 0)
    {
      svUpdateFile = new File(args[0]);
    }
    else
    {
      svUpdateFile = new File(new File(getBaseDir(), "upgrade").toString(), "update.files");
    }

    if (svUpdateFile.exists())
    {
      System.err.println("Update files: " + svUpdateFile.toString());
      File svDoneFile = new File(svUpdateFile.toString() + ".done");
      Main updater = new Main();
      // The control script is run with -exit and waited for, so the running instance should
      // release its files before update replaces them.
      updater.stopSyneRo();
      updater.update(svUpdateFile);
      // Renaming the list to .done means a later run finds no update file and stops there, so each
      // list is applied once.
      svUpdateFile.renameTo(svDoneFile);
      updater.startSyneRo();
    }
    else
    {
      System.err.println("Can't locate update file [" + svUpdateFile.toString() + "].");
      System.err.println("Update aborted.");
    }
  }

  /**
   * Replaces value of any occurance of values $(...) with values of:
   * BASEDIR
   * BIN
   * LIB
   * CONFIG
   *
   * @return Translated path
   */
  public static String translatePath(String i_svPath)
  {
    // find occurances of either of variables
    Pattern pattern = Pattern.compile("\\$\\(([A-Z]+\\))");
    // Only upper-case names match, so $(basedir) stays as literal text; group() is the whole
    // token, e.g. "$(BIN)".
    Matcher matcher = pattern.matcher(i_svPath);
    StringBuffer sbPath = new StringBuffer();

    String sBaseDir = Main.getBaseDir();

    while(matcher.find())
    {
      if (matcher.group().equals("$(BASEDIR)"))
      {
        // quoteReplacement keeps backslashes and dollar signs in paths from being read as
        // replacement syntax.
        matcher.appendReplacement(sbPath, Matcher.quoteReplacement(sBaseDir));
      }
      else if (matcher.group().equals("$(BIN)"))
      {
        matcher.appendReplacement(sbPath, Matcher.quoteReplacement(new File(sBaseDir, "bin").toString()));
      }
      else if (matcher.group().equals("$(LIB)"))
      {
        // LIB lies under bin, e.g. /opt/SyneRo/bin/lib.
        matcher.appendReplacement(sbPath, Matcher.quoteReplacement(new File(sBaseDir, new File("bin", "lib").toString()).toString()));
      }
      else if (matcher.group().equals("$(CONFIG)"))
      {
        matcher.appendReplacement(sbPath, Matcher.quoteReplacement(new File(sBaseDir, "config").toString()));
      }
      else
      {
        // Any other upper-case name is a hard Error rather than a logged warning.
        throw new Error("Unknown path variable (" + matcher.group() + ").");
      }
    }
    matcher.appendTail(sbPath);
System.out.println("Translated: " + sbPath.toString());
    return sbPath.toString();
  }
}
