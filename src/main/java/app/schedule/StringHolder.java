/*
 * Holds a single mutable String value set at construction.
 */
package app.schedule;

public final class StringHolder {
  public String value;

  public StringHolder(String value) {
    this.value = value;
  }
}
