package app.schedule;

/**
 * Mutable boolean flag; the chosen constructor sets its start value.
 */
public final class FlagHolder {
  public boolean flag;

  // The argument only selects this constructor, which sets the flag.
  public FlagHolder(int ignored) {
    this.flag = true;
  }

  /**
   * Selects the unset start state.
   */
  public FlagHolder() {
    this.flag = false;
  }
}
