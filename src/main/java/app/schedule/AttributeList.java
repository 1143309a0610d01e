/*
 * Carries a list of LayoutAction values, storing the caller's list reference itself rather than a
 * copy.
 */
package app.schedule;

import java.util.ArrayList;

import actions.LayoutAction;

public final class AttributeList {
  public final ArrayList<LayoutAction> attributes;

  public AttributeList(ArrayList<LayoutAction> attributes) {
    this.attributes = attributes;
  }
}
