/*
 * Groups three LayoutSpec lists, for layouts, regions and widgets, with one interruptible flag;
 * the constructor stores the given list references as they are.
 */
package app.schedule;

import java.util.ArrayList;

import app.diagnostics.LayoutSpec;

public final class ScheduleLists {
  public ArrayList<LayoutSpec> layouts;
  public ArrayList<LayoutSpec> regions;
  public ArrayList<LayoutSpec> widgets;
  public boolean interruptible;

  public ScheduleLists(
      ArrayList<LayoutSpec> layouts,
      ArrayList<LayoutSpec> regions,
      ArrayList<LayoutSpec> widgets,
      boolean interruptible) {
    this.layouts = layouts;
    this.regions = regions;
    this.widgets = widgets;
    this.interruptible = interruptible;
  }
}
