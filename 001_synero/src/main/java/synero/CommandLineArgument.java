/*
 * Declares the program's seven on/off command-line switches with Apache Commons CLI, parses the
 * arguments into a CommandLine, and answers one query per switch. Build instances with parse,
 * which fills in the parsed line that every getter reads.
 */
package synero;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineArgument
{
  /**
   * Set only by parse; the getters throw NullPointerException on an instance made by the bare
   * constructor.
   */
  CommandLine commandLine;
  Options options = new Options();
  
  public CommandLineArgument()
  {
    // Each option has a short and a long name, and the getters test the short name, so "-h" and
    // "--help" give the same result.
    options.addOption("h", "help", false, "Display this help screen.");
    options.addOption("c", "configure", false, "Open the configuration tool.");
    options.addOption("e", "edit", false, "Open the configuration tool in edit mode.");
    options.addOption("s", "scheduler", false, "Start the scheduler (default action).");
    options.addOption("m", "minimized", false, "Minimize the scheduler, req --scheduler.");
    options.addOption("t", "transfer", false, "Perform result transfer.");
    options.addOption("x", "exit", false, "Closes the scheduler or configuration. Req'd -s or -c.");
  }
  
  public boolean getHelpOpt()
  {
    return commandLine.hasOption("h");
  }
  
  public boolean getConfigureOpt()
  {
    return commandLine.hasOption("c");
  }

  public boolean getEditOpt()
  {
    return commandLine.hasOption("e");
  }

  public boolean getSchedulerOpt()
  {
    return commandLine.hasOption("s");
  }
  
 public boolean getMinimzedOpt()
  {
    return commandLine.hasOption("m");
  }
 
	 public boolean getTransferOpt()
  {
    return commandLine.hasOption("t");
  }

  public boolean getExitOpt()
  {
    return commandLine.hasOption("x");
  }

  /**
   * Uses this package's HelpFormatter, which prints to standard output with its own header and
   * footer.
   */
  public void displayHelp()
  {
    HelpFormatter hf = new HelpFormatter();
    hf.printHelp("java -jar synero.jar [options]", options);
  }
  
  public static CommandLineArgument parse(String[] args) throws ParseException
  {
    CommandLineArgument cla = new CommandLineArgument();
    // An unknown switch makes parse throw ParseException.
    GnuParser parser = new GnuParser();
    cla.commandLine = parser.parse(cla.options, args);
    return cla;
  }
}
