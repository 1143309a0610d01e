package app.schedule;

import app.diagnostics.LayoutSpec;

/**
 * Immutable reference to a layout by id and name.
 */
public final class ItemRef {
  public final int id;
  public final LayoutSpec layout;
  public final String name;

  public ItemRef(int id, LayoutSpec layout, String name) {
    this.id = id;
    this.layout = layout;
    this.name = name;
  }
}
