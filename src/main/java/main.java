// Code for the SystemSim simulator system.
class main {

  // ========================================================
  private static class CommandLineArguments {

    CommandLineArguments(String[] args) {
      // Each option is a name, a default value and a help text.
      var options = new CommandLineOptions(
        new String[]{
          "v" , "false", "print messages while running",
          "na", "false", "don't show animation" });

      // doOptions returns the arguments left after the options, which must be exactly the OS class
      // name and the disk image name.
      String[] argv = options.doOptions(args);
      verboseOutput = options.getBoolean("v");

      if (argv.length < 2) {
        badcmd("Missing simulator command-line arguments: " + 2 + " expected, " + argv.length + " given.");
      }
      if (argv.length > 2) {
        badcmd("Too many simulator command-line arguments: " + 2 + " expected, " + argv.length + " given.");
      }

      osClassName = argv[0];
      batchDiskName = argv[1];
    }

    boolean verboseOutput;
    String osClassName, batchDiskName;

    private void badcmd(String s) {
      ep.print(s);
      ep.print("The simulator command-line arguments are");
      ep.print("");
      ep.printAndDie("  os-class-name batch-disk-name");
    }
  }

  //========================================================
  private static final ErrorPrinter ep = new EPrinter();

  public static void main(String[] args) {
    CommandLineArguments arguments = new CommandLineArguments(args);

    ep.setVerbosity(arguments.verboseOutput);

    // go loops forever, so the program ends only when something calls System.exit, as the halt
    // write and panic do.
    new SystemSim(arguments.osClassName, arguments.batchDiskName, ep).go();
  }

}
