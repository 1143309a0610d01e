package events;

/**
 * Cancels a running sync election; the value says why.
 */
public final class SyncElectionCancelEvent {
  public final String value;

  /**
   * Nothing here checks value for null.
   */
  public SyncElectionCancelEvent(String value) {
    this.value = value;
  }
}
