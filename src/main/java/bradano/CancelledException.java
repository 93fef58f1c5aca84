/*
 * Marks an installation stopped by cancellation, always with the message "Installation cancelled".
 */
package bradano;

public class CancelledException extends DoneException {
    public CancelledException() { super("Installation cancelled"); }
    public CancelledException(Throwable cause) { super("Installation cancelled", cause); }
}
