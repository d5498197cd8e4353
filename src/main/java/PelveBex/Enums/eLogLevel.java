package PelveBex.Enums;

/**
 * Level of a log entry.
 */
public enum eLogLevel
{
    Information,
    Error
}
