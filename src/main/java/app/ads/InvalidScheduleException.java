package app.ads;

/**
 * The schedule file is not well-formed.
 */
public final class InvalidScheduleException extends Exception {
}
