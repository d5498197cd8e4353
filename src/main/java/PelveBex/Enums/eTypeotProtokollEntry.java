package PelveBex.Enums;

/**
 * Kind of a log entry: text only, or text with data bytes.
 */
public enum eTypeotProtokollEntry
{
    Text,
    Text_and_Data
}
