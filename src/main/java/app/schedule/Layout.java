/*
 * Describes a layout record whose id and enabled flag are fixed at construction, while state
 * starts at 0, created takes the construction time and tags begins empty.
 */
package app.schedule;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

public final class Layout {
  public int state = 0;
  public String name;
  public String path;
  public int width;
  public int height;
  public final LocalDateTime created = new LocalDateTime();
  public ArrayList<String> tags = new ArrayList<String>();
  public final String id;
  public final boolean enabled;

  public Layout(String id, boolean enabled) {
    this.id = id;
    this.enabled = enabled;
  }
}
