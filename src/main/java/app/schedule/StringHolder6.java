/*
 * Holds a single mutable String value, shaped like StringHolder.
 */
package app.schedule;

public final class StringHolder6 {
  public String value;

  public StringHolder6(String value) {
    this.value = value;
  }
}
