/*
 * Holds a single mutable String value, shaped like StringHolder.
 */
package app.schedule;

public final class StringHolder2 {
  public String value;

  public StringHolder2(String value) {
    this.value = value;
  }
}
