package app.schedule;

/**
 * A region switched its widget, so overlays must be raised again.
 */
public final class RegionMediaSwitchedEvent {
}
