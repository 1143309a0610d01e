package app.errors;

/**
 * The XMR key pair could not be produced.
 */
public class KeyUnavailableException extends Exception {
    /**
     * Carries only a message; no underlying cause is attached.
     */
    public KeyUnavailableException(String message) {
        super(message);
    }
}
