/**
 * Contract for a loaded operating system: it receives each hardware interrupt, and SystemCall
 * names the numeric system-call codes, panicking on any other code when converting to text.
 */
interface OperatingSystem {

  void interrupt(Hardware.Interrupt interrupt);

  //===========================================================
  final class SystemCall {

    static final int
      exec    = 2,
      exit    = 3,
      getSlot = 4,
      putSlot = 6,
      yield   = 11;

    static String toString(int s) {
      return switch (s) {
        case exec    -> "exec";
        case exit    -> "exit";
        case getSlot -> "getSlot";
        case putSlot -> "putSlot";
        case yield   -> "yield";
        default -> {
          SystemSim.panic("Unknown system-call value:  " + s);
          yield "";
        }
      };
    }
  }
}
