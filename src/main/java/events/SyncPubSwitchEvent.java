package events;

/**
 * Asks this display to follow another sync publisher.
 */
public final class SyncPubSwitchEvent {
  public final String host;
  public final int requestPort;
  public final int port;

  /**
   * All fields are final, so following a different publisher takes a new event.
   */
  public SyncPubSwitchEvent(String host, int requestPort, int port) {
    this.host = host;
    this.requestPort = requestPort;
    this.port = port;
  }
}
