package app.schedule;

/**
 * Wraps one int value in a mutable field.
 */
public final class IntHolder2 {
  public int value;

  public IntHolder2(int value) {
    this.value = value;
  }
}
