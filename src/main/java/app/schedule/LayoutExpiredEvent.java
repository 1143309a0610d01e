package app.schedule;

import app.diagnostics.LayoutSpec;

/**
 * A layout ran its course: the layout's id, its schedule entry and its instance name.
 */
public final class LayoutExpiredEvent {
  /**
   * All fields are final, so the event keeps exactly what was passed to its constructor.
   */
  public final int id;
  public final LayoutSpec layout;
  public final String name;

  public LayoutExpiredEvent(int id, LayoutSpec layout, String name) {
    this.id = id;
    this.layout = layout;
    this.name = name;
  }
}
