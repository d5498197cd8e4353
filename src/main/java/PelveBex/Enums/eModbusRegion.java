package PelveBex.Enums;

/**
 * The four data regions of a Modbus device.
 */
public enum eModbusRegion
{
    Coil,
    Input,
    HoldingRegister,
    InputRegister
}
