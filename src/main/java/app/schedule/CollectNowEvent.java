package app.schedule;

/**
 * Asks the display to run a CMS collection now.
 */
public final class CollectNowEvent {
}
