package app.schedule;

/**
 * Mutable boolean flag; the no-argument constructor leaves it false.
 */
public final class FlagHolder2 {
  public boolean flag;

  public FlagHolder2() {
    this.flag = false;
  }

  // The argument only selects this constructor, which sets the flag.
  public FlagHolder2(int ignored) {
    this.flag = true;
  }
}
