package schedule;

/**
 * The next schedule change is due.
 */
public final class ScheduleChangeEvent {
}
