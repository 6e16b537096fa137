/*
 * Builds and runs the simulated machine. The constructor loads the operating-system class named on
 * the command line by reflection, creates the CPU around it, then creates storage and the batch
 * disk and links each device to the others before initializing the CPU. go loops forever, stepping
 * the CPU and delivering any raised interrupt in kernel mode. fetch and store are the
 * Hardware-side memory accessors seen by the operating system, and panic prints an internal-error
 * message with an aligned stack listing and exits with status 1.
 */
import java.lang.reflect.Constructor;

class SystemSim implements Hardware {

  // ========================================================
  public int fetch(int address) {
    Storage.ReadResult readResult = storage.read(address);
    if (readResult.status != Hardware.Status.success) {
      ep.printAndDie("storage read failed.");
    }
    return readResult.value;
  }

  // ========================================================
  private OperatingSystem getOS(String rawOSClassName, Hardware hardware) {
    String strippedName = rawOSClassName;
    // Accepts a file name as well as a class name, so "MyOS.java" and "MyOS." both become "MyOS".
    strippedName = Utils.trimSuffix(strippedName, ".java");
    strippedName = Utils.trimSuffix(strippedName, ".class");
    strippedName = Utils.trimSuffix(strippedName, ".");

    Class<?> osClass = null;
    try {
      osClass = Class.forName(strippedName);
    } catch (ClassNotFoundException e) {
      ep.printAndDie("Can't find the class " + strippedName);
    }

    Constructor<?> constructor = null;
    try {
      // getConstructor finds only public constructors, here one taking exactly one Hardware
      // argument.
      constructor = osClass.getConstructor(Hardware.class);
    } catch (NoSuchMethodException e) {
      ep.printAndDie("The ~s class doesn't contain a " +
          "public constructor having a single argument of type Hardware",
          strippedName);
    } catch (Exception e) {
      ep.printAndDie("Unexpected ~e exception while " +
          "searching the ~s class for a constructor",
          e, strippedName);
    }

    OperatingSystem os = null;
    try {
      // A class that does not implement OperatingSystem fails this cast, which the same catch
      // reports.
      os = (OperatingSystem)
        constructor.newInstance(hardware);
    } catch (Exception e) {
      ep.printAndDie("Unexpected ~e exception while " +
          "creating a~n ~s-class instance",
          e, strippedName, strippedName);
    }

    return os;
  }

  // ========================================================
  void go() {

    // ------------------------------------------------------
    cpu.go();  // Forever allow cpu steps to proceed...
    for(;;) {
      interruptRaised = cpu.step();
      if (null != interruptRaised) {
        ep.verbose("Interrupt ~s at tick ~s.", interruptRaised, cpu.clock());
        // Kernel mode brackets only the interrupt handler call, so each CPU step starts outside
        // it.
        cpu.setKernelMode();
        cpu.triggerInterrupt(interruptRaised);
        cpu.clearKernelMode();
      }
    }
  }

  // ========================================================
  static void panic(String msg) {
    System.err.println("?! Internal error:");
    System.err.println("?! " + msg);

    int maxMethod = -1, maxFile = -1, maxClass = -1;
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

    // Index 2 skips the getStackTrace and panic frames, and the last frame is left out; this pass
    // finds the widest class, method and file names so the next pass prints aligned columns.
    for (int i = 2; i < stackTrace.length - 1; i++) {
      maxMethod = Math.max(maxMethod, stackTrace[i].getMethodName().length());
      maxClass  = Math.max(maxClass, stackTrace[i].getClassName().length());
      maxFile   = Math.max(maxFile, stackTrace[i].getFileName().length());
    }

    // Class names are right-aligned and the rest left-aligned; widths 9, 4 and 11 give "  %9s.%-4s
    // %-11s %d%n".
    String format = "  %"  + maxClass +
        "s." + "%-" + maxMethod +
        "s " + "%-" + maxFile + "s %d%n";
    for (int i = 2; i < stackTrace.length - 1; i++) {
      System.err.format(format,
          stackTrace[i].getClassName(),
          stackTrace[i].getMethodName(),
          stackTrace[i].getFileName(),
          stackTrace[i].getLineNumber());
    }

    System.exit(1);
  }

  // ========================================================
  public void store(int destination, int value) {
    // The status is checked only by an assert, which runs only when assertions are enabled.
    int result = storage.write(destination, value);
    assert(result == Hardware.Status.success);
  }

  // ========================================================
  // ========================================================
  SystemSim(String osClassName, String diskImageFilename, ErrorPrinter ep) {
    this.ep = ep;

    // ------------------------------------------------------
    cpu = new Cpu(getOS(osClassName, this));

    // The OS instance got this object as its Hardware before storage existed, so a fetch or store
    // from its constructor would find storage still null.
    storage = new Storage();

    batchDisk = new BatchDisk(diskImageFilename, ep);

    batchDisk.setCpu(cpu);
    batchDisk.setStorage(storage);
    storage.setDisk(batchDisk);
    storage.setCpu(cpu);
    cpu.setDisk(batchDisk);
    cpu.setStorage(storage);

    // initialize runs only after every device link is in place.
    cpu.initialize();
  }
  // ========================================================
  // ========================================================

  private BatchDisk  batchDisk = null;
  private Cpu        cpu = null;
  private ErrorPrinter ep = null;
  private Interrupt  interruptRaised = null;
  private Storage    storage = null;
}
