package app.schedule;

/**
 * Wraps one int value in a mutable field.
 */
public final class IntHolder {
  public int value;

  public IntHolder(int value) {
    this.value = value;
  }
}
