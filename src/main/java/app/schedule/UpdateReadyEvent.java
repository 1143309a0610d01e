package app.schedule;

/**
 * A downloaded update is ready to install: the value is the APK's path.
 */
public final class UpdateReadyEvent {
  /**
   * The path of the downloaded APK, stored as given.
   */
  public String value;

  public UpdateReadyEvent(String value) {
    this.value = value;
  }
}
