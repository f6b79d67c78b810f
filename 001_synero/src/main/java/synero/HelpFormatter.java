/*
 * Prints the command-line help to standard output, with a jar-name and build banner, a header and
 * a footer that describes optional properties.
 */
package synero;

import java.io.PrintWriter;

import org.apache.commons.cli.Options;

import qml.ext.Util;

/**
 * Overrides the HelpFormatter in commons.cli.
 */
public class HelpFormatter extends org.apache.commons.cli.HelpFormatter
{  
  public void printHelp(String cmdLineSyntax, Options options)
  {
    PrintWriter pw = new PrintWriter(System.out);
    String nl = "\n";
    String header = "Where options are:";

    String footer = nl +
      "The following optional properties may be used:" + nl +
      "basedir=<path>   - Sets the application base directory." + nl +
      "synero.config=<conf file>   - Sets the name of the (alt) config file.";

    pw.println();
    // The version and build text here is fixed in the string and is not read from VersionInfo.
    pw.println(Util.getJarName(this.getClass()) + " " + "3.0.0"
      + " " + "(Buid " + "1630" + "/" + "18 November 2009 11:13:37" + ")");
    // Option names are indented 3 spaces, descriptions 6, and no usage line is generated.
    printHelp(pw, getWidth(), cmdLineSyntax + nl, header, options, 3, 6, footer, false);
    pw.println();
    // System.out is flushed but not closed, so it stays usable.
    pw.flush();
  }
}
