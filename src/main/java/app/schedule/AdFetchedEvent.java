package app.schedule;

/**
 * An ad was taken from the queue, which may need topping up.
 */
public final class AdFetchedEvent {
}
