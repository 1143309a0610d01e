package errors;

/**
 * A region cannot go on playing.
 */
public final class PlayerException extends Exception {
    /**
     * Carries a message only, with no cause.
     */
    public PlayerException(String message) {
        super(message);
    }
}
