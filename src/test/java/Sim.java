import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

// Starts the simulator's programs in a child JVM, as a user does (main ends
// in System.exit), and writes batch disks and instruction words for tests.
class Sim {

  final int exit;
  final String out, err;

  private Sim(int exit, String out, String err) {
    this.exit = exit;
    this.out = out;
    this.err = err;
  }

  // =========================================================
  static Sim run(String program, String... args) throws Exception {
    // The child runs on this test's own JVM, with the compiled main and test classes on its class
    // path.
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
        program));
    command.addAll(List.of(args));
    // Output goes to files, not pipes, so a child that writes a lot can't block while waitFor
    // waits.
    Path out = Files.createTempFile("sim", ".out");
    Path err = Files.createTempFile("sim", ".err");
    int exit = new ProcessBuilder(command)
        .redirectOutput(out.toFile()).redirectError(err.toFile())
        .start().waitFor();
    return new Sim(exit, Files.readString(out), Files.readString(err));
  }

  // =========================================================
  // A disk image holding these words as they stand.
  static Path rawDisk(int... words) throws Exception {
    Path disk = Files.createTempFile("sim", ".dsk");
    try (var d = new DataOutputStream(new FileOutputStream(disk.toFile()))) {
      // DataOutputStream writes each word as four big-endian bytes.
      for (int w : words) d.writeInt(w);
    }
    return disk;
  }

  // A batch disk: the index, then each program in whole blocks.
  static Path disk(int[]... programs) throws Exception {
    List<Integer> blocks = new ArrayList<>();
    int[] words = new int[32];
    for (int p = 0; p < programs.length; p++) {
      // A program rounds up to whole blocks: 48 words take (48 + 31) / 32 = 2 blocks, with the
      // last 16 words padded with 0. The index holds at most 32 entries.
      words[p] = (programs[p].length + 31) / 32;
      for (int i = 0; i < words[p] * 32; i++) {
        blocks.add(i < programs[p].length ? programs[p][i] : 0);
      }
    }
    words = java.util.Arrays.copyOf(words, 32 + blocks.size());
    for (int i = 0; i < blocks.size(); i++) words[32 + i] = blocks.get(i);
    return rawDisk(words);
  }

  // =========================================================
  // An instruction word; modes ORs in the addressing-mode bits.
  static int ins(int opCode, int dst, int src, int modes) {
    return new Instruction().opCode(opCode).dst(dst).src(src).asInt() | modes;
  }

  static final int idst = 0x08000000, isrc1 = 0x02000000, ldst = 0x01000000, lsrc = 0x00800000;

  // A pmsg text: four characters a word, the first in the high byte, ending in 0.
  static int[] text(String s) {
    // The added \0 ends the text; "second" becomes 7 bytes, so 2 words.
    byte[] b = (s + "\0").getBytes();
    int[] words = new int[(b.length + 3) / 4];
    // The & 0xff keeps a byte of 0x80 or more from sign-extending over the higher bytes.
    for (int i = 0; i < b.length; i++) words[i / 4] |= (b[i] & 0xff) << (24 - 8 * (i % 4));
    return words;
  }
}
