package events;

/**
 * Restarts sync: a new election runs.
 */
public final class SyncResetEvent {
}
