// A stand-in for the user's operating system: a minimal batch monitor. It
// reads the batch disk's index, then loads the disk's programs one after
// another into user space and runs each until it makes a system call, fails
// or runs out of time, and halts the system when there are no more.
public class BatchOS implements OperatingSystem {

  private static final int
    indexAddress = 32,   // Where the disk index is read to.
    userSpace    = 1024,
    timeLimit    = 1000; // Ticks a program may run.

  private final Hardware hardware;
  private int program = -1; // Index entry of the current program.
  private int nextBlock = 1;
  private int blocksLeft;   // Blocks of the current program still to read.
  private int loadAddress;

  public BatchOS(Hardware hardware) {
    this.hardware = hardware;
  }

  // ========================================================
  public void interrupt(Hardware.Interrupt interrupt) {
    switch (interrupt) {
      case reboot -> {
        hardware.store(12, 16);  // Idle while the index is read.
        readBlock(0, indexAddress);
      }
      case disk -> {
        int status = hardware.fetch(2054);
        if (status != Hardware.Status.success) {
          System.out.println("BatchOS: disk read failed: " + Hardware.Status.toString(status) + ".");
          hardware.store(2050, 0);
        } else if (program < 0) {
          startNext();
        } else if (blocksLeft > 0) {
          loadBlock();
        } else { // The program is in: run it.
          hardware.store(15, userSpace);
          hardware.store(2049, timeLimit);
          hardware.store(12, userSpace);
        }
      }
      case systemCall -> startNext();
      default -> {
        System.out.println("BatchOS: program " + (program + 1) + " ended on interrupt " + interrupt + ".");
        startNext();
      }
    }
  }

  // ========================================================
  private void startNext() {
    hardware.store(2049, 0);
    hardware.store(12, 16);
    program++;
    if (program == 32 || hardware.fetch(indexAddress + program) == 0) {
      hardware.store(2050, 0);
      return;
    }
    blocksLeft = hardware.fetch(indexAddress + program);
    loadAddress = userSpace;
    loadBlock();
  }

  // ========================================================
  private void loadBlock() {
    readBlock(nextBlock++, loadAddress);
    loadAddress += 32;
    blocksLeft--;
  }

  // ========================================================
  private void readBlock(int block, int address) {
    hardware.store(2052, block);
    hardware.store(2053, address);
    hardware.store(2051, 1);
  }
}
