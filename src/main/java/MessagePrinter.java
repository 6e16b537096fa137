/*
 * Prints a message template in which each %Nt marker is replaced by the storage word at address N,
 * formatted by the letter t: d for decimal, x for hex, s through Hardware.Status.toString.
 * parseFragments splits the template into fragments, each holding the literal text before one
 * marker plus that marker's address and letter. printMsg then prints the prefixes and the
 * looked-up values in order after a "* * * " lead-in.
 */
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MessagePrinter {

  // =========================================================
  private static class Fragment {
    final String prefix;
    final int sourceAddress;
    final char type;

    Fragment(String prefix, int sourceAddress, char type) {
      this.prefix = prefix;
      this.sourceAddress = sourceAddress;
      this.type = type;
    }
  }

  // =========================================================
  private String parseFragment(String raw, ArrayList<Fragment> fragments) {
    // Group 1 is the text before the first %, group 2 the decimal address, group 3 one letter and
    // group 4 the rest; "pc=%12x done" gives prefix "pc=", address 12, type 'x' and remainder "
    // done".
    Matcher fragMatcher = Pattern.compile("^([^%]*)%(\\d+)([a-zA-Z])(.*)").matcher(raw);
    String remainingText;
    Fragment fragment;
    if (fragMatcher.find()) {
      fragment = new Fragment(
        fragMatcher.group(1),
        Integer.parseInt(fragMatcher.group(2)),
        fragMatcher.group(3).charAt(0));
      remainingText = fragMatcher.group(4);
    } else {
      // Text with no well-formed marker becomes one plain fragment tagged '\0', and parsing stops.
      fragment = new Fragment(raw, 0, '\0');
      remainingText = "";
    }
    fragments.add(fragment);
    return remainingText;
  }

  // =========================================================
  private Fragment[] parseFragments(String raw) {
    ArrayList<Fragment> fragments = new ArrayList<>();
    // Each pass consumes one marker or all remaining text, so the loop always shortens raw and
    // ends.
    while (!raw.isEmpty()) {
      raw = parseFragment(raw, fragments);
    }
    return fragments.toArray(new Fragment[0]);
  }

  // =========================================================
  boolean printMsg(String rawMsg) {
    System.out.print("* * * ");
    for (Fragment fragment : parseFragments(rawMsg)) {
      System.out.print(fragment.prefix);
      if (fragment.type != '\0') {
        Storage.ReadResult readResult = storage.read(fragment.sourceAddress);
        // A bad address stops printing part way, leaving the line without its newline, and the
        // caller gets false.
        if (readResult.status != Hardware.Status.success) {
          return false;
        }
        switch (fragment.type) {
          case 'd' -> System.out.print(readResult.value);
          case 's' ->
            System.out.print(Hardware.Status.toString(readResult.value));
          case 'x' -> System.out.format("%x", readResult.value);
          // The regex accepts any letter, so letters other than d, s and x end the run here.
          default -> SystemSim.panic(
            " '" + fragment.type + "' is an unrecognized format spec.");
        }
      }
    }
    System.out.println("");
    return true;
  }

  // =========================================================
  MessagePrinter(Storage storage) {
    this.storage = storage;
  }

  private final Storage storage;
}
