package PelveBex.Enums;

/**
 * Width of one Modbus register: 16 bit (standard) or 32 bit.
 */
public enum eRegisterMode
{
    _16Bit,
    _32Bit
}
