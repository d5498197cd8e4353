package PelveBex.Enums;

/**
 * State of a connection or a listener.
 */
public enum eConnectionState
{
    closed,
    opening,
    open,
    connecting,
    connected,
    closing
}
