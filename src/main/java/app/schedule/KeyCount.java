package app.schedule;

/**
 * Immutable key paired with a count.
 */
public final class KeyCount {
  public final String key;
  public final int count;

  public KeyCount(String key, int count) {
    this.key = key;
    this.count = count;
  }
}
