/**
 * Integer constants numbering fifteen operations from 1 to 15, with the sentinels mustBeFirst and
 * mustBeLast bounding them so valid codes lie strictly between.
 */
class OpCode {

  static final int
    mustBeFirst = 0,
    add         = 1,
    bne         = 2,
    move        = 3,
    noop        = 4,
    sysc        = 5,
    cmpr        = 6,
    br          = 7,
    blt         = 8,
    beq         = 9,
    bgt         = 10,
    sub         = 11,
    pmsg        = 12,
    div         = 13,
    rand        = 14,
    mult        = 15,
    mustBeLast  = 16;

}
