package app.schedule;

/**
 * Asks the sync manager to subscribe to the master; false when an election asks, so an old last
 * heartbeat restarts the stack instead.
 */
public final class SyncSubscribeEvent {
  /**
   * True for a normal subscribe. False when an election asks for it.
   */
  public boolean value;

  public SyncSubscribeEvent(boolean value) {
    this.value = value;
  }
}
