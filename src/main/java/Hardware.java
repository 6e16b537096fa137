/**
 * Lists the simulated hardware's interrupt kinds and the integer status codes devices report;
 * Status.toString maps each code back to its name and calls SystemSim.panic for any unknown value.
 */
interface Hardware extends PrimaryStore {

  enum Interrupt {
    reboot,
    systemCall,
    invalidAddress,
    illegalInstruction,
    countdown,
    disk
  }

  //===========================================================
  final class Status {

    static final int
      badAddress     = 1,
      badBlockNumber = 2,
      badCommand     = 3,
      success        = 10;

    static String toString(int s) {
      return switch (s) {
        case badAddress     -> "badAddress";
        case badBlockNumber -> "badBlockNumber";
        case badCommand     -> "badCommand";
        case success        -> "success";
        // A switch expression needs a value on every branch, so an empty string follows the panic
        // call.
        default -> {
          SystemSim.panic("Unknown status value:  " + s);
          yield "";
        }
      };
    }
  }
}
