package app.schedule;

/**
 * Wraps one string value in a mutable field.
 */
public final class StringHolder4 {
  public String value;

  public StringHolder4(String value) {
    this.value = value;
  }
}
