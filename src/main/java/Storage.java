/**
 * Simulates a word-addressed memory of 3072 ints in which some addresses from 2048 to 2054 act as
 * device registers instead of plain cells. read and write return a status code for out-of-range
 * addresses, while fetchMem and storeMem turn any failure into a panic. Reads of the clock and
 * disk-status addresses go to the devices, and writes to the countdown, disk-command and halt
 * addresses trigger device actions instead of storing. setDisk and setCpu must each be called once
 * before those addresses are used.
 */
class Storage {

  private final int[] storage = new int[3072];

  int checkAddress(int n) {
    // Valid addresses run from 0 to 3071 inclusive; negative or larger ones give badAddress.
    return (n >= 0 && n < 3072) ? Hardware.Status.success : Hardware.Status.badAddress;
  }

  int fetchMem(int n) {
    ReadResult readResult = read(n);
    if (readResult.status != Hardware.Status.success) {
      SystemSim.panic("storage read from " + n + " failed.");
    }
    return readResult.value;
  }

  // =============================================================
  private BatchDisk batchDisk;
  private Cpu cpu;

  static class ReadResult {
    final int status;
    final int value;
    ReadResult(int status, int value) {
      this.status = status;
      this.value = value;
    }
  }

  // =============================================================
  ReadResult read(int n) {
    int result = checkAddress(n);
    if (result != Hardware.Status.success) {
      // A failed read carries value 0, which callers must not use.
      return new ReadResult(result, 0);
    }

    int value;
    // Disk status and clock time are read from the devices themselves.
    if (2054 == n) {
      value = batchDisk.status();
    }
    else if (2048 == n) {
      value = cpu.clock();
    }
    else
      value = storage[n];
    return new ReadResult(Hardware.Status.success, value);
  }

  void setDisk(BatchDisk batchDisk) {
    assert(this.batchDisk == null);
    this.batchDisk = batchDisk;
  }

  void setCpu(Cpu cpu) {
    assert(this.cpu == null);
    this.cpu = cpu;
  }

  // =============================================================
  int write(int destination, int value) {
    int result = checkAddress(destination);
    if (result != Hardware.Status.success) {
      return result;
    }

    if (2051 == destination) {
      // Start a disk operation using the block and memory addresses
      // stored at 2052 and 2053.
      batchDisk.op(value, storage[2052], storage[2053]);
    }
    else if (2054 == destination) {
      // Disk status is automatically updated by the disk.
    }
    else if (2048 == destination) {
      // Time is incremented automatically by the clock.
    }
    else if (2049 == destination) {
      // The written value arms the CPU countdown and is not kept in memory.
      cpu.scheduleCountdown(value);
    }
    else if (2050 == destination) {
      // Halt the system and report the run statistics.
      int clockTime = cpu.clock();
      int idleTime = cpu.idleTicks();
      System.out.println("\nThe system is halted.");
      System.out.print("Total execution time:  " + clockTime + " ticks, ");
      System.out.print("idle time: " + idleTime + " ticks");
      if (clockTime > 0) {
        // The idle share is truncated to a whole percent, so 250 idle ticks out of 1000 prints
        // 25%; no percentage is printed when no ticks have passed.
        System.out.print(" (" + (int) ((double) idleTime / clockTime * 100.0) + "%)");
      }
      System.out.print(".\n");
      // The JVM exits here, so a write to the halt address never returns.
      System.exit(0);
    }
    else
      storage[destination] = value;

    return Hardware.Status.success;
  }

  // =============================================================
  void storeMem(int destination, int value) {
    int result = write(destination, value);
    if (result != Hardware.Status.success) {
      SystemSim.panic("storage write to " + destination + " failed.");
    }
  }
}
