package app.layout;

/**
 * A layout failed to start.
 */
public final class LayoutStartException extends Exception {
    /**
     * Only a message is kept; no underlying cause can be chained.
     */
    public LayoutStartException(String message) {
        super(message);
    }
}
