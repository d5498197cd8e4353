package PelveBex.Enums;

/**
 * Who read or changed a DataStore item: a Modbus request or a direct call.
 */
public enum eDataStoreEventActivator
{
    Modbus,
    Directly
}
