/**
 * Packs and unpacks a fixed 32-bit instruction word made of a 4-bit opcode, three one-bit flags
 * (idst, ldst, lsrc), a two-bit isrc field, an 11-bit destination and a 12-bit signed source. The
 * int constructor decodes each field through the mask and shift table in Fields. asInt re-encodes
 * the current field values the same way, so setters chained on the no-argument constructor can
 * build a word.
 */
class Instruction {

  // =========================================================
  int asInt() {
    // Starts from 0 and ORs each field in; putField keeps only the bits inside the mask, so a src
    // of -1 is stored as 0xfff and decodes back to -1.
    return putField(putField(putField(putField(putField(putField(putField(0, src, Fields.src),
      dst, Fields.dst), lsrc, Fields.lsrc), ldst, Fields.ldst),
      isrc, Fields.isrc), idst, Fields.idst),
      opCode, Fields.opcode);
  }

  // =========================================================
  int dst() { return dst; }
  Instruction dst(int dst) { this.dst = dst;  return this; }

  // =========================================================
  private int getField(int i, Fields field) {
    // The unsigned shift keeps the opcode, whose mask covers the sign bit, in the range 0 to 15.
    return (i & field.mask) >>> field.shift;
  }
  // =========================================================
  Instruction(int i) {
    opCode = getField(i, Fields.opcode);
    idst = getField(i, Fields.idst);
    isrc = getField(i, Fields.isrc);
    ldst = getField(i, Fields.ldst);
    lsrc = getField(i, Fields.lsrc);
    dst = getField(i, Fields.dst);
    // Sign-extend the low-order 12-bit source field.
    src = i << 20 >> 20;
  }

  // =========================================================
  Instruction() {
  }

  // =========================================================
  private enum Fields {
    /**
     * The masks do not overlap and together cover all 32 bits; each shift is the position of its
     * mask's lowest set bit.
     */
    opcode(0xf0000000, 28),
    idst  (0x08000000, 27),
    isrc  (0x06000000, 25),
    ldst  (0x01000000, 24),
    lsrc  (0x00800000, 23),
    dst   (0x007ff000, 12),
    src   (0x00000fff, 0);

    private final int mask;
    private final int shift;

    Fields(int mask, int shift) {
      this.mask = mask;
      this.shift = shift;
    }
  }

  // =========================================================
  boolean idst() { return idst != 0; }

  /**
   * The one-bit flags are read as booleans, while isrc keeps its two-bit value of 0 to 3.
   */
  int isrc() { return isrc; }

  boolean ldst() { return ldst != 0; }

  boolean lsrc() { return lsrc != 0; }

  Instruction opCode(int opCode) { this.opCode = opCode;  return this; }

  int opCode() { return opCode; }

  // =========================================================
  private int putField(int i, int j, Fields field) {
    // copy i, replacing the bits in the given field
    // with the low-order bits of j.
    return (i & ~field.mask) | ((j << field.shift) & field.mask);
  }

  // =========================================================
  int src() { return src; }
  Instruction src(int src) { this.src = src;  return this; }

  // Instance data:  fixed-length (int) instructions...
  private int idst, isrc, ldst, lsrc, dst, src, opCode;
}
