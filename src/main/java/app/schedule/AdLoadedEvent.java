package app.schedule;

/**
 * New ad creatives are listed for prefetch.
 */
public final class AdLoadedEvent {
}
