/*
 * Holds a single mutable String value, shaped like StringHolder.
 */
package app.schedule;

public final class StringHolder3 {
  public String value;

  public StringHolder3(String value) {
    this.value = value;
  }
}
