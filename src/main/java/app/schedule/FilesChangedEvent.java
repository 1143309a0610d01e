package app.schedule;

/**
 * The library's files changed after a collection.
 */
public final class FilesChangedEvent {
}
