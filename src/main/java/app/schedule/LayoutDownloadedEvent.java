package app.schedule;

/**
 * A layout file was downloaded again: the value is the layout's id.
 */
public final class LayoutDownloadedEvent {
  /**
   * The field is not final, so a receiver can change it.
   */
  public int value;

  public LayoutDownloadedEvent(int value) {
    this.value = value;
  }
}
