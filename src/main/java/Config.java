/**
 * Build switches the code reads.
 */
public final class Config {
    /** Exchanges the roles of the two soft keys in GameUtil.getKeyMask. */
    static boolean swapSoftKeys = false;
    /** Draws through a second screen-sized buffer when the device needs one. */
    static boolean useSecondBuffer = true;
}
