/**
 * Prints to standard error, in hex, how bit 0 of i is copied into bit 3 of j: 1 shifts to 8, masks
 * to 8, then 0x400 with bit 3 cleared, ORed with it, gives 0x408.
 */
class t {

  //====================================================
  public static void main(String[] args) {
    int i = 0x001;
    int j = 0x400;

    System.err.format("i = %8x.%n", i);
    System.err.format("i = %8x.%n", i << 3);
    System.err.format("i = %8x.%n", i << 3 & 0x008);

    System.err.format("p = %8x.%n", j);
    System.err.format("p = %8x.%n", j & ~0x008);
    System.err.format("p = %8x.%n", j & ~0x008 | (i << 3 & 0x008));
  }

}
