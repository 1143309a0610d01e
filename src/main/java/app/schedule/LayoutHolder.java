/*
 * Holds one LayoutSpec in a mutable field named layout.
 */
package app.schedule;

import app.diagnostics.LayoutSpec;

public final class LayoutHolder {
  public LayoutSpec layout;

  public LayoutHolder(LayoutSpec spec) {
    this.layout = spec;
  }
}
