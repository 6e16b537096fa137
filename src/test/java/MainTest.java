/*
 * Each failure case starts main in its own JVM, since main ends in System.exit, and asserts exit
 * code 1 with one expected message. The in-process tests check only EPrinter's output and how
 * shuffle orders two elements.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

// The command line's and the disk image's errors, through main in a child JVM;
// EPrinter's ~e and Utils.shuffle in process.
class MainTest {

  /**
   * contains, not equals, so usage lines and other output around the message don't matter.
   */
  private static void assertDies(Sim run, String message) {
    assertEquals(1, run.exit, run.err);
    assertTrue(run.err.contains(message), run.err);
  }

  @Test
  void wrongArgumentCountsPrintTheUsage() throws Exception {
    Sim run = Sim.run("main");
    assertDies(run, "! Missing simulator command-line arguments: 2 expected, 0 given.");
    assertTrue(run.err.contains("! os-class-name batch-disk-name"), run.err);

    run = Sim.run("main", "BatchOS", "a.dsk", "b.dsk");
    assertDies(run, "! Too many simulator command-line arguments: 2 expected, 3 given.");
    assertTrue(run.err.contains("! os-class-name batch-disk-name"), run.err);

    assertDies(Sim.run("main", "-x", "BatchOS", "a.dsk"), "\"-x\" is an unrecognized option.");
  }

  @Test
  void osClassErrors() throws Exception {
    String disk = Sim.disk().toString();
    // The message names NoSuchOS, so the ".class" suffix is dropped before the lookup.
    assertDies(Sim.run("main", "NoSuchOS.class", disk), "! Can't find the class NoSuchOS");
    assertDies(Sim.run("main", "Utils", disk), "! The Utils class doesn't contain a public");
  }

  @Test
  void diskImageErrors() throws Exception {
    assertDies(Sim.run("main", "BatchOS", "no/such"), "! Can't find the batch disk no/such.dsk.");

    // The second index entry is -1.
    String negative = Sim.rawDisk(Arrays.copyOf(new int[]{1, -1}, 32)).toString();
    assertDies(Sim.run("main", "BatchOS", negative),
        "! Batch disk index entry has negative block count.");

    // The two entries add up to 32 blocks.
    String tooLarge = Sim.rawDisk(Arrays.copyOf(new int[]{20, 12}, 32)).toString();
    assertDies(Sim.run("main", "BatchOS", tooLarge),
        "! total batch-disk block count is larget than the disk.");

    // The index claims two blocks, but only one 32-word block follows it, so reading reaches end
    // of file.
    String early = Sim.rawDisk(Arrays.copyOf(new int[]{2}, 64)).toString();
    assertDies(Sim.run("main", "BatchOS", early), "! Unexpected eof while reading " + early);
  }

  @Test
  void tPrintsItsBitFields() throws Exception {
    Sim run = Sim.run("t");
    assertEquals(0, run.exit);
    // Only the first and last lines of t's output are checked.
    assertTrue(run.err.startsWith("i =        1."), run.err);
    assertTrue(run.err.strip().endsWith("p =      408."), run.err);
  }

  @Test
  void tildeEKeepsTheMessage() {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    new EPrinter(new PrintStream(printed, true)).print("~e", new FileNotFoundException("a.dsk"));
    // ~e prints the exception's simple class name and its message after "! ".
    assertEquals("! FileNotFoundException: a.dsk", printed.toString().strip());
  }

  @Test
  void shuffleCanLeaveAnElementInPlace() {
    boolean stayed = false;
    // If both orders are equally likely, the chance that 100 tries all swap is 2^-100.
    for (int i = 0; i < 100 && !stayed; i++) stayed = Utils.shuffle(new Integer[]{0, 1})[0] == 0;
    assertTrue(stayed);
  }
}
