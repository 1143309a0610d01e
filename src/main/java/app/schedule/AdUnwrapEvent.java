package app.schedule;

/**
 * An ad in the queue is a wrapper that must be unwrapped.
 */
public final class AdUnwrapEvent {
}
