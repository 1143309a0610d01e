package errors;

/**
 * The CMS asked the player to back off (HTTP 429), or a layout can no longer start as checked.
 */
public class RateLimitException extends Exception {
    /**
     * The no-argument form is thrown on HTTP 429, after retryAfterTime is set.
     */
    public RateLimitException() {
    }

    public RateLimitException(String message) {
        super(message);
    }
}
