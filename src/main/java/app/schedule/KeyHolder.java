/*
 * Holds a replaceable reference to an app.diagnostics Layout instance.
 */
package app.schedule;

import app.diagnostics.Layout;

public final class KeyHolder {
  public Layout key;

  public KeyHolder(Layout key) {
    this.key = key;
  }
}
