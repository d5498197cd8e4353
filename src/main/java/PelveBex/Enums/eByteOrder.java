package PelveBex.Enums;

/**
 * Order in which the bytes of a multi-byte value stand in the registers, A being the most
 * significant byte: AB_CD is big-endian, DC_BA little-endian.
 */
public enum eByteOrder
{
    AB_CD,
    CD_AB,
    BA_DC,
    DC_BA
}
