package PelveBex;

public class info {
    /**
     * Package-visible and not final, so any class in PelveBex can read or reassign it.
     */
    static String value = "8";
}
