package app.schedule;

/**
 * Wraps one boolean in a mutable field.
 */
public final class BoolHolder {
  public boolean value;

  public BoolHolder(boolean value) {
    this.value = value;
  }
}
