/*
 * Checked exception that ends an installation step, carrying a message and an optional cause.
 */
package bradano;

public class DoneException extends Exception {
    public DoneException(String message) { super(message); }
    public DoneException(String message, Throwable cause) { super(message, cause); }
}
