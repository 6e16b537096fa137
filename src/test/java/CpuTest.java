/*
 * Builds a SystemSim in process on a disk whose block 1 starts with 42, takes its private cpu and
 * storage by reflection, and drives the CPU one step at a time. Instruction tests write words at
 * 1024, point the PC at 12 to them, and check memory, the PC and the interrupt that step returns.
 * Device tests park the PC at 16, set the countdown or disk words, and count the steps until the
 * interrupt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The Cpu, Storage and BatchDisk, in process, as SystemSim joins them.
class CpuTest {

  private Cpu cpu;
  private Storage storage;

  @BeforeEach
  void boot() throws Exception {
    int[] block1 = new int[32];
    block1[0] = 42;
    SystemSim sim = new SystemSim("BatchOS", Sim.disk(block1).toString(), new EPrinter());
    cpu = (Cpu) part(sim, "cpu");
    storage = (Storage) part(sim, "storage");
    // Local (ldst, lsrc) addresses are offsets from the word at 15, so 76 with ldst names 1100 and
    // a br to 500 with ldst lands on 1524.
    storage.storeMem(15, 1024);
  }

  /**
   * setAccessible lets the test read private fields of SystemSim by name.
   */
  private static Object part(SystemSim sim, String name) throws Exception {
    Field field = SystemSim.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(sim);
  }

  // Loads the words at 1024, points the PC at them and runs one step each.
  private Hardware.Interrupt run(int... words) {
    for (int i = 0; i < words.length; i++) storage.storeMem(1024 + i, words[i]);
    storage.storeMem(12, 1024);
    Hardware.Interrupt interrupt = null;
    // Stepping stops at the first interrupt, so null means every word ran.
    for (int i = 0; i < words.length && interrupt == null; i++) interrupt = cpu.step();
    return interrupt;
  }

  private int at(int address) {
    return storage.fetchMem(address);
  }

  // Idles until the interrupt comes; returns the steps taken.
  private int stepsUntil(Hardware.Interrupt expected) {
    // BatchOS idles the PC at 16 too. Steps count from 1, so a result of 11 means the interrupt
    // came on the eleventh step.
    storage.storeMem(12, 16);
    for (int steps = 1; steps < 100; steps++) {
      Hardware.Interrupt interrupt = cpu.step();
      if (interrupt != null) {
        assertEquals(expected, interrupt);
        return steps;
      }
    }
    throw new AssertionError("no " + expected + " interrupt");
  }

  private void diskOp(int command, int block, int address) {
    storage.storeMem(2052, block);
    storage.storeMem(2053, address);
    // Block and address are stored before the command, the order BatchOS uses as well.
    storage.storeMem(2051, command);
  }

  // =========================================================
  @Test
  void instructionFieldsRoundTrip() {
    int word = new Instruction().opCode(15).dst(2047).src(-1).asInt();
    // Opcode 15 fills bits 28-31, dst 2047 is 0x7ff000 (bits 12-22) and src -1 is the twelve bits
    // 0xfff, giving 0xf07fffff with mode bits 23-27 clear.
    assertEquals(0xf07fffff, word);
    Instruction i = new Instruction(word | Sim.idst | 3 * Sim.isrc1 | Sim.ldst | Sim.lsrc);
    assertEquals(15, i.opCode());
    assertEquals(2047, i.dst());
    assertEquals(-1, i.src());
    assertTrue(i.idst() && i.ldst() && i.lsrc());
    // 3 * isrc1 sets both bits 25 and 26, which read back as an isrc of 3.
    assertEquals(3, i.isrc());
    assertEquals(2047, new Instruction(new Instruction().src(2047).asInt()).src());
    // src is a signed twelve-bit field, so 2047 and -2048 are its two ends.
    assertEquals(-2048, new Instruction(new Instruction().src(-2048).asInt()).src());
    assertFalse(new Instruction(word).idst());
  }

  @Test
  void opCodesWithEachAddressingMode() {
    storage.storeMem(1101, 1100);
    storage.storeMem(1102, 1101);
    // Without isrc the source is the value itself. Each isrc1 adds one fetch, so 2 * isrc1 on 1102
    // reads [1102] = 1101, then [1101] = 1100.
    assertNull(run(
        Sim.ins(OpCode.move, 76, 20, Sim.ldst),          // [1100] = 20, local dst
        Sim.ins(OpCode.add, 1100, 5, 0),                 // 25
        Sim.ins(OpCode.sub, 1100, 1, 0),                 // 24
        Sim.ins(OpCode.mult, 1101, 3, Sim.idst),         // 72, through [1101]
        Sim.ins(OpCode.div, 1100, 7, 0),                 // 10
        Sim.ins(OpCode.move, 1103, 1101, Sim.isrc1),     // 1100
        Sim.ins(OpCode.move, 1104, 1102, 2 * Sim.isrc1), // [[1102]] = 1100
        Sim.ins(OpCode.move, 1105, 77, Sim.lsrc | Sim.isrc1), // [1101] = 1100
        Sim.ins(OpCode.noop, 1100, 0, 0),
        Sim.ins(OpCode.rand, 1106, 0, 0)));
    assertEquals(10, at(1100));
    assertEquals(1100, at(1103));
    assertEquals(1100, at(1104));
    assertEquals(1100, at(1105));
    assertTrue(at(1106) >= 0);
    assertEquals(1034, at(12));

    assertNull(run(Sim.ins(OpCode.br, 500, 0, Sim.ldst)));
    assertEquals(1524, at(12));
  }

  @Test
  void cmprSetsWhichBranchesAreTaken() {
    storage.storeMem(1100, 5);
    int[] branches = {OpCode.bne, OpCode.blt, OpCode.beq, OpCode.bgt};
    // Against 7, 5 and 3: which of bne, blt, beq and bgt branch.
    boolean[][] taken = {{true, true, false, false}, {false, false, true, false}, {true, false, false, true}};
    int[] sources = {7, 5, 3};
    for (int s = 0; s < 3; s++) {
      for (int b = 0; b < 4; b++) {
        assertNull(run(Sim.ins(OpCode.cmpr, 1100, sources[s], 0), Sim.ins(branches[b], 1500, 0, 0)));
        // 5 is less than 7 (bne, blt), equal to 5 (beq) and greater than 3 (bne, bgt). An untaken
        // branch leaves the PC past both words, at 1026.
        assertEquals(taken[s][b] ? 1500 : 1026, at(12), "5 : " + sources[s] + ", branch " + b);
      }
    }
  }

  @Test
  void stepReturnsTheInterrupts() {
    assertEquals(Hardware.Interrupt.invalidAddress, run(Sim.ins(OpCode.move, 1100, 3072, Sim.isrc1)));
    assertEquals(1024, at(12));  // The PC stays on the failed instruction.
    storage.storeMem(1100, 5000);  // A branch out of storage fails on the next fetch.
    // The br itself succeeds and sets the PC to 5000, so it is the second step's fetch that raises
    // the interrupt.
    assertEquals(Hardware.Interrupt.invalidAddress, run(Sim.ins(OpCode.br, 1100, 0, Sim.idst), 0));
    assertEquals(Hardware.Interrupt.invalidAddress, run(Sim.ins(OpCode.cmpr, 1100, 0, Sim.idst)));
    assertEquals(Hardware.Interrupt.illegalInstruction, run(0));
    assertEquals(Hardware.Interrupt.systemCall, run(Sim.ins(OpCode.sysc, 0, 0, 0)));

    storage.storeMem(2049, 3);
    // The countdown at 2049, set to 3, fires on the third step.
    assertEquals(3, stepsUntil(Hardware.Interrupt.countdown));

    diskOp(1, 1, 1100);  // Read block 1 into 1100.
    assertEquals(11, stepsUntil(Hardware.Interrupt.disk));
    assertEquals(Hardware.Status.success, at(2054));
    assertEquals(42, at(1100));
    storage.storeMem(1100, 43);
    diskOp(2, 5, 1100);  // Write it to block 5, and read that back.
    stepsUntil(Hardware.Interrupt.disk);
    diskOp(1, 5, 1200);
    stepsUntil(Hardware.Interrupt.disk);
    assertEquals(43, at(1200));
  }

  @Test
  void failedDiskCommandsSetTheirStatus() {
    // Each row gives command, block, address and the status expected at 2054. Blocks 32 and -1
    // give 2, which pmsg prints as badBlockNumber.
    int[][] commands = {{3, 1, 1100, 3}, {1, 32, 1100, 2}, {1, -1, 1100, 2}, {1, 1, 3072, 1}};
    for (int[] c : commands) {
      diskOp(c[0], c[1], c[2]);
      // A failed command interrupts on the first step, with no seek.
      assertEquals(1, stepsUntil(Hardware.Interrupt.disk));
      assertEquals(c[3], at(2054));
    }
    assertEquals(0, at(1100));
  }

  @Test
  void seekTimeFollowsTheHead() {
    diskOp(1, 1, 1100);
    // Each access costs 10 steps plus the blocks the head moves: 10 + 1 from the start, then 10 +
    // 19 from 1 to 20.
    assertEquals(11, stepsUntil(Hardware.Interrupt.disk));
    diskOp(1, 20, 1100);
    assertEquals(10 + 19, stepsUntil(Hardware.Interrupt.disk));
    diskOp(3, 0, 1100);  // A failed command leaves the head on 20.
    stepsUntil(Hardware.Interrupt.disk);
    diskOp(1, 18, 1100);
    assertEquals(10 + 2, stepsUntil(Hardware.Interrupt.disk));
  }

  @Test
  void pmsgFormatsItsValues() {
    storage.storeMem(1100, 255);
    storage.storeMem(1101, 2);
    int[] text = Sim.text("a %1100d, %1100x and %1101s.");
    for (int i = 0; i < text.length; i++) storage.storeMem(1200 + i, text[i]);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // pmsg prints to System.out, so output goes to a buffer here and is put back in finally even
    // when an assertion fails.
    System.setOut(new PrintStream(printed, true));
    try {
      assertNull(run(Sim.ins(OpCode.pmsg, 1200, 0, 0)));
      // d prints decimal, x lowercase hex, and s the status name of the word's value, here 2.
      assertEquals("* * * a 255, ff and badBlockNumber.", printed.toString().strip());
      // "%3072d" with its terminator is seven bytes, so it fits two words and overwriting 1200 and
      // 1201 is enough.
      text = Sim.text("%3072d");
      storage.storeMem(1200, text[0]);
      storage.storeMem(1201, text[1]);
      assertEquals(Hardware.Interrupt.invalidAddress, run(Sim.ins(OpCode.pmsg, 1200, 0, 0)));
    } finally {
      System.setOut(out);
    }
  }
}
