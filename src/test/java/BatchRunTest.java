/*
 * Builds a two-program batch disk once, runs the simulator's main against it in a child JVM, and
 * checks the exit code, the printed lines and, with -v, the interrupt trace on standard error.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.IntStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// A batch disk run under the stand-in OS, through main in a child JVM.
class BatchRunTest {

  private static String disk;

  @BeforeAll
  static void writeDisk() throws Exception {
    // Program 1 computes 6 * 7 and prints it with the disk status; its
    // second block ends in a system call. Program 2 prints and ends too.
    int[] first = new int[48];
    first[0] = Sim.ins(OpCode.move, 1100, 6, 0);
    first[1] = Sim.ins(OpCode.mult, 1100, 7, 0);
    // BatchOS loads each program at 1024, so 1035 is 1024 + 11 and the branch skips straight to
    // the pmsg.
    first[2] = Sim.ins(OpCode.br, 1035, 0, 0);
    // 1060 is 1024 + 36, where the message text is copied below.
    first[11] = Sim.ins(OpCode.pmsg, 1060, 0, 0);
    first[12] = Sim.ins(OpCode.sysc, 0, 0, 0);
    // %1100d and %1100x print the product as 42 and 2a, and %2054s prints the disk status word at
    // 2054 by name.
    int[] message = Sim.text("got %1100d = %1100x, disk %2054s");
    System.arraycopy(message, 0, first, 36, message.length);
    int[] second = IntStream.concat(
        IntStream.of(Sim.ins(OpCode.pmsg, 1026, 0, 0), Sim.ins(OpCode.sysc, 0, 0, 0)),
        IntStream.of(Sim.text("second"))).toArray();
    disk = Sim.disk(first, second).toString();
  }

  @Test
  void runsTheProgramsAndHalts() throws Exception {
    Sim run = Sim.run("main", "BatchOS", disk);
    assertEquals(0, run.exit, run.err);
    String[] lines = run.out.strip().split("\n");
    assertEquals("* * * got 42 = 2a, disk success", lines[0]);
    assertEquals("* * * second", lines[1]);
    assertEquals("The system is halted.", lines[3]);
    assertTrue(lines[4].matches("Total execution time:  \\d+ ticks, idle time: \\d+ ticks \\(\\d+%\\)\\."), lines[4]);
    assertFalse(run.err.contains("? "), run.err);
  }

  @Test
  void verbosePrintsEachInterrupt() throws Exception {
    Sim run = Sim.run("main", "-v", "BatchOS", disk);
    assertEquals(0, run.exit, run.err);
    assertTrue(run.err.startsWith("? Interrupt disk at tick 10.\n"), run.err);
    assertTrue(run.err.contains("? Interrupt systemCall at tick "), run.err);
    // Four block reads (the index, program 1's two blocks and program 2's one) and two system
    // calls make six.
    assertEquals(6, run.err.lines().filter(l -> l.startsWith("? Interrupt ")).count(), run.err);
    assertEquals(run.err, Sim.run("main", "BatchOS", disk, "-v").err);  // A flag may come last.
  }
}
