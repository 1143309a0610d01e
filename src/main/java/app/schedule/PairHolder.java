/*
 * Holds two mutable strings, first and second, set together.
 */
package app.schedule;

public final class PairHolder {
  public String first;
  public String second;

  public PairHolder(String first, String second) {
    this.first = first;
    this.second = second;
  }
}
