package app.schedule;

/**
 * A widget's webhook trigger: the key is the trigger code, paired with a count.
 */
public final class TriggerEvent {
  /**
   * The trigger code, stored as given. count is paired with it.
   */
  public final String key;
  public final int count;

  public TriggerEvent(String key, int count) {
    this.key = key;
    this.count = count;
  }
}
