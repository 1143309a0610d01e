/*
 * Wraps one LayoutAction in a final field named attribute.
 */
package app.schedule;

import actions.LayoutAction;

public final class AttributeHolder {
  public final LayoutAction attribute;

  public AttributeHolder(LayoutAction attribute) {
    this.attribute = attribute;
  }
}
