/*
 * Holds a replaceable app.diagnostics Layout reference, shaped exactly like KeyHolder.
 */
package app.schedule;

import app.diagnostics.Layout;

public final class KeyHolder2 {
  public Layout key;

  public KeyHolder2(Layout key) {
    this.key = key;
  }
}
