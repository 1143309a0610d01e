/*
 * Holds a single mutable String value, shaped like StringHolder.
 */
package app.schedule;

public final class StringHolder5 {
  public String value;

  public StringHolder5(String value) {
    this.value = value;
  }
}
