package app.schedule;

/**
 * Asks the display for a screenshot.
 */
public final class ScreenShotEvent {
}
