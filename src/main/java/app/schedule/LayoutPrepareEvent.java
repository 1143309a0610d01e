package app.schedule;

/**
 * Asks the display to prepare the next layout.
 */
public final class LayoutPrepareEvent {
}
