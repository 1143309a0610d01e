/*
 * Pairs a numeric id with a name, both left mutable.
 */
package app.schedule;

public final class IdNameHolder {
  public int id;
  public String name;

  public IdNameHolder(int id, String name) {
    this.id = id;
    this.name = name;
  }
}
